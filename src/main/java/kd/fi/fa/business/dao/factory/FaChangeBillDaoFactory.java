package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaBaseDao;

/**
 * Gives the access in use to the change bills (fa_change_dept).
 */
public class FaChangeBillDaoFactory {

    public static IFaBaseDao getInstance() {
        return FaBaseDaoFactory.getInstance("fa_change_dept");
    }
}
