/*
 * Reads the first sheet of an Excel workbook through Apache POI's HSSF classes into an
 * ImportResult. The header row maps column names to numeric type codes in table.columnTypes, and
 * each later row becomes an Entry built from its typed cells. Group names in a row become shared
 * NamedItem objects, which RowItemLink records join to the entry. After all rows are read, entries
 * whose ids have a dotted parent id are attached to that parent as children. The helpers read the
 * table field, so readFile must set it before any of them runs; header names and error texts come
 * from the strings table, which the static initializer decodes once.
 */
package com.brabeza;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.poi.UnsupportedFileFormatException;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Keeps per-call parse state in fields, so one instance parses one file at a time.
 */
public class SheetParser {
	/**
	 * The result under construction; readFile replaces it on each call, and columnType reads its
	 * column map.
	 */
	private ImportResult table;

	/**
	 * How many header columns have been given extra codes of 13 and up; it also bounds how many
	 * slots are copied to each entry.
	 */
	int extraColumnCount = 0;

	///////////////////////////
	private static final String[] strings;
	static {
		// Encoded texts that the rest of the class refers to only by index, so the entries must
		// keep their order.
		String[] values = {
				"P-\010_I", // 0 Value
				"(", // 1 .
				"O\042\022K@o(DcH&%\012\012^i;D", // 2 Invalid Id in row
				"(|", // 3 .0
				"E#\011GIh8", // 4 Comment
				"O(", // 5 Id
				"O\042\022K@o(DiCk!\001DX&%\012\012^i;D", // 6 Invalid Comment in row
				"V)\026IIh8", // 7 Percent
				"J#\007AIb", // 8 Locked
				"N%\000NIh", // 9 Hidden
				"O\042\022K@o(DnMr)Di^c-\020OH&%\012\012^i;D", // 10 Invalid Date Created in row
				"R#\020K@", // 11 Total
				"O\042\022K@o(DxMh'DCB&>\013]\014", // 12 Invalid Rank in row
				"B-\020O\014E>\001KXc(", // 13 Date Created
				"O\042\022K@o(DnMr)DCB&>\013]\014", // 14 Invalid Date in row
				"O\042\022K@o(DzIt/\001DX&%\012\012^i;D", // 15 Invalid Percent in row
				"R%\020FI", // 16 Title
				"O\042\022K@o(DcXc!\027\012Ehl\026E[&", // 17 Invalid Items in row
				"E-\012DCrl\026OMbl\020BI&;\013XGd#\013A", // 18 Cannot read the workbook
				"J-\006O@", // 19 Label
				"O8\001G_", // 20 Items
				"@ \005MKc(", // 21 Flagged
				"T-\012A", // 22 Rank
				"A>\013_\134u", // 23 Groups
				"B-\020O", // 24 Date
				"\177)\027", // 25 yes
		};
		// Decoding in place before the array is assigned means strings never holds encoded text.
		for (int i = 0; i < values.length; i++)
			values[i] = decode(values[i]);
		strings = values;
	}

	// each character is XORed with a repeating five-value key
	private static String decode(String s) {
		// Position j uses the key at j % 5, so the key cycles over five values, and the same XOR
		// applied twice restores the input. The result is interned, so equal texts share one
		// instance.
		char[] data = s.toCharArray();
		for (int j = 0; j < data.length; j++) {
			int key;
			switch (j % 5) {
			case 0:
				key = 6;
				break;
			case 1:
				key = 76;
				break;
			case 2:
				key = 100;
				break;
			case 3:
				key = 42;
				break;
			default:
				key = 44;
				break;
			}
			data[j] = (char) (data[j] ^ key);
		}
		return new String(data).intern();
	}

	///////////////////////////
	private boolean isTrueCell(HSSFCell cell) {
		// A text cell is true only when its lower-cased text equals strings[25], and a text cell
		// that doesn't match returns false without trying the numeric read. A non-text cell is
		// true when its number is above zero, so 0 or -1 give false, and any other failure,
		// including a null cell, gives false.
		try {
			String rawvalue = cell.getRichStringCellValue().getString()
					.toLowerCase();
			if (rawvalue.equals(strings[25]))
				return true;
		} catch (Exception e) {
			try {
				double value = cell.getNumericCellValue();
				if (value > 0)
					return true;
			} catch (Exception e1) {
				return false;
			}
		}
		return false;
	}

	///////////////////////////
	private int columnType(int c) {
		// Gets the code that the header row gave column c; -1 marks a column the header left empty
		// or gave a name that was not mapped.
		Integer cType = table.columnTypes.get(c);
		if (cType == null)
			return -1;
		return cType.intValue();
	}

	///////////////////////////
	private boolean isBlankRow(HSSFRow r) {
		// A row is blank when the text of its columns with codes 0, 1, 3, 4 and 6 trims to empty.
		// Other columns, such as ids or groups, are not looked at, so a row that fills only those
		// is still skipped by readFile.
		int xC = ItemList.flag;
		int cellCount = r.getLastCellNum();
		StringBuffer b = new StringBuffer();
		short i = 0;
		while (i < cellCount) {
			HSSFCell cell = r.getCell(i);
			switch (columnType(i)) {
			case 0:
			case 4:
				try {
					b.append(cellText(cell));
				} catch (Exception e) {
					if (xC != 0)
						break;
				}
				break;
			case 3:
				try {
					b.append(cellText(cell));
				} catch (Exception e) {
					if (xC != 0)
						break;
				}
				break;
			case 1:
				try {
					b.append(cellText(cell));
				} catch (Exception e) {
					if (xC != 0)
						break;
				}
				break;
			case 6:
				try {
					b.append(cellText(cell));
				} catch (Exception e) {
					;
				}
				break;
			}
			i += 1;
			if (xC != 0)
				break;
		}
		return !(b.toString().trim().length() > 0);
	}

	///////////////////////////
	private String cellText(HSSFCell c) {
		String s;
		try {
			// Uses the string value first; a numeric cell is cut to a whole number, so 3.7 gives
			// "3". A null or unreadable cell gives an empty string, so callers need no null check.
			s = c.getRichStringCellValue().getString();
		} catch (Exception e) {
			try {
				s = Long.toString((long) c.getNumericCellValue());
			} catch (Exception e1) {
				s = "";
			}
		}
		return s;
	}

	///////////////////////////
	private boolean isParentOf(String parentId, String childId) {
		try {
			// The parent id is everything before the last '.': "1.2.3" has parent "1.2" but not
			// "1". An id with no '.' makes substring throw, and that is caught and treated as
			// having no parent.
			String base = childId.substring(0, childId.lastIndexOf('.'));
			return parentId.equals(base);
		} catch (Exception e) {
			return false;
		}
	}

	///////////////////////////
	public ImportResult readFile(String filepath) throws ImportException {
		// Every loop below checks the shared ItemList.flag read here; the full parse runs only
		// while it is zero.
		int xC = ItemList.flag;
		this.table = new ImportResult();
		// Reset so extra column codes from an earlier call don't carry over into this one.
		extraColumnCount = 0;
		HSSFWorkbook wb;
		try {
			POIFSFileSystem fs = new POIFSFileSystem(
					new FileInputStream(filepath));
			wb = new HSSFWorkbook(fs);
		} catch (IOException | UnsupportedFileFormatException e) {
			// I/O errors and a file format HSSF cannot read both come out as an ImportException
			// with the message strings[18].
			throw new ImportException(e, strings[18]);
		}
		HSSFSheet sheet = wb.getSheetAt(0);
		// NamedItem ids restart at 1 on every call.
		int nextItemID = 1;
		int rowIndex = 0;
		// Maps each non-empty row id to its entry, and the later parent search walks its keys in
		// sorted order. A repeated id keeps only the last entry in the map, though every entry
		// stays in table.entries.
		TreeMap<String, Entry> entryMap = new TreeMap<String, Entry>();
		Iterator rows = sheet.rowIterator();
		while (rows.hasNext()) {
			// Row defaults, kept when the matching column is absent or its cell is null.
			String label = null;
			Date dateCreated = null;
			Date date = null;
			double value = 0.0;
			String groups = null;
			String title = null;
			int percent = 0;
			int rank = 1;
			String comment = null;
			boolean locked = false;
			boolean flagged = false;
			boolean hidden = false;
			ItemList items = null;
			HSSFRow row = (HSSFRow) rows.next();
			Entry entry;
			// Row 0 is the header. Each name that exactly matches one of the known texts gets a
			// fixed code, while other names take the next extra code while table.extraNames has
			// room; names beyond that are dropped.
			if (rowIndex == 0) {
				int columnIndex = 0;
				while (columnIndex < row.getLastCellNum()) {
					HSSFCell cell = row.getCell(columnIndex);
					if (xC != 0)
						items = null;
					if (null != cell) {
						String name = cell.getRichStringCellValue().getString();
						if (name.equals(strings[16]))
							table.columnTypes.put(columnIndex, 4);
						else if (name.equals(strings[13]))
							table.columnTypes.put(columnIndex, 3);
						else if (name.equals(strings[24]))
							table.columnTypes.put(columnIndex, 1);
						else if (name.equals(strings[0]))
							table.columnTypes.put(columnIndex, 0);
						else if (name.equals(strings[23]))
							table.columnTypes.put(columnIndex, 2);
						else if (name.equals(strings[19]))
							table.columnTypes.put(columnIndex, 5);
						else if (name.equals(strings[7]))
							table.columnTypes.put(columnIndex, 6);
						else if (name.equals(strings[22]))
							table.columnTypes.put(columnIndex, 7);
						else if (name.equals(strings[5]))
							table.columnTypes.put(columnIndex, 8);
						else if (name.equals(strings[20]))
							table.columnTypes.put(columnIndex, 9);
						else if (name.equals(strings[8]))
							table.columnTypes.put(columnIndex, 10);
						else if (name.equals(strings[11]))
							table.columnTypes.put(columnIndex, 11);
						else if (name.equals(strings[4]))
							table.columnTypes.put(columnIndex, 12);
						else if (name.equals(strings[21]))
							table.columnTypes.put(columnIndex, 43);
						else if (name.equals(strings[9]))
							table.columnTypes.put(columnIndex, 44);
						else if (extraColumnCount < table.extraNames.length) {
							// For example, the first name not matched gets code 13 and the second
							// 14, and the same index stores the name in extraNames.
							table.columnTypes.put(columnIndex,
									13 + extraColumnCount);
							table.extraNames[extraColumnCount] = name;
							extraColumnCount += 1;
						}
					}
					columnIndex += 1;
					if (xC != 0)
						break;
				}
			} else {
				// Thirty slots match codes 13 to 42, and they are filled from
				// ImportResult.defaultNames first so columns this row leaves empty keep the
				// default text.
				String[] extraValues = new String[30];

				System.arraycopy(ImportResult.defaultNames, 0, extraValues, 0,
						extraValues.length);
				// Without an id column the id is the row index, and the total also defaults to
				// rowIndex.
				String id = Integer.toString(rowIndex);
				locked = false;
				int total = rowIndex;
				// Skipped rows continue before rowIndex is incremented, so they do not advance it.
				if (isBlankRow(row))
					continue;

				boolean failedRow = false;
				short cellIndex = 0;
				while (cellIndex < row.getLastCellNum()) {
					HSSFCell cell = row.getCell(cellIndex);
					int type = columnType(cellIndex);
					if (type != -1 && null != cell)
					{
					failedRow = false;
					switch (type) {
					case 4:
						try {
							title = cell.getRichStringCellValue()
									.getString();
						} catch (Exception e) {
							title = "";
							if (xC != 0)
								break;
						}
						break;
					case 12:
						try {
							comment = cell.getRichStringCellValue().getString();
						} catch (Exception e) {
							try {
								comment = Double.toString(cell
										.getNumericCellValue());
							} catch (Exception e1) {
								// The message is strings[6], then the 1-based sheet row (rowIndex
								// + 1, so the first data row after the header reports 2), then
								// strings[1]; the other error messages below are built the same
								// way.
								throw new ImportException(e,
										strings[6] + Integer.toString(rowIndex + 1)
												+ strings[1]);
							}
						}
						break;
					case 7:
						try {
							rank = (int) cell.getNumericCellValue();
						} catch (Exception e) {
							throw new ImportException(e, strings[12]
									+ Integer.toString(rowIndex + 1) + strings[1]);
						}
						break;
					case 8:
						try {
							id = cell.getRichStringCellValue().getString();
						} catch (Exception e) {
							try {
								// A numeric id is turned into text, and when that text ends with
								// strings[3] everything from the last '.' on is cut.
								id = Double.toString(cell
										.getNumericCellValue());
								if (id.endsWith(strings[3]))
									id = id.substring(0, id
											.lastIndexOf('.'));
							} catch (Exception e1) {
								throw new ImportException(e, strings[2]
										+ Integer.toString(rowIndex + 1)
										+ strings[1]);
							}
							break;

						}
						break;
					case 9:
						String text = "";
						try {
							text = cell.getRichStringCellValue().getString();
						} catch (Exception e) {
							try {
								text = Double
										.toString(cell.getNumericCellValue());
								if (text.endsWith(strings[3]))
									text = text.substring(0, text.length() - 2);
							} catch (Exception e1) {
							}
						}
						if (text != null && text.trim().length() > 0
								&& !text.equals("")) {
							// Splits on commas and parses each trimmed piece as an int, so "3,
							// 5,7" gives 3, 5 and 7. Any piece that is not an integer, including
							// the empty piece from ",," or a trailing comma, stops the import with
							// strings[17].
							items = new ItemList();
							int index = 0;
							int comma = text.indexOf(',');
							while (xC != 0 || comma >= 0) {
								String bit = text.substring(index, comma)
										.trim();
								int number;
								try {
									number = Integer.parseInt(bit);
								} catch (NumberFormatException e) {
									throw new ImportException(
											e,
											strings[17]
													+ Integer
															.toString(rowIndex + 1)
													+ strings[1]);
								}
								if (xC != 0)
									break;
								items.addItem(new IntValue(number));
								index = comma + 1;
								comma = text.indexOf(',', index);
								if (xC != 0)
									break;
							}
							// The last piece has no comma after it, so it is parsed after the
							// loop.
							String bit = text.substring(index).trim();
							int number;
							try {
								number = Integer.parseInt(bit);
							} catch (NumberFormatException e) {
								throw new ImportException(
										e,
										strings[17]
												+ Integer
														.toString(rowIndex + 1)
												+ strings[1]);
							}
							items.addItem(new IntValue(number));
							break;
						}
						// Blank text gives this row no item list.
						items = null;
						break;
					case 6:
						try {
							// The cell holds a fraction: 0.256 × 100 = 25.6, which rounds to 26.
							percent = (int) Math.round(cell.getNumericCellValue() * 100.0);
						} catch (Exception e) {
							throw new ImportException(e, strings[15]
									+ Integer.toString(rowIndex + 1) + strings[1]);
						}
						break;
					case 2:
						try {
							groups = cell.getRichStringCellValue()
									.getString();
						} catch (Exception e) {
							groups = "";
						}
						break;
					case 5:
						try {
							label = cell.getRichStringCellValue()
									.getString();
						} catch (Exception e) {
							label = null;
						}
						break;
					case 1:
						try {
							date = cell.getDateCellValue();
						} catch (Exception e) {
							throw new ImportException(e, strings[14]
									+ Integer.toString(rowIndex + 1) + strings[1]);
						}
						break;
					case 3:
						try {
							dateCreated = cell.getDateCellValue();
						} catch (Exception e) {
							throw new ImportException(e, strings[10]
									+ Integer.toString(rowIndex + 1) + strings[1]);
						}
						break;
					case 0:
						try {
							value = cell.getNumericCellValue();
						} catch (Exception e) {
							value = 0.0;
							if (xC != 0)
								break;
						}
						break;
					case 10:
						locked = isTrueCell(cell);
						break;
					case 11:
						try {
							total = (int) cell.getNumericCellValue();
						} catch (Exception e) {
							// A non-numeric total marks the row as failed; the cell loop stops at
							// once and the row is skipped with no entry.
							failedRow = true;
							if (xC != 0)
								break;
						}
						break;
					case 43:
						flagged = isTrueCell(cell);
						break;
					case 44:
						hidden = isTrueCell(cell);
						break;
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
					case 22:
					case 23:
					case 24:
					case 25:
					case 26:
					case 27:
					case 28:
					case 29:
					case 30:
					case 31:
					case 32:
					case 33:
					case 34:
					case 35:
					case 36:
					case 37:
					case 38:
					case 39:
					case 40:
					case 41:
					case 42:
						// Extra column code 13 + k stores its text in slot k.
						extraValues[type - 13] = cellText(cell);
						if (xC != 0)
							break;
					}
					}
					if (failedRow)
						break;
					cellIndex += 1;
					if (xC != 0)
						break;
				}
				// a row whose total cell is not numeric is skipped
				if (failedRow)
					continue;
				if (xC == 0) {

					entry = new Entry(rowIndex, id, title, dateCreated,
							date, value, label, percent);
					// Only non-empty ids go into the map, so such a row is never found as a child.
					if (null != id && id.length() > 0)
						entryMap.put(id, entry);
					entry.setRank(Integer.valueOf(rank));
					if (items != null)
						entry.setItems(items);
					entry.setLocked(Boolean.valueOf(locked));
					entry.setFlagged(Boolean.valueOf(flagged));
					// A zero value forces flagged to true whatever the flagged column said, and
					// that includes rows with no value column.
					entry.setFlagged(value == 0.0 ? Boolean.TRUE
							: entry.getFlagged());
					entry.setHidden(Boolean.valueOf(hidden));
					entry.setTotal(Integer.valueOf(total));
					if (null != comment)
						entry.setComment(comment);
					// Only the first extraColumnCount slots are copied; slots past that keep the
					// entry's own defaults.
					for (int i = 0; i < extraColumnCount; i++) {
						entry.setSlot(i, extraValues[i]);
						if (xC != 0)
							break;
					}
					table.entries.add(entry);
					if (xC == 0) {
						// The groups cell is a comma-separated list. Each distinct trimmed name is
						// created once per call with the next nextItemID, and each listed name
						// adds one RowItemLink for this entry.
						if (groups != null
								&& groups.length() > 0) {
							NamedItem item;
							int begin = 0;
							int end = groups.indexOf(',');
							// The test end <= 0 covers both no comma and a comma at index 0, and
							// both treat the whole trimmed text as one name, so ",A" becomes the
							// name ",A".
							if (xC != 0 || end <= 0) {
								groups = groups.trim();
								if (groups.length() > 0) {
									if (!table.namedItemsByName
											.containsKey(groups)) {
										item = new NamedItem(nextItemID++,
												groups.trim());
										table.namedItemsByName
												.put(groups, item);
										table.namedItems.add(item);
										if (xC != 0)
											item = table.namedItemsByName
													.get(groups);
									} else {
										item = table.namedItemsByName
												.get(groups);
									}
									RowItemLink link = new RowItemLink(entry,
											item);
									table.links.add(link);
									if (xC != 0)
										continue;
								}
							} else {
								// "A, B,C" gives the names "A", "B" and "C"; the last name is
								// handled after the loop because no comma follows it.
								while (xC != 0 || end >= 0) {
									String itemName = groups.substring(
											begin, end).trim();

									boolean hasIt = table.namedItemsByName
											.containsKey(itemName);
									if (xC != 0)
										break;
									if (!hasIt) {
										item = new NamedItem(nextItemID++,
												itemName);
										table.namedItemsByName.put(itemName, item);
										table.namedItems.add(item);
										if (xC != 0)
											item = table.namedItemsByName
													.get(itemName);
									} else {
										item = table.namedItemsByName
												.get(itemName);
									}
									RowItemLink link = new RowItemLink(entry,
											item);
									table.links.add(link);
									begin = end + 1;
									end = groups.indexOf(',', begin);
									if (xC != 0)
										break;
								}

								String itemName = groups.substring(begin)
										.trim();

								boolean hasIt = table.namedItemsByName
										.containsKey(itemName);
								if (xC != 0)
									break;
								if (!hasIt) {
									item = new NamedItem(nextItemID++, itemName);
									table.namedItemsByName.put(itemName, item);
									table.namedItems.add(item);
									if (xC != 0)
										item = table.namedItemsByName
												.get(itemName);
								} else
									item = table.namedItemsByName
											.get(itemName);
								RowItemLink link = new RowItemLink(entry, item);
								table.links.add(link);
							}
						}
					}
				}
			}
			// Counts the header and each row that reaches this point.
			rowIndex += 1;
			if (xC != 0)
				break;
		}

		// Links children: for each entry, every map key whose text before its last '.' equals
		// entry.name is added as a child. Each entry is checked against every key, so the work
		// grows with the number of entries times the number of ids.
		Iterator<Entry> eIt = table.entries.iterator();
		while (eIt.hasNext()) {
			Entry entry = eIt.next();

			Iterator<String> keyIt = entryMap.keySet().iterator();
			while (keyIt.hasNext()) {
				String key = keyIt.next();

				boolean match = isParentOf(entry.name, key);
				if (xC != 0)
					continue;
				if (match) {
					entry.addChild(entryMap.get(key));
				}
				if (xC != 0)
					break;
			}
			if (xC != 0)
				break;
		}
		// When Entry.instances is nonzero, this writes back the flag read at the start plus one,
		// and later calls read that value into xC.
		if (Entry.instances != 0) {
			xC += 1;
			ItemList.flag = xC;
		}
		// The returned table stays referenced by this parser until the next call replaces it.
		return table;
	}
}
