/* Stand-in of the platform's DynamicObjectType (host platform, not rebuilt): the ordered properties of an entity or entry. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<IDataEntityProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    /** Property names are matched ignoring case, as the platform does. */
    public DynamicProperty getProperty(String name) {
        DynamicProperty property = properties.get(name);
        if (property == null && name != null) {
            property = properties.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        }
        return property;
    }

    public void registerSimpleProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName(), property);
    }
}
