import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	public static Thread gameThread;
	public static Graphics screenGraphics;
	public static int frameCounter;
	public static int timer;
	public static int currentLevel;
	public static int[] evidenceStates;
	public static int[] levelOffsets;
	public static byte[] compressedData;
	public static int dataPos;
	public static byte[] levelData;
	public static FontRenderer[] layers = new FontRenderer[2];
	public static int clipX;
	public static int bufferWidth;
	public static boolean needsRedraw;
	public static byte[] bottomImage;
	public static int cameraX2;
	public static int cameraY2;
	public static int clipWidthSave;
	public static int colorSave;
	public static int drawCount = 0;
	public static byte[] charBuffer = new byte[14];
	public static byte[][] debugData = new byte[14][];
	public static boolean[] debugEnabled = new boolean[14];
	public static String[] debugText = new String[14];
	public static Graphics backBufferGraphics;
	public static int cursorX;
	public static int cursorY;
	public static int rowCount;
	public static int stepIndex;
	public static int cursorX2;
	public static Graphics activeGraphics;
	public static byte[] saveBuffer2;
	public static int panelLeft;
	public static int panelTop;
	public static int panelRight;
	public static int panelBottom;
	public static int transitionState;
	public static int outputHandle;
	public static boolean active;
	public static boolean hasSave;
	public static boolean vibrateOn;
	public static int cellCount;
	public static short[] flagBytes;
	public static int dialogIndex;
	public static short[] itemValues;
	public static int keyState;
	public static int cameraX;
	public static int cameraY;
	public static boolean allowOverride;
	public static short[] actorIds;
	public static int baseY;
	public static int offsetX;
	public static int offsetY;
	public static int animLimit;
	public static int animPeriod;
	public static int currentSlot;
	public static int previousSlot;
	public static int[][] menuMatrix;
	public static int[] clipRect;
	public static int mapRow;
	public static int mapColumn;
	public static FontRenderer[] effectSprites;
	public static FontRenderer[] fontFaces;
	public static short[] eventCounters;
	public static int bonusTimer;
	public static boolean bonusActive;
	public static short lastDamage;
	public static short[][] animTable;
	public static short[][] frameTable;
	public static int animFrame;
	public static int blinkFrame;
	public static int[] dirtyFlags;
	public static short[] cellIds;
	public static int inputMask;
	public static int selectedItem;
	public static int scoreCount;
	public static int hoverEntry;
	public static int fadeStep;
	public static int[][] changeMarks;
	public static short[] altCommandTable;
	public static short[][] jumpTargetsA;
	public static short[] commandTable;
	public static short[][] eventTable;
	public static int[][] dirtyRegionsA;
	public static int[][] dirtyRegionsB;
	public static short[] commandQueue;
	public static short indexCursor;
	public static short indexLimit;
	public static boolean confirmPending;
	public static int hoverMask;
	public static int waitStartFrame;
	public static int layoutMode;
	public static int anchorX;
	public static int anchorY;
	public static int recordIndex;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int probeWidth;
	public static int probeHeight;
	public static short[] actorSlots;
	public static short lockedSlot;
	public static short[] actorStates;
	public static short[][] tileStates;
	public static short[] itemRecords;
	public static short[] entryRecords;
	public static short[] flagData;
	public static short[][] itemTable;
	public static short[] layerHeaders;
	public static short[][] cellTable;
	public static short[][] cellData;
	public static byte progressFlags;
	public static boolean confirmQuit;
	public static short[] cellSnapshot;
	public static short[] cellRows;
	public static int currentRow;
	public static short[][] frameMap;
	public static byte[] visitFlags;

	/**
	 * The read order must match the layout of resource 67.
	 */
	private static void loadAnimTables()
	{
		byte[] archive = loadResource(67);
		DataInputStream stream;
		animTable = readShortTable(stream = new DataInputStream(new ByteArrayInputStream(archive)), 3);
		frameTable = readShortTable(stream, 8);
		cellSnapshot = readShortArray(stream, 13);
		frameMap = readShortTable(stream, 4);
		cellIds = readShortArray(stream, 2);
	}

	private static void loadSceneMaps()
	{
		byte[] archive = loadResource(73);
		DataInputStream stream;
		itemTable = readShortTable(stream = new DataInputStream(new ByteArrayInputStream(archive)), 4);
		mapRow = 0;
		mapColumn = 0;
	}

	private static void initActorLayer(int frame, int alpha, int mode)
	{
		setEffect(0, 1, frame, 0, 0, 128, alpha, 0, mode);
		setEffect(1, 1, frame, 0, 128, 128, -17, 0, mode);
		// -1 marks every actor id slot as empty.
		for (int idx = 0; idx < actorIds.length; idx++)
		{
			actorIds[idx] = -1;
		}

		setSpriteFrame(layers[0], 0);
		clearBytes(layers[0].currentPage);
	}

	private static void resetScreen(int frame)
	{
		setEffect(0, 1, frame, 0, 0, 128, 0, 0, 0);
		setEffect(1, 1, frame, 0, 128, 128, 0, 0, 0);
		setSpriteFrame(layers[0], 4);
		clearBytes(layers[0].currentPage);
	}

	/**
	 * The low byte of field 2 is read before consumeAction and written back after it; any high
	 * byte is dropped. Types 3 and 4 also consume action 5.
	 */
	private static void setCellType(int cell, int type)
	{
		setCellFlag(cell, 2);
		int old = cellTable[(cell & -65536) >> 16][(cell & '\uffff') + 2] & 0xFF;
		if (type == 4 || type == 3)
		{
			consumeAction(5);
		}

		cellTable[(cell & -65536) >> 16][(cell & '\uffff') + 2] = (short)old;
		cellTable[(cell & -65536) >> 16][(cell & '\uffff') + 3] = (short)type;
	}

	/**
	 * Item records are 7 shorts. Only the low byte of field 0 is replaced and the high byte is
	 * kept. Returns true only on a change.
	 */
	private static boolean setItemRecord(int item, int value)
	{
		int base = item * 7;
		if ((itemRecords[base + 0] & 0xFF) != value)
		{
			itemRecords[base + 0] &= -256;
			itemRecords[base + 0] |= value;
			return true;
		}
		return false;
	}

	private static boolean setTrackValue(int track, int value)
	{
		// The change test compares the whole previous short, high byte included, with the new
		// low-byte value.
		short old = flagData[track + 0];
		flagData[track + 0] &= -256;
		flagData[track + 0] |= value;
		if (old != value)
		{
			return true;
		}
		return false;
	}

	private static void setCellFlag(int cell, int flag)
	{
		cellTable[(cell & -65536) >> 16][(cell & '\uffff') + 0] = (short)flag;
	}

	/**
	 * Entry records are 10 shorts with the kind in the low byte of field 0. Kinds 4, 16 and 64
	 * additionally record a row state. Nothing happens when the kind is unchanged.
	 */
	private static boolean setEntryKind(int entry, int kind)
	{
		int base = entry * 10;
		if ((entryRecords[base + 0] & 0xFF) != kind)
		{
			int kindValue = kind & 255;
			entryRecords[base + 0] &= -256;
			entryRecords[base + 0] |= kindValue;
			writeSlotStatsA(currentSlot);
			GameEngine.playSound(174);
			if (kindValue == 4)
			{
				saveRowState(11778, getDisplayId(entry), 2);
				if (hasSave && !allowOverride)
				{
					initSlot(effectSprites[2], 0, 2, 8, 7, 0, 1, false, false, -1, -1, 0);
				}
			}
			else
			{
				int soundCode;
				if (kindValue == 16)
				{
					soundCode = 11786;
					saveRowState(soundCode, getDisplayId(entry), 2);
				}
				else if (kindValue == 64)
				{
					tallyPairA(entry);
					soundCode = 11776;
					saveRowState(soundCode, getDisplayId(entry), 2);
				}
			}

			int tileId = packTileId(1, kindValue, entry);
			applyEvents(dirtyRegionsA, tileId, -1);
			applyEvents(changeMarks, tileId, -1);
			return true;
		}
		return false;
	}

	/**
	 * The page is the bits above 8 and the index is the low 8 bits. Each tile is 2 shorts: state
	 * in the low byte, then a value. Only indexes above 4 get sound or row handling.
	 */
	private static void setTileState(int tile, int state)
	{
		int page = tile >> 8;
		int index;
		int offset = (index = tile & 255) * 2 + 0;
		if ((tileStates[page][offset] & 0xFF) != state)
		{
			tileStates[page][offset] &= -256;
			tileStates[page][offset] |= state;
			int tileId = packTileId(2, state, tile);
			applyEvents(dirtyRegionsA, tileId, -1);
			applyEvents(changeMarks, tileId, -1);
			int pageBase = page << 8;
			if (index > 4)
			{
				int soundCode;
				short value;
				int count;
				if (state == 1)
				{
					tallyPairB(tile);
					if (pageBase == 256)
					{
						GameEngine.playSound(175);
						saveRowState(11781, tileStates[page][index * 2 + 1], 6);
						if (hasSave && !allowOverride && !isItemVisible(7, 11))
						{
							initSlot(effectSprites[2], 0, 80, 6, 6, 0, 1, false, false, -1, -1, 0);
							return;
						}
						return;
					}

					// pageBase is page × 256, so these are pages 2, 0 and 10 to 14. State 1 on
					// them only updates regions.
					if (pageBase == 512 || pageBase == 0 || pageBase == 2560 || pageBase == 2816 || pageBase == 3072 || pageBase == 3328 || pageBase == 3584)
					{
						return;
					}

					GameEngine.playSound(175);
					soundCode = 11779;
					value = tileStates[page][index * 2 + 1];
					count = 2;
				}
				else
				{
					// State 2 has an effect only on page 1.
					if (state != 2 || pageBase != 256)
					{
						return;
					}

					writeSlotStatsB(currentSlot);
					soundCode = 11785;
					value = tileStates[page][index * 2 + 1];
					count = 6;
				}

				saveRowState(soundCode, value, count);
			}
		}
	}

	private static void markCellPair(int first, int second)
	{
		setCellFlag(first, 1);
		setCellFlag(second, 2);
	}

	private static void setGridFlag(int cell, int flag)
	{
		int value = flag & 0xFF;
		cellData[cell >> 16][(cell & '\uffff') + 1] &= -256;
		cellData[cell >> 16][(cell & '\uffff') + 1] |= value;
	}

	private static void setGridPair(int first, int second)
	{
		setGridFlag(first, 0);
		setGridFlag(second, 1);
	}

	/**
	 * Finds the selectable cell under the anchor. Selectable means flag low byte 1 and a flag bit
	 * shared with hoverMask. Side effects run only when the hovered entry changes.
	 */
	private static void updateHover(int target)
	{
		if (cellData == null)
		{
			return;
		}

		if (allowOverride)
		{
			return;
		}

		int previousHover = hoverEntry;
		hoverEntry = 0xffffffff;
		int from = target;
		int to = target;
		if (target == -1)
		{
			// With target -1, every layer is scanned from the last down to 0, so higher layers
			// win. layerHeaders holds two shorts per layer.
			from = layerHeaders.length / 2 - 1;
			to = 0;
		}

		int spriteType;
		// Sprite frames 1 and 3 move the probe point 12 pixels lower.
		int hoverOffset = (spriteType = getSlotFrame(actorSlots[0])) != 3 && spriteType != 1 ? 0 : 12;
		for (int i = from; i >= to && hoverEntry == -1; i--)
		{
			if (cellData[i] != null)
			{
				int baseX = anchorX + (computeItemX(i) - computeItemX(0));
				int count = cellData[i].length / 10;
				for (int j = 0; j < count; j++)
				{
					// Entries pack the layer in the high 16 bits and the record offset (j × 10) in
					// the low 16.
					int entry = i << 16 | j * 10 & '\uffff';
					boolean hit;
					short flags;
					int isSelectable;
					// A zero-size probe is a point test. Otherwise the probe rectangle is centred
					// horizontally on baseX.
					if ((hit = probeWidth == 0 && probeHeight == 0 ? pointInRect(baseX, anchorY + hoverOffset, cellData[entry >> 16][(entry & '\uffff') + 2], cellData[entry >> 16][(entry & '\uffff') + 3], cellData[entry >> 16][(entry & '\uffff') + 4], cellData[entry >> 16][(entry & '\uffff') + 5]) : rectsOverlap(baseX - (probeWidth >> 1), anchorY, probeWidth, probeHeight, cellData[entry >> 16][(entry & '\uffff') + 2], cellData[entry >> 16][(entry & '\uffff') + 3], cellData[entry >> 16][(entry & '\uffff') + 4], cellData[entry >> 16][(entry & '\uffff') + 5])) && (isSelectable = ((flags = cellData[entry >> 16][(entry & '\uffff') + 1]) & 0xFF) == 1 ? 1 : 0) != 0 && (flags & hoverMask) != 0)
					{
						hoverEntry = entry;
						break;
					}
				}
			}
		}

		if (hoverEntry != -1)
		{
			short target2 = cellData[hoverEntry >> 16][(hoverEntry & '\uffff') + 8];
			if (previousHover != hoverEntry)
			{
				setItemValue(7, 2, target2);
				if (hoverMask == 256)
				{
					setMode(1);
					showItem(5, 12);
					if (currentSlot == 0)
					{
						checkPendingMove();
						setItemValue(7, 2, target2);
					}
				}

				enqueueCommand(cellData[hoverEntry >> 16][(hoverEntry & '\uffff') + 6]);
				return;
			}
		}
		else
		{
			if (previousHover != -1 && hoverMask == 256)
			{
				setMode(0);
				if (currentSlot == 0)
				{
					showItem(7, 11);
					showItem(7, 12);
					setItemValue(7, 12, -1);
					dirtyFlags[7] |= 1;
				}
			}

			if (!isAtGoal())
			{
				setItemValue(7, 2, -1);
				hideItem(5, 12);
			}
		}
	}

	private static int getHoverValue()
	{
		short value = -1;
		if (hoverEntry != -1)
		{
			int entry = hoverEntry;
			short flag;
			// Field 7 of -1 means no value. Field 0 selects a 4-short flagData record, whose third
			// short is returned.
			if ((flag = cellData[entry >> 16][(entry & '\uffff') + 7]) != -1)
			{
				int recordIndex;
				short recordStart;
				recordIndex = (recordStart = cellData[entry >> 16][(entry & '\uffff') + 0]) * 4;
				value = flagData[recordIndex + 2];
			}
		}

		return value;
	}

	private static boolean setActorState(int actor, int state)
	{
		int base = actor * 9;
		short old = actorStates[base + 0];
		actorStates[base + 0] = (short)state;
		if (old != state)
		{
			return true;
		}
		return false;
	}

	private static boolean setFlagValue(int flagIndex, int value)
	{
		int old = (flagBytes[flagIndex + 1] & 255) >> 0;
		// A value of 1 cannot replace a current value of 2 or more.
		if (value == 1 && old >= 2)
		{
			return false;
		}

		flagBytes[flagIndex + 1] &= -256;
		flagBytes[flagIndex + 1] |= value << 0;
		if (old != value)
		{
			return true;
		}
		return false;
	}

	/**
	 * flag true stores 0 and false stores 1. Section -1 addresses flagBytes at slot × 4. Other
	 * sections index visitFlags past the summed section sizes and mark visitFlags[section - 1] as
	 * touched, so they must be at least 1.
	 */
	private static void setVisitFlag(int section, int slot, boolean flag)
	{
		int result = 0;
		if (section == -1)
		{
			int flagIndex = slot << 2;
			int flagSlot;
			int flagValue;
			if (flag)
			{
				flagSlot = flagIndex;
				flagValue = 0;
			}
			else
			{
				flagSlot = flagIndex;
				flagValue = 1;
			}

			setFlagValue(flagSlot, flagValue);
			refreshFlags();
			return;
		}

		int sectionSize = sumSectionSizes(section);
		byte[] visits;
		int visitIndex;
		byte visitValue;
		if (flag)
		{
			visits = visitFlags;
			visitIndex = sectionSize + slot;
			visitValue = 0;
		}
		else
		{
			visits = visitFlags;
			visitIndex = sectionSize + slot;
			visitValue = 1;
		}

		visits[visitIndex] = visitValue;
		visitFlags[section - 1] = 1;
	}

	/**
	 * Appends to a 64-slot ring buffer; indexCursor is the write position and wraps to 0 after 63.
	 * No check stops it from catching up to indexLimit, so more than 63 pending commands make the
	 * queue read as empty.
	 */
	private static void enqueueCommand(int command)
	{
		if (command != -1)
		{
			// Group references expand into every command of the referenced group
			if ((command & 8192) == 8192)
			{
				Object placeholder = null;
				short[][] table = (command & 24576) == 24576 ? jumpTargetsA : eventTable;
				short group = (short)(command & -24577);
				for (int k = 0; k < table[group].length; k++)
				{
					enqueueCommand(table[group][k]);
				}
				return;
			}

			commandQueue[indexCursor++] = (short)command;
			if (indexCursor == 64)
			{
				indexCursor = 0;
			}
		}
	}

	private static boolean skipCommand()
	{
		if (indexLimit == indexCursor)
		{
			return false;
		}

		// The consumed slot is overwritten with -1 before indexLimit moves past it. The read
		// position wraps at 64, matching enqueueCommand.
		commandQueue[indexLimit++] = -1;
		if (indexLimit == 64)
		{
			indexLimit = 0;
		}

		return true;
	}

	private static void drainUntil(int target)
	{
		while (indexLimit != indexCursor)
		{
			short command;
			if ((command = peekCommand(0)) == target)
			{
				return;
			}

			if (!skipCommand())
			{
				return;
			}
		}
	}

	/**
	 * Each command is a triple of shorts: opcode, arg1, arg2. Bit 4096 switches to
	 * altCommandTable, so 4097 reads entry 1 of that table at offsets 3 to 5.
	 */
	private static short peekCommand(int offset)
	{
		short command = commandQueue[indexLimit];
		short[] table = commandTable;
		if ((command & 4096) == 4096)
		{
			command &= -4097;
			table = altCommandTable;
		}

		return table[command * 3 + offset];
	}

	/**
	 * Runs queued commands until the queue is empty, confirmPending is set, or a command leaves
	 * advance at 0. A command left with advance 0 stays at the head and is retried on the next
	 * call.
	 */
	private static void runCommands()
	{
		while (indexLimit != indexCursor)
		{
			if (confirmPending)
			{
				return;
			}

			short opcode = peekCommand(0);
			short arg1 = peekCommand(1);
			short arg2 = peekCommand(2);
			int advance = 1;
			// Cell arguments carry the table row in the high byte and the record number in the low byte
			switch (opcode)
			{
				case 0:
				{
					int cell;
					setCellType(cell = arg1 >> 8 << 16 | (arg1 & 255) * 6 & '\uffff', arg2);
					break;
				}
				case 1:
				{
					int cell = arg1 >> 8 << 16 | (arg1 & 255) * 6 & '\uffff';
					cellTable[(cell & -65536) >> 16][(cell & '\uffff') + 3] = 1;
					break;
				}
				case 2:
				{
					applyCellLink(arg1, arg2);
					break;
				}
				case 3:
				{
					if (setItemRecord(arg1, arg2))
					{
						writeSection(3);
					}
					break;
				}
				case 4:
				{
					setEntryKind(arg1, arg2 & 255);
					break;
				}
				case 5:
				{
					setTileState(arg1, arg2 & 255);
					break;
				}
				case 6:
				{
					int cell;
					setCellFlag(cell = arg1 >> 8 << 16 | (arg1 & 255) * 6 & '\uffff', arg2);
					break;
				}
				case 7:
				{
					int cell;
					setGridFlag(cell = arg1 >> 8 << 16 | (arg1 & 255) * 10 & '\uffff', arg2);
					break;
				}
				case 8:
				{
					int index;
					boolean changed;
					if (changed = setTrackValue(index = arg1 * 4, arg2))
					{
						refreshRecords();
						if (arg2 == 1)
						{
							saveRowState(11784, flagData[index + 1], 2);
						}
					}

					break;
				}
				case 9:
				{
					boolean changed;
					if ((changed = setActorState(arg1, arg2)) && arg2 >= 2)
					{
						saveRowState(11783, getIconOf(arg1), 2);
					}

					break;
				}
				case 10:
				{
					resumeScreen();
					break;
				}
				case 11:
				{
					saveRecord();
					progressFlags |= 1;
					writeSection(1);
					// When arg1 is 0, eventCounters[6] keeps the maximum reached by
					// eventCounters[5]. It is updated after section 1 is written and before
					// section 2.
					if (arg1 == 0 && eventCounters[5] > eventCounters[6])
					{
						eventCounters[6] = eventCounters[5];
					}

					writeSection(2);
					clearSaveData();
					if (arg1 == 0)
					{
						if (GameSettings.confirmOnQuit)
						{
							confirmQuit = true;
						}

						resetScreen(1);
						runCommand(30, 0);
						runCommand(1, 0);
						pushState(5);
						finishScoring();
						break;
					}

					runCommand(30, 0);
					setFadeMode(18, 63, false);
					break;
				}
				case 12:
				{
					enqueueCommand(arg1);
					break;
				}
				case 13:
				{
					confirmPending = true;
					pushAction(272);
					break;
				}
				case 16:
				{
					startTimer(arg1, arg2);
					GameEngine.playSound(176);
					break;
				}
				case 17:
				{
					initActorLayer(arg1, arg2 == 2 ? 128 : 15, arg2);
					break;
				}
				case 18:
				{
					setGridPair(arg1 >> 8 << 16 | (arg1 & 255) * 10 & '\uffff', arg2 >> 8 << 16 | (arg2 & 255) * 10 & '\uffff');
					break;
				}
				case 19:
				{
					markCellPair(arg1 >> 8 << 16 | (arg1 & 255) * 6 & '\uffff', arg2 >> 8 << 16 | (arg2 & 255) * 6 & '\uffff');
					inputMask |= 2;
					break;
				}
				case 20:
				{
					eventCounters[4]++;
					if (eventCounters[5] == 2 && eventCounters[4] > 2 || eventCounters[5] == 3)
					{
						// 24576 expands group 0 of jumpTargetsA.
						enqueueCommand(24576);
					}
					break;
				}
				case 23:
				{
					markCellPair(arg1 >> 8 << 16 | (arg1 & 255) * 6 & '\uffff', arg2 >> 8 << 16 | (arg2 & 255) * 6 & '\uffff');
					pushAction(266);
					inputMask |= 2;
					break;
				}
				case 24:
				{
					// Integer scaling by 12/16; arg 32 gives 38400 / 16 = 2400, then / 100 = 24.
					setBounds(arg1 * 12 * 100 / 16 / 100, arg2 * 12 * 100 / 16 / 100);
					break;
				}
				case 25:
				{
					GameEngine.playSound(arg1);
					break;
				}
				case 26:
				{
					// Bit 16384 of arg2 requires progress bit 2. The sign bit 0x8000 requires
					// progress bit 4. Without the required bit the stacks are reset instead of
					// loading the screen.
					if ((arg2 & 16384) == 16384 && (progressFlags & 2) != 2 || (arg2 & -32768) == -32768 && (progressFlags & 4) != 4)
					{
						resetStacks();
						break;
					}

					dispatchLoadScreen(arg1, arg2);
					break;
				}
				case 27:
				{
					pushShort(arg1);
					break;
				}
				case 28:
				{
					// Values are written as big-endian ints at the start of the next level's block
					// in compressedData.
					dataPos = levelOffsets[currentLevel + 1];
					writeBigEndianInt(compressedData, dataPos, arg1);
					dataPos += 4;
					writeBigEndianInt(compressedData, dataPos, arg2);
					dataPos += 4;
					pushState(2);
					break;
				}
				case 29:
				{
					// Copies one 13-short snapshot row into the current row. Only a positive arg2
					// overrides field 1.
					System.arraycopy(cellSnapshot, arg1 * 13, cellRows, currentRow * 13, 13);
					if (arg2 > 0 && arg2 != -1)
					{
						cellRows[currentRow * 13 + 1] = (short)arg2;
					}

					pushState(10);
					break;
				}
				case 30:
				{
					setVisitFlag(arg1, arg2, true);
					break;
				}
				case 31:
				{
					setVisitFlag(arg1, arg2, false);
					break;
				}
				case 32:
				{
					if (arg1 == -1)
					{
						beginLockedFrame();
						break;
					}

					if (arg1 == 0)
					{
						endLockedFrame();
						break;
					}
					break;
				}
				case 33:
				{
					setCursorFlags(arg1);
					break;
				}
				case 34:
				{
					actorIds[arg2] = (short)arg1;
					break;
				}
				case 36:
				{
					if (allowOverride)
					{
						confirmPending = true;
					}

					// Scales x by 128/176 and y by 128/204 with integer division, so 176 maps to
					// 128.
					computeDisplayGoal(arg1 * 128 / 176, arg2 * 128 / 204);
					alignCameraToGrid(cameraTargetX, cameraTargetY);
					inputMask |= 2;
					break;
				}
				case 37:
				{
					if (arg2 != -1)
					{
						cellRows[currentRow * 13 + arg1] = (short)arg2;
					}

					break;
				}
				case 38:
				{
					startShake(arg1);
					break;
				}
				case 39:
				{
					setItemValue(7, 2, arg1);
					break;
				}
				case 40:
				{
					resetScreen(arg1);
					break;
				}
				case 41:
				{
					setEntryKind(arg1, 64);
					setEntryKind(arg2, 4);
					break;
				}
				case 42:
				{
					allowOverride = true;
					setCursorFlags(33);
					active = false;
					hoverEntry = -1;
					break;
				}
				case 43:
				{
					if ((progressFlags & 4) == 4)
					{
						showAltKeysB();
					}
					break;
				}
				case 44:
				{
					if ((progressFlags & 4) == 4)
					{
						showAltKeys();
					}
					break;
				}
				case 45:
				{
					dataPos = levelOffsets[currentLevel + 1];
					writeBigEndianInt(compressedData, dataPos, arg1);
					dataPos += 4;
					setState(4, true);
					break;
				}
				case 46:
				{
					// Clears progress bit 4. A locked slot is marked done and then unlocked before
					// it is forgotten.
					progressFlags &= -5;
					if (lockedSlot != -1)
					{
						markSlotDone(lockedSlot);
						clearSlotLocked(lockedSlot);
						lockedSlot = -1;
					}
					break;
				}
				case 47:
				{
					// Toggles flag bit 16384 on the item.
					if (hasItemFlag(arg1, arg2, 16384))
					{
						clearItemFlag(arg1, arg2, 16384);
					}
					else
					{
						updateItemFlags(arg1, arg2, 16384, 0);
					}
					break;
				}
				case 48:
				{
					applyEvents(dirtyRegionsB, -1, arg1);
					break;
				}
				case 49:
				{
					int code = -1;
					// Opcode 49 holds the queue until its condition holds: reaching the goal, a
					// consumed action code, or an elapsed wait.
					advance = 0;
					switch (arg1)
					{
						case 0:
						{
							if (isAtGoal())
							{
								advance = 1;
							}
							break;
						}
						case 1:
						{
							code = 17;
							if (hasAction(17))
							{
								setSelection(selectedItem, 0);
							}
							else
							{
								setSelection(selectedItem, 13);
							}
							break;
						}
						case 2:
						{
							code = 13;
							break;
						}
						case 3:
						{
							code = 10;
							break;
						}
						// A wait starts on its first pass and waitStartFrame is -1 between waits.
						// Completion is counted in 12-frame units, so arg2 = 3 finishes once 36
						// frames have passed.
						case 4:
						{
							if (waitStartFrame == -1)
							{
								waitStartFrame = frameCounter;
								break;
							}

							int elapsed;
							int ticks;
							if ((ticks = (elapsed = frameCounter - waitStartFrame) / 12) >= arg2)
							{
								waitStartFrame = -1;
								advance = 1;
							}
							break;
						}
						case 5:
						{
							code = 12;
							break;
						}
						case 6:
						{
							code = 5;
							break;
						}
						case 7:
						{
							code = 14;
							break;
						}
					}

					if (code != -1 && consumeAction(code))
					{
						advance = 1;
					}
					break;
				}
				default:
				{
					break;
				}
			}

			if (advance == 0)
			{
				return;
			}
			skipCommand();
		}
	}

}
