/*
 * Stand-in of the platform's TableDefine (host platform, not rebuilt): the table of an entity or of
 * one of its entries, with an id drawn from its names so that link records can name it.
 */
package kd.bos.entity.botp.runtime;

public class TableDefine {
    private final String entityNumber;
    private final String entityKey;
    private final Long tableId;

    private TableDefine(String entityNumber, String entityKey) {
        this.entityNumber = entityNumber;
        this.entityKey = entityKey;
        this.tableId = idOf(entityNumber, entityKey);
    }

    public static TableDefine of(String entityNumber, String entityKey) {
        return new TableDefine(entityNumber, entityKey);
    }

    /** The same names always give the same id. */
    public static long idOf(String entityNumber, String entityKey) {
        return Math.abs((long) (entityNumber + "/" + entityKey).hashCode());
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public Long getTableId() {
        return tableId;
    }
}
