/*
 * Runs FaMergeBillGenerateVoucherOp for voucher generation on merge bills 1 and 2 from
 * merge-voucher.json and compares the output.
 */
package kd.fi.fa.opplugin.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class FaMergeBillGenerateVoucherOpTest {
    @Test
    void billsFlaggedAInAnyCaseAreRejected() throws Exception {
        String out = Run.run("src/test/resources/merge-voucher.json", FaMergeBillGenerateVoucherOp.class.getName(),
                "generatevoucher", "fa_merge_bill", "1", "2");
        // Bill 1 (HB-001) is refused as needing no bookkeeping, while bill 2 passes and nothing is
        // written.
        assertEquals("message Error 1: 合并单:HB-001无需记账。\nresult failed [2]\n", out);
    }
}
