/*
 * Holds one album entry: numeric id, title, description, cover picture address and a date kept as
 * text. Each field has a plain getter and setter, and NetAddress.getZhuanjiList fills every one
 * from a list row.
 */
package com.rensavik.androidbox.common;

/**
 * 专辑
 */
public class CollectionListItemData {
	private int id;
	private String title;
	private String description;
	private String litpic;
	private String date;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLitpic() {
		return litpic;
	}

	public void setLitpic(String litpic) {
		this.litpic = litpic;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
