/*
 * MyBatis mapper for the serialization table, bound to a connection by DaoFactory.getMapper. The
 * @Param names are the placeholder names its mapped statements use, so renaming one breaks the
 * binding to its SQL.
 */
package com.core.cbx.data.serializer.mapper;

import com.core.cbx.data.serializer.entity.SerializedEntity;

import org.apache.ibatis.annotations.Param;

public interface SerializationMapper {
    public SerializedEntity getSerializedEntity(@Param("targetEntity") String targetEntity, @Param("targetId") String targetId);

    public void createSerializedEntity(SerializedEntity serializedEntity);

    public void updateSerializedEntity(SerializedEntity serializedEntity);

    public void deleteSerializedEntity(@Param("targetEntity") String targetEntity, @Param("targetId") String targetId);

    public void deleteSerializedEntityById(@Param("id") String id);

	public void deleteSerializedEntityByDaysBefore(
			@Param("cleanUpSerializedEntityDaysBefore") long cleanUpSerializedEntityDaysBefore);
}
