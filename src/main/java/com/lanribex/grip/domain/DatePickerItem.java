/*
 * Adds a calendar date to an OptionsItem, built with the default tag and type of the two-argument
 * OptionsItem constructor.
 */
package com.lanribex.grip.domain;

import android.graphics.drawable.Drawable;

import java.util.GregorianCalendar;

public class DatePickerItem extends OptionsItem {

    private GregorianCalendar date;

    public DatePickerItem(Drawable drawable, String title, GregorianCalendar date) {
        super(drawable, title);

        this.date = date;
    }

    public GregorianCalendar getDate() {
        return date;
    }
}
