/*
 * For each real card, looks up business-control rows in t_fa_card_bizctr by its master id and
 * refuses the card when another entity holds it.
 */
package kd.fi.fa.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 实物卡片清理申请校验：被其他单据（如清理申请单）业务控制占用的卡片（t_fa_card_bizctr）不允许操作。
 */
public class FaRealCheckClearApplyValidator extends AbstractValidator {
    /**
     * The entity that runs this check. Its own rows in t_fa_card_bizctr are excluded, so a bill
     * does not block itself.
     */
    private final MainEntityType billEntityType;

    public FaRealCheckClearApplyValidator(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject card = dataEntity.getDataEntity();
            // Only the first matching row is read, so when several entities hold the card the
            // message names just one of them; null means no other holder.
            String holder = DB.query(DBRoute.of("fa"),
                    "select fsourceentity from t_fa_card_bizctr where fmasterid = ? and fsourceentity <> ?",
                    new Object[]{card.getLong("masterid"), billEntityType.getName()}, rs -> rs.next() ? rs.getString(1) : null);
            if (holder != null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%1$s]已被单据[%2$s]占用，不允许操作。",
                        "FaRealCheckClearApplyValidator_0", "fi-fa-opplugin"), card.getString("number"), holder));
            }
        }
    }
}
