/*
 * Saves impairment bills through FaDevalueAssetSavePlugin and submits one through
 * FaDevalueAssetSubmitPlugin, both on devalue.json. After each run the stored bill is read back. A
 * good bill gets a total, per-entry flags and card status moves. Submit stores the finance-card
 * values in each entry's compfieldsv.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Run;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.model.CompFieldsValuesPo;
import kd.fi.fa.business.utils.CompFieldsValuesUtils;

class FaDevalueAssetSavePluginTest {
    private static final String DATA = "src/test/resources/devalue.json";

    @Test
    void saveTotalsFlagsAdjustedCardsAndMovesCardStatusesOnlyForGoodBills() throws Exception {
        // Bill 2 is refused three times, for the period, a held card and a reversal above the
        // accrued impairment. No card status changes for it. Bill 1 is saved with decvalsum 50,
        // card 4 set to DEVALUE and card 6 back to READY.
        assertEquals("message Error 2: 减值期间不是资产账簿的当前期间。\n"
                + "message Error 2: 卡片已被单据[fa_change_dept]占用，不允许操作。\n"
                + "message Error 2: 第1行,减值准备转回金额不能大于卡片已计提的减值准备。\n"
                + "result failed [1]\n"
                + "save fa_card_real 6  bizstatus=DEVALUE->READY\n"
                + "save fa_card_real 4  bizstatus=READY->DEVALUE\n"
                + "save fa_asset_devalue 1  billstatus=->A decvalsum=0->50 changebillentry rows changed\n",
                Run.run(DATA, FaDevalueAssetSavePlugin.class.getName(), "save", "fa_asset_devalue", "1", "2"));
        // The entries are read from the store after the save, in entry order.
        DynamicObjectCollection entries = BusinessDataServiceHelper.loadSingle(1L, "fa_asset_devalue").getDynamicObjectCollection("changebillentry");
        // Only the entry for card 4 is flagged isadjustdepre.
        assertEquals("2 false 4 true", entries.get(0).getLong("realcardmasterid") + " " + entries.get(0).getBoolean("isadjustdepre")
                + " " + entries.get(1).getLong("realcardmasterid") + " " + entries.get(1).getBoolean("isadjustdepre"));
    }

    @Test
    void submitKeepsTheFinancialCardValuesOnEachEntry() throws Exception {
        // The transcript is ignored. Only the stored values are checked.
        Run.run(DATA, FaDevalueAssetSubmitPlugin.class.getName(), "submit", "fa_asset_devalue", "1");
        CompFieldsValuesPo kept = CompFieldsValuesUtils.convert(BusinessDataServiceHelper.loadSingle(1L, "fa_asset_devalue")
                .getDynamicObjectCollection("changebillentry").get(1).getString("compfieldsv"));
        // The second entry keeps original value 600, impairment 10 and residual 30.
        assertEquals("600 10 30", kept.getOriginalval() + " " + kept.getDecval() + " " + kept.getPreresidualval());
    }
}
