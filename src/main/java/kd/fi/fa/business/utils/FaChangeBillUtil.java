package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.common.util.DateUtil;

/**
 * Change bill items and values.
 */
public class FaChangeBillUtil {

    /** Per card master id, the depreciation uses in which the card has dynamic records (changes applied in a later period). */
    public static Map<Long, List<Long>> getDynamicMapList(List<Long> masterIds) {
        Map<Long, List<Long>> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("fa_card_dynamic", "realcard,depreuse", new QFilter[]{new QFilter("realcard", "in", masterIds)})) {
            List<Long> depreUses = result.computeIfAbsent(row.getLong("realcard"), k -> new ArrayList<>());
            if (!depreUses.contains(row.getLong("depreuse"))) {
                depreUses.add(row.getLong("depreuse"));
            }
        }
        return result;
    }

    /**
     * A change item's value ("entity.property") as the property holds it: the id of base data,
     * a date, an amount, or the text; empty text is 0 for base data and null otherwise.
     */
    public static Object parseValue(String field, String value) {
        String[] split = field.split("\\.");
        DynamicProperty property = EntityMetadataCache.getDataEntityType(split[0]).getProperty(split[1]);
        boolean empty = value == null || value.isEmpty();
        if (property instanceof BasedataProp) {
            return empty ? 0L : Long.valueOf(value);
        }
        if (empty) {
            return null;
        }
        if (property instanceof DateProp) {
            return parseDate(value);
        }
        return property instanceof AmountProp || property instanceof DecimalProp ? new BigDecimal(value) : value;
    }

    private static Date parseDate(String value) {
        try {
            return DateUtil.getShortDate().parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException(value, e);
        }
    }

    /** Whether a change of the card property can adjust depreciation, as the preset depreciation items do. */
    public static boolean canAdjustDepre(String propName) {
        return FaChangeItem.SYS_INIT_DEPRE_ITEM.stream().anyMatch(item -> item.endsWith("." + propName));
    }

    /** The ids of the depreciation methods of the workload type (type "5"). */
    public static Set<Object> getAllTypeIsWorkLoad() {
        return QueryServiceHelper.query("fa_depremethod", "id", new QFilter[]{new QFilter("type", "=", "5")})
                .stream().map(v -> (Object) v.getLong("id")).collect(Collectors.toSet());
    }
}
