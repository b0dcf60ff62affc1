/*
 * Immutable holder for one list row: a user id, an icon and an originalIcon string, a title and a
 * description, each set once by the constructor.
 */
package me.tordatix.speakon.structures;

public class ListViewItem {
	public final String userId;
	public final String icon;
	public final String title;
	public final String description;
	public final String originalIcon;

	public ListViewItem(String userId, String icon, String title, String description,String originalIcon) {
		this.userId = userId;
		this.icon = icon;
		this.title = title;
		this.description = description;
		this.originalIcon = originalIcon;
	}
}
