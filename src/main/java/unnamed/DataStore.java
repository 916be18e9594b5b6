/*
 * Loads a packed sprite catalogue from the resource d.x, then reads only the images, object grids,
 * short grids and string tables whose used flag is set from r.x, and draws animation frames from
 * the loaded images. load must run first, because it sizes every table and reads each entry's byte
 * offset into r.x, which refresh later skips to. Callers set flags with the mark methods and reset
 * them with clearUsed. refresh then drops unflagged entries and reads flagged ones in offset
 * order. Drawing and measuring follow one chain: group to spans, span to part ids, part to
 * entries, and entry to region to image.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DataStore {

	private static DataStore instance = null;

	/**
	 * groupSpans[g] holds the starting index into partIds of each span of group g; a group with no
	 * spans is resolved through groupAlias instead.
	 */
	private short[][] groupSpans, zeroGroups;
	/**
	 * groupAlias stores a pair per group, a transform code then a target group; partEntries stores
	 * triples of region index, x offset and y offset; regionData stores five shorts per region.
	 */
	private short[] partIds, partStart, partEntries, regionData, groupAlias;
	private Image[] images;
	/**
	 * Per image, either null or a pair {oldColors, newColors} that the next load of that image
	 * applies to its palette before decoding.
	 */
	private int[][][] imageTables;
	private long[] crcTable;
	private Object[][][][] objectGrids;
	private short[][][] shortGrids, objectExtras;
	private String[][] stringTables;
	/**
	 * One r.x byte offset per entry, laid out as all images, then object grids, short grids and
	 * string tables; usedFlags uses the same indexing.
	 */
	private int[] offsets;
	/**
	 * loadStates moves from 0 to 1, or from 2 to 3, whenever an image is marked; refresh resets it
	 * to 0 for unused images.
	 */
	private byte[] byteTableA, byteTableB, loadStates;
	private boolean[] usedFlags;
	public int progressCount = 0, progressTotal;
	private boolean busy, tracking;
	private int sleepMillis;
	private ObjectTracker tracker = new ObjectTracker();
	/**
	 * -9999 means the image has no key; refresh loads such images directly.
	 */
	private short[] imageKeys;

	private DataStore() {
		sleepMillis = 10;
		progressTotal = 1;
		busy = false;
	}
	
	public static DataStore getInstance() {
		if(instance == null) {
			instance = new DataStore();
		}
		return instance;
	}

	/**
	 * Every count is read with readShort, so the d.x layout must match the order of these blocks
	 * exactly. Any IOException is reported through showError and leaves the remaining tables null.
	 */
	public final void load() {
		DataInputStream stream = null;

		try {
			stream = new DataInputStream(XMain.getInstance()
					.getMIDlet().getClass().getResourceAsStream("d.x"));

			// This leading int is read only to advance the stream; the value is replaced below.
			int size = stream.readInt();

			short groupSizes = readShort(stream);
			groupSpans = new short[groupSizes][];
			groupAlias = new short[groupSizes << 1];

			for (int i = 0; i < groupSizes; i++) {
				groupAlias[i << 1] = readShort(stream);
				groupAlias[(i << 1) + 1] = readShort(stream);

				short spanSizes = readShort(stream);
				groupSpans[i] = new short[spanSizes];
				for (int j = 0; j < spanSizes; j++) {
					groupSpans[i][j] = readShort(stream);
				}
			}

			size = readShort(stream);
			partIds = new short[size];
			for (int i = 0; i < size; i++) {
				partIds[i] = readShort(stream);
			}

			size = readShort(stream);
			partStart = new short[size];
			// The first part always starts at entry 0, so d.x stores only the start of each later
			// part.
			partStart[0] = 0;
			for (int i = 1; i < size; i++) {
				partStart[i] = readShort(stream);
			}

			size = readShort(stream);
			partEntries = new short[size * 3];
			for (int i = 0; i < size; i++) {
				partEntries[i*3] = readShort(stream);
				// Offsets are stored biased by 64 so that small negatives fit a one-byte
				// readShort; for example, a stored 70 gives 6 and a stored 60 gives -4.
				partEntries[i*3+1] = (short) (readShort(stream) - 64);
				partEntries[i*3+2] = (short) (readShort(stream) - 64);
			}

			size = readShort(stream);
			regionData = new short[size * 5];
			for (int i = 0; i < size; i++) {
				regionData[i*5] = readShort(stream);
				regionData[i*5+1] = readShort(stream);
				regionData[i*5+2] = readShort(stream);
				regionData[i*5+3] = readShort(stream);
				regionData[i*5+4] = readShort(stream);
			}

			int[] shortCounts = new int[1];
			shortCounts[0] = 0;
			// shortCounts holds a single 0, so one empty row is built and no bytes are read for
			// it.
			zeroGroups = new short[shortCounts.length][];
			for (int i = 0; i < shortCounts.length; i++) {
				zeroGroups[i] = new short[shortCounts[i] << 1];
			}
			for (int i = 0; i < zeroGroups.length; i++) {
				for (int j = 0; j < zeroGroups[i].length; j++) {
					zeroGroups[i][j] = readShort(stream);
				}
			}

			size = readShort(stream);
			byteTableA = new byte[size];
			for (int i = 0; i < size; i++) {
				byteTableA[i] = (byte) readShort(stream);
			}

			size = readShort(stream);
			byteTableB = new byte[size];
			for (int i = 0; i < size; i++) {
				byteTableB[i] = (byte) readShort(stream);
			}

			size = readShort(stream);
			images = new Image[size];
			imageTables = new int[size][][];
			imageKeys = new short[size];
			loadStates = new byte[size];
			for (int i = 0; i < size; i++) {
				images[i] = null;
				imageTables[i] = null;
				imageKeys[i] = -9999;
				loadStates[i] = 0;
			}
			// The CRC table must exist before any refresh, because remapPalette uses it to rewrite
			// chunk checksums.
			buildCrcTable();

			size = readShort(stream);
			objectGrids = new Object[size][][][];
			objectExtras = new short[size][][];
			for (int i = 0; i < size; i++) {
				objectGrids[i] = null;
			}

			size = readShort(stream);
			shortGrids = new short[size][][];
			for (int i = 0; i < size; i++) {
				shortGrids[i] = null;
			}

			size = readShort(stream);
			stringTables = new String[size][];
			for (int i = 0; i < size; i++) {
				stringTables[i] = null;
			}

			// offsets has exactly one slot per entry of all four kinds, so markSpecialUsed,
			// markLastUsed and refresh can all compute indices into it.
			size = images.length + objectGrids.length + shortGrids.length
					+ stringTables.length;
			offsets = new int[size];
			usedFlags = new boolean[size];
			for (int i = 0; i < size; i++) {
				offsets[i] = stream.readInt();
				usedFlags[i] = false;
			}

		} catch (IOException e) {
			XMain.getInstance().showError(e);
		} finally {
			try {
				if (stream != null) {
					stream.close();
					System.gc();
				}
			} catch (Exception e) {
				XMain.getInstance().showError(e);
			}
		}
	}

	/**
	 * Returns the exclusive end of a span in partIds: the next span's start, otherwise the first
	 * span of the next non-empty group, otherwise partIds.length. With groupSpans {{0,3},{},{5}},
	 * spanEnd(0,1) skips the empty group and gives 5.
	 */
	private int spanEnd(int group, int span) {
		if (span < groupSpans[group].length - 1) {
			return groupSpans[group][span + 1];
		}
		for (int i = group + 1; i < groupSpans.length; i++) {
			if (groupSpans[i].length > 0) {
				return groupSpans[i][0];
			}
		}
		return partIds.length;
	}
	
	/**
	 * The last part ends at the total entry count, because partStart holds starts only.
	 */
	private int partEnd(int part) {
		if (part == partStart.length - 1) {
			return partEntries.length / 3;
		}
		return partStart[part + 1];
	}

	/**
	 * Walks every part of every span in the group and flags the image used by each part's regions,
	 * so the next refresh keeps or loads those images.
	 */
	public final void markUsed(int group) {
		for (int span = 0; span < groupSpans[group].length; span++) {
			for (int part = groupSpans[group][span]; part < spanEnd(group, span); part++) {
				for (int thing = partStart[partIds[part]]; thing < partEnd(partIds[part]); thing++) {
					short index = regionData[partEntries[thing*3]*5];
					usedFlags[index] = true;
					if (loadStates[index] == 2) {
						loadStates[index] = 3;
					} else if (loadStates[index] == 0) {
						loadStates[index] = 1;
					}
				}
			}
		}
	}

	/**
	 * Only the first map given for an image is kept. Later calls leave it alone until refresh
	 * applies the map and clears it.
	 */
	public final void markUsedWithMap(int group, int[] oldColors, int[] newColors) {
		for (int span = 0; span < groupSpans[group].length; span++) {
			for (int part = groupSpans[group][span]; part < spanEnd(group, span); part++) {
				for (int thing = partStart[partIds[part]]; thing < partEnd(partIds[part]); thing++) {
					short index = regionData[partEntries[thing*3]*5];
					usedFlags[index] = true;
					if (imageTables[index] == null) {
						imageTables[index] = new int[2][];
						imageTables[index][0] = oldColors;
						imageTables[index][1] = newColors;
					}
					if (loadStates[index] == 2) {
						loadStates[index] = 3;
					} else if (loadStates[index] == 0) {
						loadStates[index] = 1;
					}
				}
			}
		}
	}

	public final void markSpecialUsed(int specialIndex) {
		usedFlags[specialIndex + images.length + objectGrids.length] = true;
	}
	
	/**
	 * Flags string table specialIndex. For example, with 4 images, 2 object grids and 3 short
	 * grids, index 1 sets flag 10.
	 */
	public final void markLastUsed(int specialIndex) {
		usedFlags[images.length + objectGrids.length + shortGrids.length + specialIndex] = true;
	}
	
	public final short[][] getShortGrid(int index) {
		return shortGrids[index];
	}
	
	/**
	 * Serves the row at index + 1 from StartupScreen; stringTables is never consulted here.
	 */
	public static String[] getStrings(int index) {
		return StartupScreen.getTableRow(index + 1);
	}

	/**
	 * First pass: free every entry whose flag is clear, and count the flagged entries still
	 * missing. progressTotal becomes 1 + 3 + that count - 1, so with n entries to load it ends as
	 * 3 + n. From startTracking's starting count of 1, progressCount reaches that total on the
	 * second-to-last notifyProgress call, which turns tracking off.
	 */
	public final void refresh() {
		int offsetIndex = 0;
		progressTotal = 1;
		progressTotal += 3;
		for (int i = 0; i < images.length; i++) {
			if (usedFlags[offsetIndex] == false) {
				images[i] = null;
				imageKeys[i] = -9999;
				loadStates[i] = 0;
			} else if ((images[i] == null) && (loadStates[i] != 3 || imageKeys[i] < 0)) {
				progressTotal++;
			}
			offsetIndex++;
		}
		for (int i = 0; i < objectGrids.length; i++) {
			if (usedFlags[offsetIndex] == false) {
				objectGrids[i] = null;
				objectExtras[i] = null;
			} else if (objectGrids[i] == null) {
				progressTotal++;
			}
			offsetIndex++;
		}
		for (int i = 0; i < shortGrids.length; i++) {
			if (usedFlags[offsetIndex] == false) {
				shortGrids[i] = null;
			} else if (shortGrids[i] == null) {
				progressTotal++;
			}
			offsetIndex++;
		}
		for (int i = 0; i < stringTables.length; i++) {
			if (usedFlags[offsetIndex] == false) {
				stringTables[i] = null;
			} else if (stringTables[i] == null) {
				progressTotal++;
			}
			offsetIndex++;
		}
		
		System.gc();
		if (progressTotal > 1) {
			progressTotal--;		
		}

		DataInputStream stream = null;
		
		notifyProgress();

		try {
			stream = new DataInputStream(XMain.getInstance()
					.getMIDlet().getClass().getResourceAsStream("r.x"));

			// Reads r.x's leading int, then skips to the first entry.
			int size = stream.readInt();

			notifyProgress();
			offsetIndex = 0;
			stream.skipBytes(offsets[0]);
			// currentOffset records the offset the stream is believed to be at. After each entry
			// is read, it is set to the next entry's offset. This requires offsets to be
			// ascending, and each entry's data to end exactly where the next one begins.
			int currentOffset = offsets[0];
			notifyProgress();
			for (int i = 0; i < images.length; i++) {
				if (images[i] == null && usedFlags[offsetIndex] == true) {
					if (offsets[offsetIndex] != currentOffset) {
						stream.skipBytes(offsets[offsetIndex] - currentOffset);
					}
					size = stream.readInt();
					byte[] imageData = new byte[size];
					// The decode below depends on imageData receiving all size bytes.
					stream.readFully(imageData);
					int sourceIndex = imageKeys[i];

					if (sourceIndex >= 0 && imageTables[sourceIndex] != null) {				
						byte[] copyImageData = new byte[size];
						System.arraycopy(imageData, 0, copyImageData, 0,
								copyImageData.length);
						this.remapPalette(copyImageData,
								imageTables[sourceIndex][0], imageTables[sourceIndex][1]);
						images[sourceIndex] = Image.createImage(copyImageData, 0,
								copyImageData.length);		
						imageTables[sourceIndex] = null;
						if (loadStates[i] > 2) {
							if (imageTables[i] != null) {
								this.remapPalette(imageData, imageTables[i][0], imageTables[i][1]);								
								images[i] = Image.createImage(imageData, 0, imageData.length);
								imageTables[i] = null;
							} else {
								images[i] = Image.createImage(imageData, 0,
									imageData.length);
							}
						}
					} else {
						// A pending colour map is applied to the raw PNG bytes before decoding,
						// then dropped, so the same map is never applied twice.
						if (imageTables[i] != null) {
							this.remapPalette(imageData, imageTables[i][0], imageTables[i][1]);								
							images[i] = Image.createImage(imageData, 0, imageData.length);
							imageTables[i] = null;
						} else if (sourceIndex == -9999) {
							images[i] = Image.createImage(imageData, 0, imageData.length);
							imageTables[i] = null;	
						}
					}
					if (offsetIndex < offsets.length - 1) {
						currentOffset = offsets[offsetIndex + 1];
					}
					notifyProgress();
				}
				offsetIndex++;
			}

			for (int i = 0; i < objectGrids.length; i++) {
				if (objectGrids[i] == null && usedFlags[offsetIndex] == true) {
					if (offsets[offsetIndex] != currentOffset) {
						stream.skipBytes(offsets[offsetIndex] - currentOffset);
					}
					short index1 = readShort(stream);
					short index2 = readShort(stream);
					short index3 = readShort(stream);
					// Each cell stores its value plus one. A stored 0 gives a null cell, a stored
					// 1 gives a new Object, and any other value also leaves the cell null. A count
					// of further shorts follows, and these are read so the stream stays aligned.
					objectGrids[i] = new Object[index1][index2][index3];
					for (int j = 0; j < index1; j++) {
						for (int k = 0; k < index2; k++) {
							for (int l = 0; l < index3; l++) {
								int index4 = readShort(stream) - 1;
								if (index4 < 0) {
									objectGrids[i][j][k][l] = null;
								} else {
									Object thing = null;
									switch (index4) {
									case 0:
										thing = new Object();
										break;
									default:
										break;
									}
									short otherAmount = readShort(stream);
									for (int m = 0; m < otherAmount; m++) {
										int index5 = readShort(stream);
										if (index5 != 127) {
											if (index4 < 0) {
												tracker.track(thing);
											}
										}
									}

									objectGrids[i][j][k][l] = thing;
								}
							}
						}
					}
					short amount2 = readShort(stream);
					// Twice amount2 rows follow, and each row is prefixed by its own length.
					objectExtras[i] = new short[amount2 << 1][];
					for (int n = 0; n < objectExtras[i].length; n++) {
						short amount3 = readShort(stream);
						objectExtras[i][n] = new short[amount3];
						for (int n1 = 0; n1 < amount3; n1++) {
							objectExtras[i][n][n1] = readShort(stream);
						}
					}
					if (offsetIndex < offsets.length - 1) {
						currentOffset = offsets[offsetIndex + 1];
					}
					notifyProgress();
				}
				offsetIndex++;
			}

			for (int i = 0; i < shortGrids.length; i++) {
				if (shortGrids[i] == null && usedFlags[offsetIndex] == true) {
					if (offsets[offsetIndex] != currentOffset) {
						stream.skipBytes(offsets[offsetIndex] - currentOffset);
					}
					short index1 = readShort(stream);
					short index2 = readShort(stream);
					shortGrids[i] = new short[index1][index2];
					for (int j = 0; j < index1; j++) {
						for (int k = 0; k < index2; k++) {
							shortGrids[i][j][k] = readShort(stream);
						}
					}
					if (offsetIndex < offsets.length - 1) {
						currentOffset = offsets[offsetIndex + 1];
					}
					notifyProgress();
				}
				offsetIndex++;
			}
			for (int i = 0; i < stringTables.length; i++) {
				if (stringTables[i] == null && usedFlags[offsetIndex] == true) {
					if (offsets[offsetIndex] != currentOffset) {
						stream.skipBytes(offsets[offsetIndex] - currentOffset);
					}
					short amount = readShort(stream);
					stringTables[i] = new String[amount];
					for (int j = 0; j < amount; j++) {
						stringTables[i][j] = stream.readUTF();
						stringTables[i][j] = "" + i + " " + j;
					}
					if (offsetIndex < offsets.length - 1) {
						currentOffset = offsets[offsetIndex + 1];
					}
					notifyProgress();
				}
				offsetIndex++;
			}
		} catch (IOException e) {
			XMain.getInstance().showError(e);
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
				XMain.getInstance().showError(e);
			}
		}
		XMain.getInstance().inputPressed = XMain.INPUT_NONE;
		XMain.getInstance().inputReleased = XMain.INPUT_NONE;
		XMain.getInstance().inputRepeated = XMain.INPUT_NONE;
	}
	
	public final void clearUsed() {
		for (int i = 0; i < usedFlags.length; i++) {
			usedFlags[i] = false;
		}		
	}

	// One byte for small values; a negative first byte means a second byte follows
	private static short readShort(DataInputStream dis) throws IOException {
		short value = (short) dis.readByte();
		if (value < 0) {
			short value2 = (short) dis.readByte();
			if ((value & 64) == 0) {
				value = (short) (((value & 127) << 8) | (value2 & 255));
			} else {
				value = (short) ((value << 8) | (value2 & 255));
			}
		}
		return value;
	}

	// Swaps colours in the PNG's PLTE chunk and rewrites the chunk's CRC
	private void remapPalette(byte[] stream, int[] oldColors, int[] newColors) {
		// PNG chunks start after the 8-byte signature. Each chunk takes 12 bytes beyond its data
		// (length, type and CRC), which gives the loop step. The loop stops at the chunk whose
		// type matches, with count holding its data length.
		int totalCount = 8, count = 0;
		for (; totalCount < stream.length; totalCount += count + 12) {
			count = XMain.getInstance().bytesToInt(stream, totalCount);
			int intType = XMain.getInstance().bytesToInt(stream, totalCount + 4);
			if (intType == 1347179589) {
				break;
			}
		}
		// Skips the length and type fields so totalCount points at the first palette entry.
		totalCount += 8;
		byte[] data = new byte[4];
		for (int i = 0; i < count / 3; i++) {
			// A zero top byte packs the three colour bytes into a plain 0xRRGGBB int for
			// comparison; only the first matching old colour is replaced.
			data[0] = 0;
			data[1] = stream[totalCount];
			data[2] = stream[totalCount + 1];
			data[3] = stream[totalCount + 2];
			int colorValue = XMain.getInstance().bytesToInt(data, 0);
			for (int k = 0; k < oldColors.length; k++) {
				if (oldColors[k] == colorValue) {
					colorValue = newColors[k];
					XMain.getInstance().intToBytes(colorValue, data, 0);
					stream[totalCount] = data[1];
					stream[totalCount + 1] = data[2];
					stream[totalCount + 2] = data[3];
					break;
				}
			}
			totalCount += 3;
		}
		// The CRC covers the type field plus the data. Once the loop ends, totalCount sits at the
		// CRC field. For example, with 2 entries (count 6), the 10 bytes start 4 bytes into the
		// chunk.
		int crcLength = count + 4;
		int crcStart = totalCount - crcLength;
		long crc = 0xFFFFFFFFL;
		for (int i = 0; i < crcLength; i++) {
			// The standard table-driven CRC-32. Masking with 0xFF discards the sign extension of
			// the Java byte.
			crc = crcTable[(int) ((crc ^ stream[(crcStart + i)]) & 0xFF)] ^ crc >> 8;
		}
		XMain.getInstance().intToBytes((int) (crc ^ 0xFFFFFFFFL), stream, totalCount);
	}

	/**
	 * Builds the usual 256-entry reflected CRC-32 table that PNG uses. Each slot is written on
	 * every bit step, so it ends with the value from the eighth step.
	 */
	private void buildCrcTable() {
		crcTable = new long[256];

		for (int i = 0; i < 256; i++) {
			long c = i;
			for (int j = 0; j < 8; j++) {
				if ((c & 1L) == 1L) {
					c = 0xEDB88320L ^ c >> 1;
				} else {
					c = c >> 1;
				}

				crcTable[i] = c;
			}
		}
	}

	/**
	 * Gives the number of frames in a span, or 0 for negative arguments. A group with no spans is
	 * measured through its alias target.
	 */
	public final int getSpanLength(int group, int span) {
		if (group < 0 || span < 0) {
			return 0;
		}
		if (groupSpans[group].length == 0) {
			group = groupAlias[(group << 1) + 1];
		}
		return spanEnd(group, span) - groupSpans[group][span];
	}

	/**
	 * Returns the smallest x offset of a part's regions for option 0, the smallest y for 1, the
	 * full width for 2 and the full height for 3. Any other option gives -999. For example,
	 * regions at dx 2 with width 10 and dx -3 with width 4 give a minimum of -3 and a width of 12
	 * - (-3) = 15.
	 */
	public final int getPartExtent(int group, int span, int part, int option) {
		int x1 = -999, x2 = 2147483647, y2 = 2147483647, x3 = -2147483648, y3 = -2147483648;
	
		int partId = partIds[groupSpans[group][span] + part];
		for (int thing = partStart[partId]; thing < partEnd(partId); thing++) {
			short region = partEntries[thing*3];
			short dx = partEntries[thing*3+1];
			short dy = partEntries[thing*3+2];
			
			if (dx < x2) {
				x2 = dx;
			}
			if (dy < y2) {
				y2 = dy;
			}
			if (dx + regionData[region*5+3] > x3) {
				x3 = dx + regionData[region*5+3];
			}
			if (dy + regionData[region*5+4] > y3) {
				y3 = dy + regionData[region*5+4];
			}
		}
		switch (option) {
		case 0:
			return x2;
		case 1:
			return y2;
		case 2:
			return x3 - x2;
		case 3:
			return y3 - y2;
		default:
			break;
		}
		return x1;
	}

	/**
	 * Produces the same four values as getPartExtent's options 0 to 3 in one pass, as {x, y,
	 * width, height}.
	 */
	public final int[] getPartBounds(int group, int span, int part) {
		int[] bounds = new int[4];

		int x1 = 2147483647, y1 = 2147483647, x2 = -2147483648, y2 = -2147483648;
		
		int partId = partIds[groupSpans[group][span] + part];
		for (int thing = partStart[partId]; thing < partEnd(partId); thing++) {
			short region = partEntries[thing*3];
			short dx = partEntries[thing*3+1];
			short dy = partEntries[thing*3+2];
			
			if (dx < x1) {
				x1 = dx;
			}
			if (dy < y1) {
				y1 = dy;
			}
			if (dx + regionData[region*5+3] > x2) {
				x2 = dx + regionData[region*5+3];
			}
			if (dy + regionData[region*5+4] > y2) {
				y2 = dy + regionData[region*5+4];
			}
		}
		bounds[0] = x1;
		bounds[1] = y1;
		bounds[2] = x2 - x1;
		bounds[3] = y2 - y1;

		return bounds;
	}

	/**
	 * Draws one frame of a span at (xa, ya). The step wraps with modulo, so a span of 4 frames
	 * drawn at step 10 shows frame 2. Any exception, including a zero-length span, is printed and
	 * ends the draw.
	 */
	public final void draw(Graphics g, int group, int span, int step, int xa, int ya) {
		if (group < 0 || span < 0) {
			return;
		}
		short realTransf = 0;
		try {
			// An empty group borrows its alias target's frames, and the stored transform code
			// selects how they are mirrored.
			if (groupSpans[group].length == 0) {
				realTransf = groupAlias[group << 1];
				group = groupAlias[(group << 1) + 1];
			}

			int spanLength = getSpanLength(group, span);
			int partId = partIds[groupSpans[group][span] + step % spanLength];

			int partEnd = partEntries.length / 3;
			if (partId < partStart.length - 1) {
				partEnd = partStart[partId + 1];
			}
			for (int thing = partStart[partId]; thing < partEnd; thing++) {
				short region = partEntries[thing*3];
				int clipX = partEntries[thing*3+1] + xa;
				int clipY = partEntries[thing*3+2] + ya;

				// regionData[1] and [2] reach drawRegion as the source x and y, and [3] and [4] as
				// the width and height.
				short regionIndex = regionData[region*5];
				short clipWidth = regionData[region*5+1];
				short clipHeight = regionData[region*5+2];
				short sx = regionData[region*5+3];
				short sy = regionData[region*5+4];

				switch (realTransf) {
				case 0:
					break;
				case 1:
					// Mirrors placement about xa. An entry at dx 5 with width 10 drawn at xa 100
					// covers 105 to 115 normally, and 85 to 95 when flipped.
					clipX = 0 - partEntries[thing*3+1] - sx + xa;
					break;
				case 2:
					clipY = 0 - partEntries[thing*3+2] - sy + ya;
					break;
				case 3:
					clipX = 0 - partEntries[thing*3+1] - sx + xa;
					clipY = 0 - partEntries[thing*3+2] - sy + ya;
					break;
				default:
					break;
				}
				if (realTransf == 0) {
					// Anchor 20 is TOP|LEFT. Transform 2 mirrors horizontally, 1 flips vertically
					// and 3 rotates by 180, matching the clip changes above.
					g.drawRegion(images[regionIndex], clipWidth, clipHeight, sx, sy, 0, clipX, clipY, 20);
				} else {
					switch (realTransf) {
					case 1:
						g.drawRegion(images[regionIndex], clipWidth, clipHeight, sx, sy, 2, clipX, clipY, 20);
						break;
					case 2:
						g.drawRegion(images[regionIndex], clipWidth, clipHeight, sx, sy, 1, clipX, clipY, 20);
						break;
					case 3:
						g.drawRegion(images[regionIndex], clipWidth, clipHeight, sx, sy, 3, clipX, clipY, 20);
						break;
					default:
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing unless startTracking was called. When progressTotal is over 10, it repaints
	 * only every progressTotal / 10 steps, then sleeps sleepMillis so the repaint can be shown.
	 */
	private void notifyProgress() {
		if (tracking) {
			progressCount++;
			if (progressCount == progressTotal) {
				tracking = false;
				busy = false;
				XMain.getInstance().repaint();
				try {
					Thread.sleep(sleepMillis);
				} catch (Throwable err) {
				}
			}
			if (progressTotal > 10 && (progressCount % (progressTotal / 10)) != 0) {
				return;
			}
			XMain.getInstance().repaint();
			try {
				Thread.sleep(sleepMillis);
			} catch (Throwable err) {
			}
		}
	}

	/**
	 * Must be called before refresh for its progress to be reported; the count starts at 1.
	 */
	public final void startTracking() {
		progressCount = 1;
		tracking = true;
		busy = false;
	}
}
