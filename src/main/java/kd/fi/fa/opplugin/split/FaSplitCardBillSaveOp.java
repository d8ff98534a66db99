/*
 * Saves asset split bills by registering source, devaluation and merge validators, widening the
 * loaded fields to the split period and the amount fields of the before-split and after-split
 * entries, and refreshing card business status inside the transaction. Status is refreshed in two
 * passes: first the stored version of each bill, then the bill being saved. A private helper
 * recalculates after-split predicted residual values against the before-split total.
 */
package kd.fi.fa.opplugin.split;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.changebill.validator.FaSourceFlagValidator;
import kd.fi.fa.utils.FaOpUtils;

/**
 * @disc: 资产分割单保存操作校验
 * @description: 进行资产分割单的保存
 */
public class FaSplitCardBillSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// 源单标识校验
		e.addValidator(new FaSourceFlagValidator("assetsplitentry", "realcard"));
		// 分割减值校验
		e.addValidator(new FaSplitCardBillDevalueValidator());
		// 分割合并校验
		e.addValidator(new FaSplitCardBillMergeValidator());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);

		List<String> fieldKeys = e.getFieldKeys();
		// The set removes duplicate keys; the list is then cleared and refilled in place because
		// the event reads this same list object.
		Set<String> fieldKeySet = new HashSet<String>(fieldKeys);

		fieldKeySet.add("splitperiod.begindate");
		fieldKeySet.add("splitperiod.enddate");

		// 分割单分割前分录信息
		fieldKeySet.add("assetsplitentry");
		fieldKeySet.add(Fa.dot("assetsplitentry", "bef_preresidualval"));
		fieldKeySet.add(Fa.dot("assetsplitentry", "bef_networth"));
		fieldKeySet.add(Fa.dot("assetsplitentry", "bef_netamount"));
		fieldKeySet.add(Fa.dot("assetsplitentry", "realcardmasterid"));

		// 分割后分录信息
		fieldKeySet.add("subassetsplitentry");
		fieldKeySet.add(Fa.dot("subassetsplitentry", "aft_originalval"));
		fieldKeySet.add(Fa.dot("subassetsplitentry", "aft_accumdepre"));
		fieldKeySet.add(Fa.dot("subassetsplitentry", "aft_decval"));
		fieldKeySet.add(Fa.dot("subassetsplitentry", "aft_preresidualval"));
		fieldKeySet.add(Fa.dot("subassetsplitentry", "aft_networth"));
		fieldKeySet.add(Fa.dot("subassetsplitentry", "aft_netamount"));

		fieldKeys.clear();
		fieldKeys.addAll(fieldKeySet);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// 分割单分割前如果直接引用实物卡片，存的是realcard.id
		FaOpUtils.updateMasterIdByRealCard4Entries(e.getDataEntities(), "assetsplitentry", "realcard");

		// 更新源单状态
		DynamicObject[] bills = e.getDataEntities();
		// 重新载入已保存的单据数据
		Object[] pkArray = Stream.of(bills).map(v -> v.getPkValue()).toArray(Object[]::new);
		// The stored copies are loaded by primary key, so they reflect the last saved state rather
		// than the edited entities in e.getDataEntities().
		DynamicObject[] oldBills = BusinessDataServiceHelper
				.load(pkArray, EntityMetadataCache.getDataEntityType("fa_assetsplitbill"));
		// 先处理已保存的旧单据引用的卡片状态，再处理当前单据引用的卡片状态
		for (DynamicObject oldBill : oldBills) {
			FaModiRealStatsUtils.update_splitbill_bizStatus(oldBill, BizStatusEnum.READY, BizStatusEnum.SPLIT);
		}
		// The current bills run after the old ones, so a card referenced by both versions ends
		// with the status set by this second pass.
		for (DynamicObject bill : bills) {
			FaModiRealStatsUtils.update_splitbill_bizStatus(bill, BizStatusEnum.SPLIT, BizStatusEnum.READY);
		}
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		for (DynamicObject bill : e.getDataEntities()) {
			reCalcSplitFinCard(bill);
		}
	}

	/**
	 * For each before-split entry, caps each after-split residual and then pushes any rounding gap
	 * into the last after-split row so the rows sum to the before-split residual.
	 */
	private void reCalcSplitFinCard(DynamicObject splitBill) {
		DynamicObjectCollection befEntries = splitBill.getDynamicObjectCollection("assetsplitentry");
		for (DynamicObject befEntry : befEntries) {
			BigDecimal totalResidualVal = befEntry.getBigDecimal("bef_preresidualval");
			BigDecimal sumResidualVal = BigDecimal.ZERO;

			DynamicObjectCollection aftEntries = befEntry.getDynamicObjectCollection("subassetsplitentry");
			// 重新计算对应金额
			for (DynamicObject aftEntry : aftEntries) {
				BigDecimal preOriginalVal = aftEntry.getBigDecimal("aft_accumdepre")
						.add(aftEntry.getBigDecimal("aft_preresidualval")).add(aftEntry.getBigDecimal("aft_decval"));

				// If accumulated depreciation plus residual plus devaluation exceeds the original
				// value, the residual is lowered to fit, e.g. original 1000, depreciation 600,
				// devaluation 100, residual 400 gives 1100 > 1000, so residual becomes 300.
				if (preOriginalVal.compareTo(aftEntry.getBigDecimal("aft_originalval")) > 0) {
					BigDecimal residualVal = aftEntry.getBigDecimal("aft_originalval")
							.subtract(aftEntry.getBigDecimal("aft_accumdepre"))
							.subtract(aftEntry.getBigDecimal("aft_decval"));
					aftEntry.set("aft_preresidualval", residualVal);

				}

				// The sum uses the residual after any cap has been applied above.
				sumResidualVal = sumResidualVal.add(aftEntry.getBigDecimal("aft_preresidualval"));
			}

			if (!aftEntries.isEmpty()) {
				// 预计净残值尾差计入最后一条分割后分录
				DynamicObject lastAftEntry = aftEntries.get(aftEntries.size() - 1);
				// The last row gets the before-split total minus the sum of all rows, plus its own
				// value, e.g. total 100 with rows 30, 30, 30 gives 100 - 90 + 30 = 40.
				BigDecimal lastResidualVal = totalResidualVal.subtract(sumResidualVal)
						.add(lastAftEntry.getBigDecimal("aft_preresidualval"));

				lastAftEntry.set("aft_preresidualval", lastResidualVal);
			}
		}
	}

}
