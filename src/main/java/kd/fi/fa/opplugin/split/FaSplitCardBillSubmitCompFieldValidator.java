/*
 * Before-split rows hold copies of their financial card's values in bef_ fields. This check
 * compares four of them with the card's current values and refuses the bill when any of them
 * differs.
 */
package kd.fi.fa.opplugin.split;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 资产拆分单比较字段校验：拆分前分录记下的原值、累计折旧、减值准备和预计净残值须与拆分前财务卡片当前的值一致，否则卡片在提交后做过其他业务。
 */
public class FaSplitCardBillSubmitCompFieldValidator extends AbstractValidator {
    /**
     * Each name is read as is on the financial card and with a bef_ prefix on the row, so
     * bef_accumdepre is compared with accumdepre.
     */
    private static final String[] FIELDS = {"originalval", "accumdepre", "decval", "preresidualval"};

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            for (DynamicObject befRow : dataEntity.getDataEntity().getDynamicObjectCollection("assetsplitentry")) {
                DynamicObject finCard = befRow.getDynamicObject("bef_fincard");
                for (String field : FIELDS) {
                    // Rows without a financial card are skipped. compareTo ignores scale, so 100
                    // and 100.00 match.
                    if (finCard != null && befRow.getBigDecimal("bef_" + field).compareTo(finCard.getBigDecimal(field)) != 0) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%s]的财务数据在提交后已发生变化，请核对是否做了其他业务。",
                                "FaSplitCardBillSubmitCompFieldValidator_0", "fi-fa-opplugin"), befRow.getString("realcard.number")));
                        // Each row gets at most one message, but later rows are still checked, so
                        // one bill can collect several messages.
                        break;
                    }
                }
            }
        }
    }
}
