/*
 * Saves lease contract change bills, checking them with FaLeaseChangeBillSaveValidator and then
 * refreshing each bill's change backup contract within the transaction through LeaseChangeUtil. It
 * loads only billno, leasecontract and changeitems, and registers the same lease-change lock
 * configuration as the other change-bill operations.
 */
package kd.fi.fa.opplugin.lease;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.lease.utils.LeaseChangeUtil;
import kd.fi.fa.business.pclock.AbstractPcLockOperationServicePlugIn;
import kd.fi.fa.business.pclock.PcLockConfigBillNoConstants;

/**
 * 租赁合同变更单保存操作
 */
public class FaLeaseChangeBillSaveOp extends AbstractPcLockOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();

		fieldKeys.add("billno");
		fieldKeys.add("leasecontract");
		fieldKeys.add("changeitems");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {

		e.addValidator(new FaLeaseChangeBillSaveValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// The base step runs before the backup refresh, which receives the operation options and
		// the event arguments.
		super.beginOperationTransaction(e);

		// 更新变更备份合同
		LeaseChangeUtil.updateChangeBakContract(getOption(), e);
	}

	@Override
	protected void setPcLockCofig() {
		super.pcLockCofigBillNoList.add(PcLockConfigBillNoConstants.FA_LEASE_CHANGE_DEFAULT_CONFIG);
		
	}
}
