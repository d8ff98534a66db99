package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Business-control isolation records of physical cards: a row of t_fa_card_bizctr says that the
 * bill (fsourceid, fsourceentity) holds the card with master id fmasterid.
 */
public class FaBizCtrUtils {

    /**
     * Moves control of the cards from each source bill to the target bill. A source of id 0 holds
     * nothing, and a target of id 0 releases the cards.
     */
    public static void batchUpdateBizCtrForBill(Set<Long> masterIds, List<FaBizCtrSource> fromSources, Long toSourceId, String toSourceEntityName) {
        List<Object[]> releases = new ArrayList<>();
        List<Object[]> claims = new ArrayList<>();
        for (Long masterId : masterIds) {
            for (FaBizCtrSource from : fromSources) {
                if (from.getSourceId() != 0L) {
                    releases.add(new Object[]{masterId, from.getSourceId(), from.getSourceEntityName()});
                }
            }
            if (toSourceId != 0L) {
                claims.add(new Object[]{masterId, toSourceId, toSourceEntityName});
            }
        }
        DBRoute route = DBRoute.of("fa");
        if (!releases.isEmpty()) {
            DB.executeBatch(route, "delete from t_fa_card_bizctr where fmasterid = ? and fsourceid = ? and fsourceentity = ?", releases);
        }
        if (!claims.isEmpty()) {
            DB.executeBatch(route, "insert into t_fa_card_bizctr (fmasterid, fsourceid, fsourceentity) values (?, ?, ?)", claims);
        }
    }
}
