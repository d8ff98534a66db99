/*
 * Puts audited lease contract change bills into effect. For each bill, the contract is backed up as
 * it was (befcontract), takes the terms and payment plan of the bill's change backup contract, and
 * is backed up again as it now is (aftcontract). The contract's rent settlement rows
 * (fa_lease_rent_settle) from the bill's amortization date on are then made again from the
 * changed payment plan: one row per plan entry, with its unpaid rent.
 */
package kd.fi.fa.opplugin.lease;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.lease.backup.LeaseContractBackupUtils;
import kd.fi.fa.common.util.DateUtil;

/**
 * 租赁合同变更处理
 */
public class LeaseChangeHandler {

	private final DynamicObject[] bills;

	public LeaseChangeHandler(DynamicObject[] bills) {
		this.bills = bills;
	}

	public void handle() {
		for (DynamicObject bill : bills) {
			DynamicObject contract = BusinessDataServiceHelper.loadSingle(
					bill.getDynamicObject("leasecontract").getPkValue(), "fa_lease_contract");
			DynamicObject changeBakContract = BusinessDataServiceHelper.loadSingle(
					bill.getDynamicObject("changebakcontract").getPkValue(), "fa_lease_contract");

			DynamicObject befContract = LeaseContractBackupUtils.newBackup(contract);
			LeaseContractBackupUtils.copyContract(changeBakContract, contract);
			DynamicObject aftContract = LeaseContractBackupUtils.newBackup(contract);
			SaveServiceHelper.save(new DynamicObject[]{befContract, contract, aftContract});
			bill.set("befcontract", befContract);
			bill.set("aftcontract", aftContract);

			resetRentSettle(contract, bill.getDate("amortizationdate"));
		}
	}

	private static void resetRentSettle(DynamicObject contract, Date amortizationDate) {
		DeleteServiceHelper.delete("fa_lease_rent_settle", new QFilter("leasecontract", "=", contract.getPkValue())
				.and(new QFilter("settledate", ">=", amortizationDate)).toArray());
		List<DynamicObject> rows = new ArrayList<>();
		for (DynamicObject entry : contract.getDynamicObjectCollection("payplanentryentity")) {
			if (DateUtil.compareShortDate(entry.getDate("planpaydate"), amortizationDate) >= 0) {
				DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_lease_rent_settle"));
				row.set("leasecontract", contract.getPkValue());
				row.set("settledate", entry.getDate("planpaydate"));
				row.set("rent", entry.getBigDecimal("unpaidrent"));
				rows.add(row);
			}
		}
		SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
	}
}
