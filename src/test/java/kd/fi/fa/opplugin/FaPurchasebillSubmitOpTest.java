/*
 * Submits purchase bills through FaPurchasebillSubmitOp on purchase.json. It checks the messages
 * for entries, org, currency, whole-number quantities, the single main line and use departments.
 * For the bill that passes, the quantities left and the main-line flags are read back.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Run;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FaPurchasebillSubmitOpTest {
    @Test
    void submitChecksEntriesOrgCurrencyQuantitiesMainLinesAndUseDeptsThenFillsQuantitiesLeft() throws Exception {
        // One bill can raise several messages, and bill 2 is reported in more than one group. Only
        // bill 1 passes, moving to status B with its entries changed.
        assertEquals("message Error 2: 请至少录入一条分录信息！！\n"
                + "message Error 2: 请填写核算组织\n"
                + "message Error 3: 分录第1行：数量不为整数，不能以数量拆分建卡\n"
                + "message Error 2: 请填写核算组织\n"
                + "message Error 2: 请填写本位币\n"
                + "message Error 2: 请先创建主账簿\n"
                + "message Error 3: 本位币必须是主账簿本位币\n"
                + "message Error 3: 只能指定一条主分录。\n"
                + "message Error 4: 分录第1行：使用部门[D2]不是核算组织启用的部门，请检查是否需要开启部门共享。\n"
                + "result failed [1]\n"
                + "save fa_purchasebill 1  billstatus=->B assetsentry rows changed\n",
                Run.run("src/test/resources/purchase.json", FaPurchasebillSubmitOp.class.getName(), "submit", "fa_purchasebill", "1", "2", "3", "4"));
        // The entries are read from the store after submit.
        DynamicObjectCollection entries = BusinessDataServiceHelper.loadSingle(1L, "fa_purchasebill").getDynamicObjectCollection("assetsentry");
        // The quantity left is filled on each row: 3 on the main line and 2 on the other.
        assertEquals("3 true 2 false", entries.get(0).getBigDecimal("assetqtyleft").intValue() + " " + entries.get(0).getBoolean("ismainline") + " "
                + entries.get(1).getBigDecimal("assetqtyleft").intValue() + " " + entries.get(1).getBoolean("ismainline"));
    }
}
