/*
 * Checks change bills on save: the contract must be an audited contract in force, and it may have
 * no other change bill that is not audited yet.
 */
package kd.fi.fa.opplugin.lease;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.business.validator.lease.LeaseChangeBillValidator;

/**
 * 租赁合同变更单保存校验
 */
public class FaLeaseChangeBillSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			// Loads the full contract by the id referenced on the bill, with one query per bill.
			DynamicObject contract = BusinessDataServiceHelper.loadSingle(
					bill.getDynamicObject("leasecontract").getPkValue(), "fa_lease_contract");
			String number = contract.getString("number");
			// The contract needs status C, must not be a backup copy, and needs business status A;
			// failing any of these ends the checks for this bill.
			if (!"C".equals(contract.getString("status")) || contract.getBoolean("isbak")
					|| !LeaseContractBizStatus.A.name().equals(contract.getString("bizstatus"))) {
				addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同[%s]不是已审核且正常的合同，不能变更。",
						"FaLeaseChangeBillSaveValidator_0", "fi-fa-opplugin"), number));
				// Skipping here stops a refused contract from also reporting pending change bills.
				continue;
			}
			// Any other change bill of the same contract whose status is not C blocks the save,
			// whatever its effective date; the bill itself is left out by its id.
			String otherBillNo = LeaseChangeBillValidator.getOtherBillNo(bill, new QFilter("billstatus", "!=", "C"));
			if (otherBillNo != null) {
				addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同[%1$s]存在未审核的变更单[%2$s]。",
						"FaLeaseChangeBillSaveValidator_1", "fi-fa-opplugin"), number, otherBillNo));
			}
		}
	}
}
