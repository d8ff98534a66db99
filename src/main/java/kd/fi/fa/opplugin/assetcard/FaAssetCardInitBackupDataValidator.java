/*
 * Checks each asset card's finentry rows for finance card ids that no longer exist in fa_card_fin.
 */
package kd.fi.fa.opplugin.assetcard;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 初始化资产卡片的财务数据校验：卡片 finentry 记下的财务卡片须仍然存在，否则财务卡片数据已发生变化。
 */
public class FaAssetCardInitBackupDataValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection("finentry")) {
                long finCardId = entry.getLong("fincard_id");
                // An id of 0 means the row holds no finance card, so it is not checked.
                if (finCardId != 0L && !QueryServiceHelper.exists("fa_card_fin", finCardId)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("财务卡片数据已发生变化，请重新制单", "FaAssetCardInitBackupDataValidator_0", "fi-fa-opplugin"));
                    // One missing card is enough; breaking here stops further queries and gives
                    // the bill a single message.
                    break;
                }
            }
        }
    }
}
