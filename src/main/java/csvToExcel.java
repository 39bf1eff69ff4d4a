import cn.Arguments;
import cn.Log;
import cn.Memory;
import cn.Utils;
import cn.fendalix.Spreadsheet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class csvToExcel {

  private static CellStyle boldstyle = null;
  private static XSSFCell cell;

  public static void main(String[] args) {
    Arguments.handle(args);
    // With at most three arguments the CSV path is args[1], otherwise args[3]; the output .xlsx
    // takes that file's folder and base name.
    String filenamecsv = args.length <= 3 ? args[1] : args[3];
    Path p = Paths.get(filenamecsv);
    if( p.getParent() == null )
      Log.log("Something went horribly wrong. "+p.toString());
    // getParent() is used even after the null check logs, so a bare file name with no folder
    // throws here.
    String folder = p.getParent().toString();
    String filename = p.getFileName().toString();
    // The file name must contain a dot; lastIndexOf returns -1 otherwise and substring throws.
    String filenamexlsx = folder + File.separator
                          + filename.substring(0, filename.lastIndexOf('.')) + ".xlsx";

    XSSFWorkbook workbook = new XSSFWorkbook();
    XSSFFont boldFont = workbook.createFont();
    boldFont.setBold(true);
    boldstyle = workbook.createCellStyle();
    boldstyle.setFont(boldFont);

    boolean partial = false; //Did we stop conversion early

    // Arguments after args[0] are read in pairs of CSV path and sheet name, so i advances by two
    // per pass; an odd count leaves args[i] out of range.
    for( int i = 1; i<args.length; i++ ) {
      filenamecsv = args[i++];
      String sheetName = args[i];
      Log.log("Putting " + filenamecsv + " into sheet " + sheetName);
      XSSFSheet sheet = workbook.createSheet(sheetName);

      //Add autofilter for a single sheet or for every sheet after the first
      boolean addFilter = args.length <= 3 && i == 2 || i >= 3;
      // Any sheet cut short by memory sets the exit code 2.
      partial |= convertToSheet(filenamecsv, sheet, addFilter);
    }
    System.gc();

    //Save to xlsx
    Log.log(Memory.statement("Starting to saving to " + filenamexlsx));
    try {
      FileOutputStream fileOut = new FileOutputStream(filenamexlsx);
      workbook.write(fileOut);
      fileOut.close();
      workbook.close();
    }
    catch( IOException e ) {
      Log.log("Trouble saving file " + filenamexlsx);
      Log.logException(e);
      System.exit(1);
    }
    Log.log(Memory.statement("Save complete"));
    Log.close();
    if( partial )
      System.exit(2);
  }

  /**
   * Returns true when reading stopped because memory ran low, so the sheet holds only part of the
   * CSV.
   */
  private static boolean convertToSheet(String filenamecsv, XSSFSheet sheet, boolean addFilter) {
    boolean memOK = Memory.ok4Excel();
    Calendar cal = Calendar.getInstance();
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    Log.log(filenamecsv + " startet at: " + sdf.format(cal.getTime()));

    int rowCount = 0;
    try {
      BufferedReader buffReader = Files.newBufferedReader(Paths.get(filenamecsv), StandardCharsets.UTF_8);
      boolean setColumns = true;
      boolean stillClearMem = true;
      // Row 0 is the heading row; writeCellContent bolds its cells by row number.
      XSSFRow row = sheet.createRow(rowCount++);
      row.setRowStyle(boldstyle);
      int logInterval = 10;
      int columnCount = 0, columnMax = 0;
      StringBuilder cellContent = new StringBuilder();
      boolean enclosed = false;
      boolean excelHasSpace = true;
      // ready() ends the loop when the reader has nothing buffered, which is also how end of file
      // is detected, since read() returning -1 is never seen here.
      while( buffReader.ready() && memOK && excelHasSpace ){
        char currentChar = (char) buffReader.read();
        switch( currentChar ){
        case '\"':
          // Quotes only toggle quoting and are never copied, so a doubled quote inside a field
          // yields no literal quote.
          enclosed = !enclosed;
          break;
        case ';':
          if( enclosed ) {
            cellContent.append(currentChar);
            break;
          }
          writeCellContent(row, columnCount, cellContent.toString());
          columnCount++;
          cellContent.delete(0, cellContent.length());
          break;
        case '\n':
        case '\r':
          if( enclosed ) {
            cellContent.append(currentChar); //Hoping this works when the enclosed newline is '\r\n'
            break;
          }
          // A CRLF line end is one line end: the '\n' after a '\r' is read here and dropped.
          buffReader.mark(1);
          if( currentChar != '\r' || buffReader.read() != '\n' )
            buffReader.reset();
          writeCellContent(row, columnCount, cellContent.toString());
          columnCount++;
          cellContent.delete(0, cellContent.length());
          // Excel allows 1048576 rows; stopping a few short leaves room for the notice row added
          // below.
          if( rowCount < Spreadsheet.MAX_ROWS ){
            row = sheet.createRow(rowCount++);
            // logInterval starts at 10 so columns are sized once from the first rows, then rises to
            // 100000 so progress is logged rarely.
            if( rowCount % logInterval == 0 ) {//Set columns width after 10 lines has been added
              Log.log(Memory.statement("Converted " + rowCount + " lines."));
              if( setColumns ) {
                for( int i = 0; i < columnCount; i++ ) {
                  sheet.autoSizeColumn(i);
                }
                setColumns = false;
                logInterval = 100000;
              }
            }
            // columnMax is the widest row seen and sets the autofilter width.
            if( columnMax < columnCount )
              columnMax = columnCount;
            columnCount = 0;
          }
          else {//Stop reading and appending due to excel row limitations
            Log.log(Memory.statement("Conversion stopped due to excel row limitations."));
            row = sheet.createRow(rowCount++);
            row.setRowStyle(boldstyle);
            cell = row.createCell(1);
            cell.setCellValue("Excel file stopped due to excel row limitations. Use CSV format if all rows are needed.");
            excelHasSpace = false;
          }
          break;
        default:
          cellContent.append(currentChar);
          break;
        }
        // Memory is checked after every character; the loop stops as soon as it is low.
        memOK = Memory.ok4Excel();
        if( !memOK && stillClearMem ){
          Log.log("Run GC");
          long free = Memory.freeMB(); 
          System.gc();
          long diff = Memory.freeMB()-free;
          memOK = Memory.ok4Excel();
          Log.log(Memory.statement("Converted " + rowCount + " lines. GC freed " + diff + " MB."));
          // One GC pass that frees under 512 MB turns off further GC attempts, so the next low
          // reading ends the conversion.
          if( diff < 512 ) //If gc frees less than 512 mb set stillClearMem to no longer bother clearing memory before stopping
            stillClearMem = false;
        }
      }
      // A last line without a line end still holds its last cell.
      if( memOK && excelHasSpace && (columnCount > 0 || cellContent.length() > 0) ) {
        writeCellContent(row, columnCount++, cellContent.toString());
        if( columnMax < columnCount )
          columnMax = columnCount;
      }
      Log.log(Memory.statement("Converted " + rowCount + " lines."));

      buffReader.close();

      if( !memOK ) {//Stopped conversion due to memory limitations
        Log.log(Memory.statement("Conversion stopped due to memory limitations."));
        row = sheet.createRow(rowCount++);
        row.setRowStyle(boldstyle);
        cell = row.createCell(1);
        cell.setCellValue("Excel file stopped due to memory limitations. Use CSV format if all rows are needed.");
      }

      //Add autofilter if requested; an empty CSV has no column to filter
      if( addFilter && columnMax > 0 ) {
        Log.log("Adding autofilter.");
        // The range runs to rowCount, one past the last row created.
        sheet.setAutoFilter(new CellRangeAddress(0, rowCount, 0, columnMax-1));
        Log.log("Autofilter added.");
      }
    }
    catch( IOException | NumberFormatException e ) {
      Log.log("COULD NOT READ FILE!!! " + filenamecsv);
      Log.logException(e);
    }
    // On a read error memOK keeps its last value, so the failure alone does not mark the result
    // partial.
    return !memOK;
  }

  /**
   * Sets content of a cell. Will set bold style if it's the first row and
   * determine type of cell according to Utils.isNumeric().
   **/
  private static void writeCellContent(XSSFRow row, int columnCount, String content) {
    cell = row.createCell(columnCount);
    if( row.getRowNum() == 0 )//Heading lines
      cell.setCellStyle(boldstyle);
    if( Utils.isNumeric(content) ) {//Numeric cell
      // Only content accepted by Utils.isNumeric is parsed; a parse failure reaches the caller's
      // NumberFormatException catch and ends that sheet.
      cell.setCellValue(Double.parseDouble(content));
    }
    else {//Other cell types (currently only string)
      cell.setCellValue(content);
    }

  }

}
