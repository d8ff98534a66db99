package kd.fi.fa.business;

/**
 * Where a physical card came from (fa_card_real.sourceflag holds the name).
 */
public enum SourceFlagEnum {
    /** 初始化 */
    INITIAL,
    /** 调拨 */
    DISPATCH,
    /** 拆分 */
    SPLIT,
    /** 租赁合同 */
    LEASECONTRACT,
    /** 初始化租赁合同 */
    INITLEASECONTRACT
}
