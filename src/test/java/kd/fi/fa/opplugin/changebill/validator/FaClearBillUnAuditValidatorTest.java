/*
 * Runs FaClearBillUnAuditValidator for unaudit on clear bills from clear-unaudit.json. It compares
 * the messages per bill, the passing bills and the unchanged save of each one. The second test
 * shows two options switching off only their own source checks.
 */
package kd.fi.fa.opplugin.changebill.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class FaClearBillUnAuditValidatorTest {
    private static final String DATA = "src/test/resources/clear-unaudit.json";

    /**
     * Bill 6 gets four messages and bill 7 two. Every bill except 1 fails.
     */
    @Test
    void unauditStopsAtHeldCardsRestartsDisposalsBookDatesVouchersChangedCardsAndSources() throws Exception {
        assertEquals("message Error 2: 卡片已被单据[fa_change_dept]占用，不允许操作。\n"
                + "message Error 3: 该清理单已被清理重启单引用，不能反审核\n"
                + "message Error 4: 单据已生成处置单，不能反审核！\n"
                + "message Error 5: 记账日期不在账簿当前期间:会计。\n"
                + "message Error 6: 后续期间折旧汇总已生成凭证，操作失败。\n"
                + "message Error 6: 卡片[C4]清理后资产数量[2]与实物卡片的数量[1]不一致，请核对是否做了其他业务；\n"
                + "message Error 6: 卡片[C4]清理后原值[900]与财务卡片的原值[1000]不一致，请核对是否做了其他业务；\n"
                + "message Error 6: 资产编码[C4]存在未完成业务,不允许反审核，请执行完未完成业务后再试。\n"
                + "message Error 7: 该清理单是由调拨产生，不能反审核。\n"
                + "message Error 7: 调拨生成的清理单，对应的调入方实物卡片【C5】是已审核状态，不允许反审核\n"
                + "message Error 8: 资产合并产生的清理单不允许反审核！\n"
                + "result failed [1]\n"
                + "save fa_clearbill 1 \n",
                Run.run(DATA, FaClearBillUnAuditValidator.class.getName(), "unaudit", "fa_clearbill", "1", "2", "3", "4", "5", "6", "7", "8"));
    }

    @Test
    void automaticDispatchAndMergeOptionsRelaxOnlyTheirOwnChecks() throws Exception {
        // With ispatch=true and unAuditFromMerge given, even with an empty value, bill 7 loses its
        // dispatch-source error and bill 8 its merge error. Bill 7 is still stopped by the audited
        // receiving card C5, so only bill 8 passes.
        assertEquals("message Error 7: 调拨生成的清理单，对应的调入方实物卡片【C5】是已审核状态，不允许反审核\n"
                + "result failed [8]\n"
                + "save fa_clearbill 8 \n",
                Run.run(DATA, FaClearBillUnAuditValidator.class.getName(), "unaudit", "fa_clearbill", "7", "8", "ispatch=true", "unAuditFromMerge="));
    }
}
