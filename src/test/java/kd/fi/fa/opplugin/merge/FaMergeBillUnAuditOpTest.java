/*
 * Checks the merge bill unaudit operation on merge.json. Under mutex rows for the books it deletes
 * the clear bill, removes the merge's card history, restores each finance card's values and
 * returns the real cards to MERGING before releasing the mutex.
 */
package kd.fi.fa.opplugin.merge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class FaMergeBillUnAuditOpTest {
    @Test
    void unauditBacksTheMergedAmountsOutUnderTheBookLocks() throws Exception {
        // The output is checked in pieces: its start, a block in the middle and, in the second
        // test, its end.
        String out = Run.run("src/test/resources/merge.json", FaMergeBillUnAuditOp.class.getName(), "unaudit", "fa_mergebill", "5");
        // The two mutex inserts come first, then clear bill 33 is saved and deleted.
        assertTrue(out.startsWith("result success [5]\n"
                + "sql insert into t_fa_function_mutex (ffunction, fbookid) values (?, ?) -> 1 row(s)\n"
                + "sql insert into t_fa_function_mutex (ffunction, fbookid) values (?, ?) -> 1 row(s)\n"
                + "save fa_clearbill 33 \ndelete fa_clearbill 33\n"), out);
        // Unaudit moves 400 of original value from card 8 back to card 9: 1400->1000 on 8 and
        // 0->400 on 9, with both monthly changes returning to 0. The figures check out, for
        // example card 9's networth of 300 = 400 - 100.
        assertTrue(out.contains("delete fa_card_dynamic 95\n"
                + "save fa_card_fin 8  originalval=1400->1000 decval=70->50 preresidualval=70->50 accumdepre=400->300 networth=1000->700"
                + " netamount=930->650 monthorigvalchg=400->0 monthdeprechg=20->0 monthaccumdeprechg=100->0 isneeddepre=false->true\n"
                + "save fa_card_fin 9  originalval=0->400 decval=0->20 preresidualval=0->20 accumdepre=5->100 networth=-5->300"
                + " netamount=-5->280 monthorigvalchg=-400->0 monthdeprechg=-20->0 monthaccumdeprechg=-100->0 monthdepre=5->0 isneeddepre=false->true\n"
                + "save fa_card_real 8  bizstatus=READY->MERGING\nsave fa_card_real 9  bizstatus=READY->MERGING\n"
                + "sql delete from t_fa_function_mutex where ffunction = ? and fbookid = ? -> 1 row(s)\n"), out);
    }

    @Test
    void anOutCardOnTwoOutEntriesIsCheckedAgainstTheirSum() throws Exception {
        // U-62 kept original value 500 and went out on two entries of 300 and 200, so its fin card stands at 0.
        String out = Run.run("src/test/resources/merge.json", FaMergeBillUnAuditOp.class.getName(), "unaudit", "fa_mergebill", "6");
        assertTrue(out.startsWith("result success [6]\n"), out);
        // 500 is the sum of the two out entries, 300 + 200. The bill ends back at status A.
        assertTrue(out.contains("save fa_card_fin 62  originalval=0->500 preresidualval=0->25 ")
                && out.endsWith("save fa_mergebill 6  billstatus=C->A\n"), out);
    }
}
