/*
 * Validates and submits asset transfer bills. Before submit, a validator checks each bill. The
 * receiver must be set and must resolve to an admin department. Unless department sharing is on
 * for the first card's organisation, the receiver's department must also be among the departments
 * enabled for the bill's asset organisation. Inside the transaction each bill's status becomes
 * submitted, and the transfer entries' real cards are then passed to a shared status helper. The
 * private getAssetOrg works out a receiver's asset organisation from their main department and its
 * delegations, and the validator uses it only to reject receivers without a department.
 */
package kd.fi.fa.opplugin.myasset;

import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.constants.FaAssetTranfer;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaUserUtils;

import org.apache.log4j.Logger;

/**
 * 资产卡片移交单提交插件
 */
public class FaAssetTransferSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * Logger shared by the validator, which reaches it through the outer class, and by
     * getAssetOrg; it only traces the organisations that were resolved.
     */
    private static Logger log = Logger.getLogger(FaAssetTransferSubmitOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 添加提交操作校验器
        e.addValidator(new AbstractValidator() {
            // Runs over all bills selected for submit, and each problem is attached to its own
            // bill through addErrorMessage.
            @Override
            public void validate() {
                for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
                    DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
                    if (dynamicObject.getDynamicObject("receiver") == null) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("接收人不能为空！", "FaAssetTransferSubmitOp_0", "fi-fa-opplugin", new Object[0]));
                    } else {
                        DynamicObject receiver = dynamicObject.getDynamicObject("receiver");
                        DynamicObject assetOrg = dynamicObject.getDynamicObject("assetorg");
                        DynamicObject receiverDept = dynamicObject.getDynamicObject("receiver_dpt");
                        // Stays 0 when the bill has no receiver department, so the
                        // enabled-department check below looks for 0 and reports an error unless
                        // that list contains it.
                        Long receiverDeptId = 0L;
                        if (null != receiverDept) {
                            receiverDeptId = (Long) receiverDept.getPkValue();
                        }

                        Long assetOrgId = (Long) assetOrg.getPkValue();
                        Long receiverId = (Long) receiver.getPkValue();
                        // Only a null result is rejected here, and the resolved id itself is just
                        // logged. getAssetOrg returns null only when the receiver has no admin
                        // department, and its other dead ends yield 0 instead.
                        Long receiverAssetOrgId = FaAssetTransferSubmitOp.this.getAssetOrg(receiver, assetOrgId);
                        if (receiverAssetOrgId == null) {
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("接收人不存在非兼职部门，请检查人员信息", "FaAssetTransferSubmitOp_1", "fi-fa-opplugin", new Object[0]));
                        } else {
                            FaAssetTransferSubmitOp.log.info("接收人资产组织：" + receiverAssetOrgId + "移交人资产组织：" + assetOrgId);
                            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("assettransferentry");
                            // The organisation for the sharing check starts as the bill's asset
                            // organisation. When there is at least one entry, it is replaced by
                            // the org of the first entry's real card, so an empty entry list falls
                            // back to the bill's own org.
                            Long cardOrgId = assetOrgId;
                            if (entry.size() > 0) {
                                DynamicObject realCard = entry.get(0).getDynamicObject("realcard");
                                if (null == realCard){
                                    continue;
                                }
                                cardOrgId = realCard.getLong("org.id");
                            }
                            // When department sharing is on for that org, the receiver's
                            // department is not checked at all.
                            boolean departSharing = FaAssetUnitAndUseDeptUnits.checkDepartSharingByOrgId(cardOrgId);
                            if (!departSharing && assetOrgId != null) {
                                // The list is queried by the bill's asset org, not by cardOrgId. For
                                // example, if cardOrgId = 200 has no sharing and assetOrgId = 100, the
                                // receiver's department must be enabled under 100.
                                List<Long> resultList = FaAssetUnitAndUseDeptUnits.queryEnableDeptByOrg(assetOrgId);
                                    if (!resultList.contains(receiverDeptId)) {
                                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("接收人所在部门不在移交卡片的核算组织内，请检查是否需要开启部门共享", "FaAssetTransferSubmitOp_3", "fi-fa-opplugin", new Object[0]));
                                    }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The header status is set first, then the card statuses are handled through
        // FaModiRealStatsUtils using the entry and card field names and the TRANSFERING and READY
        // statuses.
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // 把单据状态一律改为已提交
            dataEntity.set("bizstatus", FaAssetTranfer.BizStatusEnum.SUBMITTED.getValue());
        }
        //卡片-处理业务状态
        FaModiRealStatsUtils.saveUpdate_allBill_bizStatus(e, "assettransferentry", "realcard", BizStatusEnum.TRANSFERING, BizStatusEnum.READY);
    }

    /**
     * 获取该用户所在的主岗部门-资产组织-获取所有集团组织都有资产组织，随便选一个？
     */
    private Long getAssetOrg(DynamicObject user, Long billAssetOrgId) {
        // 先判断是否有委托部门，如果有委托部门首先选择委托部门
        // 先获取主岗部门，再判断有没有组织委托
        DynamicObject dep = FaUserUtils.getAdminOrgByUser(user);
        // 在人员信息表没取到组织
        if (dep == null) {
            // Returning null here is the only way the caller's missing-department error is raised.
            return null;
        }
        // A one-element list is built because the OrgUnitServiceHelper calls below take lists of
        // org ids.
        List<Long> deptIds = new LinkedList<Long>();
        deptIds.add(dep.getLong("id"));
        log.info("获取到的部门：" + dep.getLong("id"));
        // 获取该部门已委托给的组织
        List<Long> allOrgs = OrgUnitServiceHelper.getAdminOrgRelation(deptIds, false);
        if (allOrgs != null && allOrgs.size() > 0) {
            log.info("委托的第一个组织：" + allOrgs.get(0));
            log.info("委托的组织：" + allOrgs.toString());
        }
        // 判断委托部门里面是否有资产组织职能，有就选一个资产组织作为移交单的资产组织
        List<Long> assetOrgs = OrgUnitServiceHelper.filterOrgDuty(allOrgs, "09");
        // Stays 0 when no branch below finds an organisation, so callers get 0 rather than null in
        // that case.
        Long assetOrgId = 0L;
        // Example: if the delegated orgs that pass the duty filter are [A, B] and the bill's org
        // is B, then B is chosen. If the bill's org is C, A is chosen because it comes first.
        if (assetOrgs.size() > 0) {
            // 若选中的委托组织中包括分摊的资产组织，则选中该资产组织，否则随便选一个
            if (assetOrgs.contains(billAssetOrgId)) {
                log.info("委托的组织中包括:" + billAssetOrgId);
                assetOrgId = billAssetOrgId;
            } else {
                log.info("委托的组织中不包括:" + billAssetOrgId + "所以随便选一个委托组织");
                assetOrgId = assetOrgs.get(0);
                log.info(assetOrgId + "有资产组织职能");
            }
        } else {
            // 在委托业务单元中获取不到资产组织、先获取当前部门是否有资产职能、如果没有就获取当前组织下的资产组织
            log.info("没有委托业务单元");
            // With no delegation result, the department itself is filtered by the same duty code.
            assetOrgs = OrgUnitServiceHelper.filterOrgDuty(deptIds, "09");
            // 当前部门都没有资产职能、就将资产组织设置为当前组织下的资产组织
            if (assetOrgs.size() > 0) {
                assetOrgId = assetOrgs.get(0);
                log.info("当前部门" + assetOrgId + "有资产职能");
            } else {
                log.info("当前部门没有资产职能");
                // As a last resort, the user's asset organisation from FaUserUtils is used, and if
                // that is null too the result stays 0.
                dep = FaUserUtils.getAssetOrgByUser(user);
                if (dep != null) {
                    assetOrgId = (Long) dep.getPkValue();
                    log.info("当前资产组织：" + assetOrgId);
                }
            }
        }
        return assetOrgId;
    }
}
