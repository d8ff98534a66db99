/*
 * Runs two lease-contract month-close checks on closecheck.json for one org, with period 202612
 * and date 2026-12-31. Each returns a message, a result, and on failure a view of the listed
 * contracts.
 */
package kd.fi.fa.opplugin.MonthClose;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class LeaseContractCloseCheckTest {
    private static String check(Class<?> check, String org) throws Exception {
        // The arguments are the check class name, the org, the period and the date.
        return Run.run("src/test/resources/closecheck.json", check.getName(), org, "202612", "2026-12-31");
    }

    @Test
    void unauditedSingleAssetAndNewCardContractsBlockThePushCheck() throws Exception {
        // Contracts 1, 2 and 3 lack audited finance cards, and the view line carries the id filter
        // as JSON.
        assertEquals("message 存在3张合同还未生成审核财务卡片。\nresult failed\n"
                + "view fa_lease_contract {\"property\":\"id\",\"cp\":\"in\",\"value\":[1,2,3],\"nests\":[]}\n",
                check(LeaseContractPushCardCheck.class, "1"));
    }

    @Test
    void pushCheckPassesWhenLeaseInitStartsAfterThePeriod() throws Exception {
        // For org 2 the lease initialization starts after the period, so no contract is counted.
        assertEquals("message 合同全部下推完成。\nresult success\n", check(LeaseContractPushCardCheck.class, "2"));
    }

    @Test
    void unsettledContractsInForceBlockTheRentCheck() throws Exception {
        // Contracts 1 and 3 in force are not settled, while org 3 has none.
        assertEquals("message 存在2张未计息的合同。\nresult failed\n"
                + "view fa_lease_contract {\"property\":\"id\",\"cp\":\"in\",\"value\":[1,3],\"nests\":[]}\n",
                check(LeaseContractRentSettleCheck.class, "1"));
        assertEquals("message 不存在未计息的合同。\nresult success\n", check(LeaseContractRentSettleCheck.class, "3"));
    }
}
