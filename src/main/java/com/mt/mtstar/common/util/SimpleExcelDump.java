/*
 * Streams rows of text into an XLSX workbook using POI's streaming API, splits them across
 * numbered sheets and writes the result to a file. Callers set options, call appendRow for each
 * row, then call export once. export disposes the workbook, so the instance cannot be reused
 * afterwards. rowCount counts title rows as well as data rows, and it drives both the sheet breaks
 * and the flushes.
 */
package com.mt.mtstar.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class SimpleExcelDump {
	private static final Logger logger = LoggerFactory.getLogger(SimpleExcelDump.class);

    public static final int DEFAULT_BATCH_SIZE = 1000;
    public static final int DEFAULT_ROW_PER_SHEET = 100000;
    public static final String DEFAULT_SHEET_NAME_PREFIX = "DataSheet";
    
    private Collection<Object> titleRow;
    private SXSSFWorkbook wb;
    private SXSSFSheet currentSheet;
    private int batchSize; 
    private int maxRowPerSheet;
    private String sheetNamePrefix;
    private int sheetCount = 0;
    private int rowCount = 0;
    
    public SimpleExcelDump() {
    	titleRow = new ArrayList<Object>();
    	// A window of -1 keeps every row in memory until flushRows is called, so the flush in
    	// appendRow is the only thing that bounds memory.
    	wb = new SXSSFWorkbook(-1); 
    	batchSize = DEFAULT_BATCH_SIZE;
    	maxRowPerSheet = DEFAULT_ROW_PER_SHEET;
    	sheetNamePrefix = DEFAULT_SHEET_NAME_PREFIX;
    }
    
    public SimpleExcelDump(boolean isCompressTempFiles) {
    	this();
    	if (isCompressTempFiles) {
    		wb.setCompressTempFiles(true);
    	}
    } 
    
    public SimpleExcelDump(Collection<Object> titleRow) {
    	this();
    	if (titleRow != null) {
    		this.titleRow = titleRow;
    	}
    }
    
    /**
     * Append a row to curent sheet
     * @param row
     * @throws IOException
     */
    public void appendRow(Collection<Object> row) throws IOException {
    	// rowCount includes each sheet's title. With maxRowPerSheet 3, the title goes to index 0
    	// and data rows to indexes 1 and 2. rowCount then reaches 3, which starts a new sheet
    	// whose title is again at index 0.
    	if (sheetCount == 0 || rowCount % maxRowPerSheet == 0) {
    		addSheet();
    	}
    	addRow(row);
    	
    	// Flushed rows are written to a temporary file and can no longer be changed.
    	if (rowCount % batchSize == 0) {
    		currentSheet.flushRows();
    	}
    } 

	public void export(String filePath) throws IOException {
    	export(new File(filePath));
	} 
	
    public void export(File f) throws IOException {
    	// If this is a empty sheet, add title row
    	if (sheetCount == 0 && titleRow != null && !titleRow.isEmpty()) {
    		appendRow(null);
    	}
        FileOutputStream out = null;
        try {
	        out = new FileOutputStream(f);
	        wb.write(out);
        }
        finally{
        	if (out != null) {
        		try {
        			out.close();
        		}
        		catch(Exception e) {
        			logger.error("Exception closing the output stream.", e);
        		}
        	}
        	if (wb != null) {
        		// Deletes the temporary files that back the streamed sheets, even when the write
        		// failed.
        		wb.dispose();
        	}
        }
    }
    
    private void addSheet() {
    	sheetCount++;
    	currentSheet = wb.createSheet(sheetNamePrefix + sheetCount);
    	
    	// Append title row to current sheet
    	addRow(titleRow);
    }
    
    private void addRow(Collection<Object> r) {
    	// A null or empty row adds nothing and is not counted. This is how appendRow(null) in
    	// export creates a sheet and its title without adding a data row.
    	if (r == null || r.isEmpty()) {
    		return;
    	}
    	rowCount++;
    	int rowIndex = getRowIndex();
    	SXSSFRow row = currentSheet.createRow(rowIndex);
    	int i = 0;
    	for (Object c : r) {
    		SXSSFCell cell  = row.createCell(i);
    		// Every cell is stored as text, and null becomes an empty string.
    		String value = c == null ? "" : c.toString();
    		cell.setCellValue(value);
    		i++;
    	}
    }
    
    private int getRowIndex() {
    	// rowCount has already been incremented, so the first row of each sheet gets index 0.
    	return (rowCount - 1) % maxRowPerSheet;
    }

	public void setTitleRow(Collection<Object> titleRow) {
		if (titleRow == null) {
			this.titleRow = new ArrayList<>();
		}
		else {
			this.titleRow = titleRow;
		}
	}

	/**
	 * Values of 1 or less fall back to the default. Set this and maxRowPerSheet before the first
	 * appendRow, because both are applied to the running rowCount.
	 */
	public void setBatchSize(int batchSize) {
		if (batchSize <= 1) {
			this.batchSize = DEFAULT_BATCH_SIZE;
		}
		else {
			this.batchSize = batchSize;
		}
	}

	public void setMaxRowPerSheet(int maxRowPerSheet) {
		if (maxRowPerSheet <= 1) {
			this.maxRowPerSheet = DEFAULT_ROW_PER_SHEET;
		}
		else {
			this.maxRowPerSheet = maxRowPerSheet;
		}
	}

	public void setSheetNamePrefix(String sheetNamePrefix) {
		if(StringUtils.isEmpty(sheetNamePrefix)) {
			this.sheetNamePrefix = DEFAULT_SHEET_NAME_PREFIX;
		}
		else {
			this.sheetNamePrefix = sheetNamePrefix;
		}
	}
    
}
