/*
 * Holds a user of one system and client and fills in its personal data and roles from the database
 * on demand. Each personal-data getter calls loadData while its own field is still null, and one
 * load sets all of these fields together. License types are resolved to text through a static
 * cache. Role lookups go through RoleHandler, and the tcode queries ask each role in turn.
 */
package cn;

import ac.analysis.RoleHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class SapUser {
	public final String username;
	public final String system;
	public final String client;
	public String first_name;
	public String last_name;
	private String mail;
	private String user_group;
	private String locked;
	private String licenseSU01;
	private String licenseSU01Text;
	/**
	 * Only createDummyUser sets this; the plain constructor leaves it false.
	 */
	private boolean dummyUser = false;
	public	 int     count;
	public 	 String  hash = null;
	public	 Role[]  roles = null;

	public SapUser(String username, String system, String client) {
		this.username = username;
		this.system   = system;
		this.client   = client;
	}

	public static SapUser createDummyUser(String username, String system, String client) {
		SapUser dummyUser = new SapUser(username, system, client);
		dummyUser.dummyUser = true;
		return dummyUser;
	}

	public boolean isDummyUser() {
		return dummyUser;
	}

	public Role[] getRoles() {
		if (roles == null)
			RoleHandler.loadRoles(this);
		// The result is whatever roles holds after RoleHandler.loadRoles has run.
		return roles;
	}

	public boolean hasTcode(String tcode) {
		for (Role role : getRoles())
			if (role.hasTcode(tcode))
				return true;
		return false;
	}

	public boolean isTcodeAssigned(String tcode) {
		// This is the same check as hasTcode: it returns true as soon as any role carries the
		// tcode.
		for (Role role : getRoles()) {
			if (role.hasTcode(tcode))
				return true;
		}
		return false;
	}

	public Role[] getAssigningRoles(String tcode) {
		// This local list shadows the roles field, so the field itself is left untouched.
		ArrayList<Role> roles = new ArrayList<Role>();
		for (Role role : getRoles()) {
			if (role.hasTcode(tcode)) {
				roles.add(role);
			}
		}
		return roles.toArray(new Role[]{});
	}

	public String toString() {
		return username+" ("+system+" / "+client+")";
	}

	public String getLastName(){
		if (last_name == null)
			loadData(this);
		return last_name;
	}

	public String getFirstName(){
		if (first_name == null)
			loadData(this);
		return first_name;
	}

	public String getEmail(){
		if (mail == null)
			loadData(this);
		return mail;
	}

	public String getUserGroup(){
		if (user_group == null)
			loadData(this);
		return user_group;
	}

	public boolean isLocked(){
		if (locked == null)
			loadData(this);
		// A user counts as locked only when the stored value is L in any case; a missing row or
		// NULL column gives false.
		return locked == null ? false : locked.equalsIgnoreCase("L");
	}

	public String getSU01License(){
		if (licenseSU01Text == null)
			loadData(this);
		return licenseSU01Text;
	}

	/**
	 * Unlike the other statements in this class, this one is prepared on its own connection.
	 */
	private static final PreparedStatement PS_LOAD_USER_DATA = cn.DB.prepareStatementNewConnection("SELECT * FROM um_user WHERE `system` = ? AND `client` = ? AND `user` = ?;");
	private static void loadData(SapUser sapUser) {
		try {
			PS_LOAD_USER_DATA.setString(1, sapUser.system);
			PS_LOAD_USER_DATA.setString(2, sapUser.client);
			PS_LOAD_USER_DATA.setString(3, sapUser.username);
			ResultSet rs = cn.DB.preparedStatementGetData(PS_LOAD_USER_DATA);
			// With no matching row all fields stay null; if several rows match, the last one wins.
			while(rs.next()) {
				sapUser.user_group = rs.getString("user_group");
				sapUser.first_name = rs.getString("first_name");
				sapUser.last_name  = rs.getString("last_name");
				sapUser.mail       = rs.getString("mail");
				sapUser.locked     = rs.getString("locked");
				sapUser.licenseSU01= rs.getString("license_type");
				// A NULL license type gives an empty text instead of a lookup.
				sapUser.licenseSU01Text= sapUser.licenseSU01 == null ? "" : getLicenseText(sapUser.licenseSU01, sapUser.system, sapUser.client);
			}
		} catch (SQLException e) {
			Log.log("SapUser failed to load data.");
			Log.logException(e);
		}
	}

	/**
	 * The cache is keyed by license type alone. A miss loads every type of the given system and
	 * client and overwrites texts already stored under the same type.
	 */
	private static HashMap<String, String> licenseTypes = new HashMap<String, String>();
	private static final PreparedStatement PS_LICENSE_TEXT = cn.DB.prepareStatement("SELECT `type`, `text` FROM um_license_text WHERE `system` = ? AND `client` = ?;");
	private static String getLicenseText(String licenseType, String system, String client) {
		if (!licenseTypes.containsKey(licenseType)) {
			try {
				PS_LICENSE_TEXT.setString(1, system);
				PS_LICENSE_TEXT.setString(2, client);
				ResultSet rs = cn.DB.preparedStatementGetData(PS_LICENSE_TEXT);
				while (rs.next()) {
					licenseTypes.put(rs.getString("type"), rs.getString("text"));
				}
			} catch (SQLException e) {
				Log.log("SapUser Failed while loading license types.");
				Log.logException(e);
				// The failure text is returned but not cached, so the next call queries again.
				return "Load failed!";
			}
		}
		// Null is returned when the type is still unknown after loading.
		return licenseTypes.get(licenseType);
	}
}
