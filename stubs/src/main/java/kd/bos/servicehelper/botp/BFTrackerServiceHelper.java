/*
 * Stand-in of the platform's bill-tracking service (host platform, not rebuilt): reads the link
 * records of t_botp_billtracker from the embedded database.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.botp.ConvertDataService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;

public class BFTrackerServiceHelper {

    /** The bills made from the given bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        ConvertDataService tables = new ConvertDataService();
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (Long billId : billIds) {
            DB.query(DBRoute.of("botp"), "select fttableid, ftbillid from t_botp_billtracker where fstableid = ? and fsbillid = ?",
                    new Object[]{TableDefine.idOf(entity, entity), billId}, rs -> {
                        while (rs.next()) {
                            TableDefine target = tables.loadTableDefine(rs.getLong(1));
                            if (target != null) {
                                targets.computeIfAbsent(target.getEntityNumber(), k -> new HashSet<>()).add(rs.getLong(2));
                            }
                        }
                        return null;
                    });
        }
        return targets;
    }

    /**
     * The rows made from the given entry rows (entryKey) of the given bills, each with its bill's
     * main table; only those of targetEntity when it is given.
     */
    public static List<BFRow> loadTargetRowIds(String entity, String entryKey, Long[] billIds, Long[] entryIds, String targetEntity) {
        List<BFRow> rows = new ArrayList<>();
        for (Long billId : billIds) {
            for (Long entryId : entryIds) {
                DB.query(DBRoute.of("botp"), "select fttableid, ftbillid from t_botp_billtracker where fstableid = ? and fsbillid = ? and fsentryid = ?",
                        new Object[]{TableDefine.idOf(entity, entryKey), billId, entryId}, rs -> {
                            while (rs.next()) {
                                if (targetEntity == null || TableDefine.idOf(targetEntity, targetEntity) == rs.getLong(1)) {
                                    rows.add(new BFRow(new BFRowId(rs.getLong(1), rs.getLong(2))));
                                }
                            }
                            return null;
                        });
            }
        }
        return rows;
    }
}
