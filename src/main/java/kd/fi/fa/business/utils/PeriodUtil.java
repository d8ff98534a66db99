package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * Accounting periods (bd_period).
 */
public class PeriodUtil {

    /** The period after the given one in its period type (id, begindate, enddate); null when there is none. */
    public static DynamicObject getNextPeriod(Object periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", Fa.comma("periodtype", "enddate"),
                new QFilter[] {new QFilter("id", "=", periodId)});
        return QueryServiceHelper.query("bd_period", Fa.comma("id", "begindate", "enddate"),
                new QFilter[] {new QFilter("periodtype", "=", period.getLong("periodtype")),
                        new QFilter("begindate", ">", period.getDate("enddate"))}, "begindate", 1)
                .stream().findFirst().orElse(null);
    }
}
