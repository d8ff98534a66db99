/* Stand-in of the platform's IRefrencedataProvider (host platform, not rebuilt): fills the referenced base data of objects. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {
    void fillReferenceData(Object[] objs, IDataEntityType type);
}
