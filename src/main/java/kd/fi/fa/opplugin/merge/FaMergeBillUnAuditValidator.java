/*
 * Blocks unaudit of a merge bill in two cases. The first is when its merge period differs from the
 * current period of the org's main book. The second is when FutureBizChecker reports later
 * business on the bill's real card after the audit date. Each check adds its own error, so a
 * single bill can receive both messages.
 */
package kd.fi.fa.opplugin.merge;

import java.util.Collections;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 资产合并 反审核校验器
 *
 */
public class FaMergeBillUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            long orgId = mergeBill.getLong(Fa.id("org"));
            DynamicObject mainBookByOrg = FaUtils.getMainBookByOrg(orgId);
            long curPeriodId = mainBookByOrg.getLong("curperiod"); //当前期间
            long mergePeriodId = mergeBill.getLong(Fa.id("mergeperiod"));
            // Unaudit is only allowed while the book is still in the period the merge was posted
            // to.
            if(curPeriodId != mergePeriodId){
                this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        "当前期间与合并的记账日期不在同一期，不能反审核。", "FaMergeBillUnAuditValidator_1", "fi-fa-opplugin"));
            }

            // The bill's audit date is the cut-off from which business on the card counts as later
            // business.
            FutureBizChecker futureBizChecker = new FutureBizChecker(mergeBill.getPkValue(), orgId,
                    Collections.singleton(mergeBill.getDynamicObject("realcard").getPkValue()),
                    mergeBill.getDate("auditdate"));
            Optional<String> checkResult = futureBizChecker.checkWhenun();
            if (checkResult.isPresent()) {
                String msg = ResManager.loadKDString("转入的卡片存在后续业务，不能反审核。",
                        "FaMergeBillUnAuditValidator_2", "fi-fa-opplugin");
                this.addErrorMessage(dataEntity, msg);
            }
        }
    }
}
