/*
 * Inserts one operation-log row per call, from the insert object's values plus status, message and
 * creation time.
 */
package kd.fi.fa.business.utils;

import java.util.Arrays;
import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.po.FaOperationLogInsertPo;

/**
 * Writes the fixed-asset operation log (t_fa_operation_log).
 */
public class FaOperationLogUtils {

    public static void insertOperationLog(FaOperationLogInsertPo po, FaOperationStatusEnum status, String message) {
        // The copy pads with nulls or cuts to the eleven columns, so the object's row must fill
        // forgname to foptype in order before slots 8 to 10 are set.
        Object[] row = Arrays.copyOf(po.toRow(), 11);
        row[8] = status.name();
        row[9] = message;
        row[10] = new Date();
        DB.update(DBRoute.of("fa"), "insert into t_fa_operation_log (forgname, fdepreusename, fbookname, fperiodname, fcount, fentity,"
                + " fparams, foptype, fstatus, fmessage, fcreatetime) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", row);
    }
}
