/*
 * Runs two checks on each change bill and reports both failures when both happen.
 */
package kd.fi.fa.opplugin.changebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.fa.utils.FaOpUtils;

/**
 * 变更单提交校验：记账日期须在组织各账簿的当前期间内，变更的卡片不能被其他单据占用。
 */
public class FaChangeBillSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String bookNames = FaOpUtils.checkAssetBookDate(bill, "org", "changedate");
            // A non-empty result lists the books whose current period does not contain changedate;
            // it is appended after the message.
            if (!bookNames.isEmpty()) {
                addErrorMessage(dataEntity, String.format("%s:%s。", ResManager.loadKDString("记账日期不在账簿当前期间",
                        "FaChangeBillSubmitValidator_0", "fi-fa-opplugin"), bookNames));
            }
            // Catching the KDBizException turns it into an error on this bill and lets the
            // remaining bills still be checked.
            try {
                FaOpUtils.checkDoOperable(bill, "realentry", "realcard.masterid", "fa_change_dept");
            } catch (KDBizException e) {
                addErrorMessage(dataEntity, e.getMessage());
            }
        }
    }
}
