/*
 * Drives ExcelEntitiesConverter with workbooks built in memory. addTable lays out each entity as a
 * title cell and an Excel table whose header row holds field IDs, write saves the workbook to a
 * temp file, and the tests then check the converter's record list and message log. The setup
 * stores a vendor, a hierarchy node, an Item with two colours and a second Item. The sheets refer
 * to these by refNo through the _Key and _RefKey columns, with the mode codes A, U, D and AL.
 * Further tests cover MessageLogger's message format, the per-module pre-import hook loader, and
 * CellValueUtils's cell coercions.
 */
package com.core.cbx.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.core.cbx.TestDatabase;
import com.core.cbx.action.workerAction.ImportWorkerAction;
import com.core.cbx.attachment.file.FileManagerFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DataCoreTest;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.codelist.service.CodelistManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.imp.excel.CellValueUtils;
import com.core.cbx.imp.excel.ExcelEntitiesConverter;
import com.core.cbx.security.AuthenticationUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTable;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableColumn;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableColumns;

public class ExcelImportTest {
    /**
     * Field IDs of the Item header: _Key identifies the row's record and _RefRow gives a line
     * number for messages. vendor_RefKey points at a _Key in another table, vendorLink and
     * hierarchy take stored values, hierarchy_hcl names the hierarchy, and image names a picture.
     */
    private static final String[] ITEM_HEADER = {"mode", "_Key", "_RefRow", "itemName", "launchDate", "size",
        "vendor_RefKey", "vendorLink", "tags", "hierarchy", "hierarchy_hcl", "image"};
    private static DynamicEntity storedItem;
    private static DynamicEntity storedVendor;
    private static DynamicEntity node;

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.start();
        AuthenticationUtil.login("demo");
        if (CodelistManager.loadCodelistItem("SIZE", "DEMO", 1, "M") == null) {   // ExcelExportTest's book
            DataCoreTest.saveBook("SIZE", "DEMO");
        }
        storedVendor = save(DynamicEntityModel.createDefaultEntity("Vendor"), "refNo", "VEND-DB");
        // A stored Hcl named Product with the node Apparel/Tops, so a sheet can name the node by
        // lineage and the hierarchy by name.
        DynamicEntity hcl = DynamicEntityModel.createDefaultEntity("Hcl");
        hcl.put("name", "Product");
        node = DynamicEntityModel.createDynamicEntity("HclNode");
        node.put("fullLineage", "Apparel/Tops");
        hcl.getEntityCollection("hclNodes").add(node);
        DynamicEntityModel.saveEntity(hcl);
        // ITEM-DB is stored with BLUE and GREEN colours, which the ItemColor rows later update and
        // delete.
        storedItem = DynamicEntityModel.createDefaultEntity("Item");
        for (String color : new String[] {"BLUE", "GREEN"}) {
            DynamicEntity child = DynamicEntityModel.createDynamicEntity("ItemColor");
            child.put("color", color);
            storedItem.getEntityCollection("itemColors").add(child);
        }
        save(storedItem, "refNo", "ITEM-DB");
        // ITEM-KEPT is stored with no colours.
        save(DynamicEntityModel.createDefaultEntity("Item"), "refNo", "ITEM-KEPT");
    }

    /**
     * Puts one field, saves, and returns the same entity, so callers can read the id it has after
     * saving.
     */
    private static DynamicEntity save(DynamicEntity entity, String fieldId, Object value) throws Exception {
        entity.put(fieldId, value);
        DynamicEntityModel.saveEntity(entity);
        return entity;
    }

    /**
     * Counts tables across all tests of the class, so each new table gets an id and a name
     * Table<n> not used before in the run.
     */
    private static int tableCount;

    /** A table of the entity: its name two rows above the header row (firstRow), then the rows. */
    private static void addTable(XSSFSheet sheet, int firstRow, String entityName, String[] header, Object[]... rows) {
        // The title goes in column A two rows above the header, leaving the row between empty.
        sheet.createRow(firstRow - 2).createCell(0).setCellValue(entityName);
        List<Object[]> lines = new ArrayList<Object[]>();
        lines.add(header);
        for (Object[] row : rows) {
            lines.add(row);
        }
        for (int i = 0; i < lines.size(); i++) {
            Row row = sheet.createRow(firstRow + i);
            for (int j = 0; j < lines.get(i).length; j++) {
                Object value = lines.get(i)[j];
                // Only strings and numbers make cells: null leaves the cell absent, and numbers
                // are stored as doubles, so 12 becomes 12.0.
                if (value instanceof String) {
                    row.createCell(j).setCellValue((String) value);
                } else if (value instanceof Number) {
                    row.createCell(j).setCellValue(((Number) value).doubleValue());
                }
            }
        }
        CTTable table = sheet.createTable().getCTTable();
        int id = ++tableCount;
        table.setId(id);
        table.setName("Table" + id);
        table.setDisplayName("Table" + id);
        // The range runs from column A of the header row to the last column of the last data row;
        // for firstRow 2, four rows and twelve columns that is A3:L7. An empty Object[] row still
        // counts toward the range.
        table.setRef(new AreaReference(new CellReference(firstRow, 0),
                new CellReference(firstRow + rows.length, header.length - 1)).formatAsString());
        CTTableColumns columns = table.addNewTableColumns();
        // The table's column names must match the header cells written above.
        columns.setCount(header.length);
        for (int j = 0; j < header.length; j++) {
            CTTableColumn column = columns.addNewTableColumn();
            column.setId(j + 1);
            column.setName(header[j]);
        }
    }

    private static File write(XSSFWorkbook workbook) throws Exception {
        // createTempFile gives every workbook its own file in the test directory.
        File file = File.createTempFile("import", ".xlsx", TestDatabase.DIR);
        try (OutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        return file;
    }

    /**
     * Returns the first record whose field equals value, or null if none does. value must not be
     * null, and the comparison uses equals, so a number never matches a string.
     */
    private static DynamicEntity find(List<DynamicEntity> records, String fieldId, String value) {
        for (DynamicEntity record : records) {
            if (value.equals(record.get(fieldId))) {
                return record;
            }
        }
        return null;
    }

    @Test
    public void convertsParentsWithChildrenCodelistsAndReferences() throws Exception {
        XSSFWorkbook workbook = new XSSFWorkbook();
        // An empty RAW_DATA sheet comes before RAW_DATA_item, which carries all the tables; the
        // records expected below must therefore come from the sheet suffixed with the module name.
        workbook.createSheet("RAW_DATA");
        XSSFSheet sheet = workbook.createSheet("RAW_DATA_item");
        // GregorianCalendar months are zero-based, so month 2 is March, matching the 2025-03-01
        // expected below.
        double launch = DateUtil.getExcelDate(new GregorianCalendar(2025, 2, 1).getTime());
        addTable(sheet, 2, "Item", ITEM_HEADER,
                new Object[] {"A", "NEW-1", null, "Shirt", launch, "M", "V1", "VEND-DB", "S, M", "Apparel/Tops", "Product", ""},
                new Object[] {"A", "NEW-2", 12, "Scarf", null, "ZZ", null, null, null, null, null, "logo"},
                new Object[] {"U", "ITEM-DB", null, "Renamed", null, "QQ"},
                new Object[] {"AL", "ITEM-KEPT"});
        // Children point to their parent's _Key through _RefKey: RED joins the new Shirt, while
        // the U and D rows change GREEN and remove BLUE on the stored ITEM-DB, with _Key_color
        // left empty.
        addTable(sheet, 10, "ItemColor", new String[] {"mode", "_Key_color", "_RefKey", "color", "remark"},
                new Object[] {"A", null, "NEW-1", "RED", "new"},
                new Object[] {"U", null, "ITEM-DB", "GREEN", "updated"},
                new Object[] {"D", null, "ITEM-DB", "BLUE"});
        // The Vendor table comes after the Item table that refers to V1, yet the reference must
        // still be resolved.
        addTable(sheet, 17, "Vendor", new String[] {"mode", "_Key", "vendorName"}, new Object[] {"A", "V1", "Acme"});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // Anchored from L4 to M5 (zero-based column 11, row 3), which is the image cell of Shirt's
        // row, whose image text is empty. The picture is also named logo, the text in Scarf's
        // image cell, and both rows are expected to get an image.
        XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, 0, 0, 11, 3, 12, 4);
        sheet.createDrawingPatriarch().createPicture(anchor, workbook.addPicture(png.toByteArray(),
                XSSFWorkbook.PICTURE_TYPE_PNG)).getCTPicture().getNvPicPr().getCNvPr().setName("logo");

        ExcelEntitiesConverter converter = new ExcelEntitiesConverter();
        List<DynamicEntity> records = converter.convert(write(workbook), "item");

        // Shirt, Scarf, ITEM-DB, ITEM-KEPT and the Acme vendor.
        assertEquals(5, records.size());
        DynamicEntity shirt = find(records, "itemName", "Shirt");
        DynamicEntity vendor = find(records, "vendorName", "Acme");
        // The Shirt's vendor must be the very vendor record built from the sheet, not a copy, and
        // that vendor must come before the Shirt in the list.
        assertSame(vendor, shirt.getEntity("vendor"));
        assertTrue(records.indexOf(vendor) < records.indexOf(shirt));
        assertEquals(DateTime.forDateOnly(2025, 3, 1), shirt.getDateTime("launchDate"));
        assertEquals("M", shirt.getEntity("size").getString("code"));
        // vendorLink names the stored vendor by refNo and is expected to hold that vendor's id as
        // a string.
        assertEquals(storedVendor.getId(), shirt.getString("vendorLink"));
        // The hierarchy is resolved from the lineage Apparel/Tops within the Hcl named Product.
        assertEquals(node.getId(), shirt.getEntity("hierarchy").getId());
        List<String> tags = new ArrayList<String>();
        for (DynamicEntity tag : shirt.getEntityCollection("tags")) {
            tags.add(tag.getEntity("ref").getString("code"));
        }
        // The comma-separated codes become one tag entity per code, in order, each referring to
        // its codelist item.
        assertEquals("[S, M]", tags.toString());
        DynamicEntity attachment = shirt.getEntity("image").getEntity("original");
        // The Image created from the picture is stamped with the logged-in demo user.
        assertEquals("demo@DEMO demo", shirt.getEntity("image").getString("createUser") + " "
                + shirt.getEntity("image").getString("createUserName"));
        // The picture's bytes are stored through the DB file manager under the attachment's
        // filePath.
        assertNotNull(FileManagerFactory.getInstance().getFileManager("DB").resolveFile(attachment.getString("filePath")));
        DynamicEntity red = shirt.getEntityCollection("itemColors").iterator().next();
        assertEquals("new", red.getString("remark"));

        DynamicEntity scarf = find(records, "itemName", "Scarf");
        // An unknown code leaves the field null and is logged instead of failing the row.
        assertNull(scarf.get("size"));
        assertNotNull(scarf.getEntity("image"));
        assertTrue(converter.getMsgLogger().hasError());
        assertEquals("ERR:  Line 12 [Item, Size]: [000002] Cannot find the codelist: ZZ in book: SIZE\n"
                + "ERR:  Raw Line 6 [Item, Size]: [000002] Cannot find the codelist: QQ in book: SIZE\n",
                converter.getMsgLogger().getMessage());

        DynamicEntity updated = find(records, "refNo", "ITEM-DB");
        assertEquals(storedItem.getId(), updated.getId());
        // An AL row loads the stored record itself, with the same id.
        assertEquals(find(records, "refNo", "ITEM-KEPT").getId(), DynamicEntityModel.findUniqueEntityBy("Item", "refNo",
                "ITEM-KEPT", false).getId());
        // convert does not save; the test saves the updated record and reloads it to see the child
        // changes applied.
        DynamicEntityModel.saveEntity(updated);
        DynamicEntity reloaded = DynamicEntityModel.getFullEntity("Item", storedItem.getId());
        assertEquals("Renamed", reloaded.getString("itemName"));
        // BLUE was deleted, and GREEN remains with its new remark.
        assertEquals(1, reloaded.getEntityCollection("itemColors").size());
        assertEquals("updated", reloaded.getEntityCollection("itemColors").iterator().next().getString("remark"));
    }

    @Test
    public void reportsRowsWhoseRecordIsMissingAndSkipsABlankRow() throws Exception {
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet("RAW_DATA");
        addTable(sheet, 2, "Item", new String[] {"mode", "_Key", "itemName"}, new Object[] {"U", "NO-ITEM", "X"},
                new Object[] {"D", "NO-ITEM-2"}, new Object[0], new Object[] {"AL", "ITEM-DB"},
                new Object[] {"AL", "ITEM-KEPT"}, new Object[] {"A", "F-1"});
        sheet.removeRow(sheet.getRow(5));
        sheet.getRow(8).createCell(2).setCellFormula("\"Sh\"&\"irt\"");
        workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
        addTable(sheet, 12, "ItemColor", new String[] {"mode", "_Key_color", "_RefKey", "color"},
                new Object[] {"U", null, "ITEM-DB", "PINK"}, new Object[] {"D", null, "ITEM-KEPT", "RED"});

        ExcelEntitiesConverter converter = new ExcelEntitiesConverter();
        List<DynamicEntity> records = converter.convert(write(workbook), "item");

        // _RawRow holds the sheet line as a string, 9 for the F-1 row.
        assertEquals("Shirt", find(records, "_RawRow", "9").getString("itemName"));
        assertEquals(0, find(records, "refNo", "ITEM-KEPT").getEntityCollection("itemColors").size());
        String missing = "]: [000002] Cannot find the ";
        assertEquals("ERR:  Raw Line 4 [Item, _Key" + missing + "entity in DB. Value=NO-ITEM\n"
                + "ERR:  Raw Line 5 [Item, _Key" + missing + "entity in DB. Value=NO-ITEM-2\n"
                + "ERR:  Raw Line 14 [Item, _RefKey" + missing + "corresponding child entity in parent entity\n"
                + "ERR:  Raw Line 15 [Item, _RefKey" + missing + "corresponding child entity in parent entity\n",
                converter.getMsgLogger().getMessage());
    }

    @Test
    public void reactivatesACancelledDocumentWhenItsModuleAllows() throws Exception {
        DynamicEntity cancelled = DynamicEntityModel.createDefaultEntity("Item");
        cancelled.put("docStatus", "canceled");
        save(cancelled, "refNo", "ITEM-OLD");
        // Turns on import.item.reactivateCanceledDoc for domain /; the config manager is then
        // reloaded under a temporary system login so the new value takes effect.
        DynamicEntity config = DynamicEntityModel.createDynamicEntity("SystemConfig");
        config.put("domainId", "/");
        config.put("configKey", "import.item.reactivateCanceledDoc");
        save(config, "configValue", "true");
        AuthenticationUtil.systemTempLogin();
        try {
            SystemConfigManager.getInstance().init();
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
        XSSFWorkbook workbook = new XSSFWorkbook();
        // Both are AL rows: ITEM-OLD is cancelled and ITEM-KEPT is not.
        addTable(workbook.createSheet("RAW_DATA"), 2, "Item", new String[] {"mode", "_Key", "itemName"},
                new Object[] {"AL", "ITEM-OLD", "Back"}, new Object[] {"AL", "ITEM-KEPT", "Kept"});

        ExcelEntitiesConverter converter = new ExcelEntitiesConverter();
        List<DynamicEntity> records = converter.convert(write(workbook), "item");

        DynamicEntity back = records.get(0);
        // A reactivated document comes back as a new record carrying the row's values, not as the
        // cancelled record.
        assertNotEquals(cancelled.getId(), back.getId());
        assertEquals("Back", back.getString("itemName"));
        // getCancelEntityMap links the new record to the cancelled one it replaces, and only the
        // cancelled row has an entry.
        assertEquals(cancelled.getId(), converter.getCancelEntityMap().get(back).getId());
        assertEquals(1, converter.getCancelEntityMap().size());
    }

    @Test
    public void reportsAFileItCannotReadAndKeepsNoRecords() throws Exception {
        XSSFWorkbook workbook = new XSSFWorkbook();
        // The only sheet is named Items, not RAW_DATA.
        addTable(workbook.createSheet("Items"), 2, "Item", new String[] {"mode", "_Key"}, new Object[] {"A", "X"});
        ExcelEntitiesConverter converter = new ExcelEntitiesConverter();
        assertTrue(converter.convert(write(workbook), "item").isEmpty());
        // A missing RAW_DATA sheet yields an empty list and one message instead of an exception.
        assertEquals("[000003] Cannot find sheet: RAW_DATA\n", converter.getMsgLogger().getMessage());

        workbook.setSheetName(0, "RAW_DATA");
        converter = new ExcelEntitiesConverter();
        // A negative time limit leaves no time, so the conversion is expected to stop at once with
        // an empty list.
        ImportTaskTimer.getInstance().start(-1);
        try {
            assertTrue(converter.convert(write(workbook), "item").isEmpty());
        } finally {
            // The timer is a shared singleton; stopping it in finally keeps the limit from
            // reaching later tests.
            ImportTaskTimer.getInstance().stop();
        }
        assertEquals("[000003] The import ran out of its time\n", converter.getMsgLogger().getMessage());
    }

    @Test
    public void collectsMessagesWithLinesAndLabels() throws Exception {
        MessageLogger logger = new MessageLogger();
        // log takes a zero-based row and column, so 0, 2 prints as Cell C1; INFO messages do not
        // count as errors.
        logger.log(0, 2, "read");
        assertFalse(logger.hasError());
        DynamicEntity row = DynamicEntityModel.createDynamicEntity("Item");
        row.put("_RawRow", "7");
        // With a row given, the line comes from its _RawRow, and the field ID vendor is shown as
        // its label Vendor.
        logger.error(row, "vendor", "not found");
        // A null field prints only the entity name.
        logger.error(row, null, "skipped");
        // Given an entity name instead of a row, no line is printed, and the field ID appears as
        // written.
        logger.error("Vendor", "vendorName", "too long");
        assertTrue(logger.hasError());
        assertEquals("INFO: Cell C1: read\nERR:  Raw Line 7 [Item, Vendor]: not found\nERR:  Raw Line 7 [Item]: skipped\n"
                + "ERR:  [Vendor, vendorName]: too long\n", logger.getMessage());
    }

    @Test
    public void loadsTheHookOfAModuleWhereOneExists() throws Exception {
        // The DEMO domain has a pre-import hook for Item, which logs checked followed by the
        // entity's refNo.
        ImportWorkerAction hook = PreImportWorkerActionLoader.getPreImportWorkerAction("DEMO", "Item");
        MessageLogger logger = new MessageLogger();
        hook.setMsgLogger(logger);
        hook.setEntity(storedItem);
        hook.execute();
        assertEquals("checked ITEM-DB\n", logger.getMessage());
        // No hook exists for vendor in domain DEMO or in the root domain /, and the loader returns
        // null in both cases.
        assertNull(PreImportWorkerActionLoader.getPreImportWorkerAction("DEMO", "vendor"));
        assertNull(PreImportWorkerActionLoader.getPreImportWorkerAction("/", "vendor"));
    }

    @Test
    public void readsAndCoercesCells() {
        Row row = new XSSFWorkbook().createSheet().createRow(4);
        Cell flag = row.createCell(0);
        flag.setCellValue(true);
        Cell number = row.createCell(1);
        number.setCellValue(2.5);
        Cell date = row.createCell(2);
        // Month 1 is February, so this is 2024-02-29, a leap day.
        date.setCellValue(DateUtil.getExcelDate(new GregorianCalendar(2024, 1, 29).getTime()));
        Cell text = row.createCell(3);
        text.setCellValue(" 29/02/2024 ");
        Cell formula = row.createCell(4);
        formula.setCellFormula("B5*2");
        // A true boolean reads as the string 1.
        assertEquals("1", CellValueUtils.getStringCellValue(flag));
        assertTrue(CellValueUtils.getBooleanCellValue(flag));
        // The text yes is not read as true.
        assertFalse(CellValueUtils.getBooleanValue("yes"));
        assertEquals(new BigDecimal("2.5"), CellValueUtils.getBigDecimalCellValue(number));
        // 2.5 is not a whole number, so no Long is returned.
        assertNull(CellValueUtils.getLongCellValue(number));
        assertEquals("2024-02-29", CellValueUtils.getDateTimeCellValue(date).format("YYYY-MM-DD"));
        // Text is trimmed and read day first.
        assertEquals("2024-02-29", CellValueUtils.getDateTimeCellValue(text).format("YYYY-MM-DD"));
        // The formula has a cached value only after evaluation; B5*2 gives 2.5*2 = 5.0.
        row.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator().evaluateFormulaCell(formula);
        assertEquals(5.0, CellValueUtils.getCellValue(formula));
        // Large whole numbers print with no exponent and no decimal part, while 2.5 keeps its
        // fraction.
        assertEquals("12345678901 2.5", CellValueUtils.getStringValue(12345678901.0) + " " + CellValueUtils.getStringCellValue(number));
        assertEquals("C5", CellValueUtils.getCellLocation(date));
    }
}
