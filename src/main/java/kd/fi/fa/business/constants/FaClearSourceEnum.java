package kd.fi.fa.business.constants;

/**
 * Where a clear bill comes from (fa_clearbill.clearsource holds the name).
 */
public enum FaClearSourceEnum {
    /** 新增 */
    ADDNEW,
    /** 资产合并 */
    MERGE,
    /** 资产调拨 */
    DISPATCH,
    /** 租赁终止 */
    LEASE_TERMINATION
}
