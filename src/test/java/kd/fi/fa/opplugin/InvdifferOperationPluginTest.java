/*
 * Runs the cancelhandle operation of InvdifferOperationPlugin on invdiffer.json. The chosen entry
 * rows are passed as an option. Selected handled rows are reset and their downstream bills
 * deleted. Audited downstream cards, no handled rows, no downstream data or a refused save fail
 * and roll back.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Run;

class InvdifferOperationPluginTest {
    private static String cancel(String billId, int... rows) throws Exception {
        // The row indexes are serialized to Base64 and passed in the selectRows option.
        return Run.run("src/test/resources/invdiffer.json", InvdifferOperationPlugin.class.getName(), "cancelhandle", "fa_invdiffer", billId,
                "selectRows=" + SerializationUtils.serializeToBase64(rows));
    }

    @Test
    void cancelResetsSelectedHandledRowsAndDeletesTheirDownstreamBills() throws Exception {
        // Rows 0 and 2 are reset, the bill goes from C to E, and downstream clear bill 6 and real
        // card 5 are deleted.
        assertEquals("result success [1]\nsave fa_invdiffer 1  billstatus=C->E fa_invdiffererentry rows changed\n"
                + "delete fa_clearbill 6\ndelete fa_card_real 5\n", cancel("1", 0, 2));
    }

    @Test
    void auditedDownstreamCardsUnhandledRowsAndMissingDownstreamBillsStopTheCancel() throws Exception {
        // An audited downstream card K-7 fails before any save.
        assertEquals("message Error null: 存在下游不为暂存状态的实物卡片: [K-7] ，不允许删除。\nresult failed []\nrollback\n", cancel("2", 0));
        assertEquals("message Error null: 没有可以取消处理的盘点记录，请重新选择。\nresult failed []\nrollback\n", cancel("3", 0));
        // Bill 4's rows are saved first, then the missing downstream data fails and the work is
        // rolled back.
        assertEquals("message Error null: 不存在下游数据，请先做盘盈盘亏处理。\nresult failed []\n"
                + "save fa_invdiffer 4  fa_invdiffererentry rows changed\nrollback\n", cancel("4", 0));
        // The save of bill 5 is refused, so its downstream card 8 stays.
        assertEquals("message Error null: 保存盘点差异单失败！单据已锁定\nresult failed []\nrollback\n", cancel("5", 0));
    }
}
