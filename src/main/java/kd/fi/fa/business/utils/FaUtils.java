package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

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
}
