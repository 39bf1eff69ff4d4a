/*
 * Exports the change log of one system and client to a spreadsheet with one "Data" sheet. main
 * decodes and trims the filter and hands it to createFile. createFile builds the query with
 * getStatement, binds it with setParameters and turns each log row into one line. The Entry cell
 * of that line comes from one of three create…Entry methods, chosen by log_type. getStatement and
 * setParameters split the same filter on single spaces, so they must agree on the count and order
 * of placeholders. Rows come newest first, and the file is saved even after a database error.
 */
package ac.report;

import ac.report.tools.RiskUtils;
import ac.risk.AuthObject;
import ac.risk.Group;

import cn.Arguments;
import cn.DB;
import cn.Frequency;
import cn.Log;
import cn.Tcode;
import cn.Translator;
import cn.Utils;
import cn.fendalix.Spreadsheet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RuleLog {
    public static void main(String[] args) {
        Arguments myArgs = Arguments.handle(args);
        
        final String system     = myArgs.get("system");
        final String client     = myArgs.get("client");
        final String filename   = myArgs.get("filename");
        final String rawfilter  = myArgs.get("filter");
        // A filter of spaces alone holds no search words and lists the whole log like an empty one.
        final String filter     = Utils.decodeUrlValue(rawfilter).trim();
        
        Log.log("Starting rule log report for " + system + " / " + client + " " + filename);
        
        final Translator translator = Translator.getInstance(myArgs.get("language"));
        
        createFile(system, client, filter, filename, translator);
        
        Log.log("Ending rule log report for " + system + " / " + client + " " + filename);
        
        // The shared connection and log are closed only after createFile has returned, once the
        // file is saved.
        DB.close();
        Log.close();
    }
    
    private static void createFile(String system, String client, String filter, String filename, Translator translator) {
        // Entry is the last column because the switch below fills it through excelLine.length-1,
        // so a new column must go before Entry or that index must change.
        String[] headers = new String[] {"Timestamp", "Username", "Type", "Risk id", "Name", "Entry"};
        
        Spreadsheet excel = new Spreadsheet(translator);
        excel.addSheet("Data");
        excel.writeHeaders(headers);
        
        String statement = getStatement(filter);
        Log.log("Getting data from:\n" + statement);
        // Built from the same trimmed filter that setParameters binds below, so the placeholder
        // count matches.
        PreparedStatement ps = DB.prepareStatement(statement);
        
        String log_type;
        int rule_id;
        String name;
        String risk;
        String[] excelLine;
        
        try {
            setParameters(ps, system, client, filter);
            ResultSet rs = DB.preparedStatementGetData(ps);
            while (rs.next()) {
                log_type = rs.getString("log_type");
                rule_id = rs.getInt("rule_id");
                name = getName(log_type, rule_id, translator);
                // Only rule rows get a formatted risk id, matched here in any letter case; other
                // types leave the column empty even though rule_id is read.
                risk = log_type.equalsIgnoreCase("rule") 
                        ? RiskUtils.formatId(rule_id) 
                        : "";
                excelLine = new String[] {
                    rs.getString("timestamp"), rs.getString("user"),
                    log_type,
                    risk,
                    name,
                    ""
                };
                
                // Matches the log type exactly; any type other than these three keeps the empty
                // Entry cell set above.
                switch (rs.getString("log_type")) {
                    case "rule": 
                        excelLine[excelLine.length-1] = createRiskEntry(translator, rs.getString("log"), 
                                rs.getInt("replaced_id"), rs.getInt("regarding_id"), rs.getString("action"));
                        break;
                    case "functionality":
                        excelLine[excelLine.length-1] = createFunctionalityEntry(translator, rs.getString("log"),
                                rs.getInt("replaced_id"), rs.getInt("regarding_id"), rs.getString("action"));
                        break;
                    case "activity":
                        excelLine[excelLine.length-1] = createActivityEntry(translator, rs.getString("log"),
                                rs.getInt("replaced_id"), rs.getInt("regarding_id"), rs.getString("action"));
                        break;
                }
                
                excel.writeRow(excelLine);
            }
        } catch (SQLException e) {
            Log.log("documents.ac.RuleLog was not able to work with results.");
            Log.logException(e);
        }
        
        Log.log("documents.ac.RuleLog Adding autofilter");
        excel.addAutoFilter(headers.length);
        Log.log("documents.ac.RuleLog Autosize columns");
        excel.autoSizeAllColumns(headers.length);
        
        excel.save(filename);
    }
    
    /**
     * Rule rows are named through the risk lookup and functionality rows through the functionality
     * lookup; any other type, or a different letter case, gets an empty name.
     */
    private static String getName(String log_type, int rule_id, Translator translator) {
        return log_type.equals("rule")
                ? RiskUtils.getRiskNameFromId(rule_id, translator)
                : log_type.equals("functionality")
                    ? RiskUtils.getFunctionalityName(rule_id, translator)
                    : "";
    }
    
    /**
     * Picks a translated sentence by action text. In the change cases replaced_id holds the old
     * value and regarding_id the new one, while log carries free text such as a name, tcode or
     * role. An action with no case falls through to an untranslated "Undefined: " line.
     */
    private static String createRiskEntry(Translator translator, String log, int replaced_id, int regarding_id, String action) {
        String oNew, oOld, id, name;
        switch (action) {
            case "Risk created": 
                // Only this case translates the action text itself, then appends log after a
                // translated " as ".
                return translator.getText(action) 
                        + translator.getText(" as ") 
                        + log;
            // "copied to" names the new copy through regarding_id, while "copied" below names the
            // source through replaced_id.
            case "Risk copied to":
                name = RiskUtils.getRiskNameFromId(regarding_id, translator);
                id = RiskUtils.formatId(regarding_id);
                return translator.getText("Copy made into number {1}, named '{2}'", new String [] {id, name});
            case "Risk copied":
                name = RiskUtils.getRiskNameFromId(replaced_id, translator);
                id = RiskUtils.formatId(replaced_id);
                return translator.getText("Created as a copy of number {1}, named '{2}'", new String [] {id, name});
                
            case "RU name":
                return translator.getText("Renamed to {1}", new String [] {log});
            case "RU warning": 
                oNew = translator.getText(RiskUtils.warningLookUp(regarding_id)); 
                oOld = translator.getText(RiskUtils.warningLookUp(replaced_id));
                return translator.getText("System reaction changed from {1} to {2}", new String[]{oOld, oNew});
            case "RU response":
                // Id zero shows the translated "no text" instead of looking up a message, for the
                // new and old side alike.
                oNew = regarding_id == 0 
                        ? translator.getText("no text") 
                        : RiskUtils.getMsgFromId(regarding_id);
                oOld = replaced_id == 0 
                        ? translator.getText("no text") 
                        : RiskUtils.getMsgFromId(replaced_id);
                return translator.getText("Text response changed from '{1}' to '{2}'", new String[]{oOld, oNew});
            case "RU approver":
                oNew = regarding_id == 0 
                        ? translator.getText("None") 
                        : RiskUtils.getApproverName(regarding_id, translator);
                oOld = replaced_id == 0 
                        ? translator.getText("None") 
                        : RiskUtils.getApproverName(replaced_id, translator);
                return translator.getText("Approver changed from '{1}' to '{2}'", new String[]{oOld, oNew});
            case "RU approver mini":
                // Both ids are written as plain numbers without any lookup, so 1 and 2 give "from
                // '1' to '2'".
                return translator.getText("Approver requirements changed from '{1}' to '{2}'", new String[]{"" + replaced_id, "" + regarding_id});
            case "RU multiApproAdd":
                oNew = regarding_id == 0 
                        ? translator.getText("None") 
                        : RiskUtils.getApproverName(regarding_id, translator);
                return translator.getText("Approver added: '{1}'", new String[]{oNew});
            case "RU multiApproSub":
                oOld = replaced_id == 0 
                        ? translator.getText("None") 
                        : RiskUtils.getApproverName(replaced_id, translator);
                return translator.getText("Approver removed: '{1}'", new String[]{oOld});
            case "RU level":
                oNew = translator.getText(log);
                return translator.getText("Risk level set to {1}", new String[]{oNew});
            case "RU mitigation":
                return translator.getText("Mitigation description changed to '{1}'", new String[]{log});
            case "RU description":
                return translator.getText("Risk description changed to '{1}'", new String[]{log});
            case "RU group":
                // Group names are looked up for every id, zero included; only the name of group
                // zero also goes through the translator.
                oNew = regarding_id == 0 
                        ? translator.getText(Group.getById(regarding_id).name) 
                        : Group.getById(regarding_id).name;
                 oOld = replaced_id == 0 
                        ? translator.getText(Group.getById(replaced_id).name) 
                        : Group.getById(replaced_id).name;
                return translator.getText("Moved from group '{1}' to group '{2}'", new String[]{oOld, oNew});
            case "RU origin":
                return translator.getText("Risk origin changed to '{1}'", new String[]{log});
            case "RU status":
                return translator.getText("Risk has been set {1}", new String[]{translator.getText(log)});
            case "RU frequency":
                // Each frequency id is turned into its text and then translated, old value from
                // replaced_id and new from regarding_id.
                oNew = translator.getText(Frequency.getFrequencyAsText(regarding_id));
                oOld = translator.getText(Frequency.getFrequencyAsText(replaced_id));
                return translator.getText("Renewal has been changed from {1} to {2}", new String[]{oOld, oNew});
            case "Risk deleted": 
                return translator.getText("Risk definition deleted");
            case "added tcode":
                return translator.getText("Added tcode: {1}", new String[] {log});
            case "removed tcode":
                return translator.getText("Removed tcode: {1}", new String[] {log});
            case "added role": 
                return translator.getText("Added role: {1}", new String[] {log});
            case "removed role":
                return translator.getText("Removed role: {1}", new String[] {log});
            // The list letter is passed as a fixed argument, so the A and B cases share one
            // translatable text.
            case "added A":
                return translator.getText("Added role: {1} to {2}-list", new String[] {log, "A"});
            case "added B":
                return translator.getText("Added role: {1} to {2}-list", new String[] {log, "B"});
            case "removed A":
                return translator.getText("Removed role: {1} from {2}-list", new String[] {log, "A"});
            case "removed B":
                return translator.getText("Removed role: {1} from {2}-list", new String[] {log, "B"});
            case "added func": 
                return translator.getText("Added functionality: {1}", new String[] {log});
            case "removed func":
                return translator.getText("Removed functionality: {1}", new String[] {log});
            case "added func A":
                return translator.getText("Added functionality: {1} to {2}-list", new String[] {log, "A"});
            case "added func B":
                return translator.getText("Added functionality: {1} to {2}-list", new String[] {log, "B"});
            case "removed func A":
                return translator.getText("Removed functionality: {1} from {2}-list", new String[] {log, "A"});
            case "removed func B":
                return translator.getText("Removed functionality: {1} from {2}-list", new String[] {log, "B"});
            case "upload risk":
                // regarding_id fills the first functionality slot and replaced_id the second.
                return translator.getText("Uploaded as {1} with functionalities {2} and {3}", 
                        new String[] {log, 
                            RiskUtils.getFunctionalityName(regarding_id, translator), 
                            RiskUtils.getFunctionalityName(replaced_id, translator)});
        }
        // Reached only when no case above matched the action.
        return "Undefined: " + action;
    }
    
    /**
     * Unlike risk entries, an unknown functionality action falls back to the raw log text rather
     * than an "Undefined" marker.
     */
    private static String createFunctionalityEntry(Translator translator, String log, int replaced_id, int regarding_id, String action) {
        switch (action) {
            case "func created": 
                return translator.getText("Funtionality created as {1}", new String[] {log});
            case "func update name":
                return translator.getText("Functionality name changed to {1}", new String[] {log});
            case "func update desc":
                return translator.getText("Functionality description changed to {1}", new String[] {log});
            case "func update grou":
                // The old group comes from replaced_id and the new one from regarding_id, both
                // resolved to translated names.
                return translator.getText("Functionality moved from {1} to {2}", new String[] {
                    RiskUtils.getFunctionalityGroupName(replaced_id, translator),
                    RiskUtils.getFunctionalityGroupName(regarding_id, translator)
                });
            case "func deleted":
                return translator.getText("Functionality {1} deleted", new String[] {log});
            case "upload func": 
                return translator.getText("Uploaded as {1}", new String[] {log});
            case "upload func dela":
                return translator.getText("Existing activities deleted in connection with upload");
            default: 
                return log;
        }
    }
    
    /**
     * As with functionality entries, any action not listed returns the raw log text.
     */
    private static String createActivityEntry(Translator translator, String log, int replaced_id, int regarding_id, String action) {
        switch (action) {
            case "activity created":
                return translator.getText("Activity created using {1} tcode", new String[]{log});
            case "activity changed":
                // replaced_id is written as a number for the old kind and log gives the new one,
                // so 3 and "display" yield "3 activity changed to a display activity".
                return translator.getText("{1} activity changed to a {2} activity", new String[]{replaced_id + "", log});
            case "activity deleted":
                return translator.getText("{1} activity deleted", new String[]{log});
            case "activity values":
                // A zero id leaves that name empty instead of looking it up.
                String tcode  = regarding_id == 0 
                        ? ""
                        : Tcode.getNameFromId(regarding_id);
                String object = replaced_id    == 0 
                        ? ""
                        : AuthObject.getNameFromId(replaced_id);
                return translator.getText("New values for authorization object {1} in {2} activity: {3}", new String[]{object, tcode, log});
            case "upload activity":
                return translator.getText("{1} activity uploaded", new String[]{log});
            case "upload act vals":
                return translator.getText("Uploaded values: {1}", new String[]{log});
            default:
                return log;
        }
    }
    
    /**
     * Each space-separated word of the filter adds one bracketed group of four LIKE tests, and the
     * groups are joined with AND. A row must therefore match every word in at least one of user,
     * log, rule id (rule rows only) or timestamp. The filter "anna 42" gives two groups and ten
     * placeholders, counting system and client.
     */
    private static String getStatement(String filter) {
        String statement =
                "SELECT * FROM sod_log "
                        + "WHERE `system` = ? AND client = ? ";
        
        if (filter.length() > 0) {
            statement += "AND ( ";
            String[] pieces = filter.split(" ");
            String[] filterStatement = new String[pieces.length];
            int i = 0;
            // piece is not read here; it only makes one group per word, and the values are bound
            // later by setParameters.
            for (String piece : pieces) {
                filterStatement[i++] = "(user LIKE ? OR "
                        + "log LIKE ? OR "
                        + "(rule_id LIKE ? AND log_type = 'rule') OR "
                        + "timestamp LIKE ?)";
            }
            statement += String.join(" AND ", filterStatement);
            statement += ") ";
        }
        
        // Newest first, with id ordering rows that share a timestamp; the LIMIT caps how many rows
        // are read.
        statement += "ORDER BY timestamp DESC, id DESC LIMIT 1048568;";
        return statement;
    }
    
    // Binds the values in the order of the placeholders built by getStatement
    private static void setParameters(PreparedStatement ps, String system, String client, String filter) throws SQLException {
        int index = 1;
        ps.setString(index++, system);
        ps.setString(index++, client);
        if (filter.length() > 0) {
            String ruleId;
            for (String piece : filter.split(" ")) {
                // Leading zeros are dropped and the pattern has no trailing %, so it matches rule
                // ids ending in those digits. The word "0042" binds "%42", which matches 42 or
                // 142, while the other three tests use "%0042%".
                ruleId = Utils.ltrim(piece, "0");
                ps.setString(index++, "%" + piece + "%");
                ps.setString(index++, "%" + piece + "%");
                ps.setString(index++, "%" + ruleId);
                ps.setString(index++, "%" + piece + "%");
            }
        }
    }
}
