package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaRealCardDao;
import kd.fi.fa.business.dao.impl.FaRealCardDaoOrmImpl;

/**
 * Gives the access in use to the real cards (fa_card_real) and to the asset cards (fa_asset_card).
 */
public class FaRealCardDaoFactory {

    public static IFaRealCardDao getInstance() {
        return new FaRealCardDaoOrmImpl("fa_card_real");
    }

    public static IFaRealCardDao getAssetCardInstance() {
        return new FaRealCardDaoOrmImpl("fa_asset_card");
    }
}
