package kd.fi.fa.business.dao;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Access to the records of one entity.
 */
public interface IFaBaseDao {

    /** The record with the primary key. */
    DynamicObject queryOne(Object pk);

    /** The record with the primary key, with the selected fields. */
    DynamicObject queryOne(String selectFields, Object pk);
}
