package kd.fi.fa.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Access to the records of one entity.
 */
public interface IFaBaseDao {

    /** A new, unsaved record of the entity. */
    DynamicObject getEmptyDynamicObject();

    /** Whether a record meets the filter. */
    boolean isExist(QFilter filter);

    /** The record with the primary key. */
    DynamicObject queryOne(Object pk);

    /** The records that meet all the filters. */
    DynamicObject[] query(QFilter[] filters);

    /** The records that meet the filter, with the selected fields. */
    DynamicObject[] query(String selectFields, QFilter filter);

    /** The record with the primary key, with the selected fields. */
    DynamicObject queryOne(String selectFields, Object pk);
}
