/*
 * Describes one entry of an options list: icon, title, integer tag and display type, with optional
 * subtitle and right-hand detail text set after construction. The shorter constructors delegate to
 * the four-argument one, defaulting the tag to 0 and the type to DEFAULT.
 */
package com.lanribex.grip.domain;

import android.graphics.drawable.Drawable;

public class OptionsItem {
    public static final int DEFAULT = 0;
    public static final int RIGHT_DETAIL = 1;

    /**
     * Caller-defined integer, changeable through setTag, unlike the title, drawable and type.
     */
    private int tag;
    private Drawable drawable;
    private String title;
    private int type;
    private String rightDetail;
    private String subtitle;

    public OptionsItem(Drawable drawable, String title) {
        this(drawable, title, 0, DEFAULT);
    }

    public OptionsItem(Drawable drawable, String title, int tag) {
        this(drawable, title, tag, DEFAULT);
    }

    public OptionsItem(Drawable drawable, String title, int tag, int type) {
        this.drawable = drawable;
        this.title = title;
        // Subtitle and right detail start null and are filled in only through their setters.
        this.subtitle = null;
        this.tag = tag;
        this.type = type;
        this.rightDetail = null;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getType() {
        return this.type;
    }

    public Drawable getDrawable() {
        return this.drawable;
    }

    public String getTitle() {
        return this.title;
    }

    public String getRightDetail() {
        return this.rightDetail;
    }

    public void setRightDetail(String rightDetail) {
        this.rightDetail = rightDetail;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
