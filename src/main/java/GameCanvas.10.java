import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static GloftCCUN midlet;
    public static Thread thread;
    public static Graphics canvasGraphics;
    public static int frameCounter;
    public static int currentLevel;
    public static int[] levelOffsets;
    public static byte[] levelData;
    public static int dataPos;
    public static FontRenderer[] fontFaces = new FontRenderer[2];
    public static int screenState;
    public static int previousScreenState;
    public static int nextScreenState;
    public static byte[] resourceBuffer;
    public static int resourceLength;
    public static int loadStep;
    public static int loadCount;
    public static int loadTotal;
    public static byte[] layerTypes = new byte[14];
    public static byte[][] layerData = new byte[14][];
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static byte[][] layerMaps;
    public static int viewHeight;
    public static int elapsedTime;
    public static int deltaTime;
    /** Graphics that layer drawing currently targets: the screen or the back buffer. */
    public static Graphics targetGraphics;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static boolean worldActive;
    public static boolean hudVisible;
    public static int eventId;
    public static short[][] textTables;
    public static short[] textIndex;
    public static FontRenderer currentFont;
    public static int frameDelay;
    public static int keyState;
    public static int keyPressedMask;
    public static int keyReleasedMask;
    public static int lastKey;
    public static int keyRepeat;
    public static int touchX;
    public static int touchY;
    public static boolean paused;
    public static short[] eventQueue;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int focusX;
    public static int focusY;
    public static int focusWidth;
    public static int focusHeight;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static int objectCount;
    public static int animationTick;
    public static int selectedObject;
    /** Bounds of the last measured sprite frame; [2] is its width, [3] its height. */
    public static int[] frameBounds;
    public static int dialogFlags;
    public static int selectedItem;
    public static int initialItem;
    public static FontRenderer[] sprites;
    public static short[] statistics;
    public static boolean actionPending;
    public static short[] flagValues;
    public static byte currentPageSet;
    public static byte pageIndex;
    public static short[][] layerParams;
    public static int[] stateLayers;
    public static int[] layerFlags;
    public static int menuScroll;
    public static short[][] menuItems;
    public static int[] menuEnd;
    public static int[] menuSelection;
    public static int[] menuTop;
    public static int[] menuStart;
    public static byte currentMenu;
    public static byte pageScroll;
    public static byte creditsPage;
    public static byte creditsLine;
    public static byte creditsLinesDrawn;
    public static short creditsReveal;
    public static int[] itemSlots;
    public static int itemSlotCount;
    public static int pendingObject;
    public static boolean dialogActive;
    public static int playerX;
    public static int playerY;
    public static int worldWidth;
    public static int worldHeight;
    public static int pickerX;
    public static int pickerY;
    public static boolean pickerOnRight;
    public static int pickerTimer;
    public static boolean pickerStopping;
    public static short pickerSpriteId;
    public static short itemSpriteId;
    public static short[] itemData;
    public static short[][] pageTable;
    public static short[] settings;
    public static short[][] objectData;
    public static byte optionFlags;
    public static int introStep;
    public static boolean mainMenuActive;
    public static boolean menuSoundPending;
    public static boolean overlayOpen;
    public static short[] dialogTemplate;
    /** Stack of open dialogs, 13 shorts per entry. */
    public static short[] dialogStack;
    public static int dialogDepth;
    public static short dialogIconId;
    public static short[][] actionTable;
    public static int dialogHeight;

    private static void updateItemPickerState(int stateId, int event) {
        if (event == 2) {
            if (consumeKey(4)) {
                playEffect(3);
            }
            if (pickerStopping) {
                pickerTimer++;
            }
            if (isKeyPressed(4352)) {
                scrollPicker(selectedItem + 1);
                showPickerItem(initialItem);
            } else if (isKeyPressed(1028)) {
                scrollPicker(selectedItem - 1);
                showPickerItem(initialItem);
            } else {
                if (isKeyPressed(65536) || consumeKey(9)) {
                    popState();
                    return;
                }
                if (isKeyPressed(393248)) {
                    pickerStopping = true;
                }
                // Confirming sets pickerStopping after this frame's increment. The counter
                // therefore first reaches 7, and the choice resolves, on the seventh update after
                // confirm.
                if (pickerTimer > 6) {
                    playEffect(2);
                    int slot = itemSlots[selectedItem];
                    int requiredItem = getRequiredItem();
                    short itemId = itemData[slot + 2];
                    if (itemId == requiredItem) {
                        if (pendingObject != -1) {
                            // pendingObject packs a row in its high 16 bits and a column in its
                            // low 16. The script id is 7 shorts past that column.
                            runScript(objectData[pendingObject >> 16][(pendingObject & 0xffff) + 7]);
                        }
                        changeState(265);
                        return;
                    }
                    // A wrong item restarts the stop sequence, shows a message and counts a miss
                    // in statistics[1].
                    pickerStopping = false;
                    pickerTimer = 0;
                    showMessage(11787, 128);
                    statistics[1]++;
                }
            }
            updateWorld();
            return;
        }
        if (event == 3) {
            drawStateBackground(stateId, 0);
            layerFlags[stateLayers[stateId]] |= 1;
            // Rows start one above the selection, so the selected item always sits in the middle
            // row.
            int firstItem = selectedItem - 1;
            // Compares against the selection recorded when the picker opened.
            boolean selectionMoved = initialItem != selectedItem;
            int x = pickerX + 2;
            int rowY = pickerY + 8;
            // The clip is three 17-pixel rows (51) by 14 pixels wide.
            canvasGraphics.setClip(pickerX + 2, pickerY + 8, 14, 51);
            int requiredItem = getRequiredItem();
            // Draws the three visible picker rows around the selection
            for (int row = 0; row < 3; row++) {
                // Wraps, so scrolling past either end shows items from the other end.
                int index = wrap(firstItem + row, 0, itemSlotCount - 1);
                int slot = itemSlots[index];
                short itemId = itemData[slot + 2];
                canvasGraphics.setColor(-1);
                canvasGraphics.fillRect(x, rowY, 14, 17);
                if (row == 1) {
                    if (pickerStopping) {
                        canvasGraphics.setColor(0);
                        canvasGraphics.fillRect(x, rowY, 14, 17);
                        canvasGraphics.setColor(-13421773);
                        canvasGraphics.fillRect(x, rowY + 3 + 1, 11, 17);
                    }
                } else {
                    canvasGraphics.setColor(-3346706);
                    canvasGraphics.fillRect(x, rowY + 0, 14, 17);
                }
                sprites[1].paintFrame(canvasGraphics, itemId, x, rowY + 0, 0, 0, 0);
                if (itemSpriteId != -1 && itemId == requiredItem) {
                    if (row == 0 && selectionMoved || row == 3 && !selectionMoved) {
                        if (itemSpriteId != -1) {
                            stopSprite(itemSpriteId);
                            freeSprite(itemSpriteId);
                            itemSpriteId = -1;
                        }
                    } else {
                        drawSprite(itemSpriteId, pickerX + 6, rowY + 0 + 0);
                    }
                }
                rowY += 17;
            }
            drawLayer(stateLayers[stateId], pickerX, pickerY);
            // Restores the full 128x128 screen clip.
            canvasGraphics.setClip(0, 0, 128, 128);
            return;
        }
        if (event == 0) {
            setScreenType(8);
            loadLayout(1057);
            // Screen position of the focus area's center.
            int x = playerX - cameraX + (focusWidth >> 1) + focusX;
            int y = playerY - cameraY + (focusHeight >> 1) + focusY;
            boolean onRight;
            // The picker goes to the right only if 11 + 17 + 12 = 40 pixels still fit on the
            // 128-pixel screen. Otherwise it moves 28 pixels to the left.
            if (x + 11 + 17 + 12 < 128) {
                x += 11;
                onRight = true;
            } else {
                x -= 28;
                onRight = false;
            }
            pickerOnRight = onRight;
            y -= 33;
            int clampedY = clamp(y, 15, 44);
            pickerX = x;
            pickerY = clampedY;
            pickerStopping = false;
            pickerTimer = 0;
            // Records the selection on opening. Drawing and event 5 compare against it.
            initialItem = selectedItem;
            resetMenuInput();
            return;
        }
        if (event == 1) {
            if (pickerSpriteId != -1) {
                stopSprite(pickerSpriteId);
                freeSprite(pickerSpriteId);
                pickerSpriteId = -1;
            }
            restoreScreen();
            return;
        }
        if (event == 5) {
            clearScreen();
            showHint(settings[9]);
            hideLayerItem(7, 11);
            hideLayerItem(7, 12);
            setLayerTexts(7436, 0, settings[10], settings[11]);
            playEffect(3);
            showLayerItem(5, 12);
            // The item sprite is shown only while the selection is still the one the picker opened
            // with.
            if (initialItem == selectedItem) {
                showPickerItem(selectedItem);
            }
            setLayerItemFlags(8, 9, 16384, 0);
            setSpriteVisible(pickerSpriteId, true);
            refreshScreen();
            return;
        }
        if (event == 4) {
            setSpriteVisible(pickerSpriteId, false);
            if (itemSpriteId != -1) {
                stopSprite(itemSpriteId);
                freeSprite(itemSpriteId);
                itemSpriteId = -1;
            }
        }
    }

    private static void updateMainMenuState(int stateId, int event) {
        if (event == 2) {
            if (isKeyPressed(4352)) {
                // Highlight and redraw happen only when the selection actually moved.
                if (moveMenuSelection(menuSelection[currentMenu] + 1)) {
                    highlightLayerItem(3, 6);
                    layerFlags[3] |= 4;
                    return;
                }
            } else if (isKeyPressed(1028)) {
                if (moveMenuSelection(menuSelection[currentMenu] - 1)) {
                    highlightLayerItem(3, 6);
                    layerFlags[3] |= 4;
                    return;
                }
            } else {
                int action;
                if (isKeyPressed(393248) && (action = findEnabledAction(0)) != -1) {
                    // Menu 0 leaves the high half 0, so arguments come from row 0 at columns
                    // action * 4 + 2 and + 3.
                    int ref = 0 | action * 4 & 0xffff;
                    performAction(actionTable[(ref & ~0xffff) >> 16][(ref & 0xffff) + 2], actionTable[(ref & ~0xffff) >> 16][(ref & 0xffff) + 3]);
                    return;
                }
            }
        } else {
            if (event == 3) {
                currentMenu = 0;
                drawLayer(stateLayers[stateId], 0, 0);
                return;
            }
            if (event == 0) {
                setScreenType(3);
                selectedObject = -1;
                if (!GameProgress.introCompleted) {
                    setLayerItemFlags(3, 7, 4096, -1);
                    // Columns 0 and 8 are the first fields of actions 0 and 2. They are set from
                    // intro progress and from whether a save exists.
                    actionTable[0][8] = 1;
                } else {
                    actionTable[0][8] = 4;
                }
                if (hasSaveGame()) {
                    actionTable[0][0] = 4;
                } else {
                    actionTable[0][0] = 1;
                }
                buildMenu(0, 2564, 0);
                menuTop[0] = 0;
                worldActive = false;
                hudVisible = false;
                setLayerState(12, 262208);
                setLayerState(12, 524475);
                settings[14] = 173;
                setLayerState(22, -1);
                mainMenuActive = true;
                dataPos = levelOffsets[currentLevel];
                // Reads the 4-byte level type at the level's offset and moves dataPos past it.
                // Type 1 selects layer 41 instead of 14.
                int levelType = readInt(levelData, dataPos);
                dataPos += 4;
                introStep = 3;
                setLayerState(levelType == 1 ? 41 : 14, -1);
                pushState(5);
                setFontStyle(fontFaces[0], 4);
                setPalette(fontFaces[0].paletteId);
                return;
            }
            if (event == 1) {
                unloadLayer(4);
                unloadLayer(8);
                mainMenuActive = false;
                SoundManager.stopAll();
                SoundManager.stop(173);
                setFontStyle(fontFaces[0], 0);
                setFontStyle(fontFaces[1], 4);
                worldActive = true;
                hudVisible = true;
                return;
            }
            if (event == 5) {
                markDirty(0, 0, 128, 128);
                buildMenu(0, 2564, 0);
                refreshScreen();
                menuScroll = 0;
                // The menu sound starts once per pending flag, and only while the main menu is
                // active.
                if (mainMenuActive && menuSoundPending) {
                    menuSoundPending = false;
                    SoundManager.play(173);
                }
            }
        }
    }

    private static void updateCreditsState(int stateId, int event) {
        if (event == 2) {
            if (isKeyPressed(65536) || consumeKey(9)) {
                // The back mask first closes an open overlay. Only a second press leaves the
                // credits.
                if (overlayOpen) {
                    overlayOpen = false;
                    activateLayer(16, 0, false);
                    return;
                }
                popState();
                return;
            }
        } else if (event == 3) {
            drawLayer(stateLayers[stateId], 0, 0);
            byte[] text = getText(15360 + creditsPage);
            // The page is rendered into the back buffer only at the start of each reveal, not
            // every frame.
            if (creditsReveal == 0) {
                targetGraphics = backBufferGraphics;
                layerFlags[stateLayers[stateId]] |= 1;
                // The layer is drawn 47 pixels up in the buffer and the buffer is blitted 47
                // pixels down, so both line up with the screen. The clip covers rows 47 to 116.
                drawLayer(stateLayers[stateId], 0, -47);
                targetGraphics.setClip(0, 0, 128, 70);
                creditsLinesDrawn = (byte) drawText(text, 0, 6, 128, 64, 580, creditsLine);
                // Restores the screen target, which the other layer drawing relies on.
                targetGraphics = canvasGraphics;
            }
            // The visible strip widens by 3 pixels per frame. It spans the full 128 width after 43
            // frames and holds until creditsReveal reaches 200, i.e. 67 frames per block.
            canvasGraphics.setClip(0, 47, creditsReveal - 0, 70);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            canvasGraphics.drawImage(backBuffer, 0, 47, 20);
            creditsReveal += 3;
            if (creditsReveal >= 200) {
                creditsReveal = 0;
                byte lineCount = (byte) fontFaces[0].countLines(text, 128);
                // Continues the same page from the first undrawn line. Once a page is exhausted,
                // the next page starts.
                if (creditsLinesDrawn + creditsLine < lineCount) {
                    creditsLine = (byte) (creditsLinesDrawn + creditsLine);
                } else {
                    creditsLine = 0;
                    // Pages 15360 through 15379 (20 in all) are shown, then state 265 follows.
                    if (creditsPage >= 19) {
                        changeState(265);
                        return;
                    }
                    creditsPage++;
                }
                layerFlags[stateLayers[stateId]] |= 1;
                return;
            }
        } else {
            if (event == 0) {
                setScreenType(4);
                loadLayer(5, -1);
                byte[] version = ((MIDlet) midlet).getAppProperty("MIDlet-Version").getBytes();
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
                consumeKey(9);
                return;
            }
            if (event == 1) {
                setFrameDelay(60);
                return;
            }
            if (event == 5) {
                fontFaces[0].scrollLine = 0;
            }
        }
    }

    private static void openDialog(int headingText, int bodyText, int iconFrame) {
        // Copies the 13-short template into the slot at dialogDepth. The dialog state reads that
        // slot as dialogDepth - 1 once its event 0 has raised the depth. Fields 0, 1, 2 and 7 are
        // then overridden only when given.
        System.arraycopy(dialogTemplate, 0, dialogStack, dialogDepth * 13, 13);
        if (headingText != -1) {
            dialogStack[dialogDepth * 13 + 0] = (short) headingText;
        }
        if (bodyText != -1) {
            dialogStack[dialogDepth * 13 + 1] = (short) bodyText;
        }
        if (iconFrame != -1) {
            dialogStack[dialogDepth * 13 + 2] = (short) iconFrame;
        }
        if (focusY + 15 != -1) {
            dialogStack[dialogDepth * 13 + 7] = (short) (focusY + 15);
        }
        pushState(10);
    }

    /**
     * Returns the pixel height of the dialog on top of the stack. It must run after buildMenu,
     * because menu rows are measured from the current menu's range.
     */
    private static int measureDialogHeight(int width, int headingText, int bodyText, int iconFrame, int menuId) {
        int iconHeight = 0;
        int headingHeight = 0;
        int bodyHeight = 0;
        // The text area is 2 pixels in from each side. An icon takes its own width plus a 2-pixel
        // gap from it.
        int textWidth = width - 2 - 2;
        if (iconFrame >= 0) {
            loadFrameBounds(sprites[2], iconFrame, 0);
            iconHeight = frameBounds[3];
            textWidth -= frameBounds[2] + 2;
        }
        if (headingText >= 0) {
            setFontStyle(fontFaces[1], 12);
            int lines = fontFaces[1].countLines(getText((short) headingText), textWidth);
            // Line height is (lines * metrics[0]) masked to 8 bits, plus 3, plus spacing between
            // lines. For example, 2 lines with metric 8 and spacing 1 give 16 + 3 + 1 = 20.
            headingHeight = ((lines * fontFaces[1].metrics[0] & 0xff) + 3) + (lines - 1) * fontFaces[1].lineSpacing;
        }
        if (bodyText >= 0) {
            setFontStyle(fontFaces[0], 0);
            int lines = fontFaces[0].countLines(getText((short) bodyText), textWidth);
            bodyHeight = ((lines * fontFaces[0].metrics[0] & 0xff) + 3) + (lines - 1) * fontFaces[0].lineSpacing;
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
            for (int item = menuStart[currentMenu]; item < menuEnd[currentMenu]; item++) {
                int lines = fontFaces[font].countLines(getText(menuItems[currentMenu][item]), width);
                int itemHeight = (lines * fontFaces[font].metrics[0] & 0xff)
                        + (lines - 1) * fontFaces[font].lineSpacing;
                // Every menu row except the last gets a 4-pixel gap below it.
                if (item < menuEnd[currentMenu] - 1) {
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

    private static void drawDialog(int x, int y, int width, int height, int style, int headingText, int bodyText, int iconFrame, int menuId) {
        // Draws only while bit 8 of dialogFlags is set, then clears it. Anything that needs a
        // repaint has to set the bit again.
        if ((dialogFlags & 8) == 8) {
            int iconBottom = 0;
            int heightBelowIcon = 0;
            drawPanel(x, y, width, height, -1, -1, true);
            int textX = x + 2;
            int textWidth = width - 2 - 2;
            int textY = y + 5;
            int textHeight = height - 5 - 3;
            if (iconFrame > -1) {
                loadFrameBounds(sprites[2], iconFrame, 0);
                setSpriteVisible(dialogIconId, true);
                // Centers the icon vertically in the text area.
                drawSprite(dialogIconId, textX, textY + (textHeight >> 1) - (frameBounds[3] >> 1));
                textX += frameBounds[2] + 2;
                textWidth -= frameBounds[2] + 2;
                iconBottom = textY + (frameBounds[3] + 3);
                heightBelowIcon = textHeight - (frameBounds[3] + 3);
            }
            if (headingText > -1) {
                int headingStyle = 589;
                // A heading with neither body nor menu is drawn in style 2637 instead of 589. The
                // low two bits still pick the font.
                if (bodyText < 0 && menuId < 0) {
                    headingStyle = 2637;
                }
                int lines = drawWrappedText(headingText, textX, textY, textWidth, textHeight, headingStyle);
                textY = textY + ((lines * fontFaces[headingStyle & 3].metrics[0] & 0xff) + 3) + (lines - 1) * fontFaces[headingStyle & 3].lineSpacing;
                textHeight = textHeight - ((lines * fontFaces[headingStyle & 3].metrics[0] & 0xff) + 3) - (lines - 1) * fontFaces[headingStyle & 3].lineSpacing;
            }
            if (bodyText > -1) {
                if (iconFrame > -1) {
                    // With an icon, the body may use 7 extra pixels of height.
                    textHeight += 7;
                }
                int lines = drawWrappedText(bodyText, textX, textY, textWidth, textHeight, 576);
                textY = textY + ((lines * fontFaces[0].metrics[0] & 0xff) + 3) + (lines - 1) * fontFaces[0].lineSpacing;
                textHeight = textHeight - ((lines * fontFaces[0].metrics[0] & 0xff) + 3) - (lines - 1) * fontFaces[0].lineSpacing;
            }
            if (menuId > -1) {
                // When the icon reaches below the text, the menu starts under the icon so the two
                // don't overlap.
                if (iconFrame > -1 && iconBottom > textY) {
                    textY = iconBottom;
                    textHeight = heightBelowIcon;
                }
                drawMenuList(textX, textY, textWidth, textHeight, style);
            }
            dialogFlags &= ~8;
        }
    }

    private static void updateDialogState(int stateId, int event) {
        if (event == 2) {
            updateWorld();
            if (isKeyPressed(393248)) {
                short menuId;
                // Field 10 holds the dialog's menu id, or -1 when it has none. Without a menu, the
                // confirm mask closes the dialog.
                if ((menuId = dialogStack[(dialogDepth - 1) * 13 + 10]) != -1) {
                    int action;
                    if ((action = findEnabledAction(menuId)) != -1) {
                        // Each action takes 4 shorts: the high 16 bits pick the table row and the
                        // low 16 the column. For menu 1, action 2: ref = 0x10008, so arguments are
                        // read from actionTable[1][10] and [1][11].
                        int ref = menuId << 16 | action * 4 & 0xffff;
                        if (performAction(actionTable[(ref & ~0xffff) >> 16][(ref & 0xffff) + 2],
                                actionTable[(ref & ~0xffff) >> 16][(ref & 0xffff) + 3])) {
                            return;
                        }
                    }
                    // When no action ran, or performAction returned false, the dialog is only
                    // flagged for a redraw and stays open.
                    dialogFlags |= 8;
                    return;
                }
                popState();
                return;
            }
            if (isKeyPressed(4352)) {
                moveMenuSelection(menuSelection[currentMenu] + 1);
                return;
            }
            if (isKeyPressed(1028)) {
                moveMenuSelection(menuSelection[currentMenu] - 1);
                return;
            }
        } else if (event == 3) {
            drawWorld();
            if (hudVisible) {
                drawLayer(5, 0, 0);
            }
            // The background and focus highlight are redrawn only when all four low flag bits are
            // set.
            if ((dialogFlags & 0xf) == 15) {
                drawStateBackground(stateId, 15);
                dialogFlags |= 8;
                if ((dialogStack[(dialogDepth - 1) * 13 + 3] & 2) == 2) {
                    drawHighlight(0, focusX, focusY, focusWidth, focusHeight, 2);
                }
            }
            resetGraphics(targetGraphics, 0);
            currentMenu = 1;
            drawDialog(dialogStack[(dialogDepth - 1) * 13 + 6], dialogStack[(dialogDepth - 1) * 13 + 7], dialogStack[(dialogDepth - 1) * 13 + 8], dialogHeight, dialogStack[(dialogDepth - 1) * 13 + 5],
                    dialogStack[(dialogDepth - 1) * 13 + 0], dialogStack[(dialogDepth - 1) * 13 + 1], dialogStack[(dialogDepth - 1) * 13 + 2], dialogStack[(dialogDepth - 1) * 13 + 10]);
            if ((dialogStack[(dialogDepth - 1) * 13 + 3] & 1) == 1) {
                layerFlags[10] |= 1;
                // Bit 1 of field 3 places layer 10 at x 93, 2 pixels below the dialog's bottom
                // edge.
                drawLayer(10, 93, dialogStack[(dialogDepth - 1) * 13 + 7] + dialogHeight + 2);
                return;
            }
        } else {
            if (event == 0) {
                // The depth is kept between 0 and 16.
                dialogDepth = clamp(dialogDepth + 1, 0, 16);
                dialogActive = true;
                return;
            }
            if (event == 1) {
                if (dialogIconId != -1) {
                    stopSprite(dialogIconId);
                    freeSprite(dialogIconId);
                    dialogIconId = -1;
                }
                dialogDepth = clamp(dialogDepth - 1, 0, 16);
                dialogActive = false;
                return;
            }
            if (event == 5) {
                currentMenu = 1;
                short menuId;
                if ((menuId = dialogStack[(dialogDepth - 1) * 13 + 10]) != -1) {
                    buildMenu(menuId, dialogStack[(dialogDepth - 1) * 13 + 4], 1);
                }
                // Must follow buildMenu and come before the centering below, which uses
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
                stopAnimations();
                clearKeys();
                setSoftKeys(dialogStack[(dialogDepth - 1) * 13 + 11], dialogStack[(dialogDepth - 1) * 13 + 12]);
                // Unless bit 1 is set, the HUD is hidden while the dialog is shown.
                if ((dialogStack[(dialogDepth - 1) * 13 + 3] & 1) != 1) {
                    hideHud();
                    setLayerText(5, 10, 7444);
                }
                if (dialogStack[(dialogDepth - 1) * 13 + 2] > -1) {
                    dialogIconId = createSprite(sprites[2], 0, 0, 0, dialogStack[(dialogDepth - 1) * 13 + 2], 0, 2, false, false, -1, -1, 0);
                    // The icon sprite is created hidden. drawDialog makes it visible when it
                    // draws.
                    setSpriteVisible(dialogIconId, false);
                }
                dialogActive = true;
                return;
            }
            if (event == 4) {
                if (dialogIconId != -1) {
                    stopSprite(dialogIconId);
                    freeSprite(dialogIconId);
                    dialogIconId = -1;
                }
                if (menuItems[currentMenu][0] == 5893) {
                    menuSelection[currentMenu] = 0;
                }
            }
        }
    }

    private static void openTextPages(int textId, int pageSetIndex) {
        setLayerText(14, 2, textId);
        currentPageSet = (byte) pageSetIndex;
        pageScroll = 0;
        positionLayer(14, 0, 0);
        activateLayer(14, 0, false);
    }

    private static void showTextPage() {
        // Each page entry is 4 shorts: [0] a value for layer 14's param 32, or -1 for none, [1]
        // the text for item 4, and [2], [3] the texts for items 5 and 6.
        int entry = pageIndex * 4;
        setLayerText(14, 5, pageTable[currentPageSet][entry + 2]);
        setLayerText(14, 6, pageTable[currentPageSet][entry + 3]);
        int left;
        int width;
        if (pageTable[currentPageSet][entry + 0] > -1) {
            layerParams[14][32] = pageTable[currentPageSet][entry + 0];
            setLayerText(14, 4, pageTable[currentPageSet][entry + 1]);
            showLayerItem(14, 4);
            // With item 4 shown, the text box shrinks to x 34 through 111. Otherwise it spans x 2
            // through 126.
            left = 34;
            width = 77;
        } else {
            hideLayerItem(14, 4);
            left = 2;
            width = 124;
        }
        setLayerRect(14, 5, left, 50, width, 11);
        drawDivider(4, 49, 112, 49);
    }

    private static void refreshOptionsMenu() {
        // Each option shows text 5898 when it is on and 5893 when it is off. Bits 4 and 2 of
        // optionFlags drive items 8 and 9.
        setLayerText(13, 7, SoundManager.enabled ? 5898 : 5893);
        setLayerText(13, 8, (optionFlags & 4) == 4 ? 5898 : 5893);
        setLayerText(13, 9, (optionFlags & 2) == 2 ? 5898 : 5893);
        positionLayer(13, 0, 0);
        activateLayer(13, 0, false);
    }
}
