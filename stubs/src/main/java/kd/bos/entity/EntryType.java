/* Stand-in of the platform's EntryType (host platform, not rebuilt): the row type of an entry; its caption is its name. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {
    public EntryType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }
}
