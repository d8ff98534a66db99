/* Stand-in of the platform's IDataEntityBase (host platform, not rebuilt). */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IDataEntityBase {
    IDataEntityType getDataEntityType();

    Object getPkValue();
}
