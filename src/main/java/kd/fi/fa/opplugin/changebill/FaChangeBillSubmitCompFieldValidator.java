/*
 * For each field entry of a change bill, reads the named property from the card it refers to and
 * compares it with the recorded before value. It flags every mismatch.
 */
package kd.fi.fa.opplugin.changebill;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.utils.FaChangeBillUtil;

/**
 * 变更单提交比较字段校验：变更分录的变更前值须等于卡片（实物卡片 realcard1 或财务卡片 fincard1）当前的值，否则卡片在制单后做过其他业务。
 */
public class FaChangeBillSubmitCompFieldValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            for (DynamicObject fieldEntry : dataEntity.getDataEntity().getDynamicObjectCollection("fieldentry")) {
                String field = fieldEntry.getString("field");
                // field has the form entity.property, for example fa_card_fin.originalval. The
                // entity fa_card_fin picks fincard1, any other entity picks realcard1, and the
                // property is read from that card.
                String[] split = field.split("\\.");
                DynamicObject card = fieldEntry.getDynamicObject("fa_card_fin".equals(split[0]) ? "fincard1" : "realcard1");
                if (card == null) {
                    continue;
                }
                Object current = card.get(split[1]);
                // A reference is compared by its primary key, because the before value is parsed
                // from a string.
                current = current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
                Object before = FaChangeBillUtil.parseValue(field, fieldEntry.getString("beforevalue"));
                // Decimals compare by value, so 10.0 equals 10.00. Other values compare as strings
                // with null read as 0, so an empty reference matches a before value of 0.
                boolean same = current instanceof BigDecimal && before instanceof BigDecimal
                        ? ((BigDecimal) current).compareTo((BigDecimal) before) == 0
                        : Objects.equals(String.valueOf(current == null ? 0L : current), String.valueOf(before == null ? 0L : before));
                if (!same) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%1$s]的%2$s已发生变化，请重新选择卡片。",
                            "FaChangeBillSubmitCompFieldValidator_0", "fi-fa-opplugin"), fieldEntry.getString("realcard1.number"), split[1]));
                }
            }
        }
    }
}
