/*
 * Gathers one import's output: entries in row order, extra column names, groups both listed and
 * keyed by name, and row-group links.
 */
package com.brabeza;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportResult {
	// the extra values that each row starts from
	public static final String[] defaultNames = new String[30];
	static {
		Arrays.fill(defaultNames, "");
	}

	public Map<Integer, Integer> columnTypes = new HashMap<Integer, Integer>();
	/**
	 * Starts all null; a null marks the end of the names in use.
	 */
	public String[] extraNames = new String[30];
	public List<Entry> entries = new ArrayList<Entry>();
	public List<NamedItem> namedItems = new ArrayList<NamedItem>();
	public Map<String, NamedItem> namedItemsByName = new HashMap<String, NamedItem>();
	public List<RowItemLink> links = new ArrayList<RowItemLink>();
}
