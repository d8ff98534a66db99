/*
 * Blocks a merge bill when any of its asset cards has a depreciation adjustment bill in the merge
 * period, adding one error per bill that lists the card numbers. Card ids come from
 * FaMergeBillUtils. When the bill has no merge period, the organization's current period is used
 * instead.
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
 * 资产合并单折旧调整校验器
 */
public class FaMergeBillDepreAdjustValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            // When the merge period is unset, the org's current period is used, so the org
            // reference must be loaded in that case.
            DynamicObject mergePeriod = mergeBill.getDynamicObject("mergeperiod");
            if (mergePeriod == null) {
                mergePeriod = mergeBill.getDynamicObject("org").getDynamicObject("curperiod");
            }
            Set<Long> ids = FaMergeBillUtils.getMergeBillRealCardIds(mergeBill);
            // Matching is on the adjustment bill's own period field and on the card ids from the
            // merge bill's entries; only the card number is returned.
            DynamicObjectCollection depreAdjustBills = QueryServiceHelper.query("fa_depreadjustbill",
                    "entryentity.realcard.number",
                    new QFilter[]{
                            new QFilter("period", "=", mergePeriod.getPkValue()),
                            new QFilter("entryentity.realcard.id", "in", ids)
                    }
            );
            // One adjustment bill can match several entry rows, so the set keeps each card number
            // once.
            Set<String> numbers = depreAdjustBills.stream()
                    .map(v -> v.getString("entryentity.realcard.number"))
                    .collect(Collectors.toSet());
            if (!depreAdjustBills.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                // Numbers are joined with 、, so cards C1 and C2 give C1、C2, in set order.
                for (String number : numbers) {
                    if (sb.length() > 0) {
                        sb.append("、");
                    }
                    sb.append(number);
                }
                // Two or more distinct numbers select the plural text; exactly one selects the
                // singular text.
                if (numbers.size() > 1) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("下列卡片编码：%s 当期存在折旧调整，不允许做合并业务；",
                            "FaMergeBillDepreAdjustValidator_0", "fi-fa-opplugin", new Object[0]), sb.toString()));
                } else {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片编码：%s 当期存在折旧调整，不允许做合并业务；",
                            "FaMergeBillDepreAdjustValidator_1", "fi-fa-opplugin", new Object[0]), sb.toString()));
                }
            }
        }
    }
}
