/*
 * Submits lease contract change bills. Before the transaction, it builds a post-change contract
 * from the operation options and gives it to the submit validator. Inside the transaction, it
 * refreshes the change backup contracts and loads every bill's backup and original contract in one
 * batch. For bills whose change affects the payment plan, it regenerates the plan and recalculates
 * the contract amount on the backup. It then saves every loaded contract.
 */
package kd.fi.fa.opplugin.lease;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.lease.utils.LeaseChangeUtil;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.pclock.AbstractPcLockOperationServicePlugIn;
import kd.fi.fa.business.pclock.PcLockConfigBillNoConstants;

/**
 * 租赁合同变更单提交操作
 */
public class FaLeaseChangeBillSubmitOp extends AbstractPcLockOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();

		fieldKeys.add("billno");
		fieldKeys.add("leasecontract");
		fieldKeys.add("effectivedate");
		fieldKeys.add("changeitems");
		fieldKeys.add("changebakcontract");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {

		// 校验用的变更后合同
		DynamicObject aftContract = LeaseChangeUtil.getAftContractForValidate(this.getOption(), e);

		e.addValidator(new FaLeaseChangeBillSubmitValidator().buildAftContract(aftContract));
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		// 更新变更备份合同
		LeaseChangeUtil.updateChangeBakContract(getOption(), e);

		// 一次加载所有变更备份合同和原合同
		Map<Long, DynamicObject> changeBakContractMap = getAllChangeBakContract(e.getDataEntities());

		// 影响付款计划的变更，重新生成付款计划并计算合同金额
		for (DynamicObject bill : e.getDataEntities()) {
			if (LeaseChangeUtil.isEffectPayPlan(bill)) {
				DynamicObject changeBakContract = bill.getDynamicObject("changebakcontract");
				// Swaps the bill's reference for the fully loaded instance from the map, so the
				// plan is generated on the same object that is saved later.
				changeBakContract = changeBakContractMap.get(changeBakContract.getLong("id"));
				DynamicObject oriContract = bill.getDynamicObject("leasecontract");
				// The original contract comes from the same map, since its id was loaded alongside
				// the backup ids.
				oriContract = changeBakContractMap.get(oriContract.getLong("id"));
				// 生成付款计划
				LeaseUtil.generatePayPlan4Chg(changeBakContract, oriContract, bill.getDate("effectivedate"));
				// 计算合同金额
				LeaseUtil.calLeaseContractAmount4Submit(changeBakContract);
			}
		}
		// Saves every contract in the map, including original contracts and backups whose bills
		// did not affect the payment plan.
		SaveServiceHelper.save(changeBakContractMap.values().toArray(new DynamicObject[0]));
	}

	/**
	 * Both the backup id and the original contract id of each bill go into a single list, so one
	 * load call fetches them all, keyed by id.
	 */
	private Map<Long, DynamicObject> getAllChangeBakContract(DynamicObject[] bills) {
		List<Long> changeBakContractIds = new ArrayList<>(bills.length);
		for(DynamicObject bill : bills){
			DynamicObject changeBakContract = bill.getDynamicObject("changebakcontract");
			changeBakContractIds.add(changeBakContract.getLong("id"));
			DynamicObject oriContract = bill.getDynamicObject("leasecontract");
			changeBakContractIds.add(oriContract.getLong("id"));
		}
		
		DynamicObject[] changeBakContractArr = BusinessDataServiceHelper.load(
				changeBakContractIds.toArray(new Long[0]),
				EntityMetadataCache.getDataEntityType("fa_lease_contract"));
		return Arrays.stream(changeBakContractArr).collect(Collectors.toMap((v) ->v.getLong("id"), (v) -> v));
	}

	@Override
	protected void setPcLockCofig() {
		super.pcLockCofigBillNoList.add(PcLockConfigBillNoConstants.FA_LEASE_CHANGE_DEFAULT_CONFIG);
	
	}
}
