/*
 * Contract for converting one worksheet cell into a field value on an import entity. Callers set
 * the logger, the shared collections and the workbook, sheet, row, cell and entity, then call
 * process(). An implementation may swap the entity, which is then read back through getEntity().
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.imp.MessageLogger;
import com.core.cbx.imp.excel.ExcelFieldInfo;
import com.core.cbx.imp.excel.ExcelRow;
import com.core.cbx.imp.exception.FieldConversionException;

import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public interface FieldConverter {
  /**
   * Throws FieldConversionException when the cell value cannot be resolved.
   */
  void process() throws FieldConversionException;

  void setMsgLogger(MessageLogger msgLogger);

  void setRefEntityMap(Map<String, DynamicEntity> refEntityMap);

  void setNotFoundRefKeyFields(List<ExcelFieldInfo> notFoundRefKeyFields);

  void setProxyEntityFields(List<ExcelFieldInfo> proxyEntityFields);

  void setWorkbook(Workbook workbook);

  void setSheet(Sheet sheet);

  void setRow(Row row);

  void setCell(Cell cell);

  void setEntity(DynamicEntity entity);

  DynamicEntity getEntity();

  void setCancelEntityMap(Map<DynamicEntity, DynamicEntity> cancelEntityMap);

  void setRefEntityFields(List<ExcelFieldInfo> refEntityFields);

  void setExcelRow(ExcelRow importExcelRow);
}
