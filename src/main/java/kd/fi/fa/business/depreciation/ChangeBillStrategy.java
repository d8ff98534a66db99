package kd.fi.fa.business.depreciation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * How change bills bear on depreciation.
 */
public class ChangeBillStrategy {
    private static final Set<String> DEPRE_FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "fa_card_fin.originalval", "fa_card_fin.preusingamount", "fa_card_fin.depremethod",
            "fa_card_fin.preresidualval", "fa_card_real.realaccountdate", "fa_card_real.usestatus")));

    /** The change items ("entity.property") whose change alters the depreciation of a card. */
    public static Set<String> getDepreFieldSet() {
        return DEPRE_FIELDS;
    }
}
