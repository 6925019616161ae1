package com.galnovio.wonderfie.gui;

/**
 * A title-bar or edit-bar button: its view id, its label and its icon (0 for a text button).
 */
public class MenuEntry {
	public int id;
	public String label;
	public int iconRes;

	public MenuEntry(int id, String label, int iconRes) {
		this.id = id;
		this.label = label;
		this.iconRes = iconRes;
	}
}
