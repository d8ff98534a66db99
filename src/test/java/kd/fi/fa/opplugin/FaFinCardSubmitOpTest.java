/*
 * Submits four finance cards through FaFinCardSubmitOp on fincard.json. Date and amount checks
 * refuse cards 12, 13 and 15, each possibly several times. Only card 11 goes to status B with its
 * derived values filled.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class FaFinCardSubmitOpTest {
    @Test
    void submitChecksDatesAndAmountsThenFillsChangesNetWorthAndNetAmount() throws Exception {
        // Card 11: networth 900 and netamount 880 are filled, and both the month and year
        // original-value changes are set to 1000.
        assertEquals("message Error 12: 财务入账日期(2026-02-10)必须晚于启用日期(2026-03-01)\n"
                + "message Error 13: 累计折旧、减值准备与预计净残值之和不能大于原值。\n"
                + "message Error 13: 已折旧期间数不能大于预计使用期间数。\n"
                + "message Error 15: 财务入账日期不能为空。\n"
                + "message Error 15: 原值必须大于0。\n"
                + "result failed [11]\n"
                + "save fa_card_fin 11  billstatus=->B networth=0->900 netamount=0->880 monthorigvalchg=0->1000 yearorigvalchg=0->1000\n",
                Run.run("src/test/resources/fincard.json", FaFinCardSubmitOp.class.getName(), "submit", "fa_card_fin", "11", "12", "13", "15"));
    }
}
