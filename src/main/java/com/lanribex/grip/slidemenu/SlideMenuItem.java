package com.lanribex.grip.slidemenu;

import android.graphics.drawable.Drawable;

/**
 * One entry of the slide menu. The type is ITEM or SECTION, and the tag identifies the entry when
 * the list is searched.
 */
public class SlideMenuItem {
	
	public final static int ITEM = 0;
	public final static int SECTION = 1;
	
	private int type;
	private String title;
	private Drawable icon;
	private int tag;

	// Construct with the type, title, icon and tag
	public SlideMenuItem(int type, String title, Drawable icon, int tag) {
		this.type = type;
		this.title = title;
		this.icon = icon;
		this.tag = tag;
	}

	// Get the type of the item
	public int getType() {
		return type;
	}
	// Get the title of the item
	public String getTitle() {
		return title;
	}
	// Get the icon of the item
	public Drawable getIcon() {
		return icon;
	}
	// Get the tag of the item
	public int getTag() {
		return tag;
	}
}
