/*
 * Hands out the users of one system and client, 250 at a time, in username order. The constructor
 * counts the matching users and loads the first page. nextUser fetches the following page when the
 * index passes each multiple of 250. The filters exclude deleted users and can also exclude locked
 * users, expired users, or users not among the requested names. prepare binds values in the order
 * in which getStatement places its placeholders.
 */
package ac.report.tools;

import cn.DB;
import cn.Log;
import cn.Memory;
import cn.SapUser;
import cn.TaskParameters;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class UserIterator implements ac.analysis.UserIterator {
    private final TaskParameters params;
    private final int totalUsers;
    private SapUser[] users;
    private int portions;
    private int portion = 0;
    private int index = 0;

    public UserIterator( TaskParameters params ) {
        this.params = params;
        
        String totalStatement = "SELECT COUNT(DISTINCT id) AS total " +  getStatement(this.params) + ";";
        this.totalUsers = DB.preparedStatementGetCount(prepare(totalStatement, this.params));
        // For example, 251 users give 2 portions. Zero users load nothing, and hasNext is false.
        this.portions = (int) Math.ceil( this.totalUsers / 250.0 );
        if( this.portions > 0 ) {
            createPortion();    
        }
        Log.log(Memory.statement("ac.report.tools.UserIterator created."));
    }
    
    @Override
    public SapUser nextUser() {
        // The position within the page; reaching 250 triggers loading the next 250 rows.
        int currentPortionIndex = this.index - ( this.portion * 250 );
        if( currentPortionIndex >= 250 ) {
            this.portion++;
            createPortion();
            currentPortionIndex = 0;
        }
        this.index++;
        return users[currentPortionIndex];
    }

    @Override
    public boolean hasNext() {
        return this.index < totalUsers;
    }

    @Override
    public int getTotal() {
        return this.totalUsers;
    }
    
    private void createPortion() {
        int start = this.portion*250;
        this.users = getNextUsers( this.params, start );
    }
    
    private static SapUser[] getNextUsers( TaskParameters params, int start ) {
        String stat = "SELECT DISTINCT(user) AS username, `system`, `client` " + getStatement(params);
        // The LIMIT offset is start, so page 2 begins at row 250 of the sorted names.
        ResultSet result = DB.preparedStatementGetData(prepare(stat + " ORDER BY user LIMIT " + start + ", 250;", params));
        SapUser[] users = new SapUser[250];
        int i =0;
        try {
            while( result.next() ) {
                users[i++] = new SapUser( result.getString(1), result.getString(2), result.getString(3) );
            }
        } catch( SQLException e ) {
            Log.log("Creating portion of " + i + " users starting at " + start + " FAILED.");
            Log.logException(e);
        }
        Log.log("Created portion of " + i + " users starting at " + start + ".");
        // The array is trimmed to the rows read; on an SQL error the page ends early.
        return Arrays.copyOf(users, i);
    }

    /**
     * Prepares a statement of getStatement with its values bound: system, client and the user names.
     */
    private static PreparedStatement prepare(String sql, TaskParameters params) {
        ArrayList<String> values = new ArrayList<>(Arrays.asList(params.getString("system"), params.getString("client")));
        Collections.addAll(values, params.getStringArray("user"));
        return DB.prepareStatement(sql, values.toArray(new String[0]));
    }

    private static String getStatement(TaskParameters params) {
        String[] usernames = params.getStringArray("user");
        String sql = "FROM um_user " + 
                    "WHERE `system` = ? " + 
                    "AND `client` = ? AND um_delete = 0 ";
        if( params.excludeUsersLocked()) {
            // A null lock flag is treated as unlocked.
            sql += "AND IFNULL(um_user.locked, 'U') <> 'L' ";
        }
        if( params.excludeUsersExpired()) {
            // A user is still valid with no end date, the zero date, or an end date of today or
            // later.
            sql += "AND (um_user.valid_to IS NULL OR um_user.valid_to >= CURDATE() OR um_user.valid_to = '0000-00-00') ";
        }
        if( usernames.length > 0 ) {
            // Three names give "AND user IN (?, ?, ?)", bound after system and client.
            sql += " AND user IN (" + String.join(", ", Collections.nCopies(usernames.length, "?")) + ") ";
        }
        return sql;
    }
}
