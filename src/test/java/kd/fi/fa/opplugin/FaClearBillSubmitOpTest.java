/*
 * Submits clear bills through FaClearBillSubmitOp on clear-submit.json. It checks the messages for
 * refused bills and the side effects of the one that passes. For bill 7 the affected finance cards
 * are reset, the real-card statuses change, and the stored entry keeps the cleared quantities and
 * amounts.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Run;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.utils.CompFieldsValuesUtils;

class FaClearBillSubmitOpTest {
    @Test
    void submitKeepsClearedValuesResetsValuationsAndMovesCardStatuses() throws Exception {
        // Bills 10, 9 and 8 are refused for a later depreciation adjustment, changed finance data
        // and a lease origin. Only bill 7 is saved, moving to status B and growing to two detail
        // rows.
        assertEquals("message Error 10: 卡片编码：C10 清理日期之后存在折旧调整，不允许清理。\n"
                + "message Error 9: 卡片[C9]的财务数据在制单后已发生变化，请重新制单。\n"
                + "message Error 8: 卡片[C8]由租赁合同生成，不允许做该业务。\n"
                + "result failed [7]\n"
                + "save fa_card_fin 61  monthdepre=8->0 isneeddepre=false->true\n"
                + "save fa_card_fin 62  monthdepre=8->0 isneeddepre=false->true\n"
                + "save fa_card_real 7  bizstatus=CLEAR_PART->READY\n"
                + "save fa_card_real 6  bizstatus=READY->CLEAR_PART\n"
                + "save fa_clearbill 7  billstatus=->B detail_entry rows 1->2\n",
                Run.run("src/test/resources/clear-submit.json", FaClearBillSubmitOp.class.getName(), "submit", "fa_clearbill", "7", "8", "9", "10"));
        // The first detail row of the saved bill is read back after the run.
        DynamicObject entry = BusinessDataServiceHelper.loadSingle(7L, "fa_clearbill").getDynamicObjectCollection("detail_entry").get(0);
        // Expected: real card 6, quantity 4, accumulated depreciation 50.00, impairment 10.00,
        // residual 12.50, and an original value of 1000 held inside compfieldsv.
        assertEquals("6 4 50.00 10.00 12.50 1000", entry.getLong("realcardmasterid") + " " + entry.getBigDecimal("assetqty").intValue() + " "
                + entry.getBigDecimal("accumdepre") + " " + entry.getBigDecimal("decval") + " " + entry.getBigDecimal("preresidualval") + " "
                + CompFieldsValuesUtils.convert(entry.getString("compfieldsv")).getOriginalval());
    }
}
