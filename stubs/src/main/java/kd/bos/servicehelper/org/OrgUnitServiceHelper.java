/*
 * Stand-in of the platform's OrgUnitServiceHelper (host platform, not rebuilt): the org structure
 * from the store. A "bos_org_delegate" row (adminorg, org) delegates an admin org (department) to
 * a business unit, and bos_org.orgduty lists an org's duty codes, comma-separated.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {

    /** The business units the admin orgs are delegated to, after the admin orgs themselves when includeSelf. */
    public static List<Long> getAdminOrgRelation(List<Long> adminOrgIds, boolean includeSelf) {
        List<Long> orgs = includeSelf ? new ArrayList<>(adminOrgIds) : new ArrayList<>();
        for (Map<String, Object> row : Store.select("bos_org_delegate", new String[]{"org"}, new QFilter[]{new QFilter("adminorg", "in", adminOrgIds)})) {
            Long org = ((Number) row.get("org")).longValue();
            if (!orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return orgs;
    }

    /** The orgs, in their order, that have the duty. */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String dutyCode) {
        List<Long> result = new ArrayList<>();
        for (Long orgId : orgIds) {
            Object duties = Store.select("bos_org", new String[]{"orgduty"}, new QFilter[]{new QFilter("id", "=", orgId)})
                    .stream().map(row -> row.get("orgduty")).findFirst().orElse(null);
            if (duties != null && Arrays.asList(duties.toString().split(",")).contains(dutyCode)) {
                result.add(orgId);
            }
        }
        return result;
    }
}
