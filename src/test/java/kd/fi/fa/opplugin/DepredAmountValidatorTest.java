/*
 * Runs DepredAmountValidator through Run.run on depredamount.json. A depreciated-period count
 * larger than the asset policy allows is refused. A finance card is checked on its own. An asset
 * card is checked through its stored finance cards, or through those passed in the
 * assetCardFinInfo option.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class DepredAmountValidatorTest {
    private static final String DATA = "src/test/resources/depredamount.json";
    /**
     * The shared message says the entered count of depreciated periods exceeds the maximum the
     * policy allows.
     */
    private static final String TOO_MANY = "录入的已折旧期间数大于根据资产政策应该计提的最大期间数。\n";

    @Test
    void finCardCountsBeyondThePolicyRuleOrInTheStartPeriodAreRefused() throws Exception {
        // Cards 2 and 3 are refused one by one, while 1, 4 and 5 are still saved. The test name
        // ties the refusals to the policy rule and to the start period.
        assertEquals("message Error 2: " + TOO_MANY + "message Error 3: " + TOO_MANY
                + "result failed [1, 4, 5]\nsave fa_card_fin 1 \nsave fa_card_fin 4 \nsave fa_card_fin 5 \n",
                Run.run(DATA, DepredAmountValidator.class.getName(), "save", "fa_card_fin", "1", "2", "3", "4", "5"));
    }

    @Test
    void assetCardChecksItsStoredFinCardsOrThoseTheOperationHandsIn() throws Exception {
        // With nothing passed in, asset card 1 is judged on its stored finance cards and is
        // refused.
        assertEquals("message Error 1: " + TOO_MANY + "result failed []\n",
                Run.run(DATA, DepredAmountValidator.class.getName(), "save", "fa_asset_card", "1"));
        // The option maps finance card 2 to depredamount 2, and with that value asset card 1
        // passes.
        assertEquals("result success [1]\nsave fa_asset_card 1 \n",
                Run.run(DATA, DepredAmountValidator.class.getName(), "save", "fa_asset_card", "1", "assetCardFinInfo={\"2\": {\"depredamount\": 2}}"));
        // Card 2's second fin card (one per book) breaks the rule: the message goes to card 2.
        assertEquals("message Error 2: " + TOO_MANY + "result failed []\n",
                Run.run(DATA, DepredAmountValidator.class.getName(), "save", "fa_asset_card", "2"));
    }
}
