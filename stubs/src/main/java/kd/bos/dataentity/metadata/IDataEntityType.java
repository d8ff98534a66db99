/* Stand-in of the platform's IDataEntityType (host platform, not rebuilt): a named entity type with its properties. */
package kd.bos.dataentity.metadata;

import java.util.List;

public interface IDataEntityType {
    String getName();

    List<IDataEntityProperty> getProperties();
}
