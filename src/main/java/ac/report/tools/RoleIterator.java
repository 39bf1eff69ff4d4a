/*
 * Hands out roles as dummy users, 250 at a time, so role data can be analysed like users. The
 * constructor counts the matching roles and loads the first page. nextUser loads the next page
 * each time the index crosses a multiple of 250. Each dummy user carries exactly one role, with
 * its composite children loaded when the role is composite. The roles are filtered by system,
 * client, deletion flag, role type and optional role names. The values bound in prepare must
 * follow the order of the placeholders in getStatement.
 */
package ac.report.tools;

import cn.DB;
import cn.Log;
import cn.Memory;
import cn.Role;
import cn.SapUser;
import cn.TaskParameters;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class RoleIterator implements ac.analysis.UserIterator {
    private final TaskParameters params;
    private final int totalUsers;
    private SapUser[] users;
    private int portions;
    private int portion = 0;
    private int index = 0;
    
    public RoleIterator( TaskParameters params ) {
        this.params = params;
        
        String totalStatement = "SELECT COUNT(DISTINCT id) AS total " +  getStatement(this.params) + ";";
        this.totalUsers = DB.preparedStatementGetCount(prepare(totalStatement, this.params));
        // For example, 501 roles give 3 portions. With 0 roles no page is loaded and hasNext is
        // false at once.
        this.portions = (int) Math.ceil( this.totalUsers / 250.0 );
        if( this.portions > 0 ) {
            createPortion();    
        }
        
        Log.log(Memory.statement("ac.report.tools.RoleIterator created."));
    }
    
    @Override
    public SapUser nextUser() {
        // For example, at index 250 in portion 0 the position is 250, so rows 250 to 499 are
        // loaded and the position restarts at 0.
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
        return this.index < this.totalUsers;
    }

    @Override
    public int getTotal() {
        return this.totalUsers;
    }
    
    private void createPortion() {
        int start = this.portion*250;
        this.users = createDummyUsers( this.params, start );
        
        Log.log("Created next portion of dummy users starting at " + start + ".");
    }
    
    private static SapUser[] createDummyUsers( TaskParameters params, int start ) {
        String system = params.getString("system");
        String client = params.getString("client");
        
        String stat = "SELECT DISTINCT(id), `role`, `type` " + getStatement(params);
        // Sorting by role keeps the LIMIT offsets consistent from one page to the next.
        ResultSet rs = DB.preparedStatementGetData(prepare(stat + " ORDER BY `role` LIMIT " + start + ", 250;", params));
        
        SapUser[] users = new SapUser[250];
        int i = 0;
        try {
            while( rs.next() ) {    
                // A type of "C", in either case, marks a composite role.
                boolean isComposite = rs.getString(3).equalsIgnoreCase("C");
                int role_id = rs.getInt(1);
                users[i] = SapUser.createDummyUser( rs.getString(2), system, client );
                
                users[i].roles = new Role[]{ new Role( 
                                                role_id, 
                                                rs.getString(2), 
                                                isComposite,
                                                system,
                                                client
                        )};
                if( isComposite ) {
                    users[i].roles[0].loadCompositeRoles();
                }
                // The hash is the role id in array form, e.g. "[42]".
                users[i].hash = Arrays.toString(new String[]{"" + role_id});
                i++; 
            }
        } catch( SQLException e ) {
            Log.log("AC_Report Failed to read role data for dummy users.");
            Log.logException(e);
        }        
        
        // The array is trimmed to the rows actually read, so a read error leaves a shorter page.
        return Arrays.copyOf(users, i);
    }
    
    /**
     * Prepares a statement of getStatement with its values bound: system and client, again for the
     * role type "A", then the role names.
     */
    private static PreparedStatement prepare(String sql, TaskParameters params) {
        ArrayList<String> values = new ArrayList<>(Arrays.asList(params.getString("system"), params.getString("client")));
        // For type "A", the subquery's system and client placeholders follow the outer pair, in
        // the same order as in getStatement.
        if( "A".equals(params.getString("roleType")) ) {
            Collections.addAll(values, params.getString("system"), params.getString("client"));
        }
        Collections.addAll(values, params.getStringArray("role"));
        return DB.prepareStatement(sql, values.toArray(new String[0]));
    }
    
    private static String getStatement(TaskParameters params) {
        String[] rolenames = params.getStringArray("role");
        String sql =    "FROM um_role WHERE " +
                        "um_role.system = ? AND " + 
                        "um_role.client = ? AND " +
                        "um_role.um_delete = 0 ";
        // Any other role type adds no type filter.
        switch( params.getString("roleType") ) {
            case "S" :
                sql +=  "AND um_role.type = 'S' ";
                break;
            case "C" : 
                sql +=  "AND um_role.type = 'C' ";
                break;
            case "A" :
                // only roles assigned to active, unlocked users
                sql +=  "AND um_role.id IN (SELECT role_id FROM um_user_role " +
                        "\tJOIN um_user ON um_user.id = um_user_role.user_id " +
                        "\tWHERE " +
                        "\t\tum_user_role.system = ? AND" +
                        "\t\t\tum_user_role.client = ? AND " +
                        "\t\tum_user_role.um_delete = 0 AND " +
                        "\t    um_user.locked <> 'L' AND " +
                        "\t    um_user.um_delete = 0) ";
                break;
        }
        if( rolenames.length > 0 ) {
            // Two role names give "AND role IN (?, ?)", bound after the system and client values.
            sql += "AND role IN (" + String.join(", ", Collections.nCopies(rolenames.length, "?")) + ") ";    
        }
        
        return sql;
    }
}
