package kd.fi.fa.business.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Change bill helpers. A change bill's field entries name the changed field as "entity.property",
 * matching a change item (fa_change_item) by its topic and number.
 */
public class ChangeBillUtils {

    /** Whether the field is that of a change item preset by the system (issyspreset). */
    public static boolean isPresetField(String field) {
        String[] split = field.split("\\.");
        return QueryServiceHelper.exists("fa_change_item", new QFilter[]{new QFilter("topic", "=", split[0]),
                new QFilter("number", "=", split[1]), new QFilter("issyspreset", "=", Boolean.TRUE)});
    }
}
