/* Stand-in of the platform's DateProp (host platform, not rebuilt): the property kind that instanceof checks and defaults need. */
package kd.bos.entity.property;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {
    @Override
    public Object getDefaultValue() {
        return null;
    }
}
