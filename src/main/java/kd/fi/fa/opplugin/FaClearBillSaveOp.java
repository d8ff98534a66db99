/*
 * Fills each detail row of a clear bill from its finance card: the asset quantity, scaled
 * accumulated depreciation, impairment and residual value, and a snapshot of the card's current
 * values.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.utils.CompFieldsValuesUtils;

/**
 * 资产清理单-保存操作。
 */
public class FaClearBillSaveOp extends AbstractBizCtrOperationServicePlugIn {

    /**
     * 保存资产清理单的清理值：分录记下卡片的资产数量及财务卡片当前的值（compfieldsv），并按清理原值占卡片原值的比例
     * 算出清理的累计折旧、减值准备和预计净残值。
     */
    public void resetValueClearBill(DynamicObject clearBill) {
        for (DynamicObject entry : clearBill.getDynamicObjectCollection("detail_entry")) {
            DynamicObject finCard = entry.getDynamicObject("fincard");
            if (finCard == null) {
                continue;
            }
            BigDecimal originalval = finCard.getBigDecimal("originalval");
            // The ratio is assetvalue / originalval, kept to ten places. For example, clearing 300
            // of a card worth 1000 gives 0.3, so an accumdepre of 450 becomes 135.00. A zero
            // original value takes the whole amount (ratio 1) and does not divide by zero.
            BigDecimal ratio = originalval.signum() == 0 ? BigDecimal.ONE
                    : entry.getBigDecimal("assetvalue").divide(originalval, 10, RoundingMode.HALF_UP);
            entry.set("assetqty", entry.getBigDecimal("realcard.assetamount"));
            for (String field : new String[]{"accumdepre", "decval", "preresidualval"}) {
                entry.set(field, finCard.getBigDecimal(field).multiply(ratio).setScale(2, RoundingMode.HALF_UP));
            }
            entry.set("compfieldsv", CompFieldsValuesUtils.genCompfieldsvStyleS1(finCard));
        }
    }
}
