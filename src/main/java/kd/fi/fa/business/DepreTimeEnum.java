package kd.fi.fa.business;

/**
 * When an asset policy starts depreciating a card added in a period (fa_depresystem entry depretime holds the name).
 */
public enum DepreTimeEnum {
    /** 新增当月不折旧 */
    NEW,
    /** 清零当月折旧 */
    CLEAR
}
