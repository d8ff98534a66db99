/* Stand-in of the platform's DataEntityBase (host platform, not rebuilt). */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase implements IDataEntityBase {
    private final DataEntityState state = new DataEntityState();

    public DataEntityState getDataEntityState() {
        return state;
    }
}
