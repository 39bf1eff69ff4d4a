package cn.fendalix;

import cn.Log;

import java.util.ArrayList;

/**
 * A class used for collecting report line data during iterations and writing it out in one go when completed.<br>
 * Optional methods are to use a start method to fill the base data for several report lines,
 * and reset the object between lines.
 */
public class CSVline {

    private final  CSVfile csv;
    private final String[] content;
    private int index = 0;
    private int startIndex = 0;


    /**
     * @param csv CSVfile to write line to.
     * @param length is the array length for the output line.
     */
    public CSVline(CSVfile csv, int length) {
        this.csv = csv;
        content = new String[length];
        Log.log("CSVline created for " + csv.getFilename() + " with a length of " + content.length);
    }


    /**
     * Adds a cell.
     * @param s is cell content.
     */
    public void add(String s) {
        // Cells beyond the length are logged and dropped rather than growing the line.
        if (index < content.length) {
            content[index++] = s;
        } else {
            Log.log("CSVline add() is trying to set index " + index + " in a " + content.length + " array.");
        }
    }


    /**
     * Adds cells.
     * @param ss is array of cell contents.
     */
    public void add(String[] ss) {
        for (String s : ss) {
            if (index < content.length) {
                content[index++] = s;
            } else {
                Log.log("CSVline add() is trying to set index " + index + " in a " + content.length + " array.");
            }
        }
    }


    /**
     * Sets a cell content.
     * @param i is cell index.
     * @param string is the content.
     */
    public void set(int i, String string) {
        // A negative index is not caught here and throws ArrayIndexOutOfBoundsException.
        if (i < content.length) {
            content[i] = string;
        } else {
            Log.log("CSVline set() is trying to set index " + i + " in a " + content.length + " array.");
        }
    }


    /**
     * Sets cell content for a set of cells that are reused multiple times.
     * The content array should have fewer entries than the whole line so the rest can be set with add().
     * @param content is the array of cell contents.
     */
    public void start(String[] content) {
        // Throws if the given array is longer than the line. add() then continues right after the
        // copied cells.
        System.arraycopy(content, 0, this.content, 0, content.length);
        startIndex = content.length;
        index = startIndex;
    }


    private String currentId = "0";
    /**
     * Lines of the current group already written by this CSVline.
     */
    private final ArrayList<String> currentLines = new ArrayList<>();


    /**
     * Writes a line to report file.
     * @param avoidDuplicates skips lines that repeat an already written line with the same first cell
     */
    public void write(boolean avoidDuplicates) {
        if (avoidDuplicates) {
            boolean writeLine = false;
            // Duplicates are only detected among consecutive lines with the same first cell. A
            // null first cell throws a NullPointerException here.
            if (currentId.contentEquals(content[0])) {
                String oneLiner = String.join("|", content);
                if (!currentLines.contains(oneLiner)) {
                    currentLines.add(oneLiner);
                    writeLine = true;
                }
            } else {
                // A new first cell starts a new group, and earlier groups are forgotten. With
                // first cells A, B, A, the second A line is written again.
                currentLines.clear();
                currentLines.add(String.join("|", content));
                currentId = content[0];
                writeLine = true;
            }
            if (writeLine) {
               csv.addLine(content);
            }
        } else {
            csv.addLine(content);
        }
        // Only the add position is rewound, to 0 rather than startIndex, and the cells keep their
        // values. Call reset() before reusing the shared leading cells.
        index = 0;
    }


    /**
     * Resets array index and rest of array content to empty strings.
     */
    public void reset() {
        // Clears only the cells after the start() prefix.
        index = startIndex;
        while(index < content.length) {
            content[index] = "";
            index++;
        }
        index = startIndex;
    }


}
