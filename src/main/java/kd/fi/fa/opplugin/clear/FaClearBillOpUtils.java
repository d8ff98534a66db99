/*
 * Resets the month depreciation on the finance cards of the clear bills in an operation and saves
 * them.
 */
package kd.fi.fa.opplugin.clear;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 资产清理单操作工具。
 */
public class FaClearBillOpUtils {

    /**
     * 清理当期的折旧估值：清理单分录的财务卡片清空本月折旧估值（monthdepre）并标记需重新计提（isneeddepre），
     * 下次计提按清理后的数据计算。
     */
    public static void clearPeriodValuation(BeforeOperationArgs e) {
        // A set removes finance cards shared by several rows or bills, so each card is loaded and
        // saved once.
        Set<Long> finCardIds = new HashSet<>();
        for (DynamicObject bill : e.getDataEntities()) {
            bill.getDynamicObjectCollection("detail_entry").forEach(entry -> finCardIds.add(entry.getLong("fincard_id")));
        }
        // Only monthdepre and isneeddepre are loaded; they are the two fields set below and
        // written back together by update.
        DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", "monthdepre,isneeddepre",
                new QFilter[]{new QFilter("id", "in", finCardIds)});
        for (DynamicObject finCard : finCards) {
            finCard.set("monthdepre", BigDecimal.ZERO);
            finCard.set("isneeddepre", true);
        }
        SaveServiceHelper.update(finCards);
    }
}
