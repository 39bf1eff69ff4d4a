package ac.risk;

import ac.analysis.Violation;
import ac.analysis.ViolationCause;

import cn.DB;
import cn.Log;
import cn.SapUser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Risk that is violated only when the user is granted every functionality linked to it.
 */
public class RiskSoDFunctionalities extends Risk {
	
	Functionality[] functionalities;

	public RiskSoDFunctionalities(int id, String name, String mitigation, String description, String level, int warning, boolean active){
		this.id = id;
		this.name = name;
		this.mitigation = mitigation;
		this.description = description;
		this.level = level;
		this.warning = warning;
		this.active = active;
		this.type = "sod_func";
	}
	
	public RiskSoDFunctionalities(){}
	
	@Override
	public Violation checkViolations(SapUser user) {
		
		// The bag is looked up by the user's hash together with the user's roles.
		AuthorizationBag bagOfAuthorizations = AuthorizationBag.getBag(user.hash, user.getRoles());
		
		//We can automatically exclude this user if the bag does not have any authorizations in it
		if (bagOfAuthorizations.authorizations.length > 0 && functionalities.length > 0){
			
			//First thing we do is check if user has all the authorizations required by functionalities in the risk and
			//collect causing authorizations
			ArrayList<ArrayList<Authorization>> causingFunctionalities = new ArrayList<ArrayList<Authorization>>();
			boolean violated = true;
			// There is no early exit, so every functionality is still checked and can add its
			// causing authorizations.
			for (Functionality functionality : functionalities){
				if (!Functionality.isGranted(functionality, bagOfAuthorizations, causingFunctionalities)){
					violated = false;
				}
			}	
			
			if (violated){
				//Create a hierarchical arraylist of violation causes
				ArrayList<ArrayList<ViolationCause>> riskViolationCauses = bagOfAuthorizations.findCauses(causingFunctionalities, id);
				return Violation.createSoD(this, user, riskViolationCauses);
			}
		}
		return null;
	}
	
	private static PreparedStatement PS_FUNCTIONALITIES = DB.prepareStatement("SELECT sod_func_id AS id FROM sod_sod_func_func WHERE risk_id = ?");

	@Override
	public void loadAuth() {
		ArrayList<Functionality> funcs = new ArrayList<Functionality>();
		
		try{
			PS_FUNCTIONALITIES.setInt(1, id);
			
			ResultSet rs = PS_FUNCTIONALITIES.executeQuery();
			while (rs.next()){
				// Reads by column position, which matches the single aliased column in the query.
				funcs.add(Functionality.getById(rs.getInt(1)));
			}
			rs.close();
		}catch(SQLException e){
			Log.log("Failed while retrieving authorizations for sod_func risk #" + id);
			Log.logException(e);
		}
		
		functionalities = funcs.toArray(new Functionality[0]);
		
	}

	
	
	
	
}
