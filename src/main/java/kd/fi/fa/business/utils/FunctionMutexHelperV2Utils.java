/*
 * Gathers the asset books that the bills touch, either all books of each bill's org or those
 * matching each bill's org and depreciation use, and passes them to one routine. It refuses the
 * run when any lock row exists on those books, inserts one row per book under the bill name, runs
 * the handler and deletes those rows afterwards; with no books, the handler runs unlocked.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.operate.IFaOpHandler;
import kd.fi.fa.common.util.Fa;

/**
 * Runs a bill operation while it holds the function lock (t_fa_function_mutex) of the asset books
 * of the bills (every book of their orgs, or the book of each bill's org and depreciation use), so that no other locked work, such as depreciation, runs on those books
 * meanwhile.
 */
public class FunctionMutexHelperV2Utils {

    /**
     * Locks every asset book of the orgs of the bills, each org read from the bill's org
     * reference.
     */
    public static void doFaOpWithWithOrgPcChildLock(String operationKey, String billName, DynamicObject[] dataEntities,
                                                    Map<String, Object> otherParams, IFaOpHandler handler) {
        // Linked sets drop repeats, so each org loads its books once and each book gets one lock
        // row.
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject bill : dataEntities) {
            orgIds.add(bill.getLong(Fa.id("org")));
        }
        Set<Long> bookIds = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            FaBizUtils.getAllBookByOrg(orgId).forEach(book -> bookIds.add(book.getLong("id")));
        }
        doFaOpWithBookLocks(bookIds, operationKey, billName, dataEntities, otherParams, handler);
    }

    /** Runs the operation while it holds the function lock of the asset book of each bill's org and depreciation use. */
    public static void doFaOpWithWithBookPcChildLock(String operationKey, String billName, DynamicObject[] dataEntities,
                                                     Map<String, Object> otherParams, IFaOpHandler handler) {
        Set<Long> bookIds = new LinkedHashSet<>();
        for (DynamicObject bill : dataEntities) {
            // Books are matched per bill on org and depreciation use; two bills with the same pair
            // add their book once.
            QueryServiceHelper.query("fa_assetbook", "id", new QFilter[]{new QFilter("org", "=", bill.getLong(Fa.id("org"))),
                    new QFilter("depreuse", "=", bill.getLong(Fa.id("depreuse")))}).forEach(book -> bookIds.add(book.getLong("id")));
        }
        doFaOpWithBookLocks(bookIds, operationKey, billName, dataEntities, otherParams, handler);
    }

    private static void doFaOpWithBookLocks(Set<Long> bookIds, String operationKey, String billName, DynamicObject[] dataEntities,
                                            Map<String, Object> otherParams, IFaOpHandler handler) {
        DBRoute route = DBRoute.of("fa");
        if (!bookIds.isEmpty()) {
            String in = String.join(",", Collections.nCopies(bookIds.size(), "?"));
            // Any lock row on these books blocks the run, whatever function holds it, this bill
            // name included; only the first row's function name is read for the message.
            String held = DB.query(route, "select ffunction from t_fa_function_mutex where fbookid in (" + in + ")",
                    bookIds.toArray(), rs -> rs.next() ? rs.getString(1) : null);
            if (held != null) {
                throw new KDBizException(String.format(ResManager.loadKDString("账簿正在执行[%s]，请稍后再试。",
                        "FunctionMutexHelperV2Utils_0", "fi-fa-business"), held));
            }
        }
        // The same (bill name, book id) pairs serve the insert and the delete, so the delete
        // removes exactly the rows this call added.
        List<Object[]> locks = new ArrayList<>();
        for (Long bookId : bookIds) {
            locks.add(new Object[]{billName, bookId});
        }
        if (!locks.isEmpty()) {
            DB.executeBatch(route, "insert into t_fa_function_mutex (ffunction, fbookid) values (?, ?)", locks);
        }
        // The rows are deleted in finally, so the books are freed even when the handler throws.
        try {
            handler.doFaOp(operationKey, billName, dataEntities, otherParams);
        } finally {
            if (!locks.isEmpty()) {
                DB.executeBatch(route, "delete from t_fa_function_mutex where ffunction = ? and fbookid = ?", locks);
            }
        }
    }
}
