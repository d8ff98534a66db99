/*
 * Checks change bills on audit: a contract's changes take effect in the order they are audited, so
 * a bill is refused when another audited change of its contract takes effect on or after it.
 */
package kd.fi.fa.opplugin.lease;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.validator.lease.LeaseChangeBillValidator;

/**
 * 租赁合同变更单审核校验
 */
public class FaLeaseChangeBillAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			String laterBillNo = LeaseChangeBillValidator.getLaterAuditedBillNo(dataEntity.getDataEntity());
			if (laterBillNo != null) {
				addErrorMessage(dataEntity, String.format(getLaterBillMessage(), laterBillNo));
			}
		}
	}

	/** The message for a later audited change bill, with a place for its number. */
	protected String getLaterBillMessage() {
		return ResManager.loadKDString("已有生效日期不早于本单的已审核变更单[%s]。", "FaLeaseChangeBillAuditValidator_0",
				"fi-fa-opplugin");
	}
}
