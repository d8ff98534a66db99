/* Stand-in of the platform's EntityMetadataCache (host platform, not rebuilt): entity types come from the store's shapes. */
package kd.bos.entity;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.host.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Store.type(entityNumber);
    }

    public static TableDefine loadTableDefine(String entityNumber, String entryKey) {
        return TableDefine.of(entityNumber, entryKey);
    }
}
