/*
 * Reads the first sheet of an .xlsx workbook into an ImportResult. The header row's cell texts are
 * matched against a string table to give each column a numeric type, and each later row becomes an
 * Entry whose fields are filled according to those types. The static initializer builds the string
 * table once by XOR-ing literals. readWorkbook drives the import and stores the result in a field
 * whose columnTypes map the helper methods read. Comma-separated group cells become shared
 * NamedItem objects joined to entries by RowItemLinks. After all rows are read, each entry gains
 * as children the entries whose id, with its last dotted segment removed, equals that entry's
 * name.
 */
package com.brabeza;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.poi.UnsupportedFileFormatException;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The two instance fields are per-call state: readWorkbook resets both before reading, and the
 * helpers depend on them.
 */
public class WorkbookReader {
	/**
	 * Holds the result being built; getColumnType reads result.columnTypes, so the helpers only
	 * give meaningful answers once the header row has been mapped.
	 */
	private ImportResult result;
	/**
	 * Counts header names that matched no known column; the n-th such column gets type 13 + n, and
	 * the count can't exceed result.extraNames.length.
	 */
	int extraColumns = 0;
	/**
	 * Filled once by the static block; header matching and error messages use its entries by
	 * index.
	 */
	private static final String[] strings;
	
	 static {
	        // The loop below stores exactly 26 values: one from the default branch, then one each
	        // from cases 0 to 24.
	        String[] values = new String[26];
	        int valueIndex = 0;
	        String s = "\134y\024"; // yes
	        // Starting at -1 sends the first pass to the default branch, so the first literal
	        // lands at index 0; each case stores the text it just got and loads the next literal,
	        // so an entry's index is the order in which its literal is reached.
	        int state = -1;
	        
	        decode:
	        while (true) {
	            char[] chars = s.toCharArray();
	            // XOR-decode with a five-value key
	            for (int i = 0, n = chars.length; i < n; i++) {
	     
	                // The key byte depends only on the position modulo 5, so for example the
	                // character at position 7 is XOR-ed with 0x67; applying the same XOR again
	                // gives back the input.
	                int maskChar;	               
	                switch (i % 5) {
	                    case 0:      maskChar = 0x25;    break;
	                    case 1:      maskChar = 0x1C;    break;
	                    case 2:      maskChar = 0x67;    break;
	                    case 3:      maskChar = 0x02;    break;
	                    default:     maskChar = 0x7E;    break;
	                }

	                chars[i] ^= maskChar;
	            }

	            String t = new String(chars).intern();

	            // Each pass stores its result and moves to the next state; case 24 stores the 26th
	            // value and leaves through the labelled break.
	            switch (state) {
					case 0:  { values[valueIndex++] = t; s = "uy\025a\033Kh";state = 1;      continue; } // Percent
					case 1:  { values[valueIndex++] = t; s = "f}\011l\021Q<\025g\037A<\023j\033\005k\010p\025Gs\010i";state = 2;continue; } // Cannot read the workbook
					case 2:  { values[valueIndex++] = t; s = "a}\023g^fn\002c\012@x";state = 3;continue; } // Date Created
					case 3:  { values[valueIndex++] = t; s = "mu\003f\033K";state = 4;continue; } // Hidden
					case 4:  { values[valueIndex++] = t; s = "lx";state = 5;continue; } // Id
					case 5:  { values[valueIndex++] = t; s = "lr\021c\022LxGA\021Hq\002l\012\005u\011\042\014JkG";state = 6;continue; } // Invalid Comment in row
					case 6:  { values[valueIndex++] = t; s = "lr\021c\022LxGF\037QyGk\020\005n\010u^";state = 7;continue; } // Invalid Date in row
					case 7:  { values[valueIndex++] = t; s = "i}\005g\022";state = 8;continue; } // Label
					case 8:  { values[valueIndex++] = t; s = "lr\021c\022LxGR\033W\177\002l\012\005u\011\042\014JkG";state = 9;continue; } // Invalid Percent in row
					case 9:  { values[valueIndex++] = t; s = "\013,";state = 10;continue; } // .0
					case 10: { values[valueIndex++] = t; s = "qs\023c\022";state = 11;continue; } // Total
					case 11: { values[valueIndex++] = t; s = "cp\006e\031@x";state = 12;continue; } // Flagged
					case 12: { values[valueIndex++] = t; s = "qu\023n\033";state = 13;continue; } // Title
					case 13: { values[valueIndex++] = t; s = "lr\021c\022LxGK\012@q\024\042\027K<\025m\011\005";state = 14;continue; } // Invalid Items in row
					case 14: { values[valueIndex++] = t; s = "fs\012o\033Kh";state = 15;continue; } // Comment
					case 15: { values[valueIndex++] = t; s = "bn\010w\016V";state = 16;continue; } // Groups
					case 16: { values[valueIndex++] = t; s = "\013";state = 17;continue; } // .
					case 17: { values[valueIndex++] = t; s = "lh\002o\015";state = 18;continue; } // Items
					case 18: { values[valueIndex++] = t; s = "lr\021c\022LxGF\037QyGA\014@}\023g\032\005u\011\042\014JkG";state = 19;continue; } // Invalid Date Created in row
					case 19: { values[valueIndex++] = t; s = "s}\013w\033";state = 20;continue; } // Value
					case 20: { values[valueIndex++] = t; s = "a}\023g";state = 21;continue; } // Date
					case 21: { values[valueIndex++] = t; s = "is\004i\033A";state = 22;continue; } // Locked
					case 22: { values[valueIndex++] = t; s = "lr\021c\022LxGK\032\005u\011\042\014JkG";state = 23;continue; } // Invalid Id in row
					case 23: { values[valueIndex++] = t; s = "lr\021c\022LxGP\037KwGk\020\005n\010u^";state = 24;continue; } // Invalid Rank in row
					case 24: { values[valueIndex++] = t; break decode; }
	                default: { values[valueIndex++] = t; s = "w}\011i";state = 0;continue; } // Rank
	            }
	        }
	        // Assigning the final static array only after the loop finishes means the table is
	        // complete before any instance method can use it.
	        strings = values;
	    }
	
	/**
	 * Reads a yes/no cell. Text is lowercased and must equal strings[0]. If reading the cell as
	 * text succeeds but doesn't match, the result is false with no numeric check. If reading as
	 * text throws, a numeric value counts as true only when above zero: 2.0 gives true, while 0
	 * and -1 give false. Any other failure gives false.
	 */
	private boolean isTrueValue(XSSFCell cell) {
		try {
			String value = cell.getRichStringCellValue().getString();
			value = value.toLowerCase();
			return value.equals(strings[0]);
		} catch (Exception e) {			
		}
		
		try {
			double value =cell.getNumericCellValue();
			return value > 0;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns -1 for a column the header row didn't map; readWorkbook skips such cells.
	 */
	private int getColumnType(int column) {
		Integer typeValue = result.columnTypes.get(column);
		return typeValue == null ? -1 : typeValue.intValue(); 
	}
	
	/**
	 * Only columns of types 0, 1, 3, 4 and 6 count here, so a row with data only in other columns,
	 * such as groups or id, is treated as blank. When the row has no cells, getLastCellNum is -1,
	 * the loop doesn't run, and the row is blank.
	 */
	private boolean isBlankRow(XSSFRow row) {
		short lastColumn = row.getLastCellNum();
		StringBuffer sb = new StringBuffer();
		for(short i = 0; i < lastColumn; ++i) {
			XSSFCell cell = row.getCell(i);
			
			switch(getColumnType(i)) {
				case 0:
				case 1:
				case 3:
				case 4:
				case 6:
					sb.append(readCellText(cell));
					break;
			}
		}
		
		return sb.toString().trim().length() == 0;
	}
	
	/**
	 * Tries text first, then a number truncated to a long (3.7 gives "3"), then an empty string. A
	 * null cell also ends as an empty string, because both calls throw and are caught.
	 */
	private String readCellText(XSSFCell cell) {
		String value = null;
		try {
			value = cell.getRichStringCellValue().getString();
		} catch (Exception e) {
			try {
				value = Long.toString((long)cell.getNumericCellValue()); 
			} catch (Exception nfe) {
				value = new String();
			}			
		}
		
		return value;
	}
	
	/**
	 * Compares everything before the child's last '.' with the parent id: "1.2.3" has base "1.2".
	 * An id with no '.' makes substring(0, -1) throw, and that gives false.
	 */
	private boolean isParentOf(String parentId, String childId) {
		try {
			int pos = childId.lastIndexOf('.');
			String base = childId.substring(0, pos);
			return base.equals(parentId);
		} catch (Exception e) {
			return false;
		}
	}
	
	public ImportResult readWorkbook(String fileName) throws ImportException {
		result = new ImportResult();
		extraColumns = 0;

		XSSFWorkbook workbook;
		// Counts the header row and each accepted row. Blank and dropped rows continue without
		// incrementing it, so default ids and the row numbers in error messages count only the
		// rows that were kept.
		int row = 0;		

		try {
			FileInputStream fis = new FileInputStream(fileName);
			workbook = new XSSFWorkbook(fis);
		} catch (IOException | UnsupportedFileFormatException e) {
			// Wraps both I/O and format failures in one ImportException using strings[3].
			throw new ImportException(e, strings[3]);
		}

		XSSFSheet sheet = workbook.getSheetAt(0);		
		// NamedItem ids are handed out from 1 upward, in the order names are first seen across the
		// sheet.
		int nextItemID = 1;
		
		// Maps id to entry for the parent/child pass. A repeated id replaces the earlier mapping,
		// but both entries stay in result.entries.
		TreeMap<String, Entry> entryMap = new TreeMap<String, Entry>();
		
		for (Iterator rowIterator = sheet.rowIterator(); rowIterator.hasNext();) {
			String groups = null;
			String label = null;
			String id = null;
			String comment = null;			
			double value = 0.0;
			String title = null;
			Date dateCreated = null;
			Date date = null;
			
			int percent = 0;
			int rank = 1;			
			ItemList items = null;
			boolean locked = false;
			boolean flagged = false;
			boolean hidden = false;
			String extraValues[];
			// Unless a total column supplies a value, total defaults to the current row count.
			int total = row;
			
			boolean failedRow = false;
			XSSFRow xssfRow = (XSSFRow) rowIterator.next();
			
			// the first row holds the column headers
			if (row == 0) {
				for (int i = 0; i < xssfRow.getLastCellNum(); ++i) {
					XSSFCell cell = xssfRow.getCell(i);
					if (null == cell)
						continue;
					
					// Header cells are read as text only; nothing here catches the exception a
					// numeric header cell throws, so it ends the import.
					String columnName = cell.getRichStringCellValue().getString();
					
					// Headers must equal a table entry exactly, with the same case and no
					// trimming, and the first match wins. Types 0 to 12 and 43 and 44 are fixed,
					// which leaves 13 to 42 for extra columns.
					if (columnName.equals(strings[14])) {
						result.columnTypes.put(i, 4); // title
						continue;
					}
					
					if (columnName.equals(strings[4])) {
						result.columnTypes.put(i, 3); // date created
						continue;
					}					

					if (columnName.equals(strings[22])) {
						result.columnTypes.put(i, 1); // date
						continue;
					}
					
					if (columnName.equals(strings[21])) {
						result.columnTypes.put(i, 0); // value
						continue;
					}

					if (columnName.equals(strings[17])) {
						result.columnTypes.put(i, 2); // groups
						continue;
					}
					
					if (columnName.equals(strings[9])) {
						result.columnTypes.put(i, 5); // label
						continue;
					}
					
					if (columnName.equals(strings[2])) {
						result.columnTypes.put(i, 6); // percent
						continue;
					}
					
					
					if (columnName.equals(strings[1])) {
						result.columnTypes.put(i, 7); // rank
						continue;
					}
					
					if (columnName.equals(strings[6])) {
						result.columnTypes.put(i, 8); // id
						continue;
					}
					
					if (columnName.equals(strings[19])) {
						result.columnTypes.put(i, 9); // items
						continue;
					}
					
					if (columnName.equals(strings[23])) {
						result.columnTypes.put(i, 10); // locked
						continue;
					}

					if (columnName.equals(strings[12])) {
						result.columnTypes.put(i, 11); // total
						continue;
					}
					
					if (columnName.equals(strings[16])) {
						result.columnTypes.put(i, 12); // comment
						continue;
					}

					if (columnName.equals(strings[13])) {
						result.columnTypes.put(i, 43); // flagged
						continue;
					}
					
					if (columnName.equals(strings[5])) {
						result.columnTypes.put(i, 44); // hidden
						continue;
					}
					
					// any other header becomes an extra value column
					if (extraColumns < result.extraNames.length) {
						result.columnTypes.put(i, 13 + extraColumns);
						result.extraNames[extraColumns] = columnName;
						++extraColumns;
					}
				}
				
				// Incrementing here makes the first data row number 1.
				row++;
				continue;
			}
			
			extraValues = new String[30];
			// Each row starts with the default slot values; arraycopy needs defaultNames to hold
			// at least 30 elements.
			System.arraycopy(ImportResult.defaultNames, 0, extraValues, 0, extraValues.length);
			
			// If no id column supplies one, the id is the row count, for example "3" for the third
			// kept data row.
			id = Integer.toString(row);
			
			//empty row should be skipped
			if (isBlankRow(xssfRow))
				continue;

			for (short i = 0, lastColumn = xssfRow.getLastCellNum(); i < lastColumn; ++i) {
				XSSFCell cell = xssfRow.getCell(i);
				int columnType = getColumnType(i);
				if (columnType == -1 || null == cell)
					continue;

				// Reset for each cell; only the total case sets it.
				failedRow = false;
				switch (columnType) {
				case 0:
					try {
						// A non-numeric value silently becomes 0.0, which later forces the entry
						// to be flagged.
						value = cell.getNumericCellValue();
					} catch (Exception e) {
						value = 0.0;
					}
					break;

				case 8:
					try {
						id = cell.getRichStringCellValue().getString();
					} catch (Exception e) {
						try {
							id = Double.toString(cell.getNumericCellValue());
							
							// A numeric id is formatted by Double.toString; when that text ends
							// with strings[11], everything from the last '.' on is cut off.
							if( id.endsWith(strings[11]) ) {
								id = id.substring(0, id.lastIndexOf('.'));
							}
							
						} catch (Exception nfe) {
							// The reported cause is the exception from the text read, not the one
							// from the numeric read.
							throw new ImportException(e, strings[24] + Integer.toString(row + 1) + strings[18]);
						}						
					}
					break;

				case 1:
					try {
						date = cell.getDateCellValue();
					} catch (Exception e) {
						// Unlike value, an unreadable date ends the whole import; row + 1 is the
						// sheet's own 1-based row number only when no earlier row was skipped.
						throw new ImportException(e, strings[8] + Integer.toString(row + 1) + strings[18]);
					}
					break;

				case 3:
					try {
						dateCreated = cell.getDateCellValue();
					} catch (Exception e) {
						throw new ImportException(e, strings[20] + Integer.toString(row + 1) + strings[18]);
					}					
					break;

				case 6:
					try {
						// Reads a fraction and stores whole percent, rounded: 0.42 becomes 42.
						percent = (int)Math.round(100.0 * cell.getNumericCellValue());
					} catch (Exception e) {
						throw new ImportException(e, strings[10] + Integer.toString(row + 1) + strings[18]);
					}					
					break;
					
				case 5:
					try {
						label = cell.getRichStringCellValue().getString();
					} catch (Exception e) {
						label = null;
					}
					break;
					
				case 12:
					try {
						comment = cell.getRichStringCellValue().getString();
					} catch (Exception e) {
						try {
							// Numeric comments keep Double.toString's form, so 5 becomes "5.0",
							// with no trimming as for ids.
							comment = Double.toString(cell.getNumericCellValue());
						} catch (Exception nfe) {
							throw new ImportException(e, strings[7] + Integer.toString(row + 1) + strings[18]);
						}						
					}
					break;
					
				case 4:
					try {
						title = cell.getRichStringCellValue().getString();
					} catch (Exception e) {
						title = new String();
					}
					break;
				case 44:
					hidden = isTrueValue(cell);
					break;
				case 2:
					try {
						groups = cell.getRichStringCellValue().getString();						
					} catch (Exception e) {
						// An empty string makes the grouping step below add no links for this row.
						groups = ""; 
					}					
					break;
				case 43:
					flagged = isTrueValue(cell);
					break;
				case 9:
					String rawValue =  "";					
					try {
						rawValue = cell.getRichStringCellValue().getString();						
					} catch (Exception e) {
						try {
							rawValue = Double.toString(cell.getNumericCellValue());
							if( rawValue.endsWith(strings[11]) ) {
								rawValue = rawValue.substring(0, rawValue.length() - 2);
							}
						} catch (Exception nfe) {
						}
					}
					
					// A blank cell leaves items null, so setItems is skipped for this entry.
					if( rawValue == null || rawValue.trim().length() == 0 || rawValue.equals("")) {
						items = null;
						break;
					}
					
					items = new ItemList();
					int pos = 0;
					int delimiterPos = rawValue.indexOf(',');
					// Splits on commas and parses each trimmed piece: "3, 7,10" gives 3, 7 and 10.
					// An empty piece, as in "3,,7" or a trailing comma, fails parseInt and ends
					// the import.
					while (delimiterPos >= 0) {
						String substr = rawValue.substring(pos, delimiterPos).trim();
						int number;
						try {
							number = Integer.parseInt(substr);							
						} catch (NumberFormatException e) {
							throw new ImportException(e, strings[15] + Integer.toString(row + 1) + strings[18]);
						}
						
						items.addItem(new IntValue(number));
						pos = delimiterPos + 1;
						delimiterPos = rawValue.indexOf(',', pos);
					}

					String substr = rawValue.substring(pos).trim();
					int number;
					try {
						number = Integer.parseInt(substr);
					} catch (NumberFormatException e) {
						throw new ImportException(e, strings[15] + Integer.toString(row + 1) + strings[18]);
					}
					items.addItem(new IntValue(number));

					break;
					
				case 10:
					locked = isTrueValue(cell);					
					break;
					
				case 7:
					try {
						// The cast truncates, so 2.9 becomes rank 2; without a rank column the
						// rank stays 1.
						rank = (int)cell.getNumericCellValue();
					} catch (Exception e) {
						throw new ImportException(e, strings[25] + Integer.toString(row + 1) + strings[18]);
					}
					break;
					
				case 11:
					try {
						total = (int)cell.getNumericCellValue();
					} catch (Exception e) {
						// A non-numeric total is the only case that drops a row: the cell loop
						// stops, and the row produces no entry and no error.
						failedRow = true;
						break;
					}
					break;					
					
				default:
					// extra value columns
					if (columnType >= 13 && columnType <= 42) {
						// Types 13 to 42 map to slots 0 to 29 of the 30-element extraValues array.
						int index = columnType - 13;
						extraValues[index] = readCellText(cell);
					}
					break;
				}

				if (failedRow)
					break;
			}

			if (failedRow)
				continue;
			
			Entry entry = new Entry(row, id, title, dateCreated, date, value, label, percent);
			
			// An entry with an empty id is still added to result.entries, but it can never be
			// found as a child.
			if( null != id && id.length() > 0) {
				entryMap.put(id, entry);
			}
		
			entry.setRank(Integer.valueOf(rank));
			
			if( null != items ) {
				entry.setItems(items);
			}
			
			entry.setLocked(Boolean.valueOf(locked));
			entry.setFlagged(Boolean.valueOf(flagged));
			// A value of exactly 0.0, including a missing or non-numeric value column, forces
			// flagged to true whatever the flagged column said.
			entry.setFlagged(value == 0.0 ? Boolean.TRUE : entry.getFlagged());
			entry.setHidden(Boolean.valueOf(hidden));
			entry.setTotal(Integer.valueOf(total));

			if (comment != null) {
				entry.setComment(comment);
			}

			// Only the first extraColumns slots are copied; later slots of extraValues stay
			// unused.
			for (int i = 0; i < extraColumns; ++i)
				entry.setSlot(i, extraValues[i]);

			result.entries.add(entry);
			if (null == groups || groups.length() <= 0) {
				row++;
				continue;
			}
		
			int end = groups.indexOf(',');
			// With no comma, or a comma only at position 0, the whole trimmed cell is one name, so
			// ",a" yields the name ",a". A name that is blank after trimming adds no link.
			if (end <= 0) {
				String itemName = groups.trim();

				if (itemName.length() > 0) {
					NamedItem namedItem = result.namedItemsByName.get(itemName);

					if (namedItem == null) {
						namedItem = new NamedItem(nextItemID++, itemName.trim());
						result.namedItemsByName.put(itemName, namedItem);
						result.namedItems.add(namedItem);
					}

					RowItemLink link = new RowItemLink(entry, namedItem);
					result.links.add(link);
				}
				row++;
				continue;
			}

			int begin = 0;
			// Repeated names reuse one NamedItem and add one link per occurrence, so "a, b,a"
			// gives two links to a. Empty segments, as in "a,,b", create a NamedItem named ""
			// because this path doesn't check length.
			while (end >= 0) {
				String itemName = groups.substring(begin, end).trim();

				if (!result.namedItemsByName.containsKey(itemName)) {
					NamedItem namedItem = new NamedItem(nextItemID++, itemName);
					result.namedItemsByName.put(itemName, namedItem);
					result.namedItems.add(namedItem);
				}

				NamedItem namedItem = result.namedItemsByName.get(itemName);

				// adding item/row link
				RowItemLink link = new RowItemLink(entry, namedItem);
				result.links.add(link);

				begin = end + 1;
				end = groups.indexOf(',', begin);
			}

			// The text after the last comma is handled the same way as the segments in the loop.
			String itemName = groups.substring(begin).trim();
			if (!result.namedItemsByName.containsKey(itemName)) {
				NamedItem namedItem = new NamedItem(nextItemID++, itemName);
				result.namedItems.add(namedItem);
				result.namedItemsByName.put(itemName, namedItem);
			}

			NamedItem namedItem = result.namedItemsByName.get(itemName);

			// adding row/item link
			RowItemLink link = new RowItemLink(entry, namedItem);
			result.links.add(link);
			row++;
		}
		
		//process parent/child relations
		for(Iterator<Entry> it = result.entries.iterator(); it.hasNext(); ) {
			Entry parent = it.next();
			
			for(Iterator<String> it2 = entryMap.keySet().iterator(); it2.hasNext();) {
				String childId = it2.next();
				if(isParentOf(parent.name, childId)) {
					parent.addChild(entryMap.get(childId));
				}
			}
		}

		return result;
	}
}
