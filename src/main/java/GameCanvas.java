import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    public static GloftCCUN midlet;

    public static GameCanvas instance;

    public static Thread gameThread;

    public static Graphics screenGraphics;

    public static int frameCounter;

    public static int frameTime;

    public static long lastFrameTime;

    public static int stateTop;

    public static int[] stateStack;

    public static int[] stateArgOffsets;

    public static byte[] stateArgs;

    public static int stateArgPos;

    public static byte[][][] textBlocks;
    public static byte[][][] barCache;
    public static byte[] resourceBars;

    public static int[] resourceEntries;

    public static FontRenderer[] fonts = new FontRenderer[2];

    public static int framePresses;

    public static int frameKeysDown;

    public static int keysDown;

    public static int pressedSinceFrame;

    public static int releasedSinceFrame;

    public static boolean keyBarDirty;
    public static byte keyLabelPage;

    public static byte[] leftKeyLabel;
    public static byte[] rightKeyLabel;

    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipWidth;
    public static int savedClipHeight;
    public static int savedColor;

    public static int fpsAccumulator = 0;
    public static String[] debugLabels = new String[14];
    public static byte[] debugKeyPos = new byte[14];

    public static byte[][] debugKeys = new byte[14][];

    public static boolean[] debugEnabled = new boolean[14];
    public static String[] debugText = new String[14];

    public static Image tileBuffer;

    public static Graphics tileBufferGraphics;
    public static int tileBufferWidth;
    public static int tileBufferHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static FontRenderer tileSprite;
    public static byte[][] tileMap;
    public static int tileChunkWidth;
    public static int tileChunkHeight;
    public static int tileMapWidth;
    public static Graphics activeGraphics;
    public static byte[] numberText;
    public static int talkingPerson;
    public static int conversationFlags;
    public static int dialogNode;
    public static int heldNode;
    public static int optionCount;
    public static int optionIndex;
    public static boolean playerControl;
    public static boolean topBarShown;
    public static boolean statusBarShown;
    public static FontRenderer messagePortrait;
    public static int mood;
    public static boolean useAltTargets;
    public static short[][] dialogLists;
    public static short[] dialogNodes;
    public static short[] optionRows;
    public static FontRenderer portrait;
    public static int portraitId;
    public static short[] messageStack;
    public static int messageCount;
    public static int messageCursor;
    public static int portraitX;
    public static int portraitFlag;
    public static int messageX;
    public static int messageY;
    public static int messageWidth;
    public static int messageHeight;
    public static int textIndent;
    public static int portraitWidth;
    public static int messageLine;
    public static int messageLineCount;
    public static boolean portraitOnLeft;
    public static boolean scriptedMode;
    public static short[] actorIds;
    public static int cameraX;
    public static int cameraY;
    public static int cameraGoalX;
    public static int cameraGoalY;
    public static int offsetX;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewportX;
    public static int viewportY;
    public static int viewportWidth;
    public static int viewportHeight;
    public static int mapWidth;
    public static int mapHeight;
    public static int boundsLeft;
    public static int boundsRight;
    public static int viewShiftX;
    public static int viewShiftY;
    public static int selectionIndex;
    public static int selectionCount;
    public static int flashStep;
    public static int flashLimit;
    public static int flashPeriod;
    public static int[] effectState;
    public static int[] effectParams;
    public static int activeZone;
    public static int previousZone;
    public static int[] drawArgs;
    public static int[][] viewStates;
    public static int repaintFlags;
    public static FontRenderer[] layerSprites;
    public static int[] clipRect;
    public static int cellDrawMask;
    public static int pickerIndex;
    public static int pickerTarget;
    public static FontRenderer[] spriteSets;
    public static FontRenderer[] extraSprites;
    public static FontRenderer splashSprite;
    public static short[] gameStats;
    public static int shownScore;
    public static int score;
    public static byte[] scoreDigits;
    public static boolean starKeyShown;
    public static boolean poundKeyShown;
    public static short[] itemTiles;
    public static byte pageSet;
    public static byte panelRow;
    public static byte panelColumn;
    public static short upArrow;
    public static short downArrow;
    public static short leftArrow;
    public static short rightArrow;
    public static short messageText;
    public static short[][] panelCursors;
    public static short[][] panelElements;
    public static int[] statePanels;
    public static boolean scrollArrowsLocked;
    public static int drawOriginX;
    public static int drawOriginY;
    public static int[] panelRepaint;
    public static int[] dirtyElements;
    public static int activeMenu;
    public static short[] softKeyTable;
    public static int resumeFrames;
    public static int pendingAction;
    public static int viewFlags;
    public static short[][] listTexts;
    public static short[][] listStyles;
    public static short[][] listStates;
    public static int[] listSizes;
    public static int[] listCursors;
    public static int[] savedListCursors;
    public static int[] listTops;
    public static int[] listBottoms;
    public static byte activeList;
    public static short markerX;
    public static short markerY;
    public static short markerSlot;
    public static byte pageLine;
    public static byte pageHiddenLines;
    public static byte creditsPage;
    public static byte creditsLine;
    public static byte creditsLinesShown;
    public static short creditsReveal;
    public static int rightSoftKey;
    public static int leftSoftKey;
    public static int[] pickerItems;
    public static int pickerItemCount;
    public static short pendingSlot;
    public static int hoverHotspot;
    public static int soundLoop;
    public static int[][] globalRules;
    public static short[] globalCommands;
    public static short[][] globalGroups;
    public static int[] enterCommands;
    public static short[] placeCommands;
    public static short[][] placeGroups;
    public static int[][] placeRules;
    public static int[][] placeChecks;
    public static short[] commandQueue;
    public static short queueTail;
    public static short queueHead;
    public static boolean scriptWaiting;
    public static int pointerKindMask;
    public static int waitStart;
    public static int listEntryCount;
    public static int[] listEntries;
    public static int listEntryIndex;
    public static int listType;
    public static int listFilter;
    public static boolean pageFromList;
    public static FontRenderer detailSprite;
    public static short detailFrame;
    public static boolean detailVisible;
    public static short entryScript;
    public static short summaryText;
    public static short summaryValue;
    public static short[] detailTexts;
    public static int selectedEntry;
    public static int cursorSpeedX;
    public static int cursorSpeedY;
    public static int cursorX;
    public static int cursorY;
    public static int prevCursorX;
    public static int prevCursorY;
    public static int sceneCode;
    public static int aimDY2;
    public static int cursorGoalX;
    public static int cursorGoalY;
    public static int cursorFlags;
    public static int savedCursorFlags;
    public static int cameraDelay;
    public static int shakeX;
    public static int cursorWidth;
    public static int cursorHeight;
    public static short[] actorSlots;
    public static int pickerX;
    public static int pickerY;
    public static boolean pickerOnRight;
    public static int pickerTimer;
    public static boolean pickerConfirmed;
    public static short pickerBox;
    public static short pickerMarker;
    public static byte[] charMap;
    public static short[] people;
    public static short[][] facts;
    public static short[][] pageLists;
    public static short[] places;
    public static short[][] placeClues;
    public static short[][] factGroups;
    public static short[] keyClues;
    public static short[] keyFacts;
    public static short[] entryRecords;
    public static short[][] groupMembers;
    public static short[] items;
    public static short[][] pageSets;
    public static short[] placeSettings;
    public static short[] layerSpriteIds;
    public static short[] layerShifts;
    public static short[][] layerCells;
    public static short[][] hotspots;
    public static byte optionFlags;
    public static byte[] opcodes;
    public static int[] opcodeArgs;
    public static byte opcodeCount;
    public static byte opcodeIndex;
    public static int loaderPhase;
    public static boolean inMainMenu;
    public static boolean musicPending;
    public static boolean loaderPaused;
    public static boolean confirmQuit;
    public static short[] dialogTemplates;
    public static short[] dialogStack;
    public static int dialogDepth;
    public static short dialogIcon;
    public static short[][] menus;
    public static int dialogHeight;
    public static short[] sectionLengths;
    public static byte[] sectionData;
    public static Display display;
    public static int activeCount;
    public static short[] activeSlots = new short[32];
    public static FontRenderer[] slotSprites = new FontRenderer[32];
    public static byte[] slotPage = new byte[32];
    public static short[] slotX = new short[32];
    public static short[] slotY = new short[32];
    public static byte[] slotAnimation = new byte[32];
    public static byte[] slotFrame = new byte[32];
    public static byte[] slotFrameTime = new byte[32];
    public static byte[] slotGroup = new byte[32];
    public static byte[] slotEndMode = new byte[32];
    public static short[] slotPrevX = new short[32];
    public static short[] slotPrevY = new short[32];
    public static short[] slotLeft = new short[32];
    public static short[] slotTop = new short[32];
    public static short[] slotWidth = new short[32];
    public static short[] slotHeight = new short[32];
    public static byte[] slotNextAnimation = new byte[32];
    public static byte[] slotNextEndMode = new byte[32];
    public static short[] slotEndEvent = new short[32];
    public static short[] slotFrameEventA = new short[32];
    public static short[] slotFrameEventB = new short[32];
    public static byte[] slotFlags = new byte[32];
    public static byte[] slotClip = new byte[32];
    public static int[] boundsBuffer = new int[4];
    public static int[] actionQueue = new int[20];
    public static int actionCount;
    public static int[] lineBreaks = new int[100];
    public static short itemSkippedLines = 0;
    public static short itemShownLines = 0;
    public static int actionCursor;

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

    public static int lastStreamLength;

    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        display = Display.getDisplay(midlet);
        stateStack = new int[0x10];
        stateArgOffsets = new int[0x10];
        stateArgs = new byte[0x100];
        stateTop = -1;
        stateArgPos = 0;
        activeZone = -1;
        previousZone = -1;
        activeGraphics = screenGraphics;
        scoreDigits = new byte[7];
        numberText = new byte[7];
        playerControl = true;
        topBarShown = true;
        statusBarShown = true;
        optionRows = new short[0x40];
        messageStack = new short[8];
        selectionIndex = -1;
        flashStep = -1;
        flashLimit = -1;
        flashPeriod = -1;
        effectState = new int[12];
        effectParams = new int[12];
        drawArgs = new int[4];
        viewStates = new int[2][5];
        placeSettings = new short[0xF];
        clipRect = new int[4];
        pickerIndex = 0;
        pickerTarget = 0;
        spriteSets = new FontRenderer[4];
        extraSprites = new FontRenderer[9];
        itemTiles = new short[3];
        fillShorts(itemTiles, -1);
        detailTexts = new short[6];
        upArrow = -1;
        downArrow = -1;
        leftArrow = -1;
        rightArrow = -1;
        talkingPerson = -1;
        gameStats = new short[7];
        actorSlots = new short[6];
        for (int index = 0; index < actorSlots.length; index++) {
            actorSlots[index] = -1;
        }
        cursorX = 0;
        cursorY = 0;
        resumeFrames = -1;
        musicPending = false;
        loaderPaused = false;
        statePanels = new int[0x10];
        for (int index = 0; index < statePanels.length; index++) {
            statePanels[index] = -1;
        }
        panelRepaint = new int[20];
        dirtyElements = new int[20];
        activeMenu = -1;
        resetCursorFlags();
        listTexts = new short[2][64];
        listStyles = new short[2][64];
        listStates = new short[2][64];
        listSizes = new int[2];
        listCursors = new int[2];
        savedListCursors = new int[2];
        listTops = new int[2];
        listBottoms = new int[2];
        activeList = 0;
        markerSlot = -1;
        rightSoftKey = -1;
        leftSoftKey = -1;
        pickerItems = new int[11];
        hoverHotspot = -1;
        enterCommands = new int[1];
        commandQueue = new short[0x40];
        waitStart = -1;
        listType = -1;
        selectedEntry = -1;
        pageFromList = false;
        savedCursorFlags = -1;
        soundLoop = -1;
        pendingSlot = -1;
        pickerBox = -1;
        pickerMarker = -1;
        confirmQuit = false;
        opcodes = new byte[0x30];
        opcodeArgs = new int[0x30];
        optionFlags |= 0xff;
        dialogStack = new short[208];
        dialogDepth = 0;
        dialogIcon = -1;
        actorIds = new short[2];
        initRuntime();
        pushState(3);
        initDebugLabels();
    }

    // The resource table, and the panel tables that the loader's activation already writes to.
    private static void initRuntime() {
        loadInfo();
        loadPanels();
    }

    // ================================================================
    // Shown and hidden
    // ================================================================

    public final synchronized void showNotify() {
        clearKeyState();
        midlet.startApp();
    }

    public final void hideNotify() {
        clearKeyState();
        midlet.pauseApp();
    }

    // ================================================================
    // Main loop
    // ================================================================

    public final void run() {
        if (gameThread != null) {
            Thread.yield();
            long now = System.currentTimeMillis();
            frameTime = (int)(now - lastFrameTime);
            lastFrameTime = now;
            framePresses = pressedSinceFrame;
            frameKeysDown = keysDown;
            pressedSinceFrame = 0;
            releasedSinceFrame = 0;
            updateDebug();
            runState(stateTop, 2);
            repaint();
            serviceRepaints();
            long elapsed;
            try {
                elapsed = System.currentTimeMillis() - lastFrameTime;
                if (elapsed < 83L) {
                    Thread.sleep(83L - elapsed);
                }
            } catch (Exception e) {
            }
            display.callSerially(this);
        } else {
            midlet.destroyApp(true);
        }
    }

    // ================================================================
    // Rendering
    // ================================================================

    public final void paint(Graphics g) {
        updateDebugStats();
        screenGraphics = g;
        runState(stateTop, 3);
        drawDebug();
        frameCounter++;
    }

    // ================================================================
    // Soft-key bar
    // ================================================================

    private static void setKeyLabelPage(int page) {
        keyLabelPage = (byte) page;
    }

    private static void drawKeyLabels() {
        screenGraphics.setClip(0, 118, 128, 10);
        if (leftKeyLabel != null) {
            fonts[0].currentPage = keyLabelPage;
            fonts[0].drawText(screenGraphics, leftKeyLabel, 1, 129, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (rightKeyLabel != null) {
            fonts[0].currentPage = keyLabelPage;
            fonts[0].drawText(screenGraphics, rightKeyLabel, 127, 129, Graphics.RIGHT | Graphics.BOTTOM);
        }
        keyBarDirty = false;
    }

    private static void setKeyLabels(byte[] rightLabel, byte[] leftLabel) {
        if (leftKeyLabel != leftLabel || rightKeyLabel != rightLabel) {
            keyBarDirty = true;
        }
        leftKeyLabel = leftLabel;
        rightKeyLabel = rightLabel;
    }

    private static void setKeyLabelIds(int rightLabelId, int leftLabelId) {
        setKeyLabels(rightLabelId != -1 ? getText(rightLabelId) : null,
                  leftLabelId != -1 ? getText(leftLabelId) : null);
    }

    // ================================================================
    // Debug overlay
    // ================================================================

    private static void setDebugLabel(int index, byte[] keySequence, String label) {
        debugLabels[index] = label;
        debugKeys[index] = keySequence;
    }

    private static void initDebugLabels() {
        setDebugLabel(0, new byte[0], "Fps Counter");
        setDebugLabel(1, new byte[0], "Free memory");
        setDebugLabel(2, new byte[0], "Total memory");
        fpsAccumulator = 0;
        initDebugKeys();
    }

    // Key sequences are key bit numbers: eight times '*', '#' or '0'.
    private static void initDebugKeys() {
        debugKeys[0] = new byte[] {15, 15, 15, 15, 15, 15, 15, 15};
        debugKeys[1] = new byte[] {14, 14, 14, 14, 14, 14, 14, 14};
        debugKeys[2] = new byte[8];
    }

    // The debug layer keeps no dirty regions of its own.
    private static void processDirtyFlags() {
    }

    private static void updateDebugStats() {
        processDirtyFlags();
        if ((frameCounter & 7) != 0) {
            return;
        }
        if (debugEnabled[0]) {
            // The reading is one frame's time, taken every eighth frame.
            fpsAccumulator += frameTime;
            int fps = 10000 / fpsAccumulator;
            debugText[0] = "FPS : " + fps / 10 + "." + fps % 10;
            fpsAccumulator = 0;
        }
        if (debugEnabled[1]) {
            System.gc();
            long freeMem = Runtime.getRuntime().freeMemory();
            debugText[1] = "" + freeMem / 1024L + "." + freeMem % 1024L;
        }
        if (debugEnabled[2]) {
            long totalMem = Runtime.getRuntime().totalMemory();
            debugText[2] = "" + totalMem / 1024L + "." + totalMem % 1024L;
        }
    }

    // Each entry toggles once its whole key sequence has been typed.
    private static void updateDebugEntries() {
        for (int i = 0; i < 14; i++) {
            if (debugKeys[i] == null) continue;
            int keyMask = 1 << debugKeys[i][debugKeyPos[i]];
            if (isKeyPressed(keyMask)) {
                debugKeyPos[i]++;
                if (debugKeyPos[i] >= debugKeys[i].length) {
                    debugEnabled[i] = !debugEnabled[i];
                    debugKeyPos[i] = 0;
                    if (!debugEnabled[i]) {
                        debugText[i] = null;
                    }
                }
            } else if (anyKeyPressed()) {
                debugKeyPos[i] = 0;
            }
        }
    }

    private static void updateDebug() {
        updateDebugEntries();
        updateDebugStats();
    }

    private static void drawDebug() {
        saveClip();
        Font font = screenGraphics.getFont();
        int lineH = font.getHeight() + 2;
        int y = 0;
        for (int i = 0; i < 14; i++) {
            if (debugText[i] == null) continue;
            int lineW = font.stringWidth(debugText[i]) + 2;
            screenGraphics.setClip(0, y, lineW, lineH);
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRect(0, y, lineW, lineH);
            screenGraphics.setColor(0);
            screenGraphics.drawString(debugText[i], 1, y, Graphics.TOP | Graphics.LEFT);
            y += lineH;
        }
        restoreClip();
    }

    private static void saveClip() {
        savedClipX = screenGraphics.getClipX();
        savedClipY = screenGraphics.getClipY();
        savedClipWidth = screenGraphics.getClipWidth();
        savedClipHeight = screenGraphics.getClipHeight();
        savedColor = screenGraphics.getColor();
    }

    private static void restoreClip() {
        screenGraphics.setColor(savedColor);
        screenGraphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    // ================================================================
    // Utility methods
    // ================================================================

    private static int readBigEndianInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24)
             + ((data[offset + 1] & 0xFF) << 16)
             + ((data[offset + 2] & 0xFF) << 8)
             + (data[offset + 3] & 0xFF);
    }

    private static int writeBigEndianInt(byte[] data, int offset, int value) {
        data[offset]     = (byte)((value >> 24) & 0xFF);
        data[offset + 1] = (byte)((value >> 16) & 0xFF);
        data[offset + 2] = (byte)((value >> 8) & 0xFF);
        data[offset + 3] = (byte)(value & 0xFF);
        return offset + 4;
    }

    private static void readShorts(short[] array, int offset, DataInputStream in, int count) {
        try {
            for (int i = 0; i < count; i++) {
                array[offset + i] = in.readShort();
            }
        } catch (Exception e) {
        }
    }

    private static void readInts(int[] array, int offset, DataInputStream in, int count) {
        try {
            for (int i = 0; i < count; i++) {
                array[offset + i] = in.readInt();
            }
        } catch (Exception e) {
        }
    }

    private static short[] readShortArray(DataInputStream in, int recordSize) {
        try {
            int len = in.readInt();
            short[] arr = new short[len * recordSize];
            readShorts(arr, 0, in, arr.length);
            return arr;
        } catch (Exception e) {
            return null;
        }
    }

    private static int[] readIntArray(DataInputStream in, int recordSize) {
        try {
            int len = in.readInt();
            int[] arr = new int[len * recordSize];
            readInts(arr, 0, in, arr.length);
            return arr;
        } catch (Exception e) {
            return null;
        }
    }

    private static short[] readShortArrayOne(DataInputStream in) {
        return readShortArray(in, 1);
    }

    // ================================================================
    // State stack
    // ================================================================

    // The high bit of a stack entry marks a state that has been started.
    private static void pushState(int stateId) {
        if (stateTop >= 0 && (stateStack[stateTop] & 0x80000000) != 0) {
            stateStack[stateTop] &= 0x7fffffff;
            runState(stateTop, 4);
        }
        stateStack[++stateTop] = stateId;
        stateArgOffsets[stateTop + 1] = stateArgPos;
        runState(stateTop, 0);
    }

    private static void popState() {
        if ((stateStack[stateTop] & 0x80000000) != 0) {
            stateStack[stateTop] &= 0x7fffffff;
            runState(stateTop, 4);
        }
        runState(stateTop, 1);
        stateStack[stateTop--] = -1;
        stateArgPos = stateArgOffsets[stateTop + 1];
    }

    private static void setState(int stateId, boolean fullReset) {
        if (stateTop >= 0) {
            popState();
        }
        if (fullReset) {
            while (stateTop >= 0) {
                popState();
            }
        }
        pushState(stateId);
    }

    private static void setStateSimple(int stateId) {
        setState(stateId, false);
    }

    private static void popToState(int stateId) {
        while (stateTop > 0 && (stateStack[stateTop] & 0x7fffffff) != stateId) {
            popState();
        }
    }

    // ================================================================
    // State dispatch
    // ================================================================

    private static void dispatchState(int stateId, int level, int event) {
        switch (stateId) {
            case 0:
                updateMessageState(level, event);
                break;
            case 1:
                updatePlaceState(event);
                break;
            case 2:
                updateListState(level, event);
                break;
            case 3:
                updateSplashState(event);
                break;
            case 4:
                updateConversationState(level, event);
                break;
            case 5:
                updateLoaderState(level, event);
                break;
            case 6:
                updateCreditsState(level, event);
                break;
            case 7:
                updateMainMenuState(level, event);
                break;
            case 8:
                updatePromotionState(event);
                break;
            case 9:
                updatePanelState(level, event);
                break;
            case 10:
                updateDialogState(level, event);
                break;
            case 11:
                updateItemPickerState(level, event);
                break;
            case 14:
                updateSoundPromptState(event);
                break;
        }
    }

    public static void runState(int level, int event) {
        activeGraphics = screenGraphics;
        if (event == 3 && (stateStack[stateTop] & 0x80000000) == 0) {
            return;
        }
        if (event == 2 && (stateStack[stateTop] & 0x80000000) == 0) {
            stateStack[stateTop] |= 0x80000000;
            runState(level, 5);
        }
        dispatchState(stateStack[stateTop] & 0x7fffffff, level, event);
        switch (event) {
            case 1:
                statePanels[level] = -1;
                break;
            case 2:
                handleSoftKey();
                updateEffects();
                updateAllSlots();
                if (resumeFrames > 0) {
                    resumeFrames--;
                    applyPanel(level);
                }
                break;
            case 3:
                refreshSoftKeys();
                drawEffects();
                drawAllSlots();
                if (keyBarDirty) {
                    drawKeyLabels();
                }
                break;
            case 4:
                savedListCursors[activeList] = listCursors[activeList];
                clearKeyState();
                setSlotVisible(leftArrow, false);
                setSlotVisible(rightArrow, false);
                setSlotVisible(upArrow, false);
                setSlotVisible(downArrow, false);
                if (markerSlot != -1) {
                    markSlotDone(markerSlot);
                    clearSlotHeld(markerSlot);
                    markerSlot = -1;
                }
                break;
            case 5:
                applyPanel(level);
                clearKeyState();
                break;
            case 6:
                runState(level, 4);
                GameEngine.stop();
                break;
            case 7:
                runState(level, 5);
                int stateId = stateStack[stateTop] & 0x7fffffff;
                if (stateId != 0 && stateId != 2 && stateId != 5 && stateId != 10 && stateId != 9
                        && effectParams[5] != 2) {
                    if (talkingPerson != -1) {
                        runAction(12, 0);
                    } else if (activeZone == 0) {
                        runAction(20, 0);
                    } else if (activeZone != -1) {
                        runAction(19, 0);
                    }
                }
                if (musicPending) {
                    GameEngine.play(GameEngine.MENU_MUSIC);
                }
                resumeFrames = 2;
                listCursors[activeList] = savedListCursors[activeList];
                break;
        }
    }

    // ================================================================
    // Slot pool
    // ================================================================

    private static void clearSlots() {
        activeCount = 0;
        for (short i = 0; i < 32; i++) {
            activeSlots[i] = i;
            slotSprites[i] = null;
        }
    }

    private static short allocSlot() {
        return allocSlotWithDefaults(null, 0, 0, 0, 0, 0, 0, true);
    }

    private static short initSlot(FontRenderer sprite, int page, int x, int y,
                                  int animation, int group, int endMode, boolean mirrorX,
                                  boolean mirrorY, int nextAnimation, int nextEndMode, int endEvent) {
        if (activeCount >= 32) {
            return -1;
        }
        short slot = activeSlots[activeCount];
        activeCount++;
        slotPrevX[slot] = 0;
        slotPrevY[slot] = 0;
        slotLeft[slot] = 0;
        slotTop[slot] = 0;
        slotWidth[slot] = 0;
        slotHeight[slot] = 0;
        slotFrameEventA[slot] = 0;
        slotFrameEventB[slot] = 0;
        slotFlags[slot] = 0;
        configureSlot(slot, sprite, page, x, y, animation, group, endMode, mirrorX, mirrorY, nextAnimation, nextEndMode, endEvent);
        return slot;
    }

    private static short allocSlotWithDefaults(FontRenderer sprite, int page, int x, int y,
                                                int animation, int group, int endMode, boolean mirrorX) {
        return initSlot(sprite, page, x, y, animation, group, endMode, mirrorX, false, -1, -1, 0);
    }

    // ================================================================
    // Sprites
    // ================================================================

    private static FontRenderer loadSprite(int id, int page, boolean cacheImages, boolean deferred) {
        FontRenderer sprite = new FontRenderer();
        sprite.load(openResourceStream(id), 0, lastStreamLength);
        if (page != -1) {
            sprite.currentPage = page;
        }
        sprite.cacheImages = cacheImages;
        sprite.deferred = deferred;
        return sprite;
    }

    // Bits 2 to 5 of the style select the palette page.
    static void setSpritePalette(FontRenderer sprite, int style) {
        sprite.currentPage = (style >> 2) & 15;
    }

    // ================================================================
    // Screen effects
    // ================================================================

    // Each of the two slots takes 6 ints of effectState (type, frames left, step, value) and of
    // effectParams (x, y, height, -, -, mode). A slot is a black band 128 pixels wide that moves
    // by its step each frame until its frames run out.
    private static void setEffect(int slot, int type, int duration, int x, int y, int height, int step, int value, int mode) {
        int base = slot * 6;
        effectState[base] = type;
        effectState[base + 1] = duration;
        effectState[base + 2] = step;
        effectState[base + 3] = value;
        effectParams[base] = x;
        effectParams[base + 1] = y;
        effectParams[base + 2] = height;
        effectParams[base + 5] = mode;
    }

    private static void updateEffects() {
        for (int i = 0; i < 12; i += 6) {
            if (effectState[i] != 0) {
                effectParams[i + 1] += effectState[i + 2];
                if (--effectState[i + 1] <= 0) {
                    effectState[i] = 0;
                }
                repaintFlags |= 0xf;
            }
        }
    }

    private static void drawEffects() {
        screenGraphics.setClip(0, 0, 128, 128);
        screenGraphics.setColor(0);
        for (int i = 0; i < 12; i += 6) {
            if (effectState[i] != 0) {
                screenGraphics.fillRect(effectParams[i], effectParams[i + 1], 128, effectParams[i + 2]);
            }
        }
    }

    // ================================================================
    // Repaint requests
    // ================================================================

    private static void refreshScreen() {
        repaintFlags |= 0xf;
        keyBarDirty = true;
    }

    // Paints the state below the given level, then clears the given request bits.
    private static void drawStateBackground(int level, int mask) {
        if (level > 0) {
            dispatchState(stateStack[level - 1] & 0x7fffffff, level - 1, 3);
        }
        repaintFlags &= ~mask;
    }

    // ================================================================
    // Script helpers
    // ================================================================

    // Field 9 of a hotspot record (row << 8 | index, stride 10) links it to a layerCells record.
    private static void setHotspotLink(short hotspot, short link) {
        hotspots[hotspot >> 8][(hotspot & 0xff) * 10 + 9] = link;
    }

    // After a change to dialogNodes, an open conversation (state 4) lists its options again.
    private static void refreshConversationOptions() {
        if ((stateStack[stateTop] & 0x7fffffff) == 4) {
            collectVisible();
        }
    }

    private static void vibrate(short duration) {
        display.vibrate(duration);
    }

   // slotFlags bits: 0x01 mirrored in x, 0x02 mirrored in y, 0x04 held on last frame, 0x08 finished,
   // 0x10 pending removal, 0x20 changed, 0x40 visible

   private static void setClipForRegion(Graphics graphics, int region) {
      if(region == 0) {
         graphics.setClip(0, 0, 128, 128);
      } else if(region == 1) {
         // Region 1 is the viewport. Region ids outside 0–3 leave the clip unchanged.
         graphics.setClip(viewportX, viewportY, viewportWidth, viewportHeight);
      } else if(region == 2) {
         graphics.setClip(0, 15, 128, 96);
      } else if(region == 3) {
         graphics.setClip(pickerX + 1, pickerY + 1, 15, 65);
      }

   }

   private static int getSlotAnimation(short slot) {
      return slot < 0?0:slotAnimation[slot];
   }

   private static FontRenderer getSlotSprite(short slot) {
      return slot < 0?null:slotSprites[slot];
   }

   private static boolean isSlotVisible(short slot) {
      if(slot < 0) {
         return false;
      } else {
         return (slotFlags[slot] & 64) != 0;
      }
   }

   private static void loadTiles(int spriteId, int tileMapId, int width, int height, int page) {
      int[] ids = {tileMapId, -1};
      tileWidth = width;
      tileHeight = height;
      // If either id is -1 the tiles are released, which also zeroes the cell size just set.
      if(spriteId != -1 && tileMapId != -1) {
         loadTileSprite(spriteId, page);
         loadTileMap(ids, 0, true);
         return;
      }

      releaseTiles();
   }

   private static void releaseTiles() {
      tileChunkWidth = 0;
      tileChunkHeight = 0;
      if(tileSprite != null) {
         tileSprite.clearImageCache();
         tileSprite = null;
      }

      tileMap = null;
      tileWidth = 0;
      tileHeight = 0;
   }

   private static boolean hasAction(int action) {
      return findActionIndex(action) >= 0;
   }

   private static int findActionIndex(int action) {
      // Actions are matched by their low byte alone.
      int id = action & 255;

      for(int index = 0; index < actionCount; ++index) {
         if((actionQueue[index] & 255) == id) {
            return index;
         }
      }

      return -1;
   }

   private static void removeActionAt(int index) {
      --actionCount;

      for(; index < actionCount; ++index) {
         actionQueue[index] = actionQueue[index + 1];
      }

   }

   private static int getEntryKind(int entry) {
      // Each entry record takes 10 shorts, and the kind is the low byte of the first.
      return entryRecords[entry * 10 + 0] & 255;
   }

   private static int getFactState(int fact) {
      // The high byte picks the facts row and the low byte the pair. Each pair is two shorts
      // wide.
      int row = fact >> 8;
      int pair = fact & 255;
      return facts[row][pair * 2 + 0] & 255;
   }

   private static int clampKind(int value, int expected) {
      // For an expected 16 or 4 the value acts as a threshold. A kind of 20 checked against 16
      // becomes 16 and matches. A kind of 3 checked against 4 stays 3 and fails. For 64 only an
      // exact 64 matches.
      if(expected == 64) {
         if(value == 64) {
            return 64;
         }
      } else if(expected == 16) {
         if(value >= 16) {
            return 16;
         }
      } else if(expected == 4 && value >= 4) {
         return 4;
      }

      return value;
   }

   // A condition packs its kind in the top byte, the expected value in the next byte and an id in the low 16 bits.
   private static boolean matchesCondition(int condition) {
      // The arithmetic shift sign-extends the kind, so kinds of 128 and above come out negative
      // and fall to the default case. In that case actual stays -1, which never equals an expected
      // value in 0..255.
      int kind = (condition & 0xff000000) >> 24;
      int expected = (condition & 0xff0000) >> 16;
      int id = condition & 0xffff;
      int actual = -1;
      switch(kind) {
      case 1:
         actual = clampKind(getEntryKind(id), expected);
         break;
      case 2:
         actual = getFactState(id);
         break;
      case 3:
         return (optionFlags & expected) == expected;
      default:
         break;
      }

      return actual == expected;
   }

   private static int packCondition(int kind, int value, int id) {
      return kind << 24 & 0xff000000 | value << 16 & 0xff0000 | id & 0xffff;
   }

   // Each rule lists its conditions followed by the command to queue when all of them hold.
   private static void applyRules(int[][] rules, int trigger, int onlyRule) {
      // A trigger of -1 fires every rule whose conditions all hold.
      boolean triggered = trigger == -1;
      int first = 0;
      int last = rules.length - 1;
      if(onlyRule >= 0) {
         first = onlyRule;
         last = onlyRule;
      }

      for(int rule = first; rule <= last; ++rule) {
         // The last element of each rule is the command, so a rule with one element has no
         // conditions.
         int conditionCount = rules[rule].length - 1;
         boolean allMatch = true;

         for(int index = 0; index < conditionCount; ++index) {
            if(!matchesCondition(rules[rule][index])) {
               allMatch = false;
               break;
            }

            // The mask 0xFF00FFFF compares only kind and id and ignores the expected byte. A
            // trigger therefore matches any condition on the same entry or fact, whatever value
            // that condition expects. The check runs only after the condition itself has matched.
            if((trigger & 0xff00ffff) == (rules[rule][index] & 0xff00ffff)) {
               triggered = true;
            }
         }

         if(allMatch && triggered) {
            enqueueCommand(rules[rule][conditionCount]);
         }
      }

   }

   private static void setCursorFlags(int flags) {
      // A value of -1 means nothing is saved. Nested calls keep the first saved value, so a single
      // restore returns to the state before the first set.
      if(savedCursorFlags == -1) {
         savedCursorFlags = cursorFlags;
      }

      // Bits 0xF000 belong to the caller's state, such as the 4096 lock bit. They are kept across
      // set and restore, and only the low 12 bits are replaced.
      cursorFlags = flags | cursorFlags & 0xf000;
   }

   private static void restoreCursorFlags() {
      if(savedCursorFlags != -1) {
         cursorFlags = savedCursorFlags | cursorFlags & 0xf000;
         savedCursorFlags = -1;
      }

   }

   private static void resetCursorFlags() {
      cursorFlags = placeSettings[8];
      cameraDelay = 0;
      shakeX = 0;
   }

   private static void setSlotPosition(short slot, int x, int y) {
      if(slot < 0) {
         return;
      } else {
         slotX[slot] = (short)x;
         slotY[slot] = (short)y;
      }
   }

   private static void updateSlotAnimation(int slot) {
      if(slot < 0) {
         return;
      } else if((slotFlags[slot] & 4) != 0) {
         return;
      } else {
         boolean finished = (slotFlags[slot] & 8) != 0;
         // A finished slot is marked for removal here and leaves the active list on the next
         // updateSlotsByGroup. A slot marked done is no longer drawn and leaves the active list
         // two updates later.
         if(finished) {
            slotFlags[slot] |= 16;
         }

         FontRenderer sprite;
         if((sprite = slotSprites[slot]) != null && !finished) {
            int steps = 1;
            while(steps > 0) {
               byte frameTicks = (byte)(slotFrameTime[slot] - 1);
               slotFrameTime[slot] = frameTicks;
               // A frame duration of 0 drives the timer to -1 on the next tick, so such frames
               // advance every tick.
               if(frameTicks <= 0) {
                  int nextFrame = slotFrame[slot] + 1;
                  byte animation = slotAnimation[slot];
                  int frameCount = sprite.getEntryCount(animation);
                  slotFlags[slot] |= 32;
                  if(nextFrame >= frameCount) {
                     // Mode 1 chains once into the queued next animation; with none queued it
                     // finishes and fires the end event. Mode 2 loops and fires the end event on
                     // every wrap. Mode 3 holds the last frame and sets bit 0x04.
                     switch(slotEndMode[slot]) {
                     case 1:
                        if(slotNextAnimation[slot] != -1) {
                           byte next = slotAnimation[slot] = slotNextAnimation[slot];
                           slotEndMode[slot] = slotNextEndMode[slot];
                           slotNextAnimation[slot] = -1;
                           nextFrame = 0;
                           slotFrameTime[slot] = (byte)sprite.getEntryDuration(next, 0);
                           break;
                        }

                        slotFlags[slot] |= 8;
                        pushAction(slotEndEvent[slot]);
                        break;
                     case 2:
                        nextFrame = 0;
                        slotFrameTime[slot] = (byte)sprite.getEntryDuration(animation, 0);
                        pushAction(slotEndEvent[slot]);
                        break;
                     case 3:
                        nextFrame = frameCount - 1;
                        slotFrameTime[slot] = (byte)sprite.getEntryDuration(animation, nextFrame);
                        slotFlags[slot] |= 4;
                        pushAction(slotEndEvent[slot]);
                        break;
                     default:
                        break;
                     }

                     slotFrame[slot] = (byte)nextFrame;
                  } else {
                     byte frameFlags;
                     // Byte 4 of each five-byte animation entry carries frame flags. Bit 0x10
                     // queues frame event A and bit 0x20 queues frame event B. Only frames reached by a normal
                     // advance are checked, not frame 0 after a wrap.
                     if(((frameFlags = sprite.animationEntries[(sprite.animationFirstEntry[animation] + nextFrame) * 5 + 4]) & 16) != 0) {
                        pushAction(slotFrameEventA[slot]);
                     }

                     if((frameFlags & 32) != 0) {
                        pushAction(slotFrameEventB[slot]);
                     }

                     slotFrame[slot] = (byte)nextFrame;
                     slotFrameTime[slot] = (byte)sprite.getEntryDuration(animation, nextFrame);
                  }
               }

               // With a single step the loop runs once. The check stops extra steps once the slot
               // has finished or is holding.
               if(--steps > 0 && (slotFlags[slot] & 12) != 0) {
                  steps = 0;
               }
            }

         }
      }
   }

   private static void updateSlotsByGroup(int group) {
      int index = 0;

      while(index < activeCount) {
         short slot = activeSlots[index];
         // Removal swaps the last live slot into this index, so the index is not advanced after a
         // removal. The moved slot gets checked too.
         if((slotFlags[slot] & 16) != 0) {
            removeActiveSlot(index);
         } else {
            ++index;
         }
      }

      for(int position = 0; position < activeCount; ++position) {
         short slot = activeSlots[position];
         if(group == -1 || group == slotGroup[slot]) {
            updateSlotAnimation(slot);
         }
      }

   }

   private static void updateAllSlots() {
      updateSlotsByGroup(-1);
   }

   private static void setSlotClip(short slot, int region) {
      if(slot < 0) {
         return;
      } else {
         slotClip[slot] = (byte)region;
      }
   }

   private static void drawGroupSlots(int group, boolean applyClip) {
      for(int index = 0; index < activeCount; ++index) {
         short slot;
         if(slotGroup[slot = activeSlots[index]] == group) {
            FontRenderer sprite;
            if((sprite = slotSprites[slot]) == null || (slotFlags[slot] & 8) != 0 || (slotFlags[slot] & 64) == 0) {
               slotLeft[slot] = 0;
               slotTop[slot] = 0;
               slotWidth[slot] = 0;
               slotHeight[slot] = 0;
               continue;
            }

            byte page = slotPage[slot];
            // The sprite's page is switched only for this draw and restored afterwards.
            int previousPage = sprite.currentPage;
            sprite.currentPage = page;
            if(applyClip) {
               setClipForRegion(screenGraphics, slotClip[slot]);
            }

            sprite.drawEntry(screenGraphics, slotAnimation[slot], slotFrame[slot], slotX[slot], slotY[slot], 0, 0, 0);
            if(page != previousPage) {
               sprite.currentPage = previousPage;
            }

            slotPrevX[slot] = slotX[slot];
            slotPrevY[slot] = slotY[slot];
            sprite.getEntryBounds(boundsBuffer, slotAnimation[slot], slotFrame[slot], 0, 0, 0, 0, 0);
            // getEntryBounds fills left, top, right and bottom. These are shifted right by 8 to
            // get pixels, so 0x0A00 becomes 10.
            slotLeft[slot] = (short)(slotX[slot] + (boundsBuffer[0] >> 8));
            slotTop[slot] = (short)(slotY[slot] + (boundsBuffer[1] >> 8));
            slotWidth[slot] = (short)(boundsBuffer[2] - boundsBuffer[0] >> 8);
            slotHeight[slot] = (short)(boundsBuffer[3] - boundsBuffer[1] >> 8);
         }
      }

   }

   private static void drawSlotGroup(int group) {
      drawGroupSlots(group, true);
   }

   private static void drawAllSlots() {
      int group = 1;
      // This draws group 0 and then the slots outside any group, so those slots end up on top.
      while(group > 0) {
         --group;
         drawSlotGroup(group);
      }

      drawSlotGroup(-1);
   }

   private static void finishSlotsWithSprite(FontRenderer sprite, int animation) {
      for(int index = 0; index < activeCount; ++index) {
         short slot = activeSlots[index];
         // An animation of -1 matches every animation of the sprite.
         if(slotSprites[slot] == sprite && (slotAnimation[slot] == animation || animation == -1)) {
            slotFlags[slot] |= 8;
         }
      }

   }

   private static void configureSlot(short slot, FontRenderer sprite, int page, int x, int y, int animation, int group, int endMode, boolean mirrorX, boolean mirrorY, int nextAnimation, int nextEndMode, int endEvent) {
      if(slot < 0) {
         return;
      } else {
         // The sprite must be stored before setSlotFrame so that the first frame's duration is
         // read from it. The mirror and visible bits are ORed in. initSlot clears slotFlags
         // first, so only a direct call on a live slot keeps bits left over from an earlier use.
         slotSprites[slot] = sprite;
         slotPage[slot] = (byte)page;
         slotX[slot] = (short)x;
         slotY[slot] = (short)y;
         setSlotFrame(slot, animation, 0);
         slotGroup[slot] = (byte)group;
         slotEndMode[slot] = (byte)endMode;
         slotFlags[slot] |= mirrorX?1:0;
         slotFlags[slot] |= mirrorY?2:0;
         slotFlags[slot] |= 64;
         slotNextAnimation[slot] = (byte)nextAnimation;
         slotNextEndMode[slot] = (byte)nextEndMode;
         slotEndEvent[slot] = (short)endEvent;
         setSlotClip(slot, 0);
      }
   }

   private static void setSlotVisible(short slot, boolean visible) {
      if(slot < 0) {
         return;
      } else {
         if(visible) {
            slotFlags[slot] |= 64;
         } else {
            slotFlags[slot] &= ~0x40;
         }

         slotFlags[slot] |= 32;
      }
   }

   private static void setSlotFrame(short slot, int animation, int frame) {
      if(slot < 0) {
         return;
      } else {
         slotAnimation[slot] = (byte)animation;
         slotFrame[slot] = (byte)frame;
         slotFrameTime[slot] = 0;
         if(slotSprites[slot] != null) {
            slotFrameTime[slot] = (byte)slotSprites[slot].getEntryDuration(animation, frame);
         }

         slotFlags[slot] |= 32;
      }
   }

   private static void markSlotDone(short slot) {
      if(slot < 0) {
         return;
      } else {
         slotFlags[slot] |= 8;
      }
   }

   private static void clearSlotHeld(short slot) {
      if(slot >= 0) {
         slotFlags[slot] &= ~4;
      }
   }

   /**
    * The released slot id is parked just past activeCount, so the tail of activeSlots holds the
    * free ids.
    */
   private static void removeActiveSlot(int index) {
      if(activeCount > 0) {
         --activeCount;
         short slot = activeSlots[index];
         activeSlots[index] = activeSlots[activeCount];
         activeSlots[activeCount] = slot;
         slotSprites[slot] = null;
      }
   }

   /**
    * The queue holds at most 20 entries and further actions are dropped. A low byte of 0 is never
    * queued. Bit 0x100 keeps only one entry per low-byte id.
    */
   private static void pushAction(int action) {
      if(actionCount >= 20) {
         return;
      } else if((action & 255) == 0) {
         return;
      } else if((action & 256) != 0 && hasAction(action)) {
         return;
      } else {
         actionQueue[actionCount] = action;
         ++actionCount;
      }
   }

   private static boolean consumeAction(int action) {
      int index;
      if((index = findActionIndex(action)) == -1) {
         return false;
      } else {
         // Bit 0x200 marks an action that stays queued after it is consumed.
         if((actionQueue[index] & 512) == 0) {
            removeActionAt(index);
         }

         return true;
      }
   }

   private static void loadTileSprite(int spriteId, int page) {
      tileSprite = loadSprite(spriteId, page, true, false);
      tileSprite.currentPage = page;
   }

   private static void loadTileMap(int[] ids, int start, boolean allocate) {
      int savedWidth = tileMapWidth;
      tileMapWidth = 0;
      int end = start;

      // Non -1 ids are assumed contiguous from start, so end is start plus their count. Each
      // resource holds a width byte, a height byte and a skipped int, then width × height tile
      // bytes in row order.
      for(int index = start; index < ids.length; ++index) {
         if(ids[index] != -1) {
            ++end;
         }
      }

      byte[][] chunks = new byte[end][];

      try {
         for(int index = start; index < end; ++index) {
            DataInputStream stream;
            tileChunkWidth = (stream = openDataStream(ids[index])).readByte();
            tileChunkHeight = stream.readByte();
            stream.readInt();
            chunks[index] = new byte[tileChunkWidth * tileChunkHeight];
            stream.readFully(chunks[index]);
            stream.close();
            tileMapWidth += tileChunkWidth;
         }
      } catch (Exception e) {
         ;
      }

      if(allocate) {
         // The map height comes from the last chunk read, and all chunks are expected to share it.
         // destX also assumes equal chunk widths.
         tileMap = new byte[tileChunkHeight][tileMapWidth];
      } else {
         tileMapWidth = savedWidth;
      }

      int destX = start * tileChunkWidth;

      for(int index = start; index < end; ++index) {
         int srcOffset = 0;

         for(int row = 0; row < tileChunkHeight; ++row) {
            System.arraycopy(chunks[index], srcOffset, tileMap[row], destX, tileChunkWidth);
            srcOffset += tileChunkWidth;
         }

         destX += tileChunkWidth;
      }

   }

   private static void createTileBuffer() {
      tileBufferWidth = 144;
      tileBufferHeight = 108;
      tileBuffer = Image.createImage(128, 96);
      tileBufferGraphics = tileBuffer.getGraphics();
   }

   private static void drawTileCell(int tile, int x, int y) {
      Graphics graphics = tileBufferGraphics;
      graphics.setClip(x, y, 12, 12);
      if(tile != -1) {
         // The low six bits pick the glyph and bits 6–7 give a value from 0 to 3. Byte tiles are
         // sign-extended, but the masks still yield those ranges. A tile of -1 fills the cell with
         // placeSettings[0].
         tileSprite.drawGlyphImage(graphics, tile & 63, x, y, (tile & 192) >> 6);
         return;
      }

      graphics.setColor(placeSettings[0]);
      graphics.fillRect(x, y, tileWidth, tileHeight);
   }

   private static void drawTileColumns(int firstColumn, int unused) {
      int endColumn = firstColumn + tileBufferWidth / tileWidth - 1;
      int rows = mapHeight / tileWidth;
      int x = 0;
      if(cameraX + viewShiftX >= boundsRight - (viewWidth >> 1)) {
         // Near the right bound the columns are shifted left so the last drawn column meets the
         // view's right edge.
         x = -(tileBufferWidth - viewWidth - tileWidth);
      }

      for(int column = firstColumn; column < endColumn; ++column) {
         int y = 0;

         for(int row = 0; row < rows; ++row) {
            drawTileCell(tileMap[row][column], x, y);
            y += tileHeight;
         }

         x += tileWidth;
      }

   }

   private static void blitTileBuffer(int x, int y, int width, int height) {
      int imageY = (viewHeight >> 1) - (cameraY + viewShiftY) + offsetY;
      // The clip's top is kept within the view, from viewportY to viewportY + viewHeight - height.
      int clipY = clamp(y, viewportY, viewportY + viewHeight - height);
      activeGraphics.setClip(x, clipY, width, height);
      activeGraphics.drawImage(tileBuffer, viewShiftX, imageY, Graphics.TOP | Graphics.LEFT);
   }

   private static void snapCamera(int x, int y) {
      setCameraGoal(x, y);
      cameraX = cameraGoalX;
      cameraY = cameraGoalY;
   }

   private static void setCameraGoal(int x, int y) {
      // The camera position is the view centre, kept half a view inside the bounds. boundsRight is
      // the right-hand limit set by setBounds.
      cameraGoalX = clamp(x, boundsLeft + (viewWidth >> 1), boundsRight - (viewWidth >> 1));
      cameraGoalY = clamp(y, viewHeight >> 1, mapHeight - (viewHeight >> 1));
   }

   // Moves the camera a twelfth of the remaining distance, at least one pixel per call.
   private static void updateCamera() {
      if(cameraX != cameraGoalX) {
         int distance;
         // Java division truncates toward zero, and any remainder adds one more step in the
         // direction of travel. A distance of 30 gives 2 + 1 = 3. A distance of -30 gives -3. A
         // distance of 24 gives exactly 2. The step never exceeds the distance, so the camera
         // never overshoots.
         int step = (distance = cameraGoalX - cameraX) / 12;
         if(distance % 12 != 0) {
            step = distance < 0?step - 1:step + 1;
         }

         cameraX += step;
      }

      if(cameraY != cameraGoalY) {
         int distance;
         int step = (distance = cameraGoalY - cameraY) / 12;
         if(distance % 12 != 0) {
            step = distance < 0?step - 1:step + 1;
         }

         cameraY += step;
      }

   }

   private static void alignCameraToGrid(int x, int y) {
      // This snaps x down to a 96-pixel step measured from the smallest camera x. With boundsLeft
      // 0 and viewWidth 128 the base is 64, so x = 250 gives 64 + 186 / 96 * 96 = 160.
      int alignedX = boundsLeft + (viewWidth >> 1) + (x - (boundsLeft + (viewWidth >> 1))) / 96 * 96;
      snapCamera(alignedX, y);
   }

   private static void focusCamera(int x, int y) {
      alignCameraToGrid(x, y);
      moveCursorTo(cameraX, cursorY);
      refreshScreen();
      viewFlags |= 2;
      redrawBackground();
   }

   private static void setCursorGoalToHotspot(int hotspot) {
      // The high 16 bits select a hotspot row and the low 16 bits an offset into it. Entries
      // offset+2..+5 are x, y, width and height, and the goal is the centre. For example, x 10 and
      // width 20 give 20.
      cursorGoalX = hotspots[hotspot >> 16][(hotspot & 0xffff) + 2] + (hotspots[hotspot >> 16][(hotspot & 0xffff) + 4] >> 1);
      cursorGoalY = hotspots[hotspot >> 16][(hotspot & 0xffff) + 3] + (hotspots[hotspot >> 16][(hotspot & 0xffff) + 5] >> 1);
   }

   private static void placeCursor(int x, int y) {
      moveCursorTo(x, y);
      // The camera aligns to the clamped cursor. Size is zeroed only afterwards, so the clamp used
      // the previous cursorWidth and cursorHeight.
      alignCameraToGrid(cursorX, cursorY);
      cursorSpeedX = 0;
      cursorSpeedY = 0;
      cameraDelay = 0;
      shakeX = 0;
      cursorWidth = 0;
      cursorHeight = 0;
   }

   private static void setCursorGoal(int x, int y) {
      cursorGoalX = clamp(x, boundsLeft + (cursorWidth >> 1), boundsRight - (cursorWidth >> 1));
      cursorGoalY = clamp(y, offsetY - 15, offsetY - 15 + viewHeight - cursorHeight + 9);
   }

   private static void moveCursorTo(int x, int y) {
      setCursorGoal(x, y);
      prevCursorX = cursorX;
      prevCursorY = cursorY;
      cursorX = cursorGoalX;
      cursorY = cursorGoalY;
   }

   private static boolean isAtGoal() {
      return cursorX == cursorGoalX && cursorY == cursorGoalY && cursorSpeedX == 0 && cursorSpeedY == 0;
   }

   private static void setBounds(int left, int right) {
      boundsLeft = left;
      boundsRight = right;
   }

   private static void lockPointer() {
      if(!scriptedMode) {
         for(int index = 0; index < actorSlots.length; ++index) {
            setSlotVisible(actorSlots[index], false);
         }

         cursorFlags |= 4096;
      }

   }

   private static void unlockPointer() {
      if(!scriptedMode) {
         // Only actorSlots 0 and 1 are shown again, so actorSlots needs at least two entries.
         // In scripted mode neither lockPointer nor unlockPointer does anything.
         for(int index = 0; index <= 1; ++index) {
            refreshScreen();
            setSlotVisible(actorSlots[index], true);
         }

         cursorFlags &= ~0x1000;
      }

   }

    private static void startFlash(int limit, int period) {
        flashStep = 0;
        flashLimit = limit;
        flashPeriod = period;
        consumeAction(13);
    }

    private static void tickFlash() {
        // The timer stops only on the tick after flashStep passes flashLimit. With limit 10 and
        // period 4, flashes occur at steps 0, 4 and 8, and action 269 is pushed on the 12th tick.
        if (flashStep > flashLimit) {
            flashStep = -1;
            pushAction(269);
        }

        // flashStep is -1 while idle. flashPeriod must not be 0 while the timer runs, or the modulo
        // throws.
        if (flashStep >= 0) {
            // Flash the view white once every period ticks.
            if (flashStep % flashPeriod == 0) {
                setClipForRegion(activeGraphics, 1);
                screenGraphics.setColor(-1);
                screenGraphics.fillRect(offsetX, offsetY, viewWidth, viewHeight);
            }

            ++flashStep;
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
            int ch = bytes[i] & 255;
            if (ch == 94) {
                // The byte after '^' is consumed as the style code, so it is never itself scanned
                // as an escape.
                ++i;
                renderer.applyStyleCode(bytes[i]);
            }
        }

    }

    private static int drawWrappedText(FontRenderer renderer, Graphics graphics, byte[] bytes, int x, int y, int anchor, int startLine, int maxLines) {
        if (maxLines < 1) {
            return 0;
        } else {
            byte ch;
            int lineCount = 0;
            int textLength = bytes.length;
            // lineBreaks is a shared 100-entry buffer holding the leading -1, one entry per CR or
            // LF byte, and the final length. The text may therefore contain at most 98 such bytes.
            // A CR LF pair counts as two breaks, with an empty line between them.
            int[] breaks = lineBreaks;
            // Line break offsets: -1 before the first line, the text length after the last.
            breaks[lineCount++] = -1;

            for (int pos = 0; pos < textLength; ++pos) {
                ch = bytes[pos];
                if (ch == 10 || ch == 13) {
                    breaks[lineCount++] = pos;
                }
            }

            breaks[lineCount] = textLength;
            // This is the number of lines drawn: all lines from startLine on, capped at maxLines.
            // For "ab\ncd\nef", breaks is {-1, 2, 5, 8} and lineCount is 3, so startLine 1 with
            // maxLines 5 draws 2 lines.
            int drawCount = lineCount - startLine < maxLines ? lineCount - startLine : maxLines;
            int lineHeight = renderer.lineSpacing + (renderer.glyphHeight[0] & 255);
            // BOTTOM lifts the block so its last line lands on y. VCENTER lifts it by half that
            // amount. With a line height of 12 and 3 lines, y moves up by 24 or 12.
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= lineHeight * (drawCount - 1);
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= lineHeight * (drawCount - 1) >> 1;
            }

            for (int line = startLine; line < startLine + drawCount; ++line) {
                FontRenderer.clipStart = breaks[line] + 1;
                FontRenderer.clipEnd = breaks[line + 1];
                // Style codes from the start of the text up to this line are replayed. The line
                // then begins with the styles set earlier, including those in lines skipped by
                // startLine.
                feedEscapes(renderer, bytes, 0, FontRenderer.clipStart);
                renderer.drawText(graphics, bytes, x, y, anchor);
                y += lineHeight;
            }

            // The clip range is static and shared by every renderer. It is reset so that later
            // drawText calls draw their whole text, and the underline is reset so it does not
            // carry over.
            FontRenderer.clipStart = -1;
            FontRenderer.clipEnd = -1;
            renderer.underlined = false;
            // This returns the total line count of the text, not the number of lines drawn.
            return lineCount;
        }
    }

    private static int layerScrollX(int row) {
        int position = cameraX + viewShiftX - (viewWidth >> 1);
        // Row 0, and any row with no pair in layerShifts, uses the plain position.
        if (row >= 1 && row < layerShifts.length / 2) {
            int pairIndex = row * 2;
            short rightShift = layerShifts[pairIndex + 0];
            short leftShift = layerShifts[pairIndex + 1];
            // Java masks int shift distances to five bits, so shifting right by 32 would leave the
            // value unchanged instead of clearing it. A shift of 32 is therefore tested explicitly
            // and means no extra offset. Otherwise, with leftShift = 0 and rightShift = 1, a position
            // of 100 gives 100 + 50 = 150.
            return rightShift == 32 ? position : position + (position << leftShift >> rightShift);
        } else {
            return position;
        }
    }

    private static void initClipRect() {
        clipRect[0] = 0;
        clipRect[1] = 15;
        clipRect[2] = 128;
        clipRect[3] = 96;
    }

    private static void drawRows(int pass) {
        for (int row = 0; row < layerShifts.length / 2; ++row) {
            drawRow(row, layerScrollX(row), pass);
        }
    }

    private static void drawRow(int row, int scrollX, int pass) {
        // Each cell takes 6 shorts. The offset is kept in 16 bits of the key, so a row must stay
        // below 65536 shorts.
        int count = layerCells[row].length / 6;

        for (int cell = 0; cell < count; ++cell) {
            // Cell keys pack the row in the high 16 bits and the record offset in the low 16 bits.
            int key = row << 16 | cell * 6 & 0xffff;
            drawCell(key, scrollX, pass);
        }

    }

    private static void drawCell(int key, int scrollX, int pass) {
        // Cell record layout, 6 shorts: flags, sprite reference, image index (low byte) with frame
        // index (high byte), state (low byte) with tick count (high byte), x, y. A cell with bit 0
        // set is never drawn.
        short flags = layerCells[(key & 0xffff0000) >> 16][(key & 0xffff) + 0];
        if ((flags & 1) == 1) {
            return;
        }

        if ((flags & cellDrawMask) == 0) {
            return;
        }

        short spriteRef = layerCells[(key & 0xffff0000) >> 16][(key & 0xffff) + 1];
        int imageIndex = layerCells[(key & 0xffff0000) >> 16][(key & 0xffff) + 2] & 255;
        short cellX = layerCells[(key & 0xffff0000) >> 16][(key & 0xffff) + 4];
        short cellY = layerCells[(key & 0xffff0000) >> 16][(key & 0xffff) + 5];
        int state = layerCells[(key & 0xffff0000) >> 16][(key & 0xffff) + 3] & 255;
        int drawX = offsetX + cellX - scrollX;
        int drawY = offsetY + cellY - (cameraY + viewShiftY - (viewHeight >> 1));
        // Only pass 2 applies offsetY and the vertical camera centring. The other passes place
        // the cell at cellY - viewShiftY.
        if (pass != 2) {
            drawY = cellY - viewShiftY;
        }

        // Pass 1 draws only static cells (state 0) and pass 2 only animated ones. Any other
        // pass value draws both.
        if (pass == 1 && state != 0) {
            return;
        }

        if (pass == 2 && state == 0) {
            return;
        }

        if ((flags & 2) == 2) {
            setClipForRegion(activeGraphics, 1);
        } else {
            activeGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        }

        FontRenderer renderer;
        // Bit 7 of the sprite reference selects spriteSets, using the low 7 bits as the index.
        // Without it, the value indexes layerSprites directly.
        if ((spriteRef & 128) != 0) {
            renderer = spriteSets[spriteRef & 127];
        } else {
            renderer = layerSprites[spriteRef];
        }
        // measureFrame runs before the horizontal visibility test, so it is applied even to cells
        // that are then not drawn.
        measureFrame(renderer, -1, imageIndex);
        if (drawX <= 128 && drawX + drawArgs[2] >= 0) {
            if (state == 0) {
                renderer.drawGlyphs(activeGraphics, imageIndex, drawX, drawY, 0, 0, 0);
            } else {
                // The high bytes of fields 2 and 3 hold the current frame and its tick counter.
                int frameIndex = (layerCells[(key & 0xffff0000) >> 16][(key & 0xffff) + 2] & 0xff00) >> 8;
                int tickCount = (layerCells[(key & 0xffff0000) >> 16][(key & 0xffff) + 3] & 0xff00) >> 8;
                // This return comes before the write-back, so the animation of this cell does not
                // advance while bit value 4 of optionFlags is clear.
                if (spriteRef == 131 && imageIndex == 0 && (optionFlags & 4) != 4) {
                    return;
                }

                boolean stopped = false;
                // State 1 holds the stored frame without counting ticks. State 2 loops back to
                // frame 0. States 3 and 4 stop on the last frame, and state 3 also sets the cell's
                // flags to 1. A tick count of 255 marks a stopped animation, so action 261 is pushed
                // only once per stop.
                if (state != 1 && tickCount != 255) {
                    if (tickCount >= renderer.getEntryDuration(imageIndex, frameIndex)) {
                        // The counter is cleared here and then incremented in the same tick, so it
                        // restarts at 1, not 0.
                        ++frameIndex;
                        tickCount = 0;
                        int frameCount = renderer.getEntryCount(imageIndex);
                        if (frameIndex >= frameCount) {
                            if (state == 2) {
                                frameIndex = 0;
                            } else if (state == 3) {
                                stopped = true;
                                setCellFlags(key, 1);
                            } else if (state == 4) {
                                stopped = true;
                            }

                            if (stopped) {
                                frameIndex = frameCount - 1;
                                tickCount = 255;
                                pushAction(261);
                            }
                        }
                    }

                    if (tickCount != 255) {
                        ++tickCount;
                    }
                }

                renderer.drawEntry(activeGraphics, imageIndex, frameIndex, drawX, drawY, 0, 0, 0);
                // The frame index and tick count are packed back into the high bytes, so each must
                // stay below 256.
                layerCells[(key & 0xffff0000) >> 16][(key & 0xffff) + 2] = (short) (frameIndex << 8 | imageIndex);
                layerCells[(key & 0xffff0000) >> 16][(key & 0xffff) + 3] = (short) (tickCount << 8 | state);
            }

        }
    }

    private static void initFonts() {
        initCharMap();
        fonts[0] = loadSprite(65, -1, true, false);
        fonts[0].charLookup = charMap;
        setSpritePalette(fonts[0], 0);
        fonts[1] = loadSprite(66, -1, true, false);
        fonts[1].charLookup = charMap;
        fonts[1].lineSpacing = 3;
        setSpritePalette(fonts[1], 4);
        fonts[0].underlineOffset = -1;
        fonts[0].underlineColor = -1;
        fonts[0].lineSpacing = 3;
    }

    // Maps byte values to glyph indexes: control bytes to 0, printable ones shifted down by 32.
    private static void initCharMap() {
        charMap = new byte[256];

        int i;
        for (i = 0; i < 32; ++i) {
            charMap[i] = 0;
        }

        // Values from 160 up map to 128 and above, which are stored as negative bytes. Readers
        // must mask with 255. For example, 200 maps to 168, stored as -88.
        for (i = 32; i < 256; ++i) {
            charMap[i] = (byte) (i - 32);
        }

    }

    private static void writeClueCounts(int zone) {
        if (zone >= 1 && zone <= 7) {
            int count = 0;
            int total = placeClues[zone].length;
            for (int i = 0; i < total; ++i) {
                if (getEntryKind(placeClues[zone][i]) != 2) {
                    ++count;
                }
            }

            setElementResource(7, 4, count);
            setElementResource(7, 6, total);
            // Element 3 (the clue icon) is written only when the count is positive. A zero count
            // leaves its previous value.
            if (count > 0) {
                setElementResource(7, 3, 8);
            }
        }

    }

    private static void writeFactCounts(int zone) {
        if (zone >= 1 && zone <= 7) {
            int group;
            // The highest of flags 9 down to 5 that is set picks the row, 4 down to 0. If none is
            // set, the loop ends with group 4, the same row as flag 9.
            for (group = 9; group >= 5; --group) {
                if (isFactKnown(0, group)) {
                    group -= 5;
                    break;
                }
            }

            int count = 0;
            int total = factGroups[group].length;

            for (int i = 0; i < total; ++i) {
                if (getFactState(factGroups[group][i]) != 0) {
                    ++count;
                }
            }

            setElementResource(7, 8, count);
            setElementResource(7, 10, total);
            if (count > 0) {
                setElementResource(7, 7, 23);
            }
        }

    }

    private static void fireInPlace() {
        if (!playerControl) {
            return;
        }

        int entry;
        int record;
        if (hoverHotspot != -1) {
            setStatusLine(2);
            entry = hoverHotspot;
            // hoverHotspot is a packed key into hotspots with 10-short records. Field 0 indexes
            // a 4-short item record, and -1 means no record.
            if ((record = hotspots[entry >> 16][(entry & 0xffff) + 0]) != -1 && (items[record * 4 + 0] & 1) == 1) {
                setElementResource(7, 2, hotspots[entry >> 16][(entry & 0xffff) + 9]);
                pickerIndex = 0;
                pickerTarget = 0;
                pushState(11);
            } else {
                enqueueCommand(hotspots[entry >> 16][(entry & 0xffff) + 7]);
            }

        } else {
            if ((viewFlags & 4) == 4) {
                focusCamera(cameraX - 1, cursorY);
            } else if ((viewFlags & 8) == 8) {
                focusCamera(cameraX + 96, cursorY);
            } else if (sceneCode == 1890 && pendingAction != -1) {
                runAction(pendingAction, 0);
                pendingAction = -1;
            } else {
                if (getSlotSprite(actorSlots[0]) == spriteSets[0] && getSlotAnimation(actorSlots[0]) == 0) {
                    setActorSprite(0, spriteSets[0], 4);
                } else if (getSlotAnimation(actorSlots[0]) == 2) {
                    setActorSprite(0, spriteSets[0], 4);
                } else if (getSlotAnimation(actorSlots[0]) == 4) {
                    setActorSprite(0, spriteSets[0], 4);
                } else {
                    setActorSprite(0, spriteSets[0], 5);
                }

            }
        }
    }

    private static void showStatusHint() {
        showElement(5, 9);
        showElement(5, 10);
        showElement(5, 12);
        showElement(5, 8);
    }

    private static void showStarKey() {
        showElement(5, 4);
        showElement(5, 2);
        starKeyShown = true;
    }

    private static void showPoundKey() {
        showElement(5, 5);
        showElement(5, 6);
        poundKeyShown = true;
    }

    private static void hideStatusHint() {
        hideElement(5, 9);
        hideElement(5, 10);
        hideElement(5, 12);
        hideElement(5, 8);
    }

    private static void hideStarKey() {
        hideElement(5, 4);
        hideElement(5, 2);
        starKeyShown = false;
    }

    private static void hidePoundKey() {
        hideElement(5, 5);
        hideElement(5, 6);
        poundKeyShown = false;
    }

    private static void blinkStarKey() {
        setElementFlags(5, 2, 32768, 0);
        showElement(5, 3);
        setElementFlags(5, 3, 16384, 0);
    }

    private static void blinkPoundKey() {
        setElementFlags(5, 6, 32768, 0);
        showElement(5, 7);
        setElementFlags(5, 7, 16384, 0);
    }

    private static void stopStarKeyBlink() {
        hideElement(5, 3);
        clearElementFlag(5, 3, 16384);
        clearElementFlag(5, 2, 32768);
    }

    private static void stopPoundKeyBlink() {
        hideElement(5, 7);
        clearElementFlag(5, 7, 16384);
        clearElementFlag(5, 6, 32768);
    }

    /**
     * Arrows start hidden. showSideArrows shows the side ones once placed, x moved right by 6.
     */
    private static short createArrow(int animation) {
        short slot = initSlot(spriteSets[2], 0, 0, 0, animation, 0, 2, false, false, -1, -1, 0);
        setSlotVisible(slot, false);
        return slot;
    }

    private static void showSideArrows(int leftX, int leftY, int rightX, int rightY) {
        setSlotPosition(leftArrow, leftX + 6, leftY);
        setSlotPosition(rightArrow, rightX + 6, rightY);
        setSlotVisible(leftArrow, true);
        setSlotVisible(rightArrow, true);
    }

    private static void setStatusLine(int mode) {
        if (mode == 2) {
            setElementResource(5, 9, 4095);
        } else {
            setElementResource(5, 9, 2236);
        }

        dirtyElements[5] |= 1024;
    }

    private static void showClueTotals() {
        if (gameStats[5] >= 2) {
            hideElement(7, 5);
            hideElement(7, 6);
        } else {
            showElement(7, 5);
            showElement(7, 6);
        }

    }

    private static void setTopBarName(int nameText) {
        setElementResource(7, 2, nameText);
        panelRepaint[7] |= 1;
    }

    private static void setStatusBar(int hintText, int lineMode, int starKey, int poundKey) {
        setStatusLine(lineMode);
        setElementResource(5, 10, hintText);
        if (hintText != -1) {
            showStatusHint();
        } else {
            hideStatusHint();
        }

        if (starKey == 1) {
            showStarKey();
        } else {
            hideStarKey();
        }

        if (poundKey == 1) {
            showPoundKey();
        } else {
            hidePoundKey();
        }

        // Element 12 is hidden last, so it stays hidden even when showStatusHint has just shown it.
        hideElement(5, 12);
    }

    private static void pollKeys() {
        if (!playerControl) {
            return;
        }

        // When both keys are pressed, '#' wins over '*'.
        if (poundKeyShown && isKeyPressed(KEY_POUND)) {
            runAction(18, 0);
        } else if (starKeyShown && isKeyPressed(KEY_STAR)) {
            runAction(6, 0);
        }

        // pendingAction is cleared on every active poll, whether or not a key fired.
        pendingAction = -1;
    }

    private static void drawTopBar() {
        if (topBarShown) {
            drawScreen(7, 0, 0);
        }

    }

    private static void rebuildLinks() {
        int linkIndex;
        boolean foundLinked = false;
        boolean solvedLinked = false;

        int i;
        int key;
        // For i below 11 the row part is 0, so these are the first 11 ten-short records of
        // hotspots row 0.
        for (i = 0; i < 11; ++i) {
            key = (i >> 8) << 16 | (i & 255) * 10 & 0xffff;
            short linkRef = hotspots[key >> 16][(key & 0xffff) + 9];
            setHotspotState(key, 0);
            if (linkRef != -1) {
                // Field 9 packs a layerCells reference: row in the high byte, cell number in the
                // low byte, with 6 shorts per cell. 0x0203 means row 2, offset 18. A value of -1
                // means no link.
                int linkedCell = linkRef >> 8;
                linkedCell = linkedCell << 16 | (linkRef & 255) * 6 & 0xffff;
                setCellFlags(linkedCell, 1);
            }
        }

        for (i = 0; i < entryRecords.length / 10; ++i) {
            int recordStart = i * 10;
            short kind = entryRecords[recordStart + 0];
            linkIndex = -1;
            // Kinds 4 and 8 share hotspot 10, and kind 64 uses hotspot 11. Only the first matching
            // entry of each links.
            if (kind != 4 && kind != 8) {
                if (kind != 16 && kind != 32) {
                    if (kind == 64 && !solvedLinked) {
                        linkIndex = 11;
                        solvedLinked = true;
                    }
                } else {
                    // Kinds 16 and 32 link to the hotspot numbered by entry field 5 minus 11265. A
                    // field 5 value of 11268 selects hotspot 3.
                    linkIndex = entryRecords[recordStart + 5] - 11265;
                }
            } else if (!foundLinked) {
                linkIndex = 10;
                foundLinked = true;
            }

            if (linkIndex != -1) {
                key = linkIndex >> 8;
                key = key << 16 | (linkIndex & 255) * 10 & 0xffff;
                short linkRef = hotspots[key >> 16][(key & 0xffff) + 9];
                setHotspotState(key, 1);
                if (linkRef != -1) {
                    int targetCell = linkRef >> 8;
                    targetCell = targetCell << 16 | (linkRef & 255) * 6 & 0xffff;
                    setCellFlags(targetCell, 2);
                }
            }
        }

    }

    private static void updateLinks() {
        int count = people.length / 9;
        boolean anyLinked = false;

        for (int i = 0; i < count; ++i) {
            short state = people[i * 9 + 0];
            short linkRef = people[i * 9 + 5];
            if (linkRef != -1) {
                int hotspotKey = linkRef >> 8 << 16 | (linkRef & 255) * 10 & 0xffff;
                int cellKey = hotspots[hotspotKey >> 16][(hotspotKey & 0xffff) + 9] >> 8 << 16
                        | (hotspots[hotspotKey >> 16][(hotspotKey & 0xffff) + 9] & 255) * 6 & 0xffff;
                // A record is linked only when its field 0 is at least 2 and bit 0 of field 1 in
                // its hotspot record is clear.
                if (state >= 2 && (hotspots[hotspotKey >> 16][(hotspotKey & 0xffff) + 1] & 1) != 1) {
                    anyLinked = true;
                    setHotspotState(hotspotKey, 1);
                    setCellFlags(cellKey, 2);
                }
            }
        }

        // Command 0 is queued at most once, however many records were linked.
        if (anyLinked) {
            enqueueCommand(0);
        }

    }

    private static void loadPlace(int resourceId) {
        byte[] bytes = readResource(resourceId);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
        // placeSettings is filled in place and must already have its final length. The reads below
        // must follow the layout of the resource.
        readShorts(placeSettings, 0, stream, placeSettings.length);
        layerSpriteIds = readShortArray(stream, 2);
        layerShifts = readShortArray(stream, 2);
        layerCells = readShortTable(stream, 6);
    }

    private static void clearPlace() {
        layerSpriteIds = null;
        layerShifts = null;
        layerCells = null;
    }

    private static void loadLayerSprite(int index) {
        int pairIndex = index * 2;
        layerSprites[index] = loadSprite(layerSpriteIds[pairIndex + 0], layerSpriteIds[pairIndex + 1], false, false);
        layerSprites[index].currentPage = layerSpriteIds[pairIndex + 1];

        int rows = layerShifts.length / 2;
        int count;
        for (int row = 0; row < rows; ++row) {
            count = layerCells[row].length / 6;

            for (int cell = 0; cell < count; ++cell) {
                int key = row << 16 | cell * 6 & 0xffff;
                short ref;
                if ((ref = layerCells[(key & 0xffff0000) >> 16][(key & 0xffff) + 1]) == index) {
                    int image = layerCells[(key & 0xffff0000) >> 16][(key & 0xffff) + 2] & 255;
                    int state = layerCells[(key & 0xffff0000) >> 16][(key & 0xffff) + 3] & 255;
                    // Cells with bit 7 set refer to spriteSets and are skipped here.
                    if ((ref & 128) == 0) {
                        prepareCellImages(layerSprites[ref], image, state);
                    }
                }
            }
        }
        releasePixelData(layerSprites[index]);
    }

    private static void disposeLayerSprites() {
        // Every element must be non-null. A second call does nothing, because the array has been
        // set to null.
        if (layerSprites != null) {
            for (int i = 0; i < layerSprites.length; ++i) {
                layerSprites[i].clearImageCache();
            }

            layerSprites = null;
        }

    }

    private static void loadHotspots(int resourceId) {
        byte[] bytes = readResource(resourceId);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
        hotspots = readShortTable(stream, 10);
    }

    private static void clearHotspots() {
        hotspots = null;
    }

    private static void loadScript(int resourceId) {
        byte[] bytes = readResource(resourceId);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
        readInts(enterCommands, 0, stream, 1);
        placeChecks = readIntTable(stream, 1);
        placeRules = readIntTable(stream, 1);
        placeCommands = readShortArray(stream, 3);
        placeGroups = readShortTable(stream, 1);
    }

    private static void clearPlaceScripts() {
        short i = 0;

        // Only every second slot of the queue is cleared.
        while (i < 64) {
            commandQueue[i] = -1;
            i += 2;
        }

        queueTail = 0;
        queueHead = 0;
        placeCommands = null;
        placeGroups = null;
        placeRules = null;
        placeChecks = null;
    }

    private static void loadFactsAndPeople() {
        byte[] bytes = readResource(71);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
        facts = readShortTable(stream, 2);
        people = readShortArray(stream, 9);
        pageLists = readShortTable(stream, 1);
    }

    private static void loadItems() {
        byte[] bytes = readResource(72);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
        items = readShortArray(stream, 4);
        // The list position goes back to the top whenever the records are reloaded.
        pickerIndex = 0;
        pickerTarget = 0;
    }

    private static void loadEntries() {
        byte[] bytes = readResource(69);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
        entryRecords = readShortArray(stream, 10);
        groupMembers = readShortTable(stream, 1);
    }

    private static void loadDialog(int resourceId) {
        byte[] bytes = readResource(resourceId);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
        dialogNodes = readShortArray(stream, 4);
        dialogLists = readShortTable(stream, 1);
    }

    private static void clearDialog() {
        dialogLists = null;
        dialogNodes = null;
    }

	/**
	 * The read order must match the layout of resource 67.
	 */
	private static void loadPanels()
	{
		byte[] archive = readResource(67);
		DataInputStream stream;
		panelCursors = readShortTable(stream = new DataInputStream(new ByteArrayInputStream(archive)), 3);
		panelElements = readShortTable(stream, 8);
		dialogTemplates = readShortArray(stream, 13);
		menus = readShortTable(stream, 4);
		softKeyTable = readShortArray(stream, 2);
	}

	private static void loadPageSets()
	{
		byte[] archive = readResource(73);
		pageSets = readShortTable(new DataInputStream(new ByteArrayInputStream(archive)), 4);
		pickerIndex = 0;
		pickerTarget = 0;
	}

	private static void startWipe(int duration, int step, int mode)
	{
		setEffect(0, 1, duration, 0, 0, 128, step, 0, mode);
		setEffect(1, 1, duration, 0, 128, 128, -17, 0, mode);
		// -1 marks every actor id slot as empty.
		for (int idx = 0; idx < actorIds.length; idx++)
		{
			actorIds[idx] = -1;
		}

		setSpritePalette(fonts[0], 0);
		setKeyLabelPage(fonts[0].currentPage);
	}

	private static void blankScreen(int duration)
	{
		setEffect(0, 1, duration, 0, 0, 128, 0, 0, 0);
		setEffect(1, 1, duration, 0, 128, 128, 0, 0, 0);
		setSpritePalette(fonts[0], 4);
		setKeyLabelPage(fonts[0].currentPage);
	}

	/**
	 * The low byte of field 2 is read before consumeAction and written back after it; any high
	 * byte is dropped. States 3 and 4 also consume action 5.
	 */
	private static void setCellState(int cell, int state)
	{
		setCellFlags(cell, 2);
		int old = layerCells[(cell & 0xffff0000) >> 16][(cell & 0xffff) + 2] & 0xFF;
		if (state == 4 || state == 3)
		{
			consumeAction(5);
		}

		layerCells[(cell & 0xffff0000) >> 16][(cell & 0xffff) + 2] = (short)old;
		layerCells[(cell & 0xffff0000) >> 16][(cell & 0xffff) + 3] = (short)state;
	}

	/**
	 * Place records are 7 shorts. Only the low byte of field 0 is replaced and the high byte is
	 * kept. Returns true only on a change.
	 */
	private static boolean setPlaceState(int place, int value)
	{
		int base = place * 7;
		if ((places[base + 0] & 0xFF) != value)
		{
			places[base + 0] &= ~0xff;
			places[base + 0] |= value;
			return true;
		}
		return false;
	}

	private static boolean setItemState(int itemOffset, int value)
	{
		// The change test compares the whole previous short, high byte included, with the new
		// low-byte value.
		short old = items[itemOffset + 0];
		items[itemOffset + 0] &= ~0xff;
		items[itemOffset + 0] |= value;
		if (old != value)
		{
			return true;
		}
		return false;
	}

	private static void setCellFlags(int cell, int flags)
	{
		layerCells[(cell & 0xffff0000) >> 16][(cell & 0xffff) + 0] = (short)flags;
	}

	/**
	 * Entry records are 10 shorts with the kind in the low byte of field 0. Kinds 4, 16 and 64
	 * are also announced in a message, and 64 counts as a key clue. Nothing happens when the kind
	 * is unchanged.
	 */
	private static boolean setEntryKind(int entry, int kind)
	{
		int base = entry * 10;
		if ((entryRecords[base + 0] & 0xFF) != kind)
		{
			int kindValue = kind & 255;
			entryRecords[base + 0] &= ~0xff;
			entryRecords[base + 0] |= kindValue;
			writeClueCounts(activeZone);
			GameEngine.play(174);
			if (kindValue == 4)
			{
				openDialog(11778, getEntryName(entry), 2);
				if (topBarShown && !scriptedMode)
				{
					initSlot(spriteSets[2], 0, 2, 8, 7, 0, 1, false, false, -1, -1, 0);
				}
			}
			else
			{
				if (kindValue == 16)
				{
					openDialog(11786, getEntryName(entry), 2);
				}
				else if (kindValue == 64)
				{
					countKeyClue(entry);
					openDialog(11776, getEntryName(entry), 2);
				}
			}

			int condition = packCondition(1, kindValue, entry);
			applyRules(placeRules, condition, -1);
			applyRules(globalRules, condition, -1);
			return true;
		}
		return false;
	}

	/**
	 * A fact id is row << 8 | pair, and each pair is 2 shorts: the state in the low byte, then
	 * the text. Only pairs above 4 are announced.
	 */
	private static void setFactState(int fact, int state)
	{
		int row = fact >> 8;
		int pair;
		int offset = (pair = fact & 255) * 2;
		if ((facts[row][offset] & 0xFF) != state)
		{
			facts[row][offset] &= ~0xff;
			facts[row][offset] |= state;
			int condition = packCondition(2, state, fact);
			applyRules(placeRules, condition, -1);
			applyRules(globalRules, condition, -1);
			int rowBase = row << 8;
			if (pair > 4)
			{
				if (state == 1)
				{
					countKeyFact(fact);
					if (rowBase == 256)
					{
						GameEngine.play(175);
						openDialog(11781, facts[row][pair * 2 + 1], 6);
						if (topBarShown && !scriptedMode && !isElementVisible(7, 11))
						{
							initSlot(spriteSets[2], 0, 80, 6, 6, 0, 1, false, false, -1, -1, 0);
						}
						return;
					}

					// rowBase is row × 256, so these are rows 2, 0 and 10 to 14. State 1 on
					// them is counted and run through the rules, but not announced.
					if (rowBase == 512 || rowBase == 0 || rowBase == 2560 || rowBase == 2816 || rowBase == 3072 || rowBase == 3328 || rowBase == 3584)
					{
						return;
					}

					GameEngine.play(175);
					openDialog(11779, facts[row][pair * 2 + 1], 2);
				}
				else
				{
					// State 2 has an effect only on row 1.
					if (state != 2 || rowBase != 256)
					{
						return;
					}

					writeFactCounts(activeZone);
					openDialog(11785, facts[row][pair * 2 + 1], 6);
				}
			}
		}
	}

	private static void markCellPair(int first, int second)
	{
		setCellFlags(first, 1);
		setCellFlags(second, 2);
	}

	private static void setHotspotState(int hotspot, int state)
	{
		hotspots[hotspot >> 16][(hotspot & 0xffff) + 1] &= ~0xff;
		hotspots[hotspot >> 16][(hotspot & 0xffff) + 1] |= state & 0xFF;
	}

	private static void setHotspotPair(int first, int second)
	{
		setHotspotState(first, 0);
		setHotspotState(second, 1);
	}

	/**
	 * Finds the selectable hotspot under the cursor. Selectable means flag low byte 1 and a flag bit
	 * shared with pointerKindMask. Most side effects run only when the hovered entry changes.
	 */
	private static void updateHoverHotspot(int layer)
	{
		if (hotspots == null)
		{
			return;
		}

		if (scriptedMode)
		{
			return;
		}

		int previousHover = hoverHotspot;
		hoverHotspot = -1;
		int from = layer;
		int to = layer;
		if (layer == -1)
		{
			// With layer -1, every layer is scanned from the last down to 0, so higher layers
			// win. layerShifts holds two shorts per layer.
			from = layerShifts.length / 2 - 1;
			to = 0;
		}

		int cursorAnimation;
		// Pointer animations 1 and 3 move the probe point 12 pixels lower.
		int hoverOffset = (cursorAnimation = getSlotAnimation(actorSlots[0])) != 3 && cursorAnimation != 1 ? 0 : 12;
		for (int i = from; i >= to && hoverHotspot == -1; i--)
		{
			if (hotspots[i] != null)
			{
				int probeX = cursorX + (layerScrollX(i) - layerScrollX(0));
				int count = hotspots[i].length / 10;
				for (int j = 0; j < count; j++)
				{
					// Entries pack the layer in the high 16 bits and the record offset (j × 10) in
					// the low 16.
					int entry = i << 16 | j * 10 & 0xffff;
					short flags;
					// A zero-size probe is a point test. Otherwise the probe rectangle is centred
					// horizontally on probeX.
					if ((cursorWidth == 0 && cursorHeight == 0 ? pointInRect(probeX, cursorY + hoverOffset, hotspots[entry >> 16][(entry & 0xffff) + 2], hotspots[entry >> 16][(entry & 0xffff) + 3], hotspots[entry >> 16][(entry & 0xffff) + 4], hotspots[entry >> 16][(entry & 0xffff) + 5]) : rectsOverlap(probeX - (cursorWidth >> 1), cursorY, cursorWidth, cursorHeight, hotspots[entry >> 16][(entry & 0xffff) + 2], hotspots[entry >> 16][(entry & 0xffff) + 3], hotspots[entry >> 16][(entry & 0xffff) + 4], hotspots[entry >> 16][(entry & 0xffff) + 5])) && ((flags = hotspots[entry >> 16][(entry & 0xffff) + 1]) & 0xFF) == 1 && (flags & pointerKindMask) != 0)
					{
						hoverHotspot = entry;
						break;
					}
				}
			}
		}

		if (hoverHotspot != -1)
		{
			short resource = hotspots[hoverHotspot >> 16][(hoverHotspot & 0xffff) + 8];
			if (previousHover != hoverHotspot)
			{
				setElementResource(7, 2, resource);
				if (pointerKindMask == 256)
				{
					setStatusLine(1);
					showElement(5, 12);
					if (activeZone == 0)
					{
						updateMapCounters();
						setElementResource(7, 2, resource);
					}
				}

				enqueueCommand(hotspots[hoverHotspot >> 16][(hoverHotspot & 0xffff) + 6]);
				return;
			}
		}
		else
		{
			if (previousHover != -1 && pointerKindMask == 256)
			{
				setStatusLine(0);
				if (activeZone == 0)
				{
					showElement(7, 11);
					showElement(7, 12);
					setElementResource(7, 12, -1);
					panelRepaint[7] |= 1;
				}
			}

			if (!isAtGoal())
			{
				setElementResource(7, 2, -1);
				hideElement(5, 12);
			}
		}
	}

	private static int getRequiredItem()
	{
		short value = -1;
		if (hoverHotspot != -1)
		{
			int entry = hoverHotspot;
			// A hotspot with no fire script (field 7 of -1) needs no item. Otherwise field 0 selects
			// a 4-short item record, whose third short (the item's picture) is returned.
			if (hotspots[entry >> 16][(entry & 0xffff) + 7] != -1)
			{
				value = items[hotspots[entry >> 16][(entry & 0xffff) + 0] * 4 + 2];
			}
		}

		return value;
	}

	private static boolean setPersonState(int person, int state)
	{
		int base = person * 9;
		short old = people[base + 0];
		people[base + 0] = (short)state;
		if (old != state)
		{
			return true;
		}
		return false;
	}

	private static boolean setNodeState(int node, int state)
	{
		int old = dialogNodes[node + 1] & 255;
		// A state of 1 cannot replace a current state of 2 or more.
		if (state == 1 && old >= 2)
		{
			return false;
		}

		dialogNodes[node + 1] &= ~0xff;
		dialogNodes[node + 1] |= state;
		if (old != state)
		{
			return true;
		}
		return false;
	}

	/**
	 * clear stores 0, otherwise 1 is stored. Section -1 addresses dialogNodes at slot × 4. Other
	 * sections index sectionData past the summed section sizes and mark sectionData[section - 1] as
	 * touched, so they must be at least 1.
	 */
	private static void setVisitFlag(int section, int slot, boolean clear)
	{
		if (section == -1)
		{
			int node = slot << 2;
			if (clear)
			{
				setNodeState(node, 0);
			}
			else
			{
				setNodeState(node, 1);
			}

			refreshConversationOptions();
			return;
		}

		int sectionStart = sumSectionSizes(section);
		if (clear)
		{
			sectionData[sectionStart + slot] = 0;
		}
		else
		{
			sectionData[sectionStart + slot] = 1;
		}

		sectionData[section - 1] = 1;
	}

	/**
	 * Appends to a 64-slot ring buffer; queueTail is the write position and wraps to 0 after 63.
	 * No check stops it from catching up to queueHead, so more than 63 pending commands make the
	 * queue read as empty.
	 */
	private static void enqueueCommand(int command)
	{
		if (command != -1)
		{
			// Group references expand into every command of the referenced group
			if ((command & 8192) == 8192)
			{
				short[][] table = (command & 24576) == 24576 ? globalGroups : placeGroups;
				short group = (short)(command & ~0x6000);
				for (int k = 0; k < table[group].length; k++)
				{
					enqueueCommand(table[group][k]);
				}
				return;
			}

			commandQueue[queueTail++] = (short)command;
			if (queueTail == 64)
			{
				queueTail = 0;
			}
		}
	}

	private static boolean skipCommand()
	{
		if (queueHead == queueTail)
		{
			return false;
		}

		// The consumed slot is overwritten with -1 before queueHead moves past it. The read
		// position wraps at 64, matching enqueueCommand.
		commandQueue[queueHead++] = -1;
		if (queueHead == 64)
		{
			queueHead = 0;
		}

		return true;
	}

	private static void drainUntil(int target)
	{
		while (queueHead != queueTail)
		{
			if (peekCommand(0) == target)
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
	 * globalCommands, so 4097 reads entry 1 of that table at offsets 3 to 5.
	 */
	private static short peekCommand(int offset)
	{
		short command = commandQueue[queueHead];
		short[] table = placeCommands;
		if ((command & 4096) == 4096)
		{
			command &= ~0x1000;
			table = globalCommands;
		}

		return table[command * 3 + offset];
	}

	/**
	 * Runs queued commands until the queue is empty, scriptWaiting is set, or a command leaves
	 * advance at 0. A command left with advance 0 stays at the head and is retried on the next
	 * call.
	 */
	private static void runCommands()
	{
		while (queueHead != queueTail)
		{
			if (scriptWaiting)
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
					setCellState(arg1 >> 8 << 16 | (arg1 & 255) * 6 & 0xffff, arg2);
					break;
				}
				case 1:
				{
					int cell = arg1 >> 8 << 16 | (arg1 & 255) * 6 & 0xffff;
					layerCells[(cell & 0xffff0000) >> 16][(cell & 0xffff) + 3] = 1;
					break;
				}
				case 2:
				{
					setHotspotLink(arg1, arg2);
					break;
				}
				case 3:
				{
					if (setPlaceState(arg1, arg2))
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
					setFactState(arg1, arg2 & 255);
					break;
				}
				case 6:
				{
					setCellFlags(arg1 >> 8 << 16 | (arg1 & 255) * 6 & 0xffff, arg2);
					break;
				}
				case 7:
				{
					setHotspotState(arg1 >> 8 << 16 | (arg1 & 255) * 10 & 0xffff, arg2);
					break;
				}
				case 8:
				{
					int itemOffset;
					if (setItemState(itemOffset = arg1 * 4, arg2))
					{
						rebuildPickerItems();
						if (arg2 == 1)
						{
							openDialog(11784, items[itemOffset + 1], 2);
						}
					}

					break;
				}
				case 9:
				{
					if (setPersonState(arg1, arg2) && arg2 >= 2)
					{
						openDialog(11783, getPersonName(arg1), 2);
					}

					break;
				}
				case 10:
				{
					restoreCursorFlags();
					break;
				}
				case 11:
				{
					optionFlags |= 1;
					writeSection(1);
					// When arg1 is 0, gameStats[6] keeps the maximum reached by
					// gameStats[5]. It is updated after section 1 is written and before
					// section 2.
					if (arg1 == 0 && gameStats[5] > gameStats[6])
					{
						gameStats[6] = gameStats[5];
					}

					writeSection(2);
					saveRecord();
					clearSaveData();
					if (arg1 == 0)
					{
						if (GameSettings.confirmOnQuit)
						{
							confirmQuit = true;
						}

						blankScreen(1);
						runAction(30, 0);
						runAction(1, 0);
						pushState(5);
						finishScoring();
						break;
					}

					runAction(30, 0);
					openPanel(18, 63, false);
					break;
				}
				case 12:
				{
					enqueueCommand(arg1);
					break;
				}
				case 13:
				{
					scriptWaiting = true;
					pushAction(272);
					break;
				}
				case 16:
				{
					startFlash(arg1, arg2);
					GameEngine.play(176);
					break;
				}
				case 17:
				{
					startWipe(arg1, arg2 == 2 ? 128 : 15, arg2);
					break;
				}
				case 18:
				{
					setHotspotPair(arg1 >> 8 << 16 | (arg1 & 255) * 10 & 0xffff, arg2 >> 8 << 16 | (arg2 & 255) * 10 & 0xffff);
					break;
				}
				case 19:
				{
					markCellPair(arg1 >> 8 << 16 | (arg1 & 255) * 6 & 0xffff, arg2 >> 8 << 16 | (arg2 & 255) * 6 & 0xffff);
					viewFlags |= 2;
					break;
				}
				case 20:
				{
					gameStats[4]++;
					if (gameStats[5] == 2 && gameStats[4] > 2 || gameStats[5] == 3)
					{
						// 24576 expands group 0 of globalGroups.
						enqueueCommand(24576);
					}
					break;
				}
				case 23:
				{
					markCellPair(arg1 >> 8 << 16 | (arg1 & 255) * 6 & 0xffff, arg2 >> 8 << 16 | (arg2 & 255) * 6 & 0xffff);
					pushAction(266);
					viewFlags |= 2;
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
					GameEngine.play(arg1);
					break;
				}
				case 26:
				{
					// Bit 0x4000 of arg2 (a tip) requires bit value 2 of optionFlags (Tips), and
					// the sign bit 0x8000 (a hint) bit value 4 (Hints). Without the required bit
					// the message stack is cleared instead of opening the message box (state 0).
					if ((arg2 & 16384) == 16384 && (optionFlags & 2) != 2 || (arg2 & 0xffff8000) == 0xffff8000 && (optionFlags & 4) != 4)
					{
						clearMessages();
						break;
					}

					openFullWidthMessage(arg1, arg2);
					break;
				}
				case 27:
				{
					pushMessage(arg1);
					break;
				}
				case 28:
				{
					// Values are written as big-endian ints at the start of the next level's block
					// in stateArgs.
					stateArgPos = stateArgOffsets[stateTop + 1];
					writeBigEndianInt(stateArgs, stateArgPos, arg1);
					stateArgPos += 4;
					writeBigEndianInt(stateArgs, stateArgPos, arg2);
					stateArgPos += 4;
					pushState(2);
					break;
				}
				case 29:
				{
					// Copies dialog template arg1 into dialogStack at dialogDepth. Only a positive
					// arg2 overrides field 1, the body text.
					System.arraycopy(dialogTemplates, arg1 * 13, dialogStack, dialogDepth * 13, 13);
					if (arg2 > 0)
					{
						dialogStack[dialogDepth * 13 + 1] = arg2;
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
						lockPointer();
						break;
					}

					if (arg1 == 0)
					{
						unlockPointer();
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
					actorIds[arg2] = arg1;
					break;
				}
				case 36:
				{
					if (scriptedMode)
					{
						scriptWaiting = true;
					}

					// Scales x by 128/176 and y by 128/204 with integer division, so 176 maps to
					// 128.
					setCursorGoal(arg1 * 128 / 176, arg2 * 128 / 204);
					alignCameraToGrid(cursorGoalX, cursorGoalY);
					viewFlags |= 2;
					break;
				}
				case 37:
				{
					if (arg2 != -1)
					{
						dialogStack[dialogDepth * 13 + arg1] = arg2;
					}

					break;
				}
				case 38:
				{
					vibrate(arg1);
					break;
				}
				case 39:
				{
					setElementResource(7, 2, arg1);
					break;
				}
				case 40:
				{
					blankScreen(arg1);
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
					scriptedMode = true;
					setCursorFlags(33);
					playerControl = false;
					hoverHotspot = -1;
					break;
				}
				case 43:
				{
					if ((optionFlags & 4) == 4)
					{
						blinkPoundKey();
					}
					break;
				}
				case 44:
				{
					if ((optionFlags & 4) == 4)
					{
						blinkStarKey();
					}
					break;
				}
				case 45:
				{
					stateArgPos = stateArgOffsets[stateTop + 1];
					writeBigEndianInt(stateArgs, stateArgPos, arg1);
					stateArgPos += 4;
					setState(4, true);
					break;
				}
				case 46:
				{
					// Clears bit value 4 of optionFlags (Hints). The picker's marker is marked done
					// and then unlocked before it is forgotten.
					optionFlags &= ~4;
					if (pickerMarker != -1)
					{
						markSlotDone(pickerMarker);
						clearSlotHeld(pickerMarker);
						pickerMarker = -1;
					}
					break;
				}
				case 47:
				{
					// Toggles the blinking flag (0x4000) of element arg2 of panel arg1.
					if (hasElementFlag(arg1, arg2, 16384))
					{
						clearElementFlag(arg1, arg2, 16384);
					}
					else
					{
						setElementFlags(arg1, arg2, 16384, 0);
					}
					break;
				}
				case 48:
				{
					applyRules(placeChecks, -1, arg1);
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
								setSoftKeys(rightSoftKey, 0);
							}
							else
							{
								setSoftKeys(rightSoftKey, 13);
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
						// A wait starts on its first pass and waitStart is -1 between waits.
						// Completion is counted in 12-frame units, so arg2 = 3 finishes once 36
						// frames have passed.
						case 4:
						{
							if (waitStart == -1)
							{
								waitStart = frameCounter;
								break;
							}

							if ((frameCounter - waitStart) / 12 >= arg2)
							{
								waitStart = -1;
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

    // Each screen element in panelElements takes 8 shorts:
    // type, resource, flags, x, y, width, height, parent element (-1 for none).

    private static void runEnterCommandOnce(int index) {
        // Bit 0x8000 marks the command as already run. It is queued before the bit is set, so it
        // never carries 0x8000.
        if ((enterCommands[index] & 0x8000) != 0x8000) {
            enqueueCommand(enterCommands[index]);
            enterCommands[index] |= 0x8000;
        }
    }

    private static void endScriptedMode() {
        if (scriptedMode) {
            // The flag is cleared before blankScreen and repaintWithBars run, so this happens once
            // even if those calls lead back here.
            scriptedMode = false;
            blankScreen(1);
            repaintWithBars(1);
            playerControl = true;
        }
    }

    private static void setPanel(int target) {
        // A target of -1 means no change. Nothing happens until panelCursors has been loaded.
        if (panelCursors != null && target != -1) {
            statePanels[stateTop] = target;
            applyPanel(stateTop);
        }
    }

    private static void applyPanel(int level) {
        if (statePanels[level] != -1) {
            // Bit value 1 in panelRepaint makes the next drawScreen for this entry repaint the whole
            // screen.
            panelRepaint[statePanels[level]] |= 1;
            moveCursorTo(panelCursors[statePanels[level]][0], panelCursors[statePanels[level]][1]);
            activeMenu = 0;
        }
    }

    // Marks the first element of the given type as needing a redraw.
    private static void markFirstOfType(int panel, int type) {
        int length = panelElements[panel].length;
        int index = 0;
        for (int i = 0; i < length; i += 8) {
            if (panelElements[panel][i + 0] == type) {
                // index counts elements and i counts shorts, so element n starts at short n * 8.
                dirtyElements[panel] |= 1 << index;
                return;
            }
            index++;
        }
    }

    private static void setElementResource(int panel, int index, int resource) {
        int pos = index * 8 + 1;
        // Flag 0x2000 is set only when the resource really changes. drawElement then gives that
        // element its own clip instead of the shared region.
        if (panelElements[panel][pos] != resource) {
            panelElements[panel][pos] = (short) resource;
            setElementFlags(panel, index, 8192, 0);
        }
    }

    private static void setElementFlags(int panel, int index, int set, int clear) {
        int pos = index * 8 + 2;
        // dirtyElements holds one bit per element in an int. Java uses only the low 5 bits of a
        // shift count, so element 32 shares a bit with element 0.
        dirtyElements[panel] |= 1 << index;
        // Clear runs before set, so a bit named in both arguments ends up set.
        panelElements[panel][pos] &= ~clear;
        panelElements[panel][pos] |= set;
    }

    private static boolean hasElementFlag(int panel, int index, int flag) {
        if ((panelElements[panel][index * 8 + 2] & flag) != 0) {
            return true;
        }
        return false;
    }

    private static void setElementBounds(int panel, int index, int x, int y, int width, int height) {
        int pos = index * 8;
        dirtyElements[panel] |= 1 << index;
        panelElements[panel][pos + 3] = (short) x;
        panelElements[panel][pos + 4] = (short) y;
        panelElements[panel][pos + 5] = (short) width;
        panelElements[panel][pos + 6] = (short) height;
    }

    private static void loadElementBounds(int panel, int index) {
        int pos = index * 8;
        drawArgs[0] = panelElements[panel][pos + 3];
        drawArgs[1] = panelElements[panel][pos + 4];
        drawArgs[2] = panelElements[panel][pos + 5];
        drawArgs[3] = panelElements[panel][pos + 6];
    }

    private static void clearElementFlag(int panel, int index, int flag) {
        panelElements[panel][index * 8 + 2] &= ~flag;
    }

    private static void showElement(int panel, int index) {
        int pos = index * 8 + 2;
        // The element is marked dirty only when its hidden bit (0x1000) actually changes, which
        // avoids needless redraws.
        if ((panelElements[panel][pos] & 0x1000) == 0x1000) {
            dirtyElements[panel] |= 1 << index;
            panelElements[panel][pos] &= ~0x1000;
        }
    }

    private static void hideElement(int panel, int index) {
        int pos = index * 8 + 2;
        if ((panelElements[panel][pos] & 0x1000) != 0x1000) {
            dirtyElements[panel] |= 1 << index;
            panelElements[panel][pos] |= 0x1000;
        }
    }

    private static boolean isElementVisible(int panel, int index) {
        if ((panelElements[panel][index * 8 + 2] & 0x1000) == 0x1000) {
            return false;
        }
        return true;
    }

    private static void drawScreen(int panel, int originX, int originY) {
        boolean clipped = false;
        // These statics carry the origin into drawElement, which adds them to every element's x
        // and y.
        drawOriginX = originX;
        drawOriginY = originY;
        // Only the first set bit applies: 1 repaints the full 128x128 screen, 2 repaints the
        // region from the previous to the current cursor position, 4 repaints the rectangle left
        // in drawArgs. With no bit set, only elements already marked dirty are drawn.
        if ((panelRepaint[panel] & 1) == 1) {
            activeGraphics.setClip(0, 0, 128, 128);
            dirtyElements[panel] |= 0xffffffff;
            keyBarDirty = true;
        } else if ((panelRepaint[panel] & 2) == 2) {
            // Example with cameraX 0, offsetX 0, viewWidth 128, cursorWidth 10, prevCursorX 40,
            // cursorX 20: clipX = 20 + 64 - 5 = 79 and clipWidth = 20 + 10 = 30. x is taken as the
            // cursor's centre, but y is used as its top edge.
            int clipX = Math.min(prevCursorX, cursorX) - cameraX + (viewWidth >> 1) + offsetX - (cursorWidth >> 1);
            int clipY = Math.min(prevCursorY, cursorY) - cameraY + (viewHeight >> 1) + offsetY;
            int clipWidth = Math.abs(prevCursorX - cursorX) + cursorWidth;
            int clipHeight = Math.abs(prevCursorY - cursorY) + cursorHeight;
            activeGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
            clipped = true;
            dirtyElements[panel] |= 0xffffffff;
        } else if ((panelRepaint[panel] & 4) == 4) {
            activeGraphics.setClip(drawArgs[0], drawArgs[1], drawArgs[2], drawArgs[3]);
            clipped = true;
            dirtyElements[panel] |= 0xffffffff;
        }
        drawPanel(panel, clipped);
        // Bits are cleared only after drawing, so a request made during drawing is lost.
        panelRepaint[panel] = 0;
    }

    private static FontRenderer spriteSetFor(int type) {
        if (type == 14) {
            return spriteSets[2];
        }
        if (type == 15) {
            return extraSprites[1];
        }
        if (type == 18) {
            return spriteSets[1];
        }
        if (type == 20) {
            return spriteSets[2];
        }
        if (type == 21) {
            return extraSprites[4];
        }
        if (type == 22) {
            return extraSprites[5];
        }
        if (type == 23) {
            return extraSprites[8];
        }
        return null;
    }

    private static void drawElement(int panel, int index, boolean clipped) {
        int pos = index * 8;
        short type = panelElements[panel][pos + 0];
        short resource = panelElements[panel][pos + 1];
        short x = panelElements[panel][pos + 3];
        short y = panelElements[panel][pos + 4];
        short width = panelElements[panel][pos + 5];
        short height = panelElements[panel][pos + 6];
        short flags = panelElements[panel][pos + 2];
        short parent = panelElements[panel][pos + 7];
        short drawX = (short) (x + drawOriginX);
        short drawY = (short) (y + drawOriginY);
        // Elements flagged 0x2000, 0x4000 or 0x8000 are clipped to their own bounds and ignore the
        // region. All other elements are clipped to where they meet the region and are skipped
        // when that area has no width or height.
        if (clipped && (flags & 0x2000) != 0x2000 && (flags & 0x4000) != 0x4000 && (flags & 0x8000) != 0x8000) {
            int clipX = activeGraphics.getClipX();
            int clipY = activeGraphics.getClipY();
            int clipWidth = activeGraphics.getClipWidth();
            int clipHeight = activeGraphics.getClipHeight();
            int left = clamp(drawX, clipX, clipX + clipWidth);
            int top = clamp(drawY, clipY, clipY + clipHeight);
            int visibleWidth = clamp(drawX + width, clipX, clipX + clipWidth) - left;
            int visibleHeight = clamp(drawY + height, clipY, clipY + clipHeight) - top;
            if (visibleWidth <= 0 || visibleHeight <= 0) {
                return;
            }
            activeGraphics.setClip(left, top, visibleWidth, visibleHeight);
        } else {
            activeGraphics.setClip(drawX, drawY, width, height);
        }
        // This runs after the clip is set. skipElement may draw the parent first, even for a
        // hidden child.
        if (skipElement(panel, index, parent, flags)) {
            return;
        }
        switch (type) {
            case 0:
                drawTextResource(resource, drawX, drawY, width, height, flags);
                break;
            case 1:
                writeNumber(resource, numberText, 2);
                drawText(numberText, drawX, drawY, width, height, flags, 0);
                break;
            case 2:
                drawShape(drawX, drawY, width, height, resource, flags);
                break;
            case 3:
                drawFrame(drawX, drawY, width, height, -1, -1, true);
                break;
            case 4: {
                // Arrows are off when the whole list fits: it starts at 0 and listBottoms is its last
                // item. The down arrow also shows while the last item is cut off and not yet paged
                // (itemShownLines above 0 and itemSkippedLines 0).
                boolean scrollable = !(listTops[activeList] == 0
                        && listBottoms[activeList] + 1 == listSizes[activeList]);
                updateScrollArrows(drawX, drawY, height, scrollable && listCursors[activeList] > 0,
                        scrollable && (listCursors[activeList] + 1 < listSizes[activeList]
                                || itemShownLines > 0 && itemSkippedLines == 0));
                break;
            }
            case 5: {
                byte[] text = getText(resource);
                // The text box is inset by 6 px in width and 3 px from the top. pageHiddenLines is
                // the number of lines that did not fit.
                byte totalLines = (byte) fonts[flags & 3].wrapText(text, width - 6);
                byte shownLines = (byte) drawText(text, drawX, drawY + 3, width - 6, height, flags, pageLine);
                pageHiddenLines = (byte) (totalLines - shownLines);
                updateScrollArrows(drawX + width - 6, drawY, height, pageLine > 0, pageLine + shownLines < totalLines);
                break;
            }
            case 6:
                drawList(drawX, drawY, width, height, resource);
                break;
            case 7:
                drawGradient(drawX, drawY, width, height, resource, flags, false, false);
                break;
            case 8:
                drawGradient(drawX, drawY, width, height, resource, flags, true, false);
                break;
            case 9:
                drawGradient(drawX, drawY, width, height, resource, flags, false, true);
                break;
            case 10:
                drawGradient(drawX, drawY, width, height, resource, flags, true, true);
                break;
            case 11:
                drawMeter(drawX, drawY, width, height, resource);
                break;
            case 12: {
                // Counts shownScore up one digit position at a time; scoreDigits[6] holds the
                // current position.
                byte digit = scoreDigits[6];
                // scoreDigits[0..5] are digit counts and step is 10^digit. Each draw adds step once
                // and decrements that count. The draw that finds the count at 0 moves on to the
                // next position and leaves -1 behind. Example: scoreDigits {2,1,-1}: draws add 1, 1,
                // then move on, then 10, then move on; at position 2 the -1 ends counting. The
                // score only advances when this element is redrawn.
                if (digit < 6) {
                    if (scoreDigits[digit] == -1) {
                        scoreDigits[6] = 6;
                    } else {
                        int step = 1;
                        for (int i = 0; i < digit; i++) {
                            step *= 10;
                        }
                        if (scoreDigits[digit]-- == 0) {
                            scoreDigits[6]++;
                        } else {
                            shownScore += step;
                        }
                    }
                }
                writeNumber(shownScore, numberText, 1);
                drawText(numberText, drawX, drawY, width, height, flags, 0);
                break;
            }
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
                drawSprite(spriteSetFor(type), resource, drawX, drawY, width, height, flags);
                break;
            default:
                break;
        }
        // The 0x2000 flag is cleared here. Blinking (0x4000) and constant (0x8000) elements stay
        // dirty, so they are drawn on every pass.
        dirtyElements[panel] &= ~(1 << index);
        clearElementFlag(panel, index, 8192);
        if ((flags & 0x4000) == 0x4000 || (flags & 0x8000) == 0x8000) {
            dirtyElements[panel] |= 1 << index;
        }
    }

    private static void drawPanel(int panel, boolean clipped) {
        int length = panelElements[panel].length;
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        if (clipped) {
            clipX = activeGraphics.getClipX();
            clipY = activeGraphics.getClipY();
            clipWidth = activeGraphics.getClipWidth();
            clipHeight = activeGraphics.getClipHeight();
        }
        int index = 0;
        // Drawing an element clears its bit, so a parent's bit is taken as it was before the pass.
        int dirty = dirtyElements[panel];
        for (int i = 0; i < length; i += 8) {
            // An element is drawn when its own bit is set or its parent's bit is set, so children
            // repaint over a redrawn parent.
            if ((dirtyElements[panel] & 1 << index) == 1 << index
                    || panelElements[panel][i + 7] != -1
                            && (dirty & 1 << panelElements[panel][i + 7]) == 1 << panelElements[panel][i + 7]) {
                if (clipped) {
                    // drawElement narrows the clip, so the region clip is put back before each
                    // element.
                    activeGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                drawElement(panel, index, clipped);
            }
            index++;
        }
    }

    private static boolean skipElement(int panel, int index, int parent, int flags) {
        if (parent >= 0) {
            drawElement(panel, parent, true);
        }
        if ((flags & 0x1000) != 0) {
            // Hidden elements are dropped from the dirty set without drawing. Whatever lies under
            // them is not erased here.
            dirtyElements[panel] &= ~(1 << index);
            return true;
        }
        // A blinking element is left out when frameCounter % 12 is 7 to 11, which is 5 frames in
        // 12. It stays dirty on those frames.
        if ((flags & 0x4000) != 0 && frameCounter % 12 > 6) {
            return true;
        }
        return false;
    }

    private static int drawTextResource(int textId, int x, int y, int width, int height, int style) {
        if (textId < 0) {
            return 0;
        }
        return drawText(getText(textId), x, y, width, height, style, 0);
    }

    private static int drawText(byte[] text, int x, int y, int width, int height, int style, int startLine) {
        if (text == null) {
            return 0;
        }
        int clipX = activeGraphics.getClipX();
        int clipY = activeGraphics.getClipY();
        int clipWidth = activeGraphics.getClipWidth();
        int clipHeight = activeGraphics.getClipHeight();
        // The clip is widened by 3 px above and below the box. The caller's clip is restored
        // before returning.
        activeGraphics.setClip(x, y - 3, width, height + 6);
        int anchor;
        // Style bits: 3 picks the font, 0x3c the palette, 0x40 allows several lines, 0x100
        // aligns right, 0x200 or 0x300 centres across, 0x400 aligns to the bottom, and 0x800 or
        // 0xc00 centres down.
        switch (style & 0x300) {
            case 0:
                anchor = Graphics.LEFT;
                break;
            case 0x100:
                anchor = Graphics.RIGHT;
                x += width;
                break;
            default:
                anchor = Graphics.HCENTER;
                x += width >> 1;
                break;
        }
        switch (style & 0xc00) {
            case 0:
                anchor |= Graphics.TOP;
                break;
            case 0x400:
                anchor |= Graphics.BOTTOM;
                y += height;
                break;
            default:
                anchor |= Graphics.VCENTER;
                y += height >> 1;
                break;
        }
        int font = style & 3;
        int lines = 1;
        setSpritePalette(fonts[font], style & 0x3c);
        if ((style & 0x40) == 0x40) {
            lines = (byte) fonts[font].wrapText(text, width);
        }
        // Drop lines until the text fits in the available height.
        while (lines * ((fonts[font].glyphHeight[0] & 0xff) + fonts[font].lineSpacing) - fonts[font].lineSpacing > height) {
            lines--;
        }
        drawWrappedText(fonts[font], activeGraphics, text, x, y, anchor, startLine, lines);
        activeGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return lines;
    }

    private static int drawItemDecor(int kind, int[] bounds, int style, int item) {
        boolean selected = item == listCursors[activeList];
        int x = bounds[0];
        int y = bounds[1];
        int width = bounds[2];
        int height = bounds[3];
        // Kinds 8 and 16 draw an unselected item's icon before the switch. A selected item gets
        // its icon inside its case instead.
        if (!selected && (kind == 8 || kind == 16) && listStates[activeList][item] == 2) {
            drawItemIcon(x, y, width, height, fonts[0], listTexts[activeList][item], false);
        }
        switch (kind) {
            case 0:
                return style;
            case 1:
                // The prefix glyph is drawn only when the font fits the row. x and width shrink by
                // the glyph's advance, and only these two are written back to bounds.
                if ((fonts[style & 3].glyphHeight[0] & 0xff) > height) {
                    break;
                }
                spriteSets[2].drawGlyphs(activeGraphics, 24, x, y, 0, 0, 0);
                x += 10;
                width -= 10;
                break;
            case 2:
                if ((fonts[style & 3].glyphHeight[0] & 0xff) > height) {
                    break;
                }
                spriteSets[2].drawGlyphs(activeGraphics, 0, x, y, 0, 0, 0);
                x += 8;
                width -= 8;
                break;
            case 4:
                if ((fonts[style & 3].glyphHeight[0] & 0xff) > height) {
                    break;
                }
                spriteSets[2].drawGlyphs(activeGraphics, selected ? 1 : 0, x, y, 0, 0, 0);
                x += 8;
                width -= 8;
                break;
            case 8:
                if (selected) {
                    y--;
                    drawGradient(x, y + (height >> 1) - 4, width, 9, 0, 3311, true, true);
                    if (listStates[activeList][item] == 2) {
                        drawItemIcon(x, y, width, height, fonts[1], listTexts[activeList][item], true);
                    }
                    // 2561 = 0xA01, which is font 1 centred across (0x200) and down (0x800).
                    style = 2561;
                }
                break;
            case 16:
                if (selected) {
                    y--;
                    // The high bit of stateStack is ignored. Pointers and the highlight bar
                    // appear only when the rest equals 7.
                    if ((stateStack[stateTop] & 0x7fffffff) == 7) {
                        byte[] text = getText(listTexts[activeList][item]);
                        fonts[1].layoutText(text, false);
                        // The side arrows sit 4 px beyond the ends of the centred text, and 11 px
                        // further out when the item also has an icon.
                        int offset = (FontRenderer.maxLineWidth >> 1) + 4;
                        if (listStates[activeList][item] == 2) {
                            offset += 11;
                        }
                        showSideArrows(x + (width >> 1) + offset, y + (height >> 1) - 4,
                                x + (width >> 1) - offset - 12, y + (height >> 1) - 4);
                        drawGradient(0, y + (height >> 1) - 6, 128, 13, 0, 3311, true, true);
                        if (listStates[activeList][item] == 2) {
                            drawItemIcon(x, y, width, height, fonts[1], listTexts[activeList][item], true);
                        }
                    }
                    style = 2561;
                }
                break;
            default:
                break;
        }
        bounds[0] = x;
        bounds[2] = width;
        return style;
    }

    private static void drawItemIcon(int x, int y, int width, int height, FontRenderer font, int textId, boolean remember) {
        font.layoutText(getText(textId), false);
        int offset = (FontRenderer.maxLineWidth >> 1) + 4;
        drawSprite(spriteSetFor(20), 29, x + (width >> 1) + offset, y + (height >> 1) - 4, 7, 8, 0);
        if (remember) {
            // The position is stored only for the selected item.
            markerX = (short) (x + (width >> 1) + offset);
            markerY = (short) (y + (height >> 1) - 4);
        }
    }

    private static void drawSprite(FontRenderer sprites, int frame, int x, int y, int width, int height, int flags) {
        if (sprites == null) {
            return;
        }
        // A negative frame draws nothing. The alignment uses drawArgs[2] and drawArgs[3] as left
        // by measureFrame, with the same 0x100/0x200/0x400/0x800 bits as text.
        if (frame >= 0) {
            measureFrame(sprites, -1, frame);
            if ((flags & 0x100) == 0x100) {
                x += width - drawArgs[2];
            } else if ((flags & 0x200) == 0x200) {
                x += (width - drawArgs[2]) >> 1;
            }
            if ((flags & 0x400) == 0x400) {
                y += height - drawArgs[3];
            } else if ((flags & 0x800) == 0x800) {
                y += (height - drawArgs[3]) >> 1;
            }
            sprites.drawGlyphs(activeGraphics, frame, x, y, 0, 0, 0);
        }
    }

    private static void drawFrame(int x, int y, int width, int height, int backdropX, int backdropFlag, boolean rounded) {
        if (rounded) {
            activeGraphics.setColor(-2236963);
            // A black fill one pixel inside the outline colour leaves a 1 px rounded border.
            activeGraphics.fillRoundRect(x, y, width, height, 5, 5);
            activeGraphics.setColor(0);
            activeGraphics.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 5, 5);
        } else {
            activeGraphics.setColor(0);
            activeGraphics.fillRect(x, y, width, height);
        }
        if (backdropX != -1 && backdropFlag != -1) {
            // The portrait's backdrop is drawn only when both backdropX and backdropFlag are not -1.
            // backdropX is used as the backdrop's x.
            drawGradient(backdropX, y + ((height - 27) >> 1) - 2, 22, 29, 871, 0, false, false);
        }
    }

    private static void drawMessageText(int x, int y, int height, int startLine, int lineCount) {
        if (messageText < 0) {
            return;
        }
        setSpritePalette(fonts[0], 0);
        byte[] text = getText(messageText);
        // The text is inset 5 px and centred on the row's height.
        drawWrappedText(fonts[0], activeGraphics, text, x + 5, y + (height >> 1), Graphics.LEFT | Graphics.VCENTER, startLine, lineCount);
    }

    // Text flags pick a font with flags & 3, so the low two bits of any text flag must be 0 or 1.
    // itemShownLines is the number of lines shown of an item that did not fit. A non-zero
    // itemSkippedLines makes that item draw from that line onward, indented by 8.

    // Draws the items of the active list one below the other until the box is full.
    private static void drawList(int x, int y, int width, int height, int style) {
        // An empty list draws nothing and leaves listBottoms unchanged.
        if (listSizes[activeList] <= 0) {
            return;
        }
        // Styles 32 and 64 draw no items here.
        if (style != 32 && style != 64) {
            y += 3;
            height -= 3;
            markerX = -1;
            markerY = -1;
            int itemY = y;
            if (style == 16) {
                itemY += 2;
                setElementFlags(3, 7, 4096, -1);
            }
            // Items are drawn from listTops. listBottoms ends on the last item that was drawn
            // completely.
            int item = listTops[activeList];
            while (item < listSizes[activeList]) {
                int itemHeight = height - (itemY - y);
                int flags;
                if (((flags = listStyles[activeList][item]) & 0x800) == 2048 && 9 < itemHeight) {
                    itemHeight = 9;
                }
                drawArgs[0] = x;
                drawArgs[1] = itemY;
                drawArgs[2] = width;
                drawArgs[3] = itemHeight;
                int indent = 0;
                // While the text is paged, the item keeps the full box with an 8-pixel indent and
                // drawItemDecor is skipped.
                if (itemSkippedLines == 0) {
                    flags = drawItemDecor(style, drawArgs, flags, item);
                } else {
                    indent = 8;
                }
                int textX = drawArgs[0];
                int textWidth = drawArgs[2];
                // The one-line cap is checked again because drawItemDecor may return changed
                // flags.
                if ((flags & 0x800) == 2048 && 9 < itemHeight) {
                    itemHeight = 9;
                }
                byte[] text;
                int linesDrawn = drawText(text = getText(listTexts[activeList][item]), textX + indent, itemY, textWidth - indent, itemHeight, flags, itemSkippedLines);
                listBottoms[activeList] = item;
                byte totalLines = (byte) fonts[flags & 3].wrapText(text, textWidth - indent);
                // An item counts as drawn only if at least one line showed and every line of it
                // showed.
                if (linesDrawn != 0 && totalLines == linesDrawn) {
                    itemSkippedLines = 0;
                    itemShownLines = 0;
                    if (listTexts[activeList][item] == 5379 && item != listCursors[activeList] && (optionFlags & 0x20) == 32) {
                        setElementFlags(3, 7, 16384, -1);
                        setElementBounds(3, 7, 97, itemY, 21, 7);
                    } else if (listTexts[activeList][item] == 5379 && item == listCursors[activeList]) {
                        setElementFlags(3, 7, 16384, -1);
                        setElementBounds(3, 7, 97, itemY + 128, 21, 7);
                    }
                    // The next item starts below the lines, 3 pixels between lines and 4 after the
                    // item. For example, a 10-pixel font and 2 lines advance 10*2 + 3 + 4 = 27.
                    itemY = itemY + (fonts[flags & 3].glyphHeight[0] & 0xff) * linesDrawn + 3 * (linesDrawn - 1);
                    itemY += 4;
                    item++;
                    continue;
                }
                // The item did not fit: remember how many lines were shown so it can be paged.
                if (listSizes[activeList] - 1 == listTops[activeList]) {
                    itemShownLines = (short) linesDrawn;
                }
                // The cut-off item is not counted, so listBottoms points at the last complete item.
                listBottoms[activeList]--;
                return;
            }
            return;
        }
    }

    private static void drawShape(int x, int y, int width, int height, int color, int style) {
        // A negative color draws nothing.
        if (color < 0) {
            return;
        }
        int rgb = expandColor(color);
        activeGraphics.setColor(rgb);
        // The low four bits select the shape. Outlines get width - 1 and height - 1 because
        // drawRect covers width + 1 by height + 1 pixels.
        switch (style & 0xf) {
            case 1:
                activeGraphics.fillRect(x, y, width, height);
                return;
            case 2:
                activeGraphics.drawRect(x, y, width - 1, height - 1);
                return;
            case 4:
                activeGraphics.drawRoundRect(x, y, width - 1, height - 1, 2, 2);
                return;
            case 8:
                activeGraphics.fillRoundRect(x, y, width, height, 2, 2);
                return;
            case 12:
                fillHatchedRect(rgb, x, y, width, height, 2);
                break;
            default:
                break;
        }
    }

    // Fills a box with a color ramp; when mirrored, the ramp turns back at the middle.
    private static void drawGradient(int x, int y, int width, int height, int fromColor, int toColor, boolean mirrored, boolean horizontal) {
        // width (horizontal) or height (vertical) must be above zero, since every channel step is
        // divided by it.
        int start;
        int end;
        int turn;
        int length;
        if (horizontal) {
            start = x;
            end = x + width;
            turn = mirrored ? start + (width >> 1) : end;
            length = width;
        } else {
            start = y;
            end = y + height;
            turn = mirrored ? start + (height >> 1) : end;
            length = height;
        }
        int fromRgb = expandColor(fromColor);
        int toRgb = expandColor(toColor);
        int red = fromRgb >> 16 & 0xff;
        int green = fromRgb >> 8 & 0xff;
        int blue = fromRgb & 0xff;
        // Channels use fixed point with 7 fraction bits, so small steps still add up over long
        // ramps.
        int redStep = ((toRgb >> 16 & 0xff) - red << 7) / length;
        int greenStep = ((toRgb >> 8 & 0xff) - green << 7) / length;
        int blueStep = ((toRgb & 0xff) - blue << 7) / length;
        int redAcc = red << 7;
        int greenAcc = green << 7;
        int blueAcc = blue << 7;
        for (int pos = start; pos < end; pos++) {
            // Past the middle the steps flip sign. Because steps cover the full length, a mirrored
            // ramp only reaches about halfway to toColor. For example, 100 wide from 0 to 255 red
            // gives step 326, peak 51*326 >> 7 = 129, then back toward 0.
            if (pos > turn) {
                turn = end;
                redStep = -redStep;
                greenStep = -greenStep;
                blueStep = -blueStep;
            }
            activeGraphics.setColor(0xff000000 | redAcc >> 7 << 16 | greenAcc >> 7 << 8 | blueAcc >> 7);
            if (horizontal) {
                activeGraphics.fillRect(pos, y, 1, height);
            } else {
                activeGraphics.fillRect(x, pos, width, 1);
            }
            redAcc += redStep;
            greenAcc += greenStep;
            blueAcc += blueStep;
        }
    }

    // Expands a 12-bit 0xRGB color to 24-bit 0xRRGGBB.
    private static int expandColor(int color) {
        int spread;
        // For example, 0xABC spreads to 0xABABC. The first part gives 0xA00BC0 and the second
        // 0x0AB00C, which combine to 0xAABBCC.
        return ((spread = (color & ~0xf) << 8 | color) & ~0xff00) << 4 | spread & ~0xff0;
    }

    private static void drawMeter(int x, int y, int width, int height, int count) {
        FontRenderer sprite = spriteSetFor(15);
        int dotY = y + (height >> 1) - 4;
        int dotX = x;
        // Dots sit width / 10 apart, so ten dots span the box. A count above 10 draws past the
        // right edge.
        int step = width / 10;
        for (int n = 0; n < count; n++) {
            sprite.drawGlyphs(activeGraphics, 0, dotX, dotY, 0, 0, 0);
            dotX += step;
        }
    }

    private static void setSoftKeys(int rightEntry, int leftEntry) {
        rightSoftKey = rightEntry;
        leftSoftKey = leftEntry;
        // Either both keys are -1, or both index pairs in softKeyTable of (label, action).
        if (rightEntry == -1 && leftEntry == -1) {
            setKeyLabelIds(-1, -1);
        } else {
            setKeyLabelIds(softKeyTable[rightSoftKey * 2 + 0], softKeyTable[leftSoftKey * 2 + 0]);
        }
        keyBarDirty = true;
    }

    private static void setActiveMenu(int menu) {
        activeMenu = menu;
    }

    private static void handleSoftKey() {
        int entry;
        // If both soft keys are pressed, the right one wins.
        if (isKeyPressed(KEY_SOFT_RIGHT) && rightSoftKey != -1) {
            entry = rightSoftKey;
        } else {
            if (!isKeyPressed(KEY_SOFT_LEFT) || leftSoftKey == -1) {
                return;
            }
            entry = leftSoftKey;
        }
        // The action runs with flags 0, so it is not routed to the script, and only an action that
        // closes the menu itself (such as 34) does so.
        runAction(softKeyTable[entry * 2 + 1], 0);
    }

    private static void refreshSoftKeys() {
        // Panel 6, the soft-key bar, is redrawn only when something changed, a menu is active and
        // at least one soft key is not 0.
        if (keyBarDirty && activeMenu >= 0 && (rightSoftKey != 0 || leftSoftKey != 0)) {
            panelRepaint[6] |= 1;
            drawScreen(6, 0, 0);
        }
    }

    private static void repaintWithBars(int labelPage) {
        setKeyLabelPage(labelPage);
        if (topBarShown) {
            panelRepaint[7] |= 1;
        }
        if (statusBarShown) {
            panelRepaint[5] |= 1;
        }
        // The low four redraw bits are all set so the whole screen is repainted.
        repaintFlags |= 0xf;
        keyBarDirty = true;
    }

    private static void clearList(int list) {
        // Each list holds at most 64 items, and cleared slots get state 4.
        for (int n = 0; n < 64; n++) {
            listTexts[list][n] = -1;
            listStyles[list][n] = 0;
            listStates[list][n] = 4;
        }
        listSizes[list] = 0;
        if (statePanels[stateTop] != -1) {
            markFirstOfType(statePanels[stateTop], 2);
            markFirstOfType(statePanels[stateTop], 4);
        }
    }

    // Moves the selection of the active list; a long item is first paged through before moving on.
    private static boolean selectListItem(int index) {
        if (listSizes[activeList] == 0) {
            return false;
        }
        boolean changed = false;
        int previous = listCursors[activeList];
        boolean paged = false;
        // With a partly shown item, moving down first pages its text, and moving up while paged
        // returns to its start and keeps the selection. Moving up unpaged drops the overflow.
        if (itemShownLines > 0) {
            if (index > previous && itemSkippedLines == 0) {
                itemSkippedLines = itemShownLines;
            } else if (index < previous) {
                if (itemSkippedLines > 0) {
                    itemSkippedLines = 0;
                    index = previous;
                } else {
                    itemShownLines = 0;
                }
            }
            paged = true;
        }
        // The index is clamped, so callers may pass values past either end.
        listCursors[activeList] = clamp(index, 0, listSizes[activeList] - 1);
        // A paging step forces the redraw even when the selected index did not change.
        if (previous != listCursors[activeList] || paged) {
            if (activeList == 1) {
                repaintFlags |= 8;
            } else if (statePanels[stateTop] != -1) {
                markFirstOfType(statePanels[stateTop], 2);
                markFirstOfType(statePanels[stateTop], 4);
            }
            if (markerSlot != -1) {
                markSlotDone(markerSlot);
                clearSlotHeld(markerSlot);
                markerSlot = -1;
            }
            changed = true;
        }
        // When the selection leaves the visible range, it becomes the new top item.
        if (listCursors[activeList] < listTops[activeList] || listCursors[activeList] > listBottoms[activeList]) {
            listTops[activeList] = listCursors[activeList];
        }
        return changed;
    }

    private static void addListItem(short text, int flags, int list) {
        appendListItem(text, flags, 4, list);
    }

    private static void appendListItem(short text, int flags, int state, int list) {
        // There is no bounds check here, so more than 64 items per list overflow the 64-entry
        // arrays that clearList fills.
        listTexts[list][listSizes[list]] = text;
        listStyles[list][listSizes[list]] = (short) flags;
        listStates[list][listSizes[list]] = (short) state;
        listSizes[list]++;
    }

    private static void updateScrollArrows(int x, int y, int height, boolean showUp, boolean showDown) {
        if (scrollArrowsLocked) {
            return;
        }
        if (showUp) {
            setSlotPosition(upArrow, x, y);
        }
        setSlotVisible(upArrow, showUp);
        if (showDown) {
            setSlotPosition(downArrow, x, y + height - 11);
        }
        setSlotVisible(downArrow, showDown);
    }

    // Fills a list with the entries of a menu definition (four shorts per entry: flags, text, action, argument).
    private static void buildMenuList(int menu, int flags, int list) {
        clearList(list);
        listCursors[list] = 0;
        listTops[list] = 0;
        listBottoms[list] = 0;
        for (int entry = 0; entry < menus[menu].length / 4; entry++) {
            // ref packs the menu in the high 16 bits and the entry's short offset in the low 16
            // bits. For example, menu 2, entry 3 gives 0x2000C.
            int ref = menu << 16 | entry * 4 & 0xffff;
            short entryFlags;
            // Entries with flag 1 set are left out. The entry flags become the item's state.
            if (((entryFlags = menus[(ref & ~0xffff) >> 16][(ref & 0xffff) + 0]) & 1) != 1) {
                appendListItem(menus[(ref & ~0xffff) >> 16][(ref & 0xffff) + 1], flags, entryFlags, list);
            }
        }
    }

    private static int findSelectedEntry(int menu) {
        int entry = 0;
        while (entry < menus[menu].length / 4) {
            int ref = menu << 16 | entry * 4 & 0xffff;
            // The entry is found by matching the selected item's text, and only the first match is
            // examined.
            if (menus[(ref & ~0xffff) >> 16][(ref & 0xffff) + 1] != listTexts[activeList][listCursors[activeList]]) {
                entry++;
                continue;
            }
            // Flag 4 makes the entry selectable and its index is returned.
            if ((menus[(ref & ~0xffff) >> 16][(ref & 0xffff) + 0] & 4) == 4) {
                return entry;
            }
            // Flag 2 only moves the marker animation, and only if drawing recorded a marker
            // position.
            if ((menus[(ref & ~0xffff) >> 16][(ref & 0xffff) + 0] & 2) == 2) {
                if (markerSlot != -1) {
                    markSlotDone(markerSlot);
                    clearSlotHeld(markerSlot);
                    markerSlot = -1;
                }
                if (markerX != -1) {
                    markerSlot = initSlot(spriteSets[2], 0, markerX, markerY, 9, 0, 1, false, false, -1, -1, 0);
                }
                return -1;
            }
            break;
        }
        return -1;
    }

    private static boolean runAction(int action, int flags) {
        // Flag 0x1000 hands the action to the script. Flag 0x2000 closes the menu afterwards,
        // whichever path ran.
        if ((flags & 0x1000) == 4096) {
            enqueueCommand(action);
        } else {
            switch (action) {
                case 1:
                    pushState(6);
                    break;
                case 2:
                    {
                        // Menu 2 entries 2 and 3 (offsets 8 and 12) become selectable. Entry 2
                        // needs gameStats[6] > 0 and entry 3 needs gameStats[6] > 1.
                        if (gameStats[6] > 1) {
                            menus[2][8] = 4;
                            menus[2][12] = 4;
                        } else if (gameStats[6] > 0) {
                            menus[2][8] = 4;
                        }
                        openDifficultyBox();
                        break;
                    }
                case 3:
                    {
                        int entry;
                        if ((entry = findSelectedEntry(2)) != -1) {
                            int ref = 0x20000 | entry * 4 & 0xffff;
                            // The entry's argument is passed as flags, so it can carry 0x1000,
                            // 0x2000 or a 12-bit value.
                            runAction(menus[(ref & ~0xffff) >> 16][(ref & 0xffff) + 2],
                                    menus[(ref & ~0xffff) >> 16][(ref & 0xffff) + 3]);
                        }
                        break;
                    }
                case 4:
                    // Templates are 13 shorts each, so offset 52 is template 4. It is copied into
                    // the dialogStack slot at dialogDepth.
                    System.arraycopy(dialogTemplates, 52, dialogStack, dialogDepth * 13, 13);
                    pushState(10);
                    break;
                case 5:
                    System.arraycopy(dialogTemplates, 26, dialogStack, dialogDepth * 13, 13);
                    pushState(10);
                    break;
                case 6:
                    System.arraycopy(dialogTemplates, 13, dialogStack, dialogDepth * 13, 13);
                    pushState(10);
                    break;
                case 7:
                    {
                        if (hasSavedData()) {
                            System.arraycopy(dialogTemplates, 104, dialogStack, dialogDepth * 13, 13);
                            pushState(10);
                            break;
                        }
                        // Without hasSavedData the action falls back to action 2.
                        runAction(2, 0);
                        break;
                    }
                case 8:
                    System.arraycopy(dialogTemplates, 39, dialogStack, dialogDepth * 13, 13);
                    pushState(10);
                    break;
                case 9:
                    addCaseLoadOpcodes();
                    addOpcode(16, -1);
                    // Elements 5, 6, 9 and 10 of panel 7 (the totals) are hidden when gameStats[5]
                    // is at least 2, and shown otherwise.
                    if (gameStats[5] >= 2) {
                        hideElement(7, 5);
                        hideElement(7, 6);
                        hideElement(7, 9);
                        hideElement(7, 10);
                    } else {
                        showElement(7, 5);
                        showElement(7, 6);
                        showElement(7, 9);
                        showElement(7, 10);
                    }
                    activeZone = -1;
                    addOpcode(35, -1);
                    openPage(1, 0);
                    break;
                case 10:
                    gameThread = null;
                    break;
                case 11:
                    openPage(1, 6);
                    break;
                case 12:
                    GameEngine.stop();
                    // In menu 1, flag 1 hides an entry and flag 4 makes it selectable, for entries
                    // 1, 2 and 3 at offsets 4, 8 and 12.
                    menus[1][8] = 1;
                    menus[1][12] = 1;
                    menus[1][4] = 4;
                    System.arraycopy(dialogTemplates, 65, dialogStack, dialogDepth * 13, 13);
                    pushState(10);
                    break;
                case 13:
                    System.arraycopy(dialogTemplates, 117, dialogStack, dialogDepth * 13, 13);
                    pushState(10);
                    break;
                case 14:
                    openTextPages(5382, 0);
                    break;
                case 15:
                    openTextPages(5897, 1);
                    break;
                case 16:
                    openPage(1, flags & 0xfff);
                    break;
                case 17:
                    setState(8, true);
                    break;
                case 18:
                    {
                        // stateArgPos is set to the offset stored for the next state level, and the
                        // ints are written from there.
                        stateArgPos = stateArgOffsets[stateTop + 1];
                        writeBigEndianInt(stateArgs, stateArgPos, 0);
                        stateArgPos += 4;
                        writeBigEndianInt(stateArgs, stateArgPos, -1);
                        stateArgPos += 4;
                        pushState(2);
                        break;
                    }
                case 19:
                    {
                        GameEngine.stop();
                        // Entries 2 (game menu) and 3 (notebook) show only while the * or # key is
                        // shown and the player has control. Entry 1 is hidden.
                        if (starKeyShown && playerControl) {
                            menus[1][8] = 4;
                        } else {
                            menus[1][8] = 1;
                        }
                        if (poundKeyShown && playerControl) {
                            menus[1][12] = 4;
                        } else {
                            menus[1][12] = 1;
                        }
                        menus[1][4] = 1;
                        System.arraycopy(dialogTemplates, 65, dialogStack, dialogDepth * 13, 13);
                        pushState(10);
                        break;
                    }
                case 20:
                    GameEngine.stop();
                    menus[1][8] = 1;
                    menus[1][12] = 1;
                    menus[1][4] = 1;
                    System.arraycopy(dialogTemplates, 65, dialogStack, dialogDepth * 13, 13);
                    pushState(10);
                    break;
                case 21:
                    fireInPlace();
                    break;
                case 22:
                    endScriptedMode();
                    blankScreen(1);
                    runAction(30, 0);
                    break;
                case 25:
                    setSoftKeys(17, 18);
                    openOptionsMenu();
                    break;
                case 26:
                    // Elements 7, 8 and 9 of panel 13 hold their text at element*8 + 1 (57, 65,
                    // 73), and text 5898 means on.
                    GameEngine.enabled = panelElements[13][57] == 5898;
                    optionFlags = (byte) (panelElements[13][65] == 5898 ? optionFlags | 4 : optionFlags & ~4);
                    optionFlags = (byte) (panelElements[13][73] == 5898 ? optionFlags | 2 : optionFlags & ~2);
                    writeSection(1);
                    saveRecord();
                    refreshScreen();
                    popState();
                    openDialog(5384, 8200, -1);
                    // This action returns directly after popState and skips the 0x2000 check
                    // below.
                    return true;
                case 27:
                    {
                        // Toggles the selected option between its two texts; item 7 is the sound switch.
                        int item = 7 + panelRow;
                        // The text flips between 5898 and 5893. switchOn is true when the item
                        // was not 5898 before.
                        boolean switchOn = panelElements[13][item * 8 + 1] != 5898;
                        setElementResource(13, item, switchOn ? 5898 : 5893);
                        dirtyElements[13] |= 8;
                        // Element 3's bit and the item's own bit mark panel 13 for its next redraw.
                        dirtyElements[13] |= 1 << item;
                        refreshScreen();
                        if (item == 7) {
                            if (switchOn) {
                                musicPending = true;
                                GameEngine.enabled = true;
                                GameEngine.play(177);
                            } else {
                                GameEngine.stop();
                                GameEngine.enabled = false;
                            }
                        }
                        break;
                    }
                case 29:
                    pushAction(273);
                    break;
                case 30:
                    {
                        stateArgPos = stateArgOffsets[stateTop + 1];
                        writeBigEndianInt(stateArgs, stateArgPos, 0);
                        stateArgPos += 4;
                        setState(7, true);
                        break;
                    }
                case 31:
                    resetCursorFlags();
                    clearKeyState();
                    refreshScreen();
                    openDialog(8199, -1, -1);
                    break;
                case 32:
                    clearTextBlock(10);
                    scriptWaiting = false;
                    break;
                case 33:
                    // All stats except the last are cleared. gameStats[5] is then set from the low
                    // 12 bits of flags.
                    for (int n = 0; n < gameStats.length - 1; n++) {
                        gameStats[n] = 0;
                    }
                    gameStats[5] = (short) (flags & 0xfff);
                    addCaseLoadOpcodes();
                    activeZone = -1;
                    if (gameStats[5] >= 2) {
                        hideElement(7, 5);
                        hideElement(7, 6);
                        hideElement(7, 9);
                        hideElement(7, 10);
                    } else {
                        showElement(7, 5);
                        showElement(7, 6);
                        showElement(7, 9);
                        showElement(7, 10);
                    }
                    addOpcode(35, -1);
                    addOpcode(19, -1);
                    addOpcode(20, -1);
                    openPage(1, 8);
                    break;
                case 34:
                    // Setting 0x2000 here makes the check below close the menu.
                    flags |= 0x2000;
                    break;
                default:
                    break;
            }
        }
        // Closing the menu returns true. Every other path, except action 26, returns false.
        if ((flags & 0x2000) == 8192) {
            popState();
            return true;
        }
        return false;
    }

    private static void openPage(int mode, int arg) {
        int targetState;
        switch (mode) {
            // Mode -1 reopens activeZone through mode 1.
            case -1:
                openPage(1, activeZone);
                return;
            case 0:
                targetState = arg;
                break;
            case 1:
                {
                    // The page number is written as state 1's argument between popToState(1) and
                    // setStateSimple(1).
                    popToState(1);
                    stateArgPos = stateArgOffsets[stateTop + 1];
                    writeBigEndianInt(stateArgs, stateArgPos, arg);
                    stateArgPos += 4;
                    setStateSimple(1);
                    // Pages 8 to 12 rebuild their list unless pageFromList is set. That flag is
                    // cleared here, so it applies only once.
                    if (activeZone > 7 && activeZone < 13) {
                        if (!pageFromList) {
                            buildPageList();
                            openPanel(11, 0, false);
                            if (activeZone > 8) {
                                refreshScreen();
                                return;
                            }
                            return;
                        }
                        pageFromList = false;
                        return;
                    }
                    return;
                }
            case 2:
                {
                    // selectedEntry is reset before state 13 is entered.
                    selectedEntry = -1;
                    stateArgPos = stateArgOffsets[stateTop + 1];
                    writeBigEndianInt(stateArgs, stateArgPos, arg);
                    stateArgPos += 4;
                    targetState = 13;
                    break;
                }
            case 3:
                // Mode 3 returns to activeZone only when pageFromList is set, and otherwise opens
                // page 0.
                openPage(1, pageFromList ? activeZone : 0);
                return;
            default:
                return;
        }
        pushState(targetState);
    }

    private static void buildPageList() {
        // Pages 8 to 12 map to 0 to 4, and the title digit is '1' + page. For example, page 9
        // writes 48 + 2, the digit '2'.
        int page = activeZone - 8;
        int titleEntry = page + 5;
        byte[] title;
        // The last character of the title text becomes the page number.
        (title = getText(6913))[title.length - 1] = (byte) (48 + (page + 1));
        setElementResource(11, 5, facts[0][titleEntry * 2 + 1]);
        clearList(0);
        listCursors[0] = 0;
        listTops[0] = 0;
        listBottoms[0] = 0;
        for (int n = 0; n < pageLists[page].length; n++) {
            // Each page entry packs a table number in the high byte and an index in the low byte.
            // Its text is at index*2 + 1, so 0x0203 reads facts[2][7].
            int table = pageLists[page][n] >> 8;
            int index = pageLists[page][n] & 0xff;
            addListItem(facts[table][index * 2 + 1], 68, 0);
        }
        // selectListItem works on activeList. With its cursor already 0, it redraws only while an
        // item is partly shown (itemShownLines above 0).
        selectListItem(0);
    }

    private static void updateMapHotspots() {
        int nextCell = 6;
        // Cells 6 and 7 of row 1 start hidden (flag 1) before any place is applied.
        for (int i = 6; i < 8; i++) {
            setCellFlags(i * 6 & 0xffff | 0x10000, 1);
        }

        // Place 0 is never scanned. A third field of -1 means the place has no hotspot on the map.
        for (int place = 1; place < places.length / 7; place++) {
            int placePos = place * 7;
            if (places[placePos + 2] == -1) {
                continue;
            }
            // packed id: row index in the high half, element offset in the low half
            int hotspotRef = ((places[placePos + 2] >> 8) << 16) + ((places[placePos + 2] & 0xff) * 10 & 0xffff);
            if ((places[placePos + 0] & 1) == 1) {
                setHotspotState(hotspotRef, 1);
                if ((places[placePos + 0] & 0x10) == 16) {
                    // Centres an 11-pixel box in the hotspot. An x of 20 and a width of 31 give 20 +
                    // (20 >> 1) = 30.
                    int boxX = hotspots[hotspotRef >> 16][(hotspotRef & 0xffff) + 2] + (hotspots[hotspotRef >> 16][(hotspotRef & 0xffff) + 4] - 11 >> 1);
                    int boxY = hotspots[hotspotRef >> 16][(hotspotRef & 0xffff) + 3] + (hotspots[hotspotRef >> 16][(hotspotRef & 0xffff) + 5] - 11 >> 1);
                    // Only cells 6 to 8 of row 1 take positions. Further places with bit 0x10 are
                    // still enabled but get no cell.
                    if (nextCell <= 8) {
                        int cell = nextCell * 6 & 0xffff | 0x10000;
                        setCellState(cell, 2);
                        layerCells[(cell & 0xffff0000) >> 16][(cell & 0xffff) + 4] = (short) boxX;
                        layerCells[(cell & 0xffff0000) >> 16][(cell & 0xffff) + 5] = (short) boxY;
                        nextCell++;
                    }
                }
            } else {
                setHotspotState(hotspotRef, 0);
            }
            int linkRef;
            // Field 9 of a hotspot record links to a layerCells record: the row is in the high byte
            // and the index in the low byte, with stride 6. A field of -1 gives -65536 + 1530,
            // which is negative, so unlinked cells are skipped. So is any row byte of 0x80 or more.
            if ((linkRef = (hotspots[hotspotRef >> 16][(hotspotRef & 0xffff) + 9] >> 8 << 16) + ((hotspots[hotspotRef >> 16][(hotspotRef & 0xffff) + 9] & 0xff) * 6 & 0xffff)) > -1) {
                layerCells[(linkRef & 0xffff0000) >> 16][(linkRef & 0xffff) + 1] = (short) ((hotspots[hotspotRef >> 16][(hotspotRef & 0xffff) + 1] & 1) == 1 ? 0 : 1);
            }
        }

        int goalHotspot = -1;
        if (previousZone != -1) {
            int previousPos = previousZone * 7;
            // The previous place's hotspot becomes the cursor goal only if it has one and the place
            // is open.
            if ((places[previousPos + 2] != -1) && ((places[previousPos + 0] & 1) == 1)) {
                goalHotspot = ((places[previousPos + 2] >> 8) << 16) + ((places[previousPos + 2] & 0xff) * 10 & 0xffff);
            }
        }
        if (goalHotspot != -1) {
            setCursorGoalToHotspot(goalHotspot);
            placeCursor(cursorGoalX, cursorGoalY);
        }
    }

    private static void updateMapCounters() {
        // Runs only on the city map (place 0). Places 6 and 7 are never matched here.
        if (activeZone == 0) {
            for (int place = 1; place < places.length / 7; place++) {
                if (place == 6 || place == 7) {
                    continue;
                }
                int placePos = place * 7;
                if (places[placePos + 2] == -1) {
                    continue;
                }
                if ((places[placePos + 0] & 1) == 1) {
                    int hotspotRef = ((places[placePos + 2] >> 8) << 16) + ((places[placePos + 2] & 0xff) * 10 & 0xffff);
                    // The first open place whose hotspot is hovered hides elements 11 and 12 of panel
                    // 7. With no such place they are shown and element 12 is reset to -1.
                    if (hotspotRef == hoverHotspot) {
                        if (place > 0 && place <= 7) {
                            writeClueCounts(place);
                            writeFactCounts(place);
                            hideElement(7, 11);
                            hideElement(7, 12);
                            panelRepaint[7] |= 1;
                            return;
                        }
                    }
                }
            }

            showElement(7, 11);
            showElement(7, 12);
            setElementResource(7, 12, -1);
            panelRepaint[7] |= 1;
        }
    }

    private static void loadRecord() {
        sectionData = null;
        RecordStore recordStore = null;
        try {
            // Record ids in RMS start at 1, so the single record added on first run is the one
            // read and overwritten later. When it cannot be read, the game goes on with cleared
            // save data.
            if ((recordStore = RecordStore.openRecordStore("CSU", true)).getNumRecords() == 0) {
                sectionData = new byte[sumSectionSizes(34)];
                clearSaveData();
                recordStore.addRecord(sectionData, 0, sectionData.length);
            } else {
                sectionData = recordStore.getRecord(1);
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            closeRecordStore(recordStore);
            if (sectionData == null) {
                sectionData = new byte[sumSectionSizes(34)];
                clearSaveData();
            }
            return;
        }
    }

    private static void saveRecord() {
        RecordStore recordStore = null;
        try {
            (recordStore = RecordStore.openRecordStore("CSU", true)).setRecord(1, sectionData, 0, sumSectionSizes(34));
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            closeRecordStore(recordStore);
            return;
        }
    }

    private static void closeRecordStore(RecordStore recordStore) {
        try {
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private static boolean hasSavedData() {
        // True only when bit 0 of optionFlags is clear and some section has been written.
        if ((optionFlags & 1) != 1) {
            for (int i = 0, end = sectionLengths[0]; i < end; i++) {
                if (sectionData[i] != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void clearSaveData() {
        short headerLength;
        for (int i = 0, headerEnd = headerLength = sectionLengths[0]; i < headerEnd; i++) {
            sectionData[i] = 0;
        }
        // 66 marks a byte that holds no saved value
        for (int i = headerLength, dataEnd = sectionData.length; i < dataEnd; i++) {
            sectionData[i] = 66;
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

    private static void writePlaceSections() {
        if (activeZone == -1) {
            return;
        }
        if (activeZone <= 6) {
            writeSection(12 + activeZone);
            writeSection(20 + activeZone);
        }
    }

    private static void readPlaceSections() {
        if (activeZone == -1) {
            return;
        }
        if (activeZone <= 6) {
            readSection(12 + activeZone);
            readSection(20 + activeZone);
        }
    }

    private static int sumSectionSizes(int count) {
        int total = 0;
        for (int k = 0; k < count; k++) {
            total += sectionLengths[k];
        }
        return total;
    }

    private static void packShorts(short[] values, int index, int stride, int offset, int count) {
        for (int end = offset + count; offset < end; offset++) {
            // Only the low byte of each value is stored. The stride walks one field of fixed-size
            // records.
            sectionData[offset] = (byte) values[index];
            index += stride;
        }
    }

    private static void unpackShorts(short[] values, int index, int stride, int offset, int count) {
        for (int end = offset + count, value; offset < end; offset++) {
            // A byte of 66 is the cleared marker, so the field keeps its value. Only the low byte
            // is ever restored; the high byte is kept.
            if ((value = sectionData[offset] & 0xff) != 66) {
                values[index] &= ~0xff;
                values[index] |= value;
            }
            index += stride;
        }
    }

    private static void packShortRows(short[][] rows, int field, int stride, int offset) {
        for (int row = 0; row < rows.length; row++) {
            int count = rows[row].length / stride;
            packShorts(rows[row], field, stride, offset, count);
            offset += count;
        }
    }

    private static void unpackShortRows(short[][] rows, int field, int stride, int offset) {
        for (int row = 0; row < rows.length; row++) {
            int count = rows[row].length / stride;
            unpackShorts(rows[row], field, stride, offset, count);
            offset += count;
        }
    }

    private static void writeSection(int section) {
        // A section starts after all lower sections, and section 0 is the header of written flags.
        // The header must be at least as long as the highest section number used.
        int pos = sumSectionSizes(section);
        short length = sectionLengths[section];
        if (section == 1) {
            sectionData[pos] = optionFlags;
        } else if (section == 2) {
            for (int k = 0; k < gameStats.length; k++) {
                sectionData[pos++] = (byte) ((gameStats[k] & 0xff00) >> 8);
                sectionData[pos++] = (byte) (gameStats[k] & 0xff);
            }
        } else if (section == 3) {
            packShorts(places, 0, 7, pos, length);
        } else if (section == 4) {
            packShorts(entryRecords, 0, 10, pos, length);
        } else if (section == 5) {
            packShorts(items, 0, 4, pos, length);
        } else if (section == 6) {
            packShorts(people, 0, 9, pos, length);
        } else if (section >= 7 && section <= 9) {
            packShorts(people, 1 + (section - 7), 9, pos, length);
        } else if (section == 10) {
            // Row sections take their size from the row lengths, not from sectionLengths, so the
            // table shape must fit within the section length.
            packShortRows(facts, 0, 2, pos);
        } else if (section >= 12 && section < 19) {
            // Sections 12 to 18 and 20 to 26 hold the hotspots and cells of places 0 to 6; each
            // holds the current place's tables, so activeZone decides which is written.
            packShortRows(hotspots, 1, 10, pos);
        } else if (section >= 20 && section < 27) {
            packShortRows(layerCells, 0, 6, pos);
        } else if (section >= 28 && section <= 33) {
            packShorts(dialogNodes, 1, 4, pos, length);
        }
        // mark the section as written
        sectionData[section - 1] = 1;
    }

    private static void readSection(int section) {
        // Sections whose header byte is 0 are skipped, so a fresh buffer of 66s is never read as
        // data.
        if (sectionData[section - 1] == 0) {
            return;
        }
        int pos = sumSectionSizes(section);
        short length = sectionLengths[section];
        if (section == 1) {
            byte value;
            // For a byte, optionFlags & ~0xff is 0, so any stored byte other than 66 replaces
            // optionFlags whole.
            if ((value = sectionData[pos]) != 66) {
                optionFlags &= ~0xff;
                optionFlags |= value;
            }
        } else if (section == 2) {
            for (int k = 0; k < gameStats.length; k++) {
                // Java evaluates the left operand first, so the high byte is read before the low
                // byte, matching writeSection.
                gameStats[k] = (short) ((sectionData[pos++] << 8) | (sectionData[pos++] & 0xff));
            }
        } else if (section == 3) {
            unpackShorts(places, 0, 7, pos, length);
        } else if (section == 4) {
            unpackShorts(entryRecords, 0, 10, pos, length);
        } else if (section == 5) {
            unpackShorts(items, 0, 4, pos, length);
        } else if (section == 6) {
            unpackShorts(people, 0, 9, pos, length);
        } else if (section >= 7 && section <= 9) {
            unpackShorts(people, 1 + (section - 7), 9, pos, length);
        } else if (section == 10) {
            unpackShortRows(facts, 0, 2, pos);
        } else if (section >= 12 && section < 19) {
            unpackShortRows(hotspots, 1, 10, pos);
        } else if (section >= 20 && section < 27) {
            unpackShortRows(layerCells, 0, 6, pos);
        } else if (section >= 28 && section <= 33) {
            unpackShorts(dialogNodes, 1, 4, pos, length);
        }
    }

    private static void countKeyClue(int entry) {
        if (keyClues == null) {
            return;
        }
        for (int j = 0; j < keyClues.length; j++) {
            // Only the first match counts, and a null list counts nothing.
            if (keyClues[j] == entry) {
                gameStats[0]++;
                gameStats[1]++;
                return;
            }
        }
    }

    private static void countKeyFact(int fact) {
        if (keyFacts == null) {
            return;
        }
        for (int j = 0; j < keyFacts.length; j++) {
            if (keyFacts[j] == fact) {
                gameStats[2]++;
                return;
            }
        }
    }

    private static void computeScores() {
        short clueRatio = gameStats[1] > 0 ? (short) (gameStats[0] * 100 / gameStats[1]) : 0;
        short factRatio = gameStats[3] > 0 ? (short) (gameStats[2] * 100 / gameStats[3]) : 0;
        // The cast and the division by 2 bind first, so the score is 100 - misses ×
        // (gameStats[5] + 1) / 2. Three misses with gameStats[5] of 1 give 100 - 6 / 2 =
        // 97.
        short missScore = (short) clamp(100 - (short) ((gameStats[1] + gameStats[3] - gameStats[2] - gameStats[0]) * (gameStats[5] + 1)) / 2, 0, 100);
        // Rounds a percentage to a grade out of 10: 97 gives 10 and 84 gives 8.
        short clueGrade = (short) (clueRatio % 10 >= 5 ? clueRatio / 10 + 1 : clueRatio / 10);
        short factGrade = (short) (factRatio % 10 >= 5 ? factRatio / 10 + 1 : factRatio / 10);
        short missGrade = (short) (missScore % 10 >= 5 ? missScore / 10 + 1 : missScore / 10);
        setElementResource(12, 15, clueGrade);
        setElementResource(12, 21, factGrade);
        setElementResource(12, 27, missGrade);
        scoreDigits[6] = 0;
        shownScore = 0;
        // Weights the grades 20, 45 and 35 percent, then scales by (gameStats[5] + 1) / 4.
        // Grades 8, 8 and 10 with gameStats[5] of 1 give 870000 × 2 / 4 = 435000. With grades
        // up to 10 the sum is at most 100,000,000 and fits an int.
        score = clamp((clueGrade * 100000 * 20 + factGrade * 100000 * 45 + missGrade * 100000 * 35) / 100 * (gameStats[5] + 1) / 4, 0, 999999);
        // split into decimal digits, leading zeros become -1
        int remaining = score;
        int placeValue = 100000;
        boolean seenDigit = false;
        // scoreDigits[5] gets the hundred-thousands digit and scoreDigits[0] the ones. A score of 0
        // gives -1 in all six.
        for (int i = 5; i >= 0; i--) {
            if (i == 0) {
                scoreDigits[i] = (byte) (remaining % 10);
            } else {
                scoreDigits[i] = (byte) (remaining / placeValue);
                remaining -= scoreDigits[i] * placeValue;
            }
            if (scoreDigits[i] == 0) {
                if (!seenDigit) {
                    scoreDigits[i] = -1;
                }
            } else {
                seenDigit = true;
            }
            placeValue /= 10;
        }

    }

    private static void finishScoring() {
        computeScores();
        setElementResource(12, 5, 7687 + gameStats[5]);
        openPanel(12, 63, false);
    }

    private static void fillShorts(short[] values, int fillValue) {
        short value = (short) fillValue;
        for (int j = 0; j < values.length; j++) {
            values[j] = value;
        }
    }

    private static int[][] readIntTable(DataInputStream stream, int recordSize) {
        try {
            // The table and each row are count-prefixed. A row that fails to read is left null and
            // reading goes on; only a failed table count returns null.
            int[][] table = new int[stream.readInt()][];
            for (int j = 0; j < table.length; j++) {
                table[j] = readIntArray(stream, recordSize);
            }
            return table;
        } catch (Exception ex) {
        }
        return null;
    }

    private static short[][] readShortTable(DataInputStream stream, int recordSize) {
        try {
            short[][] table = new short[stream.readInt()][];
            for (int j = 0; j < table.length; j++) {
                table[j] = readShortArray(stream, recordSize);
            }
            return table;
        } catch (Exception ex) {
        }
        return null;
    }

    private static void writeNumber(int number, byte[] digits, int minDigits) {
        clearBytes(digits);
        if (number == 0 && minDigits == 1) {
            digits[6] = 48;
            return;
        }
        for (int k = 6; k >= 0; k--) {
            // 42 with minDigits of 4 gives "0042" in digits[3..6] and zero bytes before it. Values
            // of more than seven digits lose their high digits, and digits needs at least 7
            // entries.
            if (number <= 0 && k < 7 - minDigits) {
                digits[k] = 0;
            } else {
                digits[k] = (byte) (48 + number % 10);
                number /= 10;
            }
        }
    }

    private static void clearBytes(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = 0;
        }
    }

    private static void saveView(int slot) {
        // Each slot word packs two 16-bit values, high half first. -1 marks an empty word, so a
        // stored pair of -1 and -1 reads back as empty.
        viewStates[slot][0] = ((cursorX & 0xffff) << 16) + (cursorY & 0xffff);
        viewStates[slot][1] = ((boundsLeft & 0xffff) << 16) + (boundsRight & 0xffff);
        viewStates[slot][2] = ((cursorGoalX & 0xffff) << 16) + (cursorGoalY & 0xffff);
        viewStates[slot][4] = cursorFlags;
        viewStates[slot][3] = ((cameraX & 0xffff) << 16) + (cameraY & 0xffff);
    }

    private static void loadView(int slot) {
        int word;
        // On unpacking the high half is sign-extended but the low half is not, so a negative
        // second value comes back as 65536 plus its value.
        if ((word = viewStates[slot][0]) != -1) moveCursorTo(((word & 0xffff0000) >> 16), (word & 0xffff));
        if ((word = viewStates[slot][1]) != -1) setBounds(((word & 0xffff0000) >> 16), (word & 0xffff));
        if ((word = viewStates[slot][2]) != -1) setCursorGoal(((word & 0xffff0000) >> 16), (word & 0xffff));
        // The mode is restored only when scriptedMode is set.
        if (scriptedMode && ((word = viewStates[slot][4]) != -1)) cursorFlags = word;
        if ((word = viewStates[slot][3]) != -1) snapCamera(((word & 0xffff0000) >> 16), (word & 0xffff));
    }

    private static void resetViews() {
        // viewStates needs at least two rows of five.
        for (int i = 0; i < 2; i++) {
            viewStates[i][0] = -1;
            viewStates[i][1] = -1;
            viewStates[i][2] = -1;
            viewStates[i][4] = -1;
            viewStates[i][3] = -1;
        }

    }

    private static boolean pointInRect(int pointX, int pointY, int left, int top, int width, int height) {
        // Both edges are inclusive, so a width of 10 accepts 11 columns.
        if (pointX >= left && pointY >= top && pointX <= left + width && pointY <= top + height) {
            return true;
        }
        return false;
    }

    private static boolean rectsOverlap(int firstX, int firstY, int firstWidth, int firstHeight, int secondX, int secondY, int secondWidth, int secondHeight) {
        // Edges that only touch do not overlap.
        if (secondX < firstX + firstWidth && secondX + secondWidth > firstX && secondY < firstY + firstHeight && secondY + secondHeight > firstY) {
            return true;
        }
        return false;
    }

    private static int stepSpeed(int speed, int increaseKeys, int decreaseKeys, int step, int limit) {
        int result;
        // Holding the key opposite to the current sign drops the speed to zero before stepping.
        // With no key held the result is 0. A speed of -4 with increaseKeys held, step 2 and limit
        // 6 gives 2.
        if (isKeyDown(increaseKeys)) {
            if (speed < 0) {
                speed = 0;
            }
            result = speed + step;
        } else if (isKeyDown(decreaseKeys)) {
            if (speed > 0) {
                speed = 0;
            }
            result = speed - step;
        } else {
            result = 0;
        }
        return clamp(result, -limit, limit);
    }

    private static void measureFrame(FontRenderer renderer, int animation, int frame) {
        if (animation >= 0) {
            renderer.getEntryBounds(drawArgs, animation, frame, 0, 0, 0, 0, 0);
        } else {
            renderer.getGroupBounds(drawArgs, frame, 0, 0, 0, 0, 0);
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

    private static int wrapIndex(int value, int min, int max) {
        // For the range 0 to 4, -1 wraps to 4 and 5 wraps to 0. Anything more than one step out is
        // clamped, so -7 gives 0.
        if (value < min) {
            value = max - (min - (value + 1));
        } else if (value > max) {
            value = min + (value - 1 - max);
        } else {
            return value;
        }
        return clamp(value, min, max);
    }

    private static int clamp(int value, int min, int max) {
        // Assumes min ≤ max; otherwise a value below min returns min.
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        } else {
            return value;
        }
        return value;
    }

    private static void openMessage(int textId, int flags, int width) {
        // Writes 12 big-endian bytes at the start of the next level's data, overwriting what is
        // there.
        stateArgPos = stateArgOffsets[stateTop + 1];
        writeBigEndianInt(stateArgs, stateArgPos, textId);
        stateArgPos += 4;
        writeBigEndianInt(stateArgs, stateArgPos, flags);
        stateArgPos += 4;
        writeBigEndianInt(stateArgs, stateArgPos, width);
        stateArgPos += 4;
        scriptWaiting = true;
        pushState(0);
    }

    private static void openFullWidthMessage(int textId, int flags) {
        stateArgPos = stateArgOffsets[stateTop + 1];
        writeBigEndianInt(stateArgs, stateArgPos, textId);
        stateArgPos += 4;
        writeBigEndianInt(stateArgs, stateArgPos, flags);
        stateArgPos += 4;
        writeBigEndianInt(stateArgs, stateArgPos, 0x80);
        stateArgPos += 4;
        scriptWaiting = true;
        pushState(0);
    }

    private static void pushMessage(int textId) {
        // There is no bounds check. A push also moves the cursor back to the top.
        messageStack[messageCount++] = (short) textId;
        messageCursor = messageCount;
    }

    private static short peekMessage() {
        // Fails on an empty stack.
        return messageStack[messageCursor - 1];
    }

    private static boolean nextMessagePage() {
        // Pages through the wrapped text three lines at a time. When the text runs out, the cursor
        // steps down one record without removing it, and the result is false once the cursor
        // reaches the bottom.
        if (messageLine + 3 < messageLineCount) {
            messageLine += 3;
            return true;
        }
        if (messageCursor > 0) {
            messageLine = 0;
            messageCursor--;
        }
        if (messageCursor != 0) {
            return true;
        }
        return false;
    }

    private static boolean hasPreviousPage() {
        // Returns false only on the first page with the cursor at the top.
        if (messageLine == 0 && messageCursor >= messageCount) {
            return false;
        }
        return true;
    }

    private static void showMessagePage() {
        messageText = peekMessage();
        // The wrap width leaves 10 pixels beyond portraitWidth.
        messageLineCount = fonts[0].wrapText(getText(messageText), messageWidth - portraitWidth - 10);
        setSoftKeys(hasPreviousPage() ? 3 : 0, 5);
        repaintFlags |= 0xf;
    }

    private static void clearMessages() {
        messageCount = 0;
        messageCursor = 0;
    }

  private static void updateMessageState(int level, int event) {
    if (event == 2) {
      if (isKeyPressed(KEY_FIRE | KEY_SOFT_LEFT | KEY_NUM5)) {
        if (!nextMessagePage()) popState();
        else showMessagePage();
      } else if (isKeyPressed(KEY_SOFT_RIGHT) && hasPreviousPage()) {
        // Each press lowers messageLine by 3. At 0 it advances messageCursor instead, as long as
        // messageCursor is below messageCount.
        if (messageLine != 0) messageLine -= 3;
        else if (messageCursor < messageCount) {
          messageLine = 0; messageCursor++;
        }
        showMessagePage();
      }
      pollKeys();
    } else if (event == 3) {
      drawTopBar();
      if (statusBarShown) drawScreen(5, 0, 0);
      if ((repaintFlags & 15) == 15) {
        drawStateBackground(level, 15);
        setClipForRegion(activeGraphics, 0);
        drawFrame(messageX, messageY, messageWidth, messageHeight, portraitX, portraitFlag, false);
        if (messagePortrait != null) {
          // Event 0 fixes messageHeight at 33, so this is messageY + 5.
          int portraitY = (messageHeight - 27 >> 1) + messageY + 2;
          textIndent = 0; if (portraitOnLeft) textIndent = 22;
          messagePortrait.drawGlyphs(activeGraphics, 0, portraitX, portraitY, 0, 0, 0);
        }
        drawMessageText(messageX + textIndent, messageY, messageHeight, messageLine, 3);
      }
      int panelX = portraitOnLeft ? 93 : 10;
      panelRepaint[10] |= 1;
      drawScreen(10, panelX, messageY + messageHeight + 2);
    } else if (event == 0) {
      stateArgPos = stateArgOffsets[stateTop];
      int textId = readBigEndianInt(stateArgs, stateArgPos);
      stateArgPos += 4;
      int flags = readBigEndianInt(stateArgs, stateArgPos);
      stateArgPos += 4;
      messageWidth = readBigEndianInt(stateArgs, stateArgPos);
      stateArgPos += 4;
      // Centers a panel messageWidth pixels wide in a 128-pixel width, so messageWidth 100 gives
      // 14.
      messageX = 128 - messageWidth >> 1;
      // portraitOnLeft is set when bit 4096 of the flags is clear.
      portraitOnLeft = (flags & 4096) != 4096;
      pushMessage(textId);
      // Bits 8 to 11 of the flags pick the portrait. The value 14 there (3584) means no portrait,
      // and messagePortrait then keeps its previous value, which event 1 sets to null. Otherwise
      // the id is 79 plus the field, so 0x300 gives 82.
      if ((flags &= 3840) != 3584) {
        flags = 79 + (flags >> 8);
        // An id equal to portraitId reuses portrait instead of loading a second copy. Event 1
        // checks for this and leaves portrait's image cache alone.
        messagePortrait = portraitId == flags ? portrait : loadSprite(flags, 0, true, false);
      }
      messageLine = 0;
      textIndent = 0;
      portraitWidth = 0;
      if (messagePortrait != null) {
        portraitWidth = 22;
        // The portrait is portraitWidth (22) pixels wide. It sits 3 pixels inside the
        // panel's left edge when portraitOnLeft is set and inside the right edge otherwise. With
        // messageX 14 and messageWidth 100 that is 17 or 89.
        portraitX = portraitOnLeft ? messageX + 3 : messageX + messageWidth - portraitWidth - 3;
        portraitFlag = 0;
      } else {
        portraitX = -1;
        portraitFlag = -1;
      }
      messageHeight = 33;
      messageY = offsetY + (viewHeight >> 3);
    } else if (event == 1) {
      // A sprite shared with portrait keeps its image cache.
      if (messagePortrait != null && messagePortrait != portrait) messagePortrait.clearImageCache();
      messagePortrait = null;
      clearMessages();
      scriptWaiting = false;
    } else if (event == 5) {
      lockPointer();
      showMessagePage();
      hideStarKey();
      hidePoundKey();
    }
  }

  private static void releaseResources() {
    // Entry 14 holds -1 when there is no sound to stop.
    if (placeSettings[14] != -1) GameEngine.stop(placeSettings[14]);
    clearPlace();
    clearHotspots();
    clearPlaceScripts();
    disposeLayerSprites();
    releaseTiles();
    System.gc();
  }

  private static void setViewport(int x, int y, int width, int height) {
    viewportX = x; viewportY = y; viewportWidth = width; viewportHeight = height;
  }

  private static void setView(int x, int y, int width, int height) {
    offsetX = x; offsetY = y; viewWidth = width; viewHeight = height;
    // The clip viewport always matches the new bounds.
    setViewport(x, y, width, height);
  }

  private static void updatePlaceState(int event) {
    if (event == 2) {
      updateCursor();
      updateCamera();
      if ((viewFlags & 4) == 4 || (viewFlags & 8) == 8) hoverHotspot = -1;
      else updateHoverHotspot(-1);
      if (isKeyPressed(KEY_FIRE | KEY_NUM5)) runAction(21, 0);
      runCommands();
      pollKeys();
    } else if (event == 3) {
      // Place 8, the case's first page, draws no view and no bars.
      if (activeZone != 8) {
        renderFrame();
        drawTopBar();
        if (statusBarShown) drawScreen(5, 0, 0);
      }
    } else if (event == 0) {
      stateArgPos = stateArgOffsets[stateTop];
      activeZone = readBigEndianInt(stateArgs, stateArgPos);
      stateArgPos += 4;
      cellDrawMask = 2;
      queuePlaceLoads(activeZone, true);
      pushState(5);
      setBounds(0, -1);
      hoverHotspot = -1;
    } else if (event == 1) {
      viewStates[1][0] = -1;
      viewStates[1][1] = -1;
      viewStates[1][2] = -1;
      viewStates[1][4] = -1;
      viewStates[1][3] = -1;
      restoreCursorFlags();
      previousZone = activeZone;
      writePlaceSections();
      releaseResources();
      stopStarKeyBlink();
      stopPoundKeyBlink();
      resetCursorFlags();
      flashStep = -1;
      consumeAction(13);
      selectionIndex = -1;
      consumeAction(12);
      if (scriptedMode) {
        blankScreen(1);
        enqueueCommand(4137);
      }

      short block;
      // The high byte of field 6 in the 7-short place record is its text block, and -1 means none.
      if ((block = places[activeZone * 7 + 6]) != -1) clearTextBlock(block >> 8);
    } else if (event == 5) {
      // The view spans y 15 to 111 across the full 128-pixel width.
      setView(0, 15, 128, 96);
      if (tileSprite != null && tileMap != null) {
        // With both tileSprite and tileMap present, the bounds are tileChunkWidth × tileWidth by
        // tileChunkHeight × tileHeight. Otherwise they are the view size.
        mapWidth = tileChunkWidth * tileWidth;
        mapHeight = tileChunkHeight * tileHeight;
      } else {
        mapWidth = viewWidth;
        mapHeight = viewHeight;
      }

      // The scroll limit is reset to mapWidth only when boundsRight is -1.
      if (boundsRight == -1) setBounds(0, mapWidth);
      initClipRect();
      spawnPointer();
      showClueTotals();
      placeCursor(placeSettings[6], placeSettings[7]);
      // Keeps only bits 12 to 15 of cursorFlags and merges in placeSettings[8].
      cursorFlags = placeSettings[8] | cursorFlags & 0xf000;
      unlockPointer();
      setTopBarName(placeSettings[9]);
      hideElement(7, 11);
      hideElement(7, 12);
      setStatusBar(7436, 0, placeSettings[10], placeSettings[11]);
      writeClueCounts(activeZone);
      writeFactCounts(activeZone);
      setSoftKeys(placeSettings[12], placeSettings[13]);
      activeMenu = 0;
      if (activeZone == 0) {
        updateMapHotspots();
        setStatusBar(7430, 0, placeSettings[10], placeSettings[11]);
        updateMapCounters();
        setTopBarName(-1);
      } else if (activeZone == 7) {
        showElement(7, 11);
        showElement(7, 12);
        setElementResource(7, 12, -1);
        setElementResource(7, 2, placeSettings[9]);
        rebuildLinks();
      }

      loadView(1);
      scriptWaiting = false;
      hoverHotspot = -1;
      viewFlags |= 2;
      runEnterCommandOnce(0);
      if (activeZone == 6) {
        showElement(7, 11);
        showElement(7, 12);
        setElementResource(7, 12, -1);
        setElementResource(7, 2, placeSettings[9]);
        updateLinks();
      }
    } else if (event == 4) {
      saveView(1);
      // pendingSlot is handled once and reset to -1, so a later exit does not repeat it.
      if (pendingSlot != -1) {
        markSlotDone(pendingSlot);
        clearSlotHeld(pendingSlot);
        pendingSlot = -1;
      }

      soundLoop = -1;
    }

  }

  private static int findGroupOf(int id) {
    for (int group = 0; group < groupMembers.length; group++) {
      for (int member = 0; member < groupMembers[group].length; member++) {
        // Returns the first group that contains the id. An id listed in several groups always maps
        // to the lowest.
        if (id == groupMembers[group][member]) return group;
      }
    }

    return -1;
  }

  // Number of group members (optionally skipping flagged ones) minus one; 0 for an unknown group.
  private static int countMembers(int group, boolean includeFlagged) {
    int count = 0;
    if (group != -1) {
      for (int member = 0; member < groupMembers[group].length; member++) {
        int offset = groupMembers[group][member] * 10;
        if (includeFlagged || (entryRecords[offset + 0] & 2) != 2) count++;
      }

      // Because of this decrement, a group with no counted members returns -1. Callers therefore
      // test "> 0" to mean two or more.
      count--;
    }

    return count;
  }

  private static void markGroupSelected(int id) {
    int group;
    // If the id's group has at least two unflagged members, every unflagged member gets kind 64.
    // Otherwise only the id itself gets kind 16, which includes an id that is in no group.
    if (countMembers(group = findGroupOf(id), false) > 0) {
      for (int member = 0; member < groupMembers[group].length; member++) {
        int offset = groupMembers[group][member] * 10;
        if ((entryRecords[offset + 0] & 2) != 2) setEntryKind(groupMembers[group][member], 64);
      }
    } else setEntryKind(id, 16);
  }

  private static short getPersonName(int person) {
    // The high byte of field 4 in the 9-short person record is the facts row.
    return facts[people[person * 9 + 4] >> 8][1];
  }

  private static short getEntryName(int entry) {
    int offset = entry * 10;
    short kind = entryRecords[offset + 0];
    short displayId;
    // Field 0 decides which display id is preferred. Above 16 tries field 4, above 4 tries field
    // 3, and a -1 falls through to the next test, ending at field 2.
    if (kind > 16 && (displayId = entryRecords[offset + 4]) != -1) return displayId;
    if (kind > 4 && (displayId = entryRecords[offset + 3]) != -1) return displayId;
    return entryRecords[2 + offset];
  }

  private static boolean isFactKnown(int row, int pair) {
    // Each row of facts holds (flag, value) pairs, and pair indexes those pairs. A flag
    // counts as set only when its low byte is exactly 1.
    if ((facts[row][pair * 2] & 255) == 1) return true;
    else return false;
  }

  private static void buildPersonList(int minValue) {
    listEntryCount = 0;
    // The array is sized for every record, but only the first listEntryCount entries are filled.
    listEntries = new int[people.length / 9];

    for (int person = 0; person < listEntries.length; person++) {
      if (people[person * 9 + 0] >= minValue) {
        listEntries[listEntryCount++] = (byte)person;
      }
    }

  }

  private static void buildEntryList(int type, int filter) {
    int kindMask = 12;
    listEntryCount = 0;
    listEntries = new int[entryRecords.length / 10];

    // The default mask 12 selects kinds 4 and 8. List type 2 selects 16 and 32, and type 3 selects
    // 64. A filter of 0 turns off the field 5 filter.
    if (type == 2) kindMask = 48;
    else if (type == 3) kindMask = 64;

    for (int entry = 0; entry < listEntries.length; entry++) {
      int offset = entry * 10;
      if ((entryRecords[offset] & kindMask) != 0) {
        if (filter == 0 || entryRecords[offset + 5] == filter) {
          listEntries[listEntryCount++] = (byte)entry;
        }
      }
    }

  }

  private static void addTopicItems(int row, int level) {
    setElementFlags(statePanels[level], 3, 4, 0xffff);
    // Index of the last pair. Pairs from there down to 5 are added in reverse order, so a row of
    // 20 shorts covers pairs 9 to 5.
    int lastPair = facts[row].length / 2 - 1;

    for(int pair = lastPair; pair >= 5; --pair) {
      if (isFactKnown(row, pair)) addListItem(facts[row][pair * 2 + 1], 68, 0);
    }

    selectListItem(0);
  }

  private static short findTopPersonName() {
    short bestName = -1;
    int bestTotal = 0;

    for(int person = 0; person < people.length / 9; ++person) {
      int offset = person * 9;
      int total;
      // The strict comparison keeps the earliest person on a tie. A person's total must be above 0
      // to count, and -1 is returned when none qualifies.
      if (people[offset + 0] >= 2 && (total = people[offset + 1] + people[offset + 2] + people[offset + 3]) > bestTotal) {
        bestTotal = total;
        bestName = facts[people[offset + 4] >> 8][1];
      }
    }

    return bestName;
  }

  private static void showListEntry(int index, int level) {
    short name = -1;
    int label = -1;
    listEntryIndex = -1;
    detailSprite = null;
    detailFrame = 0;
    detailVisible = false;
    itemShownLines = 0;
    itemSkippedLines = 0;
    entryScript = -1;
    summaryText = -1;
    summaryValue = -1;

    for(int i = 0; i < detailTexts.length; ++i) {
      detailTexts[i] = -1;
    }

    clearList(0);
    listCursors[0] = 0;
    listTops[0] = 0;
    listBottoms[0] = 0;
    setElementFlags(statePanels[level], 3, 2, 0xffff);
    setElementResource(statePanels[level], 1, 871);
    rebuildList();
    if (listEntryCount > 0) {
      // Keeps the index inside the list, so the step keys cannot move past either end.
      listEntryIndex = clamp(index, 0, listEntryCount - 1);
      showSideArrows(1, 0, 114, 0);
      // The first entry hides the leftArrow slot and the last entry hides the rightArrow slot. A
      // one-entry list hides both.
      if (listEntryIndex <= 0) {
        setSlotVisible(leftArrow, false);
        panelRepaint[7] |= 1;
      }

      if (listEntryIndex >= listEntryCount - 1) {
        setSlotVisible(rightArrow, false);
        panelRepaint[7] |= 1;
      }

      if (listType == 0) {
        int person = listEntries[listEntryIndex];
        int row = people[person * 9 + 4] >> 8;
        name = facts[row][1];
        if (person <= 2) {
          summaryText = facts[row][3];
          if (person == 1) {
            summaryValue = -1;
          } else if (person == 10) {
            summaryValue = findTopPersonName();
          } else {
            label = 7449;
          }
        } else {
          detailTexts[0] = 6657;
          detailTexts[1] = facts[row][3];
          detailTexts[2] = 6658;
          detailTexts[3] = facts[row][5];
          detailTexts[4] = 6659;
          detailTexts[5] = facts[row][7];
        }

        short pictureId;
        if ((pictureId = facts[row][9]) != -1) {
          detailSprite = loadSprite(pictureId, 0, false, false);
          detailFrame = 1;
        }

        addTopicItems(row, level);
      } else {
        selectedEntry = listEntries[listEntryIndex];
        int offset = selectedEntry * 10;
        short kind = entryRecords[offset + 0];
        short subtype = entryRecords[offset + 1];
        name = getEntryName(selectedEntry);
        detailTexts[0] = 6662;
        detailTexts[1] = entryRecords[offset + 5];
        detailTexts[2] = 6661;
        detailTexts[3] = entryRecords[offset + 6];
        detailSprite = layerSprites[0];
        // The picture frame is field 5 of the entry minus 11265, so 11266 selects frame 1.
        detailFrame = (short) (detailTexts[1] - 11265);
        entryScript = entryRecords[offset + 9];
        addListItem(entryRecords[offset + 7], 68, 0);
        switch (kind) {
          case 4:
            setElementResource(statePanels[level], 1, 3840);
            if (subtype == 2) {
              addListItem((short) 6656, 68, 0);
              addListItem((short) 11278, 68, 0);
              label = 7434;
            } else if (subtype == 4) {
              addListItem((short) 11277, 68, 0);
              label = 7426;
            } else {
              addListItem((short) 11275, 68, 0);
              label = 7424;
            }
            break;
          case 16:
            addListItem((short) 11264, 68, 0);
            addListItem((short) 11278, 68, 0);
            label = 7434;
            break;
          case 64:
            setElementResource(statePanels[level], 1, 0);
            addListItem(entryRecords[offset + 8], 68, 0);
            break;
          default:
            // Group entries (field 1 == 2) whose group has fewer than two unflagged members show
            // text 6663 instead of field 8.
            addListItem(subtype == 2 && countMembers(findGroupOf(selectedEntry), false) <= 0 ? 6663 : entryRecords[offset + 8], 68, 0);
            addListItem((short) 11276, 68, 0);
            label = 7425;
        }

        selectListItem(0);
      }
    }

    // A label id is shown as the status bar hint and sets detailVisible, and the confirm key in
    // updateListState requires detailVisible. Without a label, elements 0 and 1 of panel 5 are
    // marked for redraw (flag 0x2000).
    if (label != -1) {
      detailVisible = true;
      showStatusHint();
      setElementResource(5, 10, label);
    } else {
      setElementFlags(5, 0, 8192, 0);
      setElementFlags(5, 1, 8192, 0);
    }

    dirtyElements[statePanels[level]] |= 2;
    setElementResource(7, 12, name);
    dirtyElements[7] |= 4096;
    // Requests a panel repaint. drawListDetails draws only when all four low bits are set.
    repaintFlags |= 15;
  }

  private static void drawListDetails() {
    if ((repaintFlags & 15) == 15) {
      // Clears the request before drawing, so one request draws once.
      repaintFlags &= ~0xf;
      activeGraphics.setClip(3, 19, 122, 23);
      if (detailSprite != null) {
        measureFrame(detailSprite, -1, detailFrame);
        if (listType == 0) {
          activeGraphics.setColor(0);
          activeGraphics.drawRect(4, 18, 19, 24);
          activeGraphics.setColor(-1);
          activeGraphics.fillRect(5, 19, 18, 23);
        } else {
          activeGraphics.setColor(0);
          activeGraphics.fillRect(4, 19, 20, 23);
        }

        // Centers the detail sprite in the 18 by 23 box at (5, 19), using drawArgs[2] and
        // drawArgs[3]. A width of 12 gives x = 8.
        detailSprite.drawGlyphs(activeGraphics, detailFrame, 5 + (18 - drawArgs[2] >> 1), 19 + (23 - drawArgs[3] >> 1), 0, 122, 23);
        // Splits the 23-pixel panel height among the label/value pairs. Six entries give 7 pixels
        // per pair.
        int spacing = 23 / (detailTexts.length >> 1);
        int textY = 21;
        activeGraphics.setClip(3, 19, 122, 23);

        // The pairs are taken from the last to the first, each below the one before, so the last
        // pair is at the top; the value starts after its label.
        for(int i = detailTexts.length - 2; i >= 0; i -= 2) {
          if (detailTexts[i] != -1) {
            setSpritePalette(fonts[0], 4);
            // The value column starts 2 pixels right of the label's measured width.
            int valueX = 25 + fonts[0].measureText(getText(detailTexts[i]), -1, -1, false, false) + 2;
            drawTextResource(detailTexts[i], 25, textY, valueX, 7, 64);
            // Moves down by the spacing plus 10 pixels for each extra line the value wrapped onto.
            // The height 42 - textY stops the text at the panel bottom (19 + 23).
            textY += spacing + (drawTextResource(detailTexts[i + 1], valueX, textY, 122 - valueX - 2, 42 - textY, 64) - 1) * 10;
          }
        }
      } else if (summaryText != -1) {
        drawTextResource(summaryText, 5, 25, 121, 9, 69);
        drawTextResource(summaryValue, 9, 40, 117, -4, 64);
      }
    }

  }

  private static void updateListState(int level, int event) {
    if (event == 2) {
      if (isKeyPressed(KEY_RIGHT | KEY_NUM6) && listEntryIndex < listEntryCount - 1) showListEntry(listEntryIndex + 1, level);
      else if (isKeyPressed(KEY_LEFT | KEY_NUM4) && listEntryIndex > 0) showListEntry(listEntryIndex - 1, level);
      else if (isKeyPressed(KEY_DOWN | KEY_NUM8)) selectListItem(listCursors[activeList] + 1);
      else if (isKeyPressed(KEY_UP | KEY_NUM2)) selectListItem(listCursors[activeList] - 1);
      else if (isKeyPressed(KEY_FIRE | KEY_NUM5) && detailVisible) {
        if (listType == 0) {
          pageFromList = true;
          // Converts the cursor into a position counted from the end of the list, then adds 9.
          // With 12 cells and cursor 2 this gives 18.
          int page = listSizes[activeList] - listCursors[activeList] - 1;
          page += 9;
          openPage(1, page);
          return;
        }

        enqueueCommand(entryScript);
        if (entryRecords[selectedEntry * 10 + 1] == 2) markGroupSelected(selectedEntry);
      } else if (isKeyPressed(KEY_SOFT_RIGHT) || listEntryCount <= 0) popState();
      pollKeys();
      runCommands();
    } else if (event == 3) {
      activeList = 0;
      drawTopBar();
      if (statusBarShown) drawScreen(5, 0, 0);
      fonts[0].underlineColor = 0;
      drawScreen(statePanels[level], 0, 0);
      drawListDetails();
    } else {
      if (event == 0) {
        setPanel(0);
        stopPoundKeyBlink();
        stateArgPos = stateArgOffsets[stateTop];
        // listType selects the kind of list, and listFilter is the field 5 filter passed to
        // buildEntryList.
        listType = readBigEndianInt(stateArgs, stateArgPos);
        stateArgPos += 4;
        listFilter = readBigEndianInt(stateArgs, stateArgPos);
        stateArgPos += 4;
        if (listType == 0) {
          addOpcode(2, 9);
          startLoader(2);
        }

        // showListEntry in event 5 clamps -1 to 0, so the list opens on its first entry.
        listEntryIndex = -1;
      } else if (event == 1) {
        clearList(0);
        listCursors[0] = 0;
        listTops[0] = 0;
        listBottoms[0] = 0;
        listEntryCount = 0;
        listEntries = null;
        detailSprite = null;
        if (listType == 0) clearBar(9);
        else selectedEntry = -1;
        // -1 marks no list type until event 0 reads the next one.
        listType = -1;
      } else if (event == 5) {
        itemShownLines = 0;
        itemSkippedLines = 0;
        setTopBarName(-1);
        setStatusLine(0);
        hideStarKey();
        hidePoundKey();
        statusBarShown = true;
        showElement(7, 11);
        showElement(7, 12);
        setElementResource(7, 12, -1);
        if (listType == 0) {
          setElementResource(7, 2, 7427);
          buildPersonList(1);
        } else {
          int label;
          if (listType == 1) {
            // Every list type writes item (7, 2); only the label differs.
            label = 7438;
          } else if (listType == 2) {
            label = 7448;
          } else {
            label = 7425;
          }

          setElementResource(7, 2, label);
          buildEntryList(listType, listFilter);
        }

        lockPointer();
        activeMenu = 0;
        showSideArrows(1, 0, 114, 0);
        showListEntry(listEntryIndex, level);
      } else if (event == 4) {
        setElementResource(7, 12, -1);
        dirtyElements[7] |= 4096;
        itemShownLines = 0;
        itemSkippedLines = 0;
      }
    }

  }

  private static void updateSplashState(int event) {
    if (event == 2) {
      if (consumeAction(4)) {
        addStartOpcodes();
        setStateSimple(5);
      }
    } else if (event == 3) {
      screenGraphics.setColor(0);
      screenGraphics.setClip(0, 0, 128, 128);
      screenGraphics.fillRect(0, 0, 128, 128);
    } else if (event == 0) {
      clearSlots();
      loadBar(6);
      splashSprite = loadSprite(61, 0, true, false);
      clearBar(6);
      initSlot(splashSprite, 0, 23, 54, 0, 0, 3, false, false, -1, -1, 260);
    }

  }

  private static void drawMoodBar() {
    int left = 8;
    // frameCounter % 4 moves the header start left by 0, 5, 10 or 15 pixels. With mood 1 and
    // frame 6, the start is 42 and the width is 78.
    int phase = frameCounter % 4;
    left += (mood + 1) * 22 - phase * 5;
    setElementBounds(15, 2, left, 1, 120 - left, 5);
  }

  private static int resolveOption(int node, int option) {
    int item = dialogNodes[1 + node] & 255;
    int type = (dialogNodes[node + 1] & 0xff00) >> 8;
    short target = dialogNodes[node + 3];
    // A low byte of 0 means no item. Types 1 and 3 return the record itself, and type 4 follows
    // dialogLists into another 4-short record. Any other type yields -1.
    if (item == 0) return -1;
    else {
      item = -1;
      switch(type) {
        case 1:
        case 3:
          item = node;
          break;
        case 4:
          item = resolveOption(dialogLists[target][option] << 2, 0);
      }

      return item;
    }
  }

    // Dialog nodes take four shorts each; a node index shifted left by 2 is its offset.
    private static void gotoNode(int node) {
        // -4 is not an offset; it moves to the next visible option instead.
        if (node == -4) {
            selectNext();
            return;
        }
        dialogNode = node;
        // Word 1's high byte is the node type, word 0's low byte the successor's node index, word
        // 2 an alternate target and word 3 the target or text.
        int type = (dialogNodes[dialogNode + 1] & 0xff00) >> 8;
        short target = dialogNodes[dialogNode + 3];
        short altTarget = dialogNodes[dialogNode + 2];
        int next = dialogNodes[dialogNode + 0] & 0xff;
        // Every type except 4 leaves a single option.
        optionCount = 1;
        switch (type) {
            case 1:
                setElementResource(1, 3, dialogNodes[dialogNode + 3]);
                if ((dirtyElements[1] & 8) == 8) {
                    listCursors[0] = 0;
                    listTops[0] = 0;
                    listBottoms[0] = 0;
                }
                // This is one less than next, because selectNext increments before it tests and
                // would then start at option next.
                optionIndex = next - 1;
                useAltTargets = false;
                runCurrent();
                return;
            case 2:
                // The alternate target is used only while useAltTargets is set and the node has
                // one, where -1 means none. A run of type 2 nodes is then followed recursively
                // until a node of another type.
                enqueueCommand(useAltTargets && altTarget != -1 ? altTarget : target);
                gotoNode(next << 2);
                break;
            case 4:
                optionCount = dialogLists[target].length;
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
        for (found = -1; found == -1; found = resolveOption(0, optionIndex)) {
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
        for (found = -1; found == -1; found = resolveOption(0, optionIndex)) {
            ++optionIndex;
            if (optionIndex >= optionCount) {
                optionIndex = 0;
            }
        }

        gotoNode(found);
    }

    private static void chooseEntry(int level) {
        int entry = resolveOption(dialogNode, optionRows[listCursors[activeList]]);
        int state = dialogNodes[entry + 1] & 0xff;
        // Entries of type 1 only advance. Any other type scores a reaction taken from the node
        // reached after runCurrent.
        if (((dialogNodes[entry + 1] & 0xff00) >> 8) != 1) {
            runCurrent();
            int reaction = (dialogNodes[dialogNode + 0] & 0xff00) >> 8;
            int text = dialogNodes[dialogNode + 3];
            if (reaction == 6) {
                ++gameStats[3];
            }

            if (reaction == 5) {
                ++gameStats[3];
                // A node held from an earlier state 1 or state 2 answer is resolved only when
                // mood is 4. Its alternate text replaces the reply, and useAltTargets makes
                // later type 2 nodes take their alternate targets.
                if (heldNode != -1 && mood == 4) {
                    gotoNode(heldNode);
                    runCurrent();
                    text = dialogNodes[dialogNode + 2];
                    setNodeState(heldNode, 3);
                    heldNode = -1;
                    useAltTargets = true;
                }

                mood = clamp(mood - 1, 0, 4);
            } else if (state == 1) {
                // The reaction is added as is, with clamp bounds 0 and 4. For example, mood 2 plus
                // reaction 3 gives clamp(5, 0, 4).
                mood = clamp(mood + reaction, 0, 4);
                if (dialogNodes[dialogNode + 2] == -1) {
                    mood = clamp(mood - 1, 0, 4);
                    setNodeState(entry, 3);
                    heldNode = -1;
                } else {
                    setNodeState(entry, 2);
                    heldNode = entry;
                }
            } else if (state == 2) {
                mood = clamp(mood + reaction, 0, 4);
                heldNode = entry;
                // This picks one of five consecutive text ids, 14106 to 14110, by frame count.
                text = 14106 + frameCounter % 5;
            } else {
                mood = clamp(mood - 1, 0, 4);
                if (dialogNodes[dialogNode + 2] != -1) {
                    text = dialogNodes[dialogNode + 2];
                }
            }

            openMessage(text, 3712, 108);
            panelRepaint[statePanels[level]] |= 1;
            // Bit 0 makes event 5 of updateConversationState call runCurrent once more and then
            // clear the bit.
            conversationFlags |= 1;
            return;
        }

        runCurrent();
    }

    private static void collectVisible() {
        clearList(0);
        short option = 0;
        int count = 0;

        while (option < optionCount) {
            int entry;
            if ((entry = resolveOption(dialogNode, option)) != -1) {
                int state;
                // State 3 always uses style 64 and state 2 only once gameStats[5] reaches 2.
                // Every other state uses 68.
                int style = (state = dialogNodes[entry + 1] & 0xff) == 3 ? 64 : (state == 2 ? (gameStats[5] >= 2 ? 64 : 68) : 68);
                addListItem(dialogNodes[entry + 3], style, 0);
                // optionRows maps a displayed row to its option number.
                // listCursors[activeList] indexes into it.
                optionRows[count++] = option;
            }

            ++option;
        }
    }

    private static void runCurrent() {
        // For a choice node, this first steps to the entry under the cursor and then to that
        // entry's successor.
        if (((dialogNodes[dialogNode + 1] & 0xff00) >> 8) == 4) {
            gotoNode(resolveOption(dialogNode, optionRows[listCursors[activeList]]));
        }

        gotoNode((dialogNodes[dialogNode + 0] & 0xff) << 2);
    }

    private static void updateConversationState(int level, int event) {
        if (event == 2) {
            runCommands();
            // Input is read only while flashStep and selectionIndex are negative and not in
            // scripted mode. Event 1 sets both to -1.
            if (flashStep < 0 && selectionIndex < 0 && !scriptedMode) {
                if (isKeyPressed(KEY_RIGHT | KEY_NUM6)) {
                    selectNext();
                } else if (isKeyPressed(KEY_LEFT | KEY_NUM4)) {
                    selectPrev();
                }

                if (isKeyPressed(KEY_DOWN | KEY_NUM8)) {
                    selectListItem(listCursors[activeList] + 1);
                } else if (isKeyPressed(KEY_UP | KEY_NUM2)) {
                    selectListItem(listCursors[activeList] - 1);
                } else if (isKeyPressed(KEY_FIRE | KEY_SOFT_LEFT | KEY_NUM5)) {
                    chooseEntry(level);
                }
            }
        } else if (event == 3) {
            activeList = 0;
            renderFrame();
            drawScreen(statePanels[level], 0, 0);
            drawMoodBar();
            panelRepaint[15] |= 1;
            drawScreen(15, 0, 0);
        } else if (event == 0) {
            setPanel(1);
            clearList(0);
            listCursors[0] = 0;
            listTops[0] = 0;
            listBottoms[0] = 0;
            // The state's argument is the person's id, read big-endian. stateArgPos is left just
            // after it.
            stateArgPos = stateArgOffsets[stateTop];
            talkingPerson = readBigEndianInt(stateArgs, stateArgPos);
            stateArgPos += 4;
            queueConversationLoads(talkingPerson);
            pushState(5);
            messageText = -1;
            mood = 0;
            useAltTargets = false;
            heldNode = -1;
            // -1 lets the first selectNext land on option 0.
            optionIndex = -1;
            conversationFlags &= ~1;
            viewFlags |= 2;
        } else if (event == 1) {
            if (portrait != null) {
                portrait.clearImageCache();
                portrait = null;
                portraitId = -1;
            }

            releaseExtraSprite(5);
            clearTextBlock(55);
            // people has nine shorts per person. The high byte of word 7 is the text block that
            // opcode 37 loaded for this person, and -1 means none. Both blocks are freed here.
            int personOffset = talkingPerson * 9;
            short block;
            if ((block = people[personOffset + 7]) != -1) {
                clearTextBlock(block >> 8);
            }

            // This is the same section index that opcode 11 reads back, so it must be written
            // before talkingPerson is set to -1 below.
            writeSection(28 + talkingPerson - 4);
            talkingPerson = -1;
            clearDialog();
            releaseResources();
            topBarShown = true;
            statusBarShown = true;
            flashStep = -1;
            consumeAction(13);
            selectionIndex = -1;
            consumeAction(12);
        } else if (event == 5) {
            setView(0, 0, 128, 67);
            if (tileSprite != null && tileMap != null) {
                // The tile grid size is used only when both the sheet and the map are loaded. For
                // example, 20 columns of 16-pixel tiles give 320.
                mapWidth = tileChunkWidth * tileWidth;
                mapHeight = tileChunkHeight * tileHeight;
            } else {
                mapWidth = viewWidth;
                mapHeight = viewHeight;
            }

            if (boundsRight == -1) {
                setBounds(0, mapWidth);
            }

            topBarShown = false;
            statusBarShown = false;
            // chooseEntry sets this bit after a reply, so the dialog advances exactly once here.
            if ((conversationFlags & 1) == 1) {
                runCurrent();
                conversationFlags &= ~1;
            }

            placeCursor(placeSettings[6], placeSettings[7]);
            lockPointer();
            setSoftKeys(placeSettings[12], placeSettings[13]);
            activeMenu = 0;
            gotoNode(dialogNode);
            showSideArrows(1, 68, 116, 68);
            runEnterCommandOnce(0);
        }
    }

    private static void addOpcode(int opcode, int argument) {
        opcodes[opcodeCount] = (byte) opcode;
        opcodeArgs[opcodeCount] = argument;
        // opcodeCount is a byte, so it goes negative after 128 entries. opcodes and opcodeArgs must
        // be long enough for every opcode queued before event 1 resets the count.
        ++opcodeCount;
    }

    private static void addCaseLoadOpcodes() {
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
        addCaseLoadOpcodes();
        addOpcode(17, -1);
        addOpcode(18, -1);
        addOpcode(16, -1);

        short[] spriteIds = readShortArrayOne(new DataInputStream(new ByteArrayInputStream(readResource(62))));

        for (int index = 0; index < spriteIds.length; ++index) {
            // The high 16 bits carry the spriteSets slot and the low 16 bits the sprite id. The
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
        loaderPhase = 0;
    }

    private static void queueConversationLoads(int person) {
        activeZone = -1;
        int offset = person * 9;
        short dialogTree = people[offset + 6];
        short scripts = people[offset + 8];
        addOpcode(35, -1);
        addOpcode(15, 90);
        addOpcode(2, 10);
        addOpcode(30, 91);
        addOpcode(32, dialogTree);
        addOpcode(31, scripts);
        addOpcode(42, 10);
        addOpcode(3, 79 + person);
        addOpcode(37, people[offset + 7] >> 8);
        addOpcode(37, 55);
        addOpcode(13, -1);
        // The argument uses the same packing as opcode 6: 327843 is 5 << 16 | 163, so opcode 12
        // loads sprite 163 into extraSprites[5]. Event 1 of updateConversationState releases that
        // same slot.
        addOpcode(12, 327843);
        addOpcode(24, -1);
        addOpcode(21, -1);
        addOpcode(11, -1);
        loaderPhase = 1;
    }

    private static void queuePlaceLoads(int place, boolean saveFirst) {
        // places has seven shorts per place. Words 3 to 5 are its scene, hotspots and scripts,
        // and the high byte of word 6 is the block for opcode 38.
        int offset = place * 7;
        short scene = places[offset + 3];
        short hotspotsId = places[offset + 4];
        short scriptsId = places[offset + 5];
        // Opcode 35 is queued only once a place has been left; previousZone is never reset to -1.
        if (previousZone > -1) {
            addOpcode(35, -1);
        }

        addOpcode(15, scene);
        addOpcode(2, 11);
        addOpcode(30, hotspotsId);
        addOpcode(31, scriptsId);
        addOpcode(42, 11);
        addOpcode(38, places[offset + 6] >> 8);
        addOpcode(24, -1);
        // Opcode 20 saves the sections and the record before opcode 21 resets the views and reads
        // the place's saved sections.
        if (saveFirst) {
            addOpcode(20, -1);
        }

        addOpcode(21, -1);
        addOpcode(22, -1);
        loaderPhase = 1;
    }

    private static void releaseExtraSprite(int slot) {
        if (extraSprites[slot] != null) {
            extraSprites[slot].clearImageCache();
        }

        extraSprites[slot] = null;
    }

    private static void startLoader(int phase) {
        loaderPhase = phase;
        addOpcode(14, -1);
        pushState(5);
    }

    private static void updateLoaderState(int level, int event) {
        if (event == 2) {
            if (loaderPaused && isKeyPressed(KEY_FIRE | KEY_NUM5)) {
                loaderPaused = false;
            }

            if (loaderPaused) {
                return;
            }

            byte opcode = opcodes[opcodeIndex];
            int argument = opcodeArgs[opcodeIndex];
            switch (opcode) {
                case 0:
                    createTileBuffer();
                    break;
                case 1:
                    leftArrow = createArrow(1);
                    rightArrow = createArrow(0);
                    upArrow = createArrow(4);
                    downArrow = createArrow(5);
                    break;
                case 2:
                    loadBar(argument);
                    break;
                case 3:
                    // The portrait is reloaded only when the id changes. Event 1 of
                    // updateConversationState resets portraitId to -1, so the next conversation
                    // loads it again.
                    if (portraitId != argument) {
                        portrait = loadSprite(argument, 0, true, false);
                        portraitId = argument;
                    }
                    break;
                case 4:
                    initFonts();
                    break;
                case 5:
                    pointerKindMask = 256;
                    clearSlots();
                    cellDrawMask = 2;
                    break;
                case 6:
                    spriteSets[argument >> 16] = loadSprite(argument & 0xffff, -1, true, false);
                    break;
                case 7:
                    GameSettings.load();
                    break;
                case 8:
                    GameEngine.init();
                    preloadSounds();
                    break;
                case 9:
                    countTextBlocks();
                    break;
                case 10:
                    loadPanels();
                    break;
                case 11:
                    readSection(28 + talkingPerson - 4);
                    optionIndex = -1;
                    selectNext();
                    break;
                case 12:
                    extraSprites[argument >> 16] = loadSprite(argument & 0xffff, 0, true, false);
                    break;
                case 13: {
                    int personOffset = talkingPerson * 9;
                    int factsRow = people[personOffset + 4] >> 8;
                    layerSpriteIds[0] = facts[factsRow][9];
                    break;
                }
                case 14:
                    // This returns without advancing opcodeIndex.
                    popState();
                    return;
                case 15: {
                    loadPlace(argument);
                    int layerCount;
                    layerSprites = new FontRenderer[layerCount = layerSpriteIds.length / 2];

                    // Layer loads are appended behind everything already queued and are followed
                    // by opcode 14, so they run only after the rest of the current queue.
                    // layerSpriteIds holds two shorts per layer.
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
                    sectionLengths = readShortArrayOne(new DataInputStream(new ByteArrayInputStream(readResource(74))));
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
                    resetViews();
                    readPlaceSections();
                    rebuildPickerItems();
                    fillShorts(itemTiles, -1);
                    savedCursorFlags = -1;
                    playerControl = true;
                    scriptedMode = false;
                    resetCursorFlags();
                    break;
                case 22:
                    if (placeSettings[14] != -1) {
                        GameEngine.play(placeSettings[14]);
                        if (placeSettings[14] == GameEngine.MENU_MUSIC) {
                            GameEngine.setLooping(placeSettings[14]);
                        }
                    }
                    break;
                case 23:
                    loadLayerSprite(argument);
                    break;
                case 24:
                    loadTiles(placeSettings[2], placeSettings[1], placeSettings[3], placeSettings[4], placeSettings[5]);
                    break;
                case 25: {
                    DataInputStream stream;
                    // All five readers share one stream and must keep this order.
                    places = readShortArray(stream = new DataInputStream(new ByteArrayInputStream(readResource(68))), 7);
                    placeClues = readShortTable(stream, 1);
                    factGroups = readShortTable(stream, 1);
                    keyClues = readShortArray(stream, 1);
                    keyFacts = readShortArray(stream, 1);
                    break;
                }
                case 26:
                    loadEntries();
                    break;
                case 27: {
                    DataInputStream stream;
                    // The first table is read only to move the stream past it.
                    readIntTable(stream = new DataInputStream(new ByteArrayInputStream(readResource(70))), 1);
                    globalRules = readIntTable(stream, 1);
                    globalCommands = readShortArray(stream, 3);
                    globalGroups = readShortTable(stream, 1);
                    break;
                }
                case 29:
                    loadPageSets();
                    break;
                case 30:
                    loadHotspots(argument);
                    break;
                case 31:
                    loadScript(argument);
                    break;
                case 32:
                    loadDialog(argument);
                    break;
                case 33:
                    loadFactsAndPeople();
                    break;
                case 34:
                    loadItems();
                    break;
                case 35:
                    setPanel(9);
                    setTopBarName(-1);
                    break;
                case 36:
                    loadTextBar(argument, -1);
                    break;
                case 37:
                    if (argument != -1) {
                        loadTextBar(4, argument);
                    }
                    break;
                case 38:
                    if (argument != -1) {
                        loadTextBar(0, argument);
                    }
                    break;
                case 40:
                    setStateSimple(14);
                    return;
                case 41:
                    panelRow = 0;
                    panelColumn = 0;
                    popState();
                    // This writes 2 into the 4-byte parameter at the start of the next level
                    // record, which state 9 reads, and moves past it.
                    stateArgPos = stateArgOffsets[stateTop + 1];
                    writeBigEndianInt(stateArgs, stateArgPos, 2);
                    stateArgPos += 4;
                    pushState(9);
                    return;
                case 42:
                    clearBar(argument);
                    break;
                default:
                    break;
            }

            // Progress bar of the loading panel
            if (statePanels[level] == 9) {
                // The division runs before the multiply, so the step width is truncated. With 30
                // queued opcodes, 87 / 28 is 3 and step 10 gives a bar of 30. This needs more than
                // two queued opcodes, since the divisor is opcodeCount - 2.
                setElementBounds(statePanels[level], 5, 21, 120, clamp(87 / (opcodeCount - 2) * opcodeIndex, 0, 88), 3);
                dirtyElements[statePanels[level]] |= 0x40;
            }

            ++opcodeIndex;
            return;
        }

        if (event == 3) {
            if (statePanels[level] != -1) {
                drawScreen(statePanels[level], 0, 0);
                return;
            }

            // Only phase 0 draws its own screen without a panel. It fills 128x128 with black,
            // centres the loading text at 64,64, and draws a red bar 2 * opcodeIndex wide centred
            // on x = 64. A light grey outline 2 * opcodeCount wide surrounds the bar, so the bar
            // fills the outline when opcodeIndex reaches opcodeCount.
            if (loaderPhase == 0) {
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 128, 128);
                screenGraphics.fillRect(0, 0, 128, 128);
                if (fonts[1] != null) {
                    if (splashSprite != null) {
                        finishSlotsWithSprite(splashSprite, 0);
                        splashSprite.clearImageCache();
                        splashSprite = null;
                    }

                    fonts[1].drawText(screenGraphics, getText(6916), 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                    screenGraphics.setColor(-65536);
                    screenGraphics.fillRect(64 - opcodeIndex, 99, opcodeIndex << 1, 3);
                    screenGraphics.setColor(-2236963);
                    screenGraphics.drawRect(64 - opcodeCount, 99, opcodeCount << 1, 3);
                    return;
                }
            }
        } else {
            if (event == 0) {
                // Entering restarts the queue at step 0.
                opcodeIndex = 0;
                loaderPaused = false;
                return;
            }

            if (event == 1) {
                // Leaving empties the queue, so opcodes must be added after this runs.
                opcodeCount = 0;
                return;
            }

            if (event == 5) {
                lockPointer();
                setSoftKeys(-1, -1);
                setTopBarName(-1);
            }
        }
    }

    private static void countTextBlocks() {
        textBlocks = null;
        int total = 0;

        try {
            // Each of files 0 to 6 starts with its block count. An exception stops the summing,
            // and textBlocks is sized from whatever was counted before it.
            for (int file = 0; file < 7; ++file) {
                DataInputStream stream = openDataBar(file);
                total += stream.readInt();
                stream.close();
            }
        } catch (Exception ignored) {
        }

        textBlocks = new byte[total][][];
    }

    private static void loadTextBar(int bar, int block) {
        loadBar(bar);

        int first;
        // first ends at the bar's first block, or at the array length if the bar is absent.
        // The bar's blocks are taken to follow it consecutively.
        for (first = 0; first < resourceBars.length && resourceBars[first] != bar; ++first) {
        }

        if (block >= 0) {
            // A given block is an absolute index, not relative to first.
            loadTextBlock(block);
        } else {
            for (int index = 0; index < barCache[bar].length; ++index) {
                loadTextBlock(first + index);
            }
        }

        clearBar(bar);
    }

    private static byte[][] loadTextBlock(int block) {
        if (textBlocks[block] == null) {
            try {
                DataInputStream stream;
                // The stream holds a count byte, then for each text a length byte, where 255
                // escapes to a following unsigned short. For example, FF 01 2C gives 300.
                byte[][] texts = new byte[(stream = openDataStream(block)).readUnsignedByte()][];

                for (int index = 0; index < texts.length; ++index) {
                    int length;
                    if ((length = stream.readUnsignedByte()) == 255) {
                        length = stream.readUnsignedShort();
                    }

                    texts[index] = new byte[length];
                    stream.readFully(texts[index]);
                }

                // The block is stored only after every text is read. A failed read leaves it null
                // and returns null, and the next call tries again.
                textBlocks[block] = texts;
                stream.close();
            } catch (Exception ignored) {
            }
        }

        return textBlocks[block];
    }

    private static void showPickerBox() {
        // The old slot is removed first, so at most one picker box slot exists.
        if (pickerBox != -1) {
            markSlotDone(pickerBox);
            clearSlotHeld(pickerBox);
            pickerBox = -1;
        }

        // On the right (pickerOnRight), x is pickerX + 21 with animation 1; on the left, pickerX - 3
        // with animation 0. y is pickerY + 29 either way.
        int x = pickerX + 18 - 3;
        int y = pickerY + 25 + 4;
        int animation = 1;
        x += 6;
        if (!pickerOnRight) {
            x = pickerX + 3;
            animation = 0;
            x -= 6;
        }

        pickerBox = initSlot(spriteSets[2], 0, x, y, animation, 0, 2, false, false, -1, -1, 0);
        setSlotClip(pickerBox, 2);
    }

    private static void showPickerMarker(int row) {
        // The marker is drawn only while bit value 4 of optionFlags is set.
        if ((optionFlags & 4) == 4) {
            if (pickerMarker != -1) {
                markSlotDone(pickerMarker);
                clearSlotHeld(pickerMarker);
                pickerMarker = -1;
            }

            int x = pickerX + 6;
            // Rows are 17 pixels apart, so row 2 sits at pickerY + 42.
            int y = pickerY + 8 + row * 17;
            pickerMarker = initSlot(spriteSets[3], 0, x, y, 0, 0, 2, false, false, -1, -1, 0);
            setSlotClip(pickerMarker, 3);
        }
    }

    private static void selectPickerItem(int index) {
        pickerIndex = index;
        pickerTarget = pickerIndex;
        setElementFlags(8, 9, 16384, 0);
        setSlotVisible(pickerBox, true);
        if (pickerMarker != -1) {
            markSlotDone(pickerMarker);
            clearSlotHeld(pickerMarker);
            pickerMarker = -1;
        }

        setElementResource(5, 10, items[pickerItems[pickerIndex] + 1]);

        int delta = -1;

        // This checks the previous, current and next entries, wrapping at both ends. The first
        // match gets the marker on row delta + 1, which is 0 to 2.
        while (delta <= 1) {
            int offset = pickerItems[wrapIndex(pickerIndex + delta, 0, pickerItemCount - 1)];
            if (items[offset + 2] != getRequiredItem()) {
                ++delta;
                continue;
            }

            if (pickerMarker == -1) {
                showPickerMarker(delta + 1);
                return;
            }
            break;
        }
    }

    private static void movePickerTarget(int index) {
        // While confirmed, requests are dropped. Otherwise only pickerTarget changes; pickerIndex is
        // set by selectPickerItem.
        if (pickerConfirmed) {
            return;
        }
        pickerTarget = wrapIndex(index, 0, pickerItemCount - 1);
        clearElementFlag(8, 9, 16384);
    }

    // Collects the offsets of all entries (four shorts each) whose first word has bit 0 set.
    private static void rebuildPickerItems() {
        pickerItemCount = 0;

        // Trailing shorts beyond a multiple of four are ignored. pickerItems must have room for
        // every flagged entry.
        for (int index = 0; index < items.length / 4; ++index) {
            int offset = index * 4;
            if ((items[offset + 0] & 1) == 1) {
                pickerItems[pickerItemCount] = offset;
                ++pickerItemCount;
            }
        }
    }

    private static void updateItemPickerState(int level, int event) {
        if (event == 2) {
            if (consumeAction(4)) {
                setStatusLine(3);
            }
            if (pickerConfirmed) {
                pickerTimer++;
            }
            if (isKeyPressed(KEY_DOWN | KEY_NUM8)) {
                movePickerTarget(pickerIndex + 1);
                selectPickerItem(pickerTarget);
            } else if (isKeyPressed(KEY_UP | KEY_NUM2)) {
                movePickerTarget(pickerIndex - 1);
                selectPickerItem(pickerTarget);
            } else {
                if (isKeyPressed(KEY_SOFT_RIGHT) || consumeAction(9)) {
                    popState();
                    return;
                }
                if (isKeyPressed(KEY_FIRE | KEY_SOFT_LEFT | KEY_NUM5)) {
                    pickerConfirmed = true;
                }
                // Confirming sets pickerConfirmed after this frame's increment. The counter
                // therefore first reaches 7, and the choice resolves, on the seventh update after
                // confirm.
                if (pickerTimer > 6) {
                    setStatusLine(2);
                    int itemOffset = pickerItems[pickerIndex];
                    int requiredItem = getRequiredItem();
                    short itemId = items[itemOffset + 2];
                    if (itemId == requiredItem) {
                        if (hoverHotspot != -1) {
                            // hoverHotspot packs a row in its high 16 bits and a column in its
                            // low 16. The script id is 7 shorts past that column.
                            enqueueCommand(hotspots[hoverHotspot >> 16][(hoverHotspot & 0xffff) + 7]);
                        }
                        pushAction(265);
                        return;
                    }
                    // A wrong item restarts the confirmation countdown, shows a message and counts
                    // a miss in gameStats[1].
                    pickerConfirmed = false;
                    pickerTimer = 0;
                    openFullWidthMessage(11787, 128);
                    gameStats[1]++;
                }
            }
            updateWorld();
            return;
        }
        if (event == 3) {
            drawStateBackground(level, 0);
            panelRepaint[statePanels[level]] |= 1;
            // Rows start one above the selection, so the selected item always sits in the middle
            // row.
            int firstItem = pickerIndex - 1;
            // pickerTarget is the pending move target. selectPickerItem copies it into pickerIndex
            // in the same update, so the two differ only while a move is pending.
            boolean selectionMoved = pickerTarget != pickerIndex;
            int x = pickerX + 2;
            int rowY = pickerY + 8;
            // The clip is three 17-pixel rows (51) by 14 pixels wide.
            screenGraphics.setClip(pickerX + 2, pickerY + 8, 14, 51);
            int requiredItem = getRequiredItem();
            // Draws the three visible picker rows around the selection
            for (int row = 0; row < 3; row++) {
                // Wraps, so scrolling past either end shows items from the other end.
                int index = wrapIndex(firstItem + row, 0, pickerItemCount - 1);
                int itemOffset = pickerItems[index];
                short itemId = items[itemOffset + 2];
                screenGraphics.setColor(-1);
                screenGraphics.fillRect(x, rowY, 14, 17);
                if (row == 1) {
                    if (pickerConfirmed) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(x, rowY, 14, 17);
                        screenGraphics.setColor(-13421773);
                        screenGraphics.fillRect(x, rowY + 3 + 1, 11, 17);
                    }
                } else {
                    screenGraphics.setColor(-3346706);
                    screenGraphics.fillRect(x, rowY, 14, 17);
                }
                spriteSets[1].drawGlyphs(screenGraphics, itemId, x, rowY, 0, 0, 0);
                if (pickerMarker != -1 && itemId == requiredItem) {
                    if (row == 0 && selectionMoved || row == 3 && !selectionMoved) {
                        if (pickerMarker != -1) {
                            markSlotDone(pickerMarker);
                            clearSlotHeld(pickerMarker);
                            pickerMarker = -1;
                        }
                    } else {
                        setSlotPosition(pickerMarker, pickerX + 6, rowY);
                    }
                }
                rowY += 17;
            }
            drawScreen(statePanels[level], pickerX, pickerY);
            // Restores the full 128x128 screen clip.
            screenGraphics.setClip(0, 0, 128, 128);
            return;
        }
        if (event == 0) {
            setPanel(8);
            setCursorFlags(1057);
            // Screen position of the cursor.
            int x = cursorX - cameraX + (viewWidth >> 1) + offsetX;
            int y = cursorY - cameraY + (viewHeight >> 1) + offsetY;
            // The picker goes to the right only if 11 + 17 + 12 = 40 pixels still fit on the
            // 128-pixel screen. Otherwise it moves 28 pixels to the left.
            if (x + 11 + 17 + 12 < 128) {
                x += 11;
                pickerOnRight = true;
            } else {
                x -= 28;
                pickerOnRight = false;
            }
            y -= 33;
            pickerX = x;
            pickerY = clamp(y, 15, 44);
            pickerConfirmed = false;
            pickerTimer = 0;
            // Starts with no pending move.
            pickerTarget = pickerIndex;
            showPickerBox();
            return;
        }
        if (event == 1) {
            if (pickerBox != -1) {
                markSlotDone(pickerBox);
                clearSlotHeld(pickerBox);
                pickerBox = -1;
            }
            restoreCursorFlags();
            return;
        }
        if (event == 5) {
            unlockPointer();
            setTopBarName(placeSettings[9]);
            hideElement(7, 11);
            hideElement(7, 12);
            setStatusBar(7436, 0, placeSettings[10], placeSettings[11]);
            setStatusLine(3);
            showElement(5, 12);
            // The selection is re-applied only when no move is pending.
            if (pickerTarget == pickerIndex) {
                selectPickerItem(pickerIndex);
            }
            setElementFlags(8, 9, 16384, 0);
            setSlotVisible(pickerBox, true);
            refreshScreen();
            return;
        }
        if (event == 4) {
            setSlotVisible(pickerBox, false);
            if (pickerMarker != -1) {
                markSlotDone(pickerMarker);
                clearSlotHeld(pickerMarker);
                pickerMarker = -1;
            }
        }
    }

    private static void updateMainMenuState(int level, int event) {
        if (event == 2) {
            if (isKeyPressed(KEY_DOWN | KEY_NUM8)) {
                // Highlight and redraw happen only when the selection actually moved.
                if (selectListItem(listCursors[activeList] + 1)) {
                    loadElementBounds(3, 6);
                    panelRepaint[3] |= 4;
                    return;
                }
            } else if (isKeyPressed(KEY_UP | KEY_NUM2)) {
                if (selectListItem(listCursors[activeList] - 1)) {
                    loadElementBounds(3, 6);
                    panelRepaint[3] |= 4;
                    return;
                }
            } else {
                int entry;
                if (isKeyPressed(KEY_FIRE | KEY_SOFT_LEFT | KEY_NUM5) && (entry = findSelectedEntry(0)) != -1) {
                    // Menu 0 leaves the high half 0, so arguments come from row 0 at columns
                    // entry * 4 + 2 and + 3.
                    int ref = 0 | entry * 4 & 0xffff;
                    runAction(menus[(ref & ~0xffff) >> 16][(ref & 0xffff) + 2], menus[(ref & ~0xffff) >> 16][(ref & 0xffff) + 3]);
                    return;
                }
            }
        } else {
            if (event == 3) {
                activeList = 0;
                drawScreen(statePanels[level], 0, 0);
                return;
            }
            if (event == 0) {
                setPanel(3);
                activeZone = -1;
                if (!GameSettings.introCompleted) {
                    setElementFlags(3, 7, 4096, -1);
                    // Shorts 0 and 8 are the flags of entries 0 (continue) and 2 (more games): more
                    // games shows while the promotion screen is available, continue with a save.
                    menus[0][8] = 1;
                } else {
                    menus[0][8] = 4;
                }
                if (hasSavedData()) {
                    menus[0][0] = 4;
                } else {
                    menus[0][0] = 1;
                }
                buildMenuList(0, 2564, 0);
                savedListCursors[0] = 0;
                topBarShown = false;
                statusBarShown = false;
                addOpcode(12, 262208);
                addOpcode(12, 524475);
                placeSettings[14] = GameEngine.MENU_MUSIC;
                addOpcode(22, -1);
                inMainMenu = true;
                stateArgPos = stateArgOffsets[stateTop];
                // The argument is 1 when the sound prompt at start-up opened the menu: opcode 41
                // then shows panel 2 (press 5) over it instead of ending the loader with 14.
                int firstStart = readBigEndianInt(stateArgs, stateArgPos);
                stateArgPos += 4;
                loaderPhase = 3;
                addOpcode(firstStart == 1 ? 41 : 14, -1);
                pushState(5);
                setSpritePalette(fonts[0], 4);
                setKeyLabelPage(fonts[0].currentPage);
                return;
            }
            if (event == 1) {
                releaseExtraSprite(4);
                releaseExtraSprite(8);
                inMainMenu = false;
                GameEngine.stop();
                GameEngine.stop(GameEngine.MENU_MUSIC);
                setSpritePalette(fonts[0], 0);
                setSpritePalette(fonts[1], 4);
                topBarShown = true;
                statusBarShown = true;
                return;
            }
            if (event == 5) {
                setView(0, 0, 128, 128);
                buildMenuList(0, 2564, 0);
                setSoftKeys(-1, -1);
                refreshScreen();
                activeMenu = 0;
                // The menu sound starts once per pending flag, and only while the main menu is
                // active.
                if (inMainMenu && musicPending) {
                    musicPending = false;
                    GameEngine.play(GameEngine.MENU_MUSIC);
                }
            }
        }
    }

    private static void updateCreditsState(int level, int event) {
        if (event == 2) {
            if (isKeyPressed(KEY_SOFT_RIGHT) || consumeAction(9)) {
                // While confirmQuit is set (at game end), the back key first opens panel 16.
                // Only a second press leaves the credits.
                if (confirmQuit) {
                    confirmQuit = false;
                    openPanel(16, 0, false);
                    return;
                }
                popState();
                return;
            }
        } else if (event == 3) {
            drawScreen(statePanels[level], 0, 0);
            byte[] text = getText(15360 + creditsPage);
            // The page is rendered into the back buffer only at the start of each reveal, not
            // every frame.
            if (creditsReveal == 0) {
                activeGraphics = tileBufferGraphics;
                panelRepaint[statePanels[level]] |= 1;
                // The layer is drawn 47 pixels up in the buffer and the buffer is blitted 47
                // pixels down, so both line up with the screen. The clip covers rows 47 to 116.
                drawScreen(statePanels[level], 0, -47);
                activeGraphics.setClip(0, 0, 128, 70);
                creditsLinesShown = (byte) drawText(text, 0, 6, 128, 64, 580, creditsLine);
                // Restores the screen target, which the other layer drawing relies on.
                activeGraphics = screenGraphics;
            }
            // The visible strip widens by 3 pixels per frame. It spans the full 128 width after 43
            // frames and holds until creditsReveal reaches 200, i.e. 67 frames per block.
            screenGraphics.setClip(0, 47, creditsReveal, 70);
            screenGraphics.drawImage(tileBuffer, 0, 47, Graphics.TOP | Graphics.LEFT);
            creditsReveal += 3;
            if (creditsReveal >= 200) {
                creditsReveal = 0;
                byte lineCount = (byte) fonts[0].wrapText(text, 128);
                // Continues the same page from the first undrawn line. Once a page is exhausted,
                // the next page starts.
                if (creditsLinesShown + creditsLine < lineCount) {
                    creditsLine = (byte) (creditsLinesShown + creditsLine);
                } else {
                    creditsLine = 0;
                    // Pages 15360 through 15379 (20 in all) are shown, then action 265 (action 9)
                    // closes the credits.
                    if (creditsPage >= 19) {
                        pushAction(265);
                        return;
                    }
                    creditsPage++;
                }
                panelRepaint[statePanels[level]] |= 1;
                return;
            }
        } else {
            if (event == 0) {
                setPanel(4);
                loadTextBar(5, -1);
                byte[] version = midlet.getAppProperty("MIDlet-Version").getBytes();
                byte[] text = getText(15360);
                int pos = 0;
                // Replaces the first "X." placeholder in the text with the MIDlet version
                while (pos < text.length) {
                    // Bytes 88 and 46 are ASCII "X.". The version bytes overwrite the text in
                    // place from there.
                    if (text[pos] != 88 || text[pos + 1] != 46) {
                        pos++;
                        continue;
                    }
                    for (int k = 0; k < version.length; k++) {
                        text[pos++] = version[k];
                    }
                    break;
                }
                creditsPage = 0;
                creditsLine = 0;
                creditsReveal = 0;
                consumeAction(9);
                return;
            }
            if (event == 1) {
                clearTextBlock(60);
                return;
            }
            if (event == 5) {
                fonts[0].underlineColor = 0;
            }
        }
    }

    private static void openDialog(int headingText, int bodyText, int iconAnimation) {
        // Copies the 13-short template into the slot at dialogDepth. The dialog state reads that
        // slot as dialogDepth - 1 once its event 0 has raised the depth. Fields 0, 1 and 2 are
        // then overridden only when given, and field 7 becomes offsetY + 15 unless that is -1.
        System.arraycopy(dialogTemplates, 0, dialogStack, dialogDepth * 13, 13);
        if (headingText != -1) {
            dialogStack[dialogDepth * 13 + 0] = (short) headingText;
        }
        if (bodyText != -1) {
            dialogStack[dialogDepth * 13 + 1] = (short) bodyText;
        }
        if (iconAnimation != -1) {
            dialogStack[dialogDepth * 13 + 2] = (short) iconAnimation;
        }
        if (offsetY + 15 != -1) {
            dialogStack[dialogDepth * 13 + 7] = (short) (offsetY + 15);
        }
        pushState(10);
    }

    /**
     * Returns the pixel height of the dialog on top of the stack. It must run after buildMenuList,
     * because menu rows are measured from the current menu's range.
     */
    private static int measureDialogHeight(int width, int headingText, int bodyText, int iconAnimation, int menuId) {
        int iconHeight = 0;
        int headingHeight = 0;
        int bodyHeight = 0;
        // The text area is 2 pixels in from each side. An icon takes its own width plus a 2-pixel
        // gap from it.
        int textWidth = width - 2 - 2;
        if (iconAnimation >= 0) {
            measureFrame(spriteSets[2], iconAnimation, 0);
            iconHeight = drawArgs[3];
            textWidth -= drawArgs[2] + 2;
        }
        if (headingText >= 0) {
            setSpritePalette(fonts[1], 12);
            int lines = fonts[1].wrapText(getText(headingText), textWidth);
            // Heading height is (lines * glyphHeight[0]) masked to 8 bits, plus 3, plus spacing
            // between lines. For example, 2 lines with metric 8 and spacing 1 give 16 + 3 + 1 = 20.
            headingHeight = ((lines * fonts[1].glyphHeight[0] & 0xff) + 3) + (lines - 1) * fonts[1].lineSpacing;
        }
        if (bodyText >= 0) {
            setSpritePalette(fonts[0], 0);
            int lines = fonts[0].wrapText(getText(bodyText), textWidth);
            bodyHeight = ((lines * fonts[0].glyphHeight[0] & 0xff) + 3) + (lines - 1) * fonts[0].lineSpacing;
        }
        int height;
        // The icon sits beside the text, so the taller of the two sets the content height.
        if (iconHeight > headingHeight + bodyHeight) {
            height = iconHeight;
        } else {
            height = headingHeight + bodyHeight;
        }
        if (menuId > -1) {
            height += 6;
            // The low two bits of the style field select the font face.
            int font = dialogStack[(dialogDepth - 1) * 13 + 5] & 3;
            // Adds menu entries until the dialog's maximum height is reached
            for (int item = listTops[activeList]; item < listSizes[activeList]; item++) {
                int lines = fonts[font].wrapText(getText(listTexts[activeList][item]), width);
                int itemHeight = (lines * fonts[font].glyphHeight[0] & 0xff)
                        + (lines - 1) * fonts[font].lineSpacing;
                // Every menu row except the last gets a 4-pixel gap below it.
                if (item < listSizes[activeList] - 1) {
                    itemHeight += 4;
                }
                // Field 9 of the top stack entry is the maximum height. Rows that would exceed it
                // are left out of the measurement.
                if (height + itemHeight > dialogStack[(dialogDepth - 1) * 13 + 9]) {
                    break;
                }
                height += itemHeight;
            }
        }
        // Adds the 5-pixel top margin and the 3-pixel bottom margin that drawDialog uses.
        height += 8;
        return clamp(height, 0, height);
    }

    private static void drawDialog(int x, int y, int width, int height, int style, int headingText, int bodyText, int iconAnimation, int menuId) {
        // Draws only while bit value 8 of repaintFlags is set, then clears it. Anything that needs a
        // repaint has to set the bit again.
        if ((repaintFlags & 8) == 8) {
            int iconBottom = 0;
            int heightBelowIcon = 0;
            drawFrame(x, y, width, height, -1, -1, true);
            int textX = x + 2;
            int textWidth = width - 2 - 2;
            int textY = y + 5;
            int textHeight = height - 5 - 3;
            if (iconAnimation > -1) {
                measureFrame(spriteSets[2], iconAnimation, 0);
                setSlotVisible(dialogIcon, true);
                // Centers the icon vertically in the text area.
                setSlotPosition(dialogIcon, textX, textY + (textHeight >> 1) - (drawArgs[3] >> 1));
                textX += drawArgs[2] + 2;
                textWidth -= drawArgs[2] + 2;
                iconBottom = textY + (drawArgs[3] + 3);
                heightBelowIcon = textHeight - (drawArgs[3] + 3);
            }
            if (headingText > -1) {
                int headingStyle = 589;
                // A heading with neither body nor menu is drawn in style 2637 instead of 589. The
                // low two bits still pick the font.
                if (bodyText < 0 && menuId < 0) {
                    headingStyle = 2637;
                }
                int lines = drawTextResource(headingText, textX, textY, textWidth, textHeight, headingStyle);
                textY = textY + ((lines * fonts[headingStyle & 3].glyphHeight[0] & 0xff) + 3) + (lines - 1) * fonts[headingStyle & 3].lineSpacing;
                textHeight = textHeight - ((lines * fonts[headingStyle & 3].glyphHeight[0] & 0xff) + 3) - (lines - 1) * fonts[headingStyle & 3].lineSpacing;
            }
            if (bodyText > -1) {
                if (iconAnimation > -1) {
                    // With an icon, the body may use 7 extra pixels of height.
                    textHeight += 7;
                }
                int lines = drawTextResource(bodyText, textX, textY, textWidth, textHeight, 576);
                textY = textY + ((lines * fonts[0].glyphHeight[0] & 0xff) + 3) + (lines - 1) * fonts[0].lineSpacing;
                textHeight = textHeight - ((lines * fonts[0].glyphHeight[0] & 0xff) + 3) - (lines - 1) * fonts[0].lineSpacing;
            }
            if (menuId > -1) {
                // When the icon reaches below the text, the menu starts under the icon so the two
                // don't overlap.
                if (iconAnimation > -1 && iconBottom > textY) {
                    textY = iconBottom;
                    textHeight = heightBelowIcon;
                }
                drawList(textX, textY, textWidth, textHeight, style);
            }
            repaintFlags &= ~8;
        }
    }

    private static void updateDialogState(int level, int event) {
        if (event == 2) {
            updateWorld();
            if (isKeyPressed(KEY_FIRE | KEY_SOFT_LEFT | KEY_NUM5)) {
                short menuId;
                // Field 10 holds the dialog's menu id, or -1 when it has none. Without a menu, the
                // confirm key closes the dialog.
                if ((menuId = dialogStack[(dialogDepth - 1) * 13 + 10]) != -1) {
                    int entry;
                    if ((entry = findSelectedEntry(menuId)) != -1) {
                        // Each menu entry takes 4 shorts: the high 16 bits of ref pick the menu and
                        // the low 16 the entry's offset. For menu 1, entry 2: ref = 0x10008, so
                        // arguments are read from menus[1][10] and [1][11].
                        int ref = menuId << 16 | entry * 4 & 0xffff;
                        if (runAction(menus[(ref & ~0xffff) >> 16][(ref & 0xffff) + 2],
                                menus[(ref & ~0xffff) >> 16][(ref & 0xffff) + 3])) {
                            return;
                        }
                    }
                    // When no action ran, or runAction returned false, the dialog is only
                    // flagged for a redraw and stays open.
                    repaintFlags |= 8;
                    return;
                }
                popState();
                return;
            }
            if (isKeyPressed(KEY_DOWN | KEY_NUM8)) {
                selectListItem(listCursors[activeList] + 1);
                return;
            }
            if (isKeyPressed(KEY_UP | KEY_NUM2)) {
                selectListItem(listCursors[activeList] - 1);
                return;
            }
        } else if (event == 3) {
            renderFrame();
            if (statusBarShown) {
                drawScreen(5, 0, 0);
            }
            // The background, and the hatching over the view when field 3 has bit value 2, are
            // redrawn only when all four low flag bits are set.
            if ((repaintFlags & 0xf) == 15) {
                drawStateBackground(level, 15);
                repaintFlags |= 8;
                if ((dialogStack[(dialogDepth - 1) * 13 + 3] & 2) == 2) {
                    fillHatchedRect(0, offsetX, offsetY, viewWidth, viewHeight, 2);
                }
            }
            setClipForRegion(activeGraphics, 0);
            activeList = 1;
            drawDialog(dialogStack[(dialogDepth - 1) * 13 + 6], dialogStack[(dialogDepth - 1) * 13 + 7], dialogStack[(dialogDepth - 1) * 13 + 8], dialogHeight, dialogStack[(dialogDepth - 1) * 13 + 5],
                    dialogStack[(dialogDepth - 1) * 13 + 0], dialogStack[(dialogDepth - 1) * 13 + 1], dialogStack[(dialogDepth - 1) * 13 + 2], dialogStack[(dialogDepth - 1) * 13 + 10]);
            if ((dialogStack[(dialogDepth - 1) * 13 + 3] & 1) == 1) {
                panelRepaint[10] |= 1;
                // Bit value 1 of field 3 places panel 10 at x 93, 2 pixels below the dialog's bottom
                // edge.
                drawScreen(10, 93, dialogStack[(dialogDepth - 1) * 13 + 7] + dialogHeight + 2);
                return;
            }
        } else {
            if (event == 0) {
                // The depth is kept between 0 and 16.
                dialogDepth = clamp(dialogDepth + 1, 0, 16);
                scriptWaiting = true;
                return;
            }
            if (event == 1) {
                if (dialogIcon != -1) {
                    markSlotDone(dialogIcon);
                    clearSlotHeld(dialogIcon);
                    dialogIcon = -1;
                }
                dialogDepth = clamp(dialogDepth - 1, 0, 16);
                scriptWaiting = false;
                return;
            }
            if (event == 5) {
                activeList = 1;
                short menuId;
                if ((menuId = dialogStack[(dialogDepth - 1) * 13 + 10]) != -1) {
                    buildMenuList(menuId, dialogStack[(dialogDepth - 1) * 13 + 4], 1);
                }
                // Must follow buildMenuList and come before the centering below, which uses
                // dialogHeight.
                dialogHeight = measureDialogHeight(dialogStack[(dialogDepth - 1) * 13 + 8], dialogStack[(dialogDepth - 1) * 13 + 0], dialogStack[(dialogDepth - 1) * 13 + 1],
                        dialogStack[(dialogDepth - 1) * 13 + 2], dialogStack[(dialogDepth - 1) * 13 + 10]);
                // Centers the dialog on the 128x128 screen
                if ((dialogStack[(dialogDepth - 1) * 13 + 3] & 4) == 4) {
                    // For example, a width of 100 gives x = 64 - 50 = 14.
                    dialogStack[(dialogDepth - 1) * 13 + 6] = (short) (64 - (dialogStack[(dialogDepth - 1) * 13 + 8] >> 1));
                    dialogStack[(dialogDepth - 1) * 13 + 7] = (short) (64 - (dialogHeight >> 1));
                }
                refreshScreen();
                lockPointer();
                clearKeyState();
                setSoftKeys(dialogStack[(dialogDepth - 1) * 13 + 11], dialogStack[(dialogDepth - 1) * 13 + 12]);
                // Unless field 3 has bit 0 set, the status hint is hidden while the dialog is shown.
                if ((dialogStack[(dialogDepth - 1) * 13 + 3] & 1) != 1) {
                    hideStatusHint();
                    setElementResource(5, 10, 7444);
                }
                if (dialogStack[(dialogDepth - 1) * 13 + 2] > -1) {
                    dialogIcon = initSlot(spriteSets[2], 0, 0, 0, dialogStack[(dialogDepth - 1) * 13 + 2], 0, 2, false, false, -1, -1, 0);
                    // The icon sprite is created hidden. drawDialog makes it visible when it
                    // draws.
                    setSlotVisible(dialogIcon, false);
                }
                scriptWaiting = true;
                return;
            }
            if (event == 4) {
                if (dialogIcon != -1) {
                    markSlotDone(dialogIcon);
                    clearSlotHeld(dialogIcon);
                    dialogIcon = -1;
                }
                if (listTexts[activeList][0] == 5893) {
                    listCursors[activeList] = 0;
                }
            }
        }
    }

    private static void openTextPages(int textId, int pageSetIndex) {
        setElementResource(14, 2, textId);
        pageSet = (byte) pageSetIndex;
        pageLine = 0;
        setSoftKeys(17, 0);
        movePanelCursor(14, 0, 0);
        openPanel(14, 0, false);
    }

    private static void showTextPage() {
        // Each page is 4 shorts: [0] the type of element 4, its picture, or -1 for none, [1] the
        // picture's frame, [2] the heading (element 5) and [3] the text (element 6).
        int entry = panelColumn * 4;
        setElementResource(14, 5, pageSets[pageSet][entry + 2]);
        setElementResource(14, 6, pageSets[pageSet][entry + 3]);
        int left;
        int width;
        if (pageSets[pageSet][entry + 0] > -1) {
            panelElements[14][32] = pageSets[pageSet][entry + 0];
            setElementResource(14, 4, pageSets[pageSet][entry + 1]);
            showElement(14, 4);
            // With the picture shown, the heading shrinks to x 34 through 111. Otherwise it spans x 2
            // through 126.
            left = 34;
            width = 77;
        } else {
            hideElement(14, 4);
            left = 2;
            width = 124;
        }
        setElementBounds(14, 5, left, 50, width, 11);
        showSideArrows(4, 49, 112, 49);
    }

    private static void openOptionsMenu() {
        // Each option shows text 5898 when it is on and 5893 when it is off. Bit values 4 and 2
        // of optionFlags drive items 8 and 9.
        setElementResource(13, 7, GameEngine.enabled ? 5898 : 5893);
        setElementResource(13, 8, (optionFlags & 4) == 4 ? 5898 : 5893);
        setElementResource(13, 9, (optionFlags & 2) == 2 ? 5898 : 5893);
        movePanelCursor(13, 0, 0);
        openPanel(13, 0, false);
    }

    private static void refreshOptionRow() {
        // Rows are 20 pixels apart, starting at 58. For example, panelRow 1 gives 78.
        int rowY = 59 + (panelRow * 20) - 1;
        setElementBounds(13, 3, 2, rowY, 124, 9);
        for (int i = 0; i < 3; i++) {
            // Element 7 + i, 8 shorts per element, field 2. For example, i = 0 gives flagsPos 58.
            // The selected row gets 0x201, the others 0x200.
            int flagsPos = (7 + i) * 8 + 2;
            panelElements[13][flagsPos] = (short)(panelRow == i ? 0x201 : 0x200);
        }
        showSideArrows(2, rowY, 114, rowY);
        panelRepaint[13] |= 1;
    }

    private static void openDifficultyBox() {
        buildMenuList(2, 2560, 0);
        openPanel(19, 0, false);
    }

    private static void openPanel(int panel, int spriteId, boolean replace) {
        panelRow = 0;
        panelColumn = 0;
        // The arguments go into the slot of stateTop + 1, which updatePanelState reads back at
        // stateArgOffsets[stateTop] once that state is current. Each value takes 4 bytes,
        // big-endian.
        stateArgPos = stateArgOffsets[stateTop + 1];
        writeBigEndianInt(stateArgs, stateArgPos, panel); stateArgPos += 4;
        writeBigEndianInt(stateArgs, stateArgPos, spriteId); stateArgPos += 4;

        // With replace set, state 9 takes the place of the current state instead of stacking above
        // it.
        if (replace) {
            setStateSimple(9);
        } else {
            pushState(9);
        }
    }

    private static void movePanelCursor(int panel, int column, int row) {
        switch (panel) {
            case 13:
                // A move left or right (a nonzero column) toggles the selected option through
                // action 27 instead of moving the row.
                if (column != 0) {
                    runAction(27, 0);
                    return;
                }
                panelRow = (byte)clamp(row, 0, 2);
                refreshOptionRow();
                break;
            case 14:
                // Each page takes 4 shorts, so the column wraps within 0 to count - 1, while the
                // row is clamped to 0 to pageHiddenLines.
                panelColumn = (byte)wrapIndex(column, 0, pageSets[pageSet].length / 4 - 1);                
                panelRow = (byte)clamp(row, 0, pageHiddenLines);
                pageLine = panelRow;

                // Horizontal moves pass row 0, which redraws the whole panel. Vertical moves only
                // mark it dirty.
                if (row == 0) {
                    showTextPage();
                    panelRepaint[14] |= 1;
                } else {
                    dirtyElements[14] |= 64;
                }
                break;
            case 19:
                selectListItem(row);

                // Reads the row back from listCursors after selectListItem has changed it.
                panelRow = (byte)listCursors[activeList];

                setElementResource(19, 5, 7691 + panelRow);
                dirtyElements[19] |= 32;
                break;
            }
    }

    private static void confirmPanel(int panel) {
        switch (panel) {
            case 2:
            case 11:
                popState();
                break;
            case 12:
                popState();
                break;
            case 13:
                runAction(27, 0);
                break;
            case 18:
                runAction(30, 0);
                break;
            case 19:
                runAction(3, 0);
                break;
        }
    }

    private static void updatePanelState(int level, int event) {
        // Only the first pressed key in the order down, up, right, left, fire is acted on in a frame.
        if (event == 2) {
            if (isKeyPressed(KEY_DOWN | KEY_NUM8)) {
                movePanelCursor(statePanels[level], panelColumn, panelRow + 1);
                return;
            }

            if (isKeyPressed(KEY_UP | KEY_NUM2)) {
                movePanelCursor(statePanels[level], panelColumn, panelRow - 1);
                return;
            }

            if (isKeyPressed(KEY_RIGHT | KEY_NUM6)) {
                movePanelCursor(statePanels[level], panelColumn + 1, 0);
                return;
            }

            if (isKeyPressed(KEY_LEFT | KEY_NUM4)) {
                movePanelCursor(statePanels[level], panelColumn - 1, 0);
                return;
            }

            if (isKeyPressed(KEY_FIRE | KEY_NUM5)) {
                confirmPanel(statePanels[level]);
                return;
            }
        } else if (event == 3) {
            // Only when all four low status bits are set.
            if ((repaintFlags & 0xF) == 15) {
                drawStateBackground(level, 15);
            }

            activeList = 0;
            drawScreen(statePanels[level], 0, 0);
            return;
        }

        if (event == 0) {
            stateArgPos = stateArgOffsets[stateTop];
            int panel = readBigEndianInt(stateArgs, stateArgPos); stateArgPos += 4;
            int spriteId = readBigEndianInt(stateArgs, stateArgPos); stateArgPos += 4;
            setPanel(panel);
            if (spriteId > 0) {
                extraSprites[1] = loadSprite(spriteId, 0, true, false);
                return;
            }
        } else if (event == 1) {
            stateArgPos = stateArgOffsets[stateTop];
            // the panel index is not needed here
            stateArgPos += 4;
            int spriteId = readBigEndianInt(stateArgs, stateArgPos); stateArgPos += 4;
            // The sprite is released only if one was loaded for this level and it is still
            // present.
            if (spriteId > 0 && extraSprites[1] != null) {
                extraSprites[1].clearImageCache();
                extraSprites[1] = null;
                return;
            }
        } else if (event == 5) {
            movePanelCursor(statePanels[level], panelColumn, panelRow);

            // Panel 14 shows both side arrows before the pointer is locked.
            if (statePanels[level] == 14) {
                setSlotVisible(leftArrow, true);
                setSlotVisible(rightArrow, true);
            }

            lockPointer();
            scriptWaiting = true;
        }
    }

    private static void updatePromotionState(int event) {
        int key = 0;
        // Earlier checks win, so pressing right and fire together yields 4.
        if (event == 2) {
            if (isKeyPressed(KEY_RIGHT | KEY_NUM6)) {
                key = 4;
            } else if (isKeyPressed(KEY_LEFT | KEY_NUM4)) {
                key = 3;
            } else if (isKeyPressed(KEY_DOWN | KEY_NUM8)) {
                key = 2;
            } else if (isKeyPressed(KEY_UP | KEY_NUM2)) {
                key = 1;
            } else if (isKeyPressed(KEY_FIRE | KEY_SOFT_LEFT | KEY_NUM5)) {
                key = 5;
            } else if (isKeyPressed(KEY_SOFT_RIGHT)) {
                key = 6;
            }

            boolean closing = GameSettings.isEnabled(key);
            // Fire or left soft key opens the platform URL when one is set. Failures are ignored
            // and the state logic still runs.
            if (key == 5 && GameSettings.platformUrl != null) {
                try {
                    midlet.platformRequest(GameSettings.platformUrl);
                } catch (Exception ex) {
                }
            }

            if (closing) {
                setStateSimple(7);
            }
        } else if (event == 3) {
            GameSettings.draw(activeGraphics);
        } else if (event == 0) {
            setSoftKeys(0, 0);
            // Bit 5 is cleared before writeSection so that the saved record holds the cleared
            // flag.
            optionFlags = (byte)(optionFlags & ~(1 << 5));
            writeSection(1);
            saveRecord();
            
            GameSettings.showMessage(new String(getText(6916)), 0);
        }
    }

    private static void preloadSounds() {
        loadBar(20);

        // Bar 20 is loaded first so the sounds are served from the cache, then dropped to free
        // memory.
        GameEngine.play(174);
        GameEngine.play(175);
        GameEngine.play(176);
        GameEngine.play(177);

        clearBar(20);
    }

    private static void updateSoundPromptState(int event) {
        if (event == 2) {
            if (isKeyPressed(KEY_SOFT_RIGHT) || isKeyPressed(KEY_FIRE | KEY_SOFT_LEFT | KEY_NUM5)) {
                // Sound is on when the left side (fire or left soft key) rather than the right
                // soft key closed the screen.
                GameEngine.enabled = isKeyPressed(KEY_FIRE | KEY_SOFT_LEFT | KEY_NUM5);
                stateArgPos = stateArgOffsets[stateTop + 1];
                writeBigEndianInt(stateArgs, stateArgPos, 1); stateArgPos += 4;
                setStateSimple(7);
                return;
            }
        } else if (event == 3) {
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 128, 128);
            screenGraphics.fillRect(0, 0, 128, 128);

            // The text is centred at 64,64 on the 128 by 128 area.
            fonts[1].drawText(screenGraphics, getText(6912), 64, 64, Graphics.HCENTER | Graphics.VCENTER);
            keyBarDirty = true;
            return;
        } else if (event == 0) {
            return;
        } else if (event == 1) {
            return;
        } else if (event == 5) {
            setSoftKeys(16, 15);
            setSpritePalette(fonts[0], 0);
            setKeyLabelPage(fonts[0].currentPage);
        }
    }

    public final void keyPressed(int code) {
        // Code -10 is dropped before mapping and sets no bit.
        if (code == -10) {
            return;
        }

        int bit = keyToMask(code);
        // pressedSinceFrame and releasedSinceFrame collect presses and releases until cleared.
        // keysDown holds the keys currently down, so a release clears only that key's bit.
        pressedSinceFrame |= bit;
        keysDown |= bit;
    }

    public final void keyReleased(int code) {
        int bit = keyToMask(code);
        releasedSinceFrame |= bit;
        keysDown &= ~bit;
    }

    private static boolean isKeyDown(int mask) {
        return (frameKeysDown & mask) != 0;
    }

    private static boolean anyKeyPressed() {
        return framePresses != 0;
    }

    /**
     * Tests framePresses, the presses that run() takes from pressedSinceFrame at the start of each
     * frame, so a key counts once per press; held keys are tested by isKeyDown.
     */
    private static boolean isKeyPressed(int mask) {
        return (framePresses & mask) != 0;
    }

    private static void clearKeyState() {
        framePresses = 0;
        frameKeysDown = 0;
        keysDown = 0;
        pressedSinceFrame = 0;
        releasedSinceFrame = 0;
    }

    private int keyToMask(int code) {
        // Digit keys '0' to '9' map to bits 0 to 9.
        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            return 1 << (code - Canvas.KEY_NUM0);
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
        if (code == Canvas.KEY_STAR) {
            return KEY_STAR;
        }
        if (code == Canvas.KEY_POUND) {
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
        int gameAction = getGameAction(code);
        if (gameAction != 0) {
            code = gameAction;
        }

        if (code == Canvas.UP) {
            return KEY_UP;
        }
        if (code == Canvas.LEFT) {
            return KEY_LEFT;
        }
        if (code == Canvas.DOWN) {
            return KEY_DOWN;
        }
        if (code == Canvas.RIGHT) {
            return KEY_RIGHT;
        }
        if (code == Canvas.FIRE) {
            return KEY_FIRE;
        }
        if (code == Canvas.KEY_POUND) {
            return KEY_POUND;
        }
        if (code == Canvas.KEY_STAR) {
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
            barCache = new byte[is.readUnsignedByte()][][];
            resourceBars = new byte[is.readInt()];
            resourceEntries = new int[resourceBars.length];
            for (int i = 0; i < resourceBars.length; i++) {
                int packed = is.readInt();
                // Each packed int holds the bar number in the top byte, masked to 7 bits, and the
                // entry index in the low 24 bits. For example, 0x03000005 gives bar 3, entry 5.
                resourceBars[i] = (byte)(packed >> 24 & 0x7F);
                resourceEntries[i] = packed & 0xFFFFFF;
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
        return new DataInputStream(new ByteArrayInputStream(readResource(index)));
    }

    public static byte[] readResource(int index) {
        // If the bar's group is already cached in barCache, the entry comes from there.
        // Otherwise it is read from the bar file, which starts with one int and then holds
        // length-prefixed entries.
        int barId = resourceBars[index];
        int entryId = resourceEntries[index];
        // Stays null if reading fails, because the exception is swallowed.
        byte[] buf = null;
        if (barCache[barId] == null) {
            DataInputStream is = openDataBar(barId);
            try {
                is.readInt();
                // Skips entryId entries by their own length prefixes, so entry 0 is read without
                // skipping.
                while (--entryId >= 0) {
                    skipFully(is, is.readInt());
                }
                buf = new byte[is.readInt()];
                is.readFully(buf);
                is.close();
            } catch (Exception ex) {
            }
        } else {
            buf = barCache[barId][entryId];
        }

        return buf;
    }

    // A skip may move fewer bytes than asked. Each pass reads one byte first, so the end of the
    // stream stops it.
    static void skipFully(InputStream is, int n) throws IOException {
        while (n > 0 && is.read() >= 0) {
            n -= 1 + (int) is.skip(n - 1);
        }
    }

    /**
     * Same lookup as readResource, but returns a stream positioned at the entry's first byte and
     * leaves its length in lastStreamLength.
     */
    private static InputStream openResourceStream(int index) {
        int barId = resourceBars[index];
        int entryId = resourceEntries[index];
        InputStream is;
        int length = 0;
        if (barCache[barId] == null) {
            String tag = "00" + barId;
            tag = tag.substring(tag.length() - 3, tag.length());
            is = "".getClass().getResourceAsStream("/data" + tag + ".bar");
            try {
                skipFully(is, 4);
                while (--entryId >= 0) {
                    skipFully(is, (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + is.read());
                }
                // Big-endian length assembled by hand, because this is a plain InputStream and has
                // no readInt.
                length = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + is.read();
            } catch (Exception ex) {
            }
        } else {
            is = new ByteArrayInputStream(barCache[barId][entryId]);
            length = barCache[barId][entryId].length;
        }

        lastStreamLength = length;
        return is;
    }

    private static void loadBar(int index) {
        // Loads only when the group is not cached. The file holds an entry count, then
        // length-prefixed entries. A failed read leaves the group partly filled.
        if (barCache[index] == null) {
            DataInputStream is = openDataBar(index);
            try {
                barCache[index] = new byte[is.readInt()][];
                for (int i = 0; i < barCache[index].length; i++) {
                    barCache[index][i] = new byte[is.readInt()];
                    is.readFully(barCache[index][i]);
                }
                is.close();
            } catch (Exception ex) {
            }
        }
    }

    private static void clearBar(int index) {
        barCache[index] = null;
    }

    /**
     * The high bits pick the group and the low 8 bits the entry. For example, 6916 = 27 * 256 + 4
     * gives group 27, entry 4.
     */
    private static byte[] getText(int index) {
        return textBlocks[index >> 8][index & 255];
    }

    private static void clearTextBlock(int index) {
        textBlocks[index] = null;
    }

    // Rebuilds the tile buffer for the current camera page: the tile columns from the first
    // visible one (or the background colour when there is no tile map), then the static cells.
    private static void redrawBackground() {
        if (tileBufferGraphics == null || layerCells == null) {
            return;
        }
        if (tileSprite != null && tileMap != null) {
            drawTileColumns(layerScrollX(0) / tileWidth, 0);
        } else {
            tileBufferGraphics.setClip(0, 0, 128, 96);
            tileBufferGraphics.setColor(placeSettings[0]);
            tileBufferGraphics.fillRect(0, 0, 128, 96);
        }
        Graphics savedGraphics = activeGraphics;
        activeGraphics = tileBufferGraphics;
        // drawCell clips to screen rectangles; in the buffer the view starts at y 0, not offsetY.
        clipRect[1] -= offsetY;
        viewportY -= offsetY;
        drawRows(1);
        clipRect[1] += offsetY;
        viewportY += offsetY;
        activeGraphics = savedGraphics;
    }

    // Draws the world view. viewFlags bit value 2 rebuilds the tile buffer. The whole view is copied from
    // the buffer on a rebuild, while a repaint is requested (all four low bits of repaintFlags) or
    // while the flash timer runs. Otherwise only the places where the actor sprites were last
    // drawn are restored, so an overlay drawn once over the view (a dialog) stays.
    private static void renderFrame() {
        if (layerCells == null) {
            return;
        }
        boolean full = (repaintFlags & 15) == 15 || flashStep >= 0;
        if ((viewFlags & 2) != 0) {
            viewFlags &= ~2;
            redrawBackground();
            full = true;
        }
        if (full) {
            blitTileBuffer(offsetX, offsetY, viewWidth, viewHeight);
        } else {
            for (int i = 0; i < actorSlots.length; ++i) {
                short slot = actorSlots[i];
                if (slot >= 0 && slotWidth[slot] > 0) {
                    blitTileBuffer(slotLeft[slot], slotTop[slot], slotWidth[slot], slotHeight[slot]);
                }
            }
        }
        // The pointer sprite follows the cursor, in screen coordinates of the current camera.
        setSlotPosition(actorSlots[0], cursorX - cameraX + (viewWidth >> 1) + offsetX, cursorY - cameraY + (viewHeight >> 1) + offsetY);
        drawRows(2);
        tickFlash();
    }

    // The world update that goes on under an overlay: queued script commands.
    private static void updateWorld() {
        runCommands();
    }

    private static void updateCursor() {
        // While the camera eases toward its target the whole view moves, so it is rebuilt.
        if (cameraX != cameraGoalX || cameraY != cameraGoalY) {
            viewFlags |= 2;
        }
        int left = cameraX - (viewWidth >> 1);
        int right = left + viewWidth;
        if (cursorX != cursorGoalX || cursorY != cursorGoalY) {
            // A goal set by script command 36 is approached at up to 8 pixels a frame. In
            // scripted mode that command holds the script until the cursor arrives.
            cursorSpeedX = clamp(cursorGoalX - cursorX, -8, 8);
            cursorSpeedY = clamp(cursorGoalY - cursorY, -8, 8);
            prevCursorX = cursorX;
            prevCursorY = cursorY;
            cursorX += cursorSpeedX;
            cursorY += cursorSpeedY;
            if (scriptedMode && cursorX == cursorGoalX && cursorY == cursorGoalY) {
                scriptWaiting = false;
            }
        } else if (!scriptedMode) {
            // RIGHT/6 and LEFT/4, DOWN/8 and UP/2: speed grows by 2 up to 8 pixels a frame. The
            // cursor stays inside the view horizontally.
            cursorSpeedX = stepSpeed(cursorSpeedX, KEY_RIGHT | KEY_NUM6, KEY_LEFT | KEY_NUM4, 2, 8);
            cursorSpeedY = stepSpeed(cursorSpeedY, KEY_DOWN | KEY_NUM8, KEY_UP | KEY_NUM2, 2, 8);
            moveCursorTo(clamp(cursorX + cursorSpeedX, left, right - 1), cursorY + cursorSpeedY);
        } else {
            cursorSpeedX = 0;
            cursorSpeedY = 0;
        }
        // Bit values 4 and 8: the cursor is at the left or right edge of the view and the map goes on
        // that way, so FIRE turns the page.
        viewFlags &= ~12;
        if (cursorX < left + 4 && left > boundsLeft) {
            viewFlags |= 4;
        } else if (cursorX >= right - 4 && right < boundsRight) {
            viewFlags |= 8;
        }
    }

    // Creates the pointer slot (actorSlots[0], animation 0 of spriteSets[0], looping, drawn on
    // top and clipped to the view) unless it still exists.
    private static void spawnPointer() {
        short slot = actorSlots[0];
        if (slot < 0 || slotSprites[slot] != spriteSets[0]) {
            actorSlots[0] = initSlot(spriteSets[0], 0, 0, 0, 0, -1, 2, false, false, -1, -1, 0);
            setSlotClip(actorSlots[0], 2);
        }
    }

    // Plays the animation once, then the slot returns to the animation it had before (an
    // animation already playing once keeps its pending return).
    private static void setActorSprite(int actor, FontRenderer sprite, int anim) {
        short slot = actorSlots[actor];
        if (slot < 0) {
            return;
        }
        if (slotEndMode[slot] != 1) {
            slotNextAnimation[slot] = slotAnimation[slot];
            slotNextEndMode[slot] = slotEndMode[slot];
        }
        slotSprites[slot] = sprite;
        slotEndMode[slot] = 1;
        setSlotFrame(slot, anim, 0);
    }

    // Builds the images a layer cell draws: a glyph group for a static cell (state 0), the
    // frames of an animation otherwise.
    private static void prepareCellImages(FontRenderer sprite, int image, int state) {
        if (state == 0) {
            sprite.prepareGlyphs(sprite.currentPage, image);
        } else {
            sprite.prepareAnimation(sprite.currentPage, image);
        }
    }

    // Frees the raw pixel data once the images are built. Glyphs without an image are then not
    // drawn.
    private static void releasePixelData(FontRenderer sprite) {
        sprite.pixelData = null;
        sprite.dataOffsets = null;
    }

    private static void rebuildList() {
        if (listType == 0) {
            buildPersonList(1);
        } else {
            buildEntryList(listType, listFilter);
        }
    }
}
