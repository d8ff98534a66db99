/*
 * Runs the split-bill save plugin on bills 1 to 4 from split-save.json. Bills 2, 3 and 4 are
 * refused: their cards come from a lease contract, carry a devaluation affecting the next period,
 * or were merged this period. Bill 1 is saved with status A, and its split card changes from 2 to
 * 3, so card 2 returns to ready and card 3 goes into splitting. The reloaded entry must then show
 * card master id 30 and after-split residual values 50 and 30.
 */
package kd.fi.fa.opplugin.split;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Run;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FaSplitCardBillSaveOpTest {
    @Test
    void saveMovesCardStatusesFitsResidualsAndRejectsLeaseDevaluedAndMergedCards() throws Exception {
        assertEquals("message Error 2: 卡片[C4]由租赁合同生成，不允许做该业务。\n"
                + "message Error 3: 卡片编码：C5 存在影响下期的减值业务，不允许做拆分业务；\n"
                + "message Error 4: 卡片编码：C6 当期参与过合并，不允许做拆分业务；\n"
                + "result failed [1]\n"
                + "save fa_card_real 2  bizstatus=SPLIT->READY\n"
                + "save fa_card_real 3  bizstatus=READY->SPLIT\n"
                + "save fa_assetsplitbill 1  billstatus=->A split_realcard=2->3 assetsplitentry rows changed\n",
                Run.run("src/test/resources/split-save.json", FaSplitCardBillSaveOp.class.getName(), "save", "fa_assetsplitbill", "1", "2", "3", "4"));
        DynamicObject befEntry = BusinessDataServiceHelper.loadSingle(1L, "fa_assetsplitbill").getDynamicObjectCollection("assetsplitentry").get(0);
        DynamicObjectCollection aftEntries = befEntry.getDynamicObjectCollection("subassetsplitentry");
        assertEquals("30 50 30", befEntry.getLong("realcardmasterid") + " " + aftEntries.get(0).getBigDecimal("aft_preresidualval").intValue()
                + " " + aftEntries.get(1).getBigDecimal("aft_preresidualval").intValue());
    }
}
