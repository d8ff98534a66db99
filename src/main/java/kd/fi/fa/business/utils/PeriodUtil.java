package kd.fi.fa.business.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Accounting periods (bd_period).
 */
public class PeriodUtil {

    /** The period after the given one in its period type (id, begindate, enddate); null when there is none. */
    public static DynamicObject getNextPeriod(Object periodId) {
        return FaBizUtils.queryNeighborPeriod(((Number) periodId).longValue(), 1);
    }

    /**
     * How many periods of the period type the second date lies after the first: 0 in the same
     * period, 3 from January to April.
     */
    public static int getDiffBetweenPeriods(Date from, Date to, Object periodTypeId) {
        DynamicObject fromPeriod = getPeriodByDate(from, "begindate", periodTypeId);
        DynamicObject toPeriod = getPeriodByDate(to, "begindate", periodTypeId);
        if (fromPeriod == null || toPeriod == null || !toPeriod.getDate("begindate").after(fromPeriod.getDate("begindate"))) {
            return 0;
        }
        return QueryServiceHelper.query("bd_period", "id", new QFilter[] {new QFilter("periodtype", "=", periodTypeId),
                new QFilter("begindate", ">", fromPeriod.getDate("begindate")), new QFilter("begindate", "<=", toPeriod.getDate("begindate"))}).size();
    }

    /** The period of the period type that holds the date, with the selected fields; null when none does. */
    public static DynamicObject getPeriodByDate(Date date, String selectFields, Object periodTypeId) {
        return QueryServiceHelper.queryOne("bd_period", selectFields, new QFilter[] {new QFilter("periodtype", "=", periodTypeId),
                new QFilter("begindate", "<=", date), new QFilter("enddate", ">=", date)});
    }
}
