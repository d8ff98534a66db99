/* Stand-in of the platform's IDataEntityProperty (host platform, not rebuilt): a named property of an entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
