/*
 * Save checks for a real card. A card can get two separate messages: one for a quantity that is
 * not positive and one for a number already used in its org.
 */
package kd.fi.fa.opplugin.realcard;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 实物卡片保存校验：资产数量须大于0，资产编码在核算组织内不能与其他卡片重复。
 */
public class FaRealCardSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = dataEntity.getDataEntity();
            // signum() <= 0 rejects both zero and negative quantities.
            if (realCard.getBigDecimal("assetamount").signum() <= 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("资产数量必须大于0。", "FaRealCardSaveValidator_0", "fi-fa-opplugin"));
            }
            // Excluding the card's own masterid lets a card keep its number when saved again. Any
            // other card in the same org with this number counts as a duplicate.
            if (QueryServiceHelper.exists("fa_card_real", new QFilter[]{new QFilter("org", "=", realCard.getLong("org_id")),
                    new QFilter("number", "=", realCard.getString("number")), new QFilter("masterid", "!=", realCard.getLong("masterid"))})) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("资产编码[%s]在核算组织内已存在。", "FaRealCardSaveValidator_1", "fi-fa-opplugin"),
                        realCard.getString("number")));
            }
        }
    }
}
