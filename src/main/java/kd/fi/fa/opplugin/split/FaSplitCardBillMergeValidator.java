/*
 * Blocks a split when the split card took part, as header card, in card or out card, in any merge
 * bill whose merge period is the split period.
 */
package kd.fi.fa.opplugin.split;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.opplugin.merge.FaMergeBillUtils;

/**
 * 资产拆分单合并校验：被拆分卡片当期（拆分期间）参与过资产合并时，不允许拆分。
 */
public class FaSplitCardBillMergeValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject splitBill = dataEntity.getDataEntity();
            DynamicObject realCard = splitBill.getDynamicObject("split_realcard");
            DynamicObject splitPeriod = splitBill.getDynamicObject("splitperiod");
            // The check is skipped without a split card or a split period.
            if (realCard == null || splitPeriod == null) {
                continue;
            }
            // Only realcard and inentryentity are loaded, which is all getMergeBillRealCardIds
            // reads. Only merge bills whose stored mergeperiod equals the split period are found;
            // a bill with an empty merge period is not matched here.
            for (DynamicObject mergeBill : BusinessDataServiceHelper.load("fa_mergebill", "realcard,inentryentity",
                    new QFilter[]{new QFilter("mergeperiod", "=", splitPeriod.getPkValue())})) {
                // The Long card id is looked up in the set of Long ids that addCard builds.
                if (FaMergeBillUtils.getMergeBillRealCardIds(mergeBill).contains(realCard.getPkValue())) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片编码：%s 当期参与过合并，不允许做拆分业务；",
                            "FaSplitCardBillMergeValidator_0", "fi-fa-opplugin"), realCard.getString("number")));
                    // Stopping at the first matching merge bill gives one message per split bill.
                    break;
                }
            }
        }
    }
}
