package kd.fi.fa.business.calc;

/**
 * Calculated values of a financial card.
 */
public class FinCardCalc {

    /** 净值 = 原值 - 累计折旧 */
    public static void setNetWorth(IObjWrapper card) {
        card.set("networth", card.getBigDecimal("originalval").subtract(card.getBigDecimal("accumdepre")));
    }

    /** 净额 = 净值 - 减值准备 */
    public static void setNetAmount(IObjWrapper card) {
        card.set("netamount", card.getBigDecimal("networth").subtract(card.getBigDecimal("decval")));
    }
}
