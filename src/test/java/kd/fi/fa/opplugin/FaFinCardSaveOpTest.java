/*
 * Saves finance cards through FaFinCardSaveOp on fincard.json. Bad dates or amounts are refused.
 * An imported card is created linked to its real card and its asset card. The
 * ignore_validate_initial_fincard option switches the checks off.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class FaFinCardSaveOpTest {
    private static final String DATA = "src/test/resources/fincard.json";

    @Test
    void saveLinksAnImportedCardToItsAuditedRealCardAndTheAssetCard() throws Exception {
        // Card 12 is refused because its entry date is before the start date, and card 13 for its
        // amounts. New card 14 gets networth 450 = 500 - 50 and netamount 440 = 450 - 10, one link
        // row, and a finentry row on asset card 4.
        assertEquals("message Error 12: 财务入账日期(2026-02-10)必须晚于启用日期(2026-03-01)\n"
                + "message Error 13: 累计折旧、减值准备与预计净残值之和不能大于原值。\n"
                + "message Error 13: 已折旧期间数不能大于预计使用期间数。\n"
                + "result failed [14]\n"
                + "save fa_card_fin 14 (new) id=14 number=C4 billno=K4 billstatus=A org=1 depreuse=1 assetbook=1 assetcat=2 realcard=4 depredept=8"
                + " isimport=true finaccountdate=2026-03-10 originalval=500 accumdepre=50 decval=10 preresidualval=25 networth=450 netamount=440"
                + " depredamount=0 preusingamount=60 monthorigvalchg=0 yearorigvalchg=0 billhead_lk rows 0->1\n"
                + "save fa_asset_card 4  finentry rows 0->1\n",
                Run.run(DATA, FaFinCardSaveOp.class.getName(), "save", "fa_card_fin", "12", "13", "14"));
    }

    @Test
    void theInitialCardOptionTurnsTheSaveChecksOff() throws Exception {
        // With the option set, card 12 saves with no message. Its networth and netamount both
        // equal its original value of 1000.
        assertEquals("result success [12]\nsave fa_card_fin 12  billstatus=->A networth=0->1000 netamount=0->1000\nsave fa_asset_card 1  finentry rows 0->1\n",
                Run.run(DATA, FaFinCardSaveOp.class.getName(), "save", "fa_card_fin", "12", "ignore_validate_initial_fincard=true"));
    }
}
