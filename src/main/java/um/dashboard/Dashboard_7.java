/*
 * Stores today's count of single roles (type 'S', not deleted) per license category for one system
 * and client, through a statement on a new connection.
 */
package um.dashboard;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class Dashboard_7 {
	static void go(String system, String client) {
		//SUBDASH 7
		Log.log("Starting SUBDASH 7.");
		
		//Map roles to license categories

		Log.log("Mapping roles per license //Composite roles are excluded on purpose (ABC) as they cannot be mapped");

		// The inner join means a category with no matching role yields no row rather than a zero
		// count.
		PreparedStatement ps = DB.prepareStatementNewConnection(
				         "INSERT IGNORE INTO um_dash_roles_per_license_category "
						+ "	(date, `system`, client, category_id, category, count_roles) "
						+ "SELECT "
						+ "CURDATE() AS date, l.system, l.client, l.id category_id, category, count(role) AS count_roles "
						+ "FROM license_category AS l "
						+ "	JOIN um_role AS lr ON lr.license_category_id = l.id "
						+ "AND lr.system = ? AND lr.client = ? AND lr.um_delete = 0 AND lr.type = 'S' "
						+ "WHERE l.system = ? AND l.client = ? "
						+ "GROUP BY l.system, l.client, l.id;"
		);

		// Parameters 1 and 2 bind the role side of the join, and 3 and 4 bind the category side;
		// on an SQLException the failure is logged and the run carries on.
		try {
			ps.setString(1, system);
			ps.setString(2, client);
			ps.setString(3, system);
			ps.setString(4, client);
			ps.execute();
		} 
		catch (SQLException e) {
			Log.log("Dashboard 7 failed.");
			Log.logException(e);
		}

		Log.log("Mapping roles per license (SUBDASH 7) DONE.\n");
		
	}
}
