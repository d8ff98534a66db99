/*
 * Checks change bills on unaudit: only the last change of a contract can be undone, so a bill is
 * refused when another audited change of its contract takes effect on or after it.
 */
package kd.fi.fa.opplugin.lease;

import kd.bos.dataentity.resource.ResManager;

/**
 * 租赁合同变更单反审核校验
 */
public class FaLeaseChangeBillUnAuditValidator extends FaLeaseChangeBillAuditValidator {

	@Override
	protected String getLaterBillMessage() {
		return ResManager.loadKDString("存在生效日期不早于本单的已审核变更单[%s]，请先反审核该单。",
				"FaLeaseChangeBillUnAuditValidator_0", "fi-fa-opplugin");
	}
}
