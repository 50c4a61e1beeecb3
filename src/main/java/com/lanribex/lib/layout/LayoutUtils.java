/*
 * Converts sizes between pixels and density-independent units, and scales a row height by the
 * user's font scale.
 */
package com.lanribex.lib.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;

public class LayoutUtils 
{
	public static int getRowHeight(Context context,float dimension)
	{
		// Truncates first and then only enlarges: 48.7 with fontScale 1.3 becomes 48, then 62.4,
		// which is cast back to 62; a scale of 1 or below leaves 48.
		int rowHeight = (int)dimension;

		Configuration config = context.getResources().getConfiguration();
		float screenScaleFactor = config.fontScale;
		if(screenScaleFactor>1)
		{
			rowHeight *=screenScaleFactor;
		}
		return rowHeight;
	}
	
	public static int getRowHeight(Context context)
	{
		return getRowHeight(context,context.getResources().getDimension(R.dimen.row_height));
	}
	
	public static int convertPixelsToDip(Context context, int valueInPixels) 
	{
	    // Adding 0.5 rounds to the nearest value: 75 px at density 2 gives 37.5 + 0.5, which is
	    // cast to 38.
	    return (int) (valueInPixels / context.getResources().getDisplayMetrics().density + 0.5f);
	}


    public static float convertDipToPixels(Context context, float dipValue)
    {
    	Resources resources = context.getResources();
    	return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, resources.getDisplayMetrics());
    }
}
