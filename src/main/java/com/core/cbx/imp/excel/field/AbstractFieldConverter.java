/*
 * Base class holding the context a converter works on: workbook, sheet, row, cell, the row's
 * entity and ExcelRow, plus collections shared across the import. The setters only store
 * references, so subclasses change the caller's refEntityMap, lists and cancelEntityMap directly.
 * The context has to be set before process() runs, because the helpers here read entity and cell
 * without null checks.
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.imp.MessageLogger;
import com.core.cbx.imp.excel.ExcelFieldInfo;
import com.core.cbx.imp.excel.ExcelRow;

import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;

public abstract class AbstractFieldConverter implements FieldConverter {
  private static final String DEBUG_MESSAGE = "DEBUG:[Cell %1$s%2$s]: %3$s";

  protected final CNTLogger logger = LogFactory.getLogger(getClass());

  protected MessageLogger msgLogger;
  /**
   * Keyed by the RefKey text of a row. DbKeyFieldConverter adds entries and EntityFieldConverter
   * reads them, so entries are visible across converters only when the same instance is passed to
   * each.
   */
  protected Map<String, DynamicEntity> refEntityMap;
  protected List<ExcelFieldInfo> notFoundRefKeyFields;
  protected List<ExcelFieldInfo> proxyEntityFields;

  protected Workbook workbook;
  protected Sheet sheet;
  protected Row row;
  protected Cell cell;
  protected DynamicEntity entity;
  protected ExcelRow excelRow;
  protected List<ExcelFieldInfo> refEntityFields;
  /**
   * Maps a row's own entity to the cancelled DB entity that DbKeyFieldConverter found for it.
   */
  protected Map<DynamicEntity, DynamicEntity> cancelEntityMap;

  @Override
  public void setMsgLogger(MessageLogger msgLogger) {
    this.msgLogger = msgLogger;
  }

  @Override
  public void setRefEntityMap(Map<String, DynamicEntity> refEntityMap) {
    this.refEntityMap = refEntityMap;
  }

  @Override
  public void setNotFoundRefKeyFields(List<ExcelFieldInfo> notFoundRefKeyFields) {
    this.notFoundRefKeyFields = notFoundRefKeyFields;
  }

  @Override
  public void setProxyEntityFields(List<ExcelFieldInfo> proxyEntityFields) {
    this.proxyEntityFields = proxyEntityFields;
  }

  @Override
  public void setEntity(DynamicEntity entity) {
    this.entity = entity;
  }

  @Override
  public void setWorkbook(Workbook workbook) {
    this.workbook = workbook;
  }

  @Override
  public void setSheet(Sheet sheet) {
    this.sheet = sheet;
  }

  @Override
  public void setRow(Row row) {
    this.row = row;
  }

  @Override
  public void setExcelRow(ExcelRow importExcelRow) {
    this.excelRow = importExcelRow;
  }

  @Override
  public void setCell(Cell cell) {
    this.cell = cell;
  }

  @Override
  public DynamicEntity getEntity() {
    return entity;
  }

  public Integer getRowAction() {
    // The action code is read from the _$import.rowAction entry of the entity, so the result is
    // null if that entry was never stored.
    return (Integer) entity.get("_$import.rowAction");
  }

  protected void debug(String message) {
    // Builds an Excel-style cell reference from zero-based indexes: column 1 and row 2 give
    // "DEBUG:[Cell B3]: message".
    logger.debug(String.format(DEBUG_MESSAGE,
        CellReference.convertNumToColString(cell.getColumnIndex()), cell.getRowIndex() + 1,
        message));
  }

  @Override
  public void setRefEntityFields(List<ExcelFieldInfo> refEntityFields) {
    this.refEntityFields = refEntityFields;
  }

  @Override
  public void setCancelEntityMap(Map<DynamicEntity, DynamicEntity> cancelEntityMap) {
    this.cancelEntityMap = cancelEntityMap;
  }
}
