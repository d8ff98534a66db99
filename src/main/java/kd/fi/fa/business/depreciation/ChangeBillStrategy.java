package kd.fi.fa.business.depreciation;

import java.util.Set;

import kd.fi.fa.business.constants.FaChangeItem;

/**
 * How change bills bear on depreciation.
 */
public class ChangeBillStrategy {

    /** The change items ("entity.property") whose change alters the depreciation of a card. */
    public static Set<String> getDepreFieldSet() {
        return FaChangeItem.SYS_INIT_DEPRE_ITEM;
    }
}
