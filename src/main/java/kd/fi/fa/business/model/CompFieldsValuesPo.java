package kd.fi.fa.business.model;

import java.math.BigDecimal;

/**
 * Card values kept on a bill entry when the bill is submitted, so that later changes to the card
 * can be found. The style names which values are kept; S1 keeps the original value, the
 * impairment and the pre-residual value of the financial card.
 */
public class CompFieldsValuesPo {
    private String style;
    private BigDecimal originalval;
    private BigDecimal decval;
    private BigDecimal preresidualval;

    public CompFieldsValuesPo(String style, BigDecimal originalval, BigDecimal decval, BigDecimal preresidualval) {
        this.style = style;
        this.originalval = originalval;
        this.decval = decval;
        this.preresidualval = preresidualval;
    }

    public String getStyle() {
        return style;
    }

    public BigDecimal getOriginalval() {
        return originalval;
    }

    public BigDecimal getDecval() {
        return decval;
    }

    public BigDecimal getPreresidualval() {
        return preresidualval;
    }
}
