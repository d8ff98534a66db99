/*
 * Runs FaDispatchBillSaveValidator on dispatch bills from dispatch.json. Submit runs the entry,
 * book, current date, held card and period type checks, while save runs only the entry check. Each
 * assertion compares the full output, including which bills pass and are saved unchanged.
 */
package kd.fi.fa.opplugin.changebill.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class FaDispatchBillSaveValidatorTest {
    /**
     * Bills are given as 5, 6, 1, 2, 3, 4, and the messages follow the check order, so bill 3
     * appears under both the entry check and the current date check. Only bill 1 passes.
     */
    @Test
    void dispatchNeedsEntriesCurrentDateFreeCardsAndMatchingPeriodTypes() throws Exception {
        // Out-orgs without a main book (5) or without any book (6) refuse only their own bill.
        assertEquals("message Error 3: 分录不能为空\n"
                + "message Error 5: 核算组织未设置资产主账簿，请先维护资产账簿。\n"
                + "message Error 6: 核算组织未设置资产主账簿，请先维护资产账簿。\n"
                + "message Error 3: 当前业务日期不在多个账簿当前期间的日期范围内\n"
                + "message Error 4: 卡片已被单据[fa_clearapply]占用，不允许操作。\n"
                + "message Error 2: 调入、调出组织资产账簿的期间类型不一致，操作失败：会计。\n"
                + "message Error 3: 调入组织没有资产账簿\n"
                + "result failed [1]\n"
                + "save fa_dispatch 1 \n",
                Run.run("src/test/resources/dispatch.json", FaDispatchBillSaveValidator.class.getName(), "submit", "fa_dispatch", "5", "6", "1", "2", "3", "4"));
    }

    @Test
    void saveChecksOnlyTheEntries() throws Exception {
        // Bill 4 passes here although its card is held on submit, which shows that save skips
        // every check but the entries.
        assertEquals("message Error 3: 分录不能为空\nresult failed [4]\nsave fa_dispatch 4 \n",
                Run.run("src/test/resources/dispatch.json", FaDispatchBillSaveValidator.class.getName(), "save", "fa_dispatch", "3", "4"));
    }
}
