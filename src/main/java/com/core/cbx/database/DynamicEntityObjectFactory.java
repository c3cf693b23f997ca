/*
 * Lets MyBatis build results of the DynamicEntity interface by constructing DynamicEntityImp;
 * every other type goes to the default factory.
 */
package com.core.cbx.database;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;

import java.util.List;

import org.apache.ibatis.reflection.factory.DefaultObjectFactory;

/**
 * Lets MyBatis build DynamicEntity results, through the (entityName, entityVersion) constructor
 * of DynamicEntityImp.
 */
public class DynamicEntityObjectFactory extends DefaultObjectFactory {
    private static final long serialVersionUID = 1L;

    @Override
    public <T> T create(Class<T> type, List<Class<?>> constructorArgTypes, List<Object> constructorArgs) {
        if (type == DynamicEntity.class) {
            // The mapping must pass the entity name (a String) and the version (an Integer) as the
            // first two constructor arguments; other types or fewer arguments fail here.
            return type.cast(new DynamicEntityImp((String) constructorArgs.get(0), (Integer) constructorArgs.get(1)));
        }
        return super.create(type, constructorArgTypes, constructorArgs);
    }
}
