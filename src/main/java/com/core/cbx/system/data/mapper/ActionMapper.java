package com.core.cbx.system.data.mapper;

/**
 * The namespace of the statements that actions and the import run by id through
 * DynamicEntityModel.findByQuery (ActionMapper.xml beside it).
 */
public interface ActionMapper {
}
