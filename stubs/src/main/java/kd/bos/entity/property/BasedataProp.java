/* Stand-in of the platform's BasedataProp (host platform, not rebuilt): the property kind that instanceof checks and defaults need. */
package kd.bos.entity.property;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }
}
