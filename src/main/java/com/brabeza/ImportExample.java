/*
 * Reads a workbook into an ImportResult and prints each entry's fields, items, extra values,
 * groups and child names. It then prints the list of all groups with their ids.
 */
package com.brabeza;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// The library's start: imports the workbook named by args[0] and prints what was read.
public class ImportExample {
	public static void main(String[] args) {
		ImportResult result;
		try {
			// The check is case-sensitive: only a name ending in .xls goes to SheetParser, so
			// a.XLS or a.xlsx goes to WorkbookReader. Running with no argument throws
			// ArrayIndexOutOfBoundsException.
			if (args[0].endsWith(".xls"))
				result = new SheetParser().readFile(args[0]);
			else
				result = new WorkbookReader().readWorkbook(args[0]);
		} catch (ImportException e) {
			System.err.println(e.getMessage());
			System.exit(1);
			// Never reached after exit, but it lets the compiler see result as assigned in the
			// code below.
			return;
		}
		for (Entry entry : result.entries) {
			List<String> items = new ArrayList<String>();
			if (entry.items != null)
				for (IntValue item : entry.items.items)
					items.add(Integer.toString(item.value));
			List<String> extras = new ArrayList<String>();
			// Stops at the first null name, so extra names must fill from index 0 without gaps.
			for (int i = 0; i < result.extraNames.length && result.extraNames[i] != null; i++)
				extras.add(result.extraNames[i] + " " + entry.slots[i]);
			List<String> groups = new ArrayList<String>();
			// Group membership is found by scanning every link and comparing identity, not through
			// a per-entry index.
			for (RowItemLink link : result.links)
				if (link.entry == entry)
					groups.add(link.item.name);
			List<String> children = new ArrayList<String>();
			for (Entry child : entry.children)
				children.add(child.name);
			System.out.println(entry.name + " " + entry.title);
			System.out.println("  date created " + day(entry.dateCreated) + ", date " + day(entry.date)
					+ ", value " + entry.value + ", label " + entry.label + ", percent " + entry.percent
					+ ", rank " + entry.rank);
			System.out.println("  items [" + String.join(", ", items) + "], locked " + entry.locked
					+ ", flagged " + entry.flagged + ", hidden " + entry.hidden + ", total " + entry.total
					+ ", comment " + entry.comment);
			System.out.println("  extra [" + String.join(", ", extras) + "], groups [" + String.join(", ", groups)
					+ "], children [" + String.join(", ", children) + "]");
		}
		List<String> named = new ArrayList<String>();
		for (NamedItem item : result.namedItems)
			named.add(item.id + " " + item.name);
		System.out.println("groups: " + String.join(", ", named));
	}

	private static String day(Date date) {
		// Formats in the default time zone; a null date prints as null.
		return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}
