/* Stand-in of the platform's BFRowId (host platform, not rebuilt): a tracked row, by its bill's main table, and bill. */
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final Long mainTableId;
    private final Long billId;

    public BFRowId(Long mainTableId, Long billId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getBillId() {
        return billId;
    }
}
