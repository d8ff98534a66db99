/*
 * Reverses an audited asset merge bill by undoing, for each bill, the records and card amounts its
 * audit produced. beginOperationTransaction runs the work under a function mutex lock keyed by org
 * and period, passing this class as the handler and its own event args through otherParams so
 * doFaOp can cancel the operation. For each bill, doFaOp first unaudits and deletes the linked
 * clear bill, then deletes the period-end snapshots and the card dynamic records. It then restores
 * every incoming and outgoing financial card for the merge period, backing the merged amounts out
 * through callbacks. Finally it moves card business status from MERGING back to READY.
 */
package kd.fi.fa.opplugin.merge;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.operate.IFaOpHandler;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FunctionMutexHelperV2Utils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.AbstractBizCtrOperationServicePlugIn;

/**
 * 资产合并 反审核服务插件
 */
public class FaMergeBillUnAuditOp extends AbstractBizCtrOperationServicePlugIn implements IFaOpHandler {

    /** 操作开始的其他参数 */
    private static final String BEGIN_ARGS = "beginArgs";

    /**
     * 原值 原值月度变动 原值年度变动
     */
    private static final String[] SELECTOR = {"originalval", "monthorigvalchg", "yearorigvalchg"};

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The operation loads only the fields listed here, so every field read later in doFaOp and
        // its helpers, including the snapshot references and entry amounts, must be added.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("mergedate");
        fieldKeys.add("mergeperiod");
        fieldKeys.add("type");
        fieldKeys.add("realcard");
        fieldKeys.add("voucherflag");
        fieldKeys.add("inentryentity");
        fieldKeys.add(Fa.dot("inentryentity", "infincard"));
        fieldKeys.add(Fa.dot("inentryentity", "inrealcard"));
        fieldKeys.add(Fa.dot("inentryentity", "indepreuse"));
        fieldKeys.add(Fa.dot("inentryentity", "inrealcardmasterid"));
        fieldKeys.add(Fa.dot("inentryentity", "inoriginalval"));
        fieldKeys.add(Fa.dot("inentryentity", "inaccumdepre"));
        fieldKeys.add(Fa.dot("inentryentity", "indecval"));
        fieldKeys.add(Fa.dot("inentryentity", "inpreresidualval"));
        fieldKeys.add(Fa.dot("inentryentity", "beforeinfin"));
        fieldKeys.add(Fa.dot("inentryentity", "afterinfin"));
        fieldKeys.add(Fa.dot("inentryentity", "incompfieldsv"));

        fieldKeys.add("outentryentity");
        fieldKeys.add(Fa.dot("outentryentity", "outrealcard"));
        fieldKeys.add(Fa.dot("outentryentity", "outfincard"));
        // The upper-case key matches the exact key read in doFaOp when out card master ids are
        // collected.
        fieldKeys.add(Fa.dot("outentryentity", "OUTREALCARDMASTERID"));
        fieldKeys.add(Fa.dot("outentryentity", "outoriginalval"));
        fieldKeys.add(Fa.dot("outentryentity", "outaccumdepre"));
        fieldKeys.add(Fa.dot("outentryentity", "outdecval"));
        fieldKeys.add(Fa.dot("outentryentity", "outpreresidualval"));
        fieldKeys.add(Fa.dot("outentryentity", "afteroutfin"));
        fieldKeys.add(Fa.dot("outentryentity", "beforeoutfin"));
        fieldKeys.add(Fa.dot("outentryentity", "outcompfieldsv"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The parent's validators are kept, and the three merge-specific validators are added
        // after them.
        super.onAddValidators(e);
        e.addValidator(new FaMergeBillUnAuditValidator());
        e.addValidator(new FaMergeBillDepreSumValidator());
        e.addValidator(new FaMergeBillUnAuditCompFieldValidator());
    }

    /**
     * 功能互斥,事务开启
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        // Capacity 1 with load factor 1 holds the single entry without resizing.
        Map<String, Object> otherParams = new HashMap<>(1, 1);
        otherParams.put(BEGIN_ARGS, e);
        // The lock helper is given this object as the handler, and its doFaOp does the actual
        // work. The begin args travel in otherParams so doFaOp can reach setCancelOperation.
        FunctionMutexHelperV2Utils.doFaOpWithWithOrgPcChildLock(operationKey, "fa_mergebill",
                e.getDataEntities(),
                otherParams, this);
        // The parent transaction start runs only after the locked merge reversal has returned.
        super.beginOperationTransaction(e);
    }

    @Override
    public void doFaOp(String operationKey, String billName, DynamicObject[] dataEntities,
                       Map<String, Object> otherParams) {
        // An empty batch returns before the begin args are read or any deletion runs.
        if (dataEntities.length == 0) {
            return;
        }

        BeginOperationTransactionArgs e = (BeginOperationTransactionArgs)otherParams.get(BEGIN_ARGS);
        IFaFinCardDao fCardDao = FaFinCardDaoFactory.getInstance();
        for (DynamicObject dataEntity : dataEntities) {
            String type = dataEntity.getString("type");
            // Only type "1" is handled. Any other value cancels the operation and throws, which
            // stops the whole batch, including bills later in the array.
            if(!"1".equals(type)){
                e.setCancelOperation(true);
                throw new KDBizException(ResManager.loadKDString("暂不支持该业务类型的合并操作", "FaMergeBillAuditOp_0", "fi-fa-opplugin"));
            }
            //删除清理单
            this.deleteClearBill(dataEntity);
            //删除期末快照
            this.deleteFinSnapshot(dataEntity);
            //删除合并单生成的卡片动态记录
            DeleteServiceHelper.delete("fa_card_dynamic",
                    new QFilter[]{new QFilter("entityname", "=", "fa_mergebill"),
                            new QFilter("changebillid", "=", dataEntity.getPkValue())});

            // Every card restore for this bill uses the bill's merge period, not the card's own
            // period.
            long periodId = dataEntity.getLong(Fa.id("mergeperiod"));
            DynamicObjectCollection inEntryEntity = dataEntity.getDynamicObjectCollection("inentryentity");
            for (DynamicObject inEntry : inEntryEntity) {
                long inRealCardId = inEntry.getLong("inrealcardmasterid");
                long depreUseId = inEntry.getLong(Fa.id("indepreuse"));

                // The incoming card is restored by its master id, and the callback subtracts this
                // entry's amounts from it. The SELECTOR field names are passed along with it.
                fCardDao.restoreCard(periodId, depreUseId, new Object[]{inRealCardId},
                        v -> this.inFinCardMergeHandle(inEntry, v), SELECTOR);

                DynamicObjectCollection outEntryEntity =
                        inEntry.getDynamicObjectCollection("outentryentity");
                // Collecting into a set means a card that appears in several out entries is
                // restored once. That callback then adds back the amounts of every matching entry.
                Object[] outRealCardIds = outEntryEntity.stream().map(
                        v -> v.getLong("OUTREALCARDMASTERID"))
                        .collect(Collectors.toSet()).toArray();
                fCardDao.restoreCard(periodId, depreUseId, outRealCardIds,
                        v -> this.outFinCardMergeHandle(outEntryEntity, v, periodId), SELECTOR);
            }
            // 更新卡片业务状态
            FaModiRealStatsUtils.updateMergeBillCardBizStatus(dataEntity,
                    BizStatusEnum.MERGING, BizStatusEnum.READY);
        }
    }

    /**
     * 删除期末快照
     */
    private void deleteFinSnapshot(DynamicObject dataEntity) {
        // Snapshot ids are gathered before the entry references are cleared, because they cannot
        // be read after being set to null.
        List<Long> changeBackCards = new ArrayList<>(8);
        DynamicObjectCollection inEntryEntity =
                dataEntity.getDynamicObjectCollection("inentryentity");
        for (DynamicObject inEntry : inEntryEntity) {
            changeBackCards.add(inEntry.getLong(Fa.id("beforeinfin")));
            changeBackCards.add(inEntry.getLong(Fa.id("afterinfin")));
            //删除快照
            inEntry.set("beforeinfin", null);
            inEntry.set("afterinfin", null);
            DynamicObjectCollection outEntryEntity =
                    inEntry.getDynamicObjectCollection("outentryentity");
            for (DynamicObject outEntry : outEntryEntity) {
                changeBackCards.add(outEntry.getLong(Fa.id("afteroutfin")));
                changeBackCards.add(outEntry.getLong(Fa.id("beforeoutfin")));
                outEntry.set("afteroutfin", null);
                outEntry.set("beforeoutfin", null);
            }
        }
        // The bill is saved with its snapshot references cleared before the snapshot rows are
        // deleted, so it no longer points at them.
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("fa_changebak_fin"),
                changeBackCards.toArray());
    }

    /**
     * 删除清理单
     */
    private void deleteClearBill(DynamicObject dataEntity) {
        Long billId = dataEntity.getLong("id");
        // The clear bill is first looked up through the bill tracking links from this merge bill.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper
                .findTargetBills("fa_mergebill", Collections.singleton(billId).toArray(new Long[]{}));
        HashSet<Long> clearBillIds = targetBills.get("fa_clearbill");
        // With no tracked link, a clear bill whose source is this bill and whose clear source is
        // MERGE is used instead. If none exists, nothing is done.
        if (clearBillIds == null || clearBillIds.isEmpty()) {
            //无关联关系时按来源单据和清理来源查询清理单
            DynamicObject clearBill = QueryServiceHelper.queryOne("fa_clearbill", "id",
                    new QFilter[]{new QFilter("srcbill", "=", billId),
                            new QFilter("clearsource", "=",
                                    FaClearSourceEnum.MERGE.name())});
            if (clearBill == null) {
                return;
            }
            clearBillIds = new HashSet<>(2);
            clearBillIds.add(clearBill.getLong("id"));
        }


        //反审核
        OperateOption operate = OperateOption.create();
        operate.setVariableValue("unAuditFromMerge", "true");
        operate.setVariableValue("ishasright", String.valueOf(true));
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "fa_clearbill",
                clearBillIds.toArray(new Long[]{}), operate);
        FaCommonUtils.handleOperationResult(result);

        //删除
        operate = OperateOption.create();
        operate.setVariableValue("deleteClearBillByUnAudit", "true");
        operate.setVariableValue("ishasright", String.valueOf(true));
        result = OperationServiceHelper.executeOperate("delete", "fa_clearbill",
                clearBillIds.toArray(new Long[]{}), operate);
        FaCommonUtils.handleOperationResult(result);
    }

    /**
     * 合并转入卡片处理
     *
     * @param inEntry 转入分录
     * @param finCard 转入财务卡片
     */
    private void inFinCardMergeHandle(DynamicObject inEntry, DynamicObject finCard) {
        // Backs the merged amounts out of the incoming card. For example, a card with original
        // 1000, accumdepre 300 and decval 50, and an entry with 400, 100 and 20, ends with
        // original 600, accumdepre 200 and decval 30. That gives networth 400 and netamount 370.
        BigDecimal inOriginalVal = inEntry.getBigDecimal("inoriginalval");
        BigDecimal inAccumDepre = inEntry.getBigDecimal("inaccumdepre");
        BigDecimal inDecVal = inEntry.getBigDecimal("indecval");
        BigDecimal inPreResidualVal = inEntry.getBigDecimal("inpreresidualval");

        // 原值
        BigDecimal newOriginalVal =
                finCard.getBigDecimal("originalval").subtract(inOriginalVal);
        finCard.set("originalval", newOriginalVal);
        // 累计折旧
        BigDecimal finAccumDepre = finCard.getBigDecimal("accumdepre");
        BigDecimal newAccumDepre = finAccumDepre.subtract(inAccumDepre);
        finCard.set("accumdepre", newAccumDepre);
        // 减值准备金额
        BigDecimal newDecVal = finCard.getBigDecimal("decval").subtract(inDecVal);
        finCard.set("decval", newDecVal);
        // 预留残值
        finCard.set("preresidualval",
                finCard.getBigDecimal("preresidualval").subtract(inPreResidualVal));
        // 资产净值
        BigDecimal newNetWorth = newOriginalVal.subtract(newAccumDepre);
        finCard.set("networth", newNetWorth);
        // 实存资产净值
        BigDecimal newNetAmount = newNetWorth.subtract(newDecVal);
        finCard.set("netamount", newNetAmount);
        // 原值月度变动
        finCard.set("monthorigvalchg",
                finCard.getBigDecimal("monthorigvalchg").subtract(inOriginalVal));
        // 减值准备月度变动
        finCard.set("monthdeprechg",
                finCard.getBigDecimal("monthdeprechg").subtract(inDecVal));
        // 累计折旧月度变动
        finCard.set("monthaccumdeprechg",
                finCard.getBigDecimal("monthaccumdeprechg").subtract(inAccumDepre));
        finCard.set("isneeddepre", true); //需要重新计提折旧
    }

    /**
     * 合并转出卡片处理
     *
     * @param outEntryEntity 转出分录集合
     * @param finCard 转出财务卡片
     * @param mergePeriodId 合并期间
     */
    private void outFinCardMergeHandle(DynamicObjectCollection outEntryEntity, DynamicObject finCard,
                                       long mergePeriodId) {
        // Adds each out entry's amounts back to the out card it belongs to. Entries are matched by
        // financial card id, so several entries on the same card each add their share.
        long finCardId = finCard.getLong("id");
        //一个转出多次合并的场景
        for (DynamicObject outEntry : outEntryEntity) {
            long outFinCardId = outEntry.getLong(Fa.id("outfincard"));
            if (finCardId == outFinCardId) {
                BigDecimal outOriginalVal = outEntry.getBigDecimal("outoriginalval");
                BigDecimal outAccumDepre = outEntry.getBigDecimal("outaccumdepre");
                BigDecimal outDecVal = outEntry.getBigDecimal("outdecval");
                BigDecimal outPreResidualVal = outEntry.getBigDecimal("outpreresidualval");

                // 原值
                BigDecimal finOriginalVal = finCard.getBigDecimal("originalval");
                BigDecimal newOriginalVal = finOriginalVal.add(outOriginalVal);
                finCard.set("originalval", newOriginalVal);
                //移出当期折旧
                long finBizPeriodId = finCard.getLong(Fa.id("bizperiod"));
                BigDecimal finAccumDepre = finCard.getBigDecimal("accumdepre");
                // When the card's business period is the merge period, this period's depreciation
                // is first removed from accumdepre. For example, accumdepre 100 with monthdepre 10
                // and out accumdepre 90 gives 180.
                if(mergePeriodId == finBizPeriodId){
                    BigDecimal finMonthDepre = finCard.getBigDecimal("monthdepre");
                    finAccumDepre = finAccumDepre.subtract(finMonthDepre);
                }
                // 累计折旧
                BigDecimal newAccumDepre = finAccumDepre.add(outAccumDepre);
                finCard.set("accumdepre", newAccumDepre);
                // 减值准备金额
                BigDecimal newDecVal = finCard.getBigDecimal("decval").add(outDecVal);
                finCard.set("decval", newDecVal);
                // 预留残值
                finCard.set("preresidualval",
                        finCard.getBigDecimal("preresidualval").add(outPreResidualVal));
                // 资产净值
                BigDecimal newNetWorth = newOriginalVal.subtract(newAccumDepre);
                finCard.set("networth", newNetWorth);
                // 实存资产净值
                BigDecimal newNetAmount = newNetWorth.subtract(newDecVal);
                finCard.set("netamount", newNetAmount);
                // 原值月度变动
                finCard.set("monthorigvalchg",
                        finCard.getBigDecimal("monthorigvalchg").add(outOriginalVal));
                // 减值准备月度变动
                finCard.set("monthdeprechg",
                        finCard.getBigDecimal("monthdeprechg").add(outDecVal));
                // 累计折旧月度变动
                finCard.set("monthaccumdeprechg",
                        finCard.getBigDecimal("monthaccumdeprechg").add(outAccumDepre));
                // monthdepre is zeroed because its amount has already been removed from
                // accumdepre, and isneeddepre marks the card for depreciation to be calculated
                // again.
                finCard.set("monthdepre", BigDecimal.ZERO);
                finCard.set("isneeddepre", true); //需要重新计提折旧
            }
        }
    }
}
