/*
 * Checks the asset card save, submit, initial save, initial delete and initial-card operation
 * plug-ins against the bills in assetcard.json by comparing the runner's whole output. That output
 * lists the validator messages keyed by bill id, then a result line naming the bills that passed,
 * then each save or delete the operation wrote, in write order. Each passing card is written after
 * its two finance cards 11 and 12, whose saves FIN builds.
 */
package kd.fi.fa.opplugin.assetcard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.fi.fa.opplugin.OperationRun;

/**
 * Each test asserts the exact output string, so any change in message text, write order or changed
 * fields breaks it.
 */
class AssetCardOpsTest {
    private static final String DATA = "src/test/resources/assetcard.json";
    /**
     * The arguments are the finance card id, an optional status change and optional net value
     * changes. Both extras start with a space, so passing "" leaves only the fixed fields; for
     * example String.format(FIN, 11, "", "") gives the plain save of card 11.
     */
    private static final String FIN = "save fa_card_fin %s  number=->C1 billno=->K1%s depredept=null->8 realcardmasterid=0->1%s\n";

    /**
     * Every operation here runs on fa_asset_card, so only the plug-in class, operation key and
     * bill ids vary.
     */
    private static String run(Class<?> op, String key, String... ids) throws Exception {
        return OperationRun.run(DATA, op, key, "fa_asset_card", ids);
    }

    @Test
    void saveChecksTheFinCardsAndCopiesTheCardInfoAndNetValuesBook() throws Exception {
        // Card 2 is refused for its values and only card 1 goes on: its finance cards get net
        // values 900/880 and 800/800 before the card itself is saved.
        assertEquals("message Error 2: 累计折旧、减值准备与预计净残值之和不能大于原值。\nresult failed [1]\n"
                + String.format(FIN, 11, "", " networth=0->900 netamount=0->880") + String.format(FIN, 12, "", " networth=0->800 netamount=0->800")
                + "save fa_asset_card 1  billstatus=->A\n", run(FaAssetCardSaveOp.class, "save", "1", "2"));
    }

    @Test
    void submitAndInitialSaveSetTheFinCardStatus() throws Exception {
        // Submit sets both finance cards to B without touching net values, and the card moves to B
        // as well.
        assertEquals("result success [1]\n" + String.format(FIN, 11, " billstatus=->B", "") + String.format(FIN, 12, " billstatus=->B", "")
                + "save fa_asset_card 1  billstatus=->B\n", run(FaAssetCardSubmitOp.class, "submit", "1"));
        // Initial save sets the finance cards to C and fills their net values, yet leaves the card
        // itself at A.
        assertEquals("result success [1]\n" + String.format(FIN, 11, " billstatus=->C", " networth=0->900 netamount=0->880")
                + String.format(FIN, 12, " billstatus=->C", " networth=0->800 netamount=0->800")
                + "save fa_asset_card 1  billstatus=->A\n", run(FaAssetCardInitSaveOp.class, "save", "1"));
    }

    @Test
    void initialDeleteRefusesEnabledBooksAndLaterBusinessAndDropsTheFinCards() throws Exception {
        // Bills 3 and 4 are refused, so only bill 8 is deleted, its finance card 81 going first.
        assertEquals("message Error 3: 选择的卡片存在后续业务，无法删除：QL-1\nmessage Error 4: 资产账簿已经启用，不允许删除。\n"
                + "result failed [8]\ndelete fa_card_fin 81\ndelete fa_asset_card 8\n", run(FaAssetCardInitDeleteOp.class, "delete", "3", "4", "8"));
    }

    @Test
    void initialCardOperationMarksCardsInitialUnlessTheOrgEndedInitialisation() throws Exception {
        // Only bill 5 passes. It becomes its own master (0->5), moves from ADD to READY and is
        // marked initial with source INITIAL.
        assertEquals("message Error 6: 已有对应账簿已结束初始化,不能操作。\nmessage Error 7: 财务卡片数据已发生变化，请重新制单\nresult failed [5]\n"
                + "save fa_asset_card 5  billstatus=->C masterid=0->5 bizstatus=ADD->READY initialcard=false->true sourceflag=->INITIAL\n",
                run(FaAssetCardInitOperationPlugin.class, "assetcardinitsave", "5", "6", "7"));
    }
}
