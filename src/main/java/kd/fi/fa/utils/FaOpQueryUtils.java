package kd.fi.fa.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Queries shared by the operations.
 */
public class FaOpQueryUtils {

    /** The current financial cards (end period 99999999999) of the real cards, of the depreciation use or of all when null. */
    public static List<DynamicObject> queryFinCardList(Set<Object> realCardIds, Long depreUseId) {
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("realcard", "in", realCardIds), new QFilter("endperiod", "=", 99999999999L)));
        if (depreUseId != null) {
            filters.add(new QFilter("depreuse", "=", depreUseId));
        }
        return Arrays.asList(BusinessDataServiceHelper.load("fa_card_fin", "realcard,depreuse,currency,basecurrency", filters.toArray(new QFilter[0])));
    }
}
