package cn.fendalix;

import cn.Config;
import cn.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Writes semicolon-separated UTF-8 text into the report directory from Config. Every I/O failure
 * is logged and swallowed, never thrown to the caller.
 */
public class CSVfile {

    private final String filename;
    private BufferedWriter output;


    /**
     * @param filename is the name of the file. It will be written into reportPath set in Config
     */
    public CSVfile(String filename) {
        this.filename = Config.getReportPath() + File.separator + filename;
        try {
            Path path = Paths.get(this.filename);
            // Creates the file or truncates an existing one. If opening fails, output stays null
            // and later calls to addLine or close throw a NullPointerException.
            output = Files.newBufferedWriter(path, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.log("CSVfile constructor FAILED! " + filename);
            Log.logException(e);
        }
    }


    /**
     * Closes the output file.
     */
    public void close() {
        Log.log("Closing " + filename);
        try {
            output.close();
        } catch (IOException e) {
            Log.log("CSVfile closing file FAILED! " + filename);
            Log.logException(e);
        }
    }


    /**
     * Adds a line to the output file.
     *
     * @param content String array where every entry represents one cell in the csv file.
     */
    public void addLine(String[] content) {
        content = content.clone();
        for (int i = 0; i < content.length; i++) {
            // Null cells become empty strings.
            content[i] = content[i] == null ? "" : escapeSpecialCharacters(content[i]);
        }
        // Lines end with a plain "\n" on every platform and carry no trailing separator.
        String entry = String.join(";", content) + "\n";
        try {
            output.append(entry);
        } catch (IOException e) {
            Log.log("CSVfile writing to file FAILED! " + filename);
            Log.logException(e);
        }
    }


    /**
     * Replaces line breaks with spaces and quotes cell data that contains ", ' or ; characters.
     *
     * @param data is cell content
     * @return escaped cell content
     */
    private static String escapeSpecialCharacters(String data) {
        String escapedData = data.replaceAll("\\R", " ");
        // Covers a literal line feed left after the \R pass. Quoting is decided on the original
        // text, so a cell holding only line breaks is flattened but not quoted.
        escapedData = escapedData.replaceAll("\\n", " ");
        if (data.contains(";") || data.contains("\"") || data.contains("'")) {
            // Inner double quotes are doubled, so a"b becomes "a""b".
            data = escapedData.replace("\"", "\"\"");
            escapedData = "\"" + data + "\"";
        }
        return escapedData;
    }


    /**
     * Returns the filename set in constructor.
     */
    public String getFilename() {
        return filename;
    }

}
