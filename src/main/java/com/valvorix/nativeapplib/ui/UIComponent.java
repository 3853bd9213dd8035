/*
 * Abstracts a screen that supplies a Context and reports network connectivity.
 */
package com.valvorix.nativeapplib.ui;

import android.content.Context;

public interface UIComponent {
	public Context getContext();

	public boolean hasNetworkConnection();

}
