package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaBaseDao;
import kd.fi.fa.business.dao.impl.FaBaseDaoOrmImpl;

/**
 * Gives the access in use to the records of an entity.
 */
public class FaBaseDaoFactory {

    public static IFaBaseDao getInstance(String entityName) {
        return new FaBaseDaoOrmImpl(entityName);
    }
}
