package kd.fi.fa.opplugin.merge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class FaMergeBillUnAuditChecksTest {
    private static String run(Class<?> validator) throws Exception {
        return Run.run("src/test/resources/merge.json", validator.getName(), "unaudit", "fa_mergebill", "1", "2", "3", "4");
    }

    @Test
    void laterBusinessOnTheCardOrAnotherPeriodBlocksUnaudit() throws Exception {
        // Bill 1 was audited on the day of a change bill on its card; bill 2 has no merge period and no audit date.
        assertTrue(run(FaMergeBillUnAuditValidator.class).startsWith("message Error 1: 转入的卡片存在后续业务，不能反审核。\n"
                + "message Error 2: 当前期间与合并的记账日期不在同一期，不能反审核。\n"
                + "message Error 2: 转入的卡片存在后续业务，不能反审核。\n"
                + "result failed [3, 4]\n"));
    }

    @Test
    void vouchersOnTheBillOrOnDepreciationSummariesBlockUnaudit() throws Exception {
        // Org 200 posts several summary vouchers a period, so only summaries after the merge period count there.
        assertTrue(run(FaMergeBillDepreSumValidator.class).startsWith("message Error 4: 资产合并单已生成凭证，不允许反审核。\n"
                + "message Error 1: 当期或后续期间折旧汇总已生成凭证，操作失败。\n"
                + "message Error 2: 当期或后续期间折旧汇总已生成凭证，操作失败。\n"
                + "message Error 4: 当期或后续期间折旧汇总已生成凭证，操作失败。\n"
                + "result failed [3]\n"));
        // Bill 7 of org 200 has no merge period, so it comes before bill 3's period 11: the summary voucher of period 11 stops it alone.
        assertTrue(Run.run("src/test/resources/merge.json", FaMergeBillDepreSumValidator.class.getName(), "unaudit", "fa_mergebill", "3", "7")
                .startsWith("message Error 7: 后续期间折旧汇总已生成凭证，操作失败。\nresult failed [3]\n"));
    }
}
