/*
 * Builds an Excel import template for one entity, or for every entity definition when the name is
 * "ALL", on a RAW_DATA sheet with one block per entity: a name row, a row of UI labels and
 * "${fieldId}" placeholders, and a two-row Excel table whose header holds fixed column names
 * followed by the field ids. Each exportFormTemplate overload reduces to a positional argument
 * array, which is parsed into fields. Per-entity state is then reset, the main entity and its
 * same-module lookup entities are collected, and the content is written either into a new workbook
 * or into a copy of a template file. The entity lists, module, sheet, workbook and styles are
 * instance fields shared by all the private methods of a run, so concurrent calls on one instance
 * would overwrite each other's state.
 */
package com.core.cbx.exp;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.exp.utils.XSSFExcelUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFTable;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTable;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableColumn;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableColumns;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableStyleInfo;

/**
 * Holds the state of one export run in mutable fields; the public methods reset that state before
 * each entity.
 */
public class FormTemplateCreator {

    private static final CNTLogger logger = LogFactory.getLogger(FormTemplateCreator.class);

    //Define the columns or rows of the UI Entity Export Template
    private static final String DEFAULT_ENTITY_ROW = "0";
    private static final String DEFAULT_UILABEL_ROW = "1";
    private static final String DEFAULT_FIELDID_ROW = "2";
    /**
     * Column of the entity name and UI label values; their captions go in the column before it, so
     * the default "1" puts captions in column 0 and values in column 1.
     */
    private static final String DEFAULT_TITLECOLUMN = "1";
    private static final String DEFAULT_DATA_ROW = "2";

    /**
     * Created as a new sheet in no-template mode; in template mode the template must already
     * contain a sheet with this exact name.
     */
    private static final String RAW_DATA_SHEET_NAME = "RAW_DATA";
    /**
     * Each table is named this prefix plus the entity name, so an entity "Item" gives the table
     * "tblItem".
     */
    private static final String TABLENAME_PREFIX = "tbl";

    /**
     * Placeholder inside the additional UI label texts, replaced by the name of the entity whose
     * block is being written.
     */
    private static final String UILABEL_REPLACE_TEMPLATE_0 = "$ENTITYNAME$";

    private static final String EXCEL_TABLE_ENTITY_NAME_HEADER = "Entity:";
    private static final String EXCEL_TABLE_UI_LABEL_HEADER = "UI Label:";
    private static final String EXCEL_TABLE_FIELD_ID_HEADER = "Field ID:";

    /**
     * Appended to the main entity name to form the default file name, for example "Item Import Raw
     * Data Template.xlsx".
     */
    private static final String OUTPUT_SUFFIX = " Import Raw Data Template.xlsx";
    /**
     * Empty rows left after each table before the next entity's block starts.
     */
    private static final int TABLES_ROW_GAP = 3;
    /**
     * Each table spans its header row plus one empty data row, so the next block position is
     * computed from the header row plus 2.
     */
    private static final int BASE_TABLE_ROW_COUNT = 2;

    private String domainId;
    private String entityName;
    private String locale = "en_US";
    private String outputPath;
    private String template;
    private String module = null;
    /**
     * Parsed from args[5] to args[9]. Block positions are derived from entityRow alone, while
     * uiLabelRow and fieldIdRow are only used to locate template cells whose styles are copied.
     */
    private int dataRow, entityRow, fieldIdRow, titleCol, uiLabelRow;
    private XSSFSheet sheet = null;

    /**
     * The main entity comes first, followed by its lookup entities, in the order tables are
     * written; filled together with entityNameList.
     */
    private final List<EntityDefinition> childEntityList = new ArrayList<EntityDefinition>();
    /**
     * Names of the collected entities, used to skip a lookup entity that is already in the list.
     */
    private final List<String> entityNameList = new ArrayList<String>();

    /**
     * The caption, value and header styles below are read from template cells and used only in
     * template mode.
     */
    private XSSFCellStyle entityNameLabelStyle = null;
    private XSSFCellStyle entityNameStyle = null;
    private XSSFCellStyle uisLabelStyle = null;
    private XSSFCellStyle uisStyle = null;
    private XSSFCellStyle fieldIdLabelStyle = null;
    private CTTableStyleInfo tableStyle = null;
    private XSSFCellStyle tableHeaderStyle = null;
    /**
     * The legend styles are set in both modes and used by changeColorDependingly to colour UI
     * placeholders by field kind.
     */
    private XSSFCellStyle legendCellStyle0 = null;
    private XSSFCellStyle legendCellStyle1 = null;
    private XSSFCellStyle legendCellStyle2 = null;
    private XSSFCellStyle legendCellStyle3 = null;
    private XSSFCellStyle legendCellStyle4 = null;
    private XSSFCellStyle legendCellStyle5 = null;
    private XSSFCellStyle legendCellStyle6 = null;

    /**
     * True when the template path is null or empty, which selects a new workbook and
     * helper-derived styles.
     */
    private boolean hasNoTemplate = false;
    private XSSFWorkbook wb = null;


    private String specialOutputFileName = null;

    /**
     * Uses the default layout rows and no template path, so this call always runs in no-template
     * mode; a null file name falls back to the default name.
     */
    public void exportFormTemplate(String domainId, String entityName, String outputFolder, String specialOutputFileName)
            throws DataException {
        this.specialOutputFileName = specialOutputFileName;
        // Positions must match processArguments: domain, entity, locale, template, output folder,
        // then the five layout numbers.
        String[] args = new String[] { domainId, entityName, locale, null, outputFolder, DEFAULT_ENTITY_ROW,
                DEFAULT_UILABEL_ROW, DEFAULT_FIELDID_ROW, DEFAULT_TITLECOLUMN, DEFAULT_DATA_ROW };
        exportFormTemplate(args);
    }

    public void exportFormTemplate(String domainId, String entityName, File outputFile) throws DataException {
        // The output file is split into its parent folder, which becomes outputPath, and its file
        // name, which overrides the default "<entity> Import Raw Data Template.xlsx" name in
        // getTargetFile (except for "ALL", whose templates keep their default names).
        this.specialOutputFileName = outputFile.getName();
        String[] args = new String[] { domainId, entityName, locale, null,
                outputFile.getAbsoluteFile().getParentFile().getAbsolutePath(),
                DEFAULT_ENTITY_ROW, DEFAULT_UILABEL_ROW, DEFAULT_FIELDID_ROW, DEFAULT_TITLECOLUMN, DEFAULT_DATA_ROW };
        exportFormTemplate(args);
    }

    /**
     * create FormTemplate
     * @param args
     * @throws DataException 
     */
    public void exportFormTemplate(String[] args) throws DataException {
        // Fields set here persist on the instance until the next call overwrites them.
        processArguments(args);
        // "ALL" writes one template per entity definition, each under its default name. The
        // per-entity state, including module, must be reset before each entity and each call, or
        // children and the module filter from the previous entity would leak into the next one.
        if (StringUtils.equals(this.entityName,"ALL")){
            // Any file name passed by the caller is dropped, so each entity gets its own default
            // file and no file is overwritten by a later one.
            this.specialOutputFileName = null;
            List<String> entityNameList = getAllEntityNames();
            for (String entityName: entityNameList){
                this.entityName = entityName;
                clearLocalFields();
                createExcelTemplate();
            }
        }
        else{
            clearLocalFields();
            createExcelTemplate();
        }
        // A file name given to one call is not reused by the next.
        this.specialOutputFileName = null;
    }
 
    /**
     * Collects the entity name of every definition the manager returns, in the manager's order;
     * duplicates are not filtered.
     */
    private List<String> getAllEntityNames()throws DataException{
    	   List<String> entityNameList=new ArrayList<String>();
    	   List<EntityDefinition> allEntityLst=EntityDefManager.getAllEntityDefinitions();
    	   for(EntityDefinition entDef:allEntityLst){
    		   entityNameList.add(entDef.getEntityName());
    	   }
		return entityNameList;
    }

    /**
     * Clears the workbook, sheet, module filter and both entity lists. A null module makes
     * createExcelTemplate take the module from the next main entity.
     */
    private void clearLocalFields(){
        logger.info("clear FormTemplateCreator entity arguments for next entity template creation");
        this.wb = null;
        this.sheet = null;
        this.module = null;
        childEntityList.clear();
        entityNameList.clear();
    }

    /**
     * Expects at least ten elements. Integer.valueOf throws NumberFormatException on a non-numeric
     * layout value, and a shorter array throws ArrayIndexOutOfBoundsException.
     */
    private void processArguments(String[] args) {
        domainId = args[0];
        entityName = args[1];
        locale = args[2];
        template = args[3];
        // StringUtils.isEmpty is true for both null and "", so either value selects no-template
        // mode.
        hasNoTemplate = StringUtils.isEmpty(template);
        outputPath = args[4];
        entityRow = Integer.valueOf(args[5]);
        uiLabelRow = Integer.valueOf(args[6]);
        fieldIdRow = Integer.valueOf(args[7]);
        titleCol = Integer.valueOf(args[8]);
        dataRow = Integer.valueOf(args[9]);
    }

    /**
     * Returns without writing a file when no definition exists for the name, which lets the "ALL"
     * loop continue past such entries.
     */
    private void createExcelTemplate() throws DataException {
        EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
        if (entityDef == null) {
            logger.debug(entityName + "'s EntityDefinition is NULL");
            return;
        }
        // Module is null after clearLocalFields, so it is taken from the main entity and then used
        // as the filter for which lookup entities join the export.
        if (module == null) {
            module = entityDef.getModule();
        }
        logger.info("Start to create Excel Template for main entity:" + entityName +" in module:"+module);
        setEntitiesToBeExported(entityDef);
        logger.info("All entities to be export. " + entityNameList);
        if (hasNoTemplate) {
            logger.info("create template in 'No Template' mode.");
            createTemplateContentWithOutTemplate();
        } else {
            logger.info("create template in 'Template' mode.");
            createTemplateContent();
        }
    }


    /**
     * Adds the main entity, then scans only its own fields, one level deep. Fields of entity or
     * collection type whose lookup definition exists, belongs to the same module and is not yet
     * listed are appended. Children-type fields pass the outer test, but only entity and
     * collection fields are looked up.
     */
    private void setEntitiesToBeExported(EntityDefinition itemDef) throws DataException {
        childEntityList.add(itemDef);
        entityNameList.add(entityName);
        List<FieldDefinition> fieldList = itemDef.getFieldDefinitions();
        for (FieldDefinition fdef : fieldList) {
            boolean isEntity = EntityDefModel.isEntityType(fdef.getFieldType());
            boolean isChildrenType = EntityDefModel.isChildrenType(fdef.getFieldType());
            boolean isCollection = EntityDefModel.isCollectionFieldType(fdef.getFieldType());
            if (isChildrenType || isCollection || isEntity) {
                if (isEntity || isCollection) {
                    String lookupEntity = fdef.getEntityLookup();
                    EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(lookupEntity);
                    if (entityDef != null && StringUtils.equals(entityDef.getModule(), module)
                            && !entityNameList.contains(entityDef.getEntityName())) {
                        childEntityList.add(entityDef);
                        entityNameList.add(entityDef.getEntityName());
                    }
                }
            }
        }
    }

    /**
     * Joins outputPath and the file name with the platform separator, for example "/out" and
     * entity "Item" giving "/out/Item Import Raw Data Template.xlsx".
     */
    private String getTargetFile() {
        if (specialOutputFileName != null) {
            return (outputPath + File.separator + specialOutputFileName);
        }
        return (outputPath + File.separator + entityName + OUTPUT_SUFFIX);
    }

    //Create template content in a new workbook, without a template file
    private void createTemplateContentWithOutTemplate() throws DataException {
        // Blocks start at entityRow. With defaults the first block takes rows 0 to 3 and the next
        // starts at row 4 + 3 = 7.
        String targetFile = getTargetFile();
        FileOutputStream out = null;
        try {
            wb = new XSSFWorkbook();
            exportInitialize(wb);
            int theRow = entityRow;
            for (int i = 0; i < childEntityList.size(); i++) {
                EntityDefinition entDef = childEntityList.get(i);
                theRow = exportEntityDefinition(entDef, theRow, titleCol - 1, i);
                theRow = theRow + TABLES_ROW_GAP;
                logger.info("Creating Excel Table for " + entDef.getEntityName() + " success.");
            }
            out = new FileOutputStream(targetFile);
            wb.write(out);
            wb = null;
            logger.info("Create entity " + entityName +" in "+targetFile+" success.");
        } catch (Exception e) {
            // Any failure, including a write error, is wrapped in a DataException with this code;
            // the finally block still closes the output stream.
            throw new DataException("010053", e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    //Create template content with template pattern
    private void createTemplateContent() throws DataException {
        // The template is copied to the target path first, and the copy is then read, modified and
        // written back over itself.
        String targetFile = getTargetFile();
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            //Prepare Form Template
            File f1 = new File(template);
            File f2 = new File(targetFile);
            // Overwrites an existing file at the target path.
            FileUtils.copyFile(f1, f2);
            f1 = null;
            in = new FileInputStream(targetFile);
            if (in != null) {
                // The workbook is loaded and the input stream closed before the same path is
                // reopened for writing below.
                wb = (XSSFWorkbook) WorkbookFactory.create(in);
                in.close();
                in = null;
                f2 = null;
                //Initialize style
                exportInitialize(wb);
                //Creating UI entity Tables
                int theRow = entityRow;
                for (int i = 0; i < childEntityList.size(); i++) {
                    EntityDefinition entDef = childEntityList.get(i);
                    // Same loop as in no-template mode; the first entity's table reuses the
                    // template's table, as decided in exportExcelTable.
                    theRow = exportEntityDefinition(entDef, theRow, titleCol - 1, i);
                    theRow = theRow + TABLES_ROW_GAP;
                    logger.info("Creating Excel Table for " + entDef.getEntityName() + " success.");
                }
                out = new FileOutputStream(targetFile);
                wb.write(out);
                wb = null;
                logger.info("Create entity " + entityName +" in "+targetFile+" success.");
            }
        } catch (Exception e) {
            throw new DataException("010053", e);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Initialize cell style
     * @param wb
     */
    private void exportInitialize(XSSFWorkbook wb) {
        // In no-template mode a fresh RAW_DATA sheet is created and the seven legend styles are
        // built through XSSFExcelUtils.createColor with fixed component values.
        if (hasNoTemplate) {
            sheet = wb.createSheet(RAW_DATA_SHEET_NAME);
            legendCellStyle0 = XSSFExcelUtils.createColor(wb, 79, 129, 189);
            legendCellStyle1 = XSSFExcelUtils.createColor(wb, 128, 100, 162);
            legendCellStyle2 = XSSFExcelUtils.createColor(wb, 0, 176, 80);
            legendCellStyle3 = XSSFExcelUtils.createColor(wb, 192, 80, 77);
            legendCellStyle4 = XSSFExcelUtils.createColor(wb, 128, 128, 128);
            legendCellStyle5 = XSSFExcelUtils.createColor(wb, 247, 150, 70);
            legendCellStyle6 = XSSFExcelUtils.createColor(wb, 31, 73, 125);
        } else {
            sheet = wb.getSheet(RAW_DATA_SHEET_NAME);
            // Each style is taken from the template cell at the position where the same caption or
            // value will be written, with captions in column titleCol - 1 and values in column
            // titleCol.
            entityNameLabelStyle = XSSFExcelUtils.getCellStyle(sheet, entityRow, titleCol - 1);
            entityNameStyle = XSSFExcelUtils.getCellStyle(sheet, entityRow, titleCol);
            uisLabelStyle = XSSFExcelUtils.getCellStyle(sheet, uiLabelRow, titleCol - 1);
            uisStyle = XSSFExcelUtils.getCellStyle(sheet, uiLabelRow, titleCol);
            fieldIdLabelStyle = XSSFExcelUtils.getCellStyle(sheet, fieldIdRow, titleCol - 1);
            tableHeaderStyle = XSSFExcelUtils.getCellStyle(sheet, fieldIdRow, titleCol);
            tableStyle = XSSFExcelUtils.getCellStyle(sheet, 0);
            // The template must also contain a "-Index-" sheet whose cells in rows 1 to 7 of
            // column 1 supply the legend styles.
            legendCellStyle0 = XSSFExcelUtils.getCellStyle(wb.getSheet("-Index-"), 1, 1);
            legendCellStyle1 = XSSFExcelUtils.getCellStyle(wb.getSheet("-Index-"), 2, 1);
            legendCellStyle2 = XSSFExcelUtils.getCellStyle(wb.getSheet("-Index-"), 3, 1);
            legendCellStyle3 = XSSFExcelUtils.getCellStyle(wb.getSheet("-Index-"), 4, 1);
            legendCellStyle4 = XSSFExcelUtils.getCellStyle(wb.getSheet("-Index-"), 5, 1);
            legendCellStyle5 = XSSFExcelUtils.getCellStyle(wb.getSheet("-Index-"), 6, 1);
            legendCellStyle6 = XSSFExcelUtils.getCellStyle(wb.getSheet("-Index-"), 7, 1);
        }
    }

    /**
     * Writes three rows starting at theRow: the entity caption and name, then the UI caption and
     * labels, then the field id caption beside the table header. It returns the row after the
     * table, for example theRow 0 giving 2 + 2 = 4.
     */
    private int exportEntityDefinition(EntityDefinition entDef, int theRow, final int theCol, int tableIndex) {
        logger.info("Creating Excel Table for " + entDef.getEntityName());
        //Export UI Entity Label
        exportEntityNameLabel(EXCEL_TABLE_ENTITY_NAME_HEADER, theRow, theCol);
        //Export UI Entity Name
        exportEntityName(entDef.getEntityName(), theRow, theCol + 1);
        theRow = theRow + 1;
        //Export UI Label Label
        exportUisLabel(EXCEL_TABLE_UI_LABEL_HEADER, theRow, theCol);
        //Export UI Labels
        exportUis(entDef, theRow, theCol + 1);
        theRow = theRow + 1;
        //Export Field ID Label
        exportFieldIdsLabel(EXCEL_TABLE_FIELD_ID_HEADER, theRow, theCol);
        return exportExcelTable(entDef, theRow, theCol + 1, tableIndex);
    }

    private void exportEntityNameLabel(String entityNameLabel, int theRow, int theCol) {
        XSSFCell cell = XSSFExcelUtils.getCell(sheet, theRow, theCol);
        if (hasNoTemplate) {
            // POI column widths are in 1/256 of a character, so 4096 is about 16 characters.
            sheet.setColumnWidth(theCol, 4096);
           XSSFExcelUtils.setCellValue(cell, entityNameLabel, XSSFExcelUtils.changeCellStyle4EntityNameLabel(wb, cell));
        } else {
            XSSFExcelUtils.setCellValue(cell, entityNameLabel, entityNameLabelStyle);
        }
    }

    private void exportEntityName(String entityName, int theRow, int theCol) {
        XSSFCell cell = XSSFExcelUtils.getCell(sheet, theRow, theCol);
        if (hasNoTemplate) {
            sheet.setColumnWidth(theCol, 4096);
            XSSFExcelUtils.setCellValue(cell, entityName, XSSFExcelUtils.changeCellStyle4EntityName(wb, cell));
        } else {
            XSSFExcelUtils.setCellValue(cell, entityName, entityNameStyle);
        }
    }

    private void exportUisLabel(String uisLabel, int theRow, int theCol) {
        XSSFCell cell = XSSFExcelUtils.getCell(sheet, theRow, theCol);
        if (hasNoTemplate) {
            XSSFExcelUtils.setCellValue(cell, uisLabel,
                XSSFExcelUtils.changeCellStyle4UIsLabelNameLabel(wb, cell));
        } else {
          XSSFExcelUtils.setCellValue(cell, uisLabel, uisLabelStyle);
        }
    }


    private void exportFieldIdsLabel(String fieldIdsLabel, int theRow, int theCol) {
        XSSFCell cell = XSSFExcelUtils.getCell(sheet, theRow, theCol);
        if (hasNoTemplate) {
           XSSFExcelUtils.setCellValue(cell, fieldIdsLabel,
                XSSFExcelUtils.changeCellStyle4FieldsIDLabel(wb, cell));
        } else {
            XSSFExcelUtils.setCellValue(cell,fieldIdsLabel, fieldIdLabelStyle);
        }
    }


    /**
     * Writes one row: first the additional UI labels with the entity name substituted, then one
     * "${fieldId}" placeholder per field, so a field "itemNo" gives "${itemNo}". Every written
     * column is set to width 4096.
     */
    private void exportUis(EntityDefinition entDef, int theRow, int theCol) {
        XSSFCell cell = XSSFExcelUtils.getCell(sheet, theRow, theCol);
        //Set default style
        XSSFCellStyle specialUisStyle = uisStyle;
        if (hasNoTemplate) {
            // In no-template mode one style is derived from the first cell and reused for all
            // cells in the row.
            specialUisStyle = XSSFExcelUtils.changeCellStyle4UIsLabelName(wb, cell);
        }
        XSSFRow excelRow = XSSFExcelUtils.getRow(sheet, theRow);
        for (String columnsUi : XSSFExcelUtils.additionalColumnUis) {
            if (StringUtils.contains(columnsUi, UILABEL_REPLACE_TEMPLATE_0)) {
                columnsUi = StringUtils.replace(columnsUi, UILABEL_REPLACE_TEMPLATE_0, entDef.getEntityName());
            }
            XSSFExcelUtils.setCellValue(XSSFExcelUtils.getCell(excelRow, theCol++), columnsUi, specialUisStyle);
            // theCol was already advanced by the post-increment, so theCol - 1 is the column just
            // written.
            sheet.setColumnWidth(theCol - 1, 4096);
        }

        List<FieldDefinition> fieldList = entDef.getFieldDefinitions();
        for (FieldDefinition fdef : fieldList) {
            String fieldId = fdef.getFieldId();
            String str = "${" + fieldId + "}";
            XSSFExcelUtils.setCellValue(XSSFExcelUtils.getCell(excelRow, theCol++), str,
                    changeColorDependingly(specialUisStyle, fdef));
            sheet.setColumnWidth(theCol - 1, 4096);
        }
    }

    /**
     * Only the first table in template mode reuses the template's existing table; every other
     * table, and every table in no-template mode, is created new.
     */
    private int exportExcelTable(EntityDefinition entDef, int theRow, int theCol, int tableIndex) {
        List<FieldDefinition> fieldList = entDef.getFieldDefinitions();
        String tableName = TABLENAME_PREFIX + entDef.getEntityName();
        if (tableIndex == 0 && !hasNoTemplate) {
            return addColumnsForExcelTable(theRow, theCol, fieldList, XSSFExcelUtils.additionalColumnFieldsName.length, tableName);
        }
        return createNewExcelTable(theRow, theCol, tableIndex, fieldList, XSSFExcelUtils.additionalColumnFieldsName.length, tableName);
    }

    /**
     * The table covers the header row plus one data row, across the additional columns followed by
     * one column per field. For example, from row 2, column 1 with 3 fields and k additional
     * names, the area ends at row 3, column k + 3.
     */
    private int createNewExcelTable(int theRow, int theCol, int tableIndex, List<FieldDefinition> fieldList, 
            int additionalCount, String tableName) {
        XSSFTable excelTable = sheet.createTable();
        excelTable.setName(tableName);
        excelTable.setDisplayName(tableName);
        CTTable cctable = excelTable.getCTTable();
        // take only BASE_TABLE_ROW_COUNT rows for an empty table
        AreaReference newRef = new AreaReference(new CellReference(theRow, theCol), new CellReference(theRow + BASE_TABLE_ROW_COUNT - 1, theCol
                + fieldList.size() + additionalCount - 1));
        cctable.setRef(newRef.formatAsString());
        // Table ids are one-based, so the table at index 0 gets id 1 and the one at index 2 gets
        // id 3.
        tableIndex++;
        cctable.setId(tableIndex);
        cctable.setTotalsRowShown(true);
        if (hasNoTemplate) {
            cctable.setTableStyleInfo(XSSFExcelUtils.getCreateTableStyleInfo(cctable));
        } else {
            cctable.setTableStyleInfo(tableStyle);
        }

        CTTableColumns cttabcols = cctable.addNewTableColumns();
        // Column ids and header cell positions share this counter, so column id n sits in sheet
        // column theCol + n - 1.
        int columnCounter = 1;
        for (String fieldName : XSSFExcelUtils.additionalColumnFieldsName) {
            exportTableAddOneColumn(theRow, theCol, cttabcols, columnCounter++, fieldName);
        }
        for (FieldDefinition fdef : fieldList) {
            String cellValue = fdef.getFieldId();
            exportTableAddOneColumn(theRow, theCol, cttabcols, columnCounter++, cellValue);
        }
        cctable.addNewAutoFilter();
        return theRow + BASE_TABLE_ROW_COUNT;
    }

    //Reuse the template's first table, writing the header cells with the template header style and resizing its columns
    private int addColumnsForExcelTable(int theRow, int theCol, List<FieldDefinition> fieldList, int additionalCount, String tableName) {
        int allColumnsCount = fieldList.size() + additionalCount;
        XSSFRow row = XSSFExcelUtils.getRow(sheet, theRow);
        XSSFCellStyle headerStyle = row.getCell(theCol).getCellStyle();
        for (int i = 0; i < allColumnsCount; i++) {
            String val = getHeaderColumnName(fieldList, additionalCount, i);
            XSSFExcelUtils.setCellValue(XSSFExcelUtils.getCell(row, theCol + i), val, headerStyle);
        }
        XSSFTable tbl = XSSFExcelUtils.getXSSFTable(sheet, 0);
        tbl.setName(tableName);
        tbl.setDisplayName(tableName);
        CellReference refStart = tbl.getStartCellReference();
        CellReference refEnd = tbl.getEndCellReference();

        CTTableColumns cols = tbl.getCTTable().getTableColumns();
        // Existing column definitions are removed so that the new list, numbered 1 to n, replaces
        // them rather than being appended.
        cols.setTableColumnArray(null);
        cols.setCount(allColumnsCount);
        for (int i = 0; i < allColumnsCount; i++) {
            CTTableColumn col = cols.addNewTableColumn();
            String val = getHeaderColumnName(fieldList, additionalCount, i);
            col.setName(val);
            col.setId(i + 1);
        }
        // The row span of the template table is kept and only its width changes. A table starting
        // at B3 with 5 columns becomes B3 to F on its original end row.
        tbl.getCTTable().setRef(
                new CellRangeAddress(refStart.getRow(), refEnd.getRow(), refStart.getCol(), refStart.getCol() + allColumnsCount - 1)
                        .formatAsString());
        return theRow + BASE_TABLE_ROW_COUNT;
    }

    /**
     * Indexes below the number of additional names map to those names; higher indexes map to
     * fields. With 2 additional names, index 3 gives the second field's id.
     */
    private String getHeaderColumnName(List<FieldDefinition> fieldList, int additionalCount, int i) {
        String val = "";
        if (i < XSSFExcelUtils.additionalColumnFieldsName.length) {
            val = XSSFExcelUtils.additionalColumnFieldsName[i];
        } else {
            val = fieldList.get(i - additionalCount).getFieldId();
        }
        return val;
    }

    private void exportTableAddOneColumn(int theRow, int theCol, CTTableColumns cttabcols, int columnCounter, String cellValue) {
        CTTableColumn newColumn = cttabcols.addNewTableColumn();
        newColumn.setId(columnCounter);
        newColumn.setName(cellValue);
        // columnCounter starts at 1, so the first header cell lands in column theCol.
        XSSFCell cell = XSSFExcelUtils.getCell(sheet, theRow, (theCol - 1 + columnCounter));
        if (hasNoTemplate) {
            XSSFExcelUtils.setCellValue(cell, cellValue,
                    XSSFExcelUtils.changeCellStyle4TableHeaderStyle(wb, cell));
        } else {
            XSSFExcelUtils.setCellValue(cell, cellValue, tableHeaderStyle);
        }
    }

    /**
     * Choose header style depending on field
     * @param theUIsStyle - default style from entity row UIs
     * @param fdef
     * @return
     */
    private XSSFCellStyle changeColorDependingly(XSSFCellStyle theUIsStyle, FieldDefinition fdef) {
        // Checks run in order and the first match wins, so a collection field with a codelist data
        // type still gets legendCellStyle5.
        boolean isCollection = EntityDefModel.isCollectionFieldType(fdef.getFieldType());
        if (isCollection)
            return legendCellStyle5;
        boolean iscodelist = EntityDefModel.isCodelistDataType(fdef.getDataType());
        if (iscodelist) {
            return legendCellStyle2;
        }
        String lookupname = fdef.getEntityLookup();
        // StringUtils.startsWith returns false for a null lookup, so fields without a lookup fall
        // through to the default style.
        if (StringUtils.startsWith(lookupname, "Hcl")) {
            return legendCellStyle3;
        }
        return theUIsStyle;
    }

}
