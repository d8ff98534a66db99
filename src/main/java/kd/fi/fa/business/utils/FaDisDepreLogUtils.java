package kd.fi.fa.business.utils;

import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.depretask.DepreStatusEnum2;

/**
 * Distributed depreciation log (fa_disdepre_log) and its sub-tasks (t_fa_disdepre_task, one row
 * per sub-task, fid = log id, fentrystatus a DepreStatusEnum2 value).
 */
public class FaDisDepreLogUtils {
    private static final String ENTITY = "fa_disdepre_log";

    /** Whether the log still has a sub-task that is initialised or running. */
    public static boolean haveInitOrDoingTask(Long disLogId) {
        return DB.query(DBRoute.of("fa"), "select 1 from t_fa_disdepre_task where fid = ? and fentrystatus in (?, ?)",
                new Object[]{disLogId, DepreStatusEnum2.INIT.getValue(), DepreStatusEnum2.DOING.getValue()}, rs -> rs.next());
    }

    /**
     * Sets the log's sub status from its sub-tasks: failed when one failed, else interrupted when
     * one was interrupted, else succeeded. Gives the number of logs updated.
     */
    public static int updateDisDepreLog4SubStatus(Long disLogId) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(disLogId, ENTITY);
        if (log == null) {
            return 0;
        }
        Set<String> statuses = DB.query(DBRoute.of("fa"), "select fentrystatus from t_fa_disdepre_task where fid = ?",
                new Object[]{disLogId}, rs -> {
                    Set<String> found = new TreeSet<>();
                    while (rs.next()) {
                        found.add(rs.getString(1));
                    }
                    return found;
                });
        DepreStatusEnum2 subStatus = statuses.contains(DepreStatusEnum2.FAI.getValue()) ? DepreStatusEnum2.FAI
                : statuses.contains(DepreStatusEnum2.INTERRUPT.getValue()) ? DepreStatusEnum2.INTERRUPT : DepreStatusEnum2.SUC;
        log.set("substatus", subStatus.getValue());
        SaveServiceHelper.update(log);
        return 1;
    }

    /** Sets the log head's status and error text, and its begin and/or end time to now. */
    public static void updateDisDepreLog4BillHead(Long disLogId, DepreStatusEnum2 status, String errorInfo,
                                                  boolean setBeginTime, boolean setEndTime) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(disLogId, ENTITY);
        log.set("status", status.getValue());
        log.set("errorinfo", errorInfo);
        if (setBeginTime) {
            log.set("begintime", new Date());
        }
        if (setEndTime) {
            log.set("endtime", new Date());
        }
        SaveServiceHelper.update(log);
    }
}
