/*
 * Audit check for split bills. The split card must still be in SPLIT status, so a card whose
 * status has changed since the bill was saved blocks the audit.
 */
package kd.fi.fa.opplugin.split;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.BizStatusEnum;

/**
 * 资产拆分单审核校验：被拆分卡片须为拆分中（保存拆分单时置为拆分中）。
 */
public class FaSplitCardBillAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = dataEntity.getDataEntity().getDynamicObject("split_realcard");
            // The status is compared with the enum's name. A bill without a split card passes this
            // check.
            if (realCard != null && !BizStatusEnum.SPLIT.name().equals(realCard.getString("bizstatus"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%s]不是拆分中状态，不能审核。", "FaSplitCardBillAuditValidator_0",
                        "fi-fa-opplugin"), realCard.getString("number")));
            }
        }
    }
}
