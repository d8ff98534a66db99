package kd.fi.fa.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks shared by the card and bill operations.
 */
public class FaOpUtils {

    /** Whether financial cards have been made from the real card. */
    public static boolean checkFinCard(DynamicObject realCard) {
        return QueryServiceHelper.exists("fa_card_fin", new QFilter[]{new QFilter("realcard", "=", realCard.getPkValue())});
    }
}
