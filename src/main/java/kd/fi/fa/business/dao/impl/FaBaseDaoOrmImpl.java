/*
 * Binds record access to one entity name, fixed at construction, and passes each call to the
 * platform's query or load helpers under that name; a single filter is turned into an array first.
 * FaRealCardDaoOrmImpl extends this class and reuses both the entity name and selectFieldsOrAll.
 */
package kd.fi.fa.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.dao.IFaBaseDao;

/**
 * The records of one entity through the entity store.
 */
public class FaBaseDaoOrmImpl implements IFaBaseDao {
    protected final String entityName;

    public FaBaseDaoOrmImpl(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public DynamicObject getEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    @Override
    public boolean isExist(QFilter filter) {
        return QueryServiceHelper.exists(entityName, filter.toArray());
    }

    @Override
    public DynamicObject queryOne(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    @Override
    public DynamicObject[] query(QFilter[] filters) {
        // A null selection makes selectFieldsOrAll list every field of the entity, so these
        // records come back complete.
        return BusinessDataServiceHelper.load(entityName, selectFieldsOrAll(entityName, null), filters);
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter filter) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filter.toArray());
    }

    @Override
    public DynamicObject queryOne(String selectFields, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName, selectFields);
    }

    /** The selected fields, or all fields of the entity when none are given. */
    public static String selectFieldsOrAll(String entityName, String selectFields) {
        // The names come from the entity's metadata and are joined with commas, the form the load
        // helpers take; an empty string is not null and is passed through unchanged.
        return selectFields != null ? selectFields
                : String.join(",", EntityMetadataCache.getDataEntityType(entityName).getAllFields().keySet());
    }
}
