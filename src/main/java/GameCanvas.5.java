import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static int frameCounter;
    public static int timer;
    public static int currentLevel;
    public static int[] evidenceStates;
    public static int dataPos;
    public static FontRenderer[] layers = new FontRenderer[2];
    public static int fadeLevel;
    public static int gameState;
    public static int hudState;
    public static boolean needsRedraw;
    public static boolean[] debugEnabled = new boolean[14];
    public static Image spriteSheet;
    public static int cursorX;
    public static FontRenderer activeSprite;
    public static int cursorY2;
    public static int fieldV;
    public static Graphics activeGraphics;
    public static byte[] saveBuffer2;
    public static int fieldW;
    public static int fieldX;
    public static int fieldY;
    public static int activeSlot;
    public static boolean active;
    public static int cellCount;
    public static short[][] frameSets;
    public static FontRenderer activeLayer;
    public static int counterE;
    public static int counterF;
    public static int counterG;
    public static boolean allowOverride;
    public static int baseX;
    public static int baseY;
    public static int offsetX;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static int counterAo;
    public static int[] drawArgs;
    public static FontRenderer[] fontFaces;
    public static FontRenderer[] effectSprites;
    public static int bonusTimer;
    public static byte[] counters;
    public static byte byteB12;
    public static short currentRecord;
    public static short[][] animTable;
    public static short[][] frameTable;
    public static int[] focusIndex;
    public static int animFrame;
    public static int blinkFrame;
    public static int[] dirtyFlags;
    public static int[] dirtyFlags2;
    public static int focusTicks;
    public static short[][] cellGfx;
    public static short[][] cellFlags;
    public static int[] cellCount2;
    public static int[] cursorIndex;
    public static int[] firstVisible;
    public static int[] currentSteps;
    public static byte activeSlot2;
    public static short anchorX2;
    public static short anchorY2;
    public static byte textScroll;
    public static byte textOverflow;
    public static int[] triggers;
    public static int anchorX;
    public static int anchorY;
    public static int markerX;
    public static int markerY;
    public static int markerWidth;
    public static int markerHeight;
    public static short pendingState = 0;
    public static short pendingItems = 0;

    // Each screen element in frameTable takes 8 shorts:
    // type, resource, flags, x, y, width, height, parent element (-1 for none).

    private static void runTriggerOnce(int index) {
        // Bit 0x8000 marks a trigger as already run. The action gets the value before the bit is
        // set, so it never sees 0x8000.
        if ((triggers[index] & 0x8000) != 0x8000) {
            runAction(triggers[index]);
            triggers[index] |= 0x8000;
        }
    }

    private static void applyPendingOverride() {
        if (allowOverride) {
            // The flag is cleared before resetScreen and enterState run, so the override happens
            // once even if those calls lead back here.
            allowOverride = false;
            resetScreen();
            enterState(1);
            active = true;
        }
    }

    private static void setFocus(int target) {
        // A target of -1 means no change. Nothing happens until animTable has been loaded.
        if (animTable != null && target != -1) {
            focusIndex[currentLevel] = target;
            applyFocus(currentLevel);
        }
    }

    private static void applyFocus(int level) {
        if (focusIndex[level] != -1) {
            // Bit 1 in dirtyFlags makes the next drawScreen for this entry repaint the whole
            // screen.
            dirtyFlags[focusIndex[level]] |= 1;
            moveCursorTo(animTable[focusIndex[level]][0], animTable[focusIndex[level]][1]);
            focusTicks = 0;
        }
    }

    // Marks the first element of the given type as needing a redraw.
    private static void markFirstOfType(int layer, int type) {
        int length = frameTable[layer].length;
        int index = 0;
        for (int i = 0; i < length; i += 8) {
            if (frameTable[layer][i + 0] == type) {
                // index counts elements and i counts shorts, so element n starts at short n * 8.
                dirtyFlags2[layer] |= 1 << index;
                return;
            }
            index++;
        }
    }

    private static void setAnimData(int layer, int index, int resource) {
        int pos = index * 8 + 1;
        // Flag 0x2000 is set only when the resource really changes. drawElement then gives that
        // element its own clip instead of the shared region.
        if (frameTable[layer][pos] != resource) {
            frameTable[layer][pos] = (short) resource;
            setElementFlags(layer, index, 8192, 0);
        }
    }

    private static void setElementFlags(int layer, int index, int set, int clear) {
        int pos = index * 8 + 2;
        // dirtyFlags2 holds one bit per element in an int. Java uses only the low 5 bits of a
        // shift count, so element 32 shares a bit with element 0.
        dirtyFlags2[layer] |= 1 << index;
        // Clear runs before set, so a bit named in both arguments ends up set.
        frameTable[layer][pos] &= ~(short) clear;
        frameTable[layer][pos] |= (short) set;
    }

    private static boolean hasElementFlag(int layer, int index, int flag) {
        if ((frameTable[layer][index * 8 + 2] & flag) != 0) {
            return true;
        }
        return false;
    }

    private static void setElementBounds(int layer, int index, int x, int y, int width, int height) {
        int pos = index * 8;
        dirtyFlags2[layer] |= 1 << index;
        frameTable[layer][pos + 3] = (short) x;
        frameTable[layer][pos + 4] = (short) y;
        frameTable[layer][pos + 5] = (short) width;
        frameTable[layer][pos + 6] = (short) height;
    }

    private static void loadElementBounds(int layer, int index) {
        int pos = index * 8;
        drawArgs[0] = frameTable[layer][pos + 3];
        drawArgs[1] = frameTable[layer][pos + 4];
        drawArgs[2] = frameTable[layer][pos + 5];
        drawArgs[3] = frameTable[layer][pos + 6];
    }

    private static void clearElementFlag(int layer, int index, int flag) {
        frameTable[layer][index * 8 + 2] &= ~(short) flag;
    }

    private static void showElement(int layer, int index) {
        int pos = index * 8 + 2;
        // The element is marked dirty only when its hidden bit (0x1000) actually changes, which
        // avoids needless redraws.
        if ((frameTable[layer][pos] & 0x1000) == 0x1000) {
            dirtyFlags2[layer] |= 1 << index;
            frameTable[layer][pos] &= ~0x1000;
        }
    }

    private static void hideElement(int layer, int index) {
        int pos = index * 8 + 2;
        if ((frameTable[layer][pos] & 0x1000) != 0x1000) {
            dirtyFlags2[layer] |= 1 << index;
            frameTable[layer][pos] |= 0x1000;
        }
    }

    private static boolean isElementVisible(int layer, int index) {
        if ((frameTable[layer][index * 8 + 2] & 0x1000) == 0x1000) {
            return false;
        }
        return true;
    }

    private static void drawScreen(int layer, int originX, int originY) {
        boolean clipped = false;
        // These statics carry the origin into drawElement, which adds them to every element's x
        // and y.
        animFrame = originX;
        blinkFrame = originY;
        // Only the first set bit applies: 1 repaints the full 128x128 screen, 2 repaints the
        // marker-to-anchor region, 4 repaints the rectangle left in drawArgs. With no bit set,
        // only elements already marked dirty are drawn.
        if ((dirtyFlags[layer] & 1) == 1) {
            activeGraphics.setClip(0, 0, 128, 128);
            dirtyFlags2[layer] |= 0xffffffff;
            needsRedraw = true;
        } else if ((dirtyFlags[layer] & 2) == 2) {
            // Example with baseX 0, offsetX 0, viewWidth 128, markerWidth 10, markerX 40, anchorX
            // 20: clipX = 20 + 64 - 5 = 79 and clipWidth = 20 + 10 = 30. x is taken as the
            // marker's centre, but y is used as its top edge.
            int clipX = Math.min(markerX, anchorX) - baseX + (viewWidth >> 1) + offsetX - (markerWidth >> 1);
            int clipY = Math.min(markerY, anchorY) - baseY + (viewHeight >> 1) + offsetY;
            int clipWidth = Math.abs(markerX - anchorX) + markerWidth;
            int clipHeight = Math.abs(markerY - anchorY) + markerHeight;
            activeGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
            clipped = true;
            dirtyFlags2[layer] |= 0xffffffff;
        } else if ((dirtyFlags[layer] & 4) == 4) {
            activeGraphics.setClip(drawArgs[0], drawArgs[1], drawArgs[2], drawArgs[3]);
            clipped = true;
            dirtyFlags2[layer] |= 0xffffffff;
        }
        drawLayer(layer, clipped);
        // Bits are cleared only after drawing, so a request made during drawing is lost.
        dirtyFlags[layer] = 0;
    }

    private static FontRenderer spriteSetFor(int type) {
        if (type == 14) {
            return fontFaces[2];
        }
        if (type == 15) {
            return effectSprites[1];
        }
        if (type == 18) {
            return fontFaces[1];
        }
        if (type == 20) {
            return fontFaces[2];
        }
        if (type == 21) {
            return effectSprites[4];
        }
        if (type == 22) {
            return effectSprites[5];
        }
        if (type == 23) {
            return effectSprites[8];
        }
        return null;
    }

    private static void drawElement(int layer, int index, boolean clipped) {
        int pos = index * 8;
        short type = frameTable[layer][pos + 0];
        short resource = frameTable[layer][pos + 1];
        short x = frameTable[layer][pos + 3];
        short y = frameTable[layer][pos + 4];
        short width = frameTable[layer][pos + 5];
        short height = frameTable[layer][pos + 6];
        short flags = frameTable[layer][pos + 2];
        short parent = frameTable[layer][pos + 7];
        short drawX = (short) (x + animFrame);
        short drawY = (short) (y + blinkFrame);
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
        if (skipElement(layer, index, parent, flags)) {
            return;
        }
        switch (type) {
            case 0:
                drawTextResource(resource, drawX, drawY, width, height, flags);
                break;
            case 1:
                formatNumber(resource, saveBuffer2, 2);
                drawText(saveBuffer2, drawX, drawY, width, height, flags, 0);
                break;
            case 2:
                drawPanel(drawX, drawY, width, height, flags);
                break;
            case 3:
                drawFrame(drawX, drawY, width, height, -1, -1, true);
                break;
            case 4: {
                // Arrows are off when the list starts at 0 and its last step covers every cell.
                // The down arrow also shows while items are pending and pendingState is 0.
                boolean scrollable = !(firstVisible[activeSlot2] == 0
                        && currentSteps[activeSlot2] + 1 == cellCount2[activeSlot2]);
                drawScrollArrows(drawX, drawY, height, scrollable && cursorIndex[activeSlot2] > 0,
                        scrollable && (cursorIndex[activeSlot2] + 1 < cellCount2[activeSlot2]
                                || pendingItems > 0 && pendingState == 0));
                break;
            }
            case 5: {
                byte[] text = loadText(resource);
                // The text box is inset by 6 px in width and 3 px from the top. textOverflow is
                // the number of lines that did not fit.
                byte totalLines = (byte) layers[flags & 3].countLines(text, width - 6);
                byte shownLines = (byte) drawText(text, drawX, drawY + 3, width - 6, height, flags, textScroll);
                textOverflow = (byte) (totalLines - shownLines);
                drawScrollArrows(drawX + width - 6, drawY, height, textScroll > 0, textScroll + shownLines < totalLines);
                break;
            }
            case 6:
                drawList(drawX, drawY, width, height, resource, flags);
                break;
            case 7:
                drawBar(drawX, drawY, width, height, resource, flags, false, false);
                break;
            case 8:
                drawBar(drawX, drawY, width, height, resource, flags, true, false);
                break;
            case 9:
                drawBar(drawX, drawY, width, height, resource, flags, false, true);
                break;
            case 10:
                drawBar(drawX, drawY, width, height, resource, flags, true, true);
                break;
            case 11:
                drawGauge(drawX, drawY, width, height, resource);
                break;
            case 12: {
                // Counts the bonus up one digit position at a time; counters[6] holds the current digit.
                byte digit = counters[6];
                // counters[0..5] are digit counts and step is 10^digit. Each draw adds step once
                // and decrements that count. The draw that finds the count at 0 moves on to the
                // next position and leaves -1 behind. Example: counters {2,1,-1}: draws add 1, 1,
                // then move on, then 10, then move on; at position 2 the -1 ends counting. The
                // bonus only advances when this element is redrawn.
                if (digit < 6) {
                    if (counters[digit] == -1) {
                        counters[6] = 6;
                    } else {
                        int step = 1;
                        for (int i = 0; i < digit; i++) {
                            step *= 10;
                        }
                        if (counters[digit]-- == 0) {
                            counters[6]++;
                        } else {
                            bonusTimer += step;
                        }
                    }
                }
                formatNumber(bonusTimer, saveBuffer2, 1);
                drawText(saveBuffer2, drawX, drawY, width, height, flags, 0);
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
        dirtyFlags2[layer] &= ~(1 << index);
        clearElementFlag(layer, index, 8192);
        if ((flags & 0x4000) == 0x4000 || (flags & 0x8000) == 0x8000) {
            dirtyFlags2[layer] |= 1 << index;
        }
    }

    private static void drawLayer(int layer, boolean clipped) {
        int length = frameTable[layer].length;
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
        for (int i = 0; i < length; i += 8) {
            // An element is drawn when its own bit is set or its parent's bit is set, so children
            // repaint over a redrawn parent.
            if ((dirtyFlags2[layer] & 1 << index) == 1 << index
                    || frameTable[layer][i + 7] != -1
                            && (dirtyFlags2[layer] & 1 << frameTable[layer][i + 7]) == 1 << frameTable[layer][i + 7]) {
                if (clipped) {
                    // drawElement narrows the clip, so the region clip is put back before each
                    // element.
                    activeGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                drawElement(layer, index, clipped);
            }
            index++;
        }
    }

    private static boolean skipElement(int layer, int index, int parent, int flags) {
        if (parent >= 0) {
            drawElement(layer, parent, true);
        }
        if ((flags & 0x1000) != 0) {
            // Hidden elements are dropped from the dirty set without drawing. Whatever lies under
            // them is not erased here.
            dirtyFlags2[layer] &= ~(1 << index);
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
        return drawText(loadText((short) textId), x, y, width, height, style, 0);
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
        // Style bits: 3 picks the font, 0x3c is the font style, 0x40 allows several lines, 0x100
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
        setFontStyle(layers[font], style & 0x3c);
        if ((style & 0x40) == 0x40) {
            lines = (byte) layers[font].countLines(text, width);
        }
        // Drop lines until the text fits in the available height.
        while (lines * ((layers[font].fontData[0] & 0xff) + layers[font].lineSpacing) - layers[font].lineSpacing > height) {
            lines--;
        }
        renderText(layers[font], activeGraphics, text, x, y, anchor, startLine, lines);
        activeGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return lines;
    }

    private static int drawItemDecor(int kind, int[] bounds, int style, int item) {
        boolean selected = item == cursorIndex[activeSlot2];
        int x = bounds[0];
        int y = bounds[1];
        int width = bounds[2];
        int height = bounds[3];
        // Kinds 8 and 16 draw an unselected item's icon before the switch. A selected item gets
        // its icon inside its case instead.
        if (!selected && (kind == 8 || kind == 16) && cellFlags[activeSlot2][item] == 2) {
            drawItemIcon(x, y, width, height, layers[0], cellGfx[activeSlot2][item], false);
        }
        switch (kind) {
            case 0:
                return style;
            case 1:
                // The prefix glyph is drawn only when the font fits the row. x and width shrink by
                // the glyph's advance, and only these two are written back to bounds.
                if ((layers[style & 3].fontData[0] & 0xff) > height) {
                    break;
                }
                fontFaces[2].applyTablePuts(activeGraphics, 24, x, y, 0, 0, 0);
                x += 10;
                width -= 10;
                break;
            case 2:
                if ((layers[style & 3].fontData[0] & 0xff) > height) {
                    break;
                }
                fontFaces[2].applyTablePuts(activeGraphics, 0, x, y, 0, 0, 0);
                x += 8;
                width -= 8;
                break;
            case 4:
                if ((layers[style & 3].fontData[0] & 0xff) > height) {
                    break;
                }
                fontFaces[2].applyTablePuts(activeGraphics, selected ? 1 : 0, x, y, 0, 0, 0);
                x += 8;
                width -= 8;
                break;
            case 8:
                if (selected) {
                    y--;
                    drawBar(x, y + (height >> 1) - 4, width, 9, 0, 3311, true, true);
                    if (cellFlags[activeSlot2][item] == 2) {
                        drawItemIcon(x, y, width, height, layers[1], cellGfx[activeSlot2][item], true);
                    }
                    // 2561 = 0xA01, which is font 1 centred across (0x200) and down (0x800).
                    style = 2561;
                }
                break;
            case 16:
                if (selected) {
                    y--;
                    // The high bit of evidenceStates is ignored. Pointers and the highlight bar
                    // appear only when the rest equals 7.
                    if ((evidenceStates[currentLevel] & 0x7fffffff) == 7) {
                        byte[] text = loadText(cellGfx[activeSlot2][item]);
                        layers[1].measure(text, false);
                        // The icon sits 4 px to the right of the centred text. Another 11 px are
                        // added when the item also has an icon.
                        int offset = (FontRenderer.lastWidth >> 1) + 4;
                        if (cellFlags[activeSlot2][item] == 2) {
                            offset += 11;
                        }
                        drawPointers(x + (width >> 1) + offset, y + (height >> 1) - 4,
                                x + (width >> 1) - offset - 12, y + (height >> 1) - 4);
                        drawBar(0, y + (height >> 1) - 6, 128, 13, 0, 3311, true, true);
                        if (cellFlags[activeSlot2][item] == 2) {
                            drawItemIcon(x, y, width, height, layers[1], cellGfx[activeSlot2][item], true);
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
        font.measure(loadText(textId), false);
        int offset = (FontRenderer.lastWidth >> 1) + 4;
        drawSprite(spriteSetFor(20), 29, x + (width >> 1) + offset, y + (height >> 1) - 4, 7, 8, 0);
        if (remember) {
            // The position is stored only for the selected item.
            anchorX2 = (short) (x + (width >> 1) + offset);
            anchorY2 = (short) (y + (height >> 1) - 4);
        }
    }

    private static void drawSprite(FontRenderer sprites, int frame, int x, int y, int width, int height, int flags) {
        if (sprites == null) {
            return;
        }
        // A negative frame draws nothing. The alignment uses drawArgs[2] and drawArgs[3] as left
        // by calculateNoteXPosition, with the same 0x100/0x200/0x400/0x800 bits as text.
        if (frame >= 0) {
            calculateNoteXPosition(sprites, -1, frame);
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
            sprites.applyTablePuts(activeGraphics, frame, x, y, 0, 0, 0);
        }
    }

    private static void drawFrame(int x, int y, int width, int height, int icon, int iconFlag, boolean rounded) {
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
        if (icon != -1 && iconFlag != -1) {
            // The bar is drawn only when both icon and iconFlag are not -1. icon is used as the
            // bar's x.
            drawBar(icon, y + ((height - 27) >> 1) - 2, 22, 29, 871, 0, false, false);
        }
    }

    private static void drawRecordText(int x, int y, int height, int startLine, int lineCount) {
        if (currentRecord < 0) {
            return;
        }
        setFontStyle(layers[0], 0);
        byte[] text = loadText(currentRecord);
        // Anchor 6 is Graphics.LEFT | Graphics.VCENTER. The text is inset 5 px and centred on the
        // row's height.
        renderText(layers[0], activeGraphics, text, x + 5, y + (height >> 1), 6, startLine, lineCount);
    }
}
