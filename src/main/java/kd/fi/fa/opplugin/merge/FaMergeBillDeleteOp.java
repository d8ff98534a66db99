/*
 * On deletion of merge bills, resets the business status of the cards each bill refers to, inside
 * the operation transaction.
 */
package kd.fi.fa.opplugin.merge;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.AbstractBizCtrOperationServicePlugIn;

/**
 * 资产合并单删除操作
 */
public class FaMergeBillDeleteOp extends AbstractBizCtrOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Card references on the header and on both entry grids are added to the loaded fields, so
        // they are present on the bills handed to the status update below.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("realcard");
        fieldKeys.add("type");
        fieldKeys.add("inentryentity");
        fieldKeys.add(Fa.dot("inentryentity", "inrealcard"));
        fieldKeys.add("outentryentity");
        fieldKeys.add(Fa.dot("outentryentity", "outrealcard"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // Passes READY then MERGING, the same order the save operation uses when it undoes the
            // stored version of a bill, and the reverse of the order it uses for the new version.
            FaModiRealStatsUtils.updateMergeBillCardBizStatus(bill, BizStatusEnum.READY, BizStatusEnum.MERGING);
        }
    }
}
