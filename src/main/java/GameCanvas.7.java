import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    private static void rebuildTiles() {
        int k = 0;
        int l = 0;
        int i1 = 0;
        int j1 = 0;
        int k1 = 6;
        // Entries 6 and 7 of row 1 start in state 1 before any item is applied.
        for (int l1 = 6; l1 < 8; l1++) {
            setEntryState(l1 * 6 & 0xffff | 0x10000, 1);
        }

        // Record 0 is never scanned. A third field of -1 means the item is not placed.
        for (int l1 = 1; l1 < itemRecords.length / 7; l1++) {
            int i2 = l1 * 7;
            if (itemRecords[i2 + 2] == -1) {
                continue;
            }
            // packed id: row index in the high half, element offset in the low half
            int k2 = ((itemRecords[i2 + 2] >> 8) << 16) + ((itemRecords[i2 + 2] & 0xff) * 10 & 0xffff);
            if ((itemRecords[i2 + 0] & 1) == 1) {
                setCellState(k2, 1);
                if ((itemRecords[i2 + 0] & 0x10) == 16) {
                    // Centres an 11-pixel box in the cell. An x of 20 and a width of 31 give 20 +
                    // (20 >> 1) = 30.
                    int l3 = cellData[k2 >> 16][(k2 & 0xffff) + 2] + (cellData[k2 >> 16][(k2 & 0xffff) + 4] - 11 >> 1);
                    int l4 = cellData[k2 >> 16][(k2 & 0xffff) + 3] + (cellData[k2 >> 16][(k2 & 0xffff) + 5] - 11 >> 1);
                    // Only entries 6 to 8 of row 1 take positions. Further items with bit 0x10 are
                    // still enabled but get no entry.
                    if (k1 <= 8) {
                        int entry = k1 * 6 & 0xffff | 0x10000;
                        activateEntry(entry, 2);
                        cellTable[(entry & 0xffff0000) >> 16][(entry & 0xffff) + 4] = (short) l3;
                        cellTable[(entry & 0xffff0000) >> 16][(entry & 0xffff) + 5] = (short) l4;
                        k1++;
                    }
                }
            } else {
                setCellState(k2, 0);
            }
            int i3;
            // Field 9 of a cell record links to a cellTable record: the row is in the high byte
            // and the index in the low byte, with stride 6. A field of -1 gives -65536 + 1530,
            // which is negative, so unlinked cells are skipped. So is any row byte of 0x80 or
            // more.
            if ((i3 = (cellData[k2 >> 16][(k2 & 0xffff) + 9] >> 8 << 16) + ((cellData[k2 >> 16][(k2 & 0xffff) + 9] & 0xff) * 6 & 0xffff)) > -1) {
                cellTable[(i3 & 0xffff0000) >> 16][(i3 & 0xffff) + 1] = (short) ((cellData[k2 >> 16][(k2 & 0xffff) + 1] & 1) == 1 ? 0 : 1);
            }
        }

        int j2 = -1;
        if (selectedItem != -1) {
            int j3 = selectedItem * 7;
            // The selected item's cell becomes the goal only if the item is placed and enabled.
            if ((itemRecords[j3 + 2] != -1) && ((itemRecords[j3 + 0] & 1) == 1)) {
                j2 = ((itemRecords[j3 + 2] >> 8) << 16) + ((itemRecords[j3 + 2] & 0xff) * 10 & 0xffff);
            }
        }
        if (j2 != -1) {
            setGoalFromPath(j2);
            resetDisplay(cameraTargetX, cameraTargetY);
        }
    }

    private static void checkPendingMove() {
        // Runs only in slot 0. Items 6 and 7 are never matched here.
        if (slotIndex == 0) {
            for (int i = 1; i < itemRecords.length / 7; i++) {
                if (i == 6 || i == 7) {
                    continue;
                }
                int j = i * 7;
                if (itemRecords[j + 2] == -1) {
                    continue;
                }
                if ((itemRecords[j + 0] & 1) == 1) {
                    int k = ((itemRecords[j + 2] >> 8) << 16) + ((itemRecords[j + 2] & 0xff) * 10 & 0xffff);
                    // The first enabled item on targetCell hides fields 11 and 12 of group 7. With
                    // no such item they are shown and field 12 is reset to -1.
                    if (k == targetCell) {
                        if (i > 0 && i <= 7) {
                            writeSlotStatsA(i);
                            writeSlotStatsB(i);
                            hideItem(7, 11);
                            hideItem(7, 12);
                            dirtyFlags[7] |= 1;
                            return;
                        }
                    }
                }
            }

            showItem(7, 11);
            showItem(7, 12);
            setItemValue(7, 12, -1);
            dirtyFlags[7] |= 1;
        }
    }

    private static void loadRecord() {
        saveBuffer = null;
        try {
            RecordStore recordstore;
            // Record ids in RMS start at 1, so the single record added on first run is the one
            // read and overwritten later. On an exception saveBuffer may be left null and the
            // store left open.
            if ((recordstore = RecordStore.openRecordStore("CSU", true)).getNumRecords() == 0) {
                saveBuffer = new byte[sumSectionSizes(34)];
                clearSaveData();
                recordstore.addRecord(saveBuffer, 0, saveBuffer.length);
            } else {
                saveBuffer = recordstore.getRecord(1);
            }
            recordstore.closeRecordStore();
        } catch (Exception ex) {
            return;
        }
    }

    private static void saveRecord() {
        try {
            RecordStore recordstore;
            (recordstore = RecordStore.openRecordStore("CSU", true)).setRecord(1, saveBuffer, 0, sumSectionSizes(34));
            recordstore.closeRecordStore();
        } catch (Exception ex) {
            return;
        }
    }

    private static boolean hasSavedData() {
        // True only when bit 0 of saveFlags is clear and some section has been written.
        if ((saveFlags & 1) != 1) {
            for (int i = 0, j = sectionLengths[0]; i < j; i++) {
                if (saveBuffer[i] != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void clearSaveData() {
        short headerLength;
        for (int i = 0, j = headerLength = sectionLengths[0]; i < j; i++) {
            saveBuffer[i] = 0;
        }
        // 66 marks a byte that holds no saved value
        for (int i = headerLength, j = saveBuffer.length; i < j; i++) {
            saveBuffer[i] = 66;
        }
    }

    private static void writeAllSections() {
        for (int i = 1; i < 11; i++) {
            writeSection(i);
        }
    }

    private static void readAllSections() {
        for (int i = 1; i < 11; i++) {
            readSection(i);
        }
    }

    private static void writeSlotSections() {
        if (slotIndex == -1) {
            return;
        }
        if (slotIndex <= 6) {
            writeSection(12 + slotIndex);
            writeSection(20 + slotIndex);
        }
    }

    private static void readSlotSections() {
        if (slotIndex == -1) {
            return;
        }
        if (slotIndex <= 6) {
            readSection(12 + slotIndex);
            readSection(20 + slotIndex);
        }
    }

    private static int sumSectionSizes(int i) {
        int j = 0;
        for (int k = 0; k < i; k++) {
            j += sectionLengths[k];
        }
        return j;
    }

    private static void packShorts(short[] values, int i, int j, int k, int l) {
        for (int i1 = k + l; k < i1; k++) {
            // Only the low byte of each value is stored. Stride j walks one field of fixed-size
            // records.
            saveBuffer[k] = (byte) values[i];
            i += j;
        }
    }

    private static void unpackShorts(short[] values, int i, int j, int k, int l) {
        for (int i1 = k + l, j1; k < i1; k++) {
            // A byte of 66 is the cleared marker, so the field keeps its value. Only the low byte
            // is ever restored; the high byte is kept.
            if ((j1 = saveBuffer[k] & 0xff) != 66) {
                values[i] &= -256;
                values[i] |= j1;
            }
            i += j;
        }
    }

    private static void packShortRows(short[][] rows, int i, int j, int k) {
        for (int l = 0; l < rows.length; l++) {
            int i1 = rows[l].length / j;
            packShorts(rows[l], i, j, k, i1);
            k += i1;
        }
    }

    private static void unpackShortRows(short[][] rows, int i, int j, int k) {
        for (int l = 0; l < rows.length; l++) {
            int i1 = rows[l].length / j;
            unpackShorts(rows[l], i, j, k, i1);
            k += i1;
        }
    }

    private static void writeSection(int i) {
        // A section starts after all lower sections, and section 0 is the header of written flags.
        // The header must be longer than the highest section number used.
        int j = sumSectionSizes(i);
        short length = sectionLengths[i];
        if (i == 1) {
            saveBuffer[j] = saveFlags;
        } else if (i == 2) {
            for (int k = 0; k < eventCounters.length; k++) {
                saveBuffer[j++] = (byte) ((eventCounters[k] & 0xff00) >> 8);
                saveBuffer[j++] = (byte) (eventCounters[k] & 0xff);
            }
        } else if (i == 3) {
            packShorts(itemRecords, 0, 7, j, length);
        } else if (i == 4) {
            packShorts(entryRecords, 0, 10, j, length);
        } else if (i == 5) {
            packShorts(flagData, 0, 4, j, length);
        } else if (i == 6) {
            packShorts(actorStates, 0, 9, j, length);
        } else if (i >= 7 && i <= 9) {
            int k = i - 7;
            packShorts(actorStates, 1 + k, 9, j, length);
        } else if (i == 10) {
            // Row sections take their size from the row lengths, not from sectionLengths, so the
            // table shape must fit within the section length.
            packShortRows(cellFlags2, 0, 2, j);
        } else if (i >= 12 && i < 19) {
            // Every slot section holds the same live tables. Only slotIndex decides which region
            // they go to.
            packShortRows(cellData, 1, 10, j);
        } else if (i >= 20 && i < 27) {
            packShortRows(cellTable, 0, 6, j);
        } else if (i >= 28 && i <= 33) {
            packShorts(flagBytes, 1, 4, j, length);
        }
        // mark the section as written
        saveBuffer[i - 1] = 1;
    }

    private static void readSection(int i) {
        // Sections whose header byte is 0 are skipped, so a fresh buffer of 66s is never read as
        // data.
        if (saveBuffer[i - 1] == 0) {
            return;
        }
        int j = sumSectionSizes(i);
        short length = sectionLengths[i];
        if (i == 1) {
            byte value;
            // For a byte, saveFlags & -256 is 0, so any stored byte other than 66 replaces
            // saveFlags whole.
            if ((value = (byte) (saveBuffer[j] & 0xff)) != 66) {
                saveFlags &= -256;
                saveFlags |= value;
            }
        } else if (i == 2) {
            for (int k = 0; k < eventCounters.length; k++) {
                // Java evaluates the left operand first, so the high byte is read before the low
                // byte, matching writeSection.
                eventCounters[k] = (short) ((saveBuffer[j++] << 8) | (saveBuffer[j++] & 0xff));
            }
        } else if (i == 3) {
            unpackShorts(itemRecords, 0, 7, j, length);
        } else if (i == 4) {
            unpackShorts(entryRecords, 0, 10, j, length);
        } else if (i == 5) {
            unpackShorts(flagData, 0, 4, j, length);
        } else if (i == 6) {
            unpackShorts(actorStates, 0, 9, j, length);
        } else if (i >= 7 && i <= 9) {
            int k = i - 7;
            unpackShorts(actorStates, 1 + k, 9, j, length);
        } else if (i == 10) {
            unpackShortRows(cellFlags2, 0, 2, j);
        } else if (i >= 12 && i < 19) {
            unpackShortRows(cellData, 1, 10, j);
        } else if (i >= 20 && i < 27) {
            unpackShortRows(cellTable, 0, 6, j);
        } else if (i >= 28 && i <= 33) {
            unpackShorts(flagBytes, 1, 4, j, length);
        }
    }

    private static void tallyPairA(int i) {
        if (listA == null) {
            return;
        }
        for (int j = 0; j < listA.length; j++) {
            // Only the first match counts, and a null list counts nothing.
            if (listA[j] == i) {
                eventCounters[0]++;
                eventCounters[1]++;
                return;
            }
        }
    }

    private static void tallyPairB(int i) {
        if (listB == null) {
            return;
        }
        for (int j = 0; j < listB.length; j++) {
            if (listB[j] == i) {
                eventCounters[2]++;
                return;
            }
        }
    }

    private static void computeScores() {
        short ratioA = eventCounters[1] > 0 ? (short) (eventCounters[0] * 100 / eventCounters[1]) : 0;
        short ratioB = eventCounters[3] > 0 ? (short) (eventCounters[2] * 100 / eventCounters[3]) : 0;
        // The cast and the division by 2 bind first, so the score is 100 - misses ×
        // (eventCounters[5] + 1) / 2. Three misses with eventCounters[5] of 1 give 100 - 6 / 2 =
        // 97.
        short missScore = (short) clamp(100 - (short) ((eventCounters[1] + eventCounters[3] - eventCounters[2] - eventCounters[0]) * (eventCounters[5] + 1)) / 2, 0, 100);
        // Rounds a percentage to the nearest tenth: 97 gives 10 and 84 gives 8.
        short gradeA = (short) (ratioA % 10 >= 5 ? ratioA / 10 + 1 : ratioA / 10);
        short gradeB = (short) (ratioB % 10 >= 5 ? ratioB / 10 + 1 : ratioB / 10);
        short gradeC = (short) (missScore % 10 >= 5 ? missScore / 10 + 1 : missScore / 10);
        setItemValue(12, 15, gradeA);
        setItemValue(12, 21, gradeB);
        setItemValue(12, 27, gradeC);
        counters[6] = 0;
        bonusTimer = 0;
        // Weights the grades 20, 45 and 35 percent, then scales by (eventCounters[5] + 1) / 4.
        // Grades 8, 8 and 10 with eventCounters[5] of 1 give 870000 × 2 / 4 = 435000. With grades
        // up to 10 the sum stays under 100,000,000 and fits an int.
        bottomRow = clamp((gradeA * 100000 * 20 + gradeB * 100000 * 45 + gradeC * 100000 * 35) / 100 * (eventCounters[5] + 1) / 4, 0, 999999);
        // split into decimal digits, leading zeros become -1
        int j = bottomRow;
        int k = 100000;
        boolean flag = false;
        // counters[5] gets the hundred-thousands digit and counters[0] the ones. A score of 0
        // gives -1 in all six.
        for (int i = 5; i >= 0; i--) {
            if (i == 0) {
                counters[i] = (byte) (j % 10);
            } else {
                counters[i] = (byte) (j / k);
                j -= counters[i] * k;
            }
            if (counters[i] == 0) {
                if (!flag) {
                    counters[i] = -1;
                }
            } else {
                flag = true;
            }
            k /= 10;
        }

    }

    private static void finishScoring() {
        computeScores();
        setItemValue(12, 5, 7687 + eventCounters[5]);
        setFlagState(12, 63, false);
    }

    private static void fillShorts(short[] values, int i) {
        short value = (short) i;
        for (int j = 0; j < values.length; j++) {
            values[j] = value;
        }
    }

    private static int[][] readIntTable(DataInputStream stream, int i) {
        try {
            // Rows are count-prefixed. Any read error returns null, dropping rows already read.
            int[][] table = new int[stream.readInt()][];
            for (int j = 0; j < table.length; j++) {
                table[j] = readIntArray(stream, i);
            }
            return table;
        } catch (Exception ex) {
        }
        return null;
    }

    private static short[][] readShortTable(DataInputStream stream, int i) {
        try {
            short[][] table = new short[stream.readInt()][];
            for (int j = 0; j < table.length; j++) {
                table[j] = readShortArray(stream, i);
            }
            return table;
        } catch (Exception ex) {
        }
        return null;
    }

    private static void writeNumber(int i, byte[] digits, int j) {
        clearBytes(digits);
        if (i == 0 && j == 1) {
            digits[6] = 48;
            return;
        }
        for (int k = 6; k >= 0; k--) {
            // 42 with j of 4 gives "0042" in digits[3..6] and zero bytes before it. Values of more
            // than seven digits lose their high digits, and digits needs at least 7 entries.
            if (i <= 0 && k < 7 - j) {
                digits[k] = 0;
            } else {
                digits[k] = (byte) (48 + i % 10);
                i /= 10;
            }
        }
    }

    private static void clearBytes(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = 0;
        }
    }

    private static void saveSlot(int i) {
        // Each slot word packs two 16-bit values, high half first. -1 marks an empty word, so a
        // stored pair of -1 and -1 reads back as empty.
        menuMatrix[i][0] = ((anchorX & 0xffff) << 16) + (anchorY & 0xffff);
        menuMatrix[i][1] = ((boundsLeft & 0xffff) << 16) + (boundsTop & 0xffff);
        menuMatrix[i][2] = ((cameraTargetX & 0xffff) << 16) + (cameraTargetY & 0xffff);
        menuMatrix[i][4] = savedMode;
        menuMatrix[i][3] = ((baseY & 0xffff) << 16) + (baseX & 0xffff);
    }

    private static void loadSlot(int i) {
        int j;
        // On unpacking the high half is sign-extended but the low half is not, so a negative
        // second value comes back as 65536 plus its value.
        if ((j = menuMatrix[i][0]) != -1) pushPosition(((j & 0xffff0000) >> 16), (j & 0xffff));
        if ((j = menuMatrix[i][1]) != -1) setBounds(((j & 0xffff0000) >> 16), (j & 0xffff));
        if ((j = menuMatrix[i][2]) != -1) computeDisplayGoal(((j & 0xffff0000) >> 16), (j & 0xffff));
        // The mode is restored only when allowOverride is set.
        if (allowOverride && ((j = menuMatrix[i][4]) != -1)) savedMode = j;
        if ((j = menuMatrix[i][3]) != -1) setCameraTarget(((j & 0xffff0000) >> 16), (j & 0xffff));
    }

    private static void resetSlots() {
        // menuMatrix needs at least two rows of five.
        for (int i = 0; i < 2; i++) {
            menuMatrix[i][0] = -1;
            menuMatrix[i][1] = -1;
            menuMatrix[i][2] = -1;
            menuMatrix[i][4] = -1;
            menuMatrix[i][3] = -1;
        }

    }

    private static boolean pointInRect(int i, int j, int k, int l, int i1, int j1) {
        // Both edges are inclusive, so a width of 10 accepts 11 columns.
        if (i >= k && j >= l && i <= k + i1 && j <= l + j1) {
            return true;
        }
        return false;
    }

    private static boolean rectsOverlap(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        // Edges that only touch do not overlap.
        if (i1 < i + k && i1 + k1 > i && j1 < j + l && j1 + l1 > j) {
            return true;
        }
        return false;
    }

    private static int clampDrag(int i, int j, int k, int l, int i1) {
        int i2;
        // Holding the key opposite to the current sign drops the speed to zero before stepping.
        // With no key held the result is 0. A speed of -4 with key j held, step 2 and limit 6
        // gives 2.
        if (isDirectionHeld(j)) {
            if (i < 0) {
                i = 0;
            }
            i2 = i + l;
        } else if (isDirectionHeld(k)) {
            if (i > 0) {
                i = 0;
            }
            i2 = i - l;
        } else {
            i2 = 0;
        }
        return clamp(i2, -i1, i1);
    }

    private static void layoutRegion(FontRenderer renderer, int i, int j) {
        if (i >= 0) {
            renderer.computeGlyphRect(drawArgs, i, j, 0, 0, 0, 0, 0);
        } else {
            renderer.computePixelRect(drawArgs, j, 0, 0, 0, 0, 0);
        }
        for (int k = 0; k < 4; k++) {
            // Results come back scaled by 256. The arithmetic shift floors toward negative
            // infinity.
            drawArgs[k] >>= 8;
        }
        // Entries 2 and 3 become extents relative to entries 0 and 1.
        drawArgs[2] -= drawArgs[0];
        drawArgs[3] -= drawArgs[1];
    }

    private static int wrapIndex(int i, int j, int k) {
        // For the range 0 to 4, -1 wraps to 4 and 5 wraps to 0. Anything more than one step out is
        // clamped, so -7 gives 0.
        if (i < j) {
            i = k - (j - (i + 1));
        } else if (i > k) {
            i = j + (i - 1 - k);
        } else {
            return i;
        }
        return clamp(i, j, k);
    }

    private static int clamp(int i, int j, int k) {
        // Assumes j ≤ k; otherwise an i below j returns j.
        if (i < j) {
            i = j;
        } else if (i > k) {
            i = k;
        } else {
            return i;
        }
        return i;
    }

    private static void writeTriple(int i, int j, int k) {
        // Writes 12 big-endian bytes at the start of the next level's data, overwriting what is
        // there.
        dataPos = levelOffsets[currentLevel + 1];
        writeBigEndianInt(compressedData, dataPos, i);
        dataPos += 4;
        writeBigEndianInt(compressedData, dataPos, j);
        dataPos += 4;
        writeBigEndianInt(compressedData, dataPos, k);
        dataPos += 4;
        confirmPending = true;
        pushState(0);
    }

    private static void writePair(int i, int j) {
        dataPos = levelOffsets[currentLevel + 1];
        writeBigEndianInt(compressedData, dataPos, i);
        dataPos += 4;
        writeBigEndianInt(compressedData, dataPos, j);
        dataPos += 4;
        writeBigEndianInt(compressedData, dataPos, 0x80);
        dataPos += 4;
        confirmPending = true;
        pushState(0);
    }

    private static void pushShort(int i) {
        // There is no bounds check. A push also moves the cursor back to the top.
        itemValues[stackTop++] = (short) i;
        stackCursor = stackTop;
    }

    private static short peekShort() {
        // Fails on an empty stack.
        return itemValues[stackCursor - 1];
    }

    private static boolean advanceCursor() {
        // Pages through the wrapped text three lines at a time. When the text runs out, the cursor
        // steps down one record without removing it, and the result is false once the cursor
        // reaches the bottom.
        if (cellsPerRow + 3 < lineCount) {
            cellsPerRow += 3;
            return true;
        }
        if (stackCursor > 0) {
            cellsPerRow = 0;
            stackCursor--;
        }
        if (stackCursor != 0) {
            return true;
        }
        return false;
    }

    private static boolean hasMore() {
        // Returns false only on the first page with the cursor at the top.
        if (cellsPerRow == 0 && stackCursor >= stackTop) {
            return false;
        }
        return true;
    }

    private static void startPlayback() {
        currentRecord = peekShort();
        byte text[] = readLevelData(currentRecord);
        // The wrap width leaves 10 pixels beyond cameraY.
        lineCount = layers[0].wrapText(text, viewWidth - cameraY - 10);
        setSelection(hasMore() ? 3 : 0, 5);
        redrawFlags |= 0xf;
    }

    private static void resetStacks() {
        stackTop = 0;
        stackCursor = 0;
    }
    public static GameCanvas instance;
    public static int timer;
    public static int currentLevel;
    public static int levelOffsets[];
    public static byte compressedData[];
    public static int dataPos;
    public static FontRenderer layers[] = new FontRenderer[2];
    public static int clipX;
    public static int clipY;
    public static int clipH;
    public static int clipW;
    public static int clipWidthSave;
    public static int clipHeightSave;
    public static int initState = 0;
    public static int cursorX;
    public static int rowCount;
    public static int stepIndex;
    public static byte menuData[][];
    public static int boardBottomX;
    public static int boardBottomY;
    public static int boardOffset;
    public static int activeSlot;
    public static boolean active;
    public static boolean hasSave;
    public static short flagBytes[];
    public static FontRenderer activeLayer;
    public static short itemValues[];
    public static int stackTop;
    public static int stackCursor;
    public static int viewWidth;
    public static int viewHeight;
    public static int cameraX;
    public static int cameraY;
    public static int cellsPerRow;
    public static int lineCount;
    public static boolean allowOverride;
    public static int baseY;
    public static int baseX;
    public static int boundsLeft;
    public static int boundsTop;
    public static int effectState[];
    public static int effectParams[];
    public static int slotIndex;
    public static int selectedItem;
    public static int drawArgs[];
    public static int menuMatrix[][];
    public static int redrawFlags;
    public static int clipRect[];
    public static int menuIndex;
    public static short eventCounters[];
    public static int bonusTimer;
    public static int bottomRow;
    public static byte counters[];
    public static byte statusByte;
    public static short lastDamage;
    public static short currentRecord;
    public static int animFrame;
    public static int blinkFrame;
    public static int dirtyFlags[];
    public static int scrollPos;
    public static int boardX;
    public static int activeTask;
    public static int inputMask;
    public static int selectionX;
    public static int selectionY;
    public static int highlightIndex;
    public static int targetCell;
    public static int goalIndex;
    public static boolean confirmPending;
    public static int anchorX;
    public static int anchorY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int savedMode;
    public static short actorStates[];
    public static short cellFlags2[][];
    public static short itemRecords[];
    public static short listA[];
    public static short listB[];
    public static short entryRecords[];
    public static short flagData[];
    public static short cellTable[][];
    public static short cellData[][];
    public static byte saveFlags;
    public static short sectionLengths[];
    public static byte saveBuffer[];
    public static Display display;
}
