/*
 * Blocks a merge bill when any of its asset cards already appears on a clear bill for the merge
 * period, adding one error per bill that lists the card numbers. Card ids come from
 * FaMergeBillUtils and the clear bills are read with a query service lookup. When the bill has no
 * merge period, the organization's current period is used instead.
 */
package kd.fi.fa.opplugin.merge;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 资产合并单清理校验器
 */
public class FaMergeBillClearValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            // The merge period decides which clear bills count; when it is unset, the org's
            // current period is read, so the org reference must be loaded in that case.
            DynamicObject mergePeriod = mergeBill.getDynamicObject("mergeperiod");
            if (mergePeriod == null) {
                mergePeriod = mergeBill.getDynamicObject("org").getDynamicObject("curperiod");
            }
            Set<Long> realCardIds = FaMergeBillUtils.getMergeBillRealCardIds(mergeBill);
            // Only the card number is read, and a clear bill with several matching detail rows
            // gives one row per match, so the same number can repeat.
            DynamicObjectCollection clearBills = QueryServiceHelper.query("fa_clearbill",
                    "detail_entry.realcard.number",
                    new QFilter[]{
                            new QFilter("clearperiod", "=", mergePeriod.getPkValue()),
                            new QFilter("detail_entry.realcard.id", "in", realCardIds)
                    }
            );
            // Collecting into a set drops those repeats, so each card number is reported once.
            Set<String> numbers = clearBills.stream()
                    .map(v -> v.getString("detail_entry.realcard.number"))
                    .collect(Collectors.toSet());
            if (!clearBills.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                // Numbers are joined with the Chinese enumeration comma, so cards C1 and C2 give
                // C1、C2; the order follows the set and is not fixed.
                for (String number : numbers) {
                    if (sb.length() > 0) {
                        sb.append("、");
                    }
                    sb.append(number);
                }
                // The plural message is used only for two or more distinct numbers; a single card
                // gets the singular text even if it is on several clear bills.
                if (numbers.size() > 1) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("下列卡片编码：%s 当期存在清理单，不允许做合并业务。",
                            "FaMergeBillClearValidator_0", "fi-fa-opplugin", new Object[0]),
                            sb.toString()));
                } else {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("卡片编码：%s 当期存在清理单，不允许做合并业务。",
                                    "FaMergeBillClearValidator_1", "fi-fa-opplugin", new Object[0]),
                                    sb.toString()));
                }
            }
        }
    }
}
