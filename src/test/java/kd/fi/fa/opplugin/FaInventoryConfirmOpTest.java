/*
 * Confirms inventory backlogs through FaInventoryConfirmOp on inventory.json. Each record is set
 * to its book quantity by the current user, dated today. A bill without entries stops the whole
 * confirm.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class FaInventoryConfirmOpTest {
    private static final String DATA = "src/test/resources/inventory.json";

    @Test
    void confirmCountsEachRecordAtItsBookQuantityByTheCurrentUser() throws Exception {
        // Today's date is formatted at run time to match the stored time. The quantity goes from 2
        // to 3, the difference from -1 to 0, the reason is cleared and the user becomes 7.
        assertEquals("result success [1]\nsave fa_inventory_record 1  inventoryquantity=2->3 inventorystate=B->A inventorytime=null->"
                + new SimpleDateFormat("yyyy-MM-dd").format(new Date())
                + " inventoryuser=null->7 reason=少一台->null difference=-1->0 inventoryway=A->D\n",
                Run.run(DATA, FaInventoryConfirmOp.class.getName(), "confirm", "fa_inventory_backlog", "1"));
    }

    @Test
    void aBillWithoutEntriesStopsTheWholeConfirm() throws Exception {
        // The message has id null, so bill 1 is not confirmed either.
        assertEquals("message Error null: 没有符合条件的盘点资产。\nresult failed []\n",
                Run.run(DATA, FaInventoryConfirmOp.class.getName(), "confirm", "fa_inventory_backlog", "1", "2"));
    }
}
