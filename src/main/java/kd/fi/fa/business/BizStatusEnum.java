package kd.fi.fa.business;

/**
 * Business status of a physical card (fa_card_real.bizstatus holds the name): which bill, if any,
 * is working on the card.
 */
public enum BizStatusEnum {
    /** 新增 */
    ADD,
    /** 就绪 */
    READY,
    /** 变更中 */
    CHG,
    /** 部分清理 */
    CLEAR_PART,
    /** 全部清理 */
    CLEAR_ALL,
    /** 减值中 */
    DEVALUE,
    /** 合并中 */
    MERGING,
    /** 拆分中 */
    SPLIT,
    /** 调拨中 */
    TRANSFERING
}
