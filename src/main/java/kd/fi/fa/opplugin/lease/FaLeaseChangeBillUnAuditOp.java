/*
 * Reverses the audit of lease contract change bills inside the transaction. It clears each bill's
 * amortization date, collects the ids of its before-change and after-change backup contracts,
 * nulls those references and writes the bills back. It then restores the lease contracts from the
 * backups and deletes the before-change backups. Unlike the other change-bill operations, the base
 * class step runs last.
 */
package kd.fi.fa.opplugin.lease;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.lease.backup.LeaseContractBackupUtils;
import kd.fi.fa.business.lease.backup.RestoreLeaseContractInfo;
import kd.fi.fa.business.pclock.AbstractPcLockOperationServicePlugIn;
import kd.fi.fa.business.pclock.PcLockConfigBillNoConstants;

/**
 * 租赁合同变更单反审核操作
 */
public class FaLeaseChangeBillUnAuditOp extends AbstractPcLockOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();

		fieldKeys.add("effectivedate");
		fieldKeys.add("befcontract");
		fieldKeys.add("aftcontract");
		fieldKeys.add("leasecontract");
		fieldKeys.add("amortizationdate");
		fieldKeys.add("changeitems");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {

		e.addValidator(new FaLeaseChangeBillUnAuditValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

		// 清空摊销起始日期
		clearAmortizationDate(e.getDataEntities());

		// 恢复合同的入参
		List<RestoreLeaseContractInfo> infoList = new ArrayList<>(e.getDataEntities().length);
		// 删除变更前合同备份的入参
		List<Long> befContractIds = new ArrayList<>(e.getDataEntities().length);
		for (DynamicObject bill : e.getDataEntities()) {

			// Both backup references must be present on every bill; getLong on a null reference
			// throws NullPointerException here.
			DynamicObject befContract = bill.getDynamicObject("befcontract");
			long befContractId = befContract.getLong("id");

			DynamicObject aftContract = bill.getDynamicObject("aftcontract");
			long aftContractId = aftContract.getLong("id");

			RestoreLeaseContractInfo info = new RestoreLeaseContractInfo();
			info.setBeforeBackupedContrId(befContractId);
			info.setAfterBackupedContrId(aftContractId);

			infoList.add(info);
			befContractIds.add(befContractId);

			// 清空单据上的备份合同引用
			bill.set("befcontract", null);
			bill.set("aftcontract", null);
		}
		// 先同步单据数据至DB
		SaveServiceHelper.update(e.getDataEntities());
		// 恢复租赁合同
		LeaseContractBackupUtils.restore(infoList);
		// 删除变更前备份数据
		LeaseContractBackupUtils.deleteFirstBack(befContractIds);
		// The base step runs only after the contracts have been restored.
		super.beginOperationTransaction(e);
	}

	@Override
	protected void setPcLockCofig() {
		super.pcLockCofigBillNoList.add(PcLockConfigBillNoConstants.FA_LEASE_CHANGE_DEFAULT_CONFIG);

	}

	private void clearAmortizationDate(DynamicObject[] dataEntities) {
		for (DynamicObject bill : dataEntities) {
			bill.set("amortizationdate", null);
		}
	}

}
