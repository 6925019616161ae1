/*
 * Holds display text and an icon name built as share_icon_ plus the id.
 */
package com.galnovio.wonderfie.photo.object;

public class ShareOption {

	public String icon;
	public String text;

	public ShareOption(String id, String text) {
        this.icon = "share_icon_" + id;
		this.text = text;
	}

}
