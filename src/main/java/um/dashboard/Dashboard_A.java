/*
 * Counts today's non-deleted roles of one system and client by kind, using four separate queries,
 * then stores the counts as a single dashboard row.
 */
package um.dashboard;

import cn.DB;
import cn.Log;

class Dashboard_A {
	static void go(String system, String client) {
		Log.log("DB um_dash_roles_by_type updated with found values (SUBDASH A).");
		
		//simple find current day for all counts
		int count_composite = DB.getCount("SELECT COUNT(*) count_composite "
				+ "FROM um_role WHERE um_delete=0 AND type='C' "
				+ "AND `system` = '" + system + "' "
				+ "AND `client` = '" + client + "' "
				+ "GROUP BY `system`, `client`;");
		
		int count_single = DB.getCount("SELECT COUNT(*) count_single "
				+ "FROM um_role WHERE um_delete=0 AND type='S' "
				+ "AND `system` = '" + system + "' "
				+ "AND client = '" + client + "' "
				+ "GROUP BY `system`, client;");
		
		// Derived roles are single roles that have a parent_role.
		int count_derived = DB.getCount("SELECT COUNT(*) count_derived "
				+ "FROM um_role "
				+ "WHERE um_delete=0 AND type='S' AND parent_role IS NOT NULL "
				+ "AND `system` = '" + system + "' "
				+ "AND `client` = '" + client + "' "
				+ "GROUP BY `system`, `client`;");
		
		// COUNT(DISTINCT ...) skips NULL, so this counts the different parent roles that derived
		// roles point to, not the roles without a parent.
		int count_master =  DB.getCount("SELECT COUNT(DISTINCT parent_role) count_master "
				+ "FROM um_role "
				+ "WHERE um_delete=0 AND type='S' "
				+ "AND `system` = '" + system + "' "
				+ "AND `client` = '" + client + "' "
				+ "GROUP BY `system`, `client`;");
		
		// DB.getCount gives -1 when no role of a type exists (no group): that count is 0.
		count_composite = Math.max(count_composite, 0);
		count_single = Math.max(count_single, 0);
		count_derived = Math.max(count_derived, 0);
		count_master = Math.max(count_master, 0);
		Log.log("update with found values.");		
		
		// INSERT IGNORE drops the row instead of failing if it clashes with a unique key.
		DB.update("INSERT IGNORE INTO um_dash_roles_by_type "
				+ "	(`system`, `client`, `date`, count_composite, count_single, count_master, count_derived) VALUES "
				+ "	('" + system + "', '" + client + "', CURDATE(), " + count_composite + ", " + count_single + ", " + count_master + ", " + count_derived + ");");

		
		Log.log("DB um_dash_roles_by_type updated with found values (SUBDASH A) DONE.\n");
	}
	
}
