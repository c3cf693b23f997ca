/*
 * Exercises the Excel export side: FormTemplateCreator writes a RAW_DATA sheet laid out as one
 * Excel table per entity and child entity, and FormEntityExporter fills that layout with a stored
 * record. The class-wide setup saves one Item with a codelist size, a date, a vendor, two colour
 * children and two image children sharing one JPEG attachment. It also saves a custom field
 * definition that relabels ItemColor's color field. The tests read the written workbooks back with
 * POI and compare cell texts, table names and ranges, styles and picture anchors. The last test
 * feeds the export through ExcelEntitiesConverter to check that it imports back unchanged.
 */
package com.core.cbx.exp;

import static com.core.cbx.action.ActionDispatcherTest.list;
import static com.core.cbx.action.ActionDispatcherTest.record;
import static com.core.cbx.action.ActionDispatcherTest.save;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.core.cbx.TestDatabase;
import com.core.cbx.action.workerAction.UploadAttachmentWorkerAction;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DataCoreTest;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.codelist.service.CodelistManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.imp.excel.ExcelEntitiesConverter;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.util.PrintUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFTable;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTable;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableColumn;

public class ExcelExportTest {
    private static DynamicEntity item;
    /**
     * The saved vendor, whose id the re-imported item's vendor reference must match.
     */
    private static DynamicEntity vendor;
    /**
     * Bytes of the uploaded JPEG, compared against each picture read back after import.
     */
    private static byte[] jpeg;

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.start();
        AuthenticationUtil.login("demo");
        // Creates the SIZE book only when its code M is not yet present, because ExcelImportTest
        // makes the same check against the same test database and either class may run first.
        if (CodelistManager.loadCodelistItem("SIZE", "DEMO", 1, "M") == null) {
            DataCoreTest.saveBook("SIZE", "DEMO");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4x4 image encoded as JPEG in memory gives attachment content without needing a file on
        // disk.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", out);
        jpeg = out.toByteArray();
        UploadAttachmentWorkerAction upload = new UploadAttachmentWorkerAction("logo.jpg", new ByteArrayInputStream(jpeg), true);
        upload.execute();
        // Both ItemImage children below point at this single Image record, so the export has two
        // picture rows backed by one attachment.
        DynamicEntity image = save("Image", "original", upload.getAttachment());
        vendor = DynamicEntityModel.createDefaultEntity("Vendor");
        vendor.put("refNo", "V-EXP");
        DynamicEntityModel.saveEntity(vendor);
        item = save("Item", "itemName", "Shirt", "size", CodelistManager.loadCodelistItem("SIZE", "DEMO", 1, "M"),
                "launchDate", DateTime.forDateOnly(2025, 4, 15), "vendor", vendor,
                "itemColors", list(record("ItemColor", "color", "RED"), record("ItemColor", "color", "BLUE")),
                "itemImages", list(record("ItemImage", "image", image), record("ItemImage", "image", image)));
        // A custom field definition for ItemColor whose label Shade replaces the color column's
        // label, as the exported cell F9 shows.
        save("CustFieldDef", "module", "item", "applyToEntity", "ItemColor", "applyToDomain", "/", "isLatest", true,
                "custFieldDefItem", list(record("CustFieldDefItem", "fieldId", "color", "fieldLabel", "Shade")));
    }

    /**
     * XSSFWorkbook loads the whole stream up front, so the returned sheet stays usable after the
     * try block closes the file.
     */
    private static XSSFSheet open(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return new XSSFWorkbook(in).getSheet("RAW_DATA");
        }
    }

    /**
     * Converts an A1-style reference to a zero-based row and column; a row or cell that was never
     * written throws NullPointerException, which makes an absent cell fail the test.
     */
    private static String text(XSSFSheet sheet, String cell) {
        CellReference ref = new CellReference(cell);
        return sheet.getRow(ref.getRow()).getCell(ref.getCol()).getStringCellValue();
    }

    /** Each table's name, range and, for the last one, its column names. */
    private static List<String> tables(XSSFSheet sheet) {
        List<String> tables = new ArrayList<String>();
        for (XSSFTable table : sheet.getTables()) {
            tables.add(table.getName() + " " + table.getCTTable().getRef());
        }
        List<String> columns = new ArrayList<String>();
        // Index 2 is the third table, the ItemImage one in these layouts; a sheet with fewer than
        // three tables throws here.
        for (CTTableColumn column : sheet.getTables().get(2).getCTTable().getTableColumns().getTableColumnList()) {
            columns.add(column.getName());
        }
        tables.add(columns.toString());
        return tables;
    }

    @Test
    public void writesTheTemplateOfAnEntityAloneOrInATemplateWorkbook() throws Exception {
        File file = new File(TestDatabase.DIR, "item-template.xlsx");
        // Single-file form: domain /, entity Item, output file.
        new FormTemplateCreator().exportFormTemplate("/", "Item", file);
        XSSFSheet sheet = open(file);
        // Row 1 names the entity, row 2 holds labels and row 3 holds field IDs; placeholders such
        // as $PARENTENTITYNAME$ and ${itemName} are expected to stay unresolved in a bare
        // template. Child blocks start with their entity name in column B: ItemColor at row 8 and
        // ItemImage at row 15.
        String[][] cells = {{"A1", "Entity:"}, {"B1", "Item"}, {"A2", "UI Label:"}, {"B2", "Mode"},
            {"D2", "$PARENTENTITYNAME$ Ref.Key"}, {"E2", "Item Ref.Key"}, {"O2", "${itemName}"}, {"A3", "Field ID:"},
            {"E3", "_Key"}, {"O3", "itemName"}, {"B8", "ItemColor"}, {"E9", "ItemColor Ref.Key"}, {"B15", "ItemImage"}};
        for (String[] cell : cells) {
            // The cell reference is the assertion message, so a failure names the cell.
            assertEquals(cell[0], cell[1], text(sheet, cell[0]));
        }
        List<String> layout = tables(sheet);
        // Each range starts at the field-ID row, so tblItem B3:W4 covers header row 3 and one
        // empty row 4; the ItemImage column list shows _RefRow and _RefKey ahead of the fields.
        assertEquals("[tblItem B3:W4, tblItemColor B10:K11, tblItemImage B17:J18, "
                + "[mode, _RefRow, _RefKey, _Key, domainId, id, image, parentId, revision]]", layout.toString());
        // M2 and S2 (zero-based row 1, columns 12 and 18) are label cells that the template fills
        // with two different colours, compared here by their ARGB hex.
        assertEquals("FFF79646", sheet.getRow(1).getCell(12).getCellStyle().getFillForegroundXSSFColor().getARGBHex());
        assertEquals("FF00B050", sheet.getRow(1).getCell(18).getCellStyle().getFillForegroundXSSFColor().getARGBHex());

        File folder = new File(TestDatabase.DIR, "templates");
        folder.mkdirs();
        // Folder form: the file name is built from the entity name, and the layout must equal the
        // single-file one.
        new FormTemplateCreator().exportFormTemplate("/", "Item", folder.getPath(), null);
        assertEquals(layout, tables(open(new File(folder, "Item Import Raw Data Template.xlsx"))));

        // A hand-built template: a RAW_DATA sheet whose rows 1-3 have a styled column A, one table
        // given only a range, a column and a style, and an -Index- sheet.
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet raw = workbook.createSheet("RAW_DATA");
        XSSFCellStyle style = workbook.createCellStyle();
        for (int row = 0; row < 3; row++) {
            raw.createRow(row).createCell(0).setCellStyle(style);
            raw.getRow(row).createCell(1);
        }
        CTTable table = raw.createTable().getCTTable();
        table.setRef("B3:C4");
        table.addNewTableColumns().addNewTableColumn().setName("mode");
        table.addNewTableStyleInfo().setName("TableStyleLight9");
        workbook.createSheet("-Index-");
        File template = new File(folder, "template.xlsx");
        try (OutputStream out = new FileOutputStream(template)) {
            workbook.write(out);
        }
        File target = new File(TestDatabase.DIR, "by-template");
        target.mkdirs();
        // Array form taking domain, entity, locale, template path and target folder, followed by
        // five numeric strings whose meaning this test does not check.
        new FormTemplateCreator().exportFormTemplate(new String[] {"/", "Item", "en_US", template.getPath(),
            target.getPath(), "0", "1", "2", "1", "2"});
        sheet = open(new File(target, "Item Import Raw Data Template.xlsx"));
        // Using a template must not change the table layout.
        assertEquals(layout, tables(sheet));
        // A8 lies below the template's three styled rows, yet it is expected to get the same
        // column-A style, so the style is carried into new rows.
        assertEquals(style.getIndex(), sheet.getRow(7).getCell(0).getCellStyle().getIndex());
        // The ItemColor table, which the template did not have, takes the style of the template's
        // table.
        assertEquals("TableStyleLight9", sheet.getTables().get(1).getCTTable().getTableStyleInfo().getName());
        assertEquals("Item Ref.Key", text(sheet, "E2"));
    }

    @Test
    public void writesEachTemplateOfAReusedCreatorOrOfAllEntitiesToItsOwnFile() throws Exception {
        File folder = new File(TestDatabase.DIR, "all");
        folder.mkdirs();
        // One creator object serves all three calls below, so state left by an earlier export must
        // not leak into later ones.
        FormTemplateCreator creator = new FormTemplateCreator();
        creator.exportFormTemplate("/", "Item", new File(folder, "item.xlsx"));
        // With a null template path the plain layout is written; Vendor has one child table,
        // tblVendorContact.
        creator.exportFormTemplate(new String[] {"/", "Vendor", "en_US", null, folder.getPath(), "0", "1", "2", "1", "2"});
        List<String> names = new ArrayList<String>();
        for (XSSFTable table : open(new File(folder, "Vendor Import Raw Data Template.xlsx")).getTables()) {
            names.add(table.getName());
        }
        assertEquals("[tblVendor, tblVendorContact]", names.toString());
        // No earlier call wrote the Item Import Raw Data Template.xlsx checked next, so the ALL
        // export must write a file of that form per entity into the folder of the given file.
        creator.exportFormTemplate("/", "ALL", new File(folder, "all.xlsx"));
        assertEquals("Item", text(open(new File(folder, "Item Import Raw Data Template.xlsx")), "B1"));
    }

    @Test
    public void exportsARecordWithChildrenAndPicturesThatImportsBack() throws Exception {
        File file = new File(TestDatabase.DIR, "item.xlsx");
        // getFullEntity loads the children too, which the exporter needs to fill the child tables.
        DynamicEntity stored = DynamicEntityModel.getFullEntity("Item", item.getId());
        // With locale en_US, field labels come out as English text, such as Item Name in N2.
        new FormEntityExporter().exportEntity(stored, file, "en_US", "/");
        XSSFSheet sheet = open(file);
        // Row 4 holds the item; rows 11-12 hold the two colours, numbered 1 and 2 in column C,
        // with the parent's key in column D. The ItemImage header moves down to row 18 because the
        // colour table grew by one row.
        String[][] cells = {{"D2", "Item Ref.Key"}, {"N2", "Item Name"}, {"R2", "Size"}, {"D3", "_Key"},
            {"D4", item.getId()}, {"N4", "Shirt"}, {"R4", "M"}, {"D9", "Item Ref.Key"}, {"F9", "Shade"},
            {"C11", "1"}, {"F11", "RED"}, {"C12", "2"}, {"D12", item.getId()}, {"F12", "BLUE"}, {"H17", "Picture"},
            {"B18", "mode"}, {"H18", "image"}, {"D20", item.getId()}};
        for (String[] cell : cells) {
            assertEquals(cell[0], cell[1], text(sheet, cell[0]));
        }
        // Compared with the bare template, each table now ends at its last data row: tblItemColor
        // B10:K12 for two colours and tblItemImage B18:J20 for two images.
        assertEquals("[tblItem B3:V4, tblItemColor B10:K12, tblItemImage B18:J20, "
                + "[mode, _RefRow, _RefKey, _Key, domainId, id, image, parentId, revision]]", tables(sheet).toString());
        List<String> anchors = new ArrayList<String>();
        // Records each picture's top-left anchor cell as an A1 reference.
        for (XSSFShape picture : sheet.getDrawingPatriarch().getShapes()) {
            XSSFClientAnchor anchor = (XSSFClientAnchor) picture.getAnchor();
            anchors.add(new CellReference(anchor.getRow1(), anchor.getCol1()).formatAsString());
        }
        // The pictures sit in column H, the image column, of the two ItemImage data rows 19 and
        // 20.
        assertEquals("[H19, H20]", anchors.toString());

        File template = new File(TestDatabase.DIR, "item-given-template.xlsx");
        new FormTemplateCreator().exportFormTemplate("/", "Item", template);
        XSSFSheet given = open(template);
        // Adds a note at D5 (zero-based row 4, column 3), just below tblItem, to check that
        // content of a given template survives the export.
        given.createRow(4).createCell(3).setCellValue("note");
        try (OutputStream out = new FileOutputStream(template)) {
            given.getWorkbook().write(out);
        }
        File byTemplate = new File(TestDatabase.DIR, "item-by-template.xlsx");
        // Template form: the record is written into a copy of the given template, saved at the
        // second file.
        new FormEntityExporter().exportEntity(stored, template, byTemplate, "en_US", "/");
        // Filling a template must give the same table layout as the plain export.
        assertEquals(tables(sheet), tables(open(byTemplate)));
        assertEquals("note", text(open(byTemplate), "D5"));

        // Writes mode A into the first column of every data row, the mode ExcelImportTest uses for
        // rows of new records, so the import below builds records from the sheet instead of
        // loading the stored one.
        for (XSSFTable table : sheet.getTables()) {
            // Starts one row past the header and includes the end row.
            for (int row = table.getStartCellReference().getRow() + 1; row <= table.getEndCellReference().getRow(); row++) {
                sheet.getRow(row).getCell(table.getStartCellReference().getCol()).setCellValue("A");
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            sheet.getWorkbook().write(out);
        }
        ExcelEntitiesConverter converter = new ExcelEntitiesConverter();
        // item is the module name the converter reads the tables for.
        List<DynamicEntity> records = converter.convert(file, "item");
        // An empty log means no cell failed to convert.
        assertEquals("", converter.getMsgLogger().getMessage());
        assertEquals(1, records.size());
        DynamicEntity back = records.get(0);
        assertEquals("Shirt", back.getString("itemName"));
        assertEquals("M", back.getEntity("size").getString("code"));
        // The date-only launch date must survive export and re-import.
        assertEquals(DateTime.forDateOnly(2025, 4, 15), back.getDateTime("launchDate"));
        assertEquals(vendor.getId(), back.getEntity("vendor").getId());
        List<String> colors = new ArrayList<String>();
        for (DynamicEntity color : back.getEntityCollection("itemColors")) {
            colors.add(color.getString("color"));
        }
        assertEquals("[RED, BLUE]", colors.toString());
        assertEquals(2, back.getEntityCollection("itemImages").size());
        for (DynamicEntity picture : back.getEntityCollection("itemImages")) {
            // Each picture placed in the sheet must come back as exactly the uploaded bytes.
            assertArrayEquals(jpeg, PrintUtil.getImage(picture.getEntity("image")));
        }
    }
}
