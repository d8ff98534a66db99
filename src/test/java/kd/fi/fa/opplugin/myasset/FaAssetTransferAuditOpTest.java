/*
 * Checks the asset transfer audit operation on transfer-audit.json. A passing audit builds a
 * numbered, audited department change bill from the transferred card and moves the card to its
 * receiver. A refused one rolls everything back. Generated ids and audit timestamps are masked
 * before comparison.
 */
package kd.fi.fa.opplugin.myasset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Run;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FaAssetTransferAuditOpTest {
    private static final String DATA = "src/test/resources/transfer-audit.json";

    /**
     * Every case audits a single transfer bill on fa_asset_transfer.
     */
    private static String audit(String id) throws Exception {
        return Run.run(DATA, FaAssetTransferAuditOp.class.getName(), "audit", "fa_asset_transfer", id);
    }

    @Test
    void auditBuildsANumberedChangeBillFromTheCardsAndHandsThemToTheReceiver() throws Exception {
        // The change bill takes BG-0001 after its code rule serial goes from 0 to 1. Card 2 is
        // then written twice, first to the receiver's department and person and then back from
        // TRANSFERING to READY, and only then does the transfer move from B to C.
        assertEquals("result success [1]\nsave bos_coderule 1  serial=0->1\n"
                + "save fa_change_dept ID (new) id=ID billno=BG-0001 billstatus=C org=1 changedate=2026-12-20 appliantid=9 auditor=7"
                + " changetype=733953285719123968 sourcetype=fa_asset_transfer voucherflag=A sourceid=1 creator=7 createtime=DAY auditdate=DAY"
                + " realentry rows 0->1 fieldentry rows 0->2\n"
                + "save fa_card_real 2  headusedept=2->3 headuseperson=8->9\n"
                + "save fa_card_real 2  bizstatus=TRANSFERING->READY\n"
                + "save fa_asset_transfer 1  billstatus=B->C\n",
                audit("1").replaceAll("\\b1\\d{6,}\\b", "ID").replaceAll("(createtime|auditdate)=\\S+", "$1=DAY"));
        // The change bill is found by its number because its id is generated. The check confirms
        // that its finance entry points at card 21 and that its field rows hold the before and
        // after values written to card 2.
        DynamicObject changeBill = BusinessDataServiceHelper.load("fa_change_dept", "realentry,fieldentry", new QFilter[]{new QFilter("billno", "=", "BG-0001")})[0];
        assertEquals("21 | fa_card_real.headusedept 2->3, fa_card_real.headuseperson 8->9",
                changeBill.getDynamicObjectCollection("realentry").get(0).getDynamicObjectCollection("finentry").get(0).getLong("fincard_id") + " | "
                + changeBill.getDynamicObjectCollection("fieldentry").stream().map(row -> row.getString("field") + " "
                        + row.getString("beforevalue") + "->" + row.getString("aftervalue")).collect(Collectors.joining(", ")));
    }

    @Test
    void laterBusinessOnACardOrADateAfterTheBookRefusesTheChangeBill() throws Exception {
        // Both refusals carry no bill id and roll back, so no change bill and no card write
        // survive.
        assertEquals("message Error null: 生成变更单时发生错误：卡片存在后续业务引用，不允许操作：QL-1\nresult failed []\nrollback\n", audit("2"));
        assertEquals("message Error null: 业务日期大于账簿结束期间,不允许操作\nresult failed []\nrollback\n", audit("3"));
    }
}
