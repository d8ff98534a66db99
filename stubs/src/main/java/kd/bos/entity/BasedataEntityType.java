/* Stand-in of the platform's BasedataEntityType (host platform, not rebuilt): a base data type. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
