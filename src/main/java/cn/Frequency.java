/*
 * Models how often something recurs and does date arithmetic on the periods that result. A
 * Frequency holds one of the int codes, fixed at construction. isOverdue moves a last date to the
 * start of the following period and checks whether yesterday is past it. findTimePeriod computes
 * the previous full period from today and stores it for getPeriodStart and getPeriodEnd, so it
 * must be called before those getters return real dates. DEFAULT stands for a value not yet
 * resolved and is refused by isOverdue.
 */
package cn;

import java.sql.Date;
import java.util.Calendar;

import org.apache.commons.lang3.ArrayUtils;

public class Frequency {
	
	public static final int
		DAILY		= 0,
		WEEKLY		= 1,
		FORTNIGHT	= 2,
		MONTHLY		= 3,
		QUARTERLY	= 4,
		SEMIANNUAL	= 5,
		YEARLY		= 6,
		NEVER		= 9,
		DEFAULT		= 10;
	
	private int frequency;
	
	private Date timePeriodStart = null;
	private Date timePeriodEnd = null;
	
	public Frequency(int frequency){
		// Any code outside getFrequencies, including DEFAULT itself (10), becomes DEFAULT. The
		// field is never changed afterwards.
		this.frequency = ArrayUtils.contains(getFrequencies(), frequency) ? frequency : DEFAULT;
	}
	
	private int[] getFrequencies() {
		int[] allFrequencies = {DAILY,WEEKLY,FORTNIGHT,MONTHLY,QUARTERLY,SEMIANNUAL,YEARLY,NEVER};
		return allFrequencies;
	}

	/**
	 * Moves lastDate to the start of the next period, then compares it with yesterday. For
	 * example, with MONTHLY and lastDate 2020-01-15, the next period starts on 2020-02-01, so the
	 * result is true from 2020-02-03. DAILY is overdue once lastDate is before yesterday. A null
	 * lastDate (never happened) is overdue.
	 */
	public boolean isOverdue(Date lastDate) {
		// Both early returns mean DEFAULT and NEVER are never overdue, even with a null lastDate.
		if(frequency==DEFAULT){
			Log.log("Frequency DEFAULT should never be asked if overdue, but should already have been converted to actual value. Returning FALSE.");
			return false;
		}
		if(frequency==NEVER){
			return false;
		}
		if(lastDate==null){
			return true;
		}
		
		Calendar last = Calendar.getInstance();
		last.setTime(lastDate);
		
		switch(frequency){
			case Frequency.DAILY:
				break;
			// Which Monday is picked depends on the Calendar's first day of week. With Monday
			// first, lastDate on a Wednesday gives the Monday two days before the date a week
			// later.
			case Frequency.WEEKLY:
				last.add(Calendar.DATE, +7);
				last.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				break;
			case Frequency.FORTNIGHT:
				last.add(Calendar.DATE, +14);
				last.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				break;
			case Frequency.MONTHLY:
				last.add(Calendar.MONTH, +1);
				last.set(Calendar.DATE, 1);
				break;
			// Snaps to the first day of the quarter after lastDate's quarter; for example May 10
			// becomes Aug 10, then Aug 1, then Jul 1.
			case Frequency.QUARTERLY:
				last.add(Calendar.MONTH, +3);
				last.set(Calendar.DATE, 1);
				switch(last.get(Calendar.MONTH)){
					case 0:case 1:case 2:
						last.set(Calendar.MONTH, 0);
						break;
					case 3:case 4:case 5:
						last.set(Calendar.MONTH, 3);
						break;
					case 6:case 7:case 8:
						last.set(Calendar.MONTH, 6);
						break;
					case 9:case 10:case 11:
						last.set(Calendar.MONTH, 9);
						break;
				}
				break;
			// For example Mar 10 becomes Sep 10, then Sep 1, then Jul 1; Nov 10 becomes May 10 of
			// the next year, then Jan 1.
			case Frequency.SEMIANNUAL:
				last.add(Calendar.MONTH, +6);
				last.set(Calendar.DATE, 1);
				if(last.get(Calendar.MONTH)>=6){
						last.set(Calendar.MONTH, 6);
				}else{
						last.set(Calendar.MONTH, 0);
				}
				break;
			// Any lastDate within a year gives 1 January of the next year.
			case Frequency.YEARLY:
				last.add(Calendar.YEAR, +1);
				last.set(Calendar.MONTH, 0);
				last.set(Calendar.DATE, 1);
				break;
		}
		Calendar now = Calendar.getInstance();
		now.add(Calendar.DATE, -1); // Date from yesterday.
		java.sql.Date yesterday = new java.sql.Date(now.getTimeInMillis());
		
		// Compare days to filter time as well.
		return yesterday.toLocalDate().isAfter(new java.sql.Date(last.getTimeInMillis()).toLocalDate());
	}
	
	
	public Date getPeriodStart(){
		// 0001-01-01 is the value returned when findTimePeriod has not set the field; NEVER sets
		// the same value.
		return timePeriodStart==null ? Date.valueOf("0001-01-01") : timePeriodStart;
	}
	public Date getPeriodEnd(){
		return timePeriodEnd==null ? Date.valueOf("0001-01-01") : timePeriodEnd;
	}
	
	/**
	 * Sets the previous full period relative to today. If lastDate falls before the start of that
	 * period, the start moves back to lastDate, so nothing since lastDate is left out. For example,
	 * with MONTHLY in March, the period is 1 February to 28 or 29 February. DEFAULT leaves both
	 * fields unchanged.
	 */
	public void findTimePeriod(Date lastDate){

		Calendar date = Calendar.getInstance();
		Calendar last = Calendar.getInstance();
		last.setTime(lastDate);
		
		
		switch(frequency){
			case Frequency.DAILY:
				// DAILY keeps the caller's lastDate object itself, not a copy, and ends at the
				// current moment.
				timePeriodStart = lastDate;
				timePeriodEnd = new java.sql.Date(date.getTimeInMillis());
				break;
			case Frequency.WEEKLY:
				// Monday of last week. For example, on a Wednesday the date first goes back seven
				// days, then moves to that week's Monday; the end is six days later, on Sunday.
				date.add(Calendar.DATE, -7);
				date.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				// Choosing the earlier of the computed start and lastDate stretches the period
				// back to cover everything since lastDate.
				timePeriodStart = (new java.sql.Date(date.getTimeInMillis())).compareTo(lastDate)>0 
										? (java.sql.Date)lastDate.clone()
										: new java.sql.Date(date.getTimeInMillis());
				date.add(Calendar.DATE, +6);
				timePeriodEnd = new java.sql.Date(date.getTimeInMillis());
				break;
			case Frequency.FORTNIGHT:
				date.add(Calendar.DATE, -14);
				date.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				timePeriodStart = (new java.sql.Date(date.getTimeInMillis())).compareTo(lastDate)>0 
										? (java.sql.Date)lastDate.clone()
										: new java.sql.Date(date.getTimeInMillis());
				date.add(Calendar.DATE, +13);
				timePeriodEnd = new java.sql.Date(date.getTimeInMillis());
				break;
			case Frequency.MONTHLY:
				// For example, in March this gives 1 February; getActualMaximum below then gives
				// 28 or 29 depending on the year.
				date.add(Calendar.MONTH, -1);
				date.set(Calendar.DATE, 1);
				timePeriodStart = (new java.sql.Date(date.getTimeInMillis())).compareTo(lastDate)>0 
										? (java.sql.Date)lastDate.clone()
										: new java.sql.Date(date.getTimeInMillis());
				date.set(Calendar.DATE, date.getActualMaximum(Calendar.DAY_OF_MONTH));
				timePeriodEnd = new java.sql.Date(date.getTimeInMillis());
				break;
			case Frequency.QUARTERLY:
				// For example, from May 10 this goes back to Feb 10, then Feb 1, then snaps to Jan
				// 1; the end is two months later, on Mar 31.
				date.add(Calendar.MONTH, -3);
				date.set(Calendar.DATE, 1);
				switch(date.get(Calendar.MONTH)){
				case 0:case 1:case 2:
					date.set(Calendar.MONTH, 0);
					break;
				case 3:case 4:case 5:
					date.set(Calendar.MONTH, 3);
					break;
				case 6:case 7:case 8:
					date.set(Calendar.MONTH, 6);
					break;
				case 9:case 10:case 11:
					date.set(Calendar.MONTH, 9);
					break;
				}
				timePeriodStart = (new java.sql.Date(date.getTimeInMillis())).compareTo(lastDate)>0 
						? (java.sql.Date)lastDate.clone()
						: new java.sql.Date(date.getTimeInMillis());
				date.add(Calendar.MONTH, +2);
				date.set(Calendar.DATE, date.getActualMaximum(Calendar.DAY_OF_MONTH));
				timePeriodEnd = new java.sql.Date(date.getTimeInMillis());
				break;
			case Frequency.SEMIANNUAL:
				// For example, from May 10 this goes back to Nov 10 of the previous year, then Nov
				// 1, then snaps to Jul 1; the end is five months later, on Dec 31.
				date.add(Calendar.MONTH, -6);
				date.set(Calendar.DATE, 1);
				if(date.get(Calendar.MONTH)>=6){
						date.set(Calendar.MONTH, 6);
				}else{
						date.set(Calendar.MONTH, 0);
				}
				timePeriodStart = (new java.sql.Date(date.getTimeInMillis())).compareTo(lastDate)>0 
						? (java.sql.Date)lastDate.clone()
						: new java.sql.Date(date.getTimeInMillis());
				date.add(Calendar.MONTH, +5);
				date.set(Calendar.DATE, date.getActualMaximum(Calendar.DAY_OF_MONTH));
				timePeriodEnd = new java.sql.Date(date.getTimeInMillis());
				break;
			case Frequency.YEARLY:
				// Gives 1 January to 31 December of the previous year.
				date.add(Calendar.YEAR, -1);
				date.set(Calendar.MONTH, 0);
				date.set(Calendar.DATE, 1);
				timePeriodStart = (new java.sql.Date(date.getTimeInMillis())).compareTo(lastDate)>0 
						? (java.sql.Date)lastDate.clone()
						: new java.sql.Date(date.getTimeInMillis());
				date.add(Calendar.MONTH, +11);
				date.set(Calendar.DATE, date.getActualMaximum(Calendar.DAY_OF_MONTH));
				timePeriodEnd = new java.sql.Date(date.getTimeInMillis());
				break;
			// DEFAULT has no case, so it leaves both fields as they were.
			case Frequency.NEVER:
				timePeriodStart = Date.valueOf("0001-01-01");
				timePeriodEnd = Date.valueOf("0001-01-01");
				break;
		}
	}
	
	/**
	 * Works on any int, so an unknown code gives a descriptive message instead of an exception.
	 */
	public static String getFrequencyAsText(int frequency){
		switch(frequency){
			case Frequency.DAILY:
				return "Daily";
			case Frequency.WEEKLY:
				return "Weekly";
			case Frequency.FORTNIGHT:
				return "Fortnight";
			case Frequency.MONTHLY:
				return "Monthly";
			case Frequency.QUARTERLY:
				return "Quarterly";
			case Frequency.SEMIANNUAL:
				return "Semi-annual";
			case Frequency.YEARLY:
				return "Yearly";
			case Frequency.NEVER:
				return "Never";
			case Frequency.DEFAULT:
				return "Default";
			default:
				return frequency+" is not a valid Frequency value";
		}
	}
	
	@Override
	public String toString(){
		switch(frequency){
			case Frequency.DAILY:
				return "Daily";
			case Frequency.WEEKLY:
				return "Weekly";
			case Frequency.FORTNIGHT:
				return "Fortnight";
			case Frequency.MONTHLY:
				return "Monthly";
			case Frequency.QUARTERLY:
				return "Quarterly";
			case Frequency.SEMIANNUAL:
				return "Semi-annual";
			case Frequency.YEARLY:
				return "Yearly";
			case Frequency.NEVER:
				return "Never";
			case Frequency.DEFAULT:
				return "Default";
			default:
				return frequency+" is not a valid Frequency value";
		}
	}
	public int getIntegerValue(){
		return frequency;
	}
	

}
