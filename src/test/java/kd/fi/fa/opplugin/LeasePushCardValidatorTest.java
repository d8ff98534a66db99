/*
 * Saves finance cards 1 to 5 through LeasePushCardValidator on leasecard.json. Lease-origin cards
 * cannot be added or imported with original currency. Amounts and depreciation use on cards pushed
 * from a lease cannot change.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class LeasePushCardValidatorTest {
    @Test
    void importedLeaseCardsKeepTheirAmountsAndCannotBeAdded() throws Exception {
        String out = Run.run("src/test/resources/leasecard.json", LeasePushCardValidator.class.getName(),
                "save", "fa_card_fin", "1", "2", "3", "4", "5");
        // The add and import checks come first, then the field checks, whose messages end in a
        // carriage return and newline. Only card 3 saves, with its changed use and amounts.
        assertEquals("message Error 2: 来源于租赁合同的卡片不能导入原币。\n"
                + "message Error 4: 初始化租赁合同下推的初始化财务卡片不能通过新增引入，请在初始化实物卡片中下推生成。\n"
                + "message Error 5: 租赁合同下推的财务卡片不能通过新增引入。\n"
                + "message Error 1: 初始化租赁合同下推的初始化财务卡片资产原值不能修改。\r\n\n"
                + "message Error 1: 初始化租赁合同下推的初始化财务卡片累计折旧不能修改。\r\n\n"
                + "message Error 2: 租赁合同下推的财务卡片折旧用途不能修改。\r\n\n"
                + "result failed [3]\n"
                + "save fa_card_fin 3  depreuse=1->2 originalamount=0->5 originalval=100->90\n", out);
    }
}
