package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaBaseDao;

/**
 * Gives the access in use to the real cards (fa_card_real).
 */
public class FaRealCardDaoFactory {

    public static IFaBaseDao getInstance() {
        return FaBaseDaoFactory.getInstance("fa_card_real");
    }
}
