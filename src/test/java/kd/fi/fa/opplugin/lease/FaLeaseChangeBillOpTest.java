/*
 * Checks the lease change bill's save, submit, audit, unaudit and delete operations on
 * lease-change.json. A backup contract is created on submit and kept in step on save. Audit writes
 * the change into the contract and rebuilds its rent settlements, and unaudit or delete undo this.
 * The output is compared after generated ids are replaced.
 */
package kd.fi.fa.opplugin.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.fa.opplugin.OperationRun;

class FaLeaseChangeBillOpTest {
    /**
     * Insert-then-delete of a t_fa_function_mutex row keyed by function and book. It appears where
     * an operation takes and releases the books' mutex, and in each expected output here both
     * statements come before the contract and bill writes.
     */
    private static final String LOCK = "sql insert into t_fa_function_mutex (ffunction, fbookid) values (?, ?) -> 1 row(s)\n"
            + "sql delete from t_fa_function_mutex where ffunction = ? and fbookid = ? -> 1 row(s)\n";

    /**
     * Generated ids, a 1 followed by six or more digits, become ID. Options such as
     * changeBakContract follow the bill ids as name=value with a JSON value.
     */
    private static String run(Class<?> plugin, String operation, String... args) throws Exception {
        return OperationRun.run("src/test/resources/lease-change.json", plugin, operation, "fa_lease_change_bill", args)
                .replaceAll("\\b1\\d{6,}\\b", "ID");
    }

    @Test
    void saveTakesTheChangedTermsOnlyForAnAuditedContractWithoutOtherOpenChanges() throws Exception {
        // Bills 3 and 4 fail their contract checks. Bill 2's backup contract 11 takes the rent of
        // 130 from the option, and bill 2 is saved with no field changes.
        assertEquals("message Error 3: 合同[HT-3]不是已审核且正常的合同，不能变更。\n"
                + "message Error 4: 合同[HT-1]存在未审核的变更单[BG-1]。\n"
                + "result failed [2]\n" + LOCK
                + "save fa_lease_contract 11  rent=120->130\nsave fa_lease_change_bill 2 \n",
                run(FaLeaseChangeBillSaveOp.class, "save", "2", "3", "4", "changeBakContract={\"rent\":130}"));
    }

    @Test
    void submitBacksTheContractUpAndKeepsPaidRentInTheNewPlan() throws Exception {
        // The output is checked by its start and end, because the writes in between are not fixed
        // here.
        String out = run(FaLeaseChangeBillSubmitOp.class, "submit", "1", "4", "changeBakContract={\"rent\":120}");
        // Bill 4 gets two messages and bill 1 passes. Bill 1's backup is a new copy of HT-1 with
        // isbak=true that points back to contract 1.
        assertTrue(out.startsWith("message Error 4: 变更单[BG-4]未选择变更事项。\n"
                + "message Error 4: 变更单[BG-4]的生效日期须在原合同的租赁期内。\nresult failed [1]\n" + LOCK
                + "save fa_lease_contract ID (new) id=ID number=HT-1 org=1 status=C bizstatus=A isbak=true oricontract=1"), out);
        // The backup's plan total rises from 600 to 660, and the change bill records the new
        // backup's id.
        assertTrue(out.endsWith("save fa_lease_contract ID  contractamount=600->660 payplanentryentity rows changed\n"
                + "save fa_lease_change_bill 1  billstatus=A->B changebakcontract=null->ID\n"), out);
        // ZL-510's February and March entries fall due before the change takes effect on 2026-03-10, so only April takes the new rent.
        out = run(FaLeaseChangeBillSubmitOp.class, "submit", "620", "changeBakContract={\"rent\":120}");
        assertTrue(out.contains("save fa_lease_contract ID  contractamount=400->420 payplanentryentity rows changed\n"), out);
    }

    @Test
    void auditPutsTheChangeIntoTheContractAndRentSettlementUnlessTheSumsDifferOrTheOrgHasNoLeaseInit() throws Exception {
        String out = run(FaLeaseChangeBillAuditOp.class, "audit", "2");
        // The rise in the plan total is 60, which matches the three new settlement rows at 120 if
        // each row goes up by 20 from the rent of 100.
        assertTrue(out.contains("save fa_lease_contract 2  rent=100->120 contractamount=600->660 payplanentryentity rows changed\n"), out);
        // Old settlement 3 is deleted before three monthly rows from 2027-01-01 are created. The
        // change bill then records its before and after contracts and an amortization date equal
        // to the first new settlement date.
        assertTrue(out.endsWith("delete fa_lease_rent_settle 3\n"
                + "save fa_lease_rent_settle ID (new) id=ID leasecontract=2 settledate=2027-01-01 rent=120\n"
                + "save fa_lease_rent_settle ID (new) id=ID leasecontract=2 settledate=2027-02-01 rent=120\n"
                + "save fa_lease_rent_settle ID (new) id=ID leasecontract=2 settledate=2027-03-01 rent=120\n"
                + "save fa_lease_change_bill 2  billstatus=B->C befcontract=null->ID aftcontract=null->ID amortizationdate=null->2027-01-01\n"), out);
        // HT-4 counts unpaid rent from its switch date, 2027-02-01, so two of the three new rows are due.
        out = run(FaLeaseChangeBillAuditOp.class, "audit", "5");
        // 360 is three rows of 120 and 240 is the two rows due from 2027-02-01. Because they
        // differ, the audit fails without a bill id and rolls back.
        assertTrue(out.startsWith("message Error null: 合同[HT-4]变更后，摊销与计息的累计租金(360)不等于未付租金之和(240)。\n"
                + "result failed []\n") && out.endsWith("rollback\n"), out);
        // An org with no lease initialisation stops the audit in the same way, with no bill id and
        // a rollback.
        assertEquals("message Error null: 合同[HT-5]对应的核算组织尚未进行租赁初始化，请先初始化。\nresult failed []\nrollback\n",
                run(FaLeaseChangeBillAuditOp.class, "audit", "8"));
    }

    @Test
    void unauditRestoresTheContractOfTheLastChangeOnly() throws Exception {
        // Bill 7 is refused because of the audited BG-6. Bill 6 clears its contract links,
        // restores contract 2 (rent 100->90, total 600->570, a drop of 30 or 10 per row over three
        // rows), deletes after-contract 22 and then before-contract 21, takes the mutex and
        // returns to status A.
        assertEquals("message Error 7: 存在生效日期不早于本单的已审核变更单[BG-6]，请先反审核该单。\n"
                + "result failed [6]\n"
                + "save fa_lease_change_bill 6  befcontract=21->null aftcontract=22->null amortizationdate=2026-12-01->null\n"
                + "save fa_lease_contract 2  rent=100->90 contractamount=600->570 payplanentryentity rows changed\n"
                + "delete fa_lease_contract 22\ndelete fa_lease_contract 21\n" + LOCK
                + "save fa_lease_change_bill 6  billstatus=C->A\n",
                run(FaLeaseChangeBillUnAuditOp.class, "unaudit", "6", "7"));
    }

    @Test
    void deleteTakesTheBackupAlongUnlessAnotherFunctionHoldsTheBooks() throws Exception {
        // Deleting bill 2 takes its backup contract 11 along, after the mutex insert and delete.
        assertEquals("result success [2]\n" + LOCK + "delete fa_lease_contract 11\ndelete fa_lease_change_bill 2\n",
                run(FaLeaseChangeBillDeleteOp.class, "delete", "2"));
        // When fa_new_depre holds the books the delete fails without a bill id and rolls back.
        assertEquals("message Error null: 账簿正在执行[fa_new_depre]，请稍后再试。\nresult failed []\nrollback\n",
                run(FaLeaseChangeBillDeleteOp.class, "delete", "3"));
    }
}
