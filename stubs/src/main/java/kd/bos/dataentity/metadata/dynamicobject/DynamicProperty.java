/* Stand-in of the platform's DynamicProperty (host platform, not rebuilt): a plain text property; typed ones extend it. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private DynamicObjectType parent;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The caption shown to users; data files give none, so it is the property's name. */
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The value a new object holds before anything is set. */
    public Object getDefaultValue() {
        return "";
    }
}
