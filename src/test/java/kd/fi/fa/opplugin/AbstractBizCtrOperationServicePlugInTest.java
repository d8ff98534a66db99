/*
 * Runs the card-occupation operation plugin through Run.run on bizctr.json and compares the whole
 * transcript it returns: messages, the result line with the ids that passed, each SQL statement
 * with its row count, and each save or delete. Save releases the stored claims in t_fa_card_bizctr
 * and then writes new ones. Delete only releases and unaudit only claims. Auditing a bill type
 * with no card-field mapping fails for the whole operation.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class AbstractBizCtrOperationServicePlugInTest {
    /**
     * Each expected statement reports one affected row, so two DELETE lines mean two claim rows
     * are released.
     */
    private static final String DELETE = "sql delete from t_fa_card_bizctr where fmasterid = ? and fsourceid = ? and fsourceentity = ? -> 1 row(s)\n";
    private static final String INSERT = "sql insert into t_fa_card_bizctr (fmasterid, fsourceid, fsourceentity) values (?, ?, ?) -> 1 row(s)\n";

    private static String run(String operation, String entity, String id) throws Exception {
        return Run.run("src/test/resources/bizctr.json", AbstractBizCtrOperationServicePlugIn.class.getName(), operation, entity, id);
    }

    @Test
    void saveReleasesTheStoredCardsThenClaimsTheNewOnes() throws Exception {
        // Both deletes come before both inserts, so stored claims are dropped before the new ones
        // are written.
        assertEquals("result success [5]\n" + DELETE + DELETE + INSERT + INSERT + "save fa_clearapply 5 \n", run("save", "fa_clearapply", "5"));
    }

    @Test
    void deleteReleasesAndUnauditClaims() throws Exception {
        assertEquals("result success [5]\n" + DELETE + DELETE + "delete fa_clearapply 5\n", run("delete", "fa_clearapply", "5"));
        assertEquals("result success [5]\n" + INSERT + INSERT + "save fa_clearapply 5 \n", run("unaudit", "fa_clearapply", "5"));
    }

    @Test
    void controlledBillWithoutCardFieldMappingIsRefused() throws Exception {
        // A message with id null belongs to the whole operation, so no id passes and the
        // transcript ends with a rollback.
        assertEquals("message Error null: 单据标识[fa_transferbill]没有配置单据元数据实物基础资料对应关系\nresult failed []\nrollback\n",
                run("audit", "fa_transferbill", "6"));
    }
}
