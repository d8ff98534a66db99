package kd.fi.fa.business.calc;

import java.math.BigDecimal;

/**
 * The values of a card, whatever holds them, as the card calculations read and write them.
 */
public interface IObjWrapper {

    BigDecimal getBigDecimal(String field);

    void set(String field, Object value);
}
