/*
 * Immutable after construction: with no setters, title and icon stay as whichever constructor set
 * them.
 */
package com.cytevo.component.menu;

import android.graphics.drawable.Drawable;

/**
 * Title and icon for one menu row. The empty constructor leaves both null.
 */
public class MenuEntry {
    private String title;
	private Drawable icon;

	public MenuEntry() {

	}
	public MenuEntry(String title, Drawable icon ) {
		this.title = title;
		this.icon = icon;
	}
	public String getTitle() { return title; }
	public Drawable getIcon() { return icon; }
}
