/*
 * Deletes initial finance cards through FaInitFinDeleteOpPlugin on initfin-delete.json. Cards with
 * a started book, later business, a clear apply, lease changes or a non-initial origin are
 * refused. Card 11 passes and its related rows are removed.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class FaInitFinDeleteOpPluginTest {
    @Test
    void deleteRemovesTheInitialCardWithItsLaterVersionsRowsSumsAndTracking() throws Exception {
        // Before card 11 itself is deleted, its asset-card finentry row, its dynamic record and
        // its later finance cards 12 and 51 are removed. Its split-sum drops from 100 to 70, its
        // real card goes back to ADD, and the tc and bill-tracker rows are removed.
        assertEquals("message Error 21: 资产账簿已经启用，不允许删除。\n"
                + "message Error 31: 卡片在清理申请单中，不能操作\n"
                + "message Error 31: 选择的卡片存在后续业务，无法删除：QL-1\n"
                + "message Error 41: 初始化财务卡片存在后续业务，无法删除：资产移交单: K4\n"
                + "message Error 41: 卡片的上游租赁合同存在租赁变更单，不允许反审核。\n"
                + "message Error 51: 不是初始化财务卡片，不能在此删除。\n"
                + "result failed [11]\n"
                + "save fa_asset_card 1  finentry rows 2->1\n"
                + "delete fa_card_dynamic 1\n"
                + "delete fa_card_fin 12\n"
                + "delete fa_card_fin 51\n"
                + "save fa_depresplitsum 1  amount=100->70 entryentity rows 2->1\n"
                + "save fa_card_real 1  bizstatus=READY->ADD\n"
                + "sql delete from t_fa_card_fin_tc where ftid = ?; -> 1 row(s)\n"
                + "sql delete from t_botp_billtracker where ftbillid = ?; -> 1 row(s)\n"
                + "delete fa_card_fin 11\n",
                Run.run("src/test/resources/initfin-delete.json", FaInitFinDeleteOpPlugin.class.getName(), "delete", "fa_card_fin", "11", "21", "31", "41", "51"));
    }
}
