/*
 * Converts dp sizes to screen pixels with the display's density, truncating any fraction toward
 * zero.
 */
package com.wellatec.android.niceplayer.beta.ui;

import android.content.res.Resources;
import android.util.TypedValue;

public class Util {
	public static int dpToPx(Resources res, int dp) {
	    return (int) TypedValue.applyDimension(
	        TypedValue.COMPLEX_UNIT_DIP,
	        dp,
	        res.getDisplayMetrics()
	      );
	}

}
