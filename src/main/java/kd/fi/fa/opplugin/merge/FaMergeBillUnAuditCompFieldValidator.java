package kd.fi.fa.opplugin.merge;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.model.CompFieldsValuesPo;
import kd.fi.fa.business.utils.CompFieldsValuesUtils;

/**
 * 资产合并单反审核比较字段校验器：提交时记下的卡片值，加上合并转入（或减去合并转出）的金额，应等于财务卡片的当前值，
 * 否则卡片在合并后做过其他业务。
 */
public class FaMergeBillUnAuditCompFieldValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            for (DynamicObject inEntry : dataEntity.getDataEntity().getDynamicObjectCollection("inentryentity")) {
                check(dataEntity, inEntry, "in", BigDecimal.ONE);
                for (DynamicObject outEntry : inEntry.getDynamicObjectCollection("outentryentity")) {
                    check(dataEntity, outEntry, "out", BigDecimal.ONE.negate());
                }
            }
        }
    }

    private void check(ExtendedDataEntity dataEntity, DynamicObject entry, String prefix, BigDecimal sign) {
        CompFieldsValuesPo kept = CompFieldsValuesUtils.convert(entry.getString(prefix + "compfieldsv"));
        DynamicObject finCard = entry.getDynamicObject(prefix + "fincard");
        if (kept == null || finCard == null || !"S1".equals(kept.getStyle())) {
            return;
        }
        BigDecimal[] expected = {kept.getOriginalval().add(sign.multiply(entry.getBigDecimal(prefix + "originalval"))),
                kept.getPreresidualval().add(sign.multiply(entry.getBigDecimal(prefix + "preresidualval"))),
                kept.getDecval().add(sign.multiply(entry.getBigDecimal(prefix + "decval")))};
        String[] fields = {"originalval", "preresidualval", "decval"};
        String[] names = {"原值", "残值", "减值准备"};
        for (int i = 0; i < fields.length; i++) {
            BigDecimal actual = finCard.getBigDecimal(fields[i]);
            if (expected[i].compareTo(actual) != 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%1$s]合并后%2$s[%3$s]与财务卡片的%2$s[%4$s]不一致，请核对是否做了其他业务；",
                        "FaMergeBillUnAuditCompFieldValidator_0", "fi-fa-opplugin"), finCard.getString("number"), names[i], expected[i], actual));
                return;
            }
        }
    }
}
