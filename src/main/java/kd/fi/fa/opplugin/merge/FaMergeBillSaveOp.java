/*
 * Saves merge bills. Before the transaction, each bill is checked that its org's books share the
 * same current period, and it is then passed to FaMergeBillSaveValidator. Inside the transaction,
 * the card statuses of the stored version are undone and those of the new version applied. Then
 * the merge period and comparison fields are updated, each step running in turn on the same bill
 * array.
 */
package kd.fi.fa.opplugin.merge;

import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.AbstractBizCtrOperationServicePlugIn;

/**
 * 资产合并单保存操作
 */
public class FaMergeBillSaveOp extends AbstractBizCtrOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Entry card, value and comparison fields and the merge period end date are added to the
        // loaded fields, so they are present on the bills used in the transaction steps below.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("type");
        fieldKeys.add("voucherflag");
        fieldKeys.add(Fa.dot("mergeperiod", "enddate"));
        fieldKeys.add(Fa.dot("inentryentity", "inrealcard"));
        fieldKeys.add(Fa.dot("inentryentity", "infincard"));
        fieldKeys.add(Fa.dot("inentryentity", "inoriginalval"));
        fieldKeys.add(Fa.dot("inentryentity", "inpreresidualval"));
        fieldKeys.add(Fa.dot("inentryentity", "indecval"));
        fieldKeys.add(Fa.dot("inentryentity", "incompfieldsv"));
        fieldKeys.add(Fa.dot("outentryentity", "outrealcard"));
        fieldKeys.add(Fa.dot("outentryentity", "outfincard"));
        fieldKeys.add(Fa.dot("outentryentity", "OUTREALCARDMASTERID"));
        fieldKeys.add(Fa.dot("outentryentity", "outcompfieldsv"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject mergeBill = dataEntity.getDataEntity();
                    long orgId = mergeBill.getLong(Fa.id("org"));
                    // A non-null message means the check failed, and it is attached to that bill
                    // only.
                    String msg = FaBizUtils.checkOrgBookCurPeriodEqual(orgId);
                    if (msg != null) {
                        addErrorMessage(dataEntity, msg);
                    }
                }
            }
        });
        // Added after the org period check, as a second validator on the same operation.
        e.addValidator(new FaMergeBillSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        //  新旧状态
        Object[] pkArray = Stream.of(bills)
                .map(DataEntityBase::getPkValue)
                .toArray(Object[]::new);
        // The stored bills are reloaded by primary key to get the version before this save, since
        // the array passed in already holds the edited values.
        DynamicObject[] oldBills = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("fa_mergebill"));
        //  取消原单
        for (DynamicObject oldBill : oldBills) {
            // Old statuses are undone before new ones are applied, so for a card present in both
            // versions the call for the new bill runs last.
            FaModiRealStatsUtils.updateMergeBillCardBizStatus(oldBill, BizStatusEnum.READY, BizStatusEnum.MERGING);
        }
        //  合并新单
        for (DynamicObject bill : bills) {
            FaModiRealStatsUtils.updateMergeBillCardBizStatus(bill, BizStatusEnum.MERGING, BizStatusEnum.READY);
        }
        //  合并期间
        FaMergeBillUtils.updateMergePeriod(bills);
        //  处理比较字段
        for (DynamicObject bill : bills) {
            FaMergeBillUtils.processMergeBillCompField(bill);
        }
    }
}
