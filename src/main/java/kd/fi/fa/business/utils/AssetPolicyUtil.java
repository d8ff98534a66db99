package kd.fi.fa.business.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Asset policies (fa_depresystem): per depreciation system, an entry (entryentity) per asset category.
 */
public class AssetPolicyUtil {

    /** Per depreciation system (each one asked for, possibly with no entries), its entries of the categories by category id. */
    public static Map<Long, Map<Long, DynamicObject>> getByDepreSystemAndCatBatch(Set<Long> depreSystemIds, Set<Long> assetCatIds) {
        Map<Long, Map<Long, DynamicObject>> result = new HashMap<>();
        depreSystemIds.forEach(id -> result.put(id, new HashMap<>()));
        for (DynamicObject depreSystem : BusinessDataServiceHelper.load("fa_depresystem", "entryentity",
                new QFilter[]{new QFilter("id", "in", depreSystemIds)})) {
            for (DynamicObject entry : depreSystem.getDynamicObjectCollection("entryentity")) {
                if (assetCatIds.contains(entry.getLong("assetcat_id"))) {
                    result.get((Long) depreSystem.getPkValue()).put(entry.getLong("assetcat_id"), entry);
                }
            }
        }
        return result;
    }
}
