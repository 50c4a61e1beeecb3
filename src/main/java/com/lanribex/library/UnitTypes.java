/*
 * Defines the unit kinds, each with a stored integer code, a display string resource and a short
 * unit symbol, and resolves a localized name for each.
 */
package com.lanribex.library;

import android.content.Context;

import com.lanribex.componentslib.R;

public class UnitTypes {
	
	public static enum UnitType {
		/**
		 * UNKNOWN reuses the kilogram resource and symbol, so an unknown unit displays as
		 * kilograms.
		 */
		UNKNOWN(0, R.string.unit_type_kilogram, "kg"),
		KILOGRAM(1, R.string.unit_type_kilogram, "kg"),
		CUBIC(2, R.string.unit_type_cubic, "m3"),
		TONNE(3, R.string.unit_type_tonne, "t");
		
		private int mValue;
		private int mResourceStringId;
		private String mUnit;

		private UnitType(int value, int resourceStringId, String unit) {
			mValue = value;		
			mResourceStringId = resourceStringId;
			mUnit = unit;
		}

		public int getValue() {
			return mValue;
		}

		public String getUnit() {
			return mUnit;
		}

		/**
		 * Turns a stored code back into a constant; 0 and any unrecognized value, such as 7 or -1,
		 * give UNKNOWN rather than throwing.
		 */
		public static UnitType fromInt(int value){
			  switch(value){
			      case 1:
			          return KILOGRAM;
			      case 2:
			          return CUBIC;
			      case 3:
		              return TONNE;
			      case 0:
			          default:
			          return UNKNOWN;
			  }
			}
		
	};

	public static String stringForUnitType(Context context, UnitType unitType) {
		// The enclosing class can read the nested enum's private field directly.
		return context.getResources().getString(unitType.mResourceStringId);
	}

}
