/*
 * Deletes lease contract change bills and, in the same transaction, the change backup contracts
 * they reference, through LeaseChangeUtil. It loads the contract references carried on each bill
 * and registers the same lease-change lock configuration as the other change-bill operations.
 */
package kd.fi.fa.opplugin.lease;

import java.util.List;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.lease.utils.LeaseChangeUtil;
import kd.fi.fa.business.pclock.AbstractPcLockOperationServicePlugIn;
import kd.fi.fa.business.pclock.PcLockConfigBillNoConstants;

/**
 * 租赁合同变更单删除操作
 */
public class FaLeaseChangeBillDeleteOp extends AbstractPcLockOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();

		fieldKeys.add("leasecontract");
		fieldKeys.add("changebakcontract");
		fieldKeys.add("befcontract");
		fieldKeys.add("aftcontract");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// The base step runs first, then the backup contracts are deleted.
		super.beginOperationTransaction(e);
		// 删除时，同时删除变更备份合同
		LeaseChangeUtil.deleteChangeBakContract(e.getDataEntities());
	}

	@Override
	protected void setPcLockCofig() {
		super.pcLockCofigBillNoList.add(PcLockConfigBillNoConstants.FA_LEASE_CHANGE_DEFAULT_CONFIG);
		
	}
}
