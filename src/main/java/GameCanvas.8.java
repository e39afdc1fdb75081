import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
  public static Graphics screenGraphics;
  public static int frameCounter;
  public static int tickCount;
  public static int currentLevel;
  public static int[] levelOffsets;
  public static byte[] compressedData;
  public static int dataPos;
  public static SpriteSet[] layers = new SpriteSet[2];
  public static int pauseTimer;
  public static int menuIndex;
  public static int scrollPos;
  public static int scrollMax;
  public static int loadProgress;
  public static int loadTotal;
  public static int frameDelay = 0;
  public static int cursorX;
  public static int rowCount;
  public static int stepIndex;
  public static SpriteSet activeSprite;
  public static byte[][] menuData;
  public static int cursorX2;
  public static int cursorY2;
  public static int cursorY;
  public static Graphics activeGraphics;
  public static int targetX;
  public static int targetY;
  public static int originX;
  public static int originY;
  public static int blinkTimer;
  public static int fadeLevel;
  public static boolean transitioning;
  public static SpriteSet activeDialog;
  public static int cellCount;
  public static short[][] frameSets;
  public static short[] flagBytes;
  public static SpriteSet activeLayer;
  public static int dialogIndex;
  public static short[] textOffsets;
  public static int counterE;
  public static int counterF;
  public static int counterG;
  public static int counterH;
  public static int chapterIndex;
  public static int counterJ;
  public static int counterK;
  public static int counterL;
  public static int cameraX;
  public static int cameraY;
  public static int cellsPerRow;
  public static int selectedRow;
  public static boolean flagF3;
  public static boolean allowOverride;
  public static short[] stringTable;
  public static int mapWidth;
  public static int mapHeight;
  public static int tileWidth;
  public static int tileHeight;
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
  public static int scrollX;
  public static int boundsTop;
  public static int scrollY;
  public static int moveStep;
  public static int counterAi;
  public static int animStep;
  public static int[] sectionStarts;
  public static int[] sectionEnds;
  public static int counterAn;
  public static int counterAo;
  public static int[] drawArgs;
  public static int[][] menuMatrix;
  public static int counterAp;
  public static SpriteSet[] menuPanels;
  public static int attrMask;
  public static int pendingState;
  public static SpriteSet[] actorSprites;
  public static SpriteSet[] iconSprites;
  public static SpriteSet splashPanel;
  public static int nextState;
  public static boolean isPaused;
  public static boolean isLoaded;
  public static short[] commandQueue;
  public static byte currentSlot;
  public static short leftBound;
  public static short pressY;
  public static int[] focusIndex;
  public static int[] dirtyFlags;
  public static int[] dirtyFlags2;
  public static int counterAx;
  public static int slotCount;
  public static int inputMask;
  public static int[] cellCount2;
  public static int[] cursorIndex;
  public static int[] firstVisible;
  public static int[] currentSteps;
  public static byte facing;
  public static short pendingSound;
  public static int counterAE;
  public static int counterAF;
  public static boolean soundEnabled;
  public static int hoverIndex;
  public static int hoverTimer;
  public static int counterAI;
  public static int[] intsR2;
  public static int counterAJ;
  public static int counterAK;
  public static int counterAL;
  public static boolean flagL4;
  public static SpriteSet detailPanel;
  public static short detailOffset;
  public static boolean flagM4;
  public static short extraId;
  public static short shortO3;
  public static short shortP3;
  public static short[] shortsK5;
  public static int counterAM;
  public static int menuCursor;
  public static int counterAX;
  public static short[] actorStates;
  public static short[][] cellFlags2;
  public static short[] itemRecords;
  public static short[] entryRecords;
  public static short[][] groupMembers;
  public static short[] colorTable;
  public static short pendingShift = 0;
  public static short pendingRun = 0;

  private static void handleEvent(int var0, int var1) {
    if (var1 == 2) {
      if (isKeyPressed(393248)) {
        if (!advanceCursor()) popState();
        else startPlayback();
      } else if (isKeyPressed(65536) && hasMore()) {
        // Each press lowers cellsPerRow by 3. At 0 it advances counterF instead, as long as
        // counterF is below counterE.
        if (cellsPerRow != 0) cellsPerRow -= 3;
        else if (counterF < counterE) {
          cellsPerRow = 0; counterF++;
        }
        startPlayback();
      }
      pollKeys();
    } else if (var1 == 3) {
      flushAll();
      if (transitioning) beginPaint(5, 0, 0);
      if ((counterAp & 15) == 15) {
        loadLinkedSprite(var0, 15);
        setClipForRegion(activeGraphics, 0);
        drawPanel(chapterIndex, counterJ, counterK, counterL, counterG, counterH, false);
        if (activeDialog != null) {
          int var3 = counterG;
          // Phase 0 fixes counterL at 33, so this is counterJ + 5.
          int var4 = (counterL - 27 >> 1) + counterJ + 2;
          cameraX = 0; if (flagF3) cameraX = 22;
          activeDialog.drawPage(activeGraphics, 0, var3, var4, 0, 0, 0);
        }
        drawIcon(chapterIndex + cameraX, counterJ, counterL, cellsPerRow, 3);
      }
      int var2 = flagF3 ? 93 : 10;
      dirtyFlags[10] |= 1;
      beginPaint(10, var2, counterJ + counterL + 2);
    } else if (var1 == 0) {
      dataPos = levelOffsets[currentLevel];
      int var8 = readBigEndianInt(compressedData, dataPos);
      dataPos += 4;
      int var3 = readBigEndianInt(compressedData, dataPos);
      dataPos += 4;
      counterK = readBigEndianInt(compressedData, dataPos);
      dataPos += 4;
      // Centers a panel counterK pixels wide in a 128-pixel width, so counterK 100 gives 14.
      chapterIndex = 128 - counterK >> 1;
      // flagF3 is set when bit 4096 of the header word is clear.
      flagF3 = (var3 & 4096) != 4096;
      pushShort(var8);
      // Bits 8 to 11 of the second header word pick the dialog sprite. The value 14 there (3584)
      // means no sprite, and activeDialog then keeps its previous value, which phase 1 sets to
      // null. Otherwise the id is 79 plus the field, so 0x300 gives 82.
      if ((var3 &= 3840) != 3584) {
        var3 = 79 + (var3 >> 8);
        // An id equal to dialogIndex reuses activeLayer instead of loading a second copy. Phase 1
        // checks for this and leaves activeLayer's image cache alone.
        activeDialog = dialogIndex == var3 ? activeLayer : loadSprite(var3, 0, true, false);
      }
      cellsPerRow = 0;
      cameraX = 0;
      cameraY = 0;
      if (activeDialog != null) {
        cameraY = 22;
        // The dialog sprite is 22 pixels wide, from cameraY. It sits 3 pixels inside the panel's
        // left edge when flagF3 is set and inside the right edge otherwise. With chapterIndex 14
        // and counterK 100 that is 17 or 89.
        counterG = flagF3 ? chapterIndex + 3 : chapterIndex + counterK - cameraY - 3;
        var3 = 0;
      } else {
        counterG = -1;
        var3 = -1;
      }
      counterH = var3;
      counterL = 33;
      counterJ = offsetY + (viewHeight >> 3);
    } else if (var1 == 1) {
      // A sprite shared with activeLayer keeps its image cache.
      if (activeDialog != null && activeDialog != activeLayer) activeDialog.clearImageCache();
      activeDialog = null;
      resetStacks();
      soundEnabled = false;
    } else if (var1 == 5) {
      beginLockedFrame();
      startPlayback();
      hideLeftKey();
      hideRightKey();
    }
  }

  private static void releaseResources() {
    // Entry 14 holds -1 when there is no sound to stop.
    if (colorTable[14] != -1) GameEngine.stopSound(colorTable[14]);
    clearData();
    clearFrames();
    resetTable();
    disposeLayers();
    releaseTiles();
    System.gc();
  }

  private static void setViewport(int var0, int var1, int var2, int var3) {
    clipLeft = var0; clipTop = var1; clipRight = var2; clipBottom = var3;
  }

  private static void setBounds(int var0, int var1, int var2, int var3) {
    offsetX = var0; offsetY = var1; viewWidth = var2; viewHeight = var3;
    // The clip viewport always matches the new bounds.
    setViewport(var0, var1, var2, var3);
  }

  private static void handleStateChange(int var0) {
    if (var0 == 2) {
      updateInput();
      easeCameraToTarget();
      if ((inputMask & 4) == 4 || (inputMask & 8) == 8) counterAE = -1;
      else updateHover(-1);
      if (isKeyPressed(262176)) runCommand(21, 0);
      runCommands();
      pollKeys();
    } else if (var0 == 3) {
      // State 8 draws nothing in the paint phase.
      if (counterAn != 8) {
        renderFrame();
        flushAll();
        if (transitioning) beginPaint(5, 0, 0);
      }
    } else if (var0 == 0) {
      dataPos = levelOffsets[currentLevel];
      counterAn = readBigEndianInt(compressedData, dataPos);
      dataPos += 4;
      attrMask = 2;
      applyState(counterAn, true);
      pushState(5);
      setScrollLimit(0, -1);
      counterAE = -1;
    } else if (var0 == 1) {
      menuMatrix[1][0] = -1;
      menuMatrix[1][1] = -1;
      menuMatrix[1][2] = -1;
      menuMatrix[1][4] = -1;
      menuMatrix[1][3] = -1;
      resumeScreen();
      counterAo = counterAn;
      writeSlotSections();
      releaseResources();
      hideAltKeys();
      hideAltKeysB();
      resetAiming();
      animStep = -1;
      consumeAction(13);
      counterAi = -1;
      consumeAction(12);
      if (allowOverride) {
        resetScreen(1);
        enqueueCommand(4137);
      }

      short var3;
      // The high byte of field 6 in the 7-short item record is a string index, and -1 means none.
      if ((var3 = itemRecords[counterAn * 7 + 6]) != (short)-1) loadStringIndex(var3 >> 8);
    } else if (var0 == 5) {
      // The view spans y 15 to 111 across the full 128-pixel width.
      setBounds(0, 15, 128, 96);
      if (activeSprite != null && menuData != null) {
        // With both activeSprite and menuData present, the bounds are cursorX2 × rowCount by
        // cursorY2 × stepIndex. Otherwise they are the view size.
        clipW = cursorX2 * rowCount;
        var0 = cursorY2 * stepIndex;
      } else {
        clipW = viewWidth;
        var0 = viewHeight;
      }

      boundsBottom = var0;
      // The scroll limit is reset to clipW only when boundsTop is -1.
      if (boundsTop == -1) setScrollLimit(0, clipW);
      resetActors();
      spawnActors();
      clearGuide();
      resetDisplay(colorTable[6], colorTable[7]);
      // Keeps only bits 12 to 15 of counterAX and merges in colorTable[8].
      counterAX = colorTable[8] | counterAX & '\uf000';
      endLockedFrame();
      setRow(colorTable[9]);
      hideItem(7, 11);
      hideItem(7, 12);
      setConfig(7436, 0, colorTable[10], colorTable[11]);
      writeSlotStatsA(counterAn);
      writeSlotStatsB(counterAn);
      setSelection(colorTable[12], colorTable[13]);
      counterAx = 0;
      if (counterAn == 0) {
        rebuildTiles();
        setConfig(7430, 0, colorTable[10], colorTable[11]);
        checkPendingMove();
        setRow(-1);
      } else if (counterAn == 7) {
        showItem(7, 11);
        showItem(7, 12);
        setItemValue(7, 12, -1);
        setItemValue(7, 2, colorTable[9]);
        rebuildLinks();
      }

      loadSlot(1);
      soundEnabled = false;
      counterAE = -1;
      inputMask |= 2;
      commitCell(0);
      if (counterAn == 6) {
        showItem(7, 11);
        showItem(7, 12);
        setItemValue(7, 12, -1);
        setItemValue(7, 2, colorTable[9]);
        updateLinks();
      }
    } else if (var0 == 4) {
      saveSlot(1);
      // pendingSound is handled once and reset to -1, so a later exit does not repeat it.
      if (pendingSound != (short)-1) {
        markSlotDone(pendingSound);
        clearSlotLocked(pendingSound);
        pendingSound = -1;
      }

      counterAF = -1;
    }

  }

  private static int findGroupOf(int var0) {
    for (int var1 = 0; var1 < groupMembers.length; var1++) {
      for (int var2 = 0; var2 < groupMembers[var1].length; var2++) {
        // Returns the first group that contains the id. An id listed in several groups always maps
        // to the lowest.
        if (var0 == groupMembers[var1][var2]) return var1;
      }
    }

    return -1;
  }

  // Number of group members (optionally skipping flagged ones) minus one; 0 for an unknown group.
  private static int countMembers(int var0, boolean var1) {
    int var2 = 0;
    if (var0 != -1) {
      for (int var3 = 0; var3 < groupMembers[var0].length; var3++) {
        int var4 = groupMembers[var0][var3] * 10;
        if (var1 || (entryRecords[var4 + 0] & 2) != 2) var2++;
      }

      // Because of this decrement, a group with no counted members returns -1. Callers therefore
      // test "> 0" to mean two or more.
      var2--;
    }

    return var2;
  }

  private static void markGroupSelected(int var0) {
    int var1;
    int var4;
    // If the id's group has at least two unflagged members, every unflagged member gets kind 64.
    // Otherwise only the id itself gets kind 16, which includes an id that is in no group.
    if ((var4 = countMembers(var1 = findGroupOf(var0), false)) > 0) {
      for (int var2 = 0; var2 < groupMembers[var1].length; var2++) {
        int var3 = groupMembers[var1][var2] * 10;
        if ((entryRecords[var3 + 0] & 2) != 2) setEntryKind(groupMembers[var1][var2], 64);
      }
    } else setEntryKind(var0, 16);
  }

  private static short getIconOf(int var0) {
    short var1;
    // The high byte of field 4 in the 9-short actor record is the cellFlags2 row.
    var0 = (var1 = actorStates[var0 * 9 + 4]) >> 8;
    return cellFlags2[var0][1];
  }

  private static short getDisplayId(int var0) {
    int var1 = var0 * 10;
    short var2 = entryRecords[var1 + 0];
    short var3;
    // Field 0 decides which display id is preferred. Above 16 tries field 4, above 4 tries field
    // 3, and a -1 in either falls back to field 2.
    if (var2 > 16 && (var3 = entryRecords[var1 + 4]) != -1) return var3;
    if (var2 > 4 && (var3 = entryRecords[var1 + 3]) != -1) return var3;
    return entryRecords[2 + var1];
  }

  private static boolean isFlagSet(int var0, int var1) {
    // Each row of cellFlags2 holds (flag, value) pairs, so var1 is a pair index. A flag counts as
    // set only when its low byte is exactly 1.
    if ((cellFlags2[var0][var1 *= 2] & 255) == 1) return true;
    else return false;
  }

  private static void buildFilteredList(int var0) {
    counterAI = 0;
    // The array is sized for every record, but only the first counterAI entries are filled.
    intsR2 = new int[actorStates.length / 9];

    for (int var2 = 0; var2 < intsR2.length; var2++) {
      if (actorStates[var2 * 9 + 0] >= var0) {
        intsR2[counterAI++] = (byte)var2;
      }
    }

  }

  private static void buildListByMask(int var0, int var1) {
    int var3 = 12;
    counterAI = 0;
    intsR2 = new int[entryRecords.length / 10];

    // The default mask 12 selects kinds 4 and 8. List type 2 selects 16 and 32, and type 3 selects
    // 64. A var1 of 0 turns off the field 5 filter.
    if (var0 == 2) var3 = 48;
    else if (var0 == 3) var3 = 64;

    for (int var5 = 0; var5 < intsR2.length; var5++) {
      int var6 = var5 * 10 + 0;
      if ((entryRecords[var6] & var3) != 0) {
        if (var1 == 0 || entryRecords[var6 + 5] == var1) {
          intsR2[counterAI++] = (byte)var5;
        }
      }
    }

  }

  private static void drawSpecialItem(int var0, int var1) {
    updateItemFlags(focusIndex[var1], 3, 4, '\uffff');
    // Index of the last pair. Pairs from there down to 5 are added in reverse order, so a row of
    // 20 shorts covers pairs 9 to 5.
    int var2 = cellFlags2[var0].length / 2 - 1;

    for(int var3 = var2; var3 >= 5; --var3) {
      if (isFlagSet(var0, var3)) addCell(cellFlags2[var0][var3 * 2 + 1], 68, 0);
    }

    updateCursor(0);
  }

  private static short findBestValue() {
    short var0 = -1;
    int var1 = 0;

    for(int var2 = 0; var2 < actorStates.length / 9; ++var2) {
      int var3 = var2 * 9;
      int var4;
      // The strict comparison keeps the earliest actor on a tie. An actor's total must be above 0
      // to count, and -1 is returned when none qualifies.
      if (actorStates[var3 + 0] >= 2 && (var4 = actorStates[var3 + 1] + actorStates[var3 + 2] + actorStates[var3 + 3]) > var1) {
        var1 = var4;
        var0 = cellFlags2[actorStates[var3 + 4] >> 8][1];
      }
    }

    return var0;
  }

  private static void setupMenu(int var0, int var1) {
    short var2 = -1;
    int var3 = -1;
    counterAJ = -1;
    detailPanel = null;
    detailOffset = 0;
    flagM4 = false;
    pendingRun = 0;
    pendingShift = 0;
    extraId = -1;
    shortO3 = -1;
    shortP3 = -1;

    int var4;
    for(var4 = 0; var4 < shortsK5.length; ++var4) {
      shortsK5[var4] = -1;
    }

    clearSlots(0);
    cursorIndex[0] = 0;
    firstVisible[0] = 0;
    currentSteps[0] = 0;
    updateItemFlags(focusIndex[var1], 3, 2, '\uffff');
    setItemValue(focusIndex[var1], 1, 871);
    rebuildList();
    if (counterAI > 0) {
      // Keeps the index inside the list, so the step keys cannot move past either end.
      counterAJ = clamp(var0, 0, counterAI - 1);
      setCursor(1, 0, 114, 0);
      // The first entry hides the leftBound slot and the last entry hides the pressY slot. A
      // one-entry list hides both.
      if (counterAJ <= 0) {
        setSlotVisible(leftBound, false);
        dirtyFlags[7] |= 1;
      }

      if (counterAJ >= counterAI - 1) {
        setSlotVisible(pressY, false);
        dirtyFlags[7] |= 1;
      }

      if (counterAK == 0) {
        var0 = intsR2[counterAJ];
        int var5 = actorStates[var0 * 9 + 4] >> 8;
        var2 = cellFlags2[var5][1];
        if (var0 <= 2) {
          shortO3 = cellFlags2[var5][3];
          if (var0 == 1) {
            shortP3 = -1;
          } else if (var0 == 10) {
            shortP3 = findBestValue();
          } else {
            var3 = 7449;
          }
        } else {
          shortsK5[0] = 6657;
          shortsK5[1] = cellFlags2[var5][3];
          shortsK5[2] = 6658;
          shortsK5[3] = cellFlags2[var5][5];
          shortsK5[4] = 6659;
          shortsK5[5] = cellFlags2[var5][7];
        }

        short var6;
        if ((var6 = cellFlags2[var5][9]) != -1) {
          detailPanel = loadSprite(var6, 0, false, false);
          detailOffset = 1;
        }

        drawSpecialItem(var5, var1);
      } else {
        counterAM = intsR2[counterAJ];
        int var5 = counterAM * 10;
        short var6 = entryRecords[var5 + 0];
        short var7 = entryRecords[var5 + 1];
        var2 = getDisplayId(counterAM);
        shortsK5[0] = 6662;
        shortsK5[1] = entryRecords[var5 + 5];
        shortsK5[2] = 6661;
        shortsK5[3] = entryRecords[var5 + 6];
        detailPanel = menuPanels[0];
        // The panel frame is field 5 of the entry minus 11265, so 11266 selects frame 1.
        detailOffset = (short) (shortsK5[1] - 11265);
        extraId = entryRecords[var5 + 9];
        addCell(entryRecords[var5 + 7], 68, 0);
        switch (var6) {
          case 4:
            setItemValue(focusIndex[var1], 1, 3840);
            if (var7 == 2) {
              addCell((short) 6656, 68, 0);
              addCell((short) 11278, 68, 0);
              var3 = 7434;
            } else if (var7 == 4) {
              addCell((short) 11277, 68, 0);
              var3 = 7426;
            } else {
              addCell((short) 11275, 68, 0);
              var3 = 7424;
            }
            break;
          case 16:
            addCell((short) 11264, 68, 0);
            addCell((short) 11278, 68, 0);
            var3 = 7434;
            break;
          case 64:
            setItemValue(focusIndex[var1], 1, 0);
            addCell(entryRecords[var5 + 8], 68, 0);
            break;
          default:
            // Group entries (field 1 == 2) whose group has fewer than two unflagged members show
            // text 6663 instead of field 8.
            addCell(var7 == 2 && countMembers(findGroupOf(counterAM), false) <= 0 ? (short) 6663 : entryRecords[var5 + 8], 68, 0);
            addCell((short) 11276, 68, 0);
            var3 = 7425;
        }

        updateCursor(0);
      }
    }

    // A label id turns on the soft keys and flagM4, and the confirm key in handleMenuKey requires
    // flagM4. Without a label, both soft-key items are updated with flag 8192.
    if (var3 != -1) {
      flagM4 = true;
      showSoftKeys();
      setItemValue(5, 10, var3);
    } else {
      updateItemFlags(5, 0, 8192, 0);
      updateItemFlags(5, 1, 8192, 0);
    }

    dirtyFlags2[focusIndex[var1]] |= 2;
    setItemValue(7, 12, var2);
    dirtyFlags2[7] |= 4096;
    // Requests a panel repaint. paintPanel draws only when all four low bits are set.
    counterAp |= 15;
  }

  private static void paintPanel() {
    if ((counterAp & 15) == 15) {
      // Clears the request before drawing, so one request draws once.
      counterAp &= -16;
      activeGraphics.setClip(3, 19, 122, 23);
      if (detailPanel != null) {
        layoutRegion(detailPanel, -1, detailOffset);
        if (counterAK == 0) {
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
        detailPanel.drawPage(activeGraphics, detailOffset, 5 + (18 - drawArgs[2] >> 1), 19 + (23 - drawArgs[3] >> 1), 0, 122, 23);
        // Splits the 23-pixel panel height among the label/value pairs. Six entries give 7 pixels
        // per pair.
        int var2 = 23 / (shortsK5.length >> 1);
        int var0 = 21;
        activeGraphics.setClip(3, 19, 122, 23);

        // Each label/value pair is drawn from the last pair upwards; the value starts after its label.
        for(int var1 = shortsK5.length - 2; var1 >= 0; var1 -= 2) {
          if (shortsK5[var1] != -1) {
            setSpriteFrame(layers[0], 4);
            // The value column starts 2 pixels right of the label's measured width.
            int var3 = 25 + layers[0].measureText(getLabelBytes(shortsK5[var1]), -1, -1, false, false) + 2;
            drawTextItem(shortsK5[var1], 25, var0, var3, 7, 64);
            // Moves down by the spacing plus 10 pixels for each extra line the value wrapped onto.
            // The height 42 - var0 stops the text at the panel bottom (19 + 23).
            var0 += var2 + (drawTextItem(shortsK5[var1 + 1], var3, var0, 122 - var3 - 2, 42 - var0, 64) - 1) * 10;
          }
        }
      } else if (shortO3 != -1) {
        drawTextItem(shortO3, 5, 25, 121, 9, 69);
        drawTextItem(shortP3, 9, 40, 117, -4, 64);
      }
    }

  }

  private static void handleMenuKey(int var0, int var1) {
    int var2;
    if (var1 == 2) {
      if (isKeyPressed(8256) && counterAJ < counterAI - 1) setupMenu(counterAJ + 1, var0);
      else if (isKeyPressed(2064) && counterAJ > 0) setupMenu(counterAJ - 1, var0);
      else if (isKeyPressed(4352)) updateCursor(cursorIndex[facing] + 1);
      else if (isKeyPressed(1028)) updateCursor(cursorIndex[facing] - 1);
      else if (isKeyPressed(262176) && flagM4) {
        if (counterAK == 0) {
          flagL4 = true;
          // Converts the cursor into a position counted from the end of the list, then adds 9.
          // With 12 cells and cursor 2 this gives 18.
          int var4 = cellCount2[facing] - cursorIndex[facing] - 1;
          var4 += 9;
          setScreen(1, var4);
          return;
        }

        enqueueCommand(extraId);
        var1 = counterAM * 10;
        if ((var2 = entryRecords[var1 + 1]) == 2) markGroupSelected(counterAM);
      } else if (isKeyPressed(65536) || counterAI <= 0) popState();
      pollKeys();
      runCommands();
    } else if (var1 == 3) {
      facing = 0;
      flushAll();
      if (transitioning) beginPaint(5, 0, 0);
      layers[0].color = 0;
      beginPaint(focusIndex[var0], 0, 0);
      paintPanel();
    } else {
      if (var1 == 0) {
        selectHotspot(0);
        hideAltKeysB();
        dataPos = levelOffsets[currentLevel];
        // counterAK selects the list type, and counterAL is the field 5 filter passed to
        // buildListByMask.
        counterAK = readBigEndianInt(compressedData, dataPos);
        dataPos += 4;
        counterAL = readBigEndianInt(compressedData, dataPos);
        dataPos += 4;
        if (counterAK == 0) {
          setTilePair(2, 9);
          setKeyRepeat(2);
        }

        // setupMenu in phase 5 clamps -1 to 0, so the menu opens on its first entry.
        counterAJ = -1;
      } else if (var1 == 1) {
        clearSlots(0);
        cursorIndex[0] = 0;
        firstVisible[0] = 0;
        currentSteps[0] = 0;
        counterAI = 0;
        intsR2 = null;
        detailPanel = null;
        if (counterAK == 0) resetMenu(9);
        else counterAM = -1;
        // -1 marks no list type until phase 0 reads the next one.
        counterAK = -1;
      } else if (var1 == 5) {
        pendingRun = 0;
        pendingShift = 0;
        setRow(-1);
        setMode(0);
        hideLeftKey();
        hideRightKey();
        transitioning = true;
        showItem(7, 11);
        showItem(7, 12);
        setItemValue(7, 12, -1);
        if (counterAK == 0) {
          setItemValue(7, 2, 7427);
          buildFilteredList(1);
        } else {
          int var3;
          if (counterAK == 1) {
            // Every list type writes item (7, 2); only the label differs.
            var1 = 7;
            var2 = 2;
            var3 = 7438;
          } else if (counterAK == 2) {
            var1 = 7;
            var2 = 2;
            var3 = 7448;
          } else {
            var1 = 7;
            var2 = 2;
            var3 = 7425;
          }

          setItemValue(var1, var2, var3);
          buildListByMask(counterAK, counterAL);
        }

        beginLockedFrame();
        counterAx = 0;
        setCursor(1, 0, 114, 0);
        setupMenu(counterAJ, var0);
      } else if (var1 == 4) {
        setItemValue(7, 12, -1);
        dirtyFlags2[7] |= 4096;
        pendingRun = 0;
        pendingShift = 0;
      }
    }

  }

  private static void handleSplash(int var0) {
    if (var0 == 2) {
      if (consumeAction(4)) {
        resetAccel();
        setStateSimple(5);
      }
    } else if (var0 == 3) {
      screenGraphics.setColor(0);
      screenGraphics.setClip(0, 0, 128, 128);
      screenGraphics.fillRect(0, 0, 128, 128);
    } else if (var0 == 0) {
      initSlots();
      clearTable(6);
      splashPanel = loadSprite(61, 0, true, false);
      resetMenu(6);
      initSlot(splashPanel, 0, 23, 54, 0, 0, 3, false, false, -1, -1, 260);
    }

  }

  private static void drawHeader() {
    int var0 = 8;
    // frameCounter % 4 moves the header start left by 0, 5, 10 or 15 pixels. With cellCount 1 and
    // frame 6, the start is 42 and the width is 78.
    int var1 = frameCounter % 4;
    var0 += (cellCount + 1) * 22 - var1 * 5;
    setItemData(15, 2, var0, 1, 120 - var0, 5);
  }

  private static int findFirstItem(int var0, int var1) {
    int var2 = (flagBytes[1 + var0] & 255) >> 0;
    int var4 = (flagBytes[var0 + 1] & '\uff00') >> 8;
    short var3 = flagBytes[var0 + 3];
    // A low byte of 0 means no item. Types 1 and 3 return the record itself, and type 4 follows
    // frameSets into another 4-short record. Any other type yields -1.
    if (var2 == 0) return -1;
    else {
      var2 = -1;
      switch(var4) {
        case 1:
        case 3:
          var2 = var0;
          break;
        case 4:
          var2 = findFirstItem(frameSets[var3][var1] << 2, 0);
      }

      return var2;
    }
  }
}
