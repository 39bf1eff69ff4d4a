/*
 * Represents a role of one system and client and loads its authorization values from the database
 * the first time they are requested. One query fills both the full authorization array and the
 * subset of tcode authorizations, then organisational-level values are swapped in. getTcodeAuths
 * and hasTcode reuse that cache. loadCompositeRoles builds the child roles of a composite role and
 * loads each child's authorizations directly. Every query runs through a static prepared statement
 * shared by all Role objects, with its parameters rebound on each call.
 */
package cn;

import ac.risk.Authorization;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import um.LicenseCategory;

public class Role {
	public int     id;
	public String  name;
	public String  description;
	/**
	 * Only the five-argument constructor sets system and client, and every authorization query
	 * binds them.
	 */
	private String system, client;
	public int	    license_category_id;
	public boolean  dash_ignore_tcodes = false;
	public boolean  isComposite;
	public Role[] roles  = null;
	private Authorization[] tcodeAuths  = null;
	private Authorization[] authorizations  = null;

	public Role(int id, String name, boolean isComposite, String system, String client) {
		this.id          = id;
		this.name        = name;
		this.isComposite = isComposite;
		this.system      = system;
		this.client      = client;
	}

	public Role(int id, String name, int license_category_id, boolean dash_ignore_tcodes) {
		this.id                  = id;
		this.name                = name;
		this.license_category_id = license_category_id;
		this.dash_ignore_tcodes  = dash_ignore_tcodes;
	}

	public Authorization[] getTcodeAuths() {
		// Filling the authorization cache also fills tcodeAuths, so one call covers both.
		if (tcodeAuths == null)
			getAuthorizations();
		return tcodeAuths;
	}

	public Authorization[] getAuthorizations() {
		if (authorizations == null) {
			// Order matters here: the org-level step rewrites entries of the array that
			// loadAuthorizations creates.
			loadAuthorizations(this);
			addOrgLvlAuthorizations(this);
		}
		return authorizations;
	}

	public String getLicenseCategoryName() {
		LicenseCategory lc = LicenseCategory.getById(license_category_id);
		return lc == null ? "" : lc.getName();
	}

	public LicenseCategory getLicenseCategory() {
		return LicenseCategory.getById(license_category_id);
	}

	public String toString() {
		return id+" "+name+" "+(isComposite ? "C" : "S")+" "+system+" / "+client;
	}

	/**
	 * Object and field ids are matched for the role's own system and client, so both values are
	 * bound twice, once per join.
	 */
	private static final PreparedStatement LoadAuthorizations = cn.DB.prepareStatement("SELECT sod_auth_object.id AS object_id, sod_auth_field.id AS field_id, low, high, um_role_auth.object, um_role_auth.field FROM um_role_auth \n" +
			"JOIN sod_auth_object ON sod_auth_object.object = um_role_auth.object AND sod_auth_object.system = ? AND sod_auth_object.client = ? \n"+
			"JOIN sod_auth_field ON sod_auth_field.field = um_role_auth.field AND sod_auth_field.system = ? AND sod_auth_field.client = ? \n"+
			"WHERE um_delete=0 AND role_id = ? ORDER BY sod_auth_object.id;");
	private static void loadAuthorizations(Role role) {
		ArrayList<Authorization> loadedAuth = new ArrayList<>();
		ArrayList<Authorization> tmpTcodes = new ArrayList<>();
		String s_tcode = "S_TCODE";
		String tcd = "TCD";
		try {
			LoadAuthorizations.setString(1, role.system);
			LoadAuthorizations.setString(2, role.client);
			LoadAuthorizations.setString(3, role.system);
			LoadAuthorizations.setString(4, role.client);
			LoadAuthorizations.setInt(5, role.id);
			ResultSet rs = cn.DB.preparedStatementGetData(LoadAuthorizations);
			while (rs.next()) {
				Authorization authorization = new Authorization(
						rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getString(4));
				loadedAuth.add(authorization);
				// Rows with object S_TCODE and field TCD go into both arrays, which share the same
				// Authorization instance.
				if (rs.getString(5).equals(s_tcode) && rs.getString(6).equals(tcd))
					tmpTcodes.add(authorization);
			}
			rs.close();
		} catch (SQLException e) {
			Log.log("Failed while retrieving authorizations for role #"+role.id);
			Log.logException(e);
		}
		// After an SQL failure the arrays hold whatever rows were read before it, possibly none,
		// and the cache counts as filled.
		role.authorizations = loadedAuth.toArray(new Authorization[]{});
		role.tcodeAuths = tmpTcodes.toArray(new Authorization[]{});
	}

	private static final PreparedStatement PS_ORG_LEVEL = DB.prepareStatement("SELECT varbl, low, high FROM um_role_org_lvl AS ro \n"+
			"JOIN org_lvl AS o ON ro.org_lvl_id = o.id \n"+
			"WHERE	ro.system = ? AND ro.client = ? AND ro.role_id = ? AND ro.um_delete=0;");
	private static void addOrgLvlAuthorizations(Role role) {
		try {
			PS_ORG_LEVEL.setString(1, role.system);
			PS_ORG_LEVEL.setString(2, role.client);
			PS_ORG_LEVEL.setInt(3, role.id);
			ResultSet rs = DB.preparedStatementGetData(PS_ORG_LEVEL);
			while (rs.next()) {
				String varbl = rs.getString("varbl");
				// For each org-level row, every authorization whose low value equals the row's
				// variable name, ignoring case, is replaced. The new one keeps the object and
				// field ids and takes the row's low and high, e.g. a row (V, 1000, 1999) turns low
				// V into 1000–1999.
				for (int i=0; i < role.authorizations.length; i++) {
					Authorization authorization = role.authorizations[i];
					if (authorization.low.equalsIgnoreCase(varbl)) {
						Authorization newAuthorization = new Authorization(authorization.object_id, authorization.field_id, rs.getString("low"), rs.getString("high"));
						role.authorizations[i] = newAuthorization;
					}
				}
			}
		} catch (SQLException e) {
			Log.log("Role failed while adding addOrgLvlAuthorizations.");
			Log.logException(e);
		}
	}
	private static final PreparedStatement PS_LOAD_CHILDREN = cn.DB.prepareStatement("SELECT r.id, r.role FROM um_role_comp AS rc JOIN um_role AS r ON rc.single=r.id AND rc.um_delete=0 WHERE rc.composite = ?;");
	public void loadCompositeRoles() {
		try {
			PS_LOAD_CHILDREN.setInt(1, id);
			ResultSet cr = cn.DB.preparedStatementGetData(PS_LOAD_CHILDREN);
			ArrayList<Role> children = new ArrayList<Role>();
			while (cr.next()) {
				int child_id = cr.getInt("id");
				// Children take the parent's system and client and are marked non-composite.
				Role childRole = new Role(child_id, cr.getString("role"), false, system, client);
				children.add(childRole);
				// Children are loaded eagerly here, so a child's later getAuthorizations call
				// returns this array without querying again.
				loadAuthorizations(childRole);
			}
			cr.close();
			// If the query fails, roles keeps its previous value.
			roles = children.toArray(new Role[]{});
		} catch (SQLException e) {
			Log.log("Role loadCompositeRoles() FAILED!");
			Log.logException(e);
		}
	}

	public boolean hasTcode(String tcode) {
		// The tcode is matched against each tcode authorization's low value, ignoring case; the
		// high value is not consulted.
		for (Authorization auth : getTcodeAuths()) {
			if (auth.low.equalsIgnoreCase(tcode))
				return true;
		}
		return false;
	}
}
