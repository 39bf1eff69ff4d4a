package um.report;

import cn.TaskParameters;

import java.sql.Date;

/**
 * Parameter class for UM Report.
 */
@SuppressWarnings("serial")
class Parameters extends TaskParameters {

	/**
	 * Default constructor and parser for TaskParameters string.
	 * 
	 * @param data Input string. Source: task.params
	 */
	public Parameters(String data) {
		super(data);
	}
	
	/**
	 * Null when fromDate is not set; Date.valueOf throws IllegalArgumentException unless the text
	 * is yyyy-[m]m-[d]d.
	 */
	Date getFromDate() {
		if(isSet("fromDate")) return Date.valueOf(getString("fromDate"));
		else return null;
	}
	
	/**
	 * Same rules as getFromDate, for toDate.
	 */
	Date getToDate() {
		if(isSet("toDate")) return Date.valueOf(getString("toDate"));
		else return null;
	}
}
