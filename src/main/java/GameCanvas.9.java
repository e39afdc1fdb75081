import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static Thread gameThread;
    public static Graphics screenGraphics;
    public static int frameCount;
    public static int lastKeyCode;
    public static int levelIndex;
    public static int[] levelOffsets;
    public static byte[] levelData;
    public static int readPos;
    public static byte[][][] blockCache;
    public static byte[][][] groupBlocks;
    public static byte[] blockGroupIds;
    public static FontRenderer[] fonts = new FontRenderer[2];
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewStep;
    public static int textColor;
    public static int textLine;
    public static String[] textCache = new String[14];
    public static byte[][] textData = new byte[14][];
    public static int tileCount;
    public static int tileWidth;
    public static int tileHeight;
    public static FontRenderer tileSheet;
    public static byte[][] tileMap;
    public static int mapColumns;
    public static int mapRows;
    public static int tileLayers;
    public static byte[] tileFlags;
    public static int currentMap;
    public static int dialogFlags;
    public static int currentNode;
    public static int pendingNode;
    public static int optionCount;
    public static int optionIndex;
    public static boolean sceneReady;
    public static boolean redrawBackground;
    public static boolean redrawForeground;
    public static FontRenderer auxRenderer;
    public static int moodLevel;
    public static boolean useAltBranch;
    public static short[][] optionLists;
    public static short[] dialogNodes;
    public static short[] visibleOptions;
    public static FontRenderer portraitSprite;
    public static int portraitId;
    public static int cameraX;
    public static int cameraY;
    public static int cameraDx;
    public static int cameraDy;
    public static int cameraSpeed;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMaxY;
    public static boolean inputLocked;
    public static short[] pathBuffer;
    public static int actorCount;
    public static int defaultWidth;
    public static int defaultHeight;
    public static int actorIndex;
    public static int actorFrame;
    public static int actorX;
    public static int actorY;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int cameraTarget;
    public static int hoverIndex;
    public static int hoverTimer;
    public static int fadeTimer;
    public static int menuTimer;
    public static int blinkTimer;
    public static int menuIndex;
    public static int menuCount;
    public static int activeTrigger;
    public static int currentScene;
    public static int[][] actorTable;
    public static FontRenderer[] layerSprites;
    public static int hudMode;
    public static int selectedEntry;
    public static int targetEntry;
    public static FontRenderer[] uiSprites;
    public static FontRenderer[] effectSprites;
    public static FontRenderer pendingRelease;
    public static short[] stats;
    public static int itemCount;
    public static short[] slotStates;
    public static byte itemFlags;
    public static byte stageCounter;
    public static byte stageStep;
    public static short configOffsetX;
    public static short configOffsetY;
    public static short configSecondary;
    public static short configPrimary;
    public static short lastSpeaker;
    public static int[] statePanels;
    public static int itemX;
    public static int itemY;
    public static int[] panelFlags;
    public static int[] panelState;
    public static int scrollOffset;
    public static int redrawIndex;
    public static int redrawMask;
    public static int[] cursorIndex;
    public static int[] cursorTop;
    public static int[] cursorOffset;
    public static byte cursorSlot;
    public static int[] entryOffsets;
    public static int entryCount;
    public static int[][] routeTable;
    public static short[] routeData;
    public static short[][] routeLinks;
    public static int fadeLevel;
    public static int fadeSpeed;
    public static int fadeTarget;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTime;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int textSpeed;
    public static int textTimer;
    public static int heldItem;
    public static int menuX;
    public static int menuY;
    public static boolean menuExpanded;
    public static boolean selectionLocked;
    public static short menuSlot;
    public static short markerSlot;
    public static short[] mapTable;
    public static short[][] sceneTable;
    public static short[] locationTable;
    public static short[][] locationExits;
    public static short[][] locationEvents;
    public static short[] locationFlags;
    public static short[] locationItems;
    public static short[] entryTable;
    public static short[] sceneParams;
    public static short[] layerIds;
    public static byte optionFlags;
    public static byte[] loadOps;
    public static int[] loadArgs;
    public static byte loadOpCount;
    public static byte loadStep;
    public static int loadPhase;
    public static boolean loadPaused;
    public static short[] extraTable;

    // Dialog nodes take four shorts each; a node index shifted left by 2 is its offset.
    private static void gotoNode(int node) {
        // -4 is not an offset; it moves to the next visible option instead.
        if (node == -4) {
            selectNext();
            return;
        }
        currentNode = node;
        // Word 1's high byte is the node type, word 0's low byte the successor's node index, word
        // 2 an alternate target and word 3 the target or text.
        int type = (dialogNodes[currentNode + 1] & 0xff00) >> 8;
        short target = dialogNodes[currentNode + 3];
        short altTarget = dialogNodes[currentNode + 2];
        int next = (dialogNodes[currentNode + 0] & 0xff) >> 0;
        // Every type except 4 leaves a single option.
        optionCount = 1;
        switch (type) {
            case 1:
                setItemValue(1, 3, dialogNodes[currentNode + 3]);
                if ((panelState[1] & 8) == 8) {
                    cursorIndex[0] = 0;
                    cursorTop[0] = 0;
                    cursorOffset[0] = 0;
                }
                // This is one less than next, because selectNext increments before it tests and
                // would then start at option next.
                optionIndex = next - 1;
                useAltBranch = false;
                runCurrent();
                return;
            case 2:
                // The alternate target is used only while useAltBranch is set and the node has
                // one, where -1 means none. A run of type 2 nodes is then followed recursively
                // until a node of another type.
                enqueueCommand(useAltBranch && altTarget != -1 ? (int) altTarget : (int) target);
                gotoNode(next << 2);
                break;
            case 4:
                optionCount = optionLists[target].length;
                collectVisible();
                return;
            default:
                break;
        }
    }

    private static void selectPrev() {
        gotoNode(0);
        collectVisible();

        int found;
        // The body runs before the first test, so optionIndex always moves at least one step. From
        // -1 it wraps to optionCount - 1.
        for (found = -1; found == -1; found = findFirstItem(0, optionIndex)) {
            --optionIndex;
            if (optionIndex < 0) {
                optionIndex = optionCount - 1;
            }
        }

        gotoNode(found);
    }

    private static void selectNext() {
        gotoNode(0);
        collectVisible();

        int found;
        // The body runs before the first test. From -1, as set on entering the level and by opcode
        // 11, the first candidate is option 0.
        for (found = -1; found == -1; found = findFirstItem(0, optionIndex)) {
            ++optionIndex;
            if (optionIndex >= optionCount) {
                optionIndex = 0;
            }
        }

        gotoNode(found);
    }

    private static void chooseEntry(int state) {
        int entry = findFirstItem(currentNode, visibleOptions[cursorIndex[cursorSlot]]);
        int kind = (dialogNodes[entry + 1] & 0xff) >> 0;
        // Entries of type 1 only advance. Any other type scores a reaction taken from the node
        // reached after runCurrent.
        if (((dialogNodes[entry + 1] & 0xff00) >> 8) != 1) {
            runCurrent();
            int reaction = (dialogNodes[currentNode + 0] & 0xff00) >> 8;
            int text = dialogNodes[currentNode + 3];
            if (reaction == 6) {
                ++stats[3];
            }

            if (reaction == 5) {
                ++stats[3];
                // A node held from an earlier kind 1 or kind 2 answer is resolved only when
                // moodLevel is 4. Its alternate text replaces the reply, and useAltBranch makes
                // later type 2 nodes take their alternate targets.
                if (pendingNode != -1 && moodLevel == 4) {
                    gotoNode(pendingNode);
                    runCurrent();
                    text = dialogNodes[currentNode + 2];
                    setFlagValue(pendingNode, 3);
                    pendingNode = -1;
                    useAltBranch = true;
                }

                moodLevel = clamp(moodLevel - 1, 0, 4);
            } else if (kind == 1) {
                // The reaction is added as is, with clamp bounds 0 and 4. For example, mood 2 plus
                // reaction 3 gives clamp(5, 0, 4).
                moodLevel = clamp(moodLevel + reaction - 0, 0, 4);
                if (dialogNodes[currentNode + 2] == -1) {
                    moodLevel = clamp(moodLevel - 1, 0, 4);
                    setFlagValue(entry, 3);
                    pendingNode = -1;
                } else {
                    setFlagValue(entry, 2);
                    pendingNode = entry;
                }
            } else if (kind == 2) {
                moodLevel = clamp(moodLevel + reaction - 0, 0, 4);
                pendingNode = entry;
                // This picks one of five consecutive text ids, 14106 to 14110, by frame count.
                text = 14106 + frameCount % 5;
            } else {
                moodLevel = clamp(moodLevel - 1, 0, 4);
                if (dialogNodes[currentNode + 2] != -1) {
                    text = dialogNodes[currentNode + 2];
                }
            }

            writeTriple(text, 3712, 108);
            panelFlags[statePanels[state]] |= 1;
            // Bit 0 makes event 5 of handleState call runCurrent once more and then clear the bit.
            dialogFlags |= 1;
            return;
        }

        runCurrent();
    }

    private static void collectVisible() {
        clearSlots(0);
        short option = 0;
        int count = 0;

        while (option < optionCount) {
            int entry;
            if ((entry = findFirstItem(currentNode, option)) != -1) {
                int kind;
                // Kind 3 always uses style 64 and kind 2 only once stats[5] reaches 2. Every other
                // kind uses 68.
                int style = (kind = (dialogNodes[entry + 1] & 0xff) >> 0) == 3 ? 64 : (kind == 2 ? (stats[5] >= 2 ? 64 : 68) : 68);
                drawRow(dialogNodes[entry + 3], style, 0);
                // visibleOptions maps a displayed row to its option number.
                // cursorIndex[cursorSlot] indexes into it.
                visibleOptions[count++] = option;
            }

            ++option;
        }
    }

    private static void runCurrent() {
        // For a choice node, this first steps to the entry under the cursor and then to that
        // entry's successor.
        if (((dialogNodes[currentNode + 1] & 0xff00) >> 8) == 4) {
            gotoNode(findFirstItem(currentNode, visibleOptions[cursorIndex[cursorSlot]]));
        }

        gotoNode((dialogNodes[currentNode + 0] & 0xff) >> 0 << 2);
    }

    private static void handleState(int state, int event) {
        if (event == 2) {
            runCommands();
            // Input is read only while both timers are negative and input is not locked. Event 1
            // sets both timers to -1.
            if (blinkTimer < 0 && fadeTimer < 0 && !inputLocked) {
                if (isKeyPressed(8256)) {
                    selectNext();
                } else if (isKeyPressed(2064)) {
                    selectPrev();
                }

                if (isKeyPressed(4352)) {
                    updateCursor(cursorIndex[cursorSlot] + 1);
                } else if (isKeyPressed(1028)) {
                    updateCursor(cursorIndex[cursorSlot] - 1);
                } else if (isKeyPressed(393248)) {
                    chooseEntry(state);
                }
            }
        } else if (event == 3) {
            cursorSlot = 0;
            renderFrame();
            beginPaint(statePanels[state], 0, 0);
            drawHeader();
            panelFlags[15] |= 1;
            beginPaint(15, 0, 0);
        } else if (event == 0) {
            selectHotspot(1);
            clearSlots(0);
            cursorIndex[0] = 0;
            cursorTop[0] = 0;
            cursorOffset[0] = 0;
            // The first four bytes of the level record hold the map id, read big-endian. readPos
            // is left just after them.
            readPos = levelOffsets[levelIndex];
            currentMap = readBigEndianInt(levelData, readPos);
            readPos += 4;
            buildLevelCommands(currentMap);
            pushState(5);
            lastSpeaker = -1;
            moodLevel = 0;
            useAltBranch = false;
            pendingNode = -1;
            // -1 lets the first selectNext land on option 0.
            optionIndex = -1;
            dialogFlags &= ~1;
            redrawMask |= 2;
        } else if (event == 1) {
            if (portraitSprite != null) {
                portraitSprite.clearImageCache();
                portraitSprite = null;
                portraitId = -1;
            }

            releaseEffect(5);
            playSound(55);
            // mapTable has nine shorts per map. The high byte of word 7 is a sound id, and -1
            // means none.
            int mapOffset = currentMap * 9;
            short sound;
            if ((sound = mapTable[mapOffset + 7]) != -1) {
                playSound(sound >> 8);
            }

            // This is the same section index that opcode 11 reads back, so it must be written
            // before currentMap is set to -1 below.
            writeSection(28 + currentMap - 4);
            currentMap = -1;
            clearSprites();
            releaseResources();
            redrawBackground = true;
            redrawForeground = true;
            blinkTimer = -1;
            stopEffect(13);
            fadeTimer = -1;
            stopEffect(12);
        } else if (event == 5) {
            setBounds(0, 0, 128, 67);
            int height;
            if (tileSheet != null && tileMap != null) {
                // The tile grid size is used only when both the sheet and the map are loaded. For
                // example, 20 columns of 16-pixel tiles give 320.
                mapPixelWidth = mapColumns * tileWidth;
                height = mapRows * tileHeight;
            } else {
                mapPixelWidth = defaultWidth;
                height = defaultHeight;
            }

            mapPixelHeight = height;
            if (cameraTarget == -1) {
                initScroll(0, mapPixelWidth);
            }

            redrawBackground = false;
            redrawForeground = false;
            // chooseEntry sets this bit after a reply, so the dialog advances exactly once here.
            if ((dialogFlags & 1) == 1) {
                runCurrent();
                dialogFlags &= ~1;
            }

            resetDisplay(sceneParams[6], sceneParams[7]);
            beginLockedFrame();
            setSelection(sceneParams[12], sceneParams[13]);
            scrollOffset = 0;
            gotoNode(currentNode);
            setCursor(1, 68, 116, 68);
            commitCell(0);
        }
    }

    private static void addOpcode(int opcode, int argument) {
        loadOps[loadOpCount] = (byte) opcode;
        loadArgs[loadOpCount] = argument;
        // loadOpCount is a byte, so it goes negative after 127 entries. loadOps and loadArgs must
        // be long enough for every opcode queued before event 1 resets the count.
        ++loadOpCount;
    }

    private static void addLoopOpcodes() {
        addOpcode(25, -1);
        addOpcode(26, -1);
        addOpcode(27, -1);
        addOpcode(33, -1);
        addOpcode(34, -1);
        addOpcode(29, -1);
    }

    private static void addStartOpcodes() {
        addOpcode(9, -1);
        addOpcode(36, 1);
        addOpcode(36, 2);
        addOpcode(36, 3);
        addOpcode(2, 8);
        addOpcode(4, -1);
        addOpcode(0, -1);
        addOpcode(10, -1);
        addLoopOpcodes();
        addOpcode(17, -1);
        addOpcode(18, -1);
        addOpcode(16, -1);

        byte[] data = readResource(62);
        short[] spriteIds = readShortArrayOne(new DataInputStream(new ByteArrayInputStream(data)));

        for (int index = 0; index < spriteIds.length; ++index) {
            // The high 16 bits carry the uiSprites slot and the low 16 bits the sprite id. The
            // mask stops a negative short from spilling into the slot bits. Index 3 with id 0x0102
            // packs to 0x00030102.
            addOpcode(6, index << 16 | spriteIds[index] & 0xffff);
        }

        addOpcode(42, 8);
        addOpcode(5, -1);
        addOpcode(1, -1);
        addOpcode(7, -1);
        addOpcode(8, -1);
        addOpcode(40, -1);
        loadPhase = 0;
    }

    private static void buildLevelCommands(int mapID) {
        activeTrigger = -1;
        int mapOffset = mapID * 9;
        short sprites = mapTable[mapOffset + 6];
        short tiles = mapTable[mapOffset + 8];
        addOpcode(35, -1);
        addOpcode(15, 90);
        addOpcode(2, 10);
        addOpcode(30, 91);
        addOpcode(32, sprites);
        addOpcode(31, tiles);
        addOpcode(42, 10);
        addOpcode(3, 79 + mapID);
        addOpcode(37, mapTable[mapOffset + 7] >> 8);
        addOpcode(37, 55);
        addOpcode(13, -1);
        // The argument uses the same packing as opcode 6: 327843 is 5 << 16 | 163, so opcode 12
        // loads sprite 163 into effectSprites[5]. Event 1 of handleState releases that same slot.
        addOpcode(12, 327843);
        addOpcode(24, -1);
        addOpcode(21, -1);
        addOpcode(11, -1);
        loadPhase = 1;
    }

    private static void queueItemCommands(int fileIndex, boolean removeBefore) {
        // locationTable has seven shorts per location. Words 3 to 5 are layer, frames and tiles,
        // and the high byte of word 6 is the block for opcode 38.
        int offset = fileIndex * 7;
        short layer = locationTable[offset + 3];
        short frames = locationTable[offset + 4];
        short tiles = locationTable[offset + 5];
        // Opcode 35 is queued only when a scene is already current.
        if (currentScene > -1) {
            addOpcode(35, -1);
        }

        addOpcode(15, layer);
        addOpcode(2, 11);
        addOpcode(30, frames);
        addOpcode(31, tiles);
        addOpcode(42, 11);
        addOpcode(38, locationTable[offset + 6] >> 8);
        addOpcode(24, -1);
        // Opcode 20 saves the sections and the record before opcode 21 resets the slots.
        if (removeBefore) {
            addOpcode(20, -1);
        }

        addOpcode(21, -1);
        addOpcode(22, -1);
        loadPhase = 1;
    }

    private static void releaseEffect(int slot) {
        if (effectSprites[slot] != null) {
            effectSprites[slot].clearImageCache();
        }

        effectSprites[slot] = null;
    }

    private static void setPhase(int phase) {
        loadPhase = phase;
        addOpcode(14, -1);
        pushState(5);
    }

    private static void runOpcodes(int state, int event) {
        if (event == 2) {
            if (loadPaused && isKeyPressed(262176)) {
                loadPaused = false;
            }

            if (loadPaused) {
                return;
            }

            byte opcode = loadOps[loadStep];
            int argument = loadArgs[loadStep];
            switch (opcode) {
                case 0:
                    initBackBuffer();
                    break;
                case 1:
                    configSecondary = readSetting(1);
                    configPrimary = readSetting(0);
                    configOffsetX = readSetting(4);
                    configOffsetY = readSetting(5);
                    break;
                case 2:
                    beginGroup(argument);
                    break;
                case 3:
                    // The portrait is reloaded only when the id changes. Event 1 resets portraitId
                    // to -1, so the next level loads it again.
                    if (portraitId != argument) {
                        portraitSprite = loadSprite(argument, 0, true, false);
                        portraitId = argument;
                    }
                    break;
                case 4:
                    initPanels();
                    break;
                case 5:
                    fadeLevel = 256;
                    resetHud();
                    hudMode = 2;
                    break;
                case 6:
                    uiSprites[argument >> 16] = loadSprite(argument & 0xffff, -1, true, false);
                    break;
                case 7:
                    GameSettings.load();
                    break;
                case 8:
                    GameEngine.init();
                    refreshCamera();
                    break;
                case 9:
                    countLevelBlocks();
                    break;
                case 10:
                    loadAnimTables();
                    break;
                case 11:
                    readSection(28 + currentMap - 4);
                    optionIndex = -1;
                    selectNext();
                    break;
                case 12:
                    effectSprites[argument >> 16] = loadSprite(argument & 0xffff, 0, true, false);
                    break;
                case 13: {
                    int mapOffset = currentMap * 9;
                    int scene = mapTable[mapOffset + 4] >> 8;
                    layerIds[0] = sceneTable[scene][9];
                    break;
                }
                case 14:
                    // This returns without advancing loadStep.
                    popState();
                    return;
                case 15: {
                    loadData(argument);
                    int layerCount;
                    layerSprites = new FontRenderer[layerCount = layerIds.length / 2];

                    // Layer loads are appended behind everything already queued and are followed
                    // by opcode 14, so they run only after the rest of the current queue. layerIds
                    // holds two shorts per layer.
                    for (int layer = 0; layer < layerCount; ++layer) {
                        addOpcode(23, layer);
                    }

                    addOpcode(14, -1);
                    break;
                }
                case 16:
                    readAllSections();
                    break;
                case 17: {
                    byte[] data = readResource(74);
                    extraTable = readShortArrayOne(new DataInputStream(new ByteArrayInputStream(data)));
                    break;
                }
                case 18:
                    loadRecord();
                    break;
                case 19:
                    clearSaveData();
                    break;
                case 20:
                    optionFlags &= ~1;
                    writeAllSections();
                    saveRecord();
                    break;
                case 21:
                    resetSlots();
                    readSlotSections();
                    rebuildIndexTable();
                    fillShorts(slotStates, -1);
                    heldItem = -1;
                    sceneReady = true;
                    inputLocked = false;
                    resetCursor();
                    break;
                case 22:
                    if (sceneParams[14] != -1) {
                        GameEngine.play(sceneParams[14]);
                        if (sceneParams[14] == 173) {
                            GameEngine.setLooping(sceneParams[14]);
                        }
                    }
                    break;
                case 23:
                    loadLayer(argument);
                    break;
                case 24:
                    loadSpriteTiles(sceneParams[2], sceneParams[1], sceneParams[3], sceneParams[4], sceneParams[5]);
                    break;
                case 25: {
                    byte[] data = readResource(68);
                    DataInputStream stream;
                    // All five readers share one stream and must keep this order.
                    locationTable = readShortArray(stream = new DataInputStream(new ByteArrayInputStream(data)), 7);
                    locationExits = readShortTable(stream, 1);
                    locationEvents = readShortTable(stream, 1);
                    locationFlags = readShortArray(stream, 1);
                    locationItems = readShortArray(stream, 1);
                    break;
                }
                case 26:
                    loadItems();
                    break;
                case 27: {
                    byte[] data = readResource(70);
                    DataInputStream stream;
                    // The first table is read only to move the stream past it.
                    readIntTable(stream = new DataInputStream(new ByteArrayInputStream(data)), 1);
                    routeTable = readIntTable(stream, 1);
                    routeData = readShortArray(stream, 3);
                    routeLinks = readShortTable(stream, 1);
                    break;
                }
                case 29:
                    loadSceneMaps();
                    break;
                case 30:
                    loadFrames(argument);
                    break;
                case 31:
                    loadTiles(argument);
                    break;
                case 32:
                    loadSprites(argument);
                    break;
                case 33:
                    prepareHotspots();
                    break;
                case 34:
                    prepareActors();
                    break;
                case 35:
                    selectHotspot(9);
                    setOverlay(-1);
                    break;
                case 36:
                    loadPanelSlots(argument, -1);
                    break;
                case 37:
                    if (argument != -1) {
                        loadPanelSlots(4, argument);
                    }
                    break;
                case 38:
                    if (argument != -1) {
                        loadPanelSlots(0, argument);
                    }
                    break;
                case 40:
                    setStateSimple(14);
                    return;
                case 41:
                    stageCounter = 0;
                    stageStep = 0;
                    popState();
                    // This skips the 4-byte header of the next level record. The value read there
                    // is not kept.
                    readPos = levelOffsets[levelIndex + 1];
                    readBigEndianValue(levelData, readPos, 2);
                    readPos += 4;
                    pushState(9);
                    return;
                case 42:
                    endGroup(argument);
                    break;
                default:
                    break;
            }

            // Progress bar of the loading panel
            if (statePanels[state] != -1 && statePanels[state] == 9) {
                // The division runs before the multiply, so the step width is truncated. With 30
                // queued opcodes, 87 / 28 is 3 and step 10 gives a bar of 30. This needs more than
                // two queued opcodes, since the divisor is loadOpCount - 2.
                setItemData(statePanels[state], 5, 21, 120, clamp(87 / (loadOpCount - 2) * loadStep, 0, 88), 3);
                panelState[statePanels[state]] |= 0x40;
            }

            ++loadStep;
            return;
        }

        if (event == 3) {
            if (statePanels[state] != -1) {
                beginPaint(statePanels[state], 0, 0);
                return;
            }

            // Only phase 0 draws its own screen without a panel. It fills 128x128 with black,
            // centres a glyph at 64,64, and draws a red bar 2 * loadStep wide centred on x = 64. A
            // light grey outline 2 * loadOpCount wide surrounds the bar, so the bar fills the
            // outline when loadStep reaches loadOpCount.
            if (loadPhase == 0) {
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 128, 128);
                screenGraphics.fillRect(0, 0, 128, 128);
                if (fonts[1] != null) {
                    if (pendingRelease != null) {
                        hideSlotsWithSprite(pendingRelease, 0);
                        pendingRelease.clearImageCache();
                        pendingRelease = null;
                    }

                    fonts[1].drawCachedGlyph(screenGraphics, frameByte(6916), 64, 64, 3);
                    screenGraphics.setColor(-65536);
                    screenGraphics.fillRect(64 - loadStep, 99, loadStep << 1, 3);
                    screenGraphics.setColor(-2236963);
                    screenGraphics.drawRect(64 - loadOpCount, 99, loadOpCount << 1, 3);
                    return;
                }
            }
        } else {
            if (event == 0) {
                // Entering restarts the queue at step 0.
                loadStep = 0;
                loadPaused = false;
                return;
            }

            if (event == 1) {
                // Leaving empties the queue, so opcodes must be added after this runs.
                loadOpCount = 0;
                return;
            }

            if (event == 5) {
                beginLockedFrame();
                setSelection(-1, -1);
                setOverlay(-1);
            }
        }
    }

    private static void countLevelBlocks() {
        blockCache = (byte[][][]) null;
        int total = 0;

        try {
            // Each of files 0 to 6 starts with its block count. An exception stops the summing,
            // and blockCache is sized from whatever was counted before it.
            for (int file = 0; file < 7; ++file) {
                DataInputStream stream = openStream(0 + file);
                total += stream.readInt();
                stream.close();
            }
        } catch (Exception ignored) {
        }

        blockCache = new byte[total][][];
    }

    private static void loadPanelSlots(int group, int block) {
        beginGroup(group);

        int first;
        // first ends at the group's first block, or at the array length if the group is absent.
        // The group's blocks are taken to follow it consecutively.
        for (first = 0; first < blockGroupIds.length && blockGroupIds[first] != group; ++first) {
        }

        if (block >= 0) {
            // A given block is an absolute index, not relative to first.
            loadBlockData(block);
        } else {
            for (int index = 0; index < groupBlocks[group].length; ++index) {
                loadBlockData(first + index);
            }
        }

        endGroup(group);
    }

    private static byte[][] loadBlockData(int mapID) {
        if (blockCache[mapID] == null) {
            try {
                DataInputStream stream;
                // The stream holds a count byte, then for each block a length byte, where 255
                // escapes to a following unsigned short. For example, FF 01 2C gives 300.
                byte[][] blocks = new byte[(stream = openBlockStream(mapID)).readUnsignedByte()][];

                for (int index = 0; index < blocks.length; ++index) {
                    int length;
                    if ((length = stream.readUnsignedByte()) == 255) {
                        length = stream.readUnsignedShort();
                    }

                    blocks[index] = new byte[length];
                    stream.readFully(blocks[index]);
                }

                // The entry is stored only after every block is read. A failed read leaves it null
                // and returns null, and the next call tries again.
                blockCache[mapID] = blocks;
                stream.close();
            } catch (Exception ignored) {
            }
        }

        return blockCache[mapID];
    }

    private static void showMenuPanel() {
        // The old slot is removed first, so at most one menu slot exists.
        if (menuSlot != -1) {
            markSlotDone(menuSlot);
            clearSlotLocked(menuSlot);
            menuSlot = -1;
        }

        // Expanded, x is menuX + 21 with frame 1. Collapsed, x is menuX - 3 with frame 0. y is
        // menuY + 29 either way.
        int x = menuX + 0 + 18 - 3;
        int y = menuY + 25 + 4;
        int frame = 1;
        x += 6;
        if (!menuExpanded) {
            x = menuX + 0 + 3;
            frame = 0;
            x -= 6;
        }

        menuSlot = initSlot(uiSprites[2], 0, x, y, frame, 0, 2, false, false, -1, -1, 0);
        setSlotAlpha(menuSlot, 2);
    }

    private static void showCursorSlot(int row) {
        // The marker is drawn only while bit value 4 of optionFlags is set.
        if ((optionFlags & 4) == 4) {
            if (markerSlot != -1) {
                markSlotDone(markerSlot);
                clearSlotLocked(markerSlot);
                markerSlot = -1;
            }

            int x = menuX + 6;
            // Rows are 17 pixels apart, so row 2 sits at menuY + 42.
            int y = menuY + 8 + 0 + row * 17;
            markerSlot = initSlot(uiSprites[3], 0, x, y, 0, 0, 2, false, false, -1, -1, 0);
            setSlotAlpha(markerSlot, 3);
        }
    }

    private static void selectSlotIndex(int index) {
        selectedEntry = index;
        targetEntry = selectedEntry;
        updateItemFlags(8, 9, 16384, 0);
        setSlotVisible(menuSlot, true);
        if (markerSlot != -1) {
            markSlotDone(markerSlot);
            clearSlotLocked(markerSlot);
            markerSlot = -1;
        }

        setItemValue(5, 10, entryTable[entryOffsets[selectedEntry] + 1]);

        int delta = -1;

        // This checks the previous, current and next entries, wrapping at both ends. The first
        // match gets the marker on row delta + 1, which is 0 to 2.
        while (delta <= 1) {
            int offset = entryOffsets[wrapIndex(selectedEntry + delta, 0, entryCount - 1)];
            if (entryTable[offset + 2] != getHoverValue()) {
                ++delta;
                continue;
            }

            if (markerSlot == -1) {
                showCursorSlot(delta + 1);
                return;
            }
            break;
        }
    }

    private static void moveSelection(int index) {
        // While locked, requests are dropped. Otherwise only targetEntry changes; selectedEntry is
        // set by selectSlotIndex.
        if (selectionLocked) {
            return;
        }
        targetEntry = wrapIndex(index, 0, entryCount - 1);
        clearItemFlag(8, 9, 16384);
    }

    // Collects the offsets of all entries (four shorts each) whose first word has bit 0 set.
    private static void rebuildIndexTable() {
        entryCount = 0;

        // Trailing shorts beyond a multiple of four are ignored. entryOffsets must have room for
        // every flagged entry.
        for (int index = 0; index < entryTable.length / 4; ++index) {
            int offset = index * 4;
            if ((entryTable[offset + 0] & 1) == 1) {
                entryOffsets[entryCount] = offset;
                ++entryCount;
            }
        }
    }
}
