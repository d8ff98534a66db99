package kd.fi.fa.utils;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The financial cards behind an asset card (fa_asset_card, its finentry rows).
 */
public class FaAssetCardUtils {
    private static final Type FIN_INFO = new TypeToken<Map<String, Map<String, Object>>>() { }.getType();

    /**
     * The financial cards as the asset card operation hands them: each stored card (its selected
     * fields, all when null) with the values that the option's assetCardFinInfo (JSON: card id to
     * field values) gives for it, in the order of the cards given.
     */
    public static DynamicObject[] getFinCardsForOperate(OperateOption option, String selectFields, List<DynamicObject> finCards) {
        Map<String, Map<String, Object>> finInfo = new Gson().fromJson(option.getVariableValue("assetCardFinInfo"), FIN_INFO);
        DynamicObject[] result = new DynamicObject[finCards.size()];
        for (int i = 0; i < result.length; i++) {
            Object pk = finCards.get(i).getPkValue();
            DynamicObject finCard = selectFields == null ? BusinessDataServiceHelper.loadSingle(pk, "fa_card_fin")
                    : BusinessDataServiceHelper.loadSingle(pk, "fa_card_fin", selectFields);
            Map<String, Object> values = finInfo == null ? null : finInfo.get(String.valueOf(pk));
            if (values != null) {
                values.forEach(finCard::set);
            }
            result[i] = finCard;
        }
        return result;
    }

    /** Each saved financial card gets a fin entry row on the asset cards of its real card that do not have one for it yet. */
    public static void updateAssetCardFinEntry4FinSave(DynamicObject[] finCards) {
        Set<Long> realCardIds = Arrays.stream(finCards).map(v -> v.getLong("realcard_id")).collect(Collectors.toSet());
        DynamicObject[] assetCards = BusinessDataServiceHelper.load("fa_asset_card", "realcard,finentry",
                new QFilter[]{new QFilter("realcard", "in", realCardIds)});
        for (DynamicObject assetCard : assetCards) {
            DynamicObjectCollection finEntries = assetCard.getDynamicObjectCollection("finentry");
            for (DynamicObject finCard : finCards) {
                if (finCard.getLong("realcard_id") == assetCard.getLong("realcard_id")
                        && finEntries.stream().noneMatch(entry -> entry.getLong("fincard_id") == finCard.getLong("id"))) {
                    finEntries.addNew().set("fincard", finCard.getPkValue());
                }
            }
        }
        SaveServiceHelper.save(assetCards);
    }

    /** The fin entry rows of the asset cards that point to the deleted financial cards are removed. */
    public static void deleteAssetCardFinEntry4FinDelete(DynamicObject[] finCards) {
        Set<Object> finCardIds = Arrays.stream(finCards).map(DynamicObject::getPkValue).collect(Collectors.toSet());
        DynamicObject[] assetCards = BusinessDataServiceHelper.load("fa_asset_card", "finentry",
                new QFilter[]{new QFilter("finentry.fincard", "in", finCardIds)});
        for (DynamicObject assetCard : assetCards) {
            assetCard.getDynamicObjectCollection("finentry").removeIf(entry -> finCardIds.contains(entry.getLong("fincard_id")));
        }
        SaveServiceHelper.save(assetCards);
    }
}
