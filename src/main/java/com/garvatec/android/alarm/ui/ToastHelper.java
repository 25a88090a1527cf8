/*
 * Holds one shared toast and can cancel and forget it.
 */
package com.garvatec.android.alarm.ui;

import android.widget.Toast;

public class ToastHelper {

	private static Toast toast;
	
	public static void clearToast() {
        if (toast != null) {
        	toast.cancel();
        }
    	toast = null;
	}
}
