package kd.fi.fa.business.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Asset organisations and the departments that use their assets.
 */
public class FaAssetUnitAndUseDeptUnits {

    /** Whether the org shares its assets with departments of any organisation (parameter departsharing). */
    public static boolean checkDepartSharingByOrgId(Long orgId) {
        return SystemParamHelper.getBooleanParam("departsharing", orgId, false);
    }

    /** The departments (admin orgs) delegated to the asset organisation. */
    public static List<Long> queryEnableDeptByOrg(Long orgId) {
        return QueryServiceHelper.query("bos_org_delegate", "adminorg", new QFilter[]{new QFilter("org", "=", orgId)})
                .stream().map(row -> row.getLong("adminorg")).collect(Collectors.toList());
    }
}
