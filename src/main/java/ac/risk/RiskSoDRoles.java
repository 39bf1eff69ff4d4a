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

/**
 * Segregation-of-duties risk between two role sets; the user violates it only when matching both
 * side A and side B.
 */
public class RiskSoDRoles extends Risk {
	
	private int[] roleIdsA;
	private int[] roleIdsB;
	
	public RiskSoDRoles(int id, String name, String mitigation, String description, String level, int warning, boolean active){
		this.id = id;
		this.name = name;
		this.mitigation = mitigation;
		this.description = description;
		this.level = level;
		this.warning = warning;
		this.active = active;
		this.type = "sod_role2";
	}
	
	public RiskSoDRoles(){}
	
	
	@Override
	public Violation checkViolations(SapUser user) {
		
		Violation violation = null;
		
		//If this is a simple user with a single role       
		if (user.roles.length == 1 && user.getRoles()[0].isComposite == false){
			
			//Clearly they won't have both sides of the role conflict
			return violation;
		}
		
		ArrayList<RoleAssignment> roleAssignmentsCausingViolationA = new ArrayList<RoleAssignment>();
		ArrayList<RoleAssignment> roleAssignmentsCausingViolationB = new ArrayList<RoleAssignment>();

		
		//Go through risk roles and see if they are present in user roles
		for (Role assignedRole : user.roles){
			for (int roleId : this.roleIdsA){
				if (roleId == assignedRole.id){
					roleAssignmentsCausingViolationA.add(RoleAssignment.direct(assignedRole, false, null, null));
				}else{
					//We don't need to check indirect assignments if there was a direct one
					if (assignedRole.isComposite){
						for (Role roleIndirect : assignedRole.roles){
							if (roleId == roleIndirect.id){
								roleAssignmentsCausingViolationA.add(RoleAssignment.indirect(assignedRole, roleIndirect, false, null, null));
							}
						}
					}
				}
			}
			
			for (int roleId : this.roleIdsB){
				if (roleId == assignedRole.id){
					roleAssignmentsCausingViolationB.add(RoleAssignment.direct(assignedRole, false, null, null));
				}else{
					//We don't need to check indirect assignments if there was a direct one
					if (assignedRole.isComposite){
						for (Role roleIndirect : assignedRole.roles){
							if (roleId == roleIndirect.id){
								roleAssignmentsCausingViolationB.add(RoleAssignment.indirect(assignedRole, roleIndirect, false, null, null));
							}
						}
					}
				}
			}
		}
		
		//If we have roles that caused the user to violate both sides of the SoD, create a risk violation
		if (roleAssignmentsCausingViolationA.size() > 0 && roleAssignmentsCausingViolationB.size() > 0){
			ViolationCause[] vcA = ViolationCause.multiAssignmentsPlain(roleAssignmentsCausingViolationA);
			ViolationCause[] vcB = ViolationCause.multiAssignmentsPlain(roleAssignmentsCausingViolationB);
			violation = Violation.createSoDRoles2(this, user, vcA, vcB);
		}
		
		return violation;
	}

	@Override
	public void loadAuth() {
		// Each row carries the total counts for both sides, so the arrays can be sized when the
		// first row of each side arrives.
		ResultSet rs = DB.getData("SELECT role_id, side, " +
				"(SELECT COUNT(role_id) FROM sod_sod_role2 WHERE side = 'A' AND rule_id = " + this.id + ") AS numberA, " +
				"(SELECT COUNT(role_id) FROM sod_sod_role2 WHERE side = 'B' AND rule_id = " + this.id + ") AS numberB " +
				"FROM sod_sod_role2 WHERE rule_id = " + this.id
				+ ";");
		int b = 0;
		int a = 0;
		try {
			while(rs.next()){
				String side = rs.getString("side");
				if (side.equals("A")){
					if (roleIdsA == null){
						roleIdsA = new int[rs.getInt("numberA")];
					}
					roleIdsA[a] = rs.getInt("role_id");
					a++;
				}
				// Rows with a side other than A or B are ignored.
				if (side.equals("B")){
					if (roleIdsB == null){
						roleIdsB = new int[rs.getInt("numberB")];
					}
					roleIdsB[b] = rs.getInt("role_id");
					b++;
				}
			}
			rs.close();
		} catch (SQLException e) {
			Log.log("Failed while retrieving roles for critical roles risk #" + this.id);
			Log.logException(e);
		};
		// A side with no rows gets an empty array, so the risk finds no violation.
		if (roleIdsA == null)
			roleIdsA = new int[0];
		if (roleIdsB == null)
			roleIdsB = new int[0];
	}

	
	
	
	
}
