/*
 * Holds one usage row: user and tcode text, a last-used date and an optional usage count, plus
 * numeric user and tcode ids that Usage.loadUsage sets after looking them up.
 */
package um;

import java.sql.Date;

public class UsageRecord {
	private String user;
	private String tcode;
	Date last_used;
	int usage = 0;
	
	/**
	 * Both ids stay 0 until their setters run, and loadUsage also stores a tcode_id of 0 when the
	 * tcode has no id.
	 */
	int user_id;
	int tcode_id;
	
	public UsageRecord(String user, String tcode, Date last_used) {
		this.user = user;
		this.tcode = tcode;
		this.last_used = last_used;
	}
	
	public UsageRecord(String user, String tcode, Date last_used, int usage) {
		this.user = user;
		this.tcode = tcode;
		this.last_used = last_used;
		this.usage = usage;
	}

	public String getUser() {
		return user;
	}

	public String getTcode() {
		return tcode;
	}

	public Date getLast_used() {
		return last_used;
	}
	
	public int getUser_id() {
		return user_id;
	}
	
	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}
	
	public int getTcode_id() {
		return tcode_id;
	}
	
	public void setTcode_id(int tcode_id) {
		this.tcode_id = tcode_id;
	}

	public int getUsage() {
		return usage;
	}
}
