/*
 * Runs FaAssetTransferSubmitOp on transfer bills from transfer.json and compares the receiver
 * checks, the passing bills, and the card and bill writes.
 */
package kd.fi.fa.opplugin.myasset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class FaAssetTransferSubmitOpTest {
    // Bill 6's first entry has no card, so its department check is skipped; the bills after it are still checked.
    @Test
    void submitNeedsAReceiverWithAMainDepartmentOfTheAssetOrgUnlessTheCardOrgShares() throws Exception {
        // The result lists the passing bills in input order (6, 1, 5), and all card writes come
        // before the bill writes. Bills 2, 3 and 4 each fail one receiver check.
        assertEquals("message Error 2: 接收人不能为空！\n"
                + "message Error 3: 接收人不存在非兼职部门，请检查人员信息\n"
                + "message Error 4: 接收人所在部门不在移交卡片的核算组织内，请检查是否需要开启部门共享\n"
                + "result failed [6, 1, 5]\n"
                + "save fa_card_real 5  bizstatus=READY->TRANSFERING\n"
                + "save fa_card_real 6  bizstatus=READY->TRANSFERING\n"
                + "save fa_asset_transfer 6  billstatus=->B bizstatus=->B\n"
                + "save fa_asset_transfer 1  billstatus=->B bizstatus=->B\n"
                + "save fa_asset_transfer 5  billstatus=->B bizstatus=->B\n",
                Run.run("src/test/resources/transfer.json", FaAssetTransferSubmitOp.class.getName(), "submit", "fa_asset_transfer", "6", "1", "2", "3", "4", "5"));
    }
}
