/* Stand-in of the platform's BFRow (host platform, not rebuilt): one row of the bill-tracking graph. */
package kd.bos.entity.botp.runtime;

public class BFRow {
    private final BFRowId id;

    public BFRow(BFRowId id) {
        this.id = id;
    }

    public BFRowId getId() {
        return id;
    }
}
