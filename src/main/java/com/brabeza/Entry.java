/*
 * Holds one imported row. The constructor sets the eight values every row has, and setters fill
 * the optional ones afterwards. slots keeps up to 30 extra text values, and children lists the
 * rows nested under this one.
 */
package com.brabeza;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Entry {
	public static int instances;

	public int row;
	public String name;
	public String title;
	public Date dateCreated;
	public Date date;
	public double value;
	public String label;
	public int percent;
	/**
	 * Boxed so that a field never set stays null; ImportExample prints such a field as null.
	 */
	public Integer rank;
	public ItemList items;
	public Boolean locked;
	public Boolean flagged;
	public Boolean hidden;
	public Integer total;
	public String comment;
	/**
	 * Index i pairs with ImportResult.extraNames[i]; setSlot with an index outside 0 to 29 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String[] slots = new String[30];
	public List<Entry> children = new ArrayList<Entry>();

	public Entry(int row, String name, String title, Date dateCreated,
			Date date, double value, String label, int percent) {
		this.row = row;
		this.name = name;
		this.title = title;
		this.dateCreated = dateCreated;
		this.date = date;
		this.value = value;
		this.label = label;
		this.percent = percent;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
	}

	public void setItems(ItemList items) {
		this.items = items;
	}

	public void setLocked(Boolean locked) {
		this.locked = locked;
	}

	public void setFlagged(Boolean flagged) {
		this.flagged = flagged;
	}

	public Boolean getFlagged() {
		return flagged;
	}

	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setSlot(int index, String value) {
		slots[index] = value;
	}

	public void addChild(Entry child) {
		children.add(child);
	}
}
