package kd.fi.fa.business.po;

import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;

/**
 * One entry of the fixed-asset operation log: the book it ran on, the entity and parameters of
 * the operation, and its kind.
 */
public class FaOperationLogInsertPo {
    private final String orgName;
    private final String depreUseName;
    private final String bookName;
    private final String periodName;
    private final int count;
    private final String entityName;
    private final String params;
    private final FaOperationOpTypeEnum opType;

    public FaOperationLogInsertPo(String orgName, String depreUseName, String bookName, String periodName, int count,
            String entityName, String params, FaOperationOpTypeEnum opType) {
        this.orgName = orgName;
        this.depreUseName = depreUseName;
        this.bookName = bookName;
        this.periodName = periodName;
        this.count = count;
        this.entityName = entityName;
        this.params = params;
        this.opType = opType;
    }

    /** The values in the order of the log table's columns, before status and message. */
    public Object[] toRow() {
        return new Object[]{orgName, depreUseName, bookName, periodName, count, entityName, params, opType.name()};
    }
}
