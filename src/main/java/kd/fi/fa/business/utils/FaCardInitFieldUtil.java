package kd.fi.fa.business.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Fields of a financial card that a card made from another one starts afresh.
 */
public class FaCardInitFieldUtil {

    /** The month's accumulated depreciation change starts at 0, and the card is no initial card. */
    public static void restoreInitFields(DynamicObject finCard) {
        finCard.set("monthaccumdeprechg", BigDecimal.ZERO);
        finCard.set("initialcard", Boolean.FALSE);
    }
}
