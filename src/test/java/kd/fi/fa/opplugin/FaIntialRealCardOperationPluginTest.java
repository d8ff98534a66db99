/*
 * Saves and deletes real cards 1 to 4 through FaIntialRealCardOperationPlugin on
 * realcard-init.json. Finance cards, books that have ended initialization and clear-apply holds
 * can refuse a save. Only finance cards and holds refuse a delete.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class FaIntialRealCardOperationPluginTest {
    /**
     * Every case runs the same four cards, so messages and results are compared across operations.
     */
    private static String run(String operation) throws Exception {
        return Run.run("src/test/resources/realcard-init.json", FaIntialRealCardOperationPlugin.class.getName(), operation,
                "fa_card_real", "1", "2", "3", "4");
    }

    @Test
    void saveSetsStatusCUnlessFinCardsBooksOrAClearApplyStandInTheWay() throws Exception {
        // Only card 1 saves, and its status goes from A to C.
        assertEquals("message Error 2: 已生成财务卡片，不可以修改。\n"
                + "message Error 3: 已有对应账簿已结束初始化,不能操作。\n"
                + "message Error 4: 卡片[R4]已被单据[fa_clearapplybill]占用，不允许操作。\n"
                + "result failed [1]\n"
                + "save fa_card_real 1  billstatus=A->C\n", run("save"));
    }

    @Test
    void deleteIsRefusedForCardsWithFinancialCards() throws Exception {
        // Card 3, refused on save because of its book, can still be deleted.
        assertEquals("message Error 2: 存在下游初始化财务卡片，不允许手工删除。\n"
                + "message Error 4: 卡片[R4]已被单据[fa_clearapplybill]占用，不允许操作。\n"
                + "result failed [1, 3]\n"
                + "delete fa_card_real 1\ndelete fa_card_real 3\n", run("delete"));
    }
}
