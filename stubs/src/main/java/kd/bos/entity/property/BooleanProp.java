/* Stand-in of the platform's BooleanProp (host platform, not rebuilt): the property kind that instanceof checks and defaults need. */
package kd.bos.entity.property;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {
    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }
}
