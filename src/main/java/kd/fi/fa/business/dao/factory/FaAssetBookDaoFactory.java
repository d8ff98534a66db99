package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaBaseDao;

/**
 * Gives the access in use to the asset books (fa_assetbook).
 */
public class FaAssetBookDaoFactory {

    public static IFaBaseDao getInstance() {
        return FaBaseDaoFactory.getInstance("fa_assetbook");
    }
}
