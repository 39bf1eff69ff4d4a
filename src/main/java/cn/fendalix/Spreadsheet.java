package cn.fendalix;

import cn.DB;
import cn.Log;
import cn.Translator;
import cn.Utils;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Spreadsheet class for creating and saving Excel file.<br>
 * Handles Excel and it's software specific limitations to row counts.<br>
 */
public class Spreadsheet {

    /**
     * The row index can reach this value and is compared against it.
     */
    public static final int MAX_ROWS = 1048568;

    private final XSSFWorkbook workbook;
    private final XSSFFont boldFont;
    private final Translator translator;

    private XSSFSheet  activeSheet;
    private int        currentRow = 0;


    public Spreadsheet(Translator translator) {
        this.translator = translator;
        workbook = new XSSFWorkbook();
        boldFont = workbook.createFont();
        boldFont.setBold(true);
        // Each Spreadsheet holds styles of its own workbook.
        CELLSTYLE_BOLD = workbook.createCellStyle();
        CELLSTYLE_BOLD.setFont(boldFont);
        CELLSTYLE_VERTICAL   = workbook.createCellStyle();
        CELLSTYLE_VERTICAL.setFont(boldFont);
        CELLSTYLE_VERTICAL.setRotation((short) 90);
        CELLSTYLE_VERTICAL.setVerticalAlignment(VerticalAlignment.BOTTOM);
        CELLSTYLE_VERTICAL.setAlignment(HorizontalAlignment.CENTER);
        CELLSTYLE_HORISONTAL = workbook.createCellStyle();
        CELLSTYLE_HORISONTAL.setFont(boldFont);
        CELLSTYLE_HORISONTAL.setAlignment(HorizontalAlignment.CENTER);
    }


    /**
     * Adds new Excel sheet with given title text.
     * @param title is string from localisation documents.
     * @return XSSFSheet object for further writing to the sheet.
     */
    public XSSFSheet addSheet(String title) {
        activeSheet = workbook.createSheet(translator.getText(title));
        return activeSheet;
    }


    /**
     * Writes headers on the first row.
     * @param headers is an array of strings from localisation documents.
     */
    public void writeHeaders(String[] headers) {
        String[] translatedHeaders = new String[headers.length];
        int i = 0;
        for (String header : headers) {
            translatedHeaders[i++] = translator.getText(header);
        }
        // Data rows start at row 1, because writeRow pre-increments the row index.
        currentRow = 0;
        writeExcelHeaders(translatedHeaders, activeSheet, CELLSTYLE_BOLD);
    }


    /**
     * Writes a row of data.
     * @param rowData is an array of strings for content.
     * @return If maximumRows is reached, returns false.
     */
    public boolean writeRow(String[] rowData) {
        // With currentRow equal to MAX_ROWS, one more row is still written at index MAX_ROWS + 1.
        // After that, the method returns false and writes nothing.
        if (currentRow <= MAX_ROWS) {
            XSSFRow row = activeSheet.createRow(++currentRow);
            XSSFCell cell = null;
            for (int columnIndex = 0; columnIndex < rowData.length; columnIndex++) {
                String content = rowData[columnIndex];
                cell = row.createCell(columnIndex);
                // indexOf(0) looks for the char with code 0, not the digit '0'. It returns -1 for
                // ordinary text, so numeric strings are normally stored as text here. writeRowBold
                // and writeRowVertically do convert them to numbers.
                if (Utils.isNumeric(content) && content.indexOf(0) > 0) {
                    cell.setCellValue(Double.parseDouble(content));
                } else {
                    cell.setCellValue(content);
                }
            }
            // Returns false when the row just written reaches the limit, so the caller should
            // stop.
            return currentRow < MAX_ROWS;
        }
        return false;
    }


    /**
     * Writes a row of bold data.
     * @param rowData is an array of strings for content.
     */
    public void writeRowBold(String[] rowData) {
        // This method has no row limit check.
        XSSFRow row = activeSheet.createRow(++currentRow);
        XSSFCell cell = null;
        for (int columnIndex = 0; columnIndex < rowData.length; columnIndex++) {
            String content = rowData[columnIndex];
            cell = row.createCell(columnIndex);
            cell.setCellStyle(CELLSTYLE_BOLD);
            if (Utils.isNumeric(content) ) {
                cell.setCellValue(Double.parseDouble(content));
            } else {
                cell.setCellValue(content);
            }
        }
    }


    private final CellStyle CELLSTYLE_VERTICAL;


    /**
     * Writes a row of data, with vertical text from the third column on.
     * @param rowData is an array of strings for content.
     */
    public void writeRowVertically(String[] rowData) {
        XSSFRow row = activeSheet.createRow(++currentRow);
        XSSFCell cell = null;
        for (int columnIndex = 0; columnIndex < rowData.length; columnIndex++) {
            String content = rowData[columnIndex];
            cell = row.createCell(columnIndex);
            // The first two columns keep bold horizontal labels. Columns from index 2 on are
            // rotated 90 degrees.
            if (columnIndex < 2) {
                cell.setCellStyle(CELLSTYLE_BOLD);
            } else {
                cell.setCellStyle(CELLSTYLE_VERTICAL);
            }
            if (Utils.isNumeric(content) ) {
                cell.setCellValue(Double.parseDouble(content));
            } else {
                cell.setCellValue(content);
            }
        }
    }


    /**
     * Adds auto filter in all columns from row zero to current row.
     * @param numberOfColumns is array length.
     */
    public void addAutoFilter(int numberOfColumns) {
        Log.log("Adding Autofilter.");
        // Covers the header row 0 through the last written row. numberOfColumns must be at least
        // 1.
        CellRangeAddress cra = new CellRangeAddress(0, currentRow, 0, numberOfColumns - 1);
        activeSheet.setAutoFilter(cra);
    }


    /**
     * Adds auto filter in cell range.
     * @param firstColumnIndex starts from zero.
     * @param firstRowIndex starts from zero.
     * @param lastColumnIndex starts from zero.
     * @param lastRowIndex starts from zero.
     */
    public void setAutoFilter(int firstColumnIndex, int firstRowIndex, int lastColumnIndex, int lastRowIndex) {
        CellRangeAddress cra = new CellRangeAddress(firstRowIndex, lastRowIndex, firstColumnIndex, lastColumnIndex);
        activeSheet.setAutoFilter(cra);
    }

    private final CellStyle CELLSTYLE_HORISONTAL;


    /**
     * Combines neighbouring columns. Can be used for header above multiple columns.
     * @param spanData is an array containing a cell content and number of cells to combine.
     */
    public void writeRowSpan(SpanData[] spanData) {
        // Writes on the current row without advancing, so it replaces whatever row sits at that
        // index. The caller has to position it, for example before writeHeaders, which then
        // recreates row 0.
        XSSFRow row = activeSheet.createRow(currentRow);
        XSSFCell cell = null;
        int columnIndex = 0;
        for (int i = 0; i < spanData.length; i++) {
            SpanData sd = spanData[i];
            cell = row.createCell(columnIndex);
            cell.setCellValue(sd.text);
            cell.setCellStyle(CELLSTYLE_HORISONTAL);
            if (sd.columnSpan > 1) {
                // columnSpan is the number of columns merged horizontally. Text 2020 with span 3 at
                // column 0 merges columns 0 to 2, and the next item starts at column 3.
                CellRangeAddress cra = new CellRangeAddress(currentRow,currentRow,columnIndex,columnIndex + sd.columnSpan - 1);
                activeSheet.addMergedRegion(cra);
            }
            columnIndex += sd.columnSpan;
        }
    }


    /**
     * Saves the workbook to the given file.
     * @param filename is the path of the created file.
     */
    public void save(String filename) {
        Log.log("Spreadsheet start saving to " + filename);
        try {
            // If write throws, the stream is not closed. After a successful save the workbook is
            // closed and cannot be saved again.
            FileOutputStream fileOut = new FileOutputStream(filename);
            workbook.write(fileOut);
            fileOut.close();
            workbook.close();
        } catch (IOException e) {
            Log.log("Spreadsheet Save FAILED!");
            Log.logException(e);
        }
    }


    /**
     * Getter for used Class methods if given methods are not enough.
     * @return current Excel sheet object in use.
     */
    public XSSFSheet getActiveSheet() {
        return activeSheet;
    }


    /**
     * Getter for used Class methods for checking row count.
     * @return current row.
     */
    public int getCurrentRowIndex() {
        return currentRow;
    }


    /**
     * Create cell style object that can be customised by user.
     * @return CellStyle object
     */
    public CellStyle createCellStyle() {
        return workbook.createCellStyle();
    }


    /**
     * Generates CSV file from given sql statement result set.
     * @param filename is filename for created CSV file.
     * @param statement is sql statement used for creating the data.
     * @return True if no Exceptions or errors.
     */
    public static boolean CSVFromStatement(String filename, String statement) {
        boolean success = true;
        FileWriter myWriter = null;
        try {
            myWriter = new FileWriter(filename);
        } catch (IOException e) {
            Log.log("CSVFromStatement failed to open writer.");
            Log.logException(e);
            return false;
        }
        // If getData returns null, the next line throws a NullPointerException, and the file is
        // left open.
        ResultSet rs = DB.getData(statement);
        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            String[] line = new String[columnCount];
            for (int i = 0; i < columnCount; i++) {
                String header = rsmd.getColumnLabel(i + 1);
                line[i] = header == null ? "" : header;
            }
            try {
                // Header write failures are logged but do not change the return value. Only SQL
                // and close failures return false.
                boolean headercheck = Spreadsheet.writeCSVLine(line, myWriter);
                if(!headercheck) {
                    Log.log("writeCSVLine header check returned false. " + String.join("\t",line));
                }
            } catch (Exception e) {
                Log.log("CSVFromStatement: writing to file failed headers: " + String.join("\t",line));
                Log.logException(e);
            }
            Log.log("CSVFromStatement: Headers done: " + String.join("\t",line));
            while(rs.next()) {
                for(int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                    String data = rs.getString(columnIndex + 1);
                    // The line array is reused for every row. Null values become empty strings
                    // because escapeSpecialCharacters does not accept null.
                    line[columnIndex] = data == null ? "" : data;
                }
                try {
                    boolean check = Spreadsheet.writeCSVLine(line, myWriter);
                    if(!check) {
                        Log.log("CSVFromStatement: writeCSVLine check returned false.");
                    }
                } catch (Exception e) {
                    Log.log("CSVFromStatement: writing to file failed! Failed data: " + String.join("\t",line));
                    Log.logException(e);
                }
            }
            Log.log("CSVFromStatement: Data done.");
        } catch (SQLException e) {
            Log.log("ResultSet next failed in CSVFromStatement!");
            Log.logException(e);
            success = false;
        }
        Log.log("Closing file " + filename);
        try {
            myWriter.close();
        } catch (IOException e) {
            Log.log("Save failed in CSVFromStatement!");
            Log.logException(e);
            success = false;
        }
        return success;
    }


    private final CellStyle CELLSTYLE_BOLD;


    /**
     * Generates Excel file from given sql statement result set.
     * @param filename is filename for created Excel file.
     * @param statement is sql statement used for creating the data.
     * @param sheetTitle is the title of the created sheet.
     * @return True if no Exceptions or errors.
     */
    public static boolean ExcelFromStatement(String filename, String statement, String sheetTitle) {
        boolean success = true;
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFFont boldFont = workbook.createFont();
        boldFont.setBold(true);
        // A bold style of this temporary workbook for its headers.
        CellStyle boldStyle = workbook.createCellStyle();
        boldStyle.setFont(boldFont);
        XSSFSheet sheet = workbook.createSheet(sheetTitle);
        Log.log("ExcelFromStatement: Workbook started.");
        ResultSet rs = DB.getData(statement);
        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            String[] headers = new String[columnCount];
            for (int i = 0; i < columnCount; i++) {
                // Column labels are written untranslated. A null label gives an empty header cell.
                headers[i] = rsmd.getColumnLabel(i + 1);
            }
            writeExcelHeaders(headers, sheet, boldStyle);
            Log.log("ExcelFromStatement: Headers done.");
            XSSFCell cell = null;
            while(rs.next()) {
                // Uses the cursor's 1-based row number, so data starts on row 1 below the headers.
                // This depends on the driver supporting getRow, which may return 0 on some
                // drivers.
                XSSFRow row = sheet.createRow(rs.getRow());
                for(int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                    String content = rs.getString(columnIndex + 1);
                    cell = row.createCell(columnIndex);
                    if (Utils.isNumeric(content) ) {
                        cell.setCellValue(Double.parseDouble(content));
                    } else {
                        cell.setCellValue(content);
                    }
                }
            }
            Log.log("ExcelFromStatement: Data done.");
            // The last written cell marks the filter range. When there are no rows, no filter or
            // autosizing is applied.
            if (cell != null) {
                Log.log("Adding Autofilter.");
                CellRangeAddress cra = new CellRangeAddress(0, cell.getRowIndex(), 0, cell.getColumnIndex());
                sheet.setAutoFilter(cra);
                Log.log("Autofilter added.");
                for (int column = 0; column < headers.length; column++) {
                    sheet.autoSizeColumn(column);
                }
                Log.log("Columns autosized.");
            }
        } catch (SQLException e1) {
            Log.log("ResultSet next failed in ExcelFromStatement!");
            Log.logException(e1);
            success = false;
        }
        Log.log("Starting to saving to " + filename);
        try {
            FileOutputStream fileOut = new FileOutputStream(filename);
            workbook.write(fileOut);
            fileOut.close();
            workbook.close();
        } catch (IOException e) {
            Log.log("Save failed in ExcelFromStatement!");
            Log.logException(e);
            success = false;
        }
        return success;
    }


    /**
     * Writes headers to first row of Excel sheet.
     * @param headers is an array of strings.
     * @param sheet is XSSFSheet object to write headers to.
     * @param boldStyle is a bold cell style of the sheet's workbook.
     */
    public static void writeExcelHeaders(String[] headers, XSSFSheet sheet, CellStyle boldStyle) {
        XSSFRow row = sheet.createRow(0);
        row.setRowStyle(boldStyle);
        XSSFCell cell = null;
        for (int column = 0; column < headers.length; column++) {
            cell = row.createCell(column);
            cell.setCellStyle(boldStyle);
            cell.setCellValue(headers[column]);
            // Autosizing here only measures the header text. Later data rows do not widen the
            // column.
            sheet.autoSizeColumn(column);
            Log.log("Wrote header " + headers[column] + " in column " + column);
        }
        Log.log("Set " + headers.length + " Excel column headers.");
    }


    /**
     * Writes a line to the opened CSV fileWriter object.
     * @param data is an array of cell contents.
     * @param fileWriter is object of opened file.
     * @return True if no Exceptions or errors.
     */
    public static boolean writeCSVLine(String[] data, FileWriter fileWriter) {
        boolean success = true;
        String line = "";
        for (String field : data) {
            // Every field is followed by ";", including the last one. Lines use the platform
            // separator, unlike CSVfile. A null field throws a NullPointerException.
            line += escapeSpecialCharacters(field) + ";";
        }
        line += System.lineSeparator();
        try {
            fileWriter.write(line);
        } catch (IOException e) {
            Log.log("writeCSVLine: fileWriter failed.");
            Log.logException(e);
            success = false;
        }
        return success;
    }


    /**
     * Replaces line breaks with spaces and quotes cell data that contains ", ' or ; characters.
     * @param data is cell content
     * @return escaped cell content
     */
    private static String escapeSpecialCharacters(String data) {
        String escapedData = data.replaceAll("\\R", " ");
        escapedData = escapedData.replaceAll("\\n", " ");
        if (data.contains(";") || data.contains("\"") || data.contains("'")) {
            data = escapedData.replace("\"", "\"\"");
            escapedData = "\"" + data + "\"";
        }
        return escapedData;
    }


    public void autoSizeAllColumns(int numberOfColumns) {
        for(int i=0; i < numberOfColumns; i++) {
            activeSheet.autoSizeColumn(i);
            int columnWidth = activeSheet.getColumnWidth(i);
            // Caps the width at 12000 units of 1/256 character, about 46 characters. Narrower
            // columns keep their autosized width.
            if(columnWidth > 12000) {
                activeSheet.setColumnWidth(i, 12000);
            }
        }
    }
}
