/*
 * Runs FaChangeBillUnAuditValidator for unaudit over bills 1 to 7 of change-unaudit.json. Bills 2
 * to 6 each trip one check, covering mobile or lease-change sources, a held card, a later audited
 * change and a book date. Bill 7 trips three further checks, and only bill 1 passes, saved with no
 * field changes.
 */
package kd.fi.fa.opplugin.changebill.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class FaChangeBillUnAuditValidatorTest {
    @Test
    void unauditStopsAtSourcesHeldCardsLaterBillsBookDatesCardStatusChangedValuesAndVouchers() throws Exception {
        // One check can join several card findings into a single message. Bill 7's first message
        // covers C2 and C5, and its second covers three attributes of C2.
        assertEquals("message Error 2: 变更单反审核失败，移动端生成的变更单不允许反审核。\n"
                + "message Error 3: 租赁变更生成的变更单不允许直接反审核，请通过租赁变更单删除。\n"
                + "message Error 4: 卡片已被单据[fa_clearbill]占用，不允许操作。\n"
                + "message Error 5: 存在后续审核的变更单。\n"
                + "message Error 6: 记账日期不在账簿当前期间。:会计\n"
                + "message Error 7: 资产编码[C2]存在未完成业务,不允许反审核，请执行完未完成业务后再试。"
                + "资产编码[C5]当期存在后续实物变更,不允许反审核，若要进行反审核请先将后续实物变更反审核并删除后再试。\n"
                + "message Error 7: 资产编码[C2]属性[originalval]变更后值：900与卡片中的值：1000不一致，请核对是否做了其它业务。"
                + "资产编码[C2]属性[begindate]变更后值：2026-12-02与卡片中的值：2026-12-01不一致，请核对是否做了其它业务。"
                + "资产编码[C2]属性[storeplace]变更后值：2与卡片中的值：1不一致，请核对是否做了其它业务。\n"
                + "message Error 7: 后续期间折旧汇总已生成凭证，操作失败。\n"
                + "result failed [1]\n"
                + "save fa_change_dept 1 \n",
                Run.run("src/test/resources/change-unaudit.json", FaChangeBillUnAuditValidator.class.getName(), "unaudit", "fa_change_dept",
                        "1", "2", "3", "4", "5", "6", "7"));
    }
}
