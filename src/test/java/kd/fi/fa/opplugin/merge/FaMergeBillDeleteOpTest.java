/*
 * Checks that deleting merge bill 3 from merge.json returns its card from MERGING to READY before
 * the bill itself is deleted.
 */
package kd.fi.fa.opplugin.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class FaMergeBillDeleteOpTest {
    @Test
    void deletedBillGivesItsMergingCardsBack() throws Exception {
        // The card is written before the bill is deleted.
        assertEquals("result success [3]\nsave fa_card_real 5  bizstatus=MERGING->READY\ndelete fa_mergebill 3\n",
                Run.run("src/test/resources/merge.json", FaMergeBillDeleteOp.class.getName(), "delete", "fa_mergebill", "3"));
    }
}
