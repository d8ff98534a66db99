package kd.fi.fa.business.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Change items (fa_change_item, "entity.property") of the change bills.
 */
public class FaChangeItem {
    /** The preset change items whose change alters the depreciation of a card. */
    public static final Set<String> SYS_INIT_DEPRE_ITEM = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "fa_card_fin.originalval", "fa_card_fin.preusingamount", "fa_card_fin.depremethod",
            "fa_card_fin.preresidualval", "fa_card_real.realaccountdate", "fa_card_real.usestatus")));
}
