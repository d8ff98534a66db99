/*
 * Runs the split-bill submit validator on bills 1 to 8, 10 and 11 from split-submit.json. Only
 * bill 1 passes and moves to status B. Each other bill hits its own check: no card, card not in
 * the organisation, date outside the book's current period, other business this period, row net
 * value, quantity, original value or card age, negative accumulated depreciation, a depreciation
 * adjustment, or an earlier split.
 */
package kd.fi.fa.opplugin.split;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class FaSplitCardBillSubmitValidatorTest {
    @Test
    void submitChecksCardOrgPeriodPeriodBusinessAdjustmentsRowsAndSums() throws Exception {
        assertEquals("message Error 2: 请填写被拆分卡片。\n"
                + "message Error 3: 核算组织[A]不存在卡片编码[C3]\n"
                + "message Error 4: 拆分日期不在账簿当前期间:会计。\n"
                + "message Error 5: 卡片[ C4 ] 当期存在以下业务不支持卡片拆分业务:  清理业务[ QL-1 ],变更业务[ BG-1 ]\n"
                + "message Error 6: 拆分后卡片第1行净额小于残值，请检查,卡片[ C5 ] 拆分前后的资产数量不一致，请检查,卡片[ C8 ] 不为当期之前新增的卡片，请检查\n"
                + "message Error 7: 卡片[ C6 ] subassetsplitentryaft_accumdepre不能小于0，请检查\n"
                + "message Error 8: C7：本期做了折旧调整，不允许做拆分单\n"
                + "message Error 10: 卡片[ C9 ] 当期存在以下业务不支持卡片拆分业务:  拆分业务[ CF-9 ]\n"
                + "message Error 11: 卡片[ C2 ] 拆分前后的资产原值不一致，请检查\n"
                + "result failed [1]\n"
                + "save fa_assetsplitbill 1  billstatus=->B\n",
                Run.run("src/test/resources/split-submit.json", FaSplitCardBillSubmitValidator.class.getName(), "submit", "fa_assetsplitbill",
                        "1", "2", "3", "4", "5", "6", "7", "8", "10", "11"));
    }
}
