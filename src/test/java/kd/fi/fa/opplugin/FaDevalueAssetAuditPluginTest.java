/*
 * Audits and unaudits impairment bills through FaDevalueAssetAuditPlugin on devalue.json. The
 * transcript must show the book mutex taken, the card changes, the mutex released, the bill status
 * change, the recalculated monthly depreciation and one operation-log row, in that order.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class FaDevalueAssetAuditPluginTest {
    private static final String DATA = "src/test/resources/devalue.json";
    /**
     * A mutex row keyed by function and book is inserted before the work, and deleted with the
     * same key afterwards.
     */
    private static final String LOCK = "sql insert into t_fa_function_mutex (ffunction, fbookid) values (?, ?) -> 1 row(s)\n";
    private static final String UNLOCK = "sql delete from t_fa_function_mutex where ffunction = ? and fbookid = ? -> 1 row(s)\n";
    /**
     * Each run writes exactly one row to t_fa_operation_log, as the last step.
     */
    private static final String LOG = "sql insert into t_fa_operation_log (forgname, fdepreusename, fbookname, fperiodname, fcount, fentity, fparams,"
            + " foptype, fstatus, fmessage, fcreatetime) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) -> 1 row(s)\n";

    @Test
    void auditAddsImpairmentToPeriodCopiesOfTheCardsAndDepreciatesThem() throws Exception {
        // Ids of seven or more digits starting with 1 are replaced by ID, so generated ids do not
        // break the comparison.
        String out = Run.run(DATA, FaDevalueAssetAuditPlugin.class.getName(), "audit", "fa_asset_devalue", "3");
        // Card 21 is closed at period 12 and a period-12 copy is added. Its networth is 900 = 1000
        // - 100 and its netamount is 870 = 900 - 30. Card 41 rises from 10 to 30 impairment, so
        // its netamount drops 20, from 490 to 470.
        assertEquals("result success [3]\n" + LOCK
                + "save fa_card_fin 21  endperiod=99999999999->12\n"
                + "save fa_card_fin ID (new) id=ID number=C2 org=1 depreuse=1 realcard=2 bizperiod=12 endperiod=99999999999 originalval=1000"
                + " accumdepre=100 decval=30 preresidualval=50 networth=900 netamount=870 monthdepre=0 monthdeprechg=30 monthaccumdeprechg=0"
                + " preusingamount=60 depredamount=10 isneeddepre=true\n"
                + "save fa_card_fin 41  decval=10->30 netamount=490->470 monthdeprechg=0->20\n"
                + "save fa_card_real 2  bizstatus=DEVALUE->READY\n"
                + "save fa_card_dynamic ID (new) id=ID realcard=2 assetbook=1 depreuse=1 entityname=fa_asset_devalue changebillid=3 date=2026-12-15\n"
                + "save fa_card_dynamic ID (new) id=ID realcard=4 assetbook=1 depreuse=1 entityname=fa_asset_devalue changebillid=3 date=2026-12-15\n"
                + "save fa_asset_devalue 3  changebillentry rows changed\n" + UNLOCK
                + "save fa_asset_devalue 3  billstatus=B->C\n"
                + "save fa_card_fin 41  monthdepre=0->8.80\n"
                + "save fa_card_fin ID  monthdepre=0->16.40 isneeddepre=true->false\n" + LOG, out.replaceAll("\\b1\\d{6,}\\b", "ID"));
    }

    @Test
    void unauditTakesTheImpairmentBackAndDropsTheDynamicRecords() throws Exception {
        // Unaudit removes the 20 impairment from card 31: netamount goes from 680 to 700 and
        // monthdeprechg becomes -20. Its dynamic record is deleted, the bill returns to status A
        // and depreciation is recalculated.
        assertEquals("result success [5]\n" + LOCK
                + "save fa_card_fin 31  decval=20->0 netamount=680->700 monthdeprechg=0->-20 isneeddepre=false->true\n"
                + "save fa_card_real 3  bizstatus=READY->DEVALUE\n"
                + "delete fa_card_dynamic 1\n"
                + "save fa_asset_devalue 5 \n" + UNLOCK
                + "save fa_asset_devalue 5  billstatus=C->A\n"
                + "save fa_card_fin 31  monthdepre=0->13.20 isneeddepre=true->false\n" + LOG,
                Run.run(DATA, FaDevalueAssetAuditPlugin.class.getName(), "unaudit", "fa_asset_devalue", "5"));
    }
}
