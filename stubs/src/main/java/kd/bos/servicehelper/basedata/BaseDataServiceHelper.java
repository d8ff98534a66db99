/*
 * Stand-in of the platform's base data service (host platform, not rebuilt). Base data here is not
 * shared or assigned between organisations: an organisation sees the rows it created.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
