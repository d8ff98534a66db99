/* Stand-in of the platform's DecimalProp (host platform, not rebuilt): the property kind that instanceof checks and defaults need. */
package kd.bos.entity.property;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    @Override
    public Object getDefaultValue() {
        return java.math.BigDecimal.ZERO;
    }
}
