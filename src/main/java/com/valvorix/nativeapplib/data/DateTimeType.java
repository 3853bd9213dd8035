/*
 * Holds a point in time as epoch milliseconds, with source and destination format patterns. The
 * constructor turns seconds into milliseconds. getDateTimeString formats with the destination
 * pattern through Android's DateFormat, and each field getter reloads a Calendar from timestamp
 * before reading it.
 */
package com.valvorix.nativeapplib.data;

import android.text.format.DateFormat;

import java.io.Serializable;
import java.util.Calendar;

public class DateTimeType implements Serializable {

	private static final long serialVersionUID = 7338460730251550088L;
	public String formatSource;
	public String formatDestination;
	public long timestamp;
	
	/**
	 * Transient, so it is null after deserialization; initDate recreates it.
	 */
	private transient Calendar date = Calendar.getInstance();
	
	public DateTimeType(String formatSrc, String formatDest, long timestamp) {

		// 10-digit values are seconds; convert to milliseconds
		if((timestamp + "").length() == 10){
			// Chosen by digit count: 1500000000 becomes 1500000000000, while values of any other
			// length, or negative ones, stay as they are.
			timestamp *= 1000;
		}
		date.setTimeInMillis(timestamp);
		this.timestamp = timestamp;
		this.formatSource = formatSrc;
		this.formatDestination = formatDest;
	}
	
	public String getDateTimeString() {
		String ret = DateFormat.format(formatDestination, timestamp).toString();
		return ret;
	}
	
	private void initDate() {
		if (date == null) {
			date = Calendar.getInstance();
		}
		// Reloaded on every call, so changes to the public timestamp field are picked up.
		date.setTimeInMillis(timestamp);
	}
	
	public int getDayOfMonth() {
		initDate();
		return date.get(Calendar.DAY_OF_MONTH);
	}
	
	public int getDayOfWeek() {
		initDate();
		// Calendar counts SUNDAY as 1 through SATURDAY as 7.
		return date.get(Calendar.DAY_OF_WEEK);
	}
	
	public int getMonth() {
		initDate();
		// Zero-based: January is 0.
		return date.get(Calendar.MONTH);
	}
	
	public int getYear() {
		initDate();
		return date.get(Calendar.YEAR);
	}
	
	public int getHour() {
		initDate();
		return date.get(Calendar.HOUR_OF_DAY);
	}
	
	public int getMinute() {
		initDate();
		return date.get(Calendar.MINUTE);
	}
	
	public int getSecond() {
		initDate();
		return date.get(Calendar.SECOND);
	}
	
	public int getMillisecond() {
		initDate();
		return date.get(Calendar.MILLISECOND);
	}
}
