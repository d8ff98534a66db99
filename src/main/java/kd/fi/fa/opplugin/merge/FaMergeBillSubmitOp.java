/*
 * Handles merge bill submission. It adds to the save operation the save-time validators plus
 * merge-date, devaluation, change, depreciation-adjust, split-card, devaluation-policy and clear
 * checks. Inside the operation's transaction, after the parent's step, it sets each bill's voucher
 * flag from the asset categories of its cards.
 */
package kd.fi.fa.opplugin.merge;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.common.util.Fa;

public class FaMergeBillSubmitOp extends FaMergeBillSaveOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Calling super first keeps every validator registered by the save operation, and adds
        // these on top.
        super.onAddValidators(e);
        e.addValidator(new FaMergeBillMergeDateValidator());
        e.addValidator(new FaMergeBillDevalueValidator());
        e.addValidator(new FaMergeBillChangeValidator());
        e.addValidator(new FaMergeBillDepreAdjustValidator());
        e.addValidator(new FaMergeBillSplitCardValidator());
        e.addValidator(new FaMergeBillDevaluePolicyValidator());
        e.addValidator(new FaMergeBillClearValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        // The flag is set after the parent's transaction step has run on the same bill objects.
        updateVoucherFlag(bills);
    }

    // 更新凭证生成标志
    private void updateVoucherFlag(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObject inRealCard = bill.getDynamicObject("realcard");
            long inAssetCatId = inRealCard.getLong(Fa.id("assetcat"));
            DynamicObjectCollection inEntryEntity = bill.getDynamicObjectCollection("inentryentity");

            // 只取第一条转入分录
            DynamicObject inEntry = inEntryEntity.get(0);
            DynamicObjectCollection outEntryEntity = inEntry.getDynamicObjectCollection("outentryentity");
            // 若任意一条并入分录的资产类别和转入卡片的资产类别不同，则标志为B，否则为A

            String voucherFlag = "A";
            // The loop stops at the first category that differs. For example, an in-card category
            // of 10 and out-card categories of 10 and 12 give B, and all 10 gives A. With no
            // out-entries the flag stays A.
            for (DynamicObject outEntry : outEntryEntity) {
                long outAssetCatId = outEntry.getDynamicObject("outrealcard").getLong(Fa.id("assetcat"));
                if (inAssetCatId != outAssetCatId) {
                    voucherFlag = "B";
                    break;
                }
            }
            bill.set("voucherflag", voucherFlag);
        }
    }

}
