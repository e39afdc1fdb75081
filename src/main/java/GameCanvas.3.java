import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static GameCanvas instance;
    public static Graphics screenGraphics;
    public static int frameCounter;
    public static int timer;
    public static int[] levelOffsets;
    public static int dataPos;
    public static byte[][][] levelLayers;
    public static int[] itemIds;
    public static FontRenderer[] layers = new FontRenderer[2];
    public static int fadeLevel;
    public static int gameState;
    public static int hudState;
    public static byte[] bottomImage;
    public static int jumpTarget;
    public static int entityCount;
    public static String[] debugLabels = new String[14];
    public static int cursorX;
    public static int cursorY;
    public static int rowCount;
    public static int stepIndex;
    public static int cursorX2;
    public static int cursorY2;
    public static int hudValue;
    public static Graphics activeGraphics;
    public static int regionX;
    public static int regionY;
    public static int regionW;
    public static int regionH;
    public static boolean active;
    public static boolean hasSave;
    public static int cellCount;
    public static short[][] frameSets;
    public static short[] flagBytes;
    public static int idleTicks;
    public static int moveTicks;
    public static int waitTicks;
    public static int cameraX;
    public static int cameraY;
    public static int cellsPerRow;
    public static int pageIndex;
    public static int baseY;
    public static int baseX;
    public static int boundX;
    public static int boundY;
    public static int offsetX;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static int clipLeft;
    public static int clipTop;
    public static int clipRight;
    public static int clipBottom;
    public static int boundsLeft;
    public static int boundsTop;
    public static int boundsBottom;
    public static int boundsRight;
    public static int scrollX;
    public static int scrollY;
    public static int driftX;
    public static int driftY;
    public static int animStep;
    public static int animLimit;
    public static int animPeriod;
    public static int[] paletteColors;
    public static int[][] menuMatrix;
    public static FontRenderer[] menuPanels;
    public static int[] clipRect;
    public static int attrMask;
    public static int listScroll;
    public static int listCursor;
    public static FontRenderer[] fontFaces;
    public static short[] eventCounters;
    public static boolean leftKeyShown;
    public static boolean rightKeyShown;
    public static short[] enemyTable;
    public static short leftBound;
    public static short pressY;
    public static int[] dirtyFlags;
    public static int[] dirtyFlags2;
    public static int activeTask;
    public static int inputMask;
    public static int selectedCell;
    public static int[] tileHeader;
    public static short[] commandTable;
    public static short[][] eventTable;
    public static int[][] dirtyRegionsA;
    public static int[][] dirtyRegionsB;
    public static short[] commandQueue;
    public static short indexCursor;
    public static short indexLimit;
    public static int anchorY;
    public static int sceneCode;
    public static short[] actorSlots;
    public static byte[] charTable;
    public static short[] mapRecords;
    public static short[][] cellFlags2;
    public static short[][] layerTable;
    public static short[][] slotGroups;
    public static short[][] menuRows;
    public static short[] entryRecords;
    public static short[][] groupMembers;
    public static short[] indexRecords;
    public static short[] colorTable;
    public static short[] headerB;
    public static short[] headerC;
    public static short[][] cellTable;
    public static short[][] cellData;
    public static byte stateFlags;
    public static int[] lineBreaks = new int[100];


    private static void startTimer(int limit, int period) {
        animStep = 0;
        animLimit = limit;
        animPeriod = period;
        consumeAction(13);
    }

    private static void tickTimer() {
        // The timer stops only on the tick after animStep passes animLimit. With limit 10 and
        // period 4, flashes occur at steps 0, 4 and 8, and action 269 is pushed on the 12th tick.
        if (animStep > animLimit) {
            animStep = -1;
            pushAction(269);
        }

        // animStep is -1 while idle. animPeriod must not be 0 while the timer runs, or the modulo
        // throws.
        if (animStep >= 0) {
            // Flash the view white once every period ticks.
            if (animStep % animPeriod == 0) {
                setClipForRegion(activeGraphics, 1);
                GameCanvas.screenGraphics.setColor(-1);
                GameCanvas.screenGraphics.fillRect(offsetX, offsetY, viewWidth, viewHeight);
            }

            ++animStep;
        }
    }

    private static void fillHatchedRect(int color, int x, int y, int w, int h, int spacing) {
        fillHatchedRectOn(color, x, y, w, h, spacing, activeGraphics);
    }

    private static void fillHatchedRectOn(int color, int x, int y, int w, int h, int spacing, Graphics g) {
        g.setColor(color);
        // drawLine includes both end points, so each line reaches x + w. This clip keeps it within
        // w pixels, and the clip stays set on g after the call.
        g.setClip(x, y, w, h);
        int right = x + w;

        // spacing must be positive or the loop never ends. A line is drawn at y, y + spacing and
        // so on, while below y + h.
        for (int bottom = y + h; y < bottom; y += spacing) {
            g.drawLine(x, y, right, y);
        }

    }

    // Applies every '^' style code found in the given range of the text.
    private static void feedEscapes(FontRenderer renderer, byte[] bytes, int startPos, int endPos) {
        // Only the upper end of the range is clamped to the array length.
        if (endPos > bytes.length) {
            endPos = bytes.length;
        }

        for (int i = startPos; i < endPos; ++i) {
            int v = bytes[i] & 255;
            if (v == 94) {
                // The byte after '^' is consumed as the style code, so it is never itself scanned
                // as an escape.
                ++i;
                renderer.applyStyleCode((byte) (bytes[i] & 255));
            }
        }

    }

    private static int drawWrappedText(FontRenderer renderer, Graphics graphics, byte[] bytes, int x, int y, int flags, int startLine, int maxLines) {
        if (maxLines < 1) {
            return 0;
        } else {
            byte v;
            int n = 0;
            int bLen = bytes.length;
            // lineBreaks is a shared 100-entry buffer holding the leading -1, one entry per CR or
            // LF byte, and the final length. The text may therefore contain at most 98 such bytes.
            // A CR LF pair counts as two breaks, with an empty line between them.
            int[] breaks = lineBreaks;
            // Line break offsets: -1 before the first line, the text length after the last.
            breaks[n++] = -1;

            int length;
            for (length = 0; length < bLen; ++length) {
                v = bytes[length];
                if (v == 10 || v == 13) {
                    breaks[n++] = length;
                }
            }

            breaks[n] = bLen;
            // This is the number of lines drawn: all lines from startLine on, capped at maxLines.
            // For "ab\ncd\nef", breaks is {-1, 2, 5, 8} and n is 3, so startLine 1 with maxLines 5
            // draws 2 lines.
            length = n - startLine < maxLines ? n - startLine : maxLines;
            int lineHeight = renderer.lineSpacing + (renderer.glyphHeight[0] & 255);
            int firstY = y;
            int lastY;
            // Flag 32 (BOTTOM) lifts the block so its last line lands on y. Flag 2 (VCENTER) lifts
            // it by half that amount. With a line height of 12 and 3 lines, y moves up by 24 or
            // 12.
            if ((flags & 32) != 0) {
                lastY = lineHeight * (length - 1);
                y = firstY - lastY;
            } else if ((flags & 2) != 0) {
                lastY = lineHeight * (length - 1) >> 1;
                y = firstY - lastY;
            }

            for (int line = startLine; line < startLine + length; ++line) {
                FontRenderer.clipStart = breaks[line] + 1;
                FontRenderer.clipEnd = breaks[line + 1];
                // Style codes from the start of the text up to this line are replayed. The line
                // then begins with the styles set earlier, including those in lines skipped by
                // startLine.
                feedEscapes(renderer, bytes, 0, FontRenderer.clipStart);
                renderer.drawText(graphics, bytes, x, y, flags);
                y += lineHeight;
            }

            // The clip range is static and shared by every renderer. It is reset so that later
            // drawText calls draw their whole text, and the underline is reset so it does not
            // carry over.
            FontRenderer.clipStart = -1;
            FontRenderer.clipEnd = -1;
            renderer.underlined = false;
            // This returns the total line count of the text, not the number of lines drawn.
            return n;
        }
    }

    private static int computeItemX(int index) {
        int position = baseY + scrollX - (viewWidth >> 1);
        // Row 0, and any row with no pair in headerC, uses the plain position.
        if (index >= 1 && index < headerC.length / 2) {
            int i3 = index * 2;
            short s1 = headerC[i3 + 0];
            short s2 = headerC[i3 + 1];
            // Java masks int shift distances to five bits, so shifting right by 32 would leave the
            // value unchanged instead of clearing it. A shift of 32 is therefore tested explicitly
            // and means no extra offset. Otherwise, with s2 = 0 and s1 = 1, a position of 100
            // gives 100 + 50 = 150.
            return s1 == 32 ? position : position + (position << s2 >> s1);
        } else {
            return position;
        }
    }

    private static void initClipRects() {
        clipRect[0] = 0;
        clipRect[1] = 15;
        clipRect[2] = 128;
        clipRect[3] = 96;
    }

    private static void drawRows(int frame) {
        for (int row = 0; row < headerC.length / 2; ++row) {
            drawRow(row, computeItemX(row), frame);
        }
    }

    private static void drawRow(int row, int itemX, int frame) {
        // Each cell takes 6 shorts. The offset is kept in 16 bits of the key, so a row must stay
        // below 65536 shorts.
        int count = cellTable[row].length / 6;

        for (int cell = 0; cell < count; ++cell) {
            // Cell keys pack the row in the high 16 bits and the record offset in the low 16 bits.
            int key = row << 16 | cell * 6 & '\uffff';
            drawCell(key, itemX, frame);
        }

    }

    private static void drawCell(int key, int itemX, int frame) {
        // Cell record layout, 6 shorts: flags, sprite reference, image index (low byte) with frame
        // index (high byte), state (low byte) with tick count (high byte), x, y. A cell with bit 0
        // set is never drawn.
        short flags = cellTable[(key & -65536) >> 16][(key & '\uffff') + 0];
        if ((flags & 1) == 1) {
            return;
        }

        if ((flags & attrMask) == 0) {
            return;
        }

        short spriteRef = cellTable[(key & -65536) >> 16][(key & '\uffff') + 1];
        int imageIndex = cellTable[(key & -65536) >> 16][(key & '\uffff') + 2] & 255;
        short cellX = cellTable[(key & -65536) >> 16][(key & '\uffff') + 4];
        short cellY = cellTable[(key & -65536) >> 16][(key & '\uffff') + 5];
        int state = cellTable[(key & -65536) >> 16][(key & '\uffff') + 3] & 255;
        int drawX = offsetX + cellX - itemX;
        int drawY = offsetY + cellY - (baseX + scrollY - (viewHeight >> 1));
        // Only frame 2 applies offsetY and the vertical camera centring. The other frames place
        // the cell at cellY - scrollY.
        if (frame != 2) {
            drawY = cellY - scrollY;
        }

        // Frame 1 draws only static cells (state 0) and frame 2 only animated ones. Any other
        // frame value draws both.
        if (frame == 1 && state != 0) {
            return;
        }

        if (frame == 2 && state == 0) {
            return;
        }

        if ((flags & 2) == 2) {
            setClipForRegion(activeGraphics, 1);
        } else {
            activeGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        }

        FontRenderer renderer;
        // Bit 7 of the sprite reference selects fontFaces, using the low 7 bits as the index.
        // Without it, the value indexes menuPanels directly.
        if ((spriteRef & 128) != 0) {
            renderer = fontFaces[spriteRef & 127];
        } else {
            renderer = menuPanels[spriteRef];
        }
        // layoutRegion runs before the horizontal visibility test, so it is applied even to cells
        // that are then not drawn.
        layoutRegion(renderer, -1, imageIndex);
        if (drawX <= 128 && drawX + paletteColors[2] >= 0) {
            if (state == 0) {
                renderer.drawPage(activeGraphics, imageIndex, drawX, drawY, 0, 0, 0);
            } else {
                // The high bytes of fields 2 and 3 hold the current frame and its tick counter.
                int frameIndex = (cellTable[(key & -65536) >> 16][(key & '\uffff') + 2] & '\uff00') >> 8;
                int timerVal = (cellTable[(key & -65536) >> 16][(key & '\uffff') + 3] & '\uff00') >> 8;
                int imageByte = imageIndex & 255;
                // This return comes before the write-back, so the animation of this cell does not
                // advance while bit 4 of stateFlags is clear.
                if (spriteRef == 131 && imageByte == 0 && (stateFlags & 4) != 4) {
                    return;
                }

                byte flag = 0;
                // State 1 holds the stored frame without counting ticks. State 2 loops back to
                // frame 0. States 3 and 4 stop on the last frame, and state 3 also sets cell flag
                // 1. A tick count of 255 marks a stopped animation, so action 261 is pushed only
                // once per stop.
                if (state != 1 && timerVal != 255) {
                    if (timerVal >= renderer.getEntryAttr(imageByte, frameIndex)) {
                        // The counter is cleared here and then incremented in the same tick, so it
                        // restarts at 1, not 0.
                        ++frameIndex;
                        timerVal = 0;
                        int pageWidth = renderer.getPageWidth(imageByte);
                        if (frameIndex >= pageWidth) {
                            flag = 0;
                            if (state == 2) {
                                frameIndex = 0;
                            } else if (state == 3) {
                                flag = 1;
                                setCellFlag(key, 1);
                            } else if (state == 4) {
                                flag = 1;
                            }

                            if (flag != 0) {
                                frameIndex = pageWidth - 1;
                                timerVal = 255;
                                pushAction(261);
                            }
                        }
                    }

                    if (timerVal != 255) {
                        ++timerVal;
                    }
                }

                renderer.drawPageEntry(activeGraphics, imageByte, frameIndex, drawX, drawY, 0, 0, 0);
                // The frame index and tick count are packed back into the high bytes, so each must
                // stay below 256.
                cellTable[(key & -65536) >> 16][(key & '\uffff') + 2] = (short) (frameIndex << 8 | imageByte);
                cellTable[(key & -65536) >> 16][(key & '\uffff') + 3] = (short) (timerVal << 8 | state);
            }

        }
    }

    private static void initPanels() {
        initCharTable();
        layers[0] = loadSprite(65, -1, true, false);
        layers[0].charLookup = charTable;
        setSpriteFrame(layers[0], 0);
        layers[1] = loadSprite(66, -1, true, false);
        layers[1].charLookup = charTable;
        layers[1].lineSpacing = 3;
        setSpriteFrame(layers[1], 4);
        layers[0].underlineOffset = -1;
        layers[0].color = -1;
        layers[0].lineSpacing = 3;
    }

    // Maps byte values to glyph indexes: control bytes to 0, printable ones shifted down by 32.
    private static void initCharTable() {
        charTable = new byte[256];

        int i;
        for (i = 0; i < 32; ++i) {
            charTable[i] = 0;
        }

        // Values from 160 up map to 128 and above, which are stored as negative bytes. Readers
        // must mask with 255. For example, 200 maps to 168, stored as -88.
        for (i = 32; i < 256; ++i) {
            charTable[i] = (byte) (i - 32);
        }

    }

    private static void writeSlotStatsA(int var0) {
        if (var0 >= 1 && var0 <= 7) {
            int n2 = 0;
            int n3 = slotGroups[var0].length;
            for (int i = 0; i < n3; ++i) {
                if (getUnitStat(slotGroups[var0][i]) != 2) {
                    ++n2;
                }
            }

            setItemValue(7, 4, n2);
            setItemValue(7, 6, n3);
            // Item 3 is written only when the count is positive. A zero count leaves its previous
            // value.
            if (n2 > 0) {
                setItemValue(7, 3, 8);
            }
        }

    }

    private static void writeSlotStatsB(int var0) {
        if (var0 >= 1 && var0 <= 7) {
            int group;
            // The highest of flags 9 down to 5 that is set picks the row, 4 down to 0. If none is
            // set, the loop ends with group 4, the same row as flag 9.
            for (group = 9; group >= 5; --group) {
                if (isFlagSet(0, group)) {
                    group -= 5;
                    break;
                }
            }

            int n = 0;
            int n3 = menuRows[group].length;

            for (int i = 0; i < n3; ++i) {
                if (getTileAttr(menuRows[group][i]) != 0) {
                    ++n;
                }
            }

            setItemValue(7, 8, n);
            setItemValue(7, 10, n3);
            if (n > 0) {
                setItemValue(7, 7, 23);
            }
        }

    }

    private static void updateMenuState() {
        if (!active) {
            return;
        }

        int col;
        int i;
        if (selectedCell != -1) {
            setMode(2);
            col = selectedCell;
            // selectedCell is a packed key into cellData with 10-short records. Field 0 indexes
            // the 4-short indexRecords, and -1 means no record.
            if ((i = cellData[col >> 16][(col & '\uffff') + 0]) != -1 && (indexRecords[i * 4 + 0] & 1) == 1) {
                setItemValue(7, 2, cellData[col >> 16][(col & '\uffff') + 9]);
                listScroll = 0;
                listCursor = 0;
                pushState(11);
            } else {
                enqueueCommand(cellData[col >> 16][(col & '\uffff') + 7]);
            }

        } else {
            if ((inputMask & 4) == 4) {
                focusCamera(baseY - 1, anchorY);
            } else if ((inputMask & 8) == 8) {
                focusCamera(baseY + 96, anchorY);
            } else if (sceneCode == 1890 && activeTask != -1) {
                runCommand(activeTask, 0);
                activeTask = -1;
            } else {
                if (getSlotSprite(actorSlots[0]) == fontFaces[0] && getSlotFrame(actorSlots[0]) == 0) {
                    col = 0;
                    setActorSprite(col, fontFaces[0], 4);
                } else if (getSlotFrame(actorSlots[0]) == 2) {
                    col = 0;
                    setActorSprite(col, fontFaces[0], 4);
                } else if (getSlotFrame(actorSlots[0]) == 4) {
                    col = 0;
                    setActorSprite(col, fontFaces[0], 4);
                } else {
                    col = 0;
                    setActorSprite(col, fontFaces[0], 5);
                }

            }
        }
    }

    private static void showSoftKeys() {
        showItem(5, 9);
        showItem(5, 10);
        showItem(5, 12);
        showItem(5, 8);
    }

    private static void showLeftKey() {
        showItem(5, 4);
        showItem(5, 2);
        leftKeyShown = true;
    }

    private static void showRightKey() {
        showItem(5, 5);
        showItem(5, 6);
        rightKeyShown = true;
    }

    private static void hideSoftKeys() {
        hideItem(5, 9);
        hideItem(5, 10);
        hideItem(5, 12);
        hideItem(5, 8);
    }

    private static void hideLeftKey() {
        hideItem(5, 4);
        hideItem(5, 2);
        leftKeyShown = false;
    }

    private static void hideRightKey() {
        hideItem(5, 5);
        hideItem(5, 6);
        rightKeyShown = false;
    }

    private static void showAltKeys() {
        updateItemFlags(5, 2, 32768, 0);
        showItem(5, 3);
        updateItemFlags(5, 3, 16384, 0);
    }

    private static void showAltKeysB() {
        updateItemFlags(5, 6, 32768, 0);
        showItem(5, 7);
        updateItemFlags(5, 7, 16384, 0);
    }

    private static void hideAltKeys() {
        hideItem(5, 3);
        clearItemFlag(5, 3, 16384);
        clearItemFlag(5, 2, 32768);
    }

    private static void hideAltKeysB() {
        hideItem(5, 7);
        clearItemFlag(5, 7, 16384);
        clearItemFlag(5, 6, 32768);
    }

    /**
     * Sprites start hidden. setCursor shows them once positioned, with x moved right by 6.
     */
    private static short createSprite(int frame) {
        short spriteId = initSlot(fontFaces[2], 0, 0, 0, frame, 0, 2, false, false, -1, -1, 0);
        setSlotVisible(spriteId, false);
        return spriteId;
    }

    private static void setCursor(int dx, int dy, int dw, int dh) {
        setSlotPosition(leftBound, dx + 6, dy);
        setSlotPosition(pressY, dw + 6, dh);
        setSlotVisible(leftBound, true);
        setSlotVisible(pressY, true);
    }

    private static void setMode(int mode) {
        int group;
        int item;
        int value;
        if (mode == 2) {
            group = 5;
            item = 9;
            value = 4095;
        } else {
            group = 5;
            item = 9;
            value = 2236;
        }

        setItemValue(group, item, value);
        dirtyFlags2[5] |= 1024;
    }

    private static void refreshMenu() {
        if (eventCounters[5] >= 2) {
            hideItem(7, 5);
            hideItem(7, 6);
        } else {
            showItem(7, 5);
            showItem(7, 6);
        }

    }

    private static void setRow(int row) {
        setItemValue(7, 2, row);
        dirtyFlags[7] |= 1;
    }

    private static void setConfig(int selIndex, int mode, int leftMode, int rightMode) {
        setMode(mode);
        setItemValue(5, 10, selIndex);
        if (selIndex != -1) {
            showSoftKeys();
        } else {
            hideSoftKeys();
        }

        if (leftMode == 1) {
            showLeftKey();
        } else {
            hideLeftKey();
        }

        if (rightMode == 1) {
            showRightKey();
        } else {
            hideRightKey();
        }

        // Item 12 is hidden last, so it stays hidden even when showSoftKeys has just shown it.
        hideItem(5, 12);
    }

    private static void pollKeys() {
        if (!active) {
            return;
        }

        // When both keys are pressed, the right key wins.
        if (rightKeyShown && isKeyPressed(16384)) {
            int command = 18;
            runCommand(command, 0);
        } else if (leftKeyShown && isKeyPressed(32768)) {
            int command = 6;
            runCommand(command, 0);
        }

        // activeTask is cleared on every active poll, whether or not a key fired.
        activeTask = -1;
    }

    private static void flushAll() {
        if (hasSave) {
            beginPaint(7, 0, 0);
        }

    }

    private static void rebuildLinks() {
        int linkIndex = 0;
        int itemLinked = 0;
        int bonusLinked = 0;

        int i;
        short s1;
        int key;
        // For i below 11 the row part is 0, so these are the first 11 ten-short records of
        // cellData row 0.
        for (i = 0; i < 11; ++i) {
            key = (0 | i >> 8) << 16 | (0 | i & 255) * 10 & '\uffff';
            s1 = cellData[key >> 16][(key & '\uffff') + 9];
            setGridFlag(key, 0);
            if (s1 != -1) {
                // Field 9 packs a cellTable reference: row in the high byte, cell number in the
                // low byte, with 6 shorts per cell. 0x0203 means row 2, offset 18. A value of -1
                // means no link.
                int i7 = s1 >> 8;
                i7 = i7 << 16 | (s1 & 255) * 6 & '\uffff';
                setCellFlag(i7, 1);
            }
        }

        for (i = 0; i < entryRecords.length / 10; ++i) {
            int recordStart = i * 10;
            s1 = entryRecords[recordStart + 0];
            linkIndex = -1;
            // Types 4 and 8 share slot 10, and type 64 uses slot 11. Only the first matching entry
            // of each links.
            if (s1 != 4 && s1 != 8) {
                if (s1 != 16 && s1 != 32) {
                    if (s1 == 64 && bonusLinked == 0) {
                        linkIndex = 11;
                        bonusLinked = 1;
                    }
                } else {
                    linkIndex = 0;
                    // Types 16 and 32 link to slot field5 - 11265. A field 5 value of 11268
                    // selects slot 3.
                    linkIndex += entryRecords[recordStart + 5] - 11265;
                }
            } else if (itemLinked == 0) {
                linkIndex = 10;
                itemLinked = 1;
            }

            if (linkIndex != -1) {
                key = linkIndex >> 8;
                key = key << 16 | (linkIndex & 255) * 10 & '\uffff';
                short s2 = cellData[key >> 16][(key & '\uffff') + 9];
                setGridFlag(key, 1);
                if (s2 != -1) {
                    int i9 = s2 >> 8;
                    i9 = i9 << 16 | (s2 & 255) * 6 & '\uffff';
                    setCellFlag(i9, 2);
                }
            }
        }

    }

    private static void updateLinks() {
        int n = mapRecords.length / 9;
        int v = 0;

        for (int i = 0; i < n; ++i) {
            short s1 = mapRecords[i * 9 + 0];
            short s2 = mapRecords[i * 9 + 5];
            if (s2 != -1) {
                int rowKey = s2 >> 8 << 16 | (s2 & 255) * 10 & '\uffff';
                int cellKey = cellData[rowKey >> 16][(rowKey & '\uffff') + 9] >> 8 << 16
                        | (cellData[rowKey >> 16][(rowKey & '\uffff') + 9] & 255) * 6 & '\uffff';
                // A record is linked only when its field 0 is at least 2 and bit 0 of field 1 in
                // its cellData record is clear.
                if (s1 >= 2 && (cellData[rowKey >> 16][(rowKey & '\uffff') + 1] & 1) != 1) {
                    v = 1;
                    setGridFlag(rowKey, 1);
                    setCellFlag(cellKey, 2);
                }
            }
        }

        // Command 0 is queued at most once, however many records were linked.
        if (v != 0) {
            enqueueCommand(0);
        }

    }

    private static void loadData(int resourceId) {
        byte[] bytes = readResource(resourceId);
        DataInputStream stream;
        stream = new DataInputStream(new ByteArrayInputStream(bytes));
        // colorTable is filled in place and must already have its final length. The reads below
        // must follow the layout of the resource.
        readShorts(colorTable, 0, stream, colorTable.length);
        headerB = readShortArray(stream, 2);
        headerC = readShortArray(stream, 2);
        cellTable = readShortTable(stream, 6);
    }

    private static void clearData() {
        headerB = null;
        headerC = null;
        cellTable = (short[][]) null;
    }

    private static void loadLayer(int index) {
        int i2 = index * 2;
        menuPanels[index] = loadSprite(headerB[i2 + 0], headerB[i2 + 1], false, false);
        menuPanels[index].currentPage = headerB[i2 + 1];

        int rows = headerC.length / 2 + 0;
        int count;
        for (int row = 0; row < rows; ++row) {
            count = cellTable[row].length / 6;

            for (int cell = 0; cell < count; ++cell) {
                int key = row << 16 | cell * 6 & '\uffff';
                short ref;
                if ((ref = cellTable[(key & -65536) >> 16][(key & '\uffff') + 1]) == index) {
                    int imageA = cellTable[(key & -65536) >> 16][(key & '\uffff') + 2] & 255;
                    int imageB = cellTable[(key & -65536) >> 16][(key & '\uffff') + 3] & 255;
                    // Cells with bit 7 set refer to fontFaces and are skipped here.
                    if ((ref & 128) == 0) {
                        applySpriteFrame(menuPanels[ref], imageA, imageB);
                    }
                }
            }
        }
        releaseSprite(menuPanels[index]);
    }

    private static void disposeLayers() {
        // Every element must be non-null. A second call does nothing, because the array has been
        // set to null.
        if (menuPanels != null) {
            for (int i = 0; i < menuPanels.length; ++i) {
                menuPanels[i].clearImageCache();
            }

            menuPanels = null;
        }

    }

    private static void loadFrames(int resourceId) {
        byte[] bytes = readResource(resourceId);
        DataInputStream stream;
        stream = new DataInputStream(new ByteArrayInputStream(bytes));
        cellData = readShortTable(stream, 10);
    }

    private static void clearFrames() {
        cellData = (short[][]) null;
    }

    private static void loadTiles(int resourceId) {
        byte[] bytes = readResource(resourceId);
        DataInputStream stream;
        stream = new DataInputStream(new ByteArrayInputStream(bytes));
        readInts(tileHeader, 0, stream, 1);
        dirtyRegionsB = readIntTable(stream, 1);
        dirtyRegionsA = readIntTable(stream, 1);
        commandTable = readShortArray(stream, 3);
        eventTable = readShortTable(stream, 1);
    }

    private static void resetTable() {
        short i = 0;

        // Only every second slot of the queue is cleared.
        while (i < 64) {
            commandQueue[i] = -1;
            i += 2;
        }

        indexCursor = 0;
        indexLimit = 0;
        commandTable = null;
        eventTable = (short[][]) null;
        dirtyRegionsA = (int[][]) null;
        dirtyRegionsB = (int[][]) null;
    }

    private static void loadMenus() {
        byte[] bytes = readResource(71);
        DataInputStream stream;
        stream = new DataInputStream(new ByteArrayInputStream(bytes));
        cellFlags2 = readShortTable(stream, 2);
        mapRecords = readShortArray(stream, 9);
        layerTable = readShortTable(stream, 1);
    }

    private static void loadStrings() {
        byte[] bytes = readResource(72);
        DataInputStream stream;
        stream = new DataInputStream(new ByteArrayInputStream(bytes));
        indexRecords = readShortArray(stream, 4);
        // The list position goes back to the top whenever the records are reloaded.
        listScroll = 0;
        listCursor = 0;
    }

    private static void loadItems() {
        byte[] bytes = readResource(69);
        DataInputStream stream;
        stream = new DataInputStream(new ByteArrayInputStream(bytes));
        entryRecords = readShortArray(stream, 10);
        groupMembers = readShortTable(stream, 1);
    }

    private static void loadSprites(int resourceId) {
        byte[] bytes = readResource(resourceId);
        DataInputStream stream;
        stream = new DataInputStream(new ByteArrayInputStream(bytes));
        flagBytes = readShortArray(stream, 4);
        frameSets = readShortTable(stream, 1);
    }

    private static void clearSprites() {
        frameSets = (short[][]) null;
        flagBytes = null;
    }
}
