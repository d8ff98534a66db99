package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * Asset book lookups shared by the bill checks.
 */
public class FaBizUtils {

    /**
     * The org's asset books with their depreciation use, period type and current period
     * (curperiod, begindate, enddate).
     */
    public static DynamicObjectCollection getAllBookByOrg(long orgId) {
        return QueryServiceHelper.query("fa_assetbook",
                Fa.comma("id", "depreuse", "periodtype", "curperiod", "curperiod.begindate begindate", "curperiod.enddate enddate"),
                new QFilter[]{new QFilter("org", "=", orgId)});
    }

    /** Null when all the org's books stand in the same current period, else the message to show. */
    public static String checkOrgBookCurPeriodEqual(long orgId) {
        long periods = getAllBookByOrg(orgId).stream().map(v -> v.getLong("curperiod")).distinct().count();
        return periods > 1 ? ResManager.loadKDString("核算组织各账簿的当前期间不一致，请先结账。",
                "FaBizUtils_0", "fi-fa-business") : null;
    }
}
