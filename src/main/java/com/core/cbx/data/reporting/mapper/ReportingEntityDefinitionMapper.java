package com.core.cbx.data.reporting.mapper;

import com.core.cbx.data.reporting.entity.ReportingEntityDefinition;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * The reporting definitions of a module of a domain (ReportingEntityDefinitionMapper.xml beside it).
 */
public interface ReportingEntityDefinitionMapper {
    /**
     * The tables of parents come before those of their children.
     */
    public List<ReportingEntityDefinition> getReportingEntityDefinitions(@Param("domainId") String domainId,
            @Param("module") String module);
}
