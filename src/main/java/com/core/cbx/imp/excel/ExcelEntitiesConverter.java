/*
 * Turns the tables of a workbook's raw-data sheet into DynamicEntity objects, one entity per data
 * row that carries an action code. For each table, the entity type is taken from a cell above the
 * table, and the header row maps each column to a field id. Each cell is passed to a field
 * converter, and all converters share this instance's reference lists and maps. References that
 * cannot be resolved while reading are recorded and resolved only after every table has been read.
 * convert returns just the main entities, sorted by the dependencies recorded along the way, and
 * reports problems through msgLogger instead of throwing.
 */
package com.core.cbx.imp.excel;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.imp.AbstractImportFileEntitiesConverter;
import com.core.cbx.imp.DependencyResolver;
import com.core.cbx.imp.ImportConstants;
import com.core.cbx.imp.ImportTaskTimer;
import com.core.cbx.imp.excel.field.FieldConverter;
import com.core.cbx.imp.exception.ConversionException;
import com.core.cbx.imp.exception.FieldConversionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFTable;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelEntitiesConverter extends AbstractImportFileEntitiesConverter {
	/**
	 * The sheet name is tried with a "_" plus module suffix first, then without a suffix.
	 */
	private static final String WORKSHEET_RAW_DATA = "RAW_DATA";
	/**
	 * Row action codes are read from the table's first column and compared case-insensitively, so
	 * "al" also means add-with-lookup.
	 */
	private static final String ROW_ACTION_CODE_ADD = "A";
	private static final String ROW_ACTION_CODE_ADD_WITH_LOOKUP = "AL";
	private static final String ROW_ACTION_CODE_UPDATE = "U";
	private static final String ROW_ACTION_CODE_DELETE = "D";
	
	/**
	 * Arguments are column letters, the 1-based row and the message, giving for example
	 * "ERROR:[Cell C5]: ...".
	 */
	private static final String ERROR_MESSAGE = "ERROR:[Cell %1$s%2$s]: %3$s";
	
	private final CNTLogger logger = LogFactory.getLogger(getClass());
	/**
	 * Reference entities keyed by their reference key text. It is handed to every field converter
	 * and read by both passes that run after all rows.
	 */
	private final Map<String, DynamicEntity> refEntityMap = new HashMap<String, DynamicEntity>();
	/**
	 * References recorded by field converters during reading; assignBackNotFoundRefKeyFields
	 * resolves them against refEntityMap once every row is read.
	 */
	private final List<ExcelFieldInfo> notFoundRefKeyFields = new ArrayList<ExcelFieldInfo>();
	/**
	 * Passed to field converters and to findChildEntity when a "_RefKey" reference is resolved.
	 */
	private final List<ExcelFieldInfo> proxyEntityFields = new ArrayList<ExcelFieldInfo>();
	/**
	 * Collects dependencies between entities; its comparator orders the main entities returned by
	 * convert.
	 */
	private final DependencyResolver depResolver = new DependencyResolver();
	/**
	 * Reference fields that replaceCancelEntities may repoint to a cancel entity after reading.
	 */
	private final List<ExcelFieldInfo> refEntityFields = new ArrayList<ExcelFieldInfo>();

	@Override
	public List<DynamicEntity> convert(File srcFile, String module) {
		List<DynamicEntity> mainEntities = new ArrayList<DynamicEntity>();
		
		try {
			List<DynamicEntity> excelEntities = extractEntities(srcFile, module);
			
			for(DynamicEntity entity : excelEntities) {
				if(EntityDefManager.isMainEntity(entity.getEntityName())) {
					mainEntities.add(entity);
				}
			}
			
			// Sorting happens after extractEntities has run assignBackNotFoundRefKeyFields, so the
			// dependencies added there affect the order.
			Collections.sort(mainEntities, depResolver.getEntityComparator());
			
		} catch(ConversionException ex) {
			msgLogger.error(ex.getMessage(), ex.getCause());
		}
		
		logger.debug("-------- Result ---------");
		logger.debug(msgLogger.getMessage());
		logger.debug("msgLogger.hasError()=" + msgLogger.hasError());
		
		return mainEntities;
	}
	
	private List<DynamicEntity> extractEntities(File file, String module) throws ConversionException {
		List<DynamicEntity> list = new ArrayList<DynamicEntity>();
		
	    InputStream inp = null;
		try {
			inp = new FileInputStream(file);

			// The file must be an .xlsx workbook, because tables and pictures are read through the
			// XSSF classes.
			Workbook wb = WorkbookFactory.create(inp);
			XSSFWorkbook xssfWorkBook = (XSSFWorkbook) wb;
			PictureRetriever pictureRetriever = new PictureRetriever(xssfWorkBook);
			
			XSSFSheet xssfSheet = getRawSheet(xssfWorkBook, module);
			
			List<XSSFTable> tables = xssfSheet.getTables();
			for (XSSFTable table : tables) {
				ImportTaskTimer.getInstance().check();
				
				String tableName = table.getName();
				logger.debug("tableName=" + tableName);
				
				CellReference start = table.getStartCellReference();
				CellReference end = table.getEndCellReference();
				
				EntityDefinition entityDef = getEntityDefinitionForTable(xssfSheet, start);
				// The missing definition has already been logged, so the whole table is skipped.
				if(entityDef == null) {
					continue;
				}
				
				// The header map is built once per table and shared by all of that table's rows.
				BidiMap colIdxColIdMap = getColIdxColIdMap(xssfSheet, start, end);
				
				// The header row at start.getRow() is skipped; the end row is included. A fully
				// blank row has no row object and is skipped like a row without an action.
				for(int i = start.getRow() + 1; i <= end.getRow() ; i++) {
					Row row = xssfSheet.getRow(i);
					if(row == null) {
						continue;
					}
					
					// A fresh context per row, so each row's fields see only their own Row object.
					ConverterContext context = new ConverterContext();
					context.workbook = wb;
					context.sheet = xssfSheet;
					context.row = row;
					context.entityDef = entityDef;
					context.colIdxColIdMap = colIdxColIdMap;
					context.pictureRetriever = pictureRetriever;
					
					DynamicEntity entity = retrieveEntity(context, start, end);
					if(entity != null) {
						list.add(entity);
					}
				}
			}
			
		} catch(IOException e) {
			throw new ConversionException("Fail in opening the Excel file.", e);
		} catch (InvalidFormatException e) {
			throw new ConversionException("File is not a valid Excel file.", e);
		} finally {
			// The stream is closed before the reference passes below; they work only on entities
			// already in memory.
			IOUtils.closeQuietly(inp);
		}
		
		// These passes run once, after all tables, so a row can refer to a key defined in a later
		// row or a later table.
		assignBackNotFoundRefKeyFields();
		replaceCancelEntities();
		return list;
	}
	
	/**
	 * Returns null when no definition exists; the error is logged on both the null path and the
	 * DataException path.
	 */
	private EntityDefinition getEntityDefinitionForTable(XSSFSheet xssfSheet, CellReference start) {
		EntityDefinition entityDef = null;
		
		String entityName = getEntityName(xssfSheet, start);
		try {
			logger.debug("entityName="+entityName);
			entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
			if(entityDef == null) {
				msgLogger.error(String.format("Cannot find the entity definition for %1$s", entityName));
			}
			
		} catch (DataException e) {
			msgLogger.error(String.format("Cannot find the entity definition for %1$s", entityName), e);
		}
		
		return entityDef;
	}
	
	/**
	 * For module "PO" it tries "RAW_DATA_PO" and falls back to "RAW_DATA". A blank module goes
	 * straight to "RAW_DATA", and if neither sheet exists a ConversionException is thrown.
	 */
	private XSSFSheet getRawSheet(XSSFWorkbook xssfWorkBook, String module) throws ConversionException {
		XSSFSheet xssfSheet = null;
		
		if(StringUtils.isNotBlank(module)) {
			String rawSheetName = WORKSHEET_RAW_DATA + "_" + module;
			logger.debug("Getting the sheet: " + rawSheetName);
			xssfSheet = xssfWorkBook.getSheet(rawSheetName);
		}
		
		if(xssfSheet == null) {
			logger.debug("Getting the RAW_DATA");
			xssfSheet = xssfWorkBook.getSheet(WORKSHEET_RAW_DATA);
		}
		
		if(xssfSheet == null) {
			throw new ConversionException("Cannot find sheet: " + WORKSHEET_RAW_DATA);
		}
		
		return xssfSheet;
	}
	
	/**
	 * Returns null for a row with an unknown action. Otherwise it returns the row's entity, which
	 * a field converter may have replaced. A FieldConversionException on one cell is logged, and
	 * the rest of the row is still processed.
	 */
	private DynamicEntity retrieveEntity(ConverterContext context, CellReference start, CellReference end) throws ConversionException {
		EntityDefinition entityDef = context.entityDef;
		Row row = context.row;
		BidiMap colIdxFieldIdMap = context.colIdxColIdMap;
		PictureRetriever pictureRetriever = context.pictureRetriever;
		
		ExcelRow excelRow = new ExcelRow(entityDef, row, colIdxFieldIdMap);
		Integer rowAction = getRowAction(row, start);
		
		if(rowAction == ImportConstants.ROW_ACTION_UNKNOWN) {
			logger.debug(String.format("Skip process row[%1$s] as rowAction is unknown", (row.getRowNum() + 1)));
			return null;
		}
		
		DynamicEntity entity = createEntity(entityDef);
		// The stored row number is 1-based so it matches what the user sees in Excel.
		entity.put("_RawRow", String.valueOf(row.getRowNum() + 1));
		entity.put("_$import.rowAction", rowAction);
		
		// The first table column holds the row action, so field columns start one column to the
		// right.
		for(int j = start.getCol()+1; j <= end.getCol() ; j++) {
			String colId = (String)colIdxFieldIdMap.get(j);
			if(StringUtils.isBlank(colId)) {
				continue;
			}
			
			Cell cell = row.getCell(j);
			
			// A missing cell leaves the field at its default, because no converter runs for it.
			if(cell != null) {
				if(skipFieldConversion(rowAction, colId, cell)) {
					continue;
				}
				
				try {
					FieldConverter fieldConverter = FieldConverterFactory.getFieldConverter(entityDef, colId, excelRow, pictureRetriever, depResolver);
					
					if(fieldConverter != null) {
						fieldConverter.setMsgLogger(msgLogger);
						fieldConverter.setRefEntityMap(refEntityMap);
						fieldConverter.setNotFoundRefKeyFields(notFoundRefKeyFields);
						fieldConverter.setProxyEntityFields(proxyEntityFields);
						fieldConverter.setWorkbook(context.workbook);
						fieldConverter.setSheet(context.sheet);
						fieldConverter.setRow(context.row);
						fieldConverter.setCell(cell);
						fieldConverter.setEntity(entity);
						fieldConverter.setExcelRow(excelRow);
						fieldConverter.setRefEntityFields(refEntityFields);
						fieldConverter.setCancelEntityMap(cancelEntityMap);
						
						fieldConverter.process();
						
						// When a converter replaces the entity, every later column of the row
						// writes to the replacement instead.
						if(entity != fieldConverter.getEntity()) {
							DynamicEntity rowEntity = entity;
							entity = fieldConverter.getEntity();
							// A record found in the database takes the row's line and action.
							for(String field : new String[] {"_RawRow", "_$import.rowAction"}) {
								if(entity.get(field) == null) {
									entity.put(field, rowEntity.get(field));
								}
							}
							// A replacement marked "_$import.noModifyEntity" is returned at once,
							// and the remaining columns are not converted.
							if(entity.get("_$import.noModifyEntity") != null) {
								return entity;
							}
						}
						
						// Deleting a main entity raises an error, which the catch below logs. A
						// deleted child entity is returned straight away, without converting its
						// other columns.
						if(entity.isDeletedEntity()) {
							if(EntityDefManager.isMainEntity(entity.getEntityName())) {
								throw new FieldConversionException("Main entity cannot have be deleted");								
							} else {
								return entity;
							}
						}
						
					} else {
						logger.warn("WARN", String.format("Cell %1$s: Cannot find the corrsponding field converter. entity=%2$s, colId=%3$s", 
								CellValueUtils.getCellLocation(cell), entityDef.getEntityName(), colId));
						continue;
					}
					
				} catch (FieldConversionException e) {
					logFieldConversionException(cell.getColumnIndex(), cell.getRowIndex(), colId, entity, e);
				}
				
			}
		}
		
		return entity;
	}
	
	/**
	 * On update rows, a non-system cell that reads "[<<unchanged>>]" after trimming keeps the
	 * stored value. System fields are converted even if they hold that marker.
	 */
	private boolean skipFieldConversion(Integer rowAction, String colId, Cell cell) {
		return rowAction == ImportConstants.ROW_ACTION_UPDATE && !FieldConverterUtils.isSystemField(colId) 
			 && "[<<unchanged>>]".equals(CellValueUtils.getStringCellValue(cell));
	}
	
	private void logFieldConversionException(int colIdx, int rowIdx, String fieldId, DynamicEntity entity, FieldConversionException e) {
		logger.error("ERROR", String.format(ERROR_MESSAGE, CellReference.convertNumToColString(colIdx), (rowIdx + 1), e.getMessage()), e);
		msgLogger.error(entity, fieldId, e.getMessage());
	}
	
	/**
	 * Collection and selection fields that the default entity leaves null are set to empty lists,
	 * so converters can add to them.
	 */
	private DynamicEntity createEntity(EntityDefinition entityDef) throws ConversionException {
		if(entityDef == null) {
			throw new ConversionException("entityDef is null");
		}
		
		try {
			DynamicEntity entity = DynamicEntityModel.createDefaultEntity(entityDef.getEntityName());
	
			for(FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
				if((EntityDefModel.isCollectionFieldType(fieldDef.getFieldType()) 
						|| EntityDefModel.isSelectionFieldType(fieldDef.getFieldType()))
						&& entity.getEntityCollection(fieldDef.getFieldId()) == null) {
					entity.putValue(fieldDef.getFieldId(), new ArrayList<DynamicEntity>());
				}
			}
			
			return entity;
		} catch (DataException e) {
			throw new ConversionException(String.format("Fail to create the default entity for %1$s", entityDef.getEntityName()), e);
		}
	}
	
	/**
	 * For each recorded reference whose target has an entry in cancelEntityMap, the field is
	 * pointed at that cancel entity. Keys that match no entity are skipped, with only a debug
	 * message.
	 */
	private void replaceCancelEntities() {
		for(ExcelFieldInfo refKeyField : refEntityFields) {
			String fieldId = refKeyField.getFieldId();
			DynamicEntity entity = refKeyField.getEntity();
			
			String refKey = refKeyField.getFieldValue();
			DynamicEntity refEntity = refEntityMap.get(refKey);
			
			if(refEntity == null) {
				logger.debug(String.format("Cannot find the reference entity for %1$s.%2$s, key=%3$s", 
						entity.getEntityName(), fieldId, refKey));
				continue;
			}
			
			DynamicEntity cancelEntity = cancelEntityMap.get(refEntity);
			if(cancelEntity != null) {
				entity.put(fieldId, cancelEntity);
			}
		}
	}
	
	/**
	 * A key that is still missing is reported at the cell it came from. "_RefKey" entries attach
	 * the entity as a child of the reference entity. Any other field gets the reference entity and
	 * a dependency on it.
	 */
	private void assignBackNotFoundRefKeyFields() {
		for(ExcelFieldInfo refKeyField : notFoundRefKeyFields) {
			DynamicEntity entity = refKeyField.getEntity();
			String fieldId = refKeyField.getFieldId();
			
			String refKey = refKeyField.getFieldValue();
			ExcelRow excelRow = refKeyField.getExcelRow();
			try {
				DynamicEntity refEntity = refEntityMap.get(refKey);
				
				if(refEntity == null) {
					throw new FieldConversionException(String.format("Cannot find the reference entity for %1$s.%2$s, key=%3$s", 
							entity.getEntityName(), fieldId, refKey));
				}
	
				if(StringUtils.equals(fieldId, "_RefKey")) {
			       FieldConverterUtils.findChildEntity(refEntity, entity, proxyEntityFields, refEntityMap, excelRow);
				} else {
					entity.putValue(fieldId, refEntity);
					depResolver.addDependency(entity, refEntity);
				}
			} catch(FieldConversionException e) {
				logFieldConversionException(refKeyField.getCellIdx(), refKeyField.getRowIdx(), refKeyField.getFieldId(), 
						entity, e);
			}
		}
	}
	
	/**
	 * The cell text is trimmed, so " U " means update. A numeric or empty action cell gives
	 * ROW_ACTION_UNKNOWN.
	 */
	private Integer getRowAction(Row row, CellReference start) {
		Cell rowActionCell = row.getCell(start.getCol());
		String rowAction = CellValueUtils.getStringCellValue(rowActionCell);
		
		if(ROW_ACTION_CODE_ADD.equalsIgnoreCase(rowAction)) {
			return ImportConstants.ROW_ACTION_ADD;
		}
		
		if(ROW_ACTION_CODE_ADD_WITH_LOOKUP.equalsIgnoreCase(rowAction)) {
			return ImportConstants.ROW_ACTION_ADD_WITH_LOOKUP;
		}
		
		if(ROW_ACTION_CODE_UPDATE.equalsIgnoreCase(rowAction)) {
			return ImportConstants.ROW_ACTION_UPDATE;
		}

		if(ROW_ACTION_CODE_DELETE.equalsIgnoreCase(rowAction)) {
			return ImportConstants.ROW_ACTION_DELETE;
		}
		
		logger.debug(String.format("Row Action (mode) is unknown: %1$s", rowAction));
		
		return ImportConstants.ROW_ACTION_UNKNOWN;
	}
	
	/**
	 * Includes the action column and maps column index to header text in both directions. Because
	 * a bidirectional map keeps each value once, a repeated header name keeps only its rightmost
	 * column.
	 */
	private BidiMap getColIdxColIdMap(Sheet sheet, CellReference start, CellReference end) {
		BidiMap colIdxColIdMap = new DualHashBidiMap();

		Row r = sheet.getRow(start.getRow());
		
		for(int j = start.getCol(); j <= end.getCol() ; j++) {
			Cell cell = r.getCell(j);
			String colId = CellValueUtils.getStringCellValue(cell);	
			colIdxColIdMap.put(j, colId);
		}
		
		return colIdxColIdMap;
	}
	
	// The entity name sits two rows above the table's header row
	private String getEntityName(Sheet sheet, CellReference start) {
		// A table whose header starts at B6 takes its entity name from B4.
		int row = start.getRow() - 2;
		int col = start.getCol();
		
		Cell cell = sheet.getRow(row).getCell(col);
		return CellValueUtils.getStringCellValue(cell);
	}
	
	/**
	 * The per-row inputs that retrieveEntity needs, grouped into one object.
	 */
	private static class ConverterContext {
		public EntityDefinition entityDef;
		public Workbook workbook;
		public Sheet sheet;
		public Row row;
		public BidiMap colIdxColIdMap;
		public PictureRetriever pictureRetriever;
	}
}
