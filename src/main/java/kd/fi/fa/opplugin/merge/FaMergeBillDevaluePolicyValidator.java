/*
 * For each in entry of a merge bill, sums the impairment (decval) of the financial cards of its
 * out entries. The bill is refused when the in entry's indecval is smaller than that sum. Each
 * failing in entry adds its own message.
 */
package kd.fi.fa.opplugin.merge;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.common.util.Fa;

/**
 * 资产合并单减值政策校验器：减值准备一经计提不得转回，转入减值准备不能小于并入卡片的减值准备之和。
 */
public class FaMergeBillDevaluePolicyValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            for (DynamicObject inEntry : dataEntity.getDataEntity().getDynamicObjectCollection("inentryentity")) {
                // Out entries without a financial card add nothing. An in entry with no out
                // entries sums to zero. Example: out cards with decval 30 and 20 give 50, so an
                // indecval of 45 fails and 50 or more passes.
                BigDecimal outDecVal = BigDecimal.ZERO;
                for (DynamicObject outEntry : inEntry.getDynamicObjectCollection("outentryentity")) {
                    DynamicObject outFinCard = outEntry.getDynamicObject("outfincard");
                    if (outFinCard != null) {
                        outDecVal = outDecVal.add(outFinCard.getBigDecimal("decval"));
                    }
                }
                // compareTo ignores scale, so 50 and 50.00 count as equal.
                if (inEntry.getBigDecimal("indecval").compareTo(outDecVal) < 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("折旧用途为[%1$s]的转入分录，转入减值准备小于并入卡片的减值准备之和[%2$s]，减值准备不得转回。",
                            "FaMergeBillDevaluePolicyValidator_0", "fi-fa-opplugin"), inEntry.getString(Fa.dot("indepreuse", "name")), outDecVal));
                }
            }
        }
    }
}
