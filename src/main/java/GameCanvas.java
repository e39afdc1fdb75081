import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static GloftCCUN midlet;

    public static GameCanvas instance;

    public static Thread gameThread;

    public static Graphics screenGraphics;

    public static int frameCounter;

    public static int timer;

    public static long lastFrameTime;

    public static int currentLevel;

    public static int[] evidenceStates;

    public static int[] levelOffsets;

    public static byte[] compressedData;

    public static int dataPos;

    public static byte[][][] levelTiles;
    public static byte[][][] levelLayers;
    public static byte[] levelData;

    public static int[] itemIds;

    public static FontRenderer[] layers = new FontRenderer[2];

    public static int prevScore;

    public static int clipX;

    public static int bufferWidth;

    public static int clipW2;

    public static int clipH;

    public static boolean needsRedraw;
    public static byte screenModeValue;

    public static byte[] saveBuffer;
    public static byte[] bottomImage;

    public static int cameraX2;
    public static int cameraY2;
    public static int clipWidthSave;
    public static int clipHeightSave;
    public static int colorSave;

    public static int fpsAccumulator = 0;
    public static String[] debugLabels = new String[14];
    public static byte[] charBuffer = new byte[14];

    public static byte[][] debugData = new byte[14][];

    public static boolean[] debugEnabled = new boolean[14];
    public static String[] debugText = new String[14];

    public static Image spriteSheet;

    public static Graphics backBufferGraphics;
    public static int cursorX;
    public static int cursorY;
    public static int rowCount;
    public static int rowOffset;
    public static FontRenderer activeSprite;
    public static byte[][] menuData;
    public static int cursorX2;
    public static int cursorY2;
    public static int cursorStep;
    public static Graphics activeGraphics;
    public static byte[] saveBuffer2;
    public static int heldItem;
    public static int markX;
    public static int markY;
    public static int markWidth;
    public static int markHeight;
    public static int activeSlot;
    public static boolean active;
    public static boolean hasSave;
    public static boolean vibrateOn;
    public static FontRenderer activeDialog;
    public static int cellCount;
    public static boolean lockedKeys;
    public static short[][] frameSets;
    public static short[] flagBytes;
    public static short[] shortBuffer;
    public static FontRenderer activeLayer;
    public static int dialogIndex;
    public static short[] itemValues;
    public static int tickCounter;
    public static int phaseCounter;
    public static int waveCounter;
    public static int roundCounter;
    public static int chapterIndex;
    public static int pageCounter;
    public static int sceneCounter;
    public static int stageCounter;
    public static int cameraX;
    public static int cameraY;
    public static int cellsPerRow;
    public static int cellStride;
    public static boolean layoutDirty;
    public static boolean allowOverride;
    public static short[] actorIds;
    public static int baseY;
    public static int baseX;
    public static int spanX;
    public static int spanY;
    public static int offsetX;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static int clipLeft;
    public static int clipTop;
    public static int clipRight;
    public static int clipBottom;
    public static int clipW;
    public static int boundsBottom;
    public static int boundsLeft;
    public static int boundsTop;
    public static int boundsRight;
    public static int boundsWidth;
    public static int selectionIndex;
    public static int selectionCount;
    public static int animStep;
    public static int animLimit;
    public static int animPeriod;
    public static int[] effectState;
    public static int[] effectParams;
    public static int activeZone;
    public static int previousZone;
    public static int[] drawArgs;
    public static int[][] menuMatrix;
    public static int menuCount;
    public static FontRenderer[] menuPanels;
    public static int[] clipRect;
    public static int menuFlags;
    public static int menuScroll;
    public static int menuCursor;
    public static FontRenderer[] fontFaces;
    public static FontRenderer[] effectSprites;
    public static FontRenderer splashPanel;
    public static short[] eventCounters;
    public static int bonusTimer;
    public static int animFrame;
    public static byte[] counters;
    public static boolean overlayVisible;
    public static boolean overlayPending;
    public static short[] itemTiles;
    public static byte paletteIndex;
    public static byte paletteShade;
    public static byte paletteMode;
    public static short lastDamage;
    public static short bottomBorderTile;
    public static short leftBound;
    public static short pressY;
    public static short currentRecord;
    public static short[][] animTable;
    public static short[][] frameTable;
    public static int[] focusIndex;
    public static boolean aimLocked;
    public static int aimDX;
    public static int aimDY;
    public static int[] dirtyFlags;
    public static int[] dirtyFlags2;
    public static int dirtyIndex;
    public static short[] cellIds;
    public static int inputMask;
    public static int cellScroll;
    public static int cellScrollMax;
    public static short[][] cellGfx;
    public static short[][] cellPalette;
    public static short[][] cellFlags;
    public static int[] cellCount2;
    public static int[] cursorIndex;
    public static int[] savedCursorIndex;
    public static int[] firstVisible;
    public static int[] currentSteps;
    public static byte facing;
    public static short anchorX2;
    public static short anchorY2;
    public static short pendingHandle;
    public static byte toneLevel;
    public static byte toneStep;
    public static byte toneRepeat;
    public static byte toneVolume;
    public static byte toneChannel;
    public static short introTimer;
    public static int handleOwner;
    public static int handleTarget;
    public static int[] handleParams;
    public static int handleCount;
    public static short pendingSound;
    public static int soundChannel;
    public static int soundLoop;
    public static int[][] changeMarks;
    public static short[] altCommandTable;
    public static short[][] jumpTargetsA;
    public static int[] commandResult;
    public static short[] commandTable;
    public static short[][] eventTable;
    public static int[][] dirtyRegionsA;
    public static int[][] dirtyRegionsB;
    public static short[] commandQueue;
    public static short indexCursor;
    public static short indexLimit;
    public static boolean confirmPending;
    public static int commandTimer;
    public static int commandTarget;
    public static int commandArg;
    public static int[] commandStack;
    public static int commandDepth;
    public static int commandOwner;
    public static int commandWait;
    public static boolean commandBusy;
    public static FontRenderer detailPanel;
    public static short detailOffset;
    public static boolean detailVisible;
    public static short extraId;
    public static short extraX;
    public static short extraY;
    public static short[] extraSlots;
    public static int dragIndex;
    public static int accelX;
    public static int accelY;
    public static int anchorX;
    public static int anchorY;
    public static int dragX;
    public static int dragY;
    public static int aimDX2;
    public static int aimDY2;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraSpeedX;
    public static int cameraSpeedY;
    public static int cameraDelay;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static short[] actorSlots;
    public static int clipOriginX;
    public static int clipOriginY;
    public static boolean clipLocked;
    public static int clipTimer;
    public static boolean confirmArmed;
    public static short pendingSoundA;
    public static short pendingSound2;
    public static byte[] soundQueue;
    public static short[] actorStates;
    public static short[][] cellFlags2;
    public static short[][] layerTable;
    public static short[] itemRecords;
    public static short[][] itemGroups;
    public static short[][] menuRows;
    public static short[] primaryList;
    public static short[] secondaryList;
    public static short[] entryRecords;
    public static short[][] groupMembers;
    public static short[] flagData;
    public static short[][] itemTable;
    public static short[] colorTable;
    public static short[] headerOffsets;
    public static short[] headerSizes;
    public static short[][] cellTable;
    public static short[][] cellData;
    public static byte inputMode;
    public static byte[] opcodes;
    public static int[] opcodeArgs;
    public static byte opcodeCount;
    public static byte opcodeIndex;
    public static int scriptTimer;
    public static boolean scriptRunning;
    public static boolean resumeEventPending;
    public static boolean scriptPaused;
    public static boolean confirmQuit;
    public static short[] cellSnapshot;
    public static short[] cellRows;
    public static int cellRowCount;
    public static short cellRowMark;
    public static short[][] frameMap;
    public static int sectionCount;
    public static short[] sectionLengths;
    public static byte[] sectionData;
    public static Display display;
    public static int activeCount;
    public static short[] activeSlots = new short[32];
    public static FontRenderer[] slotSprites = new FontRenderer[32];
    public static byte[] slotTypes = new byte[32];
    public static short[] slotX = new short[32];
    public static short[] slotY = new short[32];
    public static byte[] slotFrame = new byte[32];
    public static byte[] slotAnim = new byte[32];
    public static byte[] slotLayer = new byte[32];
    public static byte[] slotFlags = new byte[32];
    public static byte[] slotDelay = new byte[32];
    public static short[] slotPrevX = new short[32];
    public static short[] slotPrevY = new short[32];
    public static short[] slotDx = new short[32];
    public static short[] slotDy = new short[32];
    public static short[] slotDxDelta = new short[32];
    public static short[] slotDyDelta = new short[32];
    public static byte[] slotState = new byte[32];
    public static byte[] slotTimer = new byte[32];
    public static short[] slotTarget = new short[32];
    public static short[] slotEffectA = new short[32];
    public static short[] slotEffectB = new short[32];
    public static byte[] slotPhase = new byte[32];
    public static byte[] slotAlpha = new byte[32];
    public static int[] pointerState = new int[4];
    public static int[] actionQueue = new int[20];
    public static int actionCount;
    public static int[] actionArgs = new int[100];
    public static short pendingShift = 0;
    public static short pendingRun = 0;
    public static int actionCursor;

    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        display = Display.getDisplay(midlet);
        evidenceStates = new int[0x10];
        levelOffsets = new int[0x10];
        compressedData = new byte[0x100];
        currentLevel = -1;
        dataPos = 0;
        activeZone = -1;
        previousZone = -1;
        activeGraphics = screenGraphics;
        counters = new byte[7];
        saveBuffer2 = new byte[7];
        active = true;
        hasSave = true;
        vibrateOn = true;
        shortBuffer = new short[0x40];
        itemValues = new short[8];
        selectionIndex = -1;
        animStep = -1;
        animLimit = -1;
        animPeriod = -1;
        effectState = new int[12];
        effectParams = new int[12];
        drawArgs = new int[4];
        menuMatrix = new int[2][5];
        colorTable = new short[0xF];
        clipRect = new int[4];
        menuScroll = 0;
        menuCursor = 0;
        fontFaces = new FontRenderer[4];
        effectSprites = new FontRenderer[9];
        itemTiles = new short[3];
        fillShorts(itemTiles, -1);
        extraSlots = new short[6];
        lastDamage = -1;
        bottomBorderTile = -1;
        leftBound = -1;
        pressY = -1;
        heldItem = -1;
        eventCounters = new short[7];
        actorSlots = new short[6];
        for (int index = 0; index < actorSlots.length; index++) {
            actorSlots[index] = -1;
        }
        anchorX = 0;
        anchorY = 0;
        inputMask = -1;
        resumeEventPending = false;
        scriptPaused = false;
        focusIndex = new int[0x10];
        for (int index = 0; index < focusIndex.length; index++) {
            focusIndex[index] = -1;
        }
        dirtyFlags = new int[20];
        dirtyFlags2 = new int[20];
        dirtyIndex = -1;
        resetAiming();
        cellGfx = new short[2][64];
        cellPalette = new short[2][64];
        cellFlags = new short[2][64];
        cellCount2 = new int[2];
        cursorIndex = new int[2];
        savedCursorIndex = new int[2];
        firstVisible = new int[2];
        currentSteps = new int[2];
        facing = 0;
        pendingHandle = -1;
        handleOwner = -1;
        handleTarget = -1;
        handleParams = new int[11];
        soundChannel = -1;
        commandResult = new int[1];
        commandQueue = new short[0x40];
        commandTarget = -1;
        commandOwner = -1;
        dragIndex = -1;
        commandBusy = false;
        cameraSpeedY = -1;
        soundLoop = -1;
        pendingSound = -1;
        pendingSoundA = -1;
        pendingSound2 = -1;
        confirmQuit = false;
        opcodes = new byte[0x30];
        opcodeArgs = new int[0x30];
        inputMode |= 0xff;
        cellRows = new short[208];
        cellRowCount = 0;
        cellRowMark = -1;
        actorIds = new short[2];
        initRuntime();
        pushState(3);
        initDebugLabels();
    }

    // ================================================================
    // Thread lifecycle
    // ================================================================

    public final synchronized void showNotify() {
        pauseInput();
        midlet.startApp();
    }

    public final void hideNotify() {
        pauseInput();
        midlet.pauseApp();
    }

    // ================================================================
    // Main loop
    // ================================================================

    public final void run() {
        lastFrameTime = System.currentTimeMillis();
        if (gameThread != null) {
            Thread.yield();
            long now = System.currentTimeMillis();
            timer = (int)(now - lastFrameTime);
            lastFrameTime = now;
            prevScore = clipW2;
            clipX = bufferWidth;
            clipW2 = 0;
            clipH = 0;
            updateDebug();
            runState(currentLevel, 2);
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
            elapsed = System.currentTimeMillis();
            long skew = 0L;
            display.callSerially(this);
        } else {
            Object obj = null;
            midlet.destroyApp(true);
        }
    }

    // ================================================================
    // Rendering
    // ================================================================

    public final void paint(Graphics g) {
        updateDebug();
        screenGraphics = g;
        runState(currentLevel, 3);
        drawDebug();
        frameCounter++;
    }

    // ================================================================
    // Status bar
    // ================================================================

    private static void setScreenMode(int mode) {
        screenModeValue = (byte) mode;
    }

    private static void drawStatusBars() {
        screenGraphics.setClip(0, 118, 128, 10);
        if (saveBuffer != null) {
            layers[0].currentPage = screenModeValue;
            layers[0].drawText(screenGraphics, saveBuffer, 1, 0x81, 0x24);
        }
        if (bottomImage != null) {
            layers[0].currentPage = screenModeValue;
            layers[0].drawText(screenGraphics, bottomImage, 0x7f, 0x81, 0x28);
        }
        needsRedraw = false;
    }

    private static void setImages(byte[] img1, byte[] img2) {
        if (saveBuffer != img2 || bottomImage != img1) {
            needsRedraw = true;
        }
        saveBuffer = img2;
        bottomImage = img1;
    }

    private static void setImagesById(int id1, int id2) {
        setImages((short) id1 != -1 ? loadImageBytes((short) id1) : null,
                  (short) id2 != -1 ? loadImageBytes((short) id2) : null);
    }

    // ================================================================
    // Debug overlay
    // ================================================================

    private static void setDebugLabel(int index, byte[] keyCodes, String label) {
        debugLabels[index] = label;
        debugData[index] = keyCodes;
    }

    private static void initDebugLabels() {
        setDebugLabel(0, new byte[0], "Fps Counter");
        setDebugLabel(1, new byte[0], "Free memory");
        setDebugLabel(2, new byte[0], "Total memory");
        fpsAccumulator = 0;
        registerDebugScenes();
        int i = 0;
    }

    private static void updateDebugStats() {
        processDirtyFlags();
        if ((frameCounter & 7) != 0) {
            return;
        }
        if (debugEnabled[0]) {
            fpsAccumulator += timer;
            int fps = 80000 / fpsAccumulator;
            debugText[0] = new StringBuffer().append("FPS : ").append(fps / 10).append(".").append(fps % 10).toString();
            fpsAccumulator = 0;
        }
        if (debugEnabled[1]) {
            System.gc();
            long freeMem = Runtime.getRuntime().freeMemory();
            debugText[1] = new StringBuffer().append("").append(freeMem / 1024L).append(".").append(freeMem % 1024L).toString();
        }
        if (debugEnabled[2]) {
            long totalMem = Runtime.getRuntime().totalMemory();
            debugText[2] = new StringBuffer().append("").append(totalMem / 1024L).append(".").append(totalMem % 1024L).toString();
        }
    }

    // Each entry toggles once its whole key sequence has been typed.
    private static void updateDebugEntries() {
        for (int i = 0; i < 14; i++) {
            if (debugData[i] == null) continue;
            int keyMask = 1 << debugData[i][charBuffer[i]];
            if (isKeyReady(keyMask)) {
                charBuffer[i]++;
                if (charBuffer[i] >= debugData[i].length) {
                    debugEnabled[i] = !debugEnabled[i];
                    charBuffer[i] = 0;
                    if (!debugEnabled[i]) {
                        debugText[i] = null;
                    }
                }
            } else if (hasInputReady()) {
                charBuffer[i] = 0;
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
        int w = 0;
        for (int i = 0; i < 14; i++) {
            if (debugText[i] == null) continue;
            int lineW = font.stringWidth(debugText[i]) + 2;
            screenGraphics.setClip(0, y, lineW, lineH);
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRect(0, y, lineW, lineH);
            screenGraphics.setColor(0);
            screenGraphics.drawString(debugText[i], 1, y, 20);
            y += lineH;
        }
        restoreClip();
    }

    private static void saveClip() {
        cameraX2 = screenGraphics.getClipX();
        cameraY2 = screenGraphics.getClipY();
        clipWidthSave = screenGraphics.getClipWidth();
        clipHeightSave = screenGraphics.getClipHeight();
        colorSave = screenGraphics.getColor();
    }

    private static void restoreClip() {
        screenGraphics.setColor(colorSave);
        screenGraphics.setClip(cameraX2, cameraY2, clipWidthSave, clipHeightSave);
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

    private static short[] readShortArray(DataInputStream in, int mult) {
        try {
            int len = in.readInt();
            short[] arr = new short[len * mult];
            readShorts(arr, 0, in, arr.length);
            return arr;
        } catch (Exception e) {
            return null;
        }
    }

    private static int[] readIntArray(DataInputStream in, int mult) {
        try {
            int len = in.readInt();
            int[] arr = new int[len * mult];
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
        if (currentLevel >= 0 && (evidenceStates[currentLevel] & 0x80000000) != 0) {
            evidenceStates[currentLevel] &= 0x7fffffff;
            runState(currentLevel, 4);
        }
        evidenceStates[++currentLevel] = stateId;
        levelOffsets[currentLevel + 1] = dataPos;
        runState(currentLevel, 0);
    }

    private static void popState() {
        if ((evidenceStates[currentLevel] & 0x80000000) != 0) {
            evidenceStates[currentLevel] &= 0x7fffffff;
            runState(currentLevel, 4);
        }
        runState(currentLevel, 1);
        evidenceStates[currentLevel--] = -1;
        dataPos = levelOffsets[currentLevel + 1];
    }

    private static void setState(int screenId, boolean fullReset) {
        if (currentLevel >= 0) {
            popState();
        }
        if (fullReset) {
            while (currentLevel >= 0) {
                popState();
            }
        }
        pushState(screenId);
    }

    private static void setStateSimple(int screenId) {
        setState(screenId, false);
    }

    private static void popToState(int stateId) {
        while (currentLevel > 0 && (evidenceStates[currentLevel] & 0x7fffffff) != stateId) {
            popState();
        }
    }

    // ================================================================
    // State dispatch
    // ================================================================

    private static void dispatchCommand(int cmd, int var, int param) {
        switch (cmd) {
            case 0:
                handleEvent(var, param);
                break;
            case 1:
                applyRecord(param);
                break;
            case 2:
                handleMenuKey(var, param);
                break;
            case 3:
                handleSplash(param);
                break;
            case 4:
                activateHotspotAt(var, param);
                break;
            case 5:
                initScreenAt(var, param);
                break;
            case 6:
                dispatchLoadScreen(var, param);
                break;
            case 7:
                dispatchGameScreen(var, param);
                break;
            case 8:
                updateStep(param);
                break;
            case 9:
                handleOption(var, param);
                break;
            case 10:
                dispatchMenuScreen(var, param);
                break;
            case 11:
                dispatchMainScreen(var, param);
                break;
            case 14:
                resetCamera(param);
                break;
        }
    }

    public static void runState(int levelIdx, int stage) {
        activeGraphics = screenGraphics;
        if (stage == 3 && (evidenceStates[currentLevel] & 0x80000000) == 0) {
            return;
        }
        if (stage == 2 && (evidenceStates[currentLevel] & 0x80000000) == 0) {
            evidenceStates[currentLevel] |= 0x80000000;
            runState(levelIdx, 5);
        }
        dispatchCommand(evidenceStates[currentLevel] & 0x7fffffff, levelIdx, stage);
        switch (stage) {
            case 1:
                focusIndex[levelIdx] = -1;
                break;
            case 2:
                prepareFrame();
                updateEffects();
                updateAllSlots();
                if (inputMask > 0) {
                    inputMask--;
                    initScreen(levelIdx);
                }
                break;
            case 3:
                prepareDrawFrame();
                drawEffects();
                refreshAllGroups();
                if (needsRedraw) {
                    drawStatusBars();
                }
                break;
            case 4:
                savedCursorIndex[facing] = cursorIndex[facing];
                pauseInput();
                setHandleActive(leftBound, false);
                setHandleActive(pressY, false);
                setHandleActive(lastDamage, false);
                setHandleActive(bottomBorderTile, false);
                if (pendingHandle != -1) {
                    restoreHandle(pendingHandle);
                    releaseHandle(pendingHandle);
                    pendingHandle = -1;
                }
                break;
            case 5:
                initScreen(levelIdx);
                pauseInput();
                break;
            case 6:
                runState(levelIdx, 4);
                GameEngine.onPause();
                break;
            case 7:
                runState(levelIdx, 5);
                int screenType = evidenceStates[currentLevel] & 0x7fffffff;
                if (screenType != 0 && screenType != 2 && screenType != 5 && screenType != 10 && screenType != 9
                        && effectParams[5] != 2) {
                    int camId;
                    if (heldItem != -1) {
                        camId = 12;
                        runCommand(camId, 0);
                    } else if (activeZone == 0) {
                        camId = 20;
                        runCommand(camId, 0);
                    } else if (activeZone != -1) {
                        camId = 19;
                        runCommand(camId, 0);
                    }
                }
                if (resumeEventPending) {
                    GameEngine.queueEvent(173);
                }
                inputMask = 2;
                cursorIndex[facing] = savedCursorIndex[facing];
                break;
        }
    }

    // ================================================================
    // Slot pool
    // ================================================================

    private static void clearAll() {
        activeCount = 0;
        for (short i = 0; i < 32; i++) {
            activeSlots[i] = i;
            slotSprites[i] = null;
        }
    }

    private static short allocSlot() {
        return allocSlotWithDefaults(null, 0, 0, 0, 0, 0, 0, true);
    }

    private static short initSlot(FontRenderer sprite, int var2, int var3, int var4,
                                  int var5, int var6, int var7, boolean var8,
                                  boolean var9, int var10, int var11, int var12) {
        if (activeCount >= 32) {
            return -1;
        }
        short slot = activeSlots[activeCount];
        activeCount++;
        slotPrevX[slot] = 0;
        slotPrevY[slot] = 0;
        slotDx[slot] = 0;
        slotDy[slot] = 0;
        slotDxDelta[slot] = 0;
        slotDyDelta[slot] = 0;
        slotEffectA[slot] = 0;
        slotEffectB[slot] = 0;
        slotPhase[slot] = 0;
        configureSlot(slot, sprite, var2, var3, var4, var5, var6, var7, var8, var9, var10, var11, var12);
        return slot;
    }

    private static short allocSlotWithDefaults(FontRenderer sprite, int var2, int var3, int var4,
                                                int var5, int var6, int var7, boolean var8) {
        return initSlot(sprite, var2, var3, var4, var5, var6, var7, var8, false, -1, -1, 0);
    }
}
