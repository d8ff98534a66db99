/* Stand-in of the platform's ConvertDataService (host platform, not rebuilt): finds the entity of a main table id among the store's entities. */
package kd.bos.botp;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.host.Store;

public class ConvertDataService {
    public TableDefine loadTableDefine(Long tableId) {
        for (String name : Store.entityNames()) {
            if (TableDefine.idOf(name, name) == tableId) {
                return TableDefine.of(name, name);
            }
        }
        return null;
    }

    public TableDefine loadTableDefine(String entityNumber, String entityKey) {
        return TableDefine.of(entityNumber, entityKey);
    }
}
