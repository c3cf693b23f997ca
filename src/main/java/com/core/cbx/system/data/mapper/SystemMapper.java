package com.core.cbx.system.data.mapper;

import org.apache.ibatis.annotations.Param;

/**
 * Statements on system tables (SystemMapper.xml beside it).
 */
public interface SystemMapper {
    /**
     * Deletes the records of the revisions of a document written to the reporting database.
     */
    public void deleteReportingTransaction(@Param("domainId") String domainId, @Param("module") String module,
            @Param("entityName") String entityName, @Param("id") String id);
}
