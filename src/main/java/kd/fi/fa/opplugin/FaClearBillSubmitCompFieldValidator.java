/*
 * On submit, compares the finance card values that were snapshotted into each detail row at save
 * time with the card's current values. It flags every row whose card has changed since then.
 */
package kd.fi.fa.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.model.CompFieldsValuesPo;
import kd.fi.fa.business.utils.CompFieldsValuesUtils;

/**
 * 清理单提交比较字段校验：保存时分录记下的财务卡片值（compfieldsv）须与财务卡片当前的值一致，否则卡片在制单后做过其他业务。
 */
public class FaClearBillSubmitCompFieldValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection("detail_entry")) {
                CompFieldsValuesPo kept = CompFieldsValuesUtils.convert(entry.getString("compfieldsv"));
                DynamicObject finCard = entry.getDynamicObject("fincard");
                // Only S1 snapshots are compared, and only originalval, decval and preresidualval.
                // Rows without a snapshot or without a card are skipped. compareTo makes 100.0 and
                // 100.00 count as equal.
                if (kept != null && finCard != null && "S1".equals(kept.getStyle())
                        && (kept.getOriginalval().compareTo(finCard.getBigDecimal("originalval")) != 0
                        || kept.getDecval().compareTo(finCard.getBigDecimal("decval")) != 0
                        || kept.getPreresidualval().compareTo(finCard.getBigDecimal("preresidualval")) != 0)) {
                    // Each changed row adds its own error, named by the real card number, so one
                    // bill can collect several errors.
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%s]的财务数据在制单后已发生变化，请重新制单。",
                            "FaClearBillSubmitCompFieldValidator_0", "fi-fa-opplugin"), entry.getString("realcard.number")));
                }
            }
        }
    }
}
