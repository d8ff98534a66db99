/*
 * Lets the card calculations such as FinCardCalc read and write a card held in a DynamicObject,
 * passing each field name and value straight through to it.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A card held in a DynamicObject.
 */
public class DynamicObjectWrapper implements IObjWrapper {
    private final DynamicObject obj;

    public DynamicObjectWrapper(DynamicObject obj) {
        this.obj = obj;
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return obj.getBigDecimal(field);
    }

    @Override
    public void set(String field, Object value) {
        obj.set(field, value);
    }
}
