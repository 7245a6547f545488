package com.mt.mtstar.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimpleExcelDumpTest {

	@TempDir
	Path dir;

	@Test
	void splitsRowsIntoNumberedSheetsEachStartingWithTheTitle() throws Exception {
		SimpleExcelDump dump = new SimpleExcelDump(Arrays.<Object>asList("id", "name"));
		dump.setMaxRowPerSheet(3);
		dump.setSheetNamePrefix("Rows");
		dump.appendRow(Arrays.<Object>asList(1, "a"));
		dump.appendRow(Arrays.<Object>asList(2, null));
		dump.appendRow(Arrays.<Object>asList(3, "c"));

		List<List<List<String>>> sheets = exportAndRead(dump, "Rows");
		assertEquals(Arrays.asList(
				Arrays.asList(Arrays.asList("id", "name"), Arrays.asList("1", "a"), Arrays.asList("2", "")),
				Arrays.asList(Arrays.asList("id", "name"), Arrays.asList("3", "c"))), sheets);
	}

	@Test
	void titleOnlyDumpExportsOneSheetHoldingTheTitle() throws Exception {
		SimpleExcelDump dump = new SimpleExcelDump();
		dump.setTitleRow(Arrays.<Object>asList("id"));
		assertEquals(Arrays.asList(Arrays.asList(Arrays.asList("id"))), exportAndRead(dump, SimpleExcelDump.DEFAULT_SHEET_NAME_PREFIX));
	}

	@Test
	void settersFallBackToDefaultsForTooSmallValuesAndEmptyPrefix() throws Exception {
		SimpleExcelDump dump = new SimpleExcelDump(true);
		dump.setMaxRowPerSheet(1);
		dump.setSheetNamePrefix("");
		dump.appendRow(Arrays.<Object>asList("a"));
		dump.appendRow(Arrays.<Object>asList("b"));
		assertEquals(Arrays.asList(Arrays.asList(Arrays.asList("a"), Arrays.asList("b"))),
				exportAndRead(dump, SimpleExcelDump.DEFAULT_SHEET_NAME_PREFIX));
	}

	/** Exports the dump, checks that sheet i is named prefix + i, and returns each sheet's cell texts. */
	private List<List<List<String>>> exportAndRead(SimpleExcelDump dump, String prefix) throws Exception {
		File f = dir.resolve("dump.xlsx").toFile();
		dump.export(f);
		List<List<List<String>>> sheets = new ArrayList<>();
		try (XSSFWorkbook wb = new XSSFWorkbook(f)) {
			for (Sheet sheet : wb) {
				assertEquals(prefix + (sheets.size() + 1), sheet.getSheetName());
				List<List<String>> rows = new ArrayList<>();
				for (Row row : sheet) {
					List<String> cells = new ArrayList<>();
					for (Cell cell : row) {
						cells.add(cell.getStringCellValue());
					}
					rows.add(cells);
				}
				sheets.add(rows);
			}
		}
		return sheets;
	}
}
