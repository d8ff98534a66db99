package kd.fi.fa.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Access to the records of one entity.
 */
public interface IFaBaseDao {

    /** The record with the primary key. */
    DynamicObject queryOne(Object pk);

    /** The records that meet the filter, with the selected fields. */
    DynamicObject[] query(String selectFields, QFilter filter);

    /** The record with the primary key, with the selected fields. */
    DynamicObject queryOne(String selectFields, Object pk);
}
