/*
 * Holds a boolean with two display texts, and toString picks one of them; for example, (true,
 * "Yes", "No") prints "Yes".
 */
package com.valvorix.nativeapplib.data;

import java.io.Serializable;

/**
 * A boolean shown as its yes or no text.
 */
public class FormatableBooleanDataType implements Serializable {

	private static final long serialVersionUID = 4715530563385114823L;
	public boolean value;
	public String yes;
	public String no;

	public FormatableBooleanDataType(boolean value, String yes, String no) {
		this.value = value;
		this.yes = yes;
		this.no = no;
	}

	@Override
	public String toString() {
		return value ? yes : no;
	}
}
