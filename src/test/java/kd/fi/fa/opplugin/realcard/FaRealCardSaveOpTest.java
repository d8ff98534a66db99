/*
 * Runs the real-card save plugin on cards 1 to 5 and 9 from realcard-save.json and compares the
 * whole output. Card 4 is refused because a clear-apply bill holds it. Card 5 is refused for a
 * zero quantity and for a code already used in the organisation. Card 1 becomes an initial card
 * ready for use, and one lease link row and one bill-tracker row are inserted. New card 9 gets its
 * master id, status A and creator 7 filled in.
 */
package kd.fi.fa.opplugin.realcard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Run;

class FaRealCardSaveOpTest {
    @Test
    void saveFlagsInitialCardsLinksLeaseCardsOnceAndFillsNewCards() throws Exception {
        assertEquals("message Error 4: 卡片[C4]已被单据[fa_clearapply]占用，不允许操作。\n"
                + "message Error 5: 资产数量必须大于0。\n"
                + "message Error 5: 资产编码[C4]在核算组织内已存在。\n"
                + "result failed [1, 2, 3, 9]\n"
                + "sql insert into t_fa_card_real_lk(fpkid, fid, fseq, fsbillid, fstableid, fsid, fassetqty_old, fassetqty) values (?, ?, ?, ?, ?, ?, ?, ?) -> 1 row(s)\n"
                + "sql insert into t_botp_billtracker(fid, fstableid, fsbillid, fttableid, ftbillid, fcreatetime) values (?, ?, ?, ?, ?, ?) -> 1 row(s)\n"
                + "save fa_card_real 1  billstatus=->A sourceflag=->INITIAL bizstatus=ADD->READY\n"
                + "save fa_card_real 2  billstatus=->A\n"
                + "save fa_card_real 3  billstatus=->A\n"
                + "save fa_card_real 9 (new) id=9 number=C9 billstatus=A org=1 masterid=9 assetamount=2 initialcard=false mergedcard=false srcbillid=0 creator=7\n",
                Run.run("src/test/resources/realcard-save.json", FaRealCardSaveOp.class.getName(), "save", "fa_card_real", "1", "2", "3", "4", "5", "9"));
        // Reads the first link row other than row 1, which must tie card 2 to source bill 50; with
        // the single insert logged above, this shows the one new link went to card 2.
        assertEquals("2 50", DB.query(DBRoute.of("fa"), "select fid, fsbillid from t_fa_card_real_lk where fpkid <> 1", new Object[0],
                rs -> rs.next() ? rs.getLong(1) + " " + rs.getLong(2) : null));
    }
}
