/*
 * Holds a number of any type with a DecimalFormat pattern for display, and parses its string form
 * back as long, int, double or float.
 */
package com.valvorix.nativeapplib.data;

import java.io.Serializable;
import java.text.DecimalFormat;

public class FormatedNumberDataType implements Serializable {

	private static final long serialVersionUID = -3391117964709001621L;
	public Object number;
	public String format = "###,###,###.##";
	
	public FormatedNumberDataType(Object number, String format) {
		this.number = number;
		// A null format keeps the default grouping pattern.
		if (format != null) {
			this.format = format;
		}
	}
	
	public String getFormatedvalue() {
		String ret = number.toString();
		if (format != null) {
			DecimalFormat df = new DecimalFormat(format);
			// number must be a Number or DecimalFormat throws; e.g. 1234567.891 gives 1,234,567.89
			// in an English locale.
			ret = df.format(number);
		}
		return ret;
	}
	
	public long getValueAsLong() {
		// Parses toString(), so 12.0 throws NumberFormatException here but parses in
		// getValueAsDouble.
		return Long.parseLong(number.toString());
	}
	
	public int getValueAsInt() {
		return Integer.parseInt(number.toString());
	}
	
	public double getValueAsDouble() {
		return Double.parseDouble(number.toString());
	}
	
	public float getValueAsFloat() {
		return Float.parseFloat(number.toString());
	}
}
