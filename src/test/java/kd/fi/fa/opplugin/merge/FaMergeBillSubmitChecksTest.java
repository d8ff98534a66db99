/*
 * Checks the merge bill submit operation and each of its separate validators on pairs of bills
 * from merge.json. Most assertions match only the start of the output: the messages and the result
 * line.
 */
package kd.fi.fa.opplugin.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class FaMergeBillSubmitChecksTest {
    /**
     * Every run submits exactly two merge bills, first and second, under the given plug-in or
     * validator.
     */
    private static String run(Class<?> plugin, String first, String second) throws Exception {
        return Run.run("src/test/resources/merge.json", plugin.getName(), "submit", "fa_mergebill", first, second);
    }

    @Test
    void submitStopsABillAtItsFirstFailedCheckAndFlagsMixedCategories() throws Exception {
        // Bill 1 stops at its impairment message and gets no other one. Bill 4 passes: its cards 6
        // and 7 go to MERGING and the bill to B with voucherflag B.
        assertEquals("message Error 1: 卡片编码：C2 存在影响下期的减值业务，不允许做合并业务；\n"
                + "result failed [4]\n"
                + "save fa_card_real 6  bizstatus=READY->MERGING\n"
                + "save fa_card_real 7  bizstatus=READY->MERGING\n"
                + "save fa_mergebill 4  billstatus=->B voucherflag=->B inentryentity rows changed\n",
                run(FaMergeBillSubmitOp.class, "1", "4"));
    }

    @Test
    void changeBillsImpairmentReversalAndDatesOutsideTheMainBookPeriodBlock() throws Exception {
        // Each validator is run alone, so a bill's failure here comes from that one check.
        assertTrue(run(FaMergeBillChangeValidator.class, "1", "2").startsWith(
                "message Error 1: 卡片编码：C1 当期存在变更单，不允许做合并业务；\nresult failed [2]\n"));
        assertTrue(run(FaMergeBillDevaluePolicyValidator.class, "1", "4").startsWith(
                "message Error 1: 折旧用途为[会计]的转入分录，转入减值准备小于并入卡片的减值准备之和[10]，减值准备不得转回。\nresult failed [4]\n"));
        assertTrue(run(FaMergeBillMergeDateValidator.class, "1", "3").startsWith(
                "message Error 3: 记账日期不在主账簿当前期间范围内。\nresult failed [1]\n"));
    }

    @Test
    void cardsUsedByOtherBillsInTheMergePeriodBlockOnlyThatBill() throws Exception {
        // Bill 2 has no merge period: the org's current period (2026-12) is used and nothing matches there.
        assertTrue(run(FaMergeBillClearValidator.class, "1", "2").startsWith(
                "message Error 1: 卡片编码：C2 当期存在清理单，不允许做合并业务。\nresult failed [2]\n"));
        // C3 is refused here for having been the card split in the current period.
        assertTrue(run(FaMergeBillSplitCardValidator.class, "1", "2").startsWith(
                "message Error 1: 卡片编码：C3 当期作为被拆分卡片参与过拆分，不允许做合并业务；\nresult failed [2]\n"));
        // The pattern accepts C3 and C2 in either order, since the test does not fix the order in
        // which the cards are listed. The (?s) flag lets .* span the remaining lines.
        assertTrue(run(FaMergeBillDepreAdjustValidator.class, "1", "2").matches(
                "(?s)message Error 1: 下列卡片编码：(C3、C2|C2、C3) 当期存在折旧调整，不允许做合并业务；\nresult failed \\[2]\n.*"));
    }

    @Test
    void devalueOnTheNextPeriodsFirstDayBlocksAndALastPeriodPasses() throws Exception {
        // Bill 2 is refused for C2's impairment that affects the next period, while bill 1 passes.
        assertTrue(run(FaMergeBillDevalueValidator.class, "1", "2").startsWith(
                "message Error 1: 卡片编码：C2 存在影响下期的减值业务，不允许做合并业务；\nresult failed [2]\n"));
    }
}
