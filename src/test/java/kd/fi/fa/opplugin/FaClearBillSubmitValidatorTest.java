/*
 * Runs FaClearBillSubmitValidator on clear-submit.json over bills 1, 2, 3, 4 and 6. A single
 * comparison covers every check: a clearing already done this period, held cards, changes that
 * apply next period, quantities that differ between books or exceed the asset, disposed rows,
 * dates and empty entries.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class FaClearBillSubmitValidatorTest {
    @Test
    void submitChecksPeriodEntriesHeldCardsChangesDisposalsDatesQuantitiesBooksAndRepeats() throws Exception {
        // Messages are grouped by bill in the order given, and one bill can raise several. Only
        // bill 6 passes and moves to status B.
        assertEquals("message Error 1: 第1行,该卡片已经在当期做过清理,同期限制做多次清理。\n"
                + "message Error 2: 卡片已被单据[fa_change_dept]占用，不允许操作。\n"
                + "message Error 2: 以下卡片本期存在未来适用到下期的变更单，不允许清理：C3\n"
                + "message Error 2: 第2行,清理数量与另一个账簿对应卡片清理数量不一致。\n"
                + "message Error 2: 第3行,卡片新增当期不能做部分清理。\n"
                + "message Error 2: 第4行,清理数量不能大于资产数量。\n"
                + "message Error 3: 卡片已被单据[fa_change_dept]占用，不允许操作。\n"
                + "message Error 3: 第1行分录已被处置。\n"
                + "message Error 3: 第1行,业务日期不能大于当前期间结束日期。\n"
                + "message Error 4: 记账日期不在多个账簿当前期间的日期范围内。\n"
                + "message Error 4: 清理单的分录为空。\n"
                + "result failed [6]\n"
                + "save fa_clearbill 6  billstatus=->B\n",
                Run.run("src/test/resources/clear-submit.json", FaClearBillSubmitValidator.class.getName(), "submit", "fa_clearbill", "1", "2", "3", "4", "6"));
    }
}
