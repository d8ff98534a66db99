package kd.fi.fa.opplugin.merge;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 资产合并单工具：合并单涉及的实物卡片与期间。
 */
public class FaMergeBillUtils {

    /**
     * 合并单涉及的实物卡片：表头卡片、转入卡片及各转入分录下的并入卡片。
     */
    public static Set<Long> getMergeBillRealCardIds(DynamicObject mergeBill) {
        Set<Long> ids = new HashSet<>();
        addCard(ids, mergeBill.getDynamicObject("realcard"));
        for (DynamicObject inEntry : mergeBill.getDynamicObjectCollection("inentryentity")) {
            addCard(ids, inEntry.getDynamicObject("inrealcard"));
            for (DynamicObject outEntry : inEntry.getDynamicObjectCollection("outentryentity")) {
                addCard(ids, outEntry.getDynamicObject("outrealcard"));
            }
        }
        return ids;
    }

    private static void addCard(Set<Long> ids, DynamicObject realCard) {
        if (realCard != null) {
            ids.add((Long) realCard.getPkValue());
        }
    }

    /**
     * 合并期间（无则取组织当前期间）的下一期间，无下期时为 null。
     */
    public static DynamicObject getMergeBillNextPeriod(DynamicObject mergeBill) {
        DynamicObject mergePeriod = mergeBill.getDynamicObject("mergeperiod");
        if (mergePeriod == null) {
            mergePeriod = mergeBill.getDynamicObject("org").getDynamicObject("curperiod");
        }
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", Fa.comma("periodtype", "enddate"),
                new QFilter[] {new QFilter("id", "=", mergePeriod.getPkValue())});
        return QueryServiceHelper.query("bd_period", Fa.comma("id", "begindate", "enddate"),
                new QFilter[] {new QFilter("periodtype", "=", period.getLong("periodtype")),
                        new QFilter("begindate", ">", period.getDate("enddate"))}, "begindate", 1)
                .stream().findFirst().orElse(null);
    }
}
