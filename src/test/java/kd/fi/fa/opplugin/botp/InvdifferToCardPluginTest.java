/*
 * Drives InvdifferToCardPlugin through Run by clicking form items on inventory difference bills
 * from invdiffer-push.json and comparing the output. The output holds notifications or messages,
 * view updates, then each write. Generated ids, a 1 followed by six or more digits, are replaced
 * by ID so the expected text stays fixed.
 */
package kd.fi.fa.opplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class InvdifferToCardPluginTest {
    /**
     * The item can list several keys separated by commas, clicked in turn. The rows are
     * comma-separated indexes passed as the selectRows option after the bill id.
     */
    private static String click(String item, String billId, String rows) throws Exception {
        return Run.run("src/test/resources/invdiffer-push.json", InvdifferToCardPlugin.class.getName(), item, "fa_invdiffer", billId, "selectRows=" + rows);
    }

    @Test
    void pushTurnsSurplusRowsIntoRealCardsAndLossRowsIntoClearBills() throws Exception {
        // Each pushed bill takes its number from a code rule whose serial moves 0->1 just before
        // the bill is saved, giving K-0001 and QL-0001. The source bill then moves from C to D.
        assertEquals("notification 下推保存成功。\nupdateView\n"
                + "save bos_coderule 1  serial=0->1\n"
                + "save fa_card_real ID (new) id=ID number=K-0001 billno=K-0001 billstatus=A org=1 assetname=盘盈资产 assetamount=1 bizstatus=ADD\n"
                + "save bos_coderule 2  serial=0->1\n"
                + "save fa_clearbill ID (new) id=ID billno=QL-0001 billstatus=A org=1 clearsource=ADDNEW detail_entry rows 0->1\n"
                + "save fa_invdiffer 1  billstatus=C->D fa_invdiffererentry rows changed\n",
                click("inventorypush", "1", "0,1,2").replaceAll("\\b1\\d{6,}\\b", "ID"));
    }

    @Test
    void quantityMismatchesMissingCodeRulesAndAuditedTargetsStopTheForm() throws Exception {
        // A later save of the form keeps row R4 unhandled.
        assertEquals("message 分录行：R4 的资产数量 2 与盘点差异单账面数量：3 不一致，无法生成下游单据，请确认该资产是否已调整完毕。\n"
                + "save fa_invdiffer 2 \n", click("inventorypush,save", "2", "0"));
        // With no code rule for the clear bill, the push writes nothing at all.
        assertEquals("message 保存失败: 下游清理单没有维护编码规则，请维护下游单据编码规则。\n", click("inventorypush", "3", "0"));
        // Bill 4's own save is refused: its pushed card is deleted again.
        assertEquals("message 保存失败: 单据已锁定。\nsave bos_coderule 1  serial=0->1\n"
                + "save fa_card_real ID (new) id=ID number=K-0001 billno=K-0001 billstatus=A org=1 assetname=盘盈资产 assetamount=1 bizstatus=ADD\n"
                + "delete fa_card_real ID\n", Run.run("src/test/resources/invdiffer-locked.json", InvdifferToCardPlugin.class.getName(),
                        "inventorypush", "fa_invdiffer", "4", "selectRows=0").replaceAll("\\b1\\d{6,}\\b", "ID"));
        // Deleting the targets of row 2 is refused because card K4 is not in draft state. The
        // message has no bill id and the whole operation rolls back.
        assertEquals("message Error null: 存在下游不为暂存状态的实物卡片: [K4] ，不允许删除。\nupdateView\nrollback\n", click("deletetarget", "1", "2"));
    }
}
