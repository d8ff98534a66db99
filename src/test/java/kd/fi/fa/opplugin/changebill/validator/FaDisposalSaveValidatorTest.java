/*
 * Runs FaDisposalSaveValidator on save for disposal bills 1 to 3 of disposal.json and compares
 * every validator message with the one bill that passes.
 */
package kd.fi.fa.opplugin.changebill.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class FaDisposalSaveValidatorTest {
    @Test
    void disposalNeedsAmountsAnAuditedUnmergedUnusedClearEntryAndDistinctInvoices() throws Exception {
        // Bills 2 and 3 each get several messages, interleaved by check order. Only bill 1 passes
        // and is saved unchanged.
        assertEquals("message Error 2: 处置收入和处置费用不能同时为0\n"
                + "message Error 3: 清理单[QL-3]由合并单产生，不允许做资产处置。\n"
                + "message Error 2: 处置资产详情引用的清理单不为审核状态\n"
                + "message Error 3: 第2行分录已被处置。\n"
                + "message Error 3: 发票号码不能重复\n"
                + "result failed [1]\n"
                + "save fa_disposal 1 \n",
                Run.run("src/test/resources/disposal.json", FaDisposalSaveValidator.class.getName(), "save", "fa_disposal", "1", "2", "3"));
    }
}
