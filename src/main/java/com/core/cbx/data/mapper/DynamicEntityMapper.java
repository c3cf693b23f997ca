/*
 * Declares the MyBatis statements that read and write dynamic entities. Each annotated method
 * names a static method of DynamicEntityProvider, which builds the SQL at call time from the
 * arguments. MyBatis then binds the #{...} placeholders in that SQL against the same arguments.
 * Entity writes come as product-table and custom-table pairs. Many-to-many links live in a refer
 * table whose table and column names are passed in as strings.
 */
package com.core.cbx.data.mapper;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.provider.DynamicEntityProvider;
import com.core.cbx.data.search.Criterion;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Arg;
import org.apache.ibatis.annotations.ConstructorArgs;
import org.apache.ibatis.annotations.DeleteProvider;
import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.UpdateProvider;

public interface DynamicEntityMapper {

    /**
     * The column list comes from the entity's definition and its current values, and fields whose
     * value is null are left out of the statement.
     */
    @InsertProvider(type = DynamicEntityProvider.class, method = "getInsertProductFieldsSQL")
    public void insertProductFields(DynamicEntity entity);

    @InsertProvider(type = DynamicEntityProvider.class, method = "getInsertCustomFieldsSQL")
    public void insertCustomFields(DynamicEntity entity);

    @InsertProvider(type = DynamicEntityProvider.class, method = "getInsertMany2ManyChildrenIdsSQL")
    public void insertMany2ManyFields(
            @Param("referTable") String table,
            @Param("keyColumn") String keyColumn,
            @Param("keyColumnFieldType") String keyColumnFieldType,
            @Param("keyColumnValue") String keyColumnValue,
            @Param("lookupColumn") String lookupColumn,
            @Param("lookupColumnFieldType") String lookupColumnFieldType,
            @Param("lookupColumnValue") String lookupColumnValue);


    @UpdateProvider(type = DynamicEntityProvider.class, method = "getUpdateProductFieldsSQL")
    public void updateProductFields(DynamicEntity entity);

    @UpdateProvider(type = DynamicEntityProvider.class, method = "getUpdateCustomFieldsSQL")
    public void updateCustomFields(DynamicEntity entity);


    @DeleteProvider(type = DynamicEntityProvider.class, method = "getDeleteProductFieldsSQL")
    public void deleteProductFields(DynamicEntity entity);

    @DeleteProvider(type = DynamicEntityProvider.class, method = "getDeleteCustomFieldsSQL")
    public void deleteCustomFields(DynamicEntity entity);

    /**
     * Arguments reach the provider by name, not position, so their order need not follow
     * insertMany2ManyFields. A row is deleted only when both its key and lookup columns match.
     */
    @DeleteProvider(type = DynamicEntityProvider.class, method = "getDeleteMany2ManyChildrenIdsSQL")
    public void deleteMany2ManyFields(
            @Param("referTable") String table,
            @Param("keyColumn") String keyColumn,
            @Param("lookupColumn") String lookupColumn,
            @Param("keyColumnValue") String keyColumnValue,
            @Param("lookupColumnValue") String lookupColumnValue);


    /**
     * The SQL is whatever the criterion renders. Each row's entityName and entityVersion columns
     * feed the DynamicEntity constructor, so the query must select both.
     */
    @SelectProvider(type = DynamicEntityProvider.class, method = "getSQLByCriterion")
    @ConstructorArgs({@Arg(column = "entityName", javaType = String.class),
            @Arg(column = "entityVersion", javaType = Integer.class)})
    public DynamicEntity getEntityByCriterion(@Param("criterion") Criterion criterion);

    @SelectProvider(type = DynamicEntityProvider.class, method = "getSQLByCriterion")
    @ConstructorArgs({@Arg(column = "entityName", javaType = String.class),
            @Arg(column = "entityVersion", javaType = Integer.class)})
    public List<DynamicEntity> findEntitesByCriterion(@Param("criterion") Criterion criterion);


    /**
     * Returns the lookup column of each refer-table row whose key column equals parentId.
     */
    @SelectProvider(type = DynamicEntityProvider.class, method = "getMany2ManyChildrenIdsSQL")
    public List<String> getMany2ManyChildrenIds(
            @Param("referTable") String table,
            @Param("keyColumn") String keyColumn,
            @Param("lookupColumn") String lookupColumn,
            @Param("parentId") String parentId
    );

    /**
     * The query selects the id FOR UPDATE only when both id and revision match. On a match it
     * locks the row and returns the id; otherwise no row comes back and the result is null.
     */
    @SelectProvider(type = DynamicEntityProvider.class, method = "getLockEntitySQL")
    public String lockEntity(
            @Param("entityName") String entityName,
            @Param("id") String id,
            @Param("revision") String revision
    );

    public void execInsert(@Param("sql") String sql);

    public void execDelete(@Param("sql") String sql);

    public void execInsert(Map params);

    public void execDelete(Map params);

    public void batchInsert(Map params);


    /**
     * Returns the id of the module's main entity that owns the row with this id, found by joining
     * down the id field's path.
     */
    @SelectProvider(type = DynamicEntityProvider.class, method = "getMainEntityIdSQL")
    public String getMainEntityId(
            @Param("entityName") String entityName,
            @Param("id") String id);


}
