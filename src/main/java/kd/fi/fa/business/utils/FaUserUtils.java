package kd.fi.fa.business.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * The departments and organisations of a user (bos_user, its departments in entryentity.dpt).
 */
public class FaUserUtils {
    /** Duty code of an asset organisation. */
    private static final String ASSET_DUTY = "09";

    /** The user's main (not part-time) department, with its id; null when the user has none. */
    public static DynamicObject getAdminOrgByUser(DynamicObject user) {
        return QueryServiceHelper.queryOne("bos_user", "entryentity.dpt id", new QFilter[]{new QFilter("id", "=", user.getPkValue()),
                new QFilter("entryentity.ispartjob", "=", false), new QFilter("entryentity.dpt", "is not null", null)});
    }

    /** The first asset organisation any of the user's departments is delegated to; null when there is none. */
    public static DynamicObject getAssetOrgByUser(DynamicObject user) {
        List<Long> depts = QueryServiceHelper.query("bos_user", "entryentity.dpt dpt", new QFilter[]{new QFilter("id", "=", user.getPkValue())})
                .stream().map(row -> row.getLong("dpt")).filter(id -> id != 0L).collect(Collectors.toList());
        List<Long> assetOrgs = OrgUnitServiceHelper.filterOrgDuty(OrgUnitServiceHelper.getAdminOrgRelation(depts, false), ASSET_DUTY);
        return assetOrgs.isEmpty() ? null : BusinessDataServiceHelper.loadSingleFromCache(assetOrgs.get(0), "bos_org");
    }
}
