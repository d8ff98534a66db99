package kd.fi.fa.business.utils;

import com.google.gson.Gson;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.model.CompFieldsValuesPo;

/**
 * Writes and reads the comparison field values (compfieldsv) kept on bill entries, as JSON.
 */
public class CompFieldsValuesUtils {
    private static final Gson GSON = new Gson();

    /** The S1 values of the financial card: original value, impairment and pre-residual value. */
    public static String genCompfieldsvStyleS1(DynamicObject finCard) {
        return GSON.toJson(new CompFieldsValuesPo("S1", finCard.getBigDecimal("originalval"),
                finCard.getBigDecimal("decval"), finCard.getBigDecimal("preresidualval")));
    }

    /** The values kept in compfieldsv, or null when none are kept. */
    public static CompFieldsValuesPo convert(String compfieldsv) {
        return compfieldsv == null || compfieldsv.isEmpty() ? null : GSON.fromJson(compfieldsv, CompFieldsValuesPo.class);
    }
}
