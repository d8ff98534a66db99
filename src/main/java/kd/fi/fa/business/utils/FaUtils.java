package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.dao.impl.FaBaseDaoOrmImpl;

/**
 * Fixed-asset helpers shared by the bill operations.
 */
public class FaUtils {

    /** Initial capacity for a hash map or set that holds the given count at the 0.75 load factor. */
    public static int getInitialCapacity43(int count) {
        return count * 4 / 3 + 1;
    }

    /** The org's main asset book, with its current period. */
    public static DynamicObject getMainBookDyByOrg(Long orgId) {
        return BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("ismainbook", "=", true)});
    }

    /** The org's main asset book as a query row: id, depreuse, periodtype and curperiod ids. */
    public static DynamicObject getMainBookByOrg(long orgId) {
        return QueryServiceHelper.queryOne("fa_assetbook", "id,depreuse,periodtype,curperiod",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("ismainbook", "=", true)});
    }

    /**
     * The current financial cards (end period 99999999999) of the real cards, of the depreciation
     * use when given, with the selected fields (all when null), narrowed by the filter when given.
     */
    public static List<DynamicObject> queryFinCardList(Set<Object> realCardIds, Long depreUseId, String selectFields, QFilter filter) {
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("realcard", "in", realCardIds), new QFilter("endperiod", "=", 99999999999L)));
        if (depreUseId != null) {
            filters.add(new QFilter("depreuse", "=", depreUseId));
        }
        if (filter != null) {
            filters.add(filter);
        }
        return Arrays.asList(BusinessDataServiceHelper.load("fa_card_fin", FaBaseDaoOrmImpl.selectFieldsOrAll("fa_card_fin", selectFields),
                filters.toArray(new QFilter[0])));
    }
}
