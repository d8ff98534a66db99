/*
 * Stand-in of the platform's BasedataEntityType (host platform, not rebuilt): a base data type.
 * Data files give no metadata, so its name and number properties are "name" and "number".
 */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return "name";
    }

    public String getNumberProperty() {
        return "number";
    }
}
