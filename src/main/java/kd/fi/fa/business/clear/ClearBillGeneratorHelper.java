package kd.fi.fa.business.clear;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.DateUtil;

/**
 * Clear bill checks against the depreciation adjustments of its cards.
 */
public class ClearBillGeneratorHelper {

    /**
     * Cards of the clear bill that have depreciation adjustment bills in the org's current period:
     * card number to the latest adjustment's business date.
     */
    public static Map<String, Date> getCardDepReAdjust(DynamicObject clearBill) {
        Set<Object> cardIds = clearBill.getDynamicObjectCollection("detail_entry").stream()
                .map(v -> v.getLong("realcard_id")).collect(Collectors.toSet());
        long curPeriod = FaUtils.getMainBookByOrg(clearBill.getLong("org_id")).getLong("curperiod");
        Map<String, Date> result = new HashMap<>();
        for (DynamicObject adjust : QueryServiceHelper.query("fa_depreadjustbill", "bizdate,entryentity.realcard.number number",
                new QFilter[]{new QFilter("period", "=", curPeriod), new QFilter("entryentity.realcard.id", "in", cardIds)})) {
            result.merge(adjust.getString("number"), adjust.getDate("bizdate"),
                    (a, b) -> DateUtil.compareShortDate(a, b) >= 0 ? a : b);
        }
        return result;
    }

    /** Empty when no row's card has a depreciation adjustment dated after the row's clearing, else the message. */
    public static String checkDepAdjustAfterFinCardClear(DynamicObject clearBill, Map<String, Date> cardAdjustDates) {
        String numbers = clearBill.getDynamicObjectCollection("detail_entry").stream()
                .filter(v -> v.getDynamicObject("realcard") != null)
                .filter(v -> DateUtil.compareShortDate(cardAdjustDates.get(v.getString("realcard.number")), v.getDate("bizdate")) > 0)
                .map(v -> v.getString("realcard.number")).distinct().collect(Collectors.joining("、"));
        return numbers.isEmpty() ? "" : String.format(ResManager.loadKDString("卡片编码：%s 清理日期之后存在折旧调整，不允许清理。",
                "ClearBillGeneratorHelper_0", "fi-fa-business"), numbers);
    }
}
