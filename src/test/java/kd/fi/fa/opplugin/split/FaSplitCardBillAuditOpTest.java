/*
 * Runs the split-bill audit plugin on bills 1 and 2 from split-audit.json. Bill 2 is refused
 * because card C4 is not in splitting status. Bill 1 is audited between an insert into and a
 * delete from t_fa_function_mutex. In the expected output, card 2 goes back to ready, and a copy
 * of card 2 and its financial card is saved; old financial card 21 is pointed at that copy and
 * closed at period 12. A split-setup row and a change-history row are written. The coding rule's
 * serial then numbers the new card ZC-0001, and the bill's rows are saved before its status moves
 * from B to C.
 */
package kd.fi.fa.opplugin.split;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Run;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FaSplitCardBillAuditOpTest {
    @Test
    void auditKeepsABackupAndGivesEachSplitRowItsRealAndFinancialCard() throws Exception {
        // The values split by quantity. Card 2 keeps 1 of 3 units, so original value 900 becomes
        // 300, accumulated depreciation 90 becomes 30 and net value 810 becomes 270. New card
        // ZC-0001 takes the other 2 units with 600, 60 and 540. The replaceAll turns every number
        // of seven or more digits starting with 1 into ID, so the text does not depend on which
        // ids are handed out; 99999999999 and small ids such as 21 are left as they are.
        assertEquals("message Error 2: 卡片[C4]不是拆分中状态，不能审核。\n"
                + "result failed [1]\n"
                + "sql insert into t_fa_function_mutex (ffunction, fbookid) values (?, ?) -> 1 row(s)\n"
                + "save fa_card_real 2  bizstatus=SPLIT->READY\n"
                + "save fa_card_real ID (new) id=ID number=C2 billno=K2 billstatus=C org=1 masterid=2 assetname=车床 assetamount=3 bizstatus=READY mergedcard=false originaldata=false initialcard=false srcbillid=0\n"
                + "save fa_card_fin 21  realcard=2->ID endperiod=99999999999->12\n"
                + "save fa_card_fin ID (new) id=ID number=C2 billno=K2 billstatus=C org=1 depreuse=1 assetbook=1 realcard=2 bizperiod=12 endperiod=99999999999 monthaccumdeprechg=0 depredamount=3 addidepreamount=0 isneeddepre=false initialcard=false originalval=900 accumdepre=90 addupyeardepre=0 decval=0 preresidualval=45 networth=810 netamount=810 originalamount=0 incometax=0 monthorigvalchg=0 yearorigvalchg=0 monthdepre=10 monthdeprechg=0\n"
                + "save fa_card_real 2  assetamount=3->1\n"
                + "save fa_card_share 1  assetamount=3->1\n"
                + "save fa_card_fin ID  isneeddepre=false->1 originalval=900->300 accumdepre=90->30 preresidualval=45->15 networth=810->270 netamount=810->270 monthdepre=10->0\n"
                + "save fa_depresplitsetup ID (new) id=ID realcard=ID beginperiod=12\n"
                + "save fa_card_dynamic ID (new) id=ID realcard=ID assetbook=1 depreuse=1 period=11 entityname=fa_assetsplitbill changebillid=1 date=2026-11-15\n"
                + "save bos_coderule 1  serial=0->1\n"
                + "save fa_card_real ID (new) id=ID number=ZC-0001 billno=ZC-0001 billstatus=C org=1 masterid=ID assetname=车床乙 assetamount=2 bizstatus=READY mergedcard=false originaldata=true sourceflag=SPLIT initialcard=false srcbillid=1 srcbillentityname=fa_assetsplitbill srcbillnumber=CF-1\n"
                + "save fa_card_fin ID (new) id=ID number=ZC-0001 billno=ZC-0001 billstatus=C org=1 depreuse=1 assetbook=1 realcard=ID bizperiod=12 endperiod=99999999999 monthaccumdeprechg=0 depredamount=3 addidepreamount=0 isneeddepre=1 initialcard=false billhead_lk rows 0->1 originalval=600 accumdepre=60 addupyeardepre=0 decval=0 preresidualval=30 networth=540 netamount=540 originalamount=0 incometax=0 monthorigvalchg=0 yearorigvalchg=0 monthdepre=0 monthdeprechg=0\n"
                + "save fa_assetsplitbill 1  assetsplitentry rows changed\n"
                + "sql delete from t_fa_function_mutex where ffunction = ? and fbookid = ? -> 1 row(s)\n"
                + "save fa_assetsplitbill 1  billstatus=B->C\n",
                Run.run("src/test/resources/split-audit.json", FaSplitCardBillAuditOp.class.getName(), "audit", "fa_assetsplitbill", "1", "2")
                        .replaceAll("\\b1\\d{6,}\\b", "ID"));
        // The new card's row carries the number that the save gave the card.
        DynamicObject newRow = BusinessDataServiceHelper.loadSingle(1L, "fa_assetsplitbill").getDynamicObjectCollection("assetsplitentry").get(0)
                .getDynamicObjectCollection("subassetsplitentry").get(1);
        // Index 1 is the second after-split row of the first split entry, read from the bill as
        // reloaded after the run.
        assertEquals("ZC-0001 ZC-0001", newRow.getString("aft_cardnumber") + " " + newRow.getString("aft_cardbillno"));
    }
}
