/*
 * Checks the merge bill save operation on merge.json. It first compares the messages and writes
 * for bills 1 to 3, then reloads the saved bill 1 and decodes the compare-field values stored on
 * its in and out entries.
 */
package kd.fi.fa.opplugin.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Run;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.model.CompFieldsValuesPo;
import kd.fi.fa.business.utils.CompFieldsValuesUtils;

class FaMergeBillSaveOpTest {
    @Test
    void goodBillPutsItsCardsInMergingAndKeepsTheirValues() throws Exception {
        // Bills 2 and 3 fail on periods, card type, later business, entry dates and residual
        // value. Bill 1's three cards go from READY to MERGING before the bill is saved.
        assertEquals("message Error 3: 核算组织各账簿的当前期间不一致，请先结账。\n"
                + "message Error 2: 资产编码[C4]是费用化资产不允许做该业务。\n"
                + "message Error 2: 选择的卡片存在后续业务，无法操作：QL-2。\n"
                + "message Error 2: 资产编码[C4]入账日期不在账簿当前期间之前:[会计]。\n"
                + "message Error 2: 折旧用途为[会计]的转入分录，转入净残值大于转入原值。\n"
                + "result failed [1]\n"
                + "save fa_card_real 1  bizstatus=READY->MERGING\n"
                + "save fa_card_real 2  bizstatus=READY->MERGING\n"
                + "save fa_card_real 3  bizstatus=READY->MERGING\n"
                + "save fa_mergebill 1  billstatus=->A inentryentity rows changed\n",
                Run.run("src/test/resources/merge.json", FaMergeBillSaveOp.class.getName(), "save", "fa_mergebill", "1", "2", "3"));
        // The first in entry of the bill saved above carries an out-entry collection of its own.
        // Both kinds of entry store their values as strings that CompFieldsValuesUtils.convert
        // turns back into CompFieldsValuesPo.
        DynamicObject inEntry = BusinessDataServiceHelper.loadSingle(1L, "fa_mergebill").getDynamicObjectCollection("inentryentity").get(0);
        CompFieldsValuesPo out = CompFieldsValuesUtils.convert(inEntry.getDynamicObjectCollection("outentryentity").get(0).getString("outcompfieldsv"));
        // The out card's style, original value, decval and preresidualval are joined with spaces
        // to give S1 500 10 25.
        assertEquals("S1 500 10 25", out.getStyle() + " " + out.getOriginalval() + " " + out.getDecval() + " " + out.getPreresidualval());
        // compareTo is used rather than equals so that 1000 matches whatever scale the stored
        // value has.
        assertEquals(0, CompFieldsValuesUtils.convert(inEntry.getString("incompfieldsv")).getOriginalval().compareTo(new java.math.BigDecimal(1000)));
    }
}
