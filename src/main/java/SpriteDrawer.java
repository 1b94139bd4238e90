/*
 * Loads packed sprite animation data from binary streams and draws animated, layered character
 * sprites through MainGameCanvas. loadData fills the part, frame and group tables. Callers keep a
 * five-int animation state (tick, group, entry index, current frame, wrap flag) that advance and
 * setState update; each draw method copies that state into the current* fields before drawing.
 * Part positions come from transformPoint, which combines each part's own flip with a whole-sprite
 * transform through transformTable. drawLayered draws a body and asks a second SpriteDrawer to
 * draw matching equipment parts, with colored rectangles from static tables that the load*Frames
 * methods must fill before overlays are drawn.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SpriteDrawer {
	/**
	 * Reusable five-int state for the equipment drawer, in the same layout as the state arrays
	 * passed to advance; drawLayered overwrites it for every matching equipment part.
	 */
	private int[] stateBuffer;

	/**
	 * Starts with no group selected (-1) and the wrap flag set; the animation tables stay null
	 * until loadData or a wrapper runs, so draw calls before that fail.
	 */
	public SpriteDrawer(MainGameCanvas canvas) {
		stateBuffer = new int[5];
		specialSprites = false;
		currentGroup = -1;
		wrapped = true;
		hasOverlay = false;
		trackPosition = false;
		offsets = new byte[4];
		screen = canvas;
	}

	/**
	 * Opens a classpath resource and lets loadData close it when parsing succeeds; the second
	 * argument is passed through to loadData, which does not read it.
	 */
	public final void loadFromResource(String path, boolean ignored, boolean trackPosition) {
		loadData(new DataInputStream(getClass().getResourceAsStream(path)), true, ignored, trackPosition);
	}

	/**
	 * The caller owns the stream: it is left open, and position tracking for level icons is turned
	 * off.
	 */
	public final void loadFrom(DataInputStream stream, boolean ignored) {
		loadData(stream, false, false, false);
	}

	/**
	 * Reads corner files c1 to c21 into the static tables shared by all instances; nothing guards
	 * against repeated calls, so each call rebuilds them.
	 */
	public final void loadCornerFrames() {
		try {
			cornerFillFrames = new byte[21][][][];
			cornerOutlineFrames = new byte[21][][][];

			for(int file = 0; file < 21; ++file) {
				DataInputStream stream;
				// Each file starts with a big-endian short part count; every part then holds a
				// fill block and an outline block, each a count byte followed by that many
				// rectangles of four signed bytes (x, y, width, height).
				short partCount = (stream = new DataInputStream(this.getClass().getResourceAsStream("/f/c" + (file + 1) + ".fill"))).readShort();
				cornerFillFrames[file] = new byte[partCount][][];
				cornerOutlineFrames[file] = new byte[partCount][][];

				for(short part = 0; part < partCount; ++part) {
					byte fillCount;
					// A count of zero or less leaves the part's entry null, which drawFillRects
					// treats as nothing to draw.
					if ((fillCount = stream.readByte()) > 0) {
						cornerFillFrames[file][part] = new byte[fillCount][4];

						for(byte rect = 0; rect < fillCount; ++rect) {
							byte rectX = stream.readByte();
							byte rectY = stream.readByte();
							byte rectWidth = stream.readByte();
							byte rectHeight = stream.readByte();
							cornerFillFrames[file][part][rect][0] = rectX;
							cornerFillFrames[file][part][rect][1] = rectY;
							cornerFillFrames[file][part][rect][2] = rectWidth;
							cornerFillFrames[file][part][rect][3] = rectHeight;
						}
					}

					byte outlineCount;
					if ((outlineCount = stream.readByte()) > 0) {
						cornerOutlineFrames[file][part] = new byte[outlineCount][4];

						for(byte rect = 0; rect < outlineCount; ++rect) {
							byte rectX = stream.readByte();
							byte rectY = stream.readByte();
							byte rectWidth = stream.readByte();
							byte rectHeight = stream.readByte();
							cornerOutlineFrames[file][part][rect][0] = rectX;
							cornerOutlineFrames[file][part][rect][1] = rectY;
							cornerOutlineFrames[file][part][rect][2] = rectWidth;
							cornerOutlineFrames[file][part][rect][3] = rectHeight;
						}
					}
				}
				// Closed only after the whole file has been read; if an exception is thrown, the
				// stream of that file is not closed.
				stream.close();
			}
		} catch (Exception exception) {
			// Files read before the failure stay loaded, while the failing file and any after it
			// keep null entries.
			exception.printStackTrace();
		}
	}

	/**
	 * Same layout and error handling as loadCornerFrames, for wing files w1 to w10; these tables
	 * back the non-corner overlays in drawSprite.
	 */
	public final void loadWingFrames() {
		try {
			wingFillFrames = new byte[10][][][];
			wingOutlineFrames = new byte[10][][][];

			for(int file = 0; file < 10; ++file) {
				DataInputStream stream;
				short partCount = (stream = new DataInputStream(this.getClass().getResourceAsStream("/f/w" + (file + 1) + ".fill"))).readShort();
				wingFillFrames[file] = new byte[partCount][][];
				wingOutlineFrames[file] = new byte[partCount][][];

				for(short part = 0; part < partCount; ++part) {
					byte fillCount;
					if ((fillCount = stream.readByte()) > 0) {
						wingFillFrames[file][part] = new byte[fillCount][4];

						for(byte rect = 0; rect < fillCount; ++rect) {
							byte rectX = stream.readByte();
							byte rectY = stream.readByte();
							byte rectWidth = stream.readByte();
							byte rectHeight = stream.readByte();
							wingFillFrames[file][part][rect][0] = rectX;
							wingFillFrames[file][part][rect][1] = rectY;
							wingFillFrames[file][part][rect][2] = rectWidth;
							wingFillFrames[file][part][rect][3] = rectHeight;
						}
					}

					byte outlineCount;
					if ((outlineCount = stream.readByte()) > 0) {
						wingOutlineFrames[file][part] = new byte[outlineCount][4];

						for(byte rect = 0; rect < outlineCount; ++rect) {
							byte rectX = stream.readByte();
							byte rectY = stream.readByte();
							byte rectWidth = stream.readByte();
							byte rectHeight = stream.readByte();
							wingOutlineFrames[file][part][rect][0] = rectX;
							wingOutlineFrames[file][part][rect][1] = rectY;
							wingOutlineFrames[file][part][rect][2] = rectWidth;
							wingOutlineFrames[file][part][rect][3] = rectHeight;
						}
					}
				}
				stream.close();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Loads the four rotation files used by drawLayered when hasOverlay is set; those tables are
	 * static, so one load serves every instance.
	 */
	public final void loadRotationFrames() {
		// Runs only once: after both tables exist, later calls return at once, even if a file
		// failed part way through.
		if (rotationFillFrames != null && rotationOutlineFrames != null) {
			return;
		}

		try {
			rotationFillFrames = new byte[4][][][];
			rotationOutlineFrames = new byte[4][][][];

			for(int file = 0; file < 4; ++file) {
				DataInputStream stream;
				// These files are numbered from 0, so r0 to r3 line up with the direction and
				// frameSet values 0 to 3 used in drawLayered.
				short partCount = (stream = new DataInputStream(this.getClass().getResourceAsStream("/f/r" + file + ".fill"))).readShort();
				rotationFillFrames[file] = new byte[partCount][][];
				rotationOutlineFrames[file] = new byte[partCount][][];

				for(short part = 0; part < partCount; ++part) {
					byte fillCount;
					if ((fillCount = stream.readByte()) > 0) {
						rotationFillFrames[file][part] = new byte[fillCount][4];

						for(byte rect = 0; rect < fillCount; ++rect) {
							byte rectX = stream.readByte();
							byte rectY = stream.readByte();
							byte rectWidth = stream.readByte();
							byte rectHeight = stream.readByte();
							rotationFillFrames[file][part][rect][0] = rectX;
							rotationFillFrames[file][part][rect][1] = rectY;
							rotationFillFrames[file][part][rect][2] = rectWidth;
							rotationFillFrames[file][part][rect][3] = rectHeight;
						}
					}

					byte outlineCount;
					if ((outlineCount = stream.readByte()) > 0) {
						rotationOutlineFrames[file][part] = new byte[outlineCount][4];

						for(byte rect = 0; rect < outlineCount; ++rect) {
							byte rectX = stream.readByte();
							byte rectY = stream.readByte();
							byte rectWidth = stream.readByte();
							byte rectHeight = stream.readByte();
							rotationOutlineFrames[file][part][rect][0] = rectX;
							rotationOutlineFrames[file][part][rect][1] = rectY;
							rotationOutlineFrames[file][part][rect][2] = rectWidth;
							rotationOutlineFrames[file][part][rect][3] = rectHeight;
						}
					}
				}
				stream.close();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Parses one animation file in this order: part table, four offset bytes, frame table with
	 * optional anchors, then groups. Any exception stops parsing silently, leaving the fields
	 * assigned so far and the rest as before, and the stream stays open.
	 */
	public final void loadData(DataInputStream stream, boolean closeStream, boolean ignored, boolean trackPosition) {
		try {
			this.trackPosition = trackPosition;
			// One packed int per part; the layout is noted on the partInfo field.
			short partCount = stream.readShort();
			partInfo = new int[partCount];

			int index;
			for(index = 0; index < partCount; ++index) {
				partInfo[index] = stream.readInt();
			}

			// These four bytes are the reference values that transformPoint mirrors offsets
			// against, pairing offsets[0] with offsets[2] and offsets[1] with offsets[3].
			for(index = 0; index < 4; ++index) {
				offsets[index] = stream.readByte();
			}

			short frameCount = stream.readShort();
			// A flag byte of exactly 1 adds a three-byte anchor (x, y, flip) after each frame's
			// bounds; drawEffect reads anchors only when this flag is set.
			if (stream.readByte() == 1) {
				hasAnchorPoints = true;
				anchorPoints = new byte[frameCount][3];
			} else {
				hasAnchorPoints = false;
			}

			// Frames are what state[3] indexes: each frame is a list of part references plus four
			// bound bytes.
			partBounds = new byte[frameCount][4];
			partRefs = new int[frameCount][];

			byte refCount;
			int frame;
			// Stream order per frame: reference count byte, that many ints, four bound bytes, then
			// three anchor bytes when present.
			for(frame = 0; frame < frameCount; ++frame) {
				refCount = stream.readByte();
				partRefs[frame] = new int[refCount];

				for(int ref = 0; ref < refCount; ++ref) {
					partRefs[frame][ref] = stream.readInt();
				}

				partBounds[frame][0] = stream.readByte();
				partBounds[frame][1] = stream.readByte();
				partBounds[frame][2] = stream.readByte();
				partBounds[frame][3] = stream.readByte();
				if (hasAnchorPoints) {
					anchorPoints[frame][0] = stream.readByte();
					anchorPoints[frame][1] = stream.readByte();
					anchorPoints[frame][2] = stream.readByte();
				}
			}

			// A group is one animation sequence; state[1] picks the group and state[2] the entry
			// within it.
			int groupCount = stream.readShort();
			frameCounts = new byte[groupCount];
			frameData = new short[groupCount][];

			for(int group = 0; group < groupCount; ++group) {
				// Read as unsigned, but stored in a byte array, so frameCounts holds the count
				// narrowed to a signed byte.
				int count = stream.readUnsignedByte();
				frameCounts[group] = (byte)count;
				frameData[group] = new short[count << 1];

				// pairs of (frame index, duration)
				for(int entry = 0; entry < frameData[group].length; entry += 2) {
					frameData[group][entry] = stream.readShort();
					frameData[group][entry + 1] = (short)stream.readByte();
				}
			}

			// Reached only when nothing above threw, so a malformed file leaves the stream open.
			if (closeStream) {
				stream.close();
			}
		} catch (Exception exception) {
			// malformed data is ignored
		}
	}

	/**
	 * Moves the state one tick forward and writes it back. Example: group entries {frame 7, 3
	 * ticks} and {frame 8, 2 ticks}; at entry 0 tick 2, the tick becomes 3, which reaches 3, so
	 * the state moves to entry 1, frame 8, tick 0. At entry 1 tick 1 the next call wraps to entry
	 * 0 and frame 7.
	 */
	public final void advance(int[] state) {
		currentFrame = (byte)state[0];
		currentGroup = state[1];
		currentIndex = state[2];
		currentPart = state[3];
		// The wrap flag is stored inverted: state[4] == 0 means the sequence has wrapped at least
		// once since setState, which writes 1.
		wrapped = state[4] == 0;
		++currentFrame;
		// The odd slot of each pair holds the entry's duration in ticks; a tick count below it
		// only updates the stored tick.
		if (currentFrame >= frameData[currentGroup][(currentIndex << 1) + 1]) {
			++currentIndex;
			// Past the last entry the index returns to 0 and the wrap flag is set; it stays set
			// until setState changes the group.
			if (currentIndex > frameCounts[currentGroup] - 1) {
				currentIndex = 0;
				wrapped = true;
			}

			// The frame to draw comes from the even slot of the new entry's pair.
			currentPart = getFrameValue(currentGroup, currentIndex);
			currentFrame = 0;
			state[0] = currentFrame;
			state[1] = currentGroup;
			state[2] = currentIndex;
			state[3] = currentPart;
			state[4] = wrapped ? 0 : 1;
		} else {
			state[0] = currentFrame;
			state[1] = currentGroup;
			state[2] = currentIndex;
			state[3] = currentPart;
			state[4] = wrapped ? 0 : 1;
		}
	}

	/**
	 * Returns the frame index stored for an entry, or -1 when the group or entry is out of range;
	 * setState uses the -1 to reject a request.
	 */
	private int getFrameValue(int group, int index) {
		if (group >= 0 && group < frameCounts.length) {
			return index >= 0 && index < frameCounts[group] ? frameData[group][index << 1] : -1;
		} else {
			return -1;
		}
	}

	/**
	 * Out-of-range groups report 0 entries instead of throwing.
	 */
	public final int getFrameCount(int group) {
		return group >= 0 && group < frameCounts.length ? frameCounts[group] : 0;
	}

	/**
	 * True only on the final tick of the final entry. Example: durations 3 and 2 give true at
	 * entry 1, tick 1, so a caller can act just before advance wraps to entry 0.
	 */
	public final boolean isLastFrame(int[] state) {
		return state[2] == frameCounts[state[1]] - 1 && state[0] == frameData[state[1]][(state[2] << 1) + 1] - 1;
	}

	/**
	 * Switches the state to another group, starting at entry 0 with tick 0; it does nothing when
	 * the group is already current. Callers that need a restart set state[1] to -1 first, as
	 * drawLayered and drawEffect do.
	 */
	public final void setState(int group, int index, int[] state) {
		if (group != state[1]) {
			int part;
			// An invalid group or index leaves the state untouched.
			if ((part = getFrameValue(group, index)) < 0) {
				return;
			}

			// The frame comes from entry index, while the entry index itself is reset to 0; the
			// wrap flag is cleared by writing 1.
			state[0] = 0;
			state[1] = group;
			state[2] = 0;
			state[3] = part;
			state[4] = 1;
		}
	}

	/**
	 * Draws only the references of one frame whose part id equals targetId, each with its outline
	 * and fill rectangles from the wing or corner tables and its image from
	 * images[targetId][frameIndex]. When level is 8 or more, it also draws a level icon during
	 * this slot's share of the icon cycle.
	 */
	private void drawSprite(Image[][] images, int x, int y, int transform, int part, int targetId, int frameIndex, int fillColor, int outlineColor, byte level, byte glowLevel, boolean corner, boolean showFill, boolean showAll, byte iconGroup, int iconCounter) {
		boolean pulsing = false;
		if (!corner) {
			pulsing = glowLevel >= 4;
		}

		if (pulsing) {
			// cycle the green channel up and down over 16 steps
			byte phase;
			// Example: menuStep 10 gives phase 10, so fadePhase is 2 and bits 13-15 become 5
			// (0xA000) after bits 12-15 are cleared by the 0xff0fff mask; phase 3 gives 0x6000.
			if ((phase = (byte)(MainGameCanvas.menuStep % 16)) >= 0 && phase <= 7) {
				fillColor = (fillColor & 0xff0fff) + (phase << 13);
				outlineColor = (outlineColor & 0xff0fff) + (phase << 13);
			} else {
				byte fadePhase = (byte)(phase - 8);
				fillColor = (fillColor & 0xff0fff) + (7 - fadePhase << 13);
				outlineColor = (outlineColor & 0xff0fff) + (7 - fadePhase << 13);
			}
		}

		// References to other part ids are skipped, so one call draws only the equipment piece
		// bound to the slot's sequence id.
		for(int ref = 0; ref < partRefs[part].length; ++ref) {
			int partId;
			// Low 11 bits of the reference are the part id, which ranges from 0 to 2047.
			if ((partId = partRefs[part][ref] & 2047) == targetId) {
				int partFlip = partRefs[part][ref] >> 11 & 7;
				int width = partInfo[partId] >> 18 & 127;
				int height = partInfo[partId] >> 25 & 127;
				byte offsetX = (byte)(partRefs[part][ref] >> 14);
				byte offsetY = (byte)(partRefs[part][ref] >> 22);
				short[] point = transformPoint(x, y, offsetX, offsetY, width, height, partFlip, transform);
				boolean drawFill = false;
				boolean drawOutline = false;
				// nameColor 0 or showAll draws both rectangle sets; 1 draws the outline and adds
				// the fill only when showFill is set; 2 draws only the outline; any other value
				// draws neither.
				if (!showAll && OptionsMenu.nameColor != 0) {
					if (OptionsMenu.nameColor == 1) {
						if (showFill) {
							drawFill = true;
						} else {
							drawFill = false;
						}

						drawOutline = true;
					} else if (OptionsMenu.nameColor == 2) {
						drawFill = false;
						drawOutline = true;
					}
				} else {
					drawFill = true;
					drawOutline = true;
				}

				// Corner and wing tables have 21 and 10 entries, and frameIndex selects the entry.
				byte[][][][] fillFrames;
				byte[][][][] outlineFrames;
				if (corner) {
					fillFrames = cornerFillFrames;
					outlineFrames = cornerOutlineFrames;
				} else {
					fillFrames = wingFillFrames;
					outlineFrames = wingOutlineFrames;
				}

				// An out-of-range frame index skips the rectangles but still reaches the image
				// draw below when it is not negative.
				if (frameIndex >= 0 && frameIndex <= outlineFrames.length - 1) {
					if (drawOutline) {
						// Outline rectangles go first, so the fill, when drawn, covers them where
						// they overlap.
						drawFillRects(outlineFrames[frameIndex], partId, x, y, offsetX, offsetY, width - 1, height - 1, transform, partFlip, outlineColor);
					}

					if (drawFill) {
						drawFillRects(fillFrames[frameIndex], partId, x, y, offsetX, offsetY, width - 1, height - 1, transform, partFlip, fillColor);
					}
				}

				// A negative frame index means no equipment image for this slot.
				if (frameIndex >= 0) {
					screen.drawSprite(point[0], point[1], width, height, 0, 0, images[targetId][frameIndex], point[2]);
				}

				// iconCounter / 8 % 8 rotates through 8 windows of 8 counts, so only one slot
				// shows its icon at a time; for example, counter 40 selects iconGroup 5.
				if (level >= 8 && iconCounter / 8 % 8 == iconGroup) {
					int[] iconPosition = getTransformedPosition(offsetX, offsetY, width - 1, height - 1, transform, partFlip, x, y, level);
					if (iconPosition != null) {
						screen.drawLevelIcon(iconPosition[0], iconPosition[1], level, iconCounter + ref);
					}
				}
			}
		}

	}

	/**
	 * Returns the top-left corner of a 6 by 6 level icon placed inside a part, following the
	 * part's flip and the sprite transform in the same way drawFillRects places a rectangle; it
	 * returns null when level is not positive.
	 */
	private int[] getTransformedPosition(byte offsetX, byte offsetY, int width, int height, int transform, int partFlip, int x, int y, byte level) {
		if (level <= 0) {
			return null;
		}

		// The icon sits a quarter of the way across and halfway down the unflipped part; with
		// width 19 and height 29 (the callers pass size minus one) that is 4 and 14.
		short quarterWidth = (short)(width / 4);
		short halfHeight = (short)(height / 2);
		short iconX = (short)offsetX;
		short iconY = (short)offsetY;
		// First move from the part's offset to its mirrored origin, measuring along the axis that
		// width or height covers after the flip.
		switch(partFlip) {
		case 1:
			iconY -= height;
			break;
		case 2:
			iconX -= width;
			break;
		case 3:
			iconX -= width;
			iconY -= height;
			break;
		case 5:
			iconX -= height;
			break;
		case 7:
			iconX -= height;
			// falls through
		case 6:
			iconY -= width;
			break;
		default:
			break;
		}

		// Then place the icon inside the part, mirroring the 6-pixel icon box on each flipped
		// axis; for flips 4 to 7 the quarter and half swap axes.
		switch(partFlip) {
		case 0:
			iconX += quarterWidth;
			iconY += halfHeight;
			break;
		case 1:
			iconX += quarterWidth;
			iconY += height - (halfHeight + 6);
			break;
		case 2:
			iconX += width - (quarterWidth + 6);
			iconY += halfHeight;
			break;
		case 3:
			iconX += width - (quarterWidth + 6);
			iconY += height - (halfHeight + 6);
			break;
		case 4:
			iconX += halfHeight;
			iconY += quarterWidth;
			break;
		case 5:
			iconX += height - (halfHeight + 6);
			iconY += quarterWidth;
			break;
		case 6:
			iconX += halfHeight;
			iconY += width - (quarterWidth + 6);
			break;
		case 7:
			iconX += height - (halfHeight + 6);
			iconY += width - (quarterWidth + 6);
			break;
		default:
			break;
		}

		// With transform 0 the icon is already placed in part space, so zero sizes keep
		// transformPointCopy from shifting it a second time.
		int iconWidth = 0;
		int iconHeight = 0;
		if (transform != 0) {
			iconWidth = 6;
			iconHeight = 6;
		}

		short[] point;
		short drawX = (point = transformPointCopy(x, y, iconX, iconY, iconWidth, iconHeight, partFlip, transform))[0];
		short drawY = point[1];
		// Final correction by one icon size, chosen by flip group: flips 3 and 7 move on both
		// axes, 1 and 6 on one axis, 2 and 5 on the other, and 0 and 4 not at all.
		if (partFlip != 7 && partFlip != 3) {
			if (partFlip != 6 && partFlip != 1) {
				if (partFlip == 5 || partFlip == 2) {
					switch(transform) {
					case 1:
						drawX += 6;
						break;
					case 2:
						drawX -= 6;
						break;
					case 3:
						drawX -= 6;
						break;
					case 4:
						drawY += 6;
						break;
					case 5:
						drawY += 6;
						break;
					case 6:
						drawY -= 6;
						break;
					case 7:
						drawY -= 6;
						break;
					default:
						break;
					}
				}
			} else {
				switch(transform) {
				case 1:
					drawY -= 6;
					break;
				case 2:
					drawY += 6;
					break;
				case 3:
					drawY -= 6;
					break;
				case 4:
					drawX += 6;
					break;
				case 5:
					drawX -= 6;
					break;
				case 6:
					drawX += 6;
					break;
				case 7:
					drawX -= 6;
					break;
				default:
					break;
				}
			}
		} else {
			switch(transform) {
			case 1:
				drawX += 6;
				drawY -= 6;
				break;
			case 2:
				drawX -= 6;
				drawY += 6;
				break;
			case 3:
				drawX -= 6;
				drawY -= 6;
				break;
			case 4:
				drawX += 6;
				drawY += 6;
				break;
			case 5:
				drawX -= 6;
				drawY += 6;
				break;
			case 6:
				drawX += 6;
				drawY -= 6;
				break;
			case 7:
				drawX -= 6;
				drawY -= 6;
				break;
			default:
				break;
			}
		}

		return new int[]{drawX, drawY};
	}

	/**
	 * Draws one frame from a single sheet image: each reference is cut out at its source x and y
	 * and placed with transform 0, so only the part's own flip applies.
	 */
	public final void drawFrame(int x, int y, Image image, int[] state, int transform) {
		currentFrame = (byte)state[0];
		currentGroup = state[1];
		currentIndex = state[2];
		currentPart = state[3];
		// A state with no frame yet (-1) draws frame 0.
		if (currentPart == -1) {
			currentPart = 0;
		}

		wrapped = state[4] == 0;
		int part = currentPart;

		// Example decode: partInfo (30 << 25) | (20 << 18) | (5 << 9) | 3 gives source (3, 5) and
		// a 20 by 30 part.
		for(int ref = 0; ref < partRefs[part].length; ++ref) {
			int partId = partRefs[part][ref] & 2047;
			int partFlip = partRefs[part][ref] >> 11 & 7;
			int sourceX = partInfo[partId] & 511;
			int sourceY = partInfo[partId] >> 9 & 511;
			int width = partInfo[partId] >> 18 & 127;
			int height = partInfo[partId] >> 25 & 127;
			byte offsetX = (byte)(partRefs[part][ref] >> 14);
			byte offsetY = (byte)(partRefs[part][ref] >> 22);
			short[] point = transformPoint(x, y, offsetX, offsetY, width, height, partFlip, 0);
			screen.drawSprite(point[0], point[1], width, height, sourceX, sourceY, image, point[2]);
		}

	}

	/**
	 * Draws the state's frame from per-part images with level 0, so drawParts shows no level icon
	 * for this path.
	 */
	public final void drawFrameImages(int x, int y, Image[][] images, int[] state, int transform) {
		currentFrame = (byte)state[0];
		currentGroup = state[1];
		currentIndex = state[2];
		currentPart = state[3];
		if (currentPart == -1) {
			currentPart = 0;
		}

		wrapped = state[4] == 0;
		// The field copy of the state is passed on because drawParts indexes frames directly.
		this.drawParts(images, x, y, transform, currentPart, (byte)0, 0);
	}

	/**
	 * Draws every reference of one frame from images[partId][0]. With trackPosition set and level
	 * at least 8, it remembers the last drawn part's corner and draws one level icon there.
	 */
	private void drawParts(Image[][] images, int x, int y, int transform, int part, byte level, int iconCounter) {
		short iconX = 0;
		short iconY = 0;

		for(int ref = 0; ref < partRefs[part].length; ++ref) {
			int partId = partRefs[part][ref] & 2047;
			int partFlip = partRefs[part][ref] >> 11 & 7;
			int width = partInfo[partId] >> 18 & 127;
			int height = partInfo[partId] >> 25 & 127;
			short[] point = transformPoint(x, y, (byte)(partRefs[part][ref] >> 14), (byte)(partRefs[part][ref] >> 22), width, height, partFlip, transform);
			// With specialSprites set, parts 42 and 116 get fixed pixel nudges per transform and
			// are drawn untransformed (0).
			if (specialSprites) {
				if (partId == 42 && transform != 2) {
					if (transform == 5) {
						point[0] += 10;
						point[1] -= 2;
					} else {
						point[0] += 3;
						point[1] -= 7;
					}

					point[2] = 0;
				} else if (partId == 116) {
					if (transform != 6 && transform != 5) {
						if (transform == 2) {
							point[0] -= width;
						}
					} else if (transform == 5) {
						point[0] -= 5;
					} else {
						point[1] -= height - 10;
					}

					// Part 116 is drawn twice: a copy with transform 2 one width to the right,
					// then the normal draw below with transform 0.
					screen.drawSprite(point[0] + width, point[1], width, height, 0, 0, images[partId][0], 2);
					point[2] = 0;
				}
			}

			screen.drawSprite(point[0], point[1], width, height, 0, 0, images[partId][0], point[2]);
			// Only the last qualifying part wins, because each one overwrites the saved corner.
			if (trackPosition && level >= 8) {
				iconX = point[0];
				iconY = point[1];
			}
		}

		// A stored 0 means no position was saved, so a part exactly at an edge of 0 also shows no
		// icon; the icon appears only in window 0 of the icon cycle.
		if (iconX > 0 && iconY > 0 && iconCounter / 8 % 8 == 0) {
			screen.drawLevelIcon(iconX, iconY, level, iconCounter);
		}

	}

	/**
	 * Draws one character frame part by part and, where enabled, the equipment that covers each
	 * part. The equipment is drawn through equipDrawer, restarted each time through stateBuffer at
	 * the body's group and entry.
	 */
	public final void drawLayered(int x, int y, Image[][][] images, int[] state, int transform, SpriteDrawer equipDrawer, byte style, byte direction, int[] equipIds, byte[] equipLevels, byte[] equipGlows, int fillColor, int outlineColor, byte altParts, boolean ownCharacter, boolean showAll, boolean hideParts, byte iconIndex, int iconCounter) {
		currentFrame = (byte)state[0];
		currentGroup = state[1];
		currentIndex = state[2];
		currentPart = state[3];
		if (currentPart == -1) {
			currentPart = 0;
		}

		wrapped = state[4] == 0;
		int part = currentPart;
		boolean inRange = true;
		// The distance test runs first, so the shared counter increases only for characters within
		// 180; the eleventh such character gets inRange false until that counter is reset.
		if (OptionsMenu.equipDisplay == 1 && !ownCharacter) {
			// only a limited number of nearby characters show their equipment
			if (180 >= GameScreen.distance(screen.playerData.posX - screen.playerData.cameraX, x, screen.playerData.posY - screen.playerData.cameraY, y) && ++GameScreen.equipShownCount <= 10) {
				inRange = true;
			} else {
				inRange = false;
			}
		}

		// style 0 uses the normal slot-to-part table; any other value uses the alternate one.
		short[][] partIds = style == 0 ? partIdsNormal : partIdsAlt;

		for(int ref = 0; ref < partRefs[part].length; ++ref) {
			int partId = partRefs[part][ref] & 2047;
			// Parts listed in slots 5, 6 or 12 of the chosen table are skipped entirely: no
			// rectangles, image or equipment.
			if (hideParts) {
				boolean visible = true;
				byte[] hiddenGroups = new byte[]{5, 6, 12};
				for(int hidden = 0; hidden < hiddenGroups.length; ++hidden) {
					for(int entry = 0; entry < partIds[hiddenGroups[hidden]].length; ++entry) {
						if (partIds[hiddenGroups[hidden]][entry] == partId) {
							visible = false;
							break;
						}
					}
				}

				if (!visible) {
					continue;
				}
			}

			int partFlip = partRefs[part][ref] >> 11 & 7;
			int imageId = partId;
			// Alternate parts swap only the image and its size; overlay rectangles and equipment
			// matching still use the original partId.
			if (altParts > 0) {
				switch(partId) {
				case 5:
					imageId = 56;
					break;
				case 8:
					imageId = 57;
					break;
				case 26:
					imageId = 58;
					break;
				case 29:
					imageId = 59;
					break;
				case 60:
					imageId = 61;
					break;
				case 66:
					imageId = 67;
				}
			}

			// The size comes from the image actually drawn, so swapped parts are placed by their
			// own dimensions.
			int width = partInfo[imageId] >> 18 & 127;
			int height = partInfo[imageId] >> 25 & 127;
			byte offsetX = (byte)(partRefs[part][ref] >> 14);
			byte offsetY = (byte)(partRefs[part][ref] >> 22);
			short[] point = transformPoint(x, y, offsetX, offsetY, width, height, partFlip, transform);
			// Overlay visibility follows the same nameColor rules as drawSprite, with ownCharacter
			// deciding the fill; loadRotationFrames must have run, or indexing the null table
			// throws.
			if (hasOverlay) {
				boolean drawFill = false;
				boolean drawOutline = false;
				if (!showAll && OptionsMenu.nameColor != 0) {
					if (OptionsMenu.nameColor == 1) {
						if (ownCharacter) {
							drawFill = true;
						} else {
							drawFill = false;
						}

						drawOutline = true;
					} else if (OptionsMenu.nameColor == 2) {
						drawFill = false;
						drawOutline = true;
					}
				} else {
					drawFill = true;
					drawOutline = true;
				}

				// For style 1, directions 0 and 3 swap their rotation sets; directions 1 and 2
				// keep their own.
				byte frameSet = direction;
				if (direction == 0 && style == 1) {
					frameSet = 3;
				} else if (direction == 3 && style == 1) {
					frameSet = 0;
				}

				// The outline is drawn before the fill, and both before the body image, so the
				// image covers them where it overlaps.
				if (drawOutline) {
					drawFillRects(rotationOutlineFrames[frameSet], partId, x, y, offsetX, offsetY, width - 1, height - 1, transform, partFlip, outlineColor);
				}

				if (drawFill) {
					drawFillRects(rotationFillFrames[frameSet], partId, x, y, offsetX, offsetY, width - 1, height - 1, transform, partFlip, fillColor);
				}
			}

			// The image set uses the same 0 and 3 swap as the overlay frame set.
			byte imageSet = direction;
			if (direction == 0 && style == 1) {
				imageSet = 3;
			} else if (direction == 3 && style == 1) {
				imageSet = 0;
			}

			screen.drawSprite(point[0], point[1], width, height, 0, 0, images[imageSet][imageId][0], point[2]);
			boolean showEquip = false;
			// Equipment always shows with showAll or equipDisplay 0; with 1 it shows for the own
			// character or in-range others; other values hide it.
			if (showAll || OptionsMenu.equipDisplay == 0) {
				showEquip = true;
			} else if (OptionsMenu.equipDisplay == 1 && ownCharacter) {
				showEquip = true;
			} else if (OptionsMenu.equipDisplay == 1 && !ownCharacter && inRange) {
				showEquip = true;
			}

			if (showEquip) {
				// Each of the 15 slots is checked for every body part, so one part can receive
				// several equipment pieces.
				for(int slot = 0; slot < partIds.length; ++slot) {
					short sequenceId = indexSequence[slot];
					int group = -1;

					// Finds which group lists the slot and makes the equipment index the group
					// position plus 1; the tables cover slots 0 to 14, so for example slot 6 maps
					// to equipIds[2].
					for(int groupIndex = 0; groupIndex < groupIndices.length; ++groupIndex) {
						for(int entry = 0; entry < groupIndices[groupIndex].length; ++entry) {
							if (groupIndices[groupIndex][entry] == sequenceId) {
								group = groupIndex + 1;
								break;
							}
						}

						if (group != -1) {
							break;
						}
					}

					byte equipSlot;
					// A missing group or an equipment id of 0 or less means nothing is equipped in
					// that position.
					if ((equipSlot = (byte)group) < 0 || equipIds[equipSlot] <= 0) {
						continue;
					}

					for(int entry = 0; entry < partIds[slot].length; ++entry) {
						if (partIds[slot][entry] == partId) {
							// Setting the group to -1 makes setState restart equipDrawer at the
							// body's group instead of keeping an older state.
							stateBuffer[1] = -1;
							equipDrawer.setState(state[1], state[2], stateBuffer);
							// Equipment ids pack a color row as thousands and a frame as the
							// remainder; 2003 gives color row 1 and frame 3.
							int colorIndex = equipIds[equipSlot] / 1000 - 1;
							int equipFill = fillColor;
							int equipOutline = outlineColor;
							// Colors are replaced only when a color table exists and the frame is
							// non-zero; otherwise the body's colors carry over.
							if (offsetTable != null && equipIds[equipSlot] % 1000 > 0) {
								equipFill = offsetTable[colorIndex][0];
								equipOutline = offsetTable[colorIndex][1];
							}

							boolean cornerFrames = false;
							int equipFrame = equipIds[equipSlot] % 1000;
							Image[][] equipImages = screen.equipSprites;
							// Frames above 10 are reduced by 10 and switch to the corner tables
							// with equipImages set to null.
							if (equipFrame > 10) {
								equipImages = null;
								equipFrame -= 10;
								cornerFrames = true;
							}

							if (equipImages != null) {
								// The level is taken modulo 100, so 112 becomes 12; null level or
								// glow arrays mean 0.
								byte level = equipLevels == null ? (byte)0 : (byte)(equipLevels[equipSlot] % 100);
								byte glowLevel = equipGlows == null ? (byte)0 : equipGlows[equipSlot];
								equipDrawer.currentFrame = (byte)stateBuffer[0];
								equipDrawer.currentGroup = stateBuffer[1];
								equipDrawer.currentIndex = stateBuffer[2];
								equipDrawer.currentPart = stateBuffer[3];
								if (equipDrawer.currentPart == -1) {
									equipDrawer.currentPart = 0;
								}

								equipDrawer.wrapped = stateBuffer[4] == 0;
								equipDrawer.drawSprite(equipImages, x, y, transform, equipDrawer.currentPart, sequenceId, equipFrame - 1, equipFill, equipOutline, level, glowLevel, cornerFrames, ownCharacter, showAll, equipSlot, iconCounter);
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Fills each rectangle stored for partId in the given table with one color, positioned inside
	 * the part by its flip and then across the sprite by the transform. A null table, an
	 * out-of-range partId or a null entry draws nothing.
	 */
	private void drawFillRects(byte[][][] frames, int partId, int x, int y, int offsetX, int offsetY, int width, int height, int transform, int partFlip, int color) {
		if (frames != null) {
			// partId doubles as the index of the part entry inside one loaded file.
			if (partId < 0 || partId > frames.length - 1) {
				return;
			}

			if (frames[partId] != null) {
				byte rectCount = (byte)frames[partId].length;

				for(byte rect = 0; rect < rectCount; ++rect) {
					short rectX = (short)frames[partId][rect][0];
					short rectY = (short)frames[partId][rect][1];
					short rectWidth = (short)frames[partId][rect][2];
					short rectHeight = (short)frames[partId][rect][3];
					short left = (short)offsetX;
					short top = (short)offsetY;
					// Moves from the part offset to its flipped origin, exactly like
					// getTransformedPosition.
					switch(partFlip) {
					case 1:
						top -= height;
						break;
					case 2:
						left -= width;
						break;
					case 3:
						left -= width;
						top -= height;
						break;
					case 5:
						left -= height;
						break;
					case 7:
						left -= height;
						// falls through
					case 6:
						top -= width;
						break;
					default:
						break;
					}

					// Places the rectangle inside the part, mirroring on flipped axes. Example for
					// flip 2 with offsetX 10, width 19, rectX 3 and width 4: left becomes 10 - 19
					// + 19 - 7 = 3.
					switch(partFlip) {
					case 0:
						left += rectX;
						top += rectY;
						break;
					case 1:
						left += rectX;
						top += height - (rectY + rectHeight);
						break;
					case 2:
						left += width - (rectX + rectWidth);
						top += rectY;
						break;
					case 3:
						left += width - (rectX + rectWidth);
						top += height - (rectY + rectHeight);
						break;
					case 4:
						left += rectY;
						top += rectX;
						break;
					case 5:
						left += height - (rectY + rectHeight);
						top += rectX;
						break;
					case 6:
						left += rectY;
						top += width - (rectX + rectWidth);
						break;
					case 7:
						left += height - (rectY + rectHeight);
						top += width - (rectX + rectWidth);
						break;
					default:
						break;
					}

					// With transform 0 the rectangle is already in sprite space, so zero sizes
					// keep transformPointCopy from shifting it again.
					short sizeX = 0;
					short sizeY = 0;
					if (transform != 0) {
						sizeX = rectWidth;
						sizeY = rectHeight;
					}

					short[] point;
					short drawX = (point = transformPointCopy(x, y, left, top, sizeX, sizeY, partFlip, transform))[0];
					short drawY = point[1];
					short drawWidth = (short)frames[partId][rect][2];
					short drawHeight = (short)frames[partId][rect][3];
					switch(point[2]) {
					case 4:
					case 5:
					case 6:
					case 7:
						// rotated by 90 degrees: swap the sides
						short swap = drawWidth;
						drawWidth = drawHeight;
						drawHeight = swap;
						break;
					default:
						break;
					}

					// Corrects the transformed corner by one rectangle size, chosen by flip group
					// as in getTransformedPosition but with the rectangle's own, possibly swapped,
					// sides.
					if (partFlip != 7 && partFlip != 3) {
						if (partFlip != 6 && partFlip != 1) {
							if (partFlip == 5 || partFlip == 2) {
								switch(transform) {
								case 1:
									drawX += drawWidth;
									break;
								case 2:
									drawX -= drawWidth;
									break;
								case 3:
									drawX -= drawWidth;
									break;
								case 4:
									drawY += drawHeight;
									break;
								case 5:
									drawY += drawHeight;
									break;
								case 6:
									drawY -= drawHeight;
									break;
								case 7:
									drawY -= drawHeight;
									break;
								default:
									break;
								}
							}
						} else {
							switch(transform) {
							case 1:
								drawY -= drawHeight;
								break;
							case 2:
								drawY += drawHeight;
								break;
							case 3:
								drawY -= drawHeight;
								break;
							case 4:
								drawX += drawWidth;
								break;
							case 5:
								drawX -= drawWidth;
								break;
							case 6:
								drawX += drawWidth;
								break;
							case 7:
								drawX -= drawWidth;
								break;
							default:
								break;
							}
						}
					} else {
						switch(transform) {
						case 1:
							drawX += drawWidth;
							drawY -= drawHeight;
							break;
						case 2:
							drawX -= drawWidth;
							drawY += drawHeight;
							break;
						case 3:
							drawX -= drawWidth;
							drawY -= drawHeight;
							break;
						case 4:
							drawX += drawWidth;
							drawY += drawHeight;
							break;
						case 5:
							drawX -= drawWidth;
							drawY += drawHeight;
							break;
						case 6:
							drawX += drawWidth;
							drawY -= drawHeight;
							break;
						case 7:
							drawX -= drawWidth;
							drawY -= drawHeight;
							break;
						default:
							break;
						}
					}

					// This changes the canvas's current color, which stays set after the call.
					screen.graphics.setColor(color);
					screen.graphics.fillRect(drawX, drawY, drawWidth, drawHeight);
				}
			}
		}

	}

	/**
	 * Draws the weapon attached at the frame's anchor, then an optional skill overlay there. It
	 * does nothing when the file had no anchors or the anchor offset is (0, 0).
	 */
	public final void drawEffect(byte level, byte effectType, Image[][] images, int x, int y, int weaponGroup, byte transform, byte direction, int[] state, int iconCounter) {
		if (hasAnchorPoints) {
			byte anchorOffsetX = anchorPoints[state[3]][0];
			byte anchorOffsetY = anchorPoints[state[3]][1];
			byte anchorFlip = anchorPoints[state[3]][2];
			// The anchor lookup uses state[3], so the state must hold a valid frame index, not -1.
			if (anchorOffsetX != 0 || anchorOffsetY != 0) {
				// Only the combined orientation in point[2] is taken from this call; the weapon
				// position is computed separately below.
				short[] point = transformPoint(x, y, anchorOffsetX, anchorOffsetY, anchorWidth, anchorHeight, anchorFlip, transform);
				int[] weaponState;
				(weaponState = new int[5])[1] = -1;
				// A fresh state with group -1 makes setState start the weapon group at its first
				// entry.
				screen.weaponData.setState(weaponGroup, 0, weaponState);
				// Facing direction 3 mirrors the anchor around x with a 13-pixel correction; with
				// x 100 and anchor 20 that gives 93 instead of 120.
				int weaponX = direction != 3 ? x + anchorOffsetX : x - anchorOffsetX + 13;
				int weaponY = y + anchorOffsetY;
				SpriteDrawer weapon = screen.weaponData;
				weapon.currentFrame = (byte)weaponState[0];
				weapon.currentGroup = weaponState[1];
				weapon.currentIndex = weaponState[2];
				weapon.currentPart = weaponState[3];
				if (weapon.currentPart == -1) {
					weapon.currentPart = 0;
				}

				weapon.wrapped = weaponState[4] == 0;
				weapon.drawParts(images, weaponX, weaponY, point[2], weapon.currentPart, level, iconCounter);
				// Effect types 3 to 9 each draw the skill overlay with a different state array
				// held by the screen; other types draw only the weapon.
				if (effectType == 3) {
					screen.skillData.drawFrameImages(weaponX, weaponY, screen.skillSprites, screen.buffTimes, point[2]);
				} else if (effectType == 4) {
					screen.skillData.drawFrameImages(weaponX, weaponY, screen.skillSprites, screen.buffValues, point[2]);
				} else if (effectType == 5) {
					screen.skillData.drawFrameImages(weaponX, weaponY, screen.skillSprites, screen.nameIds, point[2]);
				} else if (effectType == 6) {
					screen.skillData.drawFrameImages(weaponX, weaponY, screen.skillSprites, screen.ratioTable, point[2]);
				} else if (effectType == 7) {
					screen.skillData.drawFrameImages(weaponX, weaponY, screen.skillSprites, screen.levelMods, point[2]);
				} else if (effectType == 8) {
					screen.skillData.drawFrameImages(weaponX, weaponY, screen.skillSprites, screen.spawnTable, point[2]);
				} else if (effectType == 9) {
					screen.skillData.drawFrameImages(weaponX, weaponY, screen.skillSprites, screen.eventTable, point[2]);
				}

			}
		}
	}

	/**
	 * Returns {x, y, orientation}: the offset mirrored or swapped by the sprite transform, then
	 * the top-left corner adjusted for the part's combined orientation. Example with offsets[0] =
	 * -10 and offsets[2] = 30: transform 2 turns offsetX 5 into 20 - 5 = 15.
	 */
	private short[] transformPoint(int x, int y, int offsetX, int offsetY, int width, int height, int partFlip, int transform) {
		short[] result = new short[3];
		byte combined;
		// Transforms 1 to 3 reflect y, x or both against the sums of offset pairs; 4 to 7 also
		// swap the axes.
		switch(transform) {
		case 0:
			x += offsetX;
			y += offsetY;
			break;
		case 1:
			x += offsetX;
			y += offsets[3] + offsets[1] - offsetY;
			break;
		case 2:
			x += offsets[2] + offsets[0] - offsetX;
			y += offsetY;
			break;
		case 3:
			x += offsets[2] + offsets[0] - offsetX;
			y += offsets[3] + offsets[1] - offsetY;
			break;
		case 4:
			x += offsetY;
			y += offsetX;
			break;
		case 5:
			x += offsets[3] + offsets[1] - offsetY;
			y += offsetX;
			break;
		case 6:
			x += offsetY;
			y += offsets[2] + offsets[0] - offsetX;
			break;
		case 7:
			x += offsets[3] + offsets[1] - offsetY;
			y += offsets[2] + offsets[0] - offsetX;
		}

		// transformTable composes the part flip (row) with the transform (column); for example
		// flip 1 with transform 2 gives 3. Orientations 5 to 7 measure x with height and y with
		// width, since those parts are turned.
		switch(combined = transformTable[partFlip][transform]) {
		case 1:
			y -= height;
			break;
		case 2:
			x -= width;
			break;
		case 3:
			x -= width;
			y -= height;
			break;
		case 4:
		default:
			break;
		case 5:
			x -= height;
			break;
		case 6:
			y -= width;
			break;
		case 7:
			x -= height;
			y -= width;
		}

		// Coordinates are narrowed to 16 bits here, so values outside the short range wrap.
		result[0] = (short)x;
		result[1] = (short)y;
		result[2] = combined;
		return result;
	}

	/**
	 * Performs the same computation as transformPoint; the rectangle and icon placement paths call
	 * this one.
	 */
	private short[] transformPointCopy(int x, int y, int offsetX, int offsetY, int width, int height, int partFlip, int transform) {
		short[] result = new short[3];
		byte combined;
		switch(transform) {
		case 0:
			x += offsetX;
			y += offsetY;
			break;
		case 1:
			x += offsetX;
			y += offsets[3] + offsets[1] - offsetY;
			break;
		case 2:
			x += offsets[2] + offsets[0] - offsetX;
			y += offsetY;
			break;
		case 3:
			x += offsets[2] + offsets[0] - offsetX;
			y += offsets[3] + offsets[1] - offsetY;
			break;
		case 4:
			x += offsetY;
			y += offsetX;
			break;
		case 5:
			x += offsets[3] + offsets[1] - offsetY;
			y += offsetX;
			break;
		case 6:
			x += offsetY;
			y += offsets[2] + offsets[0] - offsetX;
			break;
		case 7:
			x += offsets[3] + offsets[1] - offsetY;
			y += offsets[2] + offsets[0] - offsetX;
		}

		switch(combined = transformTable[partFlip][transform]) {
		case 1:
			y -= height;
			break;
		case 2:
			x -= width;
			break;
		case 3:
			x -= width;
			y -= height;
			break;
		case 4:
		default:
			break;
		case 5:
			x -= height;
			break;
		case 6:
			y -= width;
			break;
		case 7:
			x -= height;
			y -= width;
		}

		result[0] = (short)x;
		result[1] = (short)y;
		result[2] = combined;
		return result;
	}

	/**
	 * Each row lists the slots sharing one equipment id; row i is read through equipIds[i + 1].
	 */
	private static short[][] groupIndices = new short[][]{{2, 3, 10}, {6, 12}, {0, 1, 9}, {7, 8}, {13, 14}, {4, 5, 11}};
	/**
	 * An identity map from slot to sequence id; drawSprite matches parts by the resulting id.
	 */
	private static short[] indexSequence = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
	/**
	 * For each of the 15 slots, the body part ids that slot's equipment attaches to, for style 0;
	 * slots 5, 6 and 12 also drive hideParts.
	 */
	private static short[][] partIdsNormal = new short[][]{{5}, {8}, {6, 73}, {9}, {7, 11, 13, 14, 15, 16}, {10, 12, 17, 18, 19, 20},
			{11, 13, 14, 15, 16}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {60}, {6, 73}, {7, 11, 62, 63, 64, 65},
			{7, 11, 62, 63, 64, 65}, {42, 43, 44, 45, 46, 47}, {42, 43, 44, 45, 46, 47}};
	/**
	 * The style-other-than-0 counterpart of partIdsNormal, with the same 15 slots in the same
	 * order.
	 */
	private static short[][] partIdsAlt = new short[][]{{26}, {29}, {27, 72}, {30}, {28, 32, 34, 35, 36, 37}, {31, 33, 38, 39, 40, 41},
			{32, 34, 35, 36, 37}, {21, 22, 23, 24, 25}, {21, 22, 23, 24, 25}, {66}, {27, 72},
			{28, 68, 69, 34, 35, 36, 70, 71}, {28, 68, 69, 34, 35, 36, 70, 71}, {48, 49, 50, 51, 52, 53},
			{48, 49, 50, 51, 52, 53}};
	/**
	 * Per group, pairs of (frame index, duration in ticks), twice as long as the group's entry
	 * count.
	 */
	private short[][] frameData;
	/**
	 * Entry count per group, used to wrap the index in advance and to check ranges.
	 */
	private byte[] frameCounts;
	// each entry: bits 0-10 part id, 11-13 flip, 14-21 x offset, 22+ y offset
	private int[][] partRefs;
	// each entry: bits 0-8 source x, 9-17 source y, 18-24 width, 25-31 height
	private int[] partInfo;
	/**
	 * Four signed bytes read by loadData; transformPoint mirrors offsets against offsets[0] +
	 * offsets[2] and offsets[1] + offsets[3].
	 */
	byte[] offsets;
	/**
	 * Four bytes per frame, read straight after each frame's part references.
	 */
	byte[][] partBounds;
	/**
	 * This field and the four below are scratch copies of the last state drawn or advanced,
	 * overwritten on each call; the caller's state array is what persists.
	 */
	private byte currentFrame;
	private int currentGroup;
	private int currentIndex;
	private int currentPart;
	private boolean wrapped;
	/**
	 * Set by loadData from the file's flag byte; drawEffect draws nothing while it is false.
	 */
	private boolean hasAnchorPoints;
	/**
	 * Per frame: x offset, y offset and flip of the weapon anchor.
	 */
	private byte[][] anchorPoints;
	/**
	 * Static tables are shared by every instance, so a load through any drawer serves all of them.
	 */
	private static byte[][][][] rotationFillFrames;
	private static byte[][][][] rotationOutlineFrames;
	public boolean hasOverlay;
	private static byte[][][][] wingFillFrames;
	private static byte[][][][] wingOutlineFrames;
	/**
	 * Rows of {fill color, outline color}, indexed by the thousands of an equipment id minus one;
	 * when null, equipment keeps the body colors.
	 */
	static int[][] offsetTable;
	private static byte[][][][] cornerFillFrames;
	private static byte[][][][] cornerOutlineFrames;
	private boolean trackPosition;
	/**
	 * The fixed anchor size given to transformPoint in drawEffect.
	 */
	private static byte anchorWidth = 40;
	private static byte anchorHeight = 40;
	// combined orientation of a part flip (row) and a sprite transform (column)
	private static byte[][] transformTable = new byte[][]{{0, 1, 2, 3, 4, 5, 6, 7}, {1, 0, 3, 2, 5, 4, 7, 6}, {2, 3, 0, 1, 6, 7, 4, 5},
			{3, 2, 1, 0, 7, 6, 5, 4}, {4, 6, 5, 7, 0, 2, 1, 3}, {5, 7, 4, 6, 1, 3, 0, 2}, {6, 4, 7, 5, 2, 0, 3, 1},
			{7, 5, 6, 4, 3, 1, 2, 0}};
	/**
	 * Receives every draw call and supplies the graphics, player data and the other drawers used
	 * by drawEffect.
	 */
	private MainGameCanvas screen;
	/**
	 * Turns on the fixed position nudges for parts 42 and 116 in drawParts.
	 */
	public boolean specialSprites;

}
