/*
 * Builds an .xlsx workbook in memory with Apache POI and writes it to disk. create starts a fresh
 * workbook and records the target path. createWorksheet adds a sheet with landscape fit-to-page
 * printing and a freeze pane, builds a new library of named styles and resets the row counter.
 * setTitle and appendInstancesToWorksheet then fill that sheet, autoSizeColumns adjusts widths,
 * and save writes the file. processCell turns each Java value into a cell value and obtains its
 * style from getCellStyle. getCellStyle caches styles by name, and after createWorksheet that
 * cache is the same map as the style library. Writing into a sheet needs createWorksheet to have
 * run first, and save needs the path from create.
 */
package com.welvoza.manager.commander.commands.excel.client;

import com.welvoza.manager.commander.commands.base.IFileDataWriter;
import com.google.common.collect.Maps;

import io.promind.communication.facade.data.CockpitAdapterDataEntry;
import io.promind.communication.facade.data.CockpitGenericDataHierarchy;
import io.promind.utils.StringUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelWriter extends ExcelReader implements IFileDataWriter{

	private static final Logger LOGGER = LoggerFactory.getLogger(ExcelWriter.class);
	  
	/**
	 * Replaced by create and only written out by save, so sheets added before create are dropped
	 * along with the old workbook.
	 */
	private transient XSSFWorkbook workbook;
	private transient Sheet currentWorkSheet;
	private String filename;
	private String fileExtension;
	private String finalFilePath;
	/**
	 * Built by each createWorksheet call and then also used as the style cache, so styles added by
	 * getCellStyle or appendStyle end up in this same map.
	 */
	private transient Map<String, XSSFCellStyle> styles;
	private transient FormulaEvaluator evaluator;
	private transient CellValue cellValue;
	private transient CreationHelper creationHelper;
	
	/**
	 * Index of the next free row on the current sheet: 0 after createWorksheet, advanced by
	 * appendInstancesToWorksheet.
	 */
	private Integer currentRow;
	
	/**
	 * Sets up a workbook and creation helper right away so getCellStyle and processCell can run
	 * before create. The current worksheet stays null until createWorksheet.
	 */
	public ExcelWriter() {
		
		// Field initializers run before the constructor body, so this replaces the map created by
		// the cellStyleCache declaration with another empty one.
		this.cellStyleCache = Maps.newHashMap();
		this.setWorkbook(new XSSFWorkbook());
		this.setCurrentWorkSheet(null);
		this.creationHelper = this.getWorkbook().getCreationHelper();
		
	}
	
    @Override
    public void create(final String absoluteFileLocation) {
    	
    	// Create xls entity
    	this.setWorkbook(new XSSFWorkbook());
    	// The helper has to belong to the new workbook, because getCellStyle registers data
    	// formats through it; a helper from the previous workbook would register them there
    	// instead.
    	this.creationHelper = this.getWorkbook().getCreationHelper();

    	// create a formula evaluator to support recalculation of formulas
    	this.setEvaluator(this.getWorkbook().getCreationHelper().createFormulaEvaluator());
    	
    	//set final file path
    	this.setFinalFilePath(absoluteFileLocation);
    	
    }
    
    @Override
    public void createWorksheet(final String sheetName, final int freezeColumns, final int freezeRows) {

    	// The new sheet becomes the target of setTitle and appendInstancesToWorksheet; sheets
    	// created earlier stay in the workbook but are no longer written to.
    	this.setCurrentWorkSheet(this.getWorkbook().createSheet(sheetName));
    	// Each call creates a new set of fonts and styles inside the workbook, so calling it once
    	// per sheet adds one set per sheet.
    	this.setStyles(assignDefaultStyles(this.getWorkbook()));
    	
    	// Because the cache is now the library map, getCellStyle("header", null) returns the
    	// library's header style rather than creating a new bordered one.
    	this.cellStyleCache = this.getStyles();
    	
        final PrintSetup printSetup = this.getCurrentWorkSheet().getPrintSetup();
        
        // Set landscape
        printSetup.setLandscape(true);
        
        // Fit to page
        this.getCurrentWorkSheet().setFitToPage(true);
        this.getCurrentWorkSheet().setHorizontallyCenter(true);

        //column to freeze (zero based), freezeRow to freeze (zero based)
        this.getCurrentWorkSheet().createFreezePane(freezeColumns, freezeRows);
        
        this.setCurrentRow(0);
        
    }
    
    /**
     * Requires createWorksheet to have run, since both the current sheet and the "title" style are
     * null before that.
     */
    public void setTitle(final String title, final Integer mergeCells, final Integer titleRowNum) {
        
        this.setTitle(this.getCurrentWorkSheet(), title, mergeCells, titleRowNum);
        
    }
    
    public void setTitle(final Sheet workSheet, final String title, final Integer mergeCells, final Integer titleRowNum) {
    	
        final Row titleRow = workSheet.createRow(titleRowNum);
        // The row becomes 1.6 times its current height, truncated to a short.
        titleRow.setHeight((short)(titleRow.getHeight() * 1.6));
        Cell titleCell = titleRow.createCell(0);
        titleCell.setCellValue(title);
        titleCell.setCellStyle(this.getStyles().get("title"));
        // The merged region spans columns 0 through mergeCells inclusive, so mergeCells 4 joins
        // columns A to E of the title row.
        workSheet.addMergedRegion(new CellRangeAddress(titleRowNum, titleRowNum, 0, mergeCells));
        
    }    

    /**
     * Writes one header row holding the keys of the first non-null entry, then one row per entry
     * with its values converted by processCell. For example startRow 2 with three entries gives
     * the header in row 2, data in rows 3 to 5, and currentRow 6. Each row follows its own entry's
     * key iteration order, so the values line up under the headers only when all entries yield
     * their keys in the same order.
     */
    @Override
    public void appendInstancesToWorksheet(final List<CockpitAdapterDataEntry> incomingDataList,
    		final CockpitGenericDataHierarchy incomingDataParent, final Integer startRow) {

        Row dataRow = null;
        Cell dataCell = null;
        Row headerRow_name;
        Row headerRow_reference = null;
        
        Integer rowIterator = startRow;
        Integer colIterator = 0;
        
        boolean includeReferenceRow = false;
        Integer totalPropCount = 0;
        Map<String, Map<String, Object>> itemDefMap_level1 = new HashMap<String, Map<String, Object>>();

        for (final CockpitAdapterDataEntry objInstance : incomingDataList) {
            
            // Null entries take no row, so the rows that follow close the gap.
            if(objInstance == null) {
                
                LOGGER.error("Found an empty data entry from the incoming data list. I will skip it.");
                continue;
                
            }
            
            //HEADER ROW#1: write the field.name to the row
            if(rowIterator == startRow) {
                
                headerRow_name = this.getCurrentWorkSheet().createRow(rowIterator);
                
                for (final Map.Entry<String, Object> propDef : objInstance.entrySet()) {

                	dataCell = headerRow_name.createCell(colIterator);
                    dataCell.setCellValue(propDef.getKey());
                    dataCell.setCellStyle(this.getStyles().get("header"));
                    colIterator++;
                    
                }
                
                //increment rowIndex
                rowIterator++;
                
                //HEADER ROW#2: field.reference in row 2 (collapsed)
                if(includeReferenceRow == true) {
                    
                    colIterator = 0;
                    
                    headerRow_reference = this.getCurrentWorkSheet().createRow(rowIterator + 1);
                    headerRow_reference.setZeroHeight(true);

                    for (final Map.Entry<String, Object> propDef : objInstance.entrySet()) {

                    	dataCell = headerRow_reference.createCell(colIterator);
                        dataCell.setCellValue(propDef.getKey());
                        dataCell.setCellStyle(this.getStyles().get("header"));
                        colIterator++;
                        
                    }
                    
                    headerRow_reference = null;
                    
                    //increment rowIndex again
                    rowIterator++;
                    
                }
                
                headerRow_name = null;
                
            }

            //TABLE CONTENT: write the row itself:
            colIterator = 0;
            dataRow = this.getCurrentWorkSheet().createRow(rowIterator);
            
            for (final Map.Entry<String, Object> propDef : objInstance.entrySet()) {
            	
            	dataCell = dataRow.createCell(colIterator);

            	// No style format is passed, so processCell gives dates the "date_dd.mm.yyyy"
            	// style and every other value the bordered "default" style.
            	processCell(dataCell, propDef.getValue(), null);
         
                colIterator++;
                
            }
            
            // Increment
            rowIterator++;

            // Updated after every data row, so a caller can continue writing at getCurrentRow once
            // this returns.
            this.setCurrentRow(rowIterator);
            
        } 
        
    }

	/**
	 * Save the workbook to the final file path
	 * @return the written file, or null if saving failed
	 */
    @Override
    public String save() {
    	
    	String file = null;
    	
    	try {
    		
			// The target is the path recorded by create. An IOException does not leave this
			// method; it is logged and reported as a null return.
			file = this.saveWorkbook(this.getFinalFilePath());

		} catch (IOException e) {
			
			LOGGER.error("Error when saving Excel file", e);
			
		}
    	
    	return file;
    	
    }

    /**
     * Joins fileLocation and filename with no separator, so fileLocation must end with a path
     * separator when a filename is set. For example "/tmp/out/" with filename "report" and the
     * default extension becomes "/tmp/out/report.xlsx". An existing file at that path is
     * overwritten, and the path actually written is returned.
     */
    public String saveWorkbook(final String fileLocation) throws IOException {
        
        String file;
        
        if(StringUtils.isNotBlank(this.getFilename())) { 
            file = fileLocation + this.getFilename();
        } else {
            file = fileLocation;
        }
        
        String fileExt = this.getFileExtension();
        
        // The extension test ignores letter case, so "REPORT.XLSX" is kept as it is.
        if(!StringUtils.endsWithIgnoreCase(file, fileExt)) {

            // Accepts the extension with or without a leading dot, so "xlsx" and ".xlsx" both
            // append ".xlsx".
            if(!StringUtils.startsWith(fileExt, ".")) {
                fileExt = "." + fileExt;
            }
            
            file = file + fileExt;
            
        }
        
        // Write the output to a file
        try (FileOutputStream out = new FileOutputStream(file)) {
            this.getWorkbook().write(out);
        }
        
        return file;
        
	}
    
    /**
     * Cached cellStyles to avoid max cellStyle error in excel and improve performance
     */
    private transient Map<String, XSSFCellStyle> cellStyleCache = Maps.newHashMap();
    
	/**
     * Provide unique cellStyles according to the dataFormat conditions
     * @param dataFormat
	 * @param cellStyleFormat 
     * @return
     */
    public CellStyle getCellStyle(String cellStyleFormat, String dataFormat) {
        
        // The cache key is the style format, extended by "_" and the data format when one is
        // given, e.g. "date" with "dd.mm.yyyy" gives "date_dd.mm.yyyy".
        final String styleName = StringUtils.isNotBlank(dataFormat) ? cellStyleFormat + "_" + dataFormat : cellStyleFormat;
        
        // Check style is unique
        XSSFCellStyle cellStyle;
        
        // A blank style format always maps to the bordered "default" style, whatever the data
        // format; getCellStyle(null, "0.00") therefore returns a style without a number format.
        if(StringUtils.isBlank(cellStyleFormat)) {
            
            if(cellStyleCache.containsKey("default")) {
                return cellStyleCache.get("default");
            }
            
            cellStyle = this.getWorkbook().createCellStyle();
            cellStyle.setBorderBottom(BorderStyle.THIN);
            cellStyle.setBorderTop(BorderStyle.THIN);
            cellStyle.setBorderRight(BorderStyle.THIN);
            cellStyle.setBorderLeft(BorderStyle.THIN);
            cellStyleCache.put("default", cellStyle);
            
        } else {

            // A name that is already in the shared library, such as "even", is returned as is,
            // without the borders that are added below.
            if(!cellStyleCache.containsKey(styleName)) {
                
                if(StringUtils.isNotBlank(dataFormat)) {
                    
                    // Get parent style 
                	final CellStyle cellStyleParent = this.getCellStyle(cellStyleFormat, null);
                    cellStyle = this.getWorkbook().createCellStyle();
                    cellStyle.cloneStyleFrom(cellStyleParent);
                    
                } else {
                    cellStyle = this.getWorkbook().createCellStyle();
                }
                
                cellStyle.setBorderBottom(BorderStyle.THIN);
                cellStyle.setBorderTop(BorderStyle.THIN);
                cellStyle.setBorderRight(BorderStyle.THIN);
                cellStyle.setBorderLeft(BorderStyle.THIN);
                      
                if(StringUtils.isNotEmpty(dataFormat)) {
                    // getFormat registers the format string with the workbook if needed and
                    // returns its index, which the style then stores.
                    cellStyle.setDataFormat(creationHelper.createDataFormat().getFormat(dataFormat));
                }

                // Add style
                cellStyleCache.put(styleName, cellStyle);

            } else {

                // Get style
                cellStyle = cellStyleCache.get(styleName);
                
            }

        }
        
        return cellStyle;
        
    }

    /**
     * Process cell
     * @param dataCell
     * @param property
     */
    public void processCell(final Cell dataCell, final Object property, final String cellStyleFormatInput) {

        // A caller-chosen style format is used unchanged, so a date written with an explicit
        // format shows as a plain serial number unless that style carries its own date format.
        String cellStyleFormat = cellStyleFormatInput;
        String dataFormat = null;
        
        // Check setValue
        if(dataCell != null && property != null) {
            
            // Check value type
            if(property.getClass().getName().contains("String")) {
                dataCell.setCellValue(property.toString());
            } else {

                // Only when no style was requested do dates get the "date" style with the
                // dd.mm.yyyy format. getCellStyle then creates "date" and "date_dd.mm.yyyy" the
                // first time and reuses both afterwards.
                if(property instanceof Date) {
                    if(StringUtils.isBlank(cellStyleFormat)) {
                        cellStyleFormat = "date";
                        dataFormat = "dd.mm.yyyy";
                    }
                    dataCell.setCellValue((Date)property);
                } else {

                        // Integer, Double and Float are written as numeric cells, and BigDecimal
                        // is written through its double value.
                        if(property instanceof Integer) {
                            dataCell.setCellValue((Integer) property);                
                        } else {

                                if(property instanceof Double) {
                                    dataCell.setCellValue((Double) property);                
                                } else {

                                        if(property instanceof Float) {
                                            dataCell.setCellValue((Float) property);                
                                        } else {

                                                if(property instanceof BigDecimal) {
                                                    dataCell.setCellValue(((BigDecimal) property).doubleValue());                
                                                } else {

                                                	// Any other type is stored as the text of
                                                	// String.valueOf, so a Long 5 becomes the text "5"
                                                	// and a Boolean becomes "true" or "false".
                                                	final String propertyValueByReflection = String.valueOf(property);
                                                    dataCell.setCellValue(propertyValueByReflection);
                                                }

                                        }

                                }

                        }

                }

            }

        }
        
        // Set style on cell
        final CellStyle cs = this.getCellStyle(cellStyleFormat, dataFormat);
        
        if(dataCell != null && cs != null) {
            dataCell.setCellStyle(cs);
        }

    }
    
  
	/**
	 * Create a library of cell styles
	 * @param wb
	 * @return
	 */
	private Map<String, XSSFCellStyle> assignDefaultStyles(final XSSFWorkbook wb) {
	
		// Builds the named style library used by setTitle ("title") and by the header rows
		// ("header"). The other entries can be reached by name through getStyles, or by passing
		// their name as the style format to processCell.
		Map<String, XSSFCellStyle> styles = new HashMap<String, XSSFCellStyle>();
		XSSFCellStyle style;
	
		Font titleFont = wb.createFont();
		titleFont.setFontHeightInPoints((short)18);
		titleFont.setBold(true);
	
	    style = wb.createCellStyle();
	    style.setVerticalAlignment(VerticalAlignment.CENTER);
	    style.setFont(titleFont);
	    styles.put("title", style);
	
		Font whiteFont = wb.createFont();
		whiteFont.setFontHeightInPoints((short)11);
	   
		whiteFont.setColor(IndexedColors.WHITE.getIndex());

		Font defaultFont = wb.createFont();
		defaultFont.setFontHeightInPoints((short)11);		
	
	    style = wb.createCellStyle();
	    style.setAlignment(HorizontalAlignment.CENTER);
	    style.setVerticalAlignment(VerticalAlignment.CENTER);
	    style.setFillForegroundColor(IndexedColors.BLACK.getIndex());
	    style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	    style.setFont(whiteFont);
	    style.setWrapText(true);
	    styles.put("header", style);
	
	    style = wb.createCellStyle();
	    style.setAlignment(HorizontalAlignment.CENTER);
	    style.setWrapText(true);
	    style.setBorderRight(BorderStyle.THIN);
	    style.setRightBorderColor(IndexedColors.BLACK.getIndex());
	    style.setBorderLeft(BorderStyle.THIN);
	    style.setLeftBorderColor(IndexedColors.BLACK.getIndex());
	    style.setBorderTop(BorderStyle.THIN);
	    style.setTopBorderColor(IndexedColors.BLACK.getIndex());
	    style.setBorderBottom(BorderStyle.THIN); 
	    style.setBottomBorderColor(IndexedColors.BLACK.getIndex());
	    styles.put("cell", style);
	
	    style = wb.createCellStyle();
	    // Cloning copies the borders of "cell"; alignment, font and wrapping are then set on top
	    // of them.
	    style.cloneStyleFrom(styles.get("cell"));
	    style.setAlignment(HorizontalAlignment.LEFT);
	    style.setFont(defaultFont);
	    style.setWrapText(true);
	    styles.put("odd", style);
	
	    style = wb.createCellStyle();
	    style.cloneStyleFrom(styles.get("cell"));
	    style.setAlignment(HorizontalAlignment.LEFT);
	    // "even" differs from "odd" only by its grey fill, so the two can alternate row shading.
	    style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
	    style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	    style.setFont(defaultFont);    
	    style.setWrapText(true);
	    styles.put("even", style);
	
	    style = wb.createCellStyle();
	    style.setAlignment(HorizontalAlignment.CENTER);
	    style.setVerticalAlignment(VerticalAlignment.CENTER);
	    style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
	    style.setFillPattern(FillPatternType.SOLID_FOREGROUND);    
        // The "0.00" format shows two decimals, so 3.14159 is displayed as 3.14.
        style.setDataFormat(wb.createDataFormat().getFormat("0.00"));
        styles.put("formula", style);
    
	    style = wb.createCellStyle();
	    style.setAlignment(HorizontalAlignment.CENTER);
	    style.setVerticalAlignment(VerticalAlignment.CENTER);
	    style.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.getIndex());
	    style.setFillPattern(FillPatternType.SOLID_FOREGROUND);    
        style.setDataFormat(wb.createDataFormat().getFormat("0.00"));
        styles.put("formula_2", style);
        
	    return styles;
        
	}
  
	/**
	 * Auto-size the columns of every sheet based on the cells of its first row
	 */
    public void autoSizeColumns() {
        
    	final int numberOfSheets = this.getWorkbook().getNumberOfSheets();
        
        for (int i = 0; i < numberOfSheets; i++) {
            
        	final Sheet sheet = this.getWorkbook().getSheetAt(i);
        	
            // Empty sheets are skipped, since they have no first row to read.
            if (sheet.getPhysicalNumberOfRows() > 0) {
                
            	// Only columns that have a cell in the first row are auto-sized. Other columns keep
            	// their width.
            	final Row row = sheet.getRow(sheet.getFirstRowNum());
                
            	final Iterator<Cell> cellIterator = row.cellIterator();
                
                while (cellIterator.hasNext()) {
                    
                	final Cell cell = cellIterator.next();
                    final int columnIndex = cell.getColumnIndex();
                    sheet.autoSizeColumn(columnIndex);
                    
                }
                
            }
            
        }
        
    }
    
    /**
     * @return the workbook
     */
    public XSSFWorkbook getWorkbook() {
        return workbook;
    }

    /**
     * @param workbook the workbook to set
     */
    public void setWorkbook(final XSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    /**
     * @return the currentWorkSheet
     */
    public Sheet getCurrentWorkSheet() {
        return currentWorkSheet;
    }

    /**
     * @param currentWorkSheet the currentWorkSheet to set
     */
    public void setCurrentWorkSheet(final Sheet currentWorkSheet) {
        this.currentWorkSheet = currentWorkSheet;
    }

    /**
     * @return the filename
     */
    public String getFilename() {
        return filename;
    }

    /**
     * @param filename the filename to set
     */
    public void setFilename(final String filename) {
        this.filename = filename;
    }

    /**
     * @param styles the styles to set
     */
    public void setStyles(final Map<String, XSSFCellStyle> styles) {
        this.styles = styles;
    }

    /**
     * @return the styles
     */
    public Map<String, XSSFCellStyle> getStyles() {
        return styles;
    }

    /**
     * Append a new style or replace an existing style with same name
     * @param name
     * @param style
     */
    public void appendStyle(final String name, final XSSFCellStyle style) {
        // Requires createWorksheet to have run, because styles is null until then. Since this map
        // is also the style cache, replacing a name here also changes what getCellStyle returns
        // for it.
        styles.put(name, style);
    }

    /**
     * @param currentRow the currentRow to set
     */
    public void setCurrentRow(final Integer currentRow) {
        this.currentRow = currentRow;
    }

    /**
     * @return the currentRow
     */
    public Integer getCurrentRow() {
        return currentRow;
    }

    /**
     * @return the fileExtension
     */
    public String getFileExtension() {
        // Falls back to "xlsx" when no extension was set and stores it, so saveWorkbook appends
        // ".xlsx" by default.
        if(fileExtension==null) {
        	fileExtension = "xlsx";
        }
        return fileExtension;
    }

    /**
     * @param fileExtension the fileExtension to set
     */
    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    /**
     * @return the evaluator
     */
    public FormulaEvaluator getEvaluator() {
        return evaluator;
    }

    /**
     * @param evaluator the evaluator to set
     */
    public void setEvaluator(FormulaEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    /**
     * @return the cellValue
     */
    public CellValue getCellValue() {
        return cellValue;
    }

    /**
     * @param cellValue the cellValue to set
     */
    public void setCellValue(CellValue cellValue) {
        this.cellValue = cellValue;
    }

    /**
     * @return the finalFilePath
     */
    public String getFinalFilePath() {
        return finalFilePath;
    }

    /**
     * @param finalFilePath the finalFilePath to set
     */
    public void setFinalFilePath(String finalFilePath) {
        this.finalFilePath = finalFilePath;
    }
    
}
