package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Depreciation helpers. Vouchers made from bills are recorded in t_ai_daptracker (fbilltype,
 * fsourcebillid, fvoucherid).
 */
public class FaDepreUtil {

    /** Whether any of the bills of the entity has a voucher. */
    public static boolean hashVouncherV2(List<Object> billIds, String entity) {
        if (billIds.isEmpty()) {
            return false;
        }
        Object[] params = new Object[billIds.size() + 1];
        params[0] = entity;
        for (int i = 0; i < billIds.size(); i++) {
            params[i + 1] = billIds.get(i);
        }
        String in = String.join(",", Collections.nCopies(billIds.size(), "?"));
        return DB.query(DBRoute.of("fa"), "select 1 from t_ai_daptracker where fbilltype = ? and fsourcebillid in (" + in + ")",
                params, rs -> rs.next());
    }

    /** Whether any of the depreciation summaries (fa_depre_sum) has a voucher. */
    public static boolean hashVouncher(Set<Object> depreSumIds) {
        return hashVouncherV2(new ArrayList<>(depreSumIds), "fa_depre_sum");
    }

    /**
     * Whether a depreciation summary (fa_depre_sum) of the org and depreciation use has a voucher,
     * in the period or, when laterPeriods is true, in it or any later one.
     */
    public static boolean hasVoucher(long orgId, Long depreUseId, Long periodId, Boolean laterPeriods) {
        List<Object> depreSumIds = new ArrayList<>();
        QueryServiceHelper.query("fa_depre_sum", "id", new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("depreuse", "=", depreUseId), new QFilter("period", laterPeriods ? ">=" : "=", periodId)})
                .forEach(depreSum -> depreSumIds.add(depreSum.get("id")));
        return hashVouncherV2(depreSumIds, "fa_depre_sum");
    }
}
