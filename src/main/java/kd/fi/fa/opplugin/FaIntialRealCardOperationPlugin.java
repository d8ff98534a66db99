/*
 * Operation plugin for initial real cards. On save it forces billstatus to C before the
 * transaction. Its validator blocks a save when any asset book of the card's organization has
 * status "C" or when a financial card already references the card, and blocks a delete when
 * FaOpUtils.checkFinCard reports one. A clearing-request validator is also registered. stripTime
 * is a standalone date helper.
 */
package kd.fi.fa.opplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.utils.FaOpUtils;

// 初始化实物卡片.
public class FaIntialRealCardOperationPlugin extends AbstractOperationServicePlugIn {
	private static final Log log = LogFactory.getLog(FaIntialRealCardOperationPlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// 添加字段校验的时候,因为要校验账簿和组织的关系,所以要把组织加进来
		List<String> fieldKeys = e.getFieldKeys();
		// The save check reads org_id from each card to find the organization's asset books.
		fieldKeys.add("org");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		String operateName = e.getOperationKey();
		// Only the save operation changes the status; other operations pass through unchanged.
		if ("save".equals(operateName)) {
			DynamicObject[] dynamicObjects = e.getDataEntities();
			for (DynamicObject dataEntity : dynamicObjects) {
				// The status is set on the entities before the transaction saves them, so saved
				// cards always end with status C.
				dataEntity.set("billstatus", BillStatus.C.toString());
			}
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = getDataEntities();
				String operateName = getOperateKey();
				//保存账簿对应组织是否存在启用状态的账簿
				Map<String, Boolean> org2HasEndInitBook = new HashMap<>();
				// Only cards loaded from the database are collected, since only those can already
				// be referenced by a financial card.
				List<Long>  realCardIdList = new ArrayList<>(dataEntities.length);
				for(ExtendedDataEntity dataEntity : dataEntities){
					DynamicObject realCard = dataEntity.getDataEntity();
					boolean fromDatabase = realCard.getDataEntityState().getFromDatabase();
					if(fromDatabase){
						long realCardId = realCard.getLong("id");
						realCardIdList.add(realCardId);
					}
				}
				QFilter finFilter = new QFilter("realcard","in",realCardIdList);
				// A single query covers all cards in the batch. The ids that come back are put in
				// a set and looked up per card in the save branch.
				DynamicObjectCollection finCardList = QueryServiceHelper.query("fa_card_fin","realcard",finFilter.toArray());
				Set<Long> hasFinCardIdSet = finCardList.stream().map(v -> v.getLong("realcard")).collect(Collectors.toSet());
				//迭代实物卡片
				for (ExtendedDataEntity extendedDataEntity : dataEntities) {
					DynamicObject realCardObj = extendedDataEntity.getDataEntity();
					// Operations other than save and delete add no message in this validator.
					switch (operateName) {
						case "save":
							String orgIdStr = realCardObj.getString("org_id");
							Long orgId = realCardObj.getLong("org_id");
							long realCardId = realCardObj.getLong("id");
							// Results are cached per organization, so a batch of three cards from
							// one organization runs the asset book query once.
							Boolean hasEndInitBook = org2HasEndInitBook.get(orgIdStr);
							if(hasEndInitBook == null){
								QFilter filterOrg = new QFilter("org.id", "=", orgId);
								QFilter filterEnable = new QFilter("status", "=", "C");
								// An asset book of the organization with status "C" makes every
								// save for that organization fail.
								boolean isHasEndInitBook = QueryServiceHelper.exists("fa_assetbook", new QFilter[] { filterOrg, filterEnable });
								org2HasEndInitBook.put(orgIdStr,isHasEndInitBook);
								hasEndInitBook = isHasEndInitBook;
							}
							if (hasEndInitBook) {
								addErrorMessage(extendedDataEntity, ResManager.loadKDString("已有对应账簿已结束初始化,不能操作。",
										"FaIntialRealCardOperationPlugin_0", "fi-fa-opplugin"));
							}
							//判断是否已生成财务卡片
							//通过缓存来存储是否已生成对应的财务卡片
							if(hasFinCardIdSet.contains(realCardId)){
								// Blocks edits to a card that already has a financial card, using
								// the set built before the loop.
								addErrorMessage(extendedDataEntity, ResManager.loadKDString("已生成财务卡片，不可以修改。",
										"FaIntialRealCardOperationPlugin_3", "fi-fa-opplugin"));
							}
							break;
						case "delete":
							// The check on downstream initial financial cards is left to
							// FaOpUtils.checkFinCard.
							if (FaOpUtils.checkFinCard(realCardObj)) {
								addErrorMessage(extendedDataEntity, ResManager.loadKDString("存在下游初始化财务卡片，不允许手工删除。",
										"FaIntialRealCardOperationPlugin_1", "fi-fa-opplugin"));
							}
							break;
						default:
                            break;
					}
				}
			}
		});
		// Registered after the inline validator, so its errors are added alongside the save and
		// delete messages.
		e.addValidator(new FaRealCheckClearApplyValidator(this.billEntityType));
	}

	// 剥离时间，只返回日期
	public Date stripTime(Date d) {
		// A new formatter is made on each call, so no formatter state is shared. Formatting to
		// yyyy-MM-dd and parsing back with java.sql.Date.valueOf returns a java.sql.Date at
		// midnight in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return java.sql.Date.valueOf(sdf.format(d));
	}

}
