/*
 * Flags a user whose roles grant any transaction code listed for a critical-tcodes risk. loadAuth
 * looks up the S_TCODE authorization object and its first field for this risk's system and client,
 * then turns each tcode row of sod_crit_tcode into an Authorization kept in tcodeAuths.
 * checkViolations compares those against each role's tcode authorizations through
 * getViolatingTcodes, so loadAuth must run first. getActiveCritTcodes is a separate static lookup
 * of tcodes under active crit_tcode rules.
 */
package ac.risk;

import ac.analysis.RoleAssignment;
import ac.analysis.Violation;
import ac.analysis.ViolationCause;

import cn.DB;
import cn.Log;
import cn.Role;
import cn.SapUser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class RiskCriticalTcodes extends Risk {
	
	/**
	 * Resolved on the first load of this risk, from its own system and client.
	 */
	private int tcodeObjectId = -1;
	/**
	 * Field number 1 of the S_TCODE object, resolved together with the object id.
	 */
	private int tcodeFieldId = -1;
	private Authorization[] tcodeAuths;
	
	public RiskCriticalTcodes(int id, String name, String mitigation, String description, String level, int warning, boolean active){
		this.id = id;
		this.name = name;
		this.mitigation = mitigation;
		this.description = description;
		this.level = level;
		this.warning = warning;
		this.active = active;
		this.type = "crit_tcode";
	}
	
	public RiskCriticalTcodes(){}

	@Override
	public Violation checkViolations(SapUser user) {
		
		Violation violation = null;
		ArrayList<ViolationCause> violationCauses = new ArrayList<ViolationCause>();

		Role[] assignedRoles = user.getRoles();
		// A composite role is checked only through its member roles, each reported as an indirect
		// assignment, while a single role is checked on its own tcode authorizations.
		for (Role assignedRole : assignedRoles){
			if (assignedRole.isComposite){
				for (Role roleIndirect : assignedRole.roles){
					String[] violatingTcodesC = getViolatingTcodes(roleIndirect, tcodeAuths);
					if (violatingTcodesC.length > 0){
						RoleAssignment ra = RoleAssignment.indirect(assignedRole, roleIndirect, false, null, null);
						violationCauses.add(ViolationCause.singleAssignmentWithTcodes(ra, violatingTcodesC));
					}
				}
			}else{
				String[] violatingTcodes = getViolatingTcodes(assignedRole, tcodeAuths);
				if (violatingTcodes.length > 0){
					RoleAssignment ra = RoleAssignment.direct(assignedRole, false, null, null);
					violationCauses.add(ViolationCause.singleAssignmentWithTcodes(ra, violatingTcodes));
				}
			}
		}
		
		if (violationCauses.size() > 0){
			// One cause per violating role, all gathered into a single Violation; with no causes
			// the method returns null.
			violation = Violation.create(this, user, violationCauses.toArray(new ViolationCause[0]));
		}
		
		return violation;
	}
	
	/**
	 * Adds the risk tcode (its low value) for every pair where Authorization.isInRisk matches a
	 * role authorization against a risk authorization, so the same tcode can appear more than once
	 * when several role authorizations match it.
	 */
	private static String[] getViolatingTcodes(Role role, Authorization[] riskTcodeAuths){
		ArrayList<String> violatingTcodes = new ArrayList<String>();
		for (Authorization roleTcodeAuth : role.getTcodeAuths()){
			for (Authorization riskTcodeAuth : riskTcodeAuths){
				if (Authorization.isInRisk(roleTcodeAuth, riskTcodeAuth)){					
					violatingTcodes.add(riskTcodeAuth.low);
				}
			}
		}
		return violatingTcodes.toArray(new String[0]);
	}

	/**
	 * Prepared once and shared by every instance, so loadAuth sets its parameter right before each
	 * execution.
	 */
	private static final PreparedStatement PS_TCODES = DB.prepareStatement("SELECT tcode FROM sod_crit_tcode AS ct JOIN um_tcode AS t ON ct.tcode_id = t.id AND t.um_delete = 0 WHERE rule_id = ?;");

	@Override
	public void loadAuth() {
		
		//Load object/field ids from database if they are not yet loaded
		if (tcodeObjectId <= 0){
			tcodeObjectId = AuthObject.getIdFromName("S_TCODE", this.system, this.client);
			tcodeFieldId = AuthObject.getFieldId(tcodeObjectId, 1);	
		}	
		
		ArrayList<Authorization> authorizations = new ArrayList<Authorization>();
		
		try{
			PS_TCODES.setInt(1, this.id);
			ResultSet rs = DB.preparedStatementGetData(PS_TCODES);
			while(rs.next()){
				authorizations.add(new Authorization(tcodeObjectId, tcodeFieldId, rs.getString("tcode"), null));
			}
			rs.close();
		} catch (SQLException e) {
			Log.log("Failed while retrieving tcodes for critical tcodes risk #" + this.id);
			Log.logException(e);
		}
		// Built after the try block, so a failed query still leaves an array holding whatever rows
		// were read, possibly none.
		tcodeAuths = authorizations.toArray(new Authorization[0]);
	}

	public static String[] getActiveCritTcodes(String system, String client){
		ArrayList<String> tcodes = new ArrayList<String>();
		try{
			//System and client are bound as parameters rather than concatenated into the query
			PreparedStatement ps = DB.prepareStatement("SELECT um_tcode.tcode AS tcode FROM um_tcode " +
					"INNER JOIN sod_crit_tcode ON sod_crit_tcode.tcode_id = um_tcode.id " +
					"INNER JOIN sod_rule ON sod_rule.id = sod_crit_tcode.rule_id " +
					"WHERE um_tcode.system = ?" + 
					" AND um_tcode.client = ?" + 
					" AND 	um_tcode.um_delete = 0 " +
					"AND status = 'Active' AND rule_type = 'crit_tcode';");
			ps.setString(1, system);
			ps.setString(2, client);
			ResultSet rs = DB.preparedStatementGetData(ps);
			while(rs.next()){
				tcodes.add(rs.getString("tcode"));
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			Log.log("Failed while retrieving active critical tcodes");
			Log.logException(e);
		}
	
		return tcodes.toArray(new String[0]);
		
	}
	

}
