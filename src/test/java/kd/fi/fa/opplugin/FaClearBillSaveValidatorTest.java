/*
 * Checks FaClearBillSaveValidator through OperationRun.run on clear.json, passing the class object
 * rather than its name. Per-bill problems are reported against each bill while the other bills are
 * still checked. A clear date outside the current period of the books stops the whole operation.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FaClearBillSaveValidatorTest {
    private static String save(String... ids) throws Exception {
        // Bills are validated in the order the ids are given, so the messages follow that order.
        return OperationRun.run("src/test/resources/clear.json", FaClearBillSaveValidator.class, "save", "fa_clearbill", ids);
    }

    @Test
    void clearBillNeedsFreeCardsValidDatesAndNoLaterDepreAdjust() throws Exception {
        // A bill refused for a missing finance card (6) or a later depreciation adjustment (2) does not end the checks of the next.
        assertEquals("message Error 6: 财务卡片数据已发生变化，请重新制单\n"
                + "message Error 2: 第1行,业务日期不能小于启用日期。\n"
                + "message Error 2: 第2行,卡片新增当期不能做部分清理。\n"
                + "message Error 2: 卡片编码：C3 清理日期之后存在折旧调整，不允许清理。\n"
                + "message Error 3: 卡片已被单据[fa_change_dept]占用，不允许操作。\n"
                + "result failed [1]\n"
                + "save fa_clearbill 1 \n", save("1", "6", "2", "3"));
    }

    @Test
    void clearDateOutsideCurrentPeriodStopsTheOperation() throws Exception {
        // A message with id null refuses every bill, including bill 1, which passes when saved
        // alone.
        assertEquals("message Error null: 记账日期不在多个账簿当前期间的日期范围内。\nresult failed []\n", save("5", "1"));
    }

    @Test
    void orgWithoutMainBookStopsTheCheck() throws Exception {
        // Bill 4 is stopped by its missing main book, yet bill 6 is still checked. Only the
        // messages before the result line are compared.
        assertEquals("message Error 4: 核算组织未设置资产主账簿，请先维护资产账簿。\n"
                + "message Error 6: 财务卡片数据已发生变化，请重新制单\n", save("4", "6").split("result")[0]);
    }
}
