/*
 * Round-trips sheets through both readers. Each test writes a workbook with Apache POI into a
 * JUnit temporary directory, reads it with the reader its extension selects, and checks the
 * ImportResult. Every test runs once as .xls and once as .xlsx, so both readers are held to the
 * same expectations.
 */
package com.brabeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ImportTest {
	/**
	 * Calendar months count from 0, so 0 and 2 are the first and third month. Times are local
	 * midnight and are compared exactly after the round trip.
	 */
	static final Date CREATED = new GregorianCalendar(2026, 0, 15).getTime();
	static final Date DUE = new GregorianCalendar(2026, 2, 1).getTime();

	@TempDir
	Path dir;

	// writes the rows as the first sheet of an .xls or .xlsx file; null leaves a cell out
	String write(String format, Object[]... rows) throws Exception {
		Workbook wb = format.equals("xls") ? new HSSFWorkbook() : new XSSFWorkbook();
		Sheet sheet = wb.createSheet();
		for (int r = 0; r < rows.length; r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				Object v = rows[r][c];
				if (v == null)
					continue;
				Cell cell = row.createCell(c);
				if (v instanceof String)
					cell.setCellValue((String) v);
				else if (v instanceof Date)
					cell.setCellValue((Date) v);
				else
					cell.setCellValue(((Number) v).doubleValue());
			}
		}
		// The name is fixed per format, so a second write of one format within a test overwrites
		// the first.
		String path = dir.resolve("sheet." + format).toString();
		try (OutputStream out = new FileOutputStream(path)) {
			wb.write(out);
		}
		return path;
	}

	// reads the file with the reader for its format
	static ImportResult read(String path) throws ImportException {
		return path.endsWith(".xls") ? new SheetParser().readFile(path)
				: new WorkbookReader().readWorkbook(path);
	}

	static List<String> names(List<Entry> entries) {
		List<String> names = new ArrayList<String>();
		for (Entry e : entries)
			names.add(e.name);
		return names;
	}

	@ParameterizedTest
	@ValueSource(strings = { "xls", "xlsx" })
	void importsEveryColumnGroupsAndChildren(String format) throws Exception {
		// The Owner header matches no known column, so it becomes an extra. Child A fills only
		// eleven cells and Child B five, leaving the rest absent.
		ImportResult result = read(write(format,
				new Object[] { "Id", "Title", "Date Created", "Date", "Value", "Groups", "Label", "Percent",
						"Rank", "Items", "Locked", "Total", "Comment", "Flagged", "Hidden", "Owner" },
				new Object[] { 1, "Parent", CREATED, DUE, 12.5, "Ann, Bob", "L1", 0.29, 2, "1, 2", "yes", 7,
						"note", "no", 1, "Eve" },
				new Object[] { "1.1", "Child A", null, null, 0, "Bob", null, null, null, null, "no" },
				new Object[] { 1.2, "Child B", null, null, 3 }));

		assertEquals("Owner", result.extraNames[0]);
		assertEquals(3, result.entries.size());
		Entry parent = result.entries.get(0);
		assertEquals("1", parent.name);
		assertEquals("Parent", parent.title);
		assertEquals(CREATED, parent.dateCreated);
		assertEquals(DUE, parent.date);
		assertEquals(12.5, parent.value);
		assertEquals("L1", parent.label);
		// A percent stored as the fraction 0.29 reads back as the whole number 29.
		assertEquals(29, parent.percent);
		assertEquals(Integer.valueOf(2), parent.rank);
		assertEquals(2, parent.items.items.size());
		assertEquals(1, parent.items.items.get(0).value);
		assertEquals(2, parent.items.items.get(1).value);
		assertEquals(Boolean.TRUE, parent.locked);
		assertEquals(Boolean.FALSE, parent.flagged);
		assertEquals(Boolean.TRUE, parent.hidden);
		assertEquals(Integer.valueOf(7), parent.total);
		assertEquals("note", parent.comment);
		assertEquals("Eve", parent.slots[0]);
		// Ids 1.1 as text and 1.2 as a number both nest under row 1. Row 1's numeric id reads as
		// the name 1, not 1.0.
		assertEquals(Arrays.asList("1.1", "1.2"), names(parent.children));

		Entry childA = result.entries.get(1);
		assertEquals(Boolean.FALSE, childA.locked);
		assertEquals(Boolean.TRUE, childA.flagged); // a Value of 0 flags the row

		// Bob appears in two rows but yields one group; ids count from 1 in first-seen order.
		assertEquals(2, result.namedItems.size());
		assertEquals(1, result.namedItemsByName.get("Ann").id);
		assertEquals(2, result.namedItemsByName.get("Bob").id);
		String links = "";
		for (RowItemLink link : result.links)
			links += link.entry.name + " " + link.item.name + "; ";
		// Links follow row order, then the order of names within a Groups cell.
		assertEquals("1 Ann; 1 Bob; 1.1 Bob; ", links);
	}

	@ParameterizedTest
	@ValueSource(strings = { "xls", "xlsx" })
	void leavesOutBlankRowsAndRowsWhoseTotalIsNotANumber(String format) throws Exception {
		// Value is the first column and is left empty in most rows. Row b's title is only spaces,
		// row c has text in Total, and row y has only a Value and an Id.
		ImportResult result = read(write(format,
				new Object[] { "Value", "Id", "Title", "Total" },
				new Object[] { null, "a", "kept", 1 },
				new Object[] { null, "b", "  " },
				new Object[] { null, "c", "no total", "n/a" },
				new Object[] { null, "x", "title after empty cells" },
				new Object[] { 5, "y" }, // only a number
				new Object[] { null, "d", "kept too", 2 }));
		// b and c are expected to be dropped. x and y show that a missing Total or Title alone
		// does not drop a row.
		assertEquals(Arrays.asList("a", "x", "y", "d"), names(result.entries));
	}

	@ParameterizedTest
	@ValueSource(strings = { "xls", "xlsx" })
	void aReaderReadsItsSecondFileAsItsFirst(String format) throws Exception {
		String path = write(format, new Object[] { "Title", "Owner" }, new Object[] { "t", "Eve" });
		SheetParser parser = new SheetParser();
		WorkbookReader reader = new WorkbookReader();
		for (int i = 0; i < 2; i++) {
			// The same reader object reads the file twice, so nothing left from the first read may
			// shift the second read's extra names or slots.
			ImportResult result = format.equals("xls") ? parser.readFile(path) : reader.readWorkbook(path);
			assertEquals("Owner", result.extraNames[0]);
			assertEquals("Eve", result.entries.get(0).slots[0]);
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "xls", "xlsx" })
	void aCellThatCannotBeReadNamesTheRow(String format) throws Exception {
		String path = write(format,
				new Object[] { "Title", "Date" },
				new Object[] { "fine", DUE },
				new Object[] { "bad", "soon" });
		ImportException e = assertThrows(ImportException.class, () -> read(path));
		// Row numbers count from 1 and include the header, so the second data row is row 3.
		assertEquals("Invalid Date in row 3.", e.getMessage());
	}

	@ParameterizedTest
	@ValueSource(strings = { "xls", "xlsx" })
	void aMissingFileOrOneOfTheOtherFormatIsAnImportException(String format) throws Exception {
		ImportException e = assertThrows(ImportException.class,
				() -> read(dir.resolve("missing." + format).toString()));
		// A missing file gives the same message as a file of the wrong format.
		assertEquals("Cannot read the workbook", e.getMessage());

		// Writes the other format, then renames the file to this format's extension, so the
		// extension no longer matches the content.
		String other = write(format.equals("xls") ? "xlsx" : "xls", new Object[] { "Title" });
		String path = Files.move(dir.resolve(other), dir.resolve("other." + format)).toString();
		e = assertThrows(ImportException.class, () -> read(path));
		assertEquals("Cannot read the workbook", e.getMessage());
	}
}
