package ac.report;

import cn.Arguments;
import cn.DB;
import cn.Log;
import cn.TaskParameters;
import cn.Translator;
import cn.Utils;

/**
 * This only logs the decoded filter parameters and loads the translator for the given language. It
 * creates no file.
 */
public class WorkflowHistory {
    public static void main(String[] args) {
        Arguments myArgs = Arguments.handle(args);
        
        final String system     = myArgs.get("system");
        final String client     = myArgs.get("client");
        final String filename   = myArgs.get("filename");
        final String rawfilter  = myArgs.get("filter");
        final TaskParameters filters = new TaskParameters(
                Utils.decodeUrlValue(rawfilter));
        
        Log.log("Starting workflow history report for " + system + " / " + client + " " + filename + " with the params " + filters.toString());
        
        // The returned instance is not kept. This call only initializes the translator.
        Translator.getInstance(myArgs.get("language"));
        
        Log.log("Ending workflow history report for " + system + " / " + client + " " + filename);
        
        DB.close();
        Log.close();
    }
}
