/*
 * Fills an .xlsx template with one entity and its child entities, one table per entity name on the
 * RAW_DATA sheet, and writes the result to a target file. exportEntity either reads a given
 * template or first builds one through FormTemplateCreator. It then runs three passes in order:
 * convertEntity2UiLabels indexes each table and turns ${fieldId} headers into labels,
 * convertEntity2TableRecords writes records recursively and grows tables row by row, and
 * removeUselessColumn drops the parent-reference column where it stayed unfilled. The passes share
 * per-table state in the instance fields, keyed by the entity name read two rows above each table.
 * Tables are found by cell position, so a row inserted into one table pushes every lower table
 * down.
 */
package com.core.cbx.exp;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.exp.utils.XSSFExcelUtils;
import com.core.cbx.imp.excel.CellValueUtils;
import com.core.cbx.resource.service.LabelManager;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.util.PrintUtil;
import com.core.cbx.util.SystemFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFTable;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTable;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableColumn;

public class FormEntityExporter {
	
	private static final CNTLogger logger = LogFactory.getLogger(FormEntityExporter.class);
	
	/**
	 * Fallback template folder when the path setting is blank: the file-system separator, such as
	 * "/" on Unix.
	 */
	private static final String DEFAULT_PATH = File.separator;
	
	/**
	 * Appended to the entity name to form the template file name, e.g. "ItemImage-CF_ADDED.tmp".
	 */
	private static final String OUTPUT_FILE_EXTENSION = "-CF_ADDED.tmp";
	
	/**
	 * Configuration key, read per domain, for the folder that holds generated templates.
	 */
	private static final String REPORT_TEMPLATE_PATH = "search.view.export.templatepath";
	
	/**
	 * getTemplateFile appends the entity name in upper snake case to this prefix to form the
	 * system file id.
	 */
	private static final String SYSTEM_FILE_ID_PREFIX_FORMEXP = "FORMEXP_";
	
	/**
	 * Only an Image held by an entity of this name is embedded as a picture; other Image
	 * sub-entities go through the normal record path.
	 */
	private static final String IMAGE_ENTITY_NAME = "ItemImage";
	/**
	 * Entity searched for standard field labels. The next four constants are field names on its
	 * rows, and fieldId is also read from custom label rows.
	 */
	private static final String FIELD_PATH_ENTITY_NAME = "FieldPath";
	private static final String FIELD_ID_ENTITY_NAME = "entityName";
	private static final String FIELD_ID_DOMAIN_ID = "domainId";
	private static final String FIELD_ID_LABEL_KEY = "labelKey";
	private static final String FIELD_ID_FIELD_ID = "fieldId";
	
	private static final String FIELD_ID_FIELD_LABEL = "fieldLabel";
	/**
	 * Parameter names of the listCustFieldLabels query.
	 */
	private static final String QUERY_ARGUMENTS_APPLY_TO_DOMAIN = "applyToDomain";
	private static final String QUERY_ARGUMENTS_MODULE = "module";
	
	
	/**
	 * Only this sheet is filled; a template without it produces no output file.
	 */
	private static final String RAW_DATA_SHEET_NAME = "RAW_DATA";
	
	/**
	 * Header placeholder for the parent-reference column. It survives replaceUiLabels because it
	 * does not start with "${", and removeUselessColumn deletes the column if the header still
	 * holds it after all records are written.
	 */
	private static final String UILABEL_REPLACE_TEMPLATE_1 = "$PARENTENTITYNAME$";
	
	
	
	/**
	 * Per entity name, the number of records already written, which is also the row offset of the
	 * next record below the table's header row.
	 */
	private final Map<String, Integer> recordsPointer = new HashMap<>();
	/**
	 * Table start row to entity name, in top-to-bottom order for moveTablesDownByListId. The keys
	 * are never updated, and the order stays right because every table below a grown one shifts by
	 * the same row.
	 */
	private final Map<Integer, String> orderTableNames = new TreeMap<>();
	/**
	 * Per entity name, {startRow, startCol, endRow, endCol} of its table. The arrays are changed
	 * in place as rows are added and columns removed, so every holder of an array sees the update.
	 */
	private final Map<String, Integer[]> tableRanges = new HashMap<>();
	
	/**
	 * Ids already written per entity name, so an entity reached twice through the graph gets only
	 * one row.
	 */
	private final  Map<String, List<String>> tableRecordsKeys = new HashMap<>();
	/**
	 * Entity names in the same order as tablesList, so indexOf on this list gives the index of the
	 * entity's table; with a duplicate name the first table wins.
	 */
	private final List<String> entityNameList = new ArrayList<>();
	
	private XSSFSheet sheet = null;
	private List<XSSFTable> tablesList = null;
	/**
	 * Module of the first entity written; entities of another module get no row, and their id is
	 * returned to the caller instead.
	 */
	private String entityModel = null;
	/**
	 * Used for label lookups; kept when exportEntity gets an empty locale.
	 */
	private String userLocale = "en_US"; 
	
	/**
	 * Domain for label queries; exportEntity overwrites it even with null.
	 */
	private String domainId = "/";
	private XSSFWorkbook xssfWorkBook = null;
	

	
	/**
	 * A null entity, or a template without the RAW_DATA sheet, returns without creating
	 * targetFile. The collections above are only added to, so a second call on the same instance
	 * still holds the first call's written ids and module and skips those entities.
	 */
	public void exportEntity(DynamicEntity itemEntity, final File templateFile, final File targetFile, String userLocale, String domainId) throws DataException {
		if(itemEntity == null){
			return;
		}
		if(StringUtils.isNotEmpty(userLocale)){
			this.userLocale = userLocale;
		}
		this.domainId = domainId;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(templateFile);
			Workbook workbook = WorkbookFactory.create(in);
			// The cast needs an .xlsx template: WorkbookFactory returns another Workbook type for
			// .xls, and the ClassCastException surfaces as DataException 010053.
			this.xssfWorkBook = (XSSFWorkbook) workbook;
			this.sheet = this.xssfWorkBook.getSheet(RAW_DATA_SHEET_NAME);
			if(this.sheet == null){
				return ;
			}
			this.tablesList = this.sheet.getTables();
			// Must run before records are written, because it fills the table positions and
			// counters that convertEntity2TableRecords reads.
			this.convertEntity2UiLabels(EntityDefManager.getModuleCodeByEntityName(itemEntity.getEntityName()));
			// The root entity has no parent key or parent name, so its own table gets no Ref.Key
			// header.
			this.convertEntity2TableRecords(itemEntity, true, null, null);
			// Runs last because records are written by column position, and a Ref.Key header may
			// still replace the placeholder during the recursion.
			this.removeUselessColumn();
			out = new FileOutputStream(targetFile);
			workbook.write(out);
		} catch (Exception e) {
			throw new DataException("010053", e);
		}  finally{
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}

	}
	
	/**
	 * Same flow as the other overload, but createTemplateFile first generates the template for the
	 * entity and domain.
	 */
	public void exportEntity(DynamicEntity itemEntity, final File targetFile, String userLocale, String domainId) throws DataException {
		if(itemEntity == null){
			return;
		}
		if(StringUtils.isNotEmpty(userLocale)){
			this.userLocale = userLocale;
		}
		this.domainId = domainId;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			final File templateFile = createTemplateFile(itemEntity, domainId);
			in = new FileInputStream(templateFile);
			Workbook workbook = WorkbookFactory.create(in);
			this.xssfWorkBook = (XSSFWorkbook) workbook;
			this.sheet = this.xssfWorkBook.getSheet(RAW_DATA_SHEET_NAME);
			if(this.sheet == null){
				return ;
			}
			this.tablesList = this.sheet.getTables();
			this.convertEntity2UiLabels(EntityDefManager.getModuleCodeByEntityName(itemEntity.getEntityName()));
			this.convertEntity2TableRecords(itemEntity, true, null, null);
			this.removeUselessColumn();
			out = new FileOutputStream(targetFile);
			workbook.write(out);
		} catch (Exception e) {
			throw new DataException("010053", e);
		}  finally{
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}

	}
	
	/**
	 * Resolves where the template file lives, then lets FormTemplateCreator write the entity's
	 * template into it; exportEntity then reads that file.
	 */
	private File createTemplateFile(DynamicEntity itemEntity, String domainId) throws DataException{
		final File templateFile = getTemplateFile(itemEntity.getEntityName());
		FormTemplateCreator formTemplateCreator = new FormTemplateCreator();
		formTemplateCreator.exportFormTemplate(domainId, itemEntity.getEntityName(), templateFile);
		return templateFile;
	}
	
	private File getTemplateFile(String entityName) throws DataException{
		// E.g. "ItemImage" splits into Item and Image, joins to Item_Image, and is upper-cased to
		// FORMEXP_ITEM_IMAGE.
		final String sysFileId = SYSTEM_FILE_ID_PREFIX_FORMEXP + StringUtils.upperCase(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(entityName), "_"));
		final File fileFolder = getTemplateFolder();
		final String filename = entityName + OUTPUT_FILE_EXTENSION;
		try {
			return SystemFileUtil.getFile(sysFileId, fileFolder, filename);
		} catch (DataException e) {
			throw new DataException("010053", e);
		}
	}

	
	private File getTemplateFolder(){
		// The path comes from the current user's domain configuration; a blank value falls back to
		// the separator.
		String templatePath = StringUtils.defaultIfBlank(SystemConfigManager.getInstance()
				.getConfigValue(REPORT_TEMPLATE_PATH, AuthenticationUtil.getUser().getCurrentDomainId()), DEFAULT_PATH);
		File templateFolder = new File (templatePath);
		if(!templateFolder.exists()){
			logger.info("Template folder not exist, try to create: " + templatePath);
			// mkdir creates only the last folder level.
			templateFolder.mkdir();
		}
		return templateFolder;
		
	}
	

	
	/**
	 * For each table, reads the label-row cell dynamicColumnPs columns right of the table start
	 * and deletes that column while it still holds the parent placeholder.
	 */
	private void removeUselessColumn(){
		Iterator<Map.Entry<String, Integer[]>> entryIterator = this.tableRanges.entrySet().iterator();
		while(entryIterator.hasNext()){
			Map.Entry<String, Integer[]> entry = entryIterator.next();
			String entityName = entry.getKey();
			Integer[] range = entry.getValue();
			int tableRow = range[0];
			int theCol = XSSFExcelUtils.dynamicColumnPs;
			String cellval = XSSFExcelUtils.getCellValue(this.sheet, tableRow - 1, theCol + range[1]);
			if((cellval != null) && (cellval.indexOf(UILABEL_REPLACE_TEMPLATE_1) >= 0)){
				// deleteOneColumn changes only the range array's contents, not the map, so this
				// iteration stays valid.
				deleteOneColumn(entityName, theCol);
			}

		}
	}
	

	private void convertEntity2UiLabels(String moduleName) throws DataException{

		for (XSSFTable table : this.tablesList) {
			CellReference start = table.getStartCellReference();
			CellReference end = table.getEndCellReference();
			// Every per-table collection below is keyed by this name.
			String entityName = getEntityName(this.sheet, start);
			this.replaceUiLabels(this.sheet, start, end, entityName, moduleName);
			
			this.orderTableNames.put(start.getRow(), entityName);
			this.entityNameList.add(entityName);
			// No row is inserted for the first record, so it uses the row right below the header,
			// inside the template's table range.
			this.recordsPointer.put(entityName, 0);
			this.tableRanges.put(entityName,
					new Integer[] { start.getRow(), (int) start.getCol(), end.getRow(), (int) end.getCol() });

		}
	}
	
	/**
	 * Deletes one column by copying each cell one place left, from the column to the table's end
	 * column. The header row (table row - 1) is handled first. The loop then covers the table's
	 * rows, from the column header to its end row, and no row below the table. The
	 * table definition loses column theCol, later column ids drop by 1, and the ref narrows by one
	 * column.
	 */
	private void  deleteOneColumn(String entityName, int theCol){
		Integer[] tableRange = this.tableRanges.get(entityName);
		
		int tableRow = tableRange[0];
		XSSFRow uiRow = XSSFExcelUtils.getRow(sheet, tableRow - 1);
	
		int ps;
		for(ps = theCol + tableRange[1]; ps <= tableRange[3]; ps++){
			// When ps is the end column, the value comes from the cell just right of the table, so
			// the last column takes whatever lies there.
			String temp = XSSFExcelUtils.getCell(uiRow, ps + 1).getStringCellValue();
			
			XSSFCell cell = XSSFExcelUtils.getCell(uiRow, ps);
			
			XSSFExcelUtils.setCellValue(cell, temp, XSSFExcelUtils.getCell(uiRow, ps + 1).getCellStyle());
		}
		
		
		int index = this.entityNameList.indexOf(entityName);
		XSSFTable table = this.tablesList.get(index);
		CTTable cttable = table.getCTTable();
		for(ps = theCol + tableRange[1]; ps <= tableRange[3]; ps++){
			if(ps == theCol + tableRange[1]){
				// theCol counts from the table's first column, as the definition's column list
				// does; removing it once, on the first pass, keeps that list aligned with the
				// cells.
				cttable.getTableColumns().removeTableColumn(theCol);
			}
			for(int rw = tableRow; rw <= tableRange[2]; rw++){
				uiRow = XSSFExcelUtils.getRow(sheet, rw);
				String temp = XSSFExcelUtils.getCell(uiRow, ps + 1).getStringCellValue();
				
				XSSFCell cell = XSSFExcelUtils.getCell(uiRow, ps);
				
				XSSFExcelUtils.setCellValue(cell, temp, XSSFExcelUtils.getCell(uiRow, ps + 1).getCellStyle());
				
			}
		}
		
		// counter is 1-based: with theCol 2, the columns now at indexes 2, 3, ... (counter 3, 4,
		// ...) get their ids lowered by one.
		int counter = 0;
		
		for (CTTableColumn  column: cttable.getTableColumns().getTableColumnList()) {
		    if(++ counter > theCol){
		    	column.setId(column.getId() - 1);
		    }
		 }
		

		AreaReference newRef = new AreaReference(
                new CellReference(tableRange[0], tableRange[1]), 
                new CellReference(tableRange[2], tableRange[3] - 1));
		
		cttable.setRef(newRef.formatAsString());
		
		// This is the same array as tableRange, so it narrows the stored range for later lookups.
		Integer[] tbrange = this.tableRanges.get(entityName);
		tbrange[3] -= 1;
		
	}
	
	/**
	 * Writes one row for itemEntity and recurses into child fields as they come. Returns the
	 * entity id when its module differs from the first module seen, so an entity field can show
	 * that id. Otherwise it returns null, including when the entity has no table or was already
	 * written.
	 */
	private String convertEntity2TableRecords(DynamicEntity itemEntity, boolean convertChildEntity, String parentKey, String parentEntityName) throws DataException{
		String entityName = itemEntity.getEntityName();
		EntityDefinition entDef = EntityDefManager.getLatestEntityDefinition(entityName);
		boolean isSameModel = isSameEntityModel(entDef);
		if(!isSameModel) {
			return itemEntity.getId();
		}
		Integer[] tableRange = this.tableRanges.get(entityName);
		if(tableRange == null){ return null;}
		boolean isInserted = isEntityInserted(itemEntity, entityName);
		if(isInserted){
			return null;
		}
		// Grows the table by one row unless this is the entity's first record.
		insertAndConfigTablesPosition(entityName);
		
		
		// Header row plus one plus the count so far: for a table starting at row 5, the first
		// record lands on row 6 and the third on row 8.
		int tableRow = tableRange[0] + 1 + this.recordsPointer.get(entityName);
		XSSFRow theRow = XSSFExcelUtils.getRow(this.sheet, tableRow);
		int tableCol = tableRange[1];
		// Fixed leading columns: a blank cell, the 1-based record number, the parent key, then the
		// entity's own id; field columns follow.
		XSSFExcelUtils.setCellValue(XSSFExcelUtils.getCell(theRow, tableCol++), "", null);
		XSSFExcelUtils.setCellValue(XSSFExcelUtils.getCell(theRow, tableCol++), "" + (this.recordsPointer.get(entityName) + 1), null);
		if(parentEntityName != null){
			// Written into the label row above the table, so a child table's header names the
			// parent type of its most recent record.
			XSSFExcelUtils.setCellValue(XSSFExcelUtils.getCell(XSSFExcelUtils.getRow(this.sheet, tableRange[0] - 1), tableCol), parentEntityName + " Ref.Key", null);
		}
		XSSFExcelUtils.setCellValue(XSSFExcelUtils.getCell(theRow, tableCol++), parentKey, null);
		
		
		String key = itemEntity.getId();
		

		// This id becomes the parent key of every child record written by the loop below.
		XSSFExcelUtils.setCellValue(XSSFExcelUtils.getCell(theRow, tableCol++), key, null);
		
		String fieldId;
		String cellValue;
		FieldDefinition fdef;
		List<FieldDefinition> fieldList = entDef.getFieldDefinitions();
		
		// One column per field in definition order. tableCol advances even when nothing is
		// written, so values line up only with a template listing fields in that order.
		for(int i = 0; i < fieldList.size(); i++){
			fdef = fieldList.get(i);
			fieldId = fdef.getFieldId();

			// Child collections and sub-entities are written here, before the rest of this row,
			// and may insert rows into other tables mid-row.
			cellValue = convertChildEntityAndFieldValue(itemEntity, fdef, fieldId,
					convertChildEntity, key, entityName, theRow, tableCol);
			if(cellValue != null){
				XSSFExcelUtils.setCellValue(XSSFExcelUtils.getCell(theRow, tableCol), cellValue, null);
			}
			tableCol++;
		}
		this.recordsPointer.put(entityName, this.recordsPointer.get(entityName) + 1);
		
		return null;
	}
	
	/**
	 * The first definition checked fixes the module for the rest of the export; later ones pass
	 * only if their module is equal.
	 */
	private boolean isSameEntityModel(EntityDefinition entDef){
		if(this.entityModel == null){
			this.entityModel = entDef.getModule();
		}else if(!StringUtils.equals(this.entityModel, entDef.getModule())){
			return false;
		}
		return true;
	}
	
	/**
	 * Records the id on first sight and returns true on later sights under the same entity name.
	 * ArrayList.contains also matches null, so a second entity with a null id counts as written.
	 */
	private boolean isEntityInserted(DynamicEntity itemEntity, String entityName){
		List<String> keyslist = this.tableRecordsKeys.get(entityName);
		if(keyslist == null){
			keyslist = new ArrayList<>();
			keyslist.add(itemEntity.getId());
			this.tableRecordsKeys.put(entityName, keyslist);
		}else{
		    if(keyslist.contains(itemEntity.getId())){
		    	return true;
		    }else{
		    	keyslist.add(itemEntity.getId());
		    }
		}
		return false;
	}
	
	
	/**
	 * Adds a blank row right below the table for every record after the first. Lower rows shift
	 * down one first, keeping row heights. The table's ref and stored end row then grow by one,
	 * and every table lower on the sheet moves down to match.
	 */
	private void insertAndConfigTablesPosition(String entityName){
		int currentPointer = this.recordsPointer.get(entityName);
		if(currentPointer == 0){
			return;
		}
		if(!this.orderTableNames.containsValue(entityName)){
			return;
		}
		int index = this.entityNameList.indexOf(entityName);
		XSSFTable table = this.tablesList.get(index);
		Integer[] tableRange = this.tableRanges.get(entityName);
		// A table ending on the last row has nothing below it, so the row is created without a
		// shift.
		if (tableRange[2] < this.sheet.getLastRowNum()) {
			this.sheet.shiftRows(tableRange[2] + 1, this.sheet.getLastRowNum(), 1, true, false);
		}
		this.sheet.createRow(tableRange[2] + 1);
		
		CTTable cttable = table.getCTTable();
        AreaReference newRef = new AreaReference(
                new CellReference(tableRange[0], tableRange[1]), 
                new CellReference(tableRange[2] + 1, tableRange[3]));
		cttable.setRef(newRef.formatAsString());
		
		Integer[] tbrange = this.tableRanges.get(entityName);
		tbrange[2] += 1;
		
		moveTablesDownByListId(entityName);
	}
	
	
	/**
	 * Walks tables top to bottom. Every table after the named one gets its ref and stored start
	 * and end rows moved down one, matching the rows shiftRows already moved.
	 */
	private void moveTablesDownByListId(String entityName){
		boolean eq = false;
		Iterator<Map.Entry<Integer, String>> iterator = this.orderTableNames.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<Integer, String> entry = iterator.next();
			if(eq){
				XSSFTable table = this.tablesList.get(this.entityNameList.indexOf(entry.getValue()));
				Integer[] tbrange = this.tableRanges.get(entry.getValue());
				
				CTTable cttable = table.getCTTable();
		        AreaReference newRef = new AreaReference(
		                new CellReference(tbrange[0] + 1, tbrange[1]), 
		                new CellReference(tbrange[2] + 1, tbrange[3]));
				cttable.setRef(newRef.formatAsString());
				// Makes the table reread its new ref instead of cached start and end cells.
				table.updateReferences();
				tbrange[0] += 1; tbrange[2] += 1;
			}else {
				if(entityName.equals(entry.getValue())){
					eq = true;
				}
			}
		}
	}
	
	/**
	 * Returning null leaves the cell untouched. Collection fields recurse and write no value of
	 * their own. Codelists give their code, and HclNode lookups give fullLineage. Entity fields
	 * recurse, or place an image (over a blank cell, where the import looks for it) when an Image
	 * hangs off an ItemImage.
	 */
	private String convertChildEntityAndFieldValue(DynamicEntity itemEntity, FieldDefinition fdef, String fieldId, boolean convertChildEntity,
															String parentKey, String parentEntityName, XSSFRow theRow, int tableCol) throws DataException{
		// Collections, codelists, HclNode lookups and entity fields are handled only here; with
		// convertChildEntity false they fall through to the selection, date and text handling
		// below.
		if(convertChildEntity){
			boolean isCollection = EntityDefModel.isCollectionFieldType(fdef.getFieldType());
			if(isCollection){
        		List<DynamicEntity> cols = (ArrayList)itemEntity.get(fieldId);
        		if(cols == null){
        			return null;
        		}
        		for(int i = 0; i < cols.size(); i++){
        			DynamicEntity entity = cols.get(i);
        			// The current record's id and entity name become the children's parent key and
        			// parent name.
        			convertEntity2TableRecords(entity, convertChildEntity, parentKey, parentEntityName);
        		}
	           return null;
			}
        	boolean iscodelist = EntityDefModel.isCodelistDataType(fdef.getDataType());
    		if(iscodelist){
    			DynamicEntity codelist = itemEntity.getEntity(fieldId);
    			if(codelist == null){
    				return null;
    			}
    			return codelist.getString("code");
    		}
           String lookupname = fdef.getEntityLookup();
           if(StringUtils.equals(lookupname, "HclNode")){
        	    DynamicEntity hclNode = itemEntity.getEntity(fieldId);
        	    if(hclNode == null){
        	    	return null;
        	    }
        	 	return hclNode.getString("fullLineage"); 
           }
           boolean isEntity = EntityDefModel.isEntityType(fdef.getFieldType());
           if(isEntity){
        	    DynamicEntity subEntity = itemEntity.getEntity(fieldId);
        	    if(subEntity != null){
        	    	 boolean isImage = StringUtils.equals(subEntity.getEntityName(), "Image");
        	    	 // The picture covers this cell, and the empty string blanks any text in it.
        	    	 if(isImage && StringUtils.equals(itemEntity.getEntityName(), IMAGE_ENTITY_NAME)){
        	    		 insertImage2Cell(subEntity, theRow.getRowNum(), tableCol);
                	     return "";
        	    	 }
        	    	 // A non-null result is the id of an entity from another module, written as
        	    	 // this field's value.
        	    	 String val = convertEntity2TableRecords(subEntity, convertChildEntity, parentKey, parentEntityName);
        	    	 if(val != null){
        	    	     return val;
        	    	 }
        	    }
	            return null;
           } 
		}
		
		boolean isSelectionField = EntityDefModel.isSelectionFieldType(fdef.getFieldType());
        if(isSelectionField){
        	Collection<DynamicEntity> collection = itemEntity.getEntityCollection(fieldId);
        	if(collection == null){
        		// An empty string blanks the cell, unlike null, which leaves it untouched.
        		return "";
        	}
        	// Codes are joined with commas, e.g. A, B, C gives "A,B,C". While res is still empty
        	// the next code replaces it, so a leading empty or null code adds no comma.
        	String res = "";
    		for(DynamicEntity entity: collection){
    			if(StringUtils.isEmpty(res)){
    				res = entity.getString("code");
    			}else{
    				res = res + "," + entity.getString("code");
    			}
    		}
        	return res;
        }
		// Only fields of type date are formatted; all other fields fall through to getString.
		DateTime date = "date".equals(fdef.getFieldType()) ? itemEntity.getDateTime(fieldId) : null;
		if(date != null){
			// in the date format of the domain, in which the import reads a text date
			String format = SystemConfigManager.getInstance().getConfigValue("ui.format.date",
					AuthenticationUtil.getUserWorkingDomainId());
			// The DateTime becomes epoch milliseconds in the JVM's default time zone before
			// formatting.
			return new SimpleDateFormat(format).format(new Date(date.getMilliseconds(TimeZone.getDefault())));
		}
		return itemEntity.getString(fieldId);
	}
	
	
	/**
	 * Anchors the picture from the top-left of (theRow, theCol) to the next cell's top-left plus
	 * 255-unit offsets. createDrawingPatriarch returns the sheet's existing drawing if there is
	 * one, so images share it. The bytes are registered as JPEG. A DataException is printed and
	 * swallowed, and the export continues without the picture.
	 */
	private void insertImage2Cell(DynamicEntity image, int theRow, int theCol){
		try {
			byte[] byteArr = PrintUtil.getImage(image);
			XSSFDrawing patriarch = this.sheet.createDrawingPatriarch();
			XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, 255, 255, theCol, theRow, theCol + 1, theRow + 1);
			patriarch.createPicture(anchor, this.xssfWorkBook.addPicture(byteArr, Workbook.PICTURE_TYPE_JPEG));
		} catch (DataException e) {
			e.printStackTrace();
		}

	
	}
	
	
	/**
	 * Fills the label row above the table: a header cell written as ${fieldId} becomes that
	 * field's label, e.g. ${itemNo} looks up itemNo. Custom labels are merged over standard ones
	 * and win for the same field id. A field with no label gets null. Cells without the ${ prefix,
	 * such as the parent placeholder, stay as they are.
	 */
	private void replaceUiLabels(XSSFSheet xssfSheet, CellReference start, CellReference end, 
			String entityName, String moduleName) throws DataException {

			Map<String, String> result = getFieldLabelMap(entityName);
			Map<String, String> custResult = getCustFieldLabelMap(entityName, moduleName);
			result.putAll(custResult);
			
			int theRow = start.getRow() - 1;
			XSSFRow excelRow = XSSFExcelUtils.getRow(xssfSheet, theRow);
					
	        int colStart = start.getCol();
	        int colEnd = end.getCol();
	        String cellValue;
	        String uiLabelStr;
	        for(int i = colStart; i <= colEnd; i ++) {
	        		cellValue = XSSFExcelUtils.getCellValue(xssfSheet, theRow, i);
	               // header placeholders look like ${fieldId}
	               if(cellValue.startsWith("${")) {
	            	   // Drops the leading "${" and the final character, taken as the closing
	            	   // brace.
	            	   String  fieldId = cellValue.substring(2, cellValue.length() - 1);
	            	   uiLabelStr = result.get(fieldId);
	            	   XSSFExcelUtils.setCellValue(excelRow.getCell(i), uiLabelStr, null);
	            	   
	               }
	           	   
	        }
            

	}
	
	/**
	 * Builds standard labels from the FieldPath rows of this entity and domain, translated into
	 * the user locale. When LabelManager returns the key itself, the label is blank. A repeated
	 * field id keeps the last row's label.
	 */
	private Map<String, String> getFieldLabelMap(String entityName) throws DataException{
		Map<String, String> result = new HashMap<String, String>();
    	Criterion criterion = new Criterion(FIELD_PATH_ENTITY_NAME);
    	criterion.addRestriction(Restriction.eq(FIELD_ID_ENTITY_NAME , entityName));
    	criterion.addRestriction(Restriction.eq(FIELD_ID_DOMAIN_ID, this.domainId));
		List<DynamicEntity> entities = DynamicEntityModel.findEntities(criterion , false);
		for (int i = 0; i < entities.size(); i++) {
			DynamicEntity de = entities.get(i);
			String labelKey = de.getString(FIELD_ID_LABEL_KEY);
			String fieldId = de.getString(FIELD_ID_FIELD_ID);
			String labelStr = LabelManager.getInstance().getLabel(labelKey, this.userLocale);
			if(StringUtils.equals(labelStr, labelKey)){
				labelStr = "";
			}
			result.put(fieldId, labelStr);
		}

		return result;
	}
	
	/**
	 * Builds custom field labels for the domain and module from the listCustFieldLabels query,
	 * keeping the first label per field id. A DataException is printed, and whatever was gathered
	 * so far is returned, so the export continues with standard labels.
	 */
	private Map<String, String> getCustFieldLabelMap(String entityName, final String moduleName) {
		Map<String, String> result = new HashMap<String, String>();
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put(QUERY_ARGUMENTS_APPLY_TO_DOMAIN, this.domainId);
			params.put(QUERY_ARGUMENTS_MODULE, moduleName);
			List<DynamicEntity> custfieldLabelsList = DynamicEntityModel.findByQuery(
					"listCustFieldLabels", params);
			String currentFieldId = null;
			String currentFieldLabel = null;
			for (DynamicEntity fieldLabelEnt : custfieldLabelsList) {
				currentFieldId = fieldLabelEnt.getString(FIELD_ID_FIELD_ID);
				currentFieldLabel = fieldLabelEnt.getString(FIELD_ID_FIELD_LABEL);
				if (!result.containsKey(currentFieldId)) {
					result.put(currentFieldId, currentFieldLabel);
				}
			}
		} catch (DataException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private String getEntityName(XSSFSheet sheet, CellReference start) {
		// The entity Name's row number is the table row number minus two, If there is an uncorrect template file,  an exception will be appear. 
		int row = start.getRow() - 2;
        int col = start.getCol();
        Cell cell = sheet.getRow(row).getCell(col);
        return CellValueUtils.getStringCellValue(cell);
	}

}
