package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Locks that keep two runs of one function (such as depreciation) off the same asset book. A held
 * lock is a row of t_fa_function_mutex.
 */
public class FunctionMutexHelper {
    public static void releaseLockWithBook(String function, DynamicObject book) {
        DB.update(DBRoute.of("fa"), "delete from t_fa_function_mutex where ffunction = ? and fbookid = ?",
                new Object[]{function, book.getPkValue()});
    }
}
