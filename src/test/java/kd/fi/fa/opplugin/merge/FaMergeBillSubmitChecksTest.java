package kd.fi.fa.opplugin.merge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class FaMergeBillSubmitChecksTest {
    private static String run(Class<?> validator) throws Exception {
        return Run.run("src/test/resources/merge.json", validator.getName(), "submit", "fa_mergebill", "1", "2");
    }

    @Test
    void cardsUsedByOtherBillsInTheMergePeriodBlockOnlyThatBill() throws Exception {
        // Bill 2 has no merge period: the org's current period (2026-12) is used and nothing matches there.
        assertTrue(run(FaMergeBillClearValidator.class).startsWith(
                "message Error 1: 卡片编码：C2 当期存在清理单，不允许做合并业务。\nresult failed [2]\n"));
        assertTrue(run(FaMergeBillSplitCardValidator.class).startsWith(
                "message Error 1: 卡片编码：C3 当期作为被拆分卡片参与过拆分，不允许做合并业务；\nresult failed [2]\n"));
        assertTrue(run(FaMergeBillDepreAdjustValidator.class).matches(
                "(?s)message Error 1: 下列卡片编码：(C3、C2|C2、C3) 当期存在折旧调整，不允许做合并业务；\nresult failed \\[2]\n.*"));
    }

    @Test
    void devalueOnTheNextPeriodsFirstDayBlocksAndALastPeriodPasses() throws Exception {
        assertTrue(run(FaMergeBillDevalueValidator.class).startsWith(
                "message Error 1: 卡片编码：C2 存在影响下期的减值业务，不允许做合并业务；\nresult failed [2]\n"));
    }
}
