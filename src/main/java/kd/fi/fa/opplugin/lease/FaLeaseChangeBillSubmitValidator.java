/*
 * Checks change bills on submit. It loads the full original lease contract of every bill in one
 * batch. It then passes each bill, the post-change contract set through buildAftContract, and its
 * original contract to LeaseChangeBillValidator.validate4Submit, attaching each returned message
 * as an error on that bill. buildAftContract must be called before validation, or null is passed
 * as the post-change contract.
 */
package kd.fi.fa.opplugin.lease;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.validator.lease.LeaseChangeBillValidator;

/**
 * 租赁合同变更单提交校验
 */
public class FaLeaseChangeBillSubmitValidator extends AbstractValidator {

	/**
	 * Shared by every bill validated in this run.
	 */
	private DynamicObject aftContract = null;

	/**
	 * Returns this, so it can be chained onto the constructor when the validator is registered.
	 */
	public FaLeaseChangeBillSubmitValidator buildAftContract(DynamicObject aftContract) {
		this.aftContract = aftContract;
		return this;
	}

	@Override
	public void validate() {

		// 查询变更前的完整的合同数据
		List<Long> oriContractIds = new ArrayList<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();

			DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
			oriContractIds.add(leaseContract.getLong("id"));
		}

		// Loads the original contracts in one call instead of once per bill.
		DynamicObject[] oriContractArr = BusinessDataServiceHelper.load(oriContractIds.toArray(new Long[0]),
				EntityMetadataCache.getDataEntityType("fa_lease_contract"));
		Map<Long, DynamicObject> id2OriLeaseContractMap = Arrays.stream(oriContractArr)
				.collect(Collectors.toMap((v) -> v.getLong("id"), (v) -> v));

		// 租赁合同变更的提交校验
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();

			DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
			DynamicObject oriLeaseContract = id2OriLeaseContractMap.get(leaseContract.getLong("id"));

			List<String> errorInfoList = LeaseChangeBillValidator.validate4Submit(bill, aftContract, oriLeaseContract);
			// An empty list leaves the bill without errors.
			for (String errorInfo : errorInfoList) {
				addErrorMessage(dataEntity, errorInfo);
			}
		}
	}
}
