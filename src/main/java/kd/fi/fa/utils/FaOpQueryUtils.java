package kd.fi.fa.utils;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.utils.FaUtils;

/**
 * Queries shared by the operations.
 */
public class FaOpQueryUtils {

    /** The current financial cards of the real cards, of the depreciation use or of all when null. */
    public static List<DynamicObject> queryFinCardList(Set<Object> realCardIds, Long depreUseId) {
        return FaUtils.queryFinCardList(realCardIds, depreUseId, null, null);
    }
}
