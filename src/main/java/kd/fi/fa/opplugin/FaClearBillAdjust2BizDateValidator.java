/*
 * For each clear bill, gets the card adjustment dates from ClearBillGeneratorHelper and, when
 * there are any, asks the helper for an error text, which it reports on that bill.
 */
package kd.fi.fa.opplugin;

import java.util.Date;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.clear.ClearBillGeneratorHelper;

/**
 * 清理单提交校验：分录卡片在清理业务日期之后不能存在当期的折旧调整。
 */
public class FaClearBillAdjust2BizDateValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Map<String, Date> cardAdjustDates = ClearBillGeneratorHelper.getCardDepReAdjust(dataEntity.getDataEntity());
            // An empty map skips the second call and leaves the result empty, so a bill with no
            // adjustment dates never gets an error.
            String result = cardAdjustDates.isEmpty() ? "" : ClearBillGeneratorHelper.checkDepAdjustAfterFinCardClear(dataEntity.getDataEntity(), cardAdjustDates);
            if (!result.isEmpty()) {
                addErrorMessage(dataEntity, result);
            }
        }
    }
}
