package kd.fi.fa.business.utils;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Fixed-asset parameters set per org: a row of t_fa_sysparam (fkey, forgid, fvalue).
 */
public class SystemParamHelper {

    /** The org's value of the parameter, or the default when the org has not set it. */
    public static boolean getBooleanParam(String key, long orgId, boolean defaultValue) {
        String value = DB.query(DBRoute.of("fa"), "select fvalue from t_fa_sysparam where fkey = ? and forgid = ?",
                new Object[]{key, orgId}, rs -> rs.next() ? rs.getString(1) : null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
