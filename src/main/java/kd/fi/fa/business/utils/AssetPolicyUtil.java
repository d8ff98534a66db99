package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.Tuple;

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

    /** Per depreciation system, its entries as (category long number, entry); the entries carry the policy values (e.g. nodepre). */
    public static Map<Object, List<Tuple<String, DynamicObject>>> getAssetPolicyInfoByDepreSystemIds(Object[] depreSystemIds) {
        Map<Object, List<Tuple<String, DynamicObject>>> result = new HashMap<>();
        for (DynamicObject depreSystem : BusinessDataServiceHelper.load("fa_depresystem", "entryentity",
                new QFilter[]{new QFilter("id", "in", depreSystemIds)})) {
            List<Tuple<String, DynamicObject>> info = new ArrayList<>();
            for (DynamicObject entry : depreSystem.getDynamicObjectCollection("entryentity")) {
                info.add(new Tuple<>(entry.getString("assetcat.longnumber"), entry));
            }
            result.put(depreSystem.getPkValue(), info);
        }
        return result;
    }

    /**
     * The policy entry of the category: the entry of the category itself or of its nearest parent
     * (the longest long number the category's long number starts with, levels split by "."); null
     * when there is none.
     */
    public static DynamicObject getByAssetPolicyInfoAndCateLongNumber(String cateLongNumber, List<Tuple<String, DynamicObject>> assetPolicyInfo) {
        Tuple<String, DynamicObject> found = null;
        for (Tuple<String, DynamicObject> policy : assetPolicyInfo == null ? new ArrayList<Tuple<String, DynamicObject>>() : assetPolicyInfo) {
            String number = policy.getItem1();
            if (number != null && (cateLongNumber.equals(number) || cateLongNumber.startsWith(number + "."))
                    && (found == null || number.length() > found.getItem1().length())) {
                found = policy;
            }
        }
        return found == null ? null : found.getItem2();
    }
}
