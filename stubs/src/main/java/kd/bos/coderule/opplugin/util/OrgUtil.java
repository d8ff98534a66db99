/* Stand-in of the platform's OrgUtil (host platform, not rebuilt): the main organisation of a bill is its "org". */
package kd.bos.coderule.opplugin.util;

import kd.bos.dataentity.entity.DynamicObject;

public class OrgUtil {
    public static String getMainOrgId(DynamicObject bill) {
        return String.valueOf(bill.getLong("org_id"));
    }
}
