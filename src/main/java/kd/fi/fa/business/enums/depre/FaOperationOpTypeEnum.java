package kd.fi.fa.business.enums.depre;

/**
 * Kinds of operation that the fixed-asset operation log records.
 */
public enum FaOperationOpTypeEnum {
    /** 结账 */
    PERIODCLOSE,
    /** 计提折旧 */
    DEPRE
}
