package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.impl.FaFinCardDaoOrmImpl;

/**
 * Gives the financial card access in use.
 */
public class FaFinCardDaoFactory {
    private static final IFaFinCardDao INSTANCE = new FaFinCardDaoOrmImpl();

    public static IFaFinCardDao getInstance() {
        return INSTANCE;
    }
}
