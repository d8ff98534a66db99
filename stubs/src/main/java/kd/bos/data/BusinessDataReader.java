/* Stand-in of the platform's BusinessDataReader (host platform, not rebuilt): references of stand-in objects load when read, so there is nothing to fill. */
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataReader {
    public static void loadRefence(Object[] objs, IDataEntityType type) {
    }
}
