/*
 * Checks the department change bill's save and submit operations on change.json. Save puts the
 * chosen cards in CHG and links them to the bill's entries. Submit runs clearing, card status,
 * period and kept-value checks before flagging the bill for vouchers. Each assertion compares the
 * runner output, messages first, then the passing bills and their writes.
 */
package kd.fi.fa.opplugin.changebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.opplugin.OperationRun;

class FaChangeBillOpsTest {
    private static final String DATA = "src/test/resources/change.json";

    /**
     * Every run uses fa_change_dept, so only the plug-in, operation key and bill ids vary.
     */
    private static String run(Class<?> op, String key, String... ids) throws Exception {
        return OperationRun.run(DATA, op, key, "fa_change_dept", ids);
    }

    @Test
    void saveHoldsTheCardsForTheChangeAndAHeldCardStopsIt() throws Exception {
        assertEquals("result success [1]\nsave fa_card_real 2  bizstatus=READY->CHG\nsave fa_change_dept 1  billstatus=->A fieldentry rows changed\n",
                run(FaChangeBillSaveOp.class, "save", "1"));
        assertEquals(2L, BusinessDataServiceHelper.loadSingle(1L, "fa_change_dept").getDynamicObjectCollection("fieldentry").get(0).getLong("realcard1masterid"));
        // The error for the held card carries no bill id and the result lists no passing bill, so
        // bill 1 fails as well when it runs alongside bill 7.
        assertEquals("message Error null: 卡片已被单据[fa_clearbill]占用，不允许操作。\nresult failed []\n", run(FaChangeBillSaveOp.class, "save", "1", "7"));
    }

    @Test
    void submitChecksClearingsCardStatusPeriodsAndKeptValuesAndFlagsVoucherItems() throws Exception {
        // The messages follow the order in which the checks run, not the bill order: bills 3, 5, 6
        // and then 4. Only bill 1 passes, and its submit sets both billstatus and voucherflag to
        // B.
        assertEquals("message Error 3: 卡片[C4]做过清理业务，不能做追溯调整或业务日期在清理之前的未来适用变更\n"
                + "message Error 5: 实物卡片[C6]不是就绪状态\n"
                + "message Error 6: 主账簿分录第1行：业务日期不能大于下期期间结束日期(2027-01-31)\n"
                + "message Error 4: 卡片[C5]的originalval已发生变化，请重新选择卡片。\n"
                + "result failed [1]\n"
                + "save fa_card_real 2  bizstatus=READY->CHG\n"
                + "save fa_change_dept 1  billstatus=->B voucherflag=->B fieldentry rows changed\n",
                run(FaChangeBillSubmitOp.class, "submit", "1", "3", "4", "5", "6"));
        // Bill 2 changes nothing; bill 6 with it is still checked.
        assertEquals("message Error 2: 变更前后的值没有变化:C3\nmessage Error 6: 主账簿分录第1行：业务日期不能大于下期期间结束日期(2027-01-31)\nresult failed []\n",
                run(FaChangeBillSubmitOp.class, "submit", "2", "6"));
        // Bill 8's book is in its last period (no next one), and the business date is not after the change date.
        assertEquals("result success [8]\nsave fa_card_real 8  bizstatus=READY->CHG\nsave fa_change_dept 8  billstatus=->B voucherflag=->B fieldentry rows changed\n",
                run(FaChangeBillSubmitOp.class, "submit", "8"));
    }
}
