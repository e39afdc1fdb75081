import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so the canvas holds a single shared set of game state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Thread gameThread;
    public static int gameState;
    public static int currentScript;
    public static int[] scriptOffsets;
    public static byte[] scriptData;
    public static int scriptPos;
    /**
     * Text flags pick a font with flags & 3, so the low two bits of any text flag must be 0 or 1.
     */
    public static Sprite[] fonts = new Sprite[2];
    public static int screenWidth;
    public static int screenHeight;
    public static int frameTime;
    public static boolean dirty;
    public static int keyState;
    public static int keyPressed;
    public static Image backBuffer;
    public static int animTick;
    public static Graphics graphics;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean extrasEnabled;
    public static boolean layerSevenVisible;
    public static boolean layerFiveVisible;
    public static int loadStep;
    public static boolean paused;
    public static Sprite cursorSprite;
    public static int fadeLevel;
    public static int nextState;
    public static int stateTimer;
    public static int messageTimer;
    public static int scrollOffset;
    public static int cursorX;
    public static int cursorY;
    public static int pendingAction;
    public static int selectionTimer;
    public static boolean textFinished;
    public static short[] lineBuffer;
    public static int loadProgress;
    public static int currentPage;
    public static int[] rectBuffer;
    public static int redrawFlags;
    public static int menuTimer;
    public static int menuTarget;
    public static Sprite[] uiSprites;
    public static short[] gameStats;
    public static int blinkTimer;
    public static boolean firstExtraAvailable;
    public static boolean secondExtraAvailable;
    public static short[] textBuffer;
    public static byte soundVolume;
    public static byte selectedOption;
    public static short scrollUpArrow;
    public static short scrollDownArrow;
    public static short[][] menuItems;
    public static int[] scriptWidgets;
    public static boolean arrowsHidden;
    public static int blinkPhase;
    public static int[] layerFlags;
    public static int[] menuChangeFlags;
    public static int activeMenu;
    public static short[] softKeys;
    public static int inputDelay;
    public static short[][] listTexts;
    public static short[][] listFlags;
    public static short[][] listStates;
    public static int[] listSizes;
    public static int[] listSelection;
    public static int[] listTop;
    public static int[] listBottom;
    public static byte activeList;
    public static short markerX;
    public static short markerY;
    public static short markerAnim;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static boolean overlayActive;
    public static boolean returnToPage;
    public static int pendingChoice;
    public static int saveSlot;
    public static int loadSlot;
    public static int storedScript;
    public static int storedPos;
    public static short[][] entryTables;
    public static short[][] pageEntries;
    public static byte optionFlags;
    public static boolean soundToggled;
    public static short[] dialogTemplates;
    public static short[] dialogStack;
    public static int dialogDepth;
    public static short[][] menuDefs;
    /**
     * textOverflow is the number of lines shown of an item that did not fit. A non-zero textScroll
     * makes that item draw from that line onward, indented by 8.
     */
    public static short textScroll = 0;
    public static short textOverflow = 0;

    // Draws the items of the active list one below the other until the box is full.
    private static void drawList(int x, int y, int width, int height, int style) {
        // An empty list draws nothing and leaves listBottom unchanged.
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
            int spacing = 0;
            if (style == 16) {
                itemY += 2;
                setObjectMode(3, 7, 4096, -1);
            }
            // Items are drawn from listTop. listBottom ends on the last item that was drawn
            // completely.
            int item = listTop[activeList];
            while (item < listSizes[activeList]) {
                int itemX = x;
                int itemWidth = width;
                int itemHeight = height - (itemY - y);
                int flags;
                if (((flags = listFlags[activeList][item]) & 0x800) == 2048 && 9 < itemHeight) {
                    itemHeight = 9;
                }
                rectBuffer[0] = itemX;
                rectBuffer[1] = itemY;
                rectBuffer[2] = itemWidth;
                rectBuffer[3] = itemHeight;
                int indent = 0;
                // While the text is paged, the item keeps the full box with an 8-pixel indent and
                // layoutListItem is skipped.
                if (textScroll == 0) {
                    flags = layoutListItem(style, rectBuffer, flags, item);
                } else {
                    indent = 8;
                }
                int textX = rectBuffer[0];
                int textWidth = rectBuffer[2];
                // The one-line cap is checked again because layoutListItem may return changed
                // flags.
                if ((flags & 0x800) == 2048 && 9 < itemHeight) {
                    itemHeight = 9;
                }
                byte[] text;
                int linesDrawn = drawText(text = getText(listTexts[activeList][item]), textX + indent, itemY, textWidth - indent, itemHeight, flags, textScroll);
                listBottom[activeList] = item;
                byte totalLines = (byte) fonts[flags & 3].countLines(text, textWidth - indent);
                // An item counts as drawn only if at least one line showed and every line of it
                // showed.
                if (linesDrawn != 0 && totalLines == linesDrawn) {
                    textScroll = 0;
                    textOverflow = 0;
                    int layer;
                    int objectId;
                    int markX;
                    int markY;
                    if (listTexts[activeList][item] == 5379 && item != listSelection[activeList] && (optionFlags & 0x20) == 32) {
                        setObjectMode(3, 7, 16384, -1);
                        layer = 3;
                        objectId = 7;
                        markX = 97;
                        markY = itemY;
                        placeObject(layer, objectId, markX, markY, 21, 7);
                    } else if (listTexts[activeList][item] == 5379 && item == listSelection[activeList]) {
                        setObjectMode(3, 7, 16384, -1);
                        layer = 3;
                        objectId = 7;
                        markX = 97;
                        markY = itemY + 128;
                        placeObject(layer, objectId, markX, markY, 21, 7);
                    }
                    int textEnd;
                    // The next item starts below the lines, 3 pixels between lines and 4 after the
                    // item. For example, a 10-pixel font and 2 lines advance 10*2 + 3 + 4 = 27.
                    itemY = (textEnd = itemY + (fonts[flags & 3].heights[0] & 0xff) * linesDrawn) + 3 * (linesDrawn - 1);
                    itemY += 4;
                    item++;
                    continue;
                }
                // The item did not fit: remember how many lines were shown so it can be paged.
                if (listSizes[activeList] - 1 == listTop[activeList]) {
                    textOverflow = (short) linesDrawn;
                }
                // The cut-off item is not counted, so listBottom points at the last complete item.
                listBottom[activeList]--;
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
        graphics.setColor(rgb);
        // The low four bits select the shape. Outlines get width - 1 and height - 1 because
        // drawRect covers width + 1 by height + 1 pixels.
        switch (style & 0xf) {
            case 1:
                graphics.fillRect(x, y, width, height);
                return;
            case 2:
                graphics.drawRect(x, y, width - 1, height - 1);
                return;
            case 4:
                graphics.drawRoundRect(x, y, width - 1, height - 1, 2, 2);
                return;
            case 8:
                graphics.fillRoundRect(x, y, width, height, 2, 2);
                return;
            case 12:
                fillRoundedBox(rgb, x, y, width, height, 2);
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
        int steps = length;
        int fromRgb = expandColor(fromColor);
        int toRgb = expandColor(toColor);
        int red = fromRgb >> 16 & 0xff;
        int green = fromRgb >> 8 & 0xff;
        int blue = fromRgb >> 0 & 0xff;
        // Channels use fixed point with 7 fraction bits, so small steps still add up over long
        // ramps.
        int redStep = ((toRgb >> 16 & 0xff) - red << 7) / steps;
        int greenStep = ((toRgb >> 8 & 0xff) - green << 7) / steps;
        int blueStep = ((toRgb >> 0 & 0xff) - blue << 7) / steps;
        int redAcc = red << 7;
        int greenAcc = green << 7;
        int blueAcc = blue << 7;
        for (int pos = start; pos < end; pos++) {
            // Past the middle the steps flip sign. Because steps cover the full length, a mirrored
            // ramp only reaches about halfway to toColor. For example, 100 wide from 0 to 255 red
            // gives step 326, peak 50*326 >> 7 = 127, then back toward 0.
            if (pos > turn) {
                turn = end;
                redStep = -redStep;
                greenStep = -greenStep;
                blueStep = -blueStep;
            }
            graphics.setColor(0xff000000 | redAcc >> 7 << 16 | greenAcc >> 7 << 8 | blueAcc >> 7);
            Graphics target;
            int lineX;
            int lineY;
            int lineWidth;
            int lineHeight;
            if (horizontal) {
                target = graphics;
                lineX = pos;
                lineY = y;
                lineWidth = 1;
                lineHeight = height;
            } else {
                target = graphics;
                lineX = x;
                lineY = pos;
                lineWidth = width;
                lineHeight = 1;
            }
            target.fillRect(lineX, lineY, lineWidth, lineHeight);
            redAcc += redStep;
            greenAcc += greenStep;
            blueAcc += blueStep;
        }
    }

    // Expands a 12-bit 0xRGB color to 24-bit 0xRRGGBB.
    private static int expandColor(int color) {
        int spread;
        int result;
        // For example, 0xABC spreads to 0xABABC. The first part gives 0xA00BC0 and the second
        // 0x0AB00C, which combine to 0xAABBCC.
        return result = ((spread = (color & ~0xf) << 8 | color) & ~0xff00) << 4 | spread & ~0xff0;
    }

    private static void drawMeter(int x, int y, int width, int height, int count) {
        Sprite sprite = getSprite(15);
        int dotY = y + (height >> 1) - 4;
        int dotX = x;
        // Dots sit width / 10 apart, so ten dots span the box. A count above 10 draws past the
        // right edge.
        int step = width / 10;
        for (int n = 0; n < count; n++) {
            sprite.drawFrame(graphics, 0, dotX, dotY, 0, 0, 0);
            dotX += step;
        }
    }

    private static void setSoftKeys(int left, int right) {
        leftSoftKey = left;
        rightSoftKey = right;
        short leftLabel;
        short rightLabel;
        // Either both keys are -1, or both index pairs in softKeys of (label, action).
        if (left == -1 && right == -1) {
            leftLabel = -1;
            rightLabel = -1;
        } else {
            leftLabel = softKeys[leftSoftKey * 2 + 0];
            rightLabel = softKeys[rightSoftKey * 2 + 0];
        }
        setSoftKeyLabels(leftLabel, rightLabel);
        dirty = true;
    }

    private static void setActiveMenu(int menu) {
        activeMenu = menu;
    }

    private static void handleSoftKey() {
        short[] keys;
        int key;
        // If both soft keys are pressed, the left one wins.
        if (isKeyPressed(65536) && leftSoftKey != -1) {
            keys = softKeys;
            key = leftSoftKey;
        } else {
            if (!isKeyPressed(131072) || rightSoftKey == -1) {
                return;
            }
            keys = softKeys;
            key = rightSoftKey;
        }
        // The action runs with flags 0, so it is neither routed to the script nor closes the menu.
        runAction(keys[key * 2 + 1], 0);
    }

    private static void refreshSoftKeys() {
        // Layer 6 is redrawn only when something changed, a menu is active and at least one soft
        // key is not 0.
        if (dirty && activeMenu >= 0 && (leftSoftKey != 0 || rightSoftKey != 0)) {
            layerFlags[6] |= 1;
            invalidateLayer(6, 0, 0);
        }
    }

    private static void enterState(int state) {
        setGameState(state);
        if (layerSevenVisible) {
            layerFlags[7] |= 1;
        }
        if (layerFiveVisible) {
            layerFlags[5] |= 1;
        }
        // The low four redraw bits are all set so the whole screen is repainted for the new state.
        redrawFlags |= 0xf;
        dirty = true;
    }

    private static void clearList(int list) {
        // Each list holds at most 64 items, and cleared slots get state 4.
        for (int n = 0; n < 64; n++) {
            listTexts[list][n] = -1;
            listFlags[list][n] = 0;
            listStates[list][n] = 4;
        }
        listSizes[list] = 0;
        if (scriptWidgets[currentScript] != -1) {
            updateWidget(scriptWidgets[currentScript], 2);
            updateWidget(scriptWidgets[currentScript], 4);
        }
    }

    // Moves the selection of the active list; a long item is first paged through before moving on.
    private static boolean selectListItem(int index) {
        if (listSizes[activeList] == 0) {
            return false;
        }
        boolean changed = false;
        int previous = listSelection[activeList];
        int paged = 0;
        // With a partly shown item, moving down first pages its text, and moving up while paged
        // returns to its start and keeps the selection. Moving up unpaged drops the overflow.
        if (textOverflow > 0) {
            if (index > previous && textScroll == 0) {
                textScroll = textOverflow;
            } else if (index < previous) {
                if (textScroll > 0) {
                    textScroll = 0;
                    index = previous;
                } else {
                    textOverflow = 0;
                }
            }
            paged = 1;
        }
        // The index is clamped, so callers may pass values past either end.
        listSelection[activeList] = clamp(index, 0, listSizes[activeList] - 1);
        // A paging step forces the redraw even when the selected index did not change.
        if (previous != listSelection[activeList] || paged != 0) {
            if (activeList == 1) {
                redrawFlags |= 8;
            } else if (scriptWidgets[currentScript] != -1) {
                updateWidget(scriptWidgets[currentScript], 2);
                updateWidget(scriptWidgets[currentScript], 4);
            }
            if (markerAnim != -1) {
                stopAnim(markerAnim);
                releaseAnim(markerAnim);
                markerAnim = -1;
            }
            changed = true;
        }
        // When the selection leaves the visible range, it becomes the new top item.
        if (listSelection[activeList] < listTop[activeList] || listSelection[activeList] > listBottom[activeList]) {
            listTop[activeList] = listSelection[activeList];
        }
        return changed;
    }

    private static void addListItem(short text, int flags, int list) {
        appendListItem(text, flags, 4, list);
    }

    private static void appendListItem(short text, int flags, int state, int list) {
        // There is no bounds check here, so more than 64 items per list overflow the arrays
        // clearListItem sized.
        listTexts[list][listSizes[list]] = text;
        listFlags[list][listSizes[list]] = (short) flags;
        listStates[list][listSizes[list]] = (short) state;
        listSizes[list]++;
    }

    private static void updateScrollArrows(int x, int y, int height, boolean showUp, boolean showDown) {
        if (arrowsHidden) {
            return;
        }
        short upArrow;
        boolean upVisible;
        if (showUp) {
            moveAnim(scrollUpArrow, x, y);
            upArrow = scrollUpArrow;
            upVisible = true;
        } else {
            upArrow = scrollUpArrow;
            upVisible = false;
        }
        setAnimVisible(upArrow, upVisible);
        short downArrow;
        boolean downVisible;
        if (showDown) {
            moveAnim(scrollDownArrow, x, y + height - 11);
            downArrow = scrollDownArrow;
            downVisible = true;
        } else {
            downArrow = scrollDownArrow;
            downVisible = false;
        }
        setAnimVisible(downArrow, downVisible);
    }

    // Fills a list with the entries of a menu definition (four shorts per entry: flags, text, action, argument).
    private static void buildMenuList(int menu, int flags, int list) {
        clearList(list);
        listSelection[list] = 0;
        listTop[list] = 0;
        listBottom[list] = 0;
        int first = 0;
        int count = 0;
        for (int entry = 0; entry < menuDefs[menu].length / 4; entry++) {
            // ref packs the menu in the high 16 bits and the entry's short offset in the low 16
            // bits. For example, menu 2, entry 3 gives 0x2000C.
            int ref = menu << 16 | entry * 4 & 0xffff;
            short entryFlags;
            // Entries with flag bit 1 are left out. The entry flags become the item's state.
            if (((entryFlags = menuDefs[(ref & ~0xffff) >> 16][(ref & 0xffff) + 0]) & 1) != 1) {
                appendListItem(menuDefs[(ref & ~0xffff) >> 16][(ref & 0xffff) + 1], flags, entryFlags, list);
            }
        }
    }

    private static int findSelectedEntry(int menu) {
        int found = 0;
        int entry = 0;
        while (entry < menuDefs[menu].length / 4) {
            int ref = menu << 16 | entry * 4 & 0xffff;
            // The entry is found by matching the selected item's text, and only the first match is
            // examined.
            if (menuDefs[(ref & ~0xffff) >> 16][(ref & 0xffff) + 1] != listTexts[activeList][listSelection[activeList]]) {
                entry++;
                continue;
            }
            // Flag 4 makes the entry selectable and its index is returned.
            if ((menuDefs[(ref & ~0xffff) >> 16][(ref & 0xffff) + 0] & 4) == 4) {
                return entry;
            }
            // Flag 2 only moves the marker animation, and only if drawing recorded a marker
            // position.
            if ((menuDefs[(ref & ~0xffff) >> 16][(ref & 0xffff) + 0] & 2) == 2) {
                if (markerAnim != -1) {
                    stopAnim(markerAnim);
                    releaseAnim(markerAnim);
                    markerAnim = -1;
                }
                if (markerX != -1) {
                    markerAnim = createAnim(uiSprites[2], 0, markerX, markerY, 9, 0, 1, false, false, -1, -1, 0);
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
            runScriptAction(action);
        } else {
            int pageMode;
            int pageArg;
            switch (action) {
                case 1:
                    setState(6);
                    break;
                case 2:
                    {
                        short[] row;
                        int column;
                        // Menu 2 entries 2 and 3 (offsets 8 and 12) become selectable. Entry 2
                        // needs gameStats[6] > 0 and entry 3 needs gameStats[6] > 1.
                        if (gameStats[6] > 1) {
                            menuDefs[2][8] = 4;
                            row = menuDefs[2];
                            column = 12;
                            row[column] = 4;
                        } else if (gameStats[6] > 0) {
                            row = menuDefs[2];
                            column = 8;
                            row[column] = 4;
                        }
                        refreshMenu();
                        break;
                    }
                case 3:
                    {
                        int entry;
                        if ((entry = findSelectedEntry(2)) != -1) {
                            int ref = 0x20000 | entry * 4 & 0xffff;
                            // The entry's argument is passed as flags, so it can carry 0x1000,
                            // 0x2000 or a 12-bit value.
                            runAction(menuDefs[(ref & ~0xffff) >> 16][(ref & 0xffff) + 2],
                                    menuDefs[(ref & ~0xffff) >> 16][(ref & 0xffff) + 3]);
                        }
                        break;
                    }
                case 4:
                    // Templates are 13 shorts each, so offset 52 is template 4. It is copied into
                    // the dialogStack slot at dialogDepth.
                    System.arraycopy(dialogTemplates, 52, dialogStack, dialogDepth * 13, 13);
                    setState(10);
                    break;
                case 5:
                    System.arraycopy(dialogTemplates, 26, dialogStack, dialogDepth * 13, 13);
                    setState(10);
                    break;
                case 6:
                    System.arraycopy(dialogTemplates, 13, dialogStack, dialogDepth * 13, 13);
                    setState(10);
                    break;
                case 7:
                    {
                        if (canContinue()) {
                            System.arraycopy(dialogTemplates, 104, dialogStack, dialogDepth * 13, 13);
                            setState(10);
                            break;
                        }
                        // Without canContinue the action falls back to action 2.
                        runAction(2, 0);
                        break;
                    }
                case 8:
                    System.arraycopy(dialogTemplates, 39, dialogStack, dialogDepth * 13, 13);
                    setState(10);
                    break;
                case 9:
                    resetGame();
                    // Menu 7 items 5, 6, 9 and 10 are enabled only when gameStats[5] is at least
                    // 2.
                    if (gameStats[5] >= 2) {
                        enableMenuItem(7, 5);
                        enableMenuItem(7, 6);
                        enableMenuItem(7, 9);
                        enableMenuItem(7, 10);
                    } else {
                        disableMenuItem(7, 5);
                        disableMenuItem(7, 6);
                        disableMenuItem(7, 9);
                        disableMenuItem(7, 10);
                    }
                    currentPage = -1;
                    setVariable(35, -1);
                    pageMode = 1;
                    pageArg = 0;
                    openPage(pageMode, pageArg);
                    break;
                case 10:
                    gameThread = null;
                    break;
                case 11:
                    pageMode = 1;
                    pageArg = 6;
                    openPage(pageMode, pageArg);
                    break;
                case 12:
                    Sound.stop();
                    // In menu 1, flag 1 hides an entry and flag 4 makes it selectable, for entries
                    // 1, 2 and 3 at offsets 4, 8 and 12.
                    menuDefs[1][8] = 1;
                    menuDefs[1][12] = 1;
                    menuDefs[1][4] = 4;
                    System.arraycopy(dialogTemplates, 65, dialogStack, dialogDepth * 13, 13);
                    setState(10);
                    break;
                case 13:
                    System.arraycopy(dialogTemplates, 117, dialogStack, dialogDepth * 13, 13);
                    setState(10);
                    break;
                case 14:
                    openDialog(5382, 0);
                    break;
                case 15:
                    openDialog(5897, 1);
                    break;
                case 16:
                    pageMode = 1;
                    pageArg = flags & 0xfff;
                    openPage(pageMode, pageArg);
                    break;
                case 17:
                    beginTransition(8, true);
                    break;
                case 18:
                    {
                        // scriptPos is set to the offset stored for the following script, and the
                        // ints are written from there.
                        scriptPos = scriptOffsets[currentScript + 1];
                        writeInt(scriptData, scriptPos, 0);
                        scriptPos += 4;
                        writeInt(scriptData, scriptPos, -1);
                        scriptPos += 4;
                        setState(2);
                        break;
                    }
                case 19:
                    {
                        Sound.stop();
                        short[] row;
                        int column;
                        short state;
                        // Entries 2 and 3 show only when their extra is available and extras are
                        // enabled. Entry 1 is hidden.
                        if (firstExtraAvailable && extrasEnabled) {
                            row = menuDefs[1];
                            column = 8;
                            state = 4;
                        } else {
                            row = menuDefs[1];
                            column = 8;
                            state = 1;
                        }
                        row[column] = state;
                        short[] secondRow;
                        int secondColumn;
                        short secondState;
                        if (secondExtraAvailable && extrasEnabled) {
                            secondRow = menuDefs[1];
                            secondColumn = 12;
                            secondState = 4;
                        } else {
                            secondRow = menuDefs[1];
                            secondColumn = 12;
                            secondState = 1;
                        }
                        secondRow[secondColumn] = secondState;
                        menuDefs[1][4] = 1;
                        System.arraycopy(dialogTemplates, 65, dialogStack, dialogDepth * 13, 13);
                        setState(10);
                        break;
                    }
                case 20:
                    Sound.stop();
                    menuDefs[1][8] = 1;
                    menuDefs[1][12] = 1;
                    menuDefs[1][4] = 1;
                    System.arraycopy(dialogTemplates, 65, dialogStack, dialogDepth * 13, 13);
                    setState(10);
                    break;
                case 21:
                    quitToMenu();
                    break;
                case 22:
                    stopGameplay();
                    setFade(1);
                    returnToTitle();
                    break;
                case 26:
                    // Menu 13 items 7, 8 and 9 hold their text at item*8 + 1 (57, 65, 73), and
                    // text 5898 means on.
                    Sound.enabled = menuItems[13][57] == 5898;
                    optionFlags = (byte) (menuItems[13][65] == 5898 ? optionFlags | 4 : optionFlags & ~4);
                    optionFlags = (byte) (menuItems[13][73] == 5898 ? optionFlags | 2 : optionFlags & ~2);
                    saveSettings(1);
                    reloadResources();
                    closeMenu();
                    showMessage(5384, 8200, -1);
                    // This action returns directly after closeMenu and skips the 0x2000 check
                    // below.
                    return true;
                case 27:
                    {
                        // Toggles the selected option between its two texts; item 7 is the sound switch.
                        int item = 7 + selectedOption;
                        // The text flips between 5898 and 5893. switchOn is 1 when the item was
                        // not 5898 before.
                        int switchOn = menuItems[13][item * 8 + 1] != 5898 ? 1 : 0;
                        setMenuItemText(13, item, switchOn != 0 ? 5898 : 5893);
                        menuChangeFlags[13] |= 8;
                        // Bit 3 and the item's own bit mark menu 13 for refreshMenuItems.
                        menuChangeFlags[13] |= 1 << item;
                        refreshMenuItems();
                        if (item == 7) {
                            if (switchOn != 0) {
                                soundToggled = true;
                                Sound.enabled = true;
                                Sound.play(177);
                            } else {
                                Sound.stop();
                                Sound.enabled = false;
                            }
                        }
                        break;
                    }
                case 29:
                    openScreen(273);
                    break;
                case 30:
                    {
                        scriptPos = scriptOffsets[currentScript + 1];
                        writeInt(scriptData, scriptPos, 0);
                        scriptPos += 4;
                        beginTransition(7, true);
                        break;
                    }
                case 31:
                    resetView();
                    resetInput();
                    reloadResources();
                    showMessage(8199, -1, -1);
                    break;
                case 32:
                    setDelay(10);
                    overlayActive = false;
                    break;
                case 33:
                    // All stats except the last are cleared. gameStats[5] is then set from the low
                    // 12 bits of flags.
                    for (int n = 0; n < gameStats.length - 1; n++) {
                        gameStats[n] = 0;
                    }
                    gameStats[5] = (short) (flags & 0xfff);
                    resetGame();
                    currentPage = -1;
                    if (gameStats[5] >= 2) {
                        enableMenuItem(7, 5);
                        enableMenuItem(7, 6);
                        enableMenuItem(7, 9);
                        enableMenuItem(7, 10);
                    } else {
                        disableMenuItem(7, 5);
                        disableMenuItem(7, 6);
                        disableMenuItem(7, 9);
                        disableMenuItem(7, 10);
                    }
                    setVariable(35, -1);
                    setVariable(19, -1);
                    storeProgress();
                    pageMode = 1;
                    pageArg = 8;
                    openPage(pageMode, pageArg);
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
            closeMenu();
            return true;
        }
        return false;
    }

    private static void openPage(int mode, int arg) {
        int targetState;
        switch (mode) {
            // Mode -1 reopens currentPage through mode 1.
            case -1:
                openPage(1, currentPage);
                return;
            case 0:
                targetState = arg;
                break;
            case 1:
                {
                    // The page number is written into the script data between pauseScript(1) and
                    // resumeScript(1).
                    pauseScript(1);
                    scriptPos = scriptOffsets[currentScript + 1];
                    writeInt(scriptData, scriptPos, arg);
                    scriptPos += 4;
                    resumeScript(1);
                    // Pages 8 to 12 rebuild their list unless returnToPage is set. That flag is
                    // cleared here, so it applies only once.
                    if (currentPage > 7 && currentPage < 13) {
                        if (!returnToPage) {
                            buildPageList();
                            showPage(11, 0, false);
                            if (currentPage > 8) {
                                highlightPage();
                                return;
                            }
                            return;
                        }
                        returnToPage = false;
                        return;
                    }
                    return;
                }
            case 2:
                {
                    // pendingChoice is reset before state 13 is entered.
                    pendingChoice = -1;
                    scriptPos = scriptOffsets[currentScript + 1];
                    writeInt(scriptData, scriptPos, arg);
                    scriptPos += 4;
                    targetState = 13;
                    break;
                }
            case 3:
                // Mode 3 returns to currentPage only when returnToPage is set, and otherwise opens
                // page 0.
                openPage(1, returnToPage ? currentPage : 0);
                return;
            default:
                return;
        }
        setState(targetState);
    }

    private static void buildPageList() {
        // Pages 8 to 12 map to 0 to 4, and the title digit is '1' + page. For example, page 9
        // writes 48 + 2, the digit '2'.
        int page = currentPage - 8;
        int unusedIndex = 0;
        int titleEntry = page + 5;
        byte[] title;
        // The last character of the title text becomes the page number.
        (title = getText(6913))[title.length - 1] = (byte) (48 + (page + 1));
        setMenuItemText(11, 5, entryTables[0][titleEntry * 2 + 1]);
        clearList(0);
        listSelection[0] = 0;
        listTop[0] = 0;
        listBottom[0] = 0;
        for (int n = 0; n < pageEntries[page].length; n++) {
            // Each page entry packs a table number in the high byte and an index in the low byte.
            // Its text is at index*2 + 1, so 0x0203 reads entryTables[2][7].
            int table = pageEntries[page][n] >> 8;
            int index = pageEntries[page][n] & 0xff;
            addListItem(entryTables[table][index * 2 + 1], 68, 0);
        }
        // Selecting item 0 also resets paging state and refreshes the script widget.
        selectListItem(0);
    }
}
