/*
 * Closes asset-book periods through ClosePeriodOpPlugin on monthclose.json, and reads
 * t_fa_operation_log directly to check what was logged. Each close writes one log row, success or
 * failure.
 */
package kd.fi.fa.opplugin.MonthClose;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Run;

class ClosePeriodOpPluginTest {
    private static final String LOG = "sql insert into t_fa_operation_log (forgname, fdepreusename, fbookname, fperiodname, fcount, fentity, fparams,"
            + " foptype, fstatus, fmessage, fcreatetime) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) -> 1 row(s)\n";

    /**
     * The book id is passed as the bill id of the closeperiod operation.
     */
    private static String close(String bookId) throws Exception {
        return Run.run("src/test/resources/monthclose.json", ClosePeriodOpPlugin.class.getName(), "closeperiod", "fa_periodclosebill", bookId);
    }

    private static String log() {
        // Returns only the first log row, or null if the table is empty.
        return DB.query(DBRoute.of("fa"), "select forgname, fbookname, foptype, fstatus, fmessage from t_fa_operation_log", new Object[0],
                rs -> rs.next() ? rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4) + " " + rs.getString(5) : null);
    }

    @Test
    void closeMovesTheBookToItsNextPeriodAndLogsOnce() throws Exception {
        // Book 1 moves from period 12 to 13 and logs SUCCESS with no message.
        assertEquals("result success [1]\nsave fa_assetbook 1  curperiod=12->13\n" + LOG, close("1"));
        assertEquals("甲公司 甲账簿 PERIODCLOSE SUCCESS null", log());
    }

    @Test
    void cardsStillToDepreciateLogAFailureAndALastPeriodIsRefused() throws Exception {
        // Book 2 returns success yet stays in its period, logging FAILED with the depreciation
        // reason.
        assertEquals("result success [2]\n" + LOG, close("2"));
        assertEquals("乙公司 乙账簿 PERIODCLOSE FAILED 账簿[乙账簿]存在需要重新计提折旧的卡片，请先计提折旧。", log());
        // Book 3 has no next period and is refused by id, and a log row is still written.
        assertEquals("message Error 3: 账簿[丙账簿]当前期间没有下一期间，不能结账。\nresult failed [3]\n" + LOG, close("3"));
    }
}
