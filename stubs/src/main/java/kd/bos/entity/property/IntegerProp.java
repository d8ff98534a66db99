/* Stand-in of the platform's IntegerProp (host platform, not rebuilt): the property kind that instanceof checks and defaults need. */
package kd.bos.entity.property;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {
    @Override
    public Object getDefaultValue() {
        return 0;
    }
}
