/*
 * Flags a user who holds any role listed for a critical-roles risk, whether the role is assigned
 * directly or sits inside a composite role. loadAuth reads the risk's role ids from sod_crit_role
 * into roleIds. checkViolations needs that array loaded first, then matches it against the user's
 * roles and wraps every match in one Violation.
 */
package ac.risk;

import ac.analysis.RoleAssignment;
import ac.analysis.Violation;
import ac.analysis.ViolationCause;

import cn.DB;
import cn.Log;
import cn.Role;
import cn.SapUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class RiskCriticalRoles extends Risk {
	
	private int[] roleIds = null;
	
	public RiskCriticalRoles(int id, String name, String mitigation, String description, String level, int warning, boolean active){
		this.id = id;
		this.name = name;
		this.mitigation = mitigation;
		this.description = description;
		this.level = level;
		this.warning = warning;
		this.active = active;
		this.type = "crit_role";
	}
	
	public RiskCriticalRoles(){}
	
	
	@Override
	public Violation checkViolations(SapUser user) {
		
		Violation violation = null;
		ArrayList<RoleAssignment> roleAssignmentsCausingViolation = new ArrayList<RoleAssignment>();

		
		//Go through risk roles and see if they are present in user roles
		for (int roleid : this.roleIds){
			for (Role assignedRole : user.roles){
				if (roleid == assignedRole.id){
					roleAssignmentsCausingViolation.add(RoleAssignment.direct(assignedRole, false, null, null));
				}
				if (assignedRole.isComposite){
					for (Role roleIndirect : assignedRole.roles){
						if (roleid == roleIndirect.id){
							roleAssignmentsCausingViolation.add(RoleAssignment.indirect(assignedRole, roleIndirect, false, null, null));
						}
					}
				}
			}
		}
		
		//If we have roles that caused the user to violate the risk, create a risk violation
		if (roleAssignmentsCausingViolation.size() > 0){
			violation = Violation.create(this, user, ViolationCause.multiAssignmentsPlain(roleAssignmentsCausingViolation));
		}
		
		// Stays null when no role matched, which callers receive as no violation.
		return violation;
	}

	@Override
	public void loadAuth() {
		ResultSet rs = DB.getDataWithSize("SELECT role_id FROM sod_crit_role WHERE rule_id = " + this.id
				+ ";");
		int i = 0;
		// The array is sized up front from the row count reported for the query just run, then
		// filled in row order.
		roleIds = new int[DB.resultSetGetSize()];
		try {
			while(rs.next()){
				roleIds[i] = rs.getInt("role_id");
				i++;
			}
			rs.close();
		} catch (SQLException e) {
			Log.log("Failed while retrieving roles for critical roles risk #" + this.id);
			Log.logException(e);
		};
	}

	
	
	
	
}
