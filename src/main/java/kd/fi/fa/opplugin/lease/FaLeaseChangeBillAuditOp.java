/*
 * Audits lease contract change bills inside the operation transaction. It first sets each bill's
 * amortization date from its effective date and the current period of the org's lease
 * initialization. It then passes the bills to LeaseChangeHandler, and finally checks, per
 * contract, that the summed rent settlement rows equal the unpaid rent in the contract's payment
 * plan. Any missing initialization, missing contract or mismatch throws KDBizException, which
 * aborts the operation. The rent check queries the database after the handler has run.
 */
package kd.fi.fa.opplugin.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;
import kd.fi.fa.business.pclock.AbstractPcLockOperationServicePlugIn;
import kd.fi.fa.business.pclock.PcLockConfigBillNoConstants;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 租赁合同变更单审核操作
 */
public class FaLeaseChangeBillAuditOp extends AbstractPcLockOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// setAmortizationDate reads leasecontract and effectivedate and writes amortizationdate;
		// the other keys are not read in this class but are loaded on the bills passed to
		// LeaseChangeHandler.
		List<String> fieldKeys = e.getFieldKeys();

		fieldKeys.add("leasecontract");
		fieldKeys.add("effectivedate");
		fieldKeys.add("changeitems");
		fieldKeys.add("changebakcontract");
		fieldKeys.add("befcontract");
		fieldKeys.add("aftcontract");
		fieldKeys.add("amortizationdate");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {

		e.addValidator(new FaLeaseChangeBillAuditValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		// Runs before the handler, so the bills it receives already carry amortizationdate.
		setAmortizationDate(e.getDataEntities());

		// 处理合同变更
		new LeaseChangeHandler(e.getDataEntities()).handle();
		// 校验变更后摊销与计息的累计租金是否等于未付租金之和
		checkLeaseLiabOriAftChg(e);
	}

	@Override
	protected void setPcLockCofig() {
		// Registers the lease-change lock configuration; the save, submit, delete and unaudit
		// operations register the same constant.
		super.pcLockCofigBillNoList.add(PcLockConfigBillNoConstants.FA_LEASE_CHANGE_DEFAULT_CONFIG);

	}

	/**
	 * 摊销与计息的累计租金 = 租赁合同变更后未付租金之和
	 */
	private void checkLeaseLiabOriAftChg(BeginOperationTransactionArgs e) {

		// One contract id per bill; several bills on one contract just repeat the id in the in
		// filter.
		Object[] leaseContractPks = Arrays.stream(e.getDataEntities())
				.map(v -> v.getDynamicObject("leasecontract").getPkValue()).toArray();
		QFilter contractFilter = new QFilter("id", "in", leaseContractPks);

		String contractFields = Fa.comma("id", "number", "sourcetype", "initconfirmdate", "sysswitchdate",
				Fa.dot("payplanentryentity", "planpaydate"), Fa.dot("payplanentryentity", "unpaidrent"));

		// Selecting payplanentryentity fields yields one flat row per payment plan entry, so a
		// contract appears as several rows sharing id, number, sourcetype and dates; grouping by
		// id gathers them back.
		DynamicObjectCollection contractList = QueryServiceHelper.query("fa_lease_contract", contractFields,
				contractFilter.toArray());

		Map<Long, List<DynamicObject>> leaseContractMap = contractList.stream()
				.collect(Collectors.groupingBy(v -> v.getLong("id")));

		// 摊销与计息的累计租金
		QFilter rentSettleFilter = new QFilter("leasecontract", "in", leaseContractPks);

		String rentSettleFields = Fa.comma("leasecontract", "rent");

		DynamicObjectCollection rentSettleList = QueryServiceHelper.query("fa_lease_rent_settle", rentSettleFields,
				rentSettleFilter.toArray());

		Map<Long, List<DynamicObject>> groupRentSettle = rentSettleList.stream()
				.collect(Collectors.groupingBy(v -> v.getLong("leasecontract")));

		// Only contracts with at least one rent settlement row are checked; a contract with none
		// is skipped rather than compared against zero.
		for (Map.Entry<Long, List<DynamicObject>> entry : groupRentSettle.entrySet()) {
			Long contractId = entry.getKey();
			// Example: settlement rows of 100 and 200 for one contract give sumRent 300.
			BigDecimal sumRent = entry.getValue().stream().map(v -> v.getBigDecimal("rent")).reduce(BigDecimal.ZERO,
					BigDecimal::add);

			List<DynamicObject> plainContract = leaseContractMap.get(contractId);
			if (plainContract == null) {
				throw new KDBizException(String.format(ResManager.loadKDString("根据合同id[%s]未找到合同对象。",
						"FaLeaseChangeBillAuditOp_1", "fi-fa-opplugin", new Object[0]), contractId));
			}

			BigDecimal totalUnpaidRent = getTotalUnpaidRent(plainContract);

			// compareTo ignores scale, so 300.00 and 300 match; the message strips trailing zeros
			// so both print as 300.
			if (sumRent.compareTo(totalUnpaidRent) != 0) {
				String contractNumber = plainContract.get(0).getString("number");
				throw new KDBizException(String.format(ResManager.loadKDString(
						"合同[%1$s]变更后，摊销与计息的累计租金(%2$s)不等于未付租金之和(%3$s)。", "FaLeaseChangeBillAuditOp_0",
						"fi-fa-opplugin", new Object[0]), contractNumber,
						sumRent.stripTrailingZeros().toPlainString(),
						totalUnpaidRent.stripTrailingZeros().toPlainString()));
			}
		}
	}

	/**
	 * 获取合同的未付租金合计
	 */
	private BigDecimal getTotalUnpaidRent(List<DynamicObject> plainContract) {
		// An empty or null row list counts as zero unpaid rent.
		if (plainContract == null || plainContract.isEmpty()) {
			return BigDecimal.ZERO;
		}

		String sourceType = plainContract.get(0).getString("sourcetype");
		Date initConfirmDate = plainContract.get(0).getDate("initconfirmdate");
		Date sysSwitchDate = plainContract.get(0).getDate("sysswitchdate");
		// Cutoff date: contracts of source type A use the initial confirmation date, all others
		// the system switch date.
		Date date = LeaseContractSourceType.A.name().equals(sourceType) ? initConfirmDate : sysSwitchDate;

		BigDecimal totalUnpaidRent = BigDecimal.ZERO;
		for (DynamicObject contract : plainContract) {
			Date planPayDate = contract.getDate(Fa.dot("payplanentryentity", "planpaydate"));
			// Entries planned on or after the cutoff count: an entry on the cutoff day itself is
			// included, one a day earlier is not.
			if (DateUtil.compareShortDate(planPayDate, date) >= 0) {
				BigDecimal unpaidRent = contract.getBigDecimal(Fa.dot("payplanentryentity", "unpaidrent"));
				totalUnpaidRent = totalUnpaidRent.add(unpaidRent);
			}
		}
		return totalUnpaidRent;
	}

	/**
	 * Maps each org to the begin date of its current lease period, then sets amortizationdate on
	 * each bill to the later of its effective date and that begin date.
	 */
	private void setAmortizationDate(DynamicObject[] dataEntities) {
		List<Long> orgIdList = new ArrayList<>(dataEntities.length);

		for (DynamicObject bill : dataEntities) {
			DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
			long orgId = leaseContract.getLong(Fa.id("org"));
			orgIdList.add(orgId);
		}

		QFilter filter = new QFilter("org", "in", orgIdList);

		Map<Object, DynamicObject> leaseInitMap = BusinessDataServiceHelper
				.loadFromCache(EntityMetadataCache.getDataEntityType("fa_lease_init"), filter.toArray());

		Map<Long, Date> beginDateMap = new HashMap<>(leaseInitMap.size());
		// If several lease initialization records share an org, the last one iterated overwrites
		// the others.
		for (DynamicObject leaseInit : leaseInitMap.values()) {
			long orgId = leaseInit.getLong(Fa.id("org"));
			DynamicObject curPeriod = leaseInit.getDynamicObject("curperiod");
			Date beginDate = curPeriod.getDate("begindate");
			beginDateMap.put(orgId, beginDate);
		}

		for (DynamicObject bill : dataEntities) {
			DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
			long orgId = leaseContract.getLong(Fa.id("org"));

			Date curPeriodBeginDate = beginDateMap.get(orgId);
			// An org with no lease initialization record has no entry, so its bill stops the whole
			// audit.
			if (curPeriodBeginDate == null) {
				throw new KDBizException(
						String.format(
								ResManager.loadKDString("合同[%s]对应的核算组织尚未进行租赁初始化，请先初始化。",
										"FaLeaseChangeBillAuditOp_2", "fi-fa-opplugin", new Object[0]),
								leaseContract.getString("number")));
			}

			Date effectiveDate = bill.getDate("effectivedate");
			// Example: an effective date before the period begin date is moved up to the begin
			// date; an effective date on or after it is kept.
			if (DateUtil.compareShortDate(effectiveDate, curPeriodBeginDate) < 0) {
				bill.set("amortizationdate", curPeriodBeginDate);
			} else {
				bill.set("amortizationdate", effectiveDate);
			}
		}

	}
}
