/*
 * Rejects a merge bill when any of its real cards was used as the split card of an asset split
 * bill in the merge period. The period comes from the bill, or from the org's current period when
 * the bill has none. The matching card numbers are joined into one message per bill.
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

public class FaMergeBillSplitCardValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            DynamicObject mergePeriod = mergeBill.getDynamicObject("mergeperiod");
            if (mergePeriod == null) {
                // The fallback reads curperiod from the org object, so the bill needs an org
                // whenever mergeperiod is empty.
                DynamicObject org = mergeBill.getDynamicObject("org");
                mergePeriod = org.getDynamicObject("curperiod");
            }
            // 被拆分过的卡片不能同时做被合并单
            Set<Long> ids = FaMergeBillUtils.getMergeBillRealCardIds(mergeBill);
            DynamicObjectCollection splitBills = QueryServiceHelper.query("fa_assetsplitbill",
                    "split_realcard.number", new QFilter[] {
                            new QFilter("splitperiod", "=", mergePeriod.getPkValue()),
                            new QFilter("split_realcard", "in", ids)});
            // Putting the numbers into a set removes repeats when one card appears on several
            // split bills in the same period.
            Set<String> numbers = splitBills.stream().map(v -> v.getString("split_realcard.number")).collect(Collectors.toSet());

            if (!splitBills.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (String number : numbers) {
                    if (sb.length() > 0) {
                        sb.append("、");
                    }
                    sb.append(number);
                }
                // The plural message is picked from the count of distinct numbers, not of split
                // bills. Two split bills on the same card give one number and the singular
                // message.
                if (numbers.size() > 1) {
                    addErrorMessage(dataEntity, String.format(ResManager
                            .loadKDString("下列卡片编码：%s 当期作为被拆分卡片参与过拆分，不允许做合并业务；",
                                    "FaMergeBillSplitCardValidator_0", "fi-fa-opplugin", new Object[0]), sb.toString()));
                } else {
                    addErrorMessage(dataEntity, String
                            .format(ResManager.loadKDString("卡片编码：%s 当期作为被拆分卡片参与过拆分，不允许做合并业务；",
                                    "FaMergeBillSplitCardValidator_1", "fi-fa-opplugin", new Object[0]), sb.toString()));
                }

            }
        }
    }
}
