/*
 * Plain mutable record holding a content pack's names, description and identifiers.
 */
package de.ralsabex.tourenframework.app.contentpacks;

public class ContentPack {
	public String name;
	public String details;
	public String inAppID;
	public String originalID;
	public long z_pk;
}
