/* Stand-in of the platform's DataEntityBase (host platform, not rebuilt). */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase implements IDataEntityBase {
}
