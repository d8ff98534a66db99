package kd.fi.fa.business.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The shared-use records of cards (fa_card_share: the card's master id, the card entity and its quantity).
 */
public class FaShareOpUtils {

    /** The share records of the cards take each card's current quantity (assetamount). */
    public static void saveFaShare(List<DynamicObject> realCards, String entityName) {
        for (DynamicObject realCard : realCards) {
            DynamicObject[] shares = BusinessDataServiceHelper.load("fa_card_share", "assetamount", new QFilter[]{
                    new QFilter("realcard", "=", realCard.getLong("masterid")), new QFilter("cardentity", "=", entityName)});
            for (DynamicObject share : shares) {
                share.set("assetamount", realCard.getBigDecimal("assetamount"));
            }
            SaveServiceHelper.update(shares);
        }
    }
}
