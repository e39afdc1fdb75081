import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    // key bits: digit keys take bits 0..9, the other keys the bits below
    private static final int KEY_NUM2       = 1 << 2;
    private static final int KEY_NUM4       = 1 << 4;
    private static final int KEY_NUM5       = 1 << 5;
    private static final int KEY_NUM6       = 1 << 6;
    private static final int KEY_NUM8       = 1 << 8;
    private static final int KEY_UP         = 1 << 10;
    private static final int KEY_LEFT       = 1 << 11;
    private static final int KEY_DOWN       = 1 << 12;
    private static final int KEY_RIGHT      = 1 << 13;
    private static final int KEY_POUND      = 1 << 14; // '#'
    private static final int KEY_STAR       = 1 << 15; // '*'
    private static final int KEY_SOFT_RIGHT = 1 << 16;
    private static final int KEY_SOFT_LEFT  = 1 << 17;
    private static final int KEY_FIRE       = 1 << 18;

    public static GloftCCUN midlet;
    public static Graphics screenGraphics;
    public static int             timer;
    public static int             currentLevel;
    public static int[]           levelOffsets;
    public static byte[]          compressedData;
    public static int             dataPos;
    public static byte[][][]      levelTiles;
    public static byte[][][]      levelLayers;
    public static byte[]          levelData;
    public static int[]           itemIds;
    public static FontRenderer[]  layers = new FontRenderer[2];
    public static int             prevScore;
    public static int             clipX;
    public static int             bufferWidth;
    public static int             clipW2;
    public static int           clipH;
    public static boolean         needsRedraw;
    public static int           clipWidthSave;
    public static int           clipHeightSave;
    public static byte[]         charBuffer = new byte[14];
    public static int             cursorY;
    public static byte[][]        menuData;
    public static Graphics       activeGraphics;
    public static int            fieldY;
    public static FontRenderer           activeLayer;
    public static int             stateTimer;
    public static int             stateParam;
    public static int           stateFrame;
    public static short[]         actorIds;
    public static int             boundsBottom;
    public static int             boundsLeft;
    public static int             boundsTop;
    public static int             boundsRight;
    public static int             marginX;
    public static int           marginY;
    public static int[]           drawArgs;
    public static int             statusBits;
    public static FontRenderer[] menuPanels;
    public static FontRenderer[]         effectSprites;
    public static short[]         eventCounters;
    public static boolean           overlayActive;
    public static short[]         itemTiles;
    public static byte            selectedCategory;
    public static byte            selectedRow;
    public static byte             selectedColumn;
    public static short          leftBound;
    public static short             pressY;
    public static short[][]       frameTable;
    public static int[]           focusIndex;
    public static int             animFrame;
    public static int[]           dirtyFlags;
    public static int[]          dirtyFlags2;
    public static int[]           cursorIndex;
    public static byte     activeSlot2;
    public static byte       savedRow;
    public static byte             maxRow;
    public static boolean         confirmPending;
    public static int             aimDX;
    public static int         aimDY;
    public static int      cameraTargetX;
    public static int             cameraTargetY;
    public static int           cameraX;
    public static int           cameraY;
    public static short[][]      itemTable;
    public static byte      optionFlags;
    public static int         lastStreamLength;

    private static void refreshItemRow() {
        // Rows are 20 pixels apart, starting at 58. For example, selectedRow 1 gives 78.
        int row = 59 + (selectedRow * 20) - 1;
        setItemData(13, 3, 2, row, 124, 9);
        for (int i = 0; i < 3; i++) {
            // Item 7 + i, 8 shorts per entry, field 2. For example, i = 0 gives slot 58. The
            // selected row gets 0x201, the others 0x200.
            int slot = (7 + i) * 8 + 2;
            (selectedRow == i ? frameTable[13] : frameTable[13])[slot] = (short)(selectedRow == i ? 0x201 : 0x200);
        }
        setCursor(2, row - 0, 114, row - 0);
        dirtyFlags[13] = dirtyFlags[13] | 1;
    }

    private static void resetLevelView() {
        loadMenu(2, 2560, 0);
        startLevel(19, 0, false);
    }

    private static void startLevel(int num, int startPos, boolean noPush) {
        selectedRow = 0;
        selectedColumn = 0;
        // The arguments go into the slot of currentLevel + 1, which handleInput reads back at
        // levelOffsets[currentLevel] once that state is current. Each value takes 4 bytes,
        // big-endian.
        dataPos = levelOffsets[currentLevel + 1];
        writeBigEndianInt(compressedData, dataPos, num); dataPos += 4;
        writeBigEndianInt(compressedData, dataPos, startPos); dataPos += 4;

        // noPush replaces the current state instead of stacking state 9 above it.
        if (noPush) {
            setStateSimple(9);
        } else {
            pushState(9);
        }
    }

    private static void applyCommand(int cmd, int arg1, int arg2) {
        switch (cmd) {
            case 13:
                // Any nonzero column argument leaves this panel through command 27 instead of
                // moving the row.
                if (arg1 != 0) {
                    runCommand(27, 0);
                    return;
                }
                selectedRow = (byte)clamp(arg2, 0, 2);
                refreshItemRow();
                break;
            case 14:
                // Each item takes 4 shorts, so the column wraps within 0 to count - 1, while the
                // row is clamped to 0 to maxRow.
                selectedColumn = (byte)wrapIndex(arg1, 0, itemTable[selectedCategory].length / 4 - 1);                
                selectedRow = (byte)clamp(arg2, 0, (int)maxRow);
                savedRow = selectedRow;

                // Horizontal moves pass row 0, which redraws the whole panel. Vertical moves only
                // mark it dirty.
                if (arg2 == 0) {
                    drawItemPanel();
                    dirtyFlags[14] = dirtyFlags[14] | 1;
                } else {
                    dirtyFlags2[14] = dirtyFlags2[14] | 64;
                }
                break;
            case 19:
                updateCursor(arg2);

                // Reads the row back from cursorIndex after updateCursor has changed it.
                selectedRow = (byte)cursorIndex[activeSlot2];

                setItemValue(19, 5, 7691 + selectedRow);
                dirtyFlags2[19] = dirtyFlags2[19] | 32;
                break;
            }
    }

    private static void handleAction(int cmd) {
        switch (cmd) {
            case 2:
            case 11:
                popState();
                break;
            case 12:
                popState();
                break;
            case 13:
                runCommand(27, 0);
                break;
            case 18:
                runCommand(30, 0);
                break;
            case 19:
                runCommand(3, 0);
                break;
        }
    }

    private static void handleInput(int cmd, int event) {
        // Only the first held key in the order down, up, right, left, fire is acted on in a frame.
        if (event == 2) {
            if (isKeyHeld(KEY_DOWN | KEY_NUM8)) {
                applyCommand(focusIndex[cmd], selectedColumn, selectedRow + 1);
                return;
            }

            if (isKeyHeld(KEY_UP | KEY_NUM2)) {
                applyCommand(focusIndex[cmd], selectedColumn, selectedRow - 1);
                return;
            }

            if (isKeyHeld(KEY_RIGHT | KEY_NUM6)) {
                applyCommand(focusIndex[cmd], selectedColumn + 1, 0);
                return;
            }

            if (isKeyHeld(KEY_LEFT | KEY_NUM4)) {
                applyCommand(focusIndex[cmd], selectedColumn - 1, 0);
                return;
            }

            if (isKeyHeld(KEY_FIRE | KEY_NUM5)) {
                handleAction(focusIndex[cmd]);
                return;
            }
        } else if (event == 3) {
            // Only when all four low status bits are set.
            if ((statusBits & 0xF) == 15) {
                loadLinkedSprite(cmd, 15);
            }

            activeSlot2 = 0;
            beginPaint(focusIndex[cmd], 0, 0);
            return;
        }

        if (event == 0) {
            dataPos = levelOffsets[currentLevel];
            int tileIndex = readBigEndianInt(compressedData, dataPos); dataPos += 4;
            int sprId = readBigEndianInt(compressedData, dataPos); dataPos += 4;
            selectHotspot(tileIndex);
            if (sprId > 0) {
                effectSprites[1] = loadSprite(sprId, 0, true, false);
                return;
            }
        } else if (event == 1) {
            dataPos = levelOffsets[currentLevel];
            // the tile index is not needed here
            dataPos += 4;
            int sprId = readBigEndianInt(compressedData, dataPos); dataPos += 4;
            // The sprite is released only if one was loaded for this level and it is still
            // present.
            if (sprId > 0 && effectSprites[1] != null) {
                effectSprites[1].release();
                effectSprites[1] = null;
                return;
            }
        } else if (event == 5) {
            applyCommand(focusIndex[cmd], selectedColumn, selectedRow);

            // Panel 14 shows both bound slots before the locked frame starts.
            if (focusIndex[cmd] == 14) {
                setSlotVisible(leftBound, true);
                setSlotVisible(pressY, true);
            }

            beginLockedFrame();
            confirmPending = true;
        }
    }

    private static void handleSystem(int event) {
        int key = 0;
        // Earlier checks win, so holding right and fire together yields 4.
        if (event == 2) {
            if (isKeyHeld(KEY_RIGHT | KEY_NUM6)) {
                key = 4;
            } else if (isKeyHeld(KEY_LEFT | KEY_NUM4)) {
                key = 3;
            } else if (isKeyHeld(KEY_DOWN | KEY_NUM8)) {
                key = 2;
            } else if (isKeyHeld(KEY_UP | KEY_NUM2)) {
                key = 1;
            } else if (isKeyHeld(KEY_FIRE | KEY_SOFT_LEFT | KEY_NUM5)) {
                key = 5;
            } else if (isKeyHeld(KEY_SOFT_RIGHT)) {
                key = 6;
            }

            boolean muted = GameSettings.isEnabled(key);
            // Fire or left soft key opens the platform URL when one is set. Failures are ignored
            // and the state logic still runs.
            if (key == 5 && GameSettings.platformUrl != null) {
                try {
                    midlet.platformRequest(GameSettings.platformUrl);
                } catch (Exception ex) {
                }
            }

            if (muted) {
                setStateSimple(7);
            }
        } else if (event == 3) {
            GameSettings.draw(activeGraphics);
        } else if (event == 0) {
            setSelection(0, 0);
            // Bit 5 is cleared before writeSection so that the saved record holds the cleared
            // flag.
            optionFlags = (byte)(optionFlags & ~(1 << 5));
            writeSection(1);
            saveRecord();
            
            GameSettings.showMessage(new String(getLevelTile(6916)), 0);
        }
    }

    private static void loadIconSet() {
        loadLayerGroup(20);

        // Group 20 is loaded first so the sounds are served from the cache, then dropped to free
        // memory.
        GameEngine.playSound(174);
        GameEngine.playSound(175);
        GameEngine.playSound(176);
        GameEngine.playSound(177);

        clearLayerGroup(20);
    }

    private static void handleScreen(int event) {
        if (event == 2) {
            if (isKeyHeld(KEY_SOFT_RIGHT) || isKeyHeld(KEY_FIRE | KEY_SOFT_LEFT | KEY_NUM5)) {
                // The flag records whether the left side (fire or left soft key) rather than the
                // right soft key closed the screen.
                GameEngine.flag = isKeyHeld(KEY_FIRE | KEY_SOFT_LEFT | KEY_NUM5);
                dataPos = levelOffsets[currentLevel + 1];
                writeBigEndianInt(compressedData, dataPos, 1); dataPos += 4;
                setStateSimple(7);
                return;
            }
        } else if (event == 3) {
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 128, 128);
            screenGraphics.fillRect(0, 0, 128, 128);

            // Anchor 3 combines HCENTER and VCENTER, so the text is centred at 64,64 on the 128 by
            // 128 area.
            layers[1].drawText(screenGraphics, getLevelTile(6912), 64, 64, 3);
            needsRedraw = true;
            return;
        } else if (event == 0) {
            return;
        } else if (event == 1) {
            return;
        } else if (event == 5) {
            setSelection(16, 15);
            setSpriteFrame(layers[0], 0);
            clearBytes(layers[0].currentPage);
        }
    }

    public final void keyPressed(int code) {
        // Code -10 is dropped before mapping and sets no bit.
        if (code == -10) {
            return;
        }

        int bit = keyToMask(code);
        // clipW2 and clipH collect presses and releases until cleared. bufferWidth holds the keys
        // currently down, so a release clears only that key's bit.
        clipW2 |= bit;
        bufferWidth |= bit;
    }

    public final void keyReleased(int code) {
        int bit = keyToMask(code);
        clipH |= bit;
        bufferWidth &= ~bit;
    }

    private static boolean testFlag(int bit) {
        return (clipX & bit) != 0;
    }

    private static boolean hasInput() {
        return prevScore != 0;
    }

    /**
     * Tests prevScore, not the live bufferWidth, so the result is only as current as the last copy
     * into prevScore.
     */
    private static boolean isKeyHeld(int mask) {
        return (prevScore & mask) != 0;
    }

    private static void clearKeyState() {
        prevScore = 0;
        clipX = 0;
        bufferWidth = 0;
        clipW2 = 0;
        clipH = 0;
    }

    private int keyToMask(int code) {
        // Digit keys '0' to '9' map to bits 0 to 9.
        if (code >= 48 && code <= 57) {
            return 1 << (code - 48);
        }
        if (code == 1) {
            return KEY_UP;
        }
        if (code == 3) {
            return KEY_LEFT;
        }
        if (code == 2) {
            return KEY_DOWN;
        }
        if (code == 4) {
            return KEY_RIGHT;
        }
        if (code == 5) {
            return KEY_FIRE;
        }
        if (code == 42) {
            return KEY_STAR;
        }
        if (code == 35) {
            return KEY_POUND;
        }
        if (code == 6) {
            return KEY_SOFT_LEFT;
        }
        if (code == 7) {
            return KEY_SOFT_RIGHT;
        }

        if (code == -6) {
            return KEY_SOFT_LEFT;
        }
        if (code == -7) {
            return KEY_SOFT_RIGHT;
        }

        // Raw codes 1 to 7 and the soft-key codes already returned above, so from here on code is
        // either a game action or a key with no mapping. The game action numbers differ from the
        // raw ones: LEFT is 2 and DOWN is 6 here, while raw 2 meant DOWN.
        int gameAction = this.getGameAction(code);
        if (gameAction != 0) {
            code = gameAction;
        }

        if (code == 1) {
            return KEY_UP;
        }
        if (code == 2) {
            return KEY_LEFT;
        }
        if (code == 6) {
            return KEY_DOWN;
        }
        if (code == 5) {
            return KEY_RIGHT;
        }
        if (code == 8) {
            return KEY_FIRE;
        }
        if (code == 35) {
            return KEY_POUND;
        }
        if (code == 42) {
            return KEY_STAR;
        }

        // Unmapped keys give 0, so pressing or releasing them changes no key state.
        return 0;
    }

    private static DataInputStream openResource(String name) {
        return new DataInputStream("".getClass().getResourceAsStream("/" + name));
    }

    private static void loadInfo() {
        try {
            DataInputStream is = openResource("info.bar");
            levelLayers = new byte[is.readUnsignedByte()][][];
            levelData = new byte[is.readInt()];
            itemIds = new int[levelData.length];
            for (int i = 0; i < levelData.length; i++) {
                int val = is.readInt();
                // Each packed int holds the bar number in the top byte, masked to 7 bits, and the
                // entry index in the low 24 bits. For example, 0x03000005 gives bar 3, entry 5.
                levelData[i] = (byte)(val >> 24 & 0x7F);
                itemIds[i] = val & 0xFFFFFF;
            }
            is.close();
        } catch (Exception ex) {
        }
    }

    private static DataInputStream openDataBar(int index) {
        String tag = "00" + index;
        // Keeps the last three characters, so 7 becomes "007" and 20 becomes "020".
        tag = tag.substring(tag.length() - 3, tag.length());
        return openResource("data" + tag + ".bar");
    }

    private static DataInputStream openDataStream(int index) {
        return new DataInputStream(new ByteArrayInputStream(readLevelBytes(index)));
    }

    public static byte[] readLevelBytes(int index) {
        // If the bar's group is already cached in levelLayers, the entry comes from there.
        // Otherwise it is read from the bar file, which starts with one int and then holds
        // length-prefixed entries.
        int barId = levelData[index];
        int entryId = itemIds[index];
        // Stays null if reading fails, because the exception is swallowed.
        byte[] buf = null;
        if (levelLayers[barId] == null) {
            DataInputStream is = openDataBar(barId);
            try {
                is.readInt();
                // Skips entryId entries by their own length prefixes, so entry 0 is read without
                // skipping.
                while (--entryId >= 0) {
                    is.skip(is.readInt());
                }
                buf = new byte[is.readInt()];
                is.readFully(buf);
                is.close();
            } catch (Exception ex) {
            }
        } else {
            buf = levelLayers[barId][entryId];
        }

        return buf;
    }

    /**
     * Same lookup as readLevelBytes, but returns a stream positioned at the entry's first byte and
     * leaves its length in lastStreamLength.
     */
    private static InputStream openLevelStream(int index) {
        int barId = levelData[index];
        int entryId = itemIds[index];
        InputStream is = null;
        int length = 0;
        if (levelLayers[barId] == null) {
            String tag = "00" + barId;
            tag = tag.substring(tag.length() - 3, tag.length());
            is = "".getClass().getResourceAsStream("/data" + tag + ".bar");
            try {
                is.skip(4L);
                while (--entryId >= 0) {
                    is.skip((long)((is.read() << 24) + (is.read() << 16) + (is.read() << 8) + (is.read() << 0)));
                }
                // Big-endian length assembled by hand, because this is a plain InputStream and has
                // no readInt.
                length = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + (is.read() << 0);
            } catch (Exception ex) {
            }
        } else {
            is = new ByteArrayInputStream(levelLayers[barId][entryId]);
            length = levelLayers[barId][entryId].length;
        }

        lastStreamLength = length;
        return is;
    }

    private static void loadLayerGroup(int index) {
        // Loads only when the group is not cached. The file holds an entry count, then
        // length-prefixed entries. A failed read leaves the group partly filled.
        if (levelLayers[index] == null) {
            DataInputStream is = openDataBar(index);
            try {
                levelLayers[index] = new byte[is.readInt()][];
                for (int i = 0; i < levelLayers[index].length; i++) {
                    levelLayers[index][i] = new byte[is.readInt()];
                    is.readFully(levelLayers[index][i]);
                }
                is.close();
            } catch (Exception ex) {
            }
        }
    }

    private static void clearLayerGroup(int index) {
        levelLayers[index] = (byte[][])null;
    }

    /**
     * The high bits pick the group and the low 8 bits the entry. For example, 6916 = 27 * 256 + 4
     * gives group 27, entry 4.
     */
    private static byte[] getLevelTile(int index) {
        return levelTiles[index >> 8][index & 255];
    }

    private static void clearLevelTiles(int index) {
        levelTiles[index] = (byte[][])null;
    }
}
