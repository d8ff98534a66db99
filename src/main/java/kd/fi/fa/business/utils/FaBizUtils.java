package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * Asset book lookups shared by the bill checks.
 */
public class FaBizUtils {

    /**
     * The org's asset books with their org, depreciation use (depreuse, name), period type and current
     * period (curperiod, begindate, enddate).
     */
    public static DynamicObjectCollection getAllBookByOrg(long orgId) {
        return QueryServiceHelper.query("fa_assetbook",
                Fa.comma("id", "org", "depreuse", "depreuse.name name", "periodtype", "curperiod", "curperiod.begindate begindate", "curperiod.enddate enddate"),
                new QFilter[]{new QFilter("org", "=", orgId)});
    }

    /** Null when all the org's books stand in the same current period, else the message to show. */
    public static String checkOrgBookCurPeriodEqual(long orgId) {
        long periods = getAllBookByOrg(orgId).stream().map(v -> v.getLong("curperiod")).distinct().count();
        return periods > 1 ? ResManager.loadKDString("核算组织各账簿的当前期间不一致，请先结账。",
                "FaBizUtils_0", "fi-fa-business") : null;
    }

    /** The org's asset books as a list, fields as in getAllBookByOrg. */
    public static List<DynamicObject> getAsstBooksByOrg(long orgId) {
        return new ArrayList<>(getAllBookByOrg(orgId));
    }

    /** Whether the date lies, by day, in the current period of every one of the books. */
    public static boolean isCurrentDate(Date date, List<DynamicObject> assetBooks) {
        return assetBooks.stream().allMatch(book -> DateUtil.compareShortDate(date, book.getDate("begindate")) >= 0
                && DateUtil.compareShortDate(date, book.getDate("enddate")) <= 0);
    }

    /** Whether the date lies in the current period of every asset book of the org. */
    public static boolean isCurrentDate(Date date, long orgId) {
        return isCurrentDate(date, getAsstBooksByOrg(orgId));
    }

    /**
     * The org's first asset book, its begindate the latest and its enddate the earliest of all the
     * org's books' current periods, so that a date between them lies in every current period;
     * null when the org has no book.
     */
    public static DynamicObject getAsstBookByOrg(long orgId) {
        DynamicObjectCollection books = getAllBookByOrg(orgId);
        if (books.isEmpty()) {
            return null;
        }
        DynamicObject book = books.get(0);
        for (DynamicObject other : books) {
            if (DateUtil.compareShortDate(other.getDate("begindate"), book.getDate("begindate")) > 0) {
                book.set("begindate", other.getDate("begindate"));
            }
            if (DateUtil.compareShortDate(other.getDate("enddate"), book.getDate("enddate")) < 0) {
                book.set("enddate", other.getDate("enddate"));
            }
        }
        return book;
    }

    /** The asset book of the org and depreciation use, with the selected fields; null when there is none. */
    public static DynamicObject getAsstBookByOrgAndDepreuse(Long orgId, long depreUseId, String selectFields) {
        return QueryServiceHelper.queryOne("fa_assetbook", selectFields,
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)});
    }

    /** The period offset periods after (before, when negative) the given one in its period type (id, begindate, enddate); null when there is none. */
    public static DynamicObject queryNeighborPeriod(Long periodId, int offset) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodtype", new QFilter[]{new QFilter("id", "=", periodId)});
        List<DynamicObject> periods = new ArrayList<>(QueryServiceHelper.query("bd_period", Fa.comma("id", "begindate", "enddate"),
                new QFilter[]{new QFilter("periodtype", "=", period.getLong("periodtype"))}, "begindate"));
        for (int i = 0; i < periods.size(); i++) {
            if (periods.get(i).getLong("id") == periodId) {
                return i + offset >= 0 && i + offset < periods.size() ? periods.get(i + offset) : null;
            }
        }
        return null;
    }
}
