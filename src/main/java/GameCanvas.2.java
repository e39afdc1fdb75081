import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static Graphics screenGraphics;
   public static int gameState;
   public static int nextGameState;
   public static long frameStartTime;
   public static int[] dataTable;
   public static int[] indexTable;
   public static byte[] resourceBuffer;
   public static int loadProgress;
   public static byte[][][] animationData;
   public static byte[][][] collisionData;
   public static int[] paletteColors;
   public static FontRenderer[] layers = new FontRenderer[2];
   public static int keysPressed;
   public static int keysHeld;
   public static int keysReleased;
   public static int lastKeyCode;
   public static boolean needsRedraw;
   public static byte[] stateBytes;
   public static int cameraX2;
   public static int cameraY2;
   public static int clipWidthSave;
   public static int clipHeightSave;
   public static int fadeLevel;
   public static int backOffsetX = 0;
   public static Image tileBuffer;
   public static Graphics tileBufferGraphics;
   public static int tileBufferWidth;
   public static int tileBufferHeight;
   public static int cellCount;
   public static int cellHeight;
   public static FontRenderer activeSprite;
   public static byte[][] tileMap;
   public static int cursorX2;
   public static int cursorY2;
   public static int tileMapWidth;
   public static Graphics viewGraphics;
   public static int menuSelection;
   public static int menuScroll;
   public static int menuSize;
   public static FontRenderer cursorSprite;
   public static boolean hudLocked;
   public static int cameraX;
   public static int cameraY;
   public static int cameraTargetX;
   public static int cameraTargetY;
   public static int offsetY;
   public static int viewWidth;
   public static int viewHeight;
   public static int clipLeft;
   public static int clipTop;
   public static int clipRight;
   public static int clipBottom;
   public static int boundsBottom;
   public static int boundsLeft;
   public static int boundsTop;
   public static int bufferScrollX;
   public static int bufferScrollY;
   public static FontRenderer[] spriteBank;
   public static int inputMask;
   public static int cursorVelX;
   public static int cursorVelY;
   public static int cursorX;
   public static int cursorY;
   public static int cursorPrevX;
   public static int cursorPrevY;
   public static int cursorTargetX;
   public static int cursorTargetY;
   public static int cursorFlags;
   public static int savedCursorFlags;
   public static int cursorOffsetX;
   public static int cursorOffsetY;
   public static int cursorWidth;
   public static int cursorHeight;
   public static short[] hudSlots;
   public static int meterX;
   public static int meterY;
   public static short[][] tileAttributes;
   public static short[] unitStats;
   public static short[] colorTable;
   public static short[][] pathRects;
   public static byte progressFlags;
   public static int activeCount;
   public static short[] activeSlots = new short[32];
   public static FontRenderer[] slotSprites = new FontRenderer[32];
   public static byte[] slotPages = new byte[32];
   public static short[] slotX = new short[32];
   public static short[] slotY = new short[32];
   public static byte[] slotAnimations = new byte[32];
   public static byte[] slotFrames = new byte[32];
   public static byte[] slotFrameTimers = new byte[32];
   public static byte[] slotGroups = new byte[32];
   public static byte[] slotEndModes = new byte[32];
   public static short[] slotPrevX = new short[32];
   public static short[] slotPrevY = new short[32];
   public static short[] slotDx = new short[32];
   public static short[] slotDy = new short[32];
   public static short[] slotDxDelta = new short[32];
   public static short[] slotDyDelta = new short[32];
   public static byte[] slotNextAnimations = new byte[32];
   public static byte[] slotNextEndModes = new byte[32];
   public static short[] slotEndEvents = new short[32];
   public static short[] slotEffectA = new short[32];
   public static short[] slotEffectB = new short[32];
   // Bits: 0x04 held on last frame, 0x08 finished, 0x10 pending removal, 0x20 changed, 0x40 visible
   public static byte[] slotFlags = new byte[32];
   public static byte[] slotAlpha = new byte[32];
   public static int[] boundsScratch = new int[4];
   public static int[] actionQueue = new int[20];
   public static int actionCount;

   private static void setClipForRegion(Graphics graphics, int region) {
      if(region == 0) {
         graphics.setClip(0, 0, 128, 128);
      } else if(region == 1) {
         // In this region clipRight and clipBottom are passed as width and height. Region ids
         // outside 0–3 leave the clip unchanged.
         graphics.setClip(clipLeft, clipTop, clipRight, clipBottom);
      } else if(region == 2) {
         graphics.setClip(0, 15, 128, 96);
      } else if(region == 3) {
         graphics.setClip(meterX + 1, meterY + 1, 15, 65);
      }

   }

   private static int getSlotFrame(short slot) {
      return slot < 0?0:slotAnimations[slot];
   }

   private static FontRenderer getSlotSprite(short slot) {
      return slot < 0?null:slotSprites[slot];
   }

   private static boolean isSlotLooping(short slot) {
      if(slot < 0) {
         return false;
      } else {
         return (slotFlags[slot] & 64) != 0;
      }
   }

   private static void loadSpriteTiles(int spriteId, int tileSetId, int width, int height, int page) {
      int[] ids;
      (ids = new int[2])[0] = tileSetId;
      ids[1] = -1;
      cellCount = width;
      cellHeight = height;
      // If either id is -1 the tiles are released, which also zeroes the cell size just set.
      if(spriteId != -1 && tileSetId != -1) {
         setActiveSprite(spriteId, page);
         loadTileFrames(ids, 0, true);
         return;
      }

      releaseTiles();
   }

   private static void releaseTiles() {
      cursorX2 = 0;
      cursorY2 = 0;
      if(activeSprite != null) {
         activeSprite.clearImageCache();
         activeSprite = null;
      }

      tileMap = (byte[][])null;
      cellCount = 0;
      cellHeight = 0;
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

   private static int getUnitStat(int unit) {
      // Each unit takes 10 shorts, and the stat is the low byte of the first.
      return unitStats[unit * 10 + 0] & 255;
   }

   private static int getTileAttr(int tileId) {
      // The high byte picks the attribute table and the low byte the entry. Each entry is two
      // shorts wide.
      int table = tileId >> 8;
      int entry = tileId & 255;
      return tileAttributes[table][entry * 2 + 0] & 255;
   }

   private static int clampTileMask(int value, int mask) {
      // For mask 16 or 4 the value acts as a threshold. A stat of 20 checked against 16 becomes 16
      // and matches. A stat of 3 checked against 4 stays 3 and fails. For mask 64 only an exact 64
      // matches.
      if(mask == 64) {
         if(value == 64) {
            return 64;
         }
      } else if(mask == 16) {
         if(value >= 16) {
            return 16;
         }
      } else if(mask == 4 && value >= 4) {
         return 4;
      }

      return value;
   }

   // A condition packs its kind in the top byte, the expected value in the next byte and an id in the low 16 bits.
   private static boolean matchesCondition(int condition) {
      // The arithmetic shift sign-extends the kind, so kinds of 128 and above come out negative
      // and fall to the default case. In that case actual stays -1, which never equals an expected
      // value in 0..255.
      int kind = (condition & -16777216) >> 24;
      int expected = (condition & 16711680) >> 16;
      int id = (condition & '\uffff') >> 0;
      int actual = -1;
      switch(kind) {
      case 1:
         actual = clampTileMask(getUnitStat(id), expected);
         break;
      case 2:
         actual = getTileAttr(id);
         break;
      case 3:
         return (progressFlags & expected) == expected;
      default:
         break;
      }

      return actual == expected;
   }

   private static int packTileId(int kind, int value, int id) {
      return kind << 24 & -16777216 | value << 16 & 16711680 | id << 0 & '\uffff';
   }

   // Each rule lists its conditions followed by the event to apply when all of them hold.
   private static void applyEvents(int[][] rules, int trigger, int onlyRule) {
      int ruleCount = rules.length;
      // A trigger of -1 fires every rule whose conditions all hold.
      boolean triggered = trigger == -1;
      int first = 0;
      int last = ruleCount - 1;
      if(onlyRule >= 0) {
         first = onlyRule;
         last = onlyRule;
      }

      for(int rule = first; rule <= last; ++rule) {
         // The last element of each rule is the event, so a rule with one element has no
         // conditions.
         int conditionCount = rules[rule].length - 1;
         boolean allMatch = true;

         for(int index = 0; index < conditionCount; ++index) {
            if(!matchesCondition(rules[rule][index])) {
               allMatch = false;
               break;
            }

            // The mask 0xFF00FFFF compares only kind and id and ignores the expected byte. A
            // trigger therefore matches any condition on the same stat or tile, whatever value
            // that condition expects. The check runs only after the condition itself has matched.
            if((trigger & -16711681) == (rules[rule][index] & -16711681)) {
               triggered = true;
            }
         }

         if(allMatch && triggered) {
            applyEvent(rules[rule][conditionCount + 0]);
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
      cursorFlags = flags | cursorFlags & '\uf000';
   }

   private static void restoreCursorFlags() {
      if(savedCursorFlags != -1) {
         cursorFlags = savedCursorFlags | cursorFlags & '\uf000';
         savedCursorFlags = -1;
      }

   }

   private static void resetCursorFlags() {
      cursorFlags = colorTable[8];
      cursorOffsetX = 0;
      cursorOffsetY = 0;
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
         // updateSlotsByGroup. A slot marked done therefore disappears two updates later.
         if(finished) {
            slotFlags[slot] = (byte)(slotFlags[slot] | 16);
         }

         FontRenderer sprite;
         if((sprite = slotSprites[slot]) != null && !finished) {
            int steps = 1;
            while(steps > 0) {
               byte[] timers = slotFrameTimers;
               byte timer = (byte)(timers[slot] - 1);
               timers[slot] = timer;
               // A frame duration of 0 drives the timer to -1 on the next tick, so such frames
               // advance every tick.
               if(timer <= 0) {
                  int nextFrame = slotFrames[slot] + 1;
                  byte animation = slotAnimations[slot];
                  int frameCount = sprite.getPageWidth(animation);
                  slotFlags[slot] = (byte)(slotFlags[slot] | 32);
                  if(nextFrame >= frameCount) {
                     // Mode 1 chains once into the queued next animation; with none queued it
                     // finishes and fires the end event. Mode 2 loops and fires the end event on
                     // every wrap. Mode 3 holds the last frame and sets bit 0x04.
                     switch(slotEndModes[slot]) {
                     case 1:
                        if(slotNextAnimations[slot] != -1) {
                           byte next = slotAnimations[slot] = slotNextAnimations[slot];
                           slotEndModes[slot] = slotNextEndModes[slot];
                           slotNextAnimations[slot] = -1;
                           nextFrame = 0;
                           slotFrameTimers[slot] = (byte)sprite.getEntryAttr(next, 0);
                           break;
                        }

                        slotFlags[slot] = (byte)(slotFlags[slot] | 8);
                        addAction(slotEndEvents[slot]);
                        break;
                     case 2:
                        nextFrame = 0;
                        slotFrameTimers[slot] = (byte)sprite.getEntryAttr(animation, 0);
                        addAction(slotEndEvents[slot]);
                        break;
                     case 3:
                        nextFrame = frameCount - 1;
                        slotFrameTimers[slot] = (byte)sprite.getEntryAttr(animation, nextFrame);
                        slotFlags[slot] = (byte)(slotFlags[slot] | 4);
                        addAction(slotEndEvents[slot]);
                        break;
                     default:
                        break;
                     }

                     slotFrames[slot] = (byte)nextFrame;
                  } else {
                     byte frameFlags;
                     // Byte 4 of each five-byte glyph entry carries frame flags. Bit 0x10 queues
                     // effect A and bit 0x20 queues effect B. Only frames reached by a normal
                     // advance are checked, not frame 0 after a wrap.
                     if(((frameFlags = sprite.glyphEntries[(sprite.pageFirstEntry[animation] + nextFrame) * 5 + 4]) & 16) != 0) {
                        addAction(slotEffectA[slot]);
                     }

                     if((frameFlags & 32) != 0) {
                        addAction(slotEffectB[slot]);
                     }

                     slotFrames[slot] = (byte)nextFrame;
                     slotFrameTimers[slot] = (byte)sprite.getEntryAttr(animation, nextFrame);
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
         if(group == -1 || group == slotGroups[slot]) {
            updateSlotAnimation(slot);
         }
      }

   }

   private static void updateAllSlots() {
      updateSlotsByGroup(-1);
   }

   private static void setSlotAlpha(short slot, int region) {
      if(slot < 0) {
         return;
      } else {
         slotAlpha[slot] = (byte)region;
      }
   }

   private static void layoutGroupSprites(int group, boolean applyClip) {
      for(int index = 0; index < activeCount; ++index) {
         short slot;
         if(slotGroups[slot = activeSlots[index]] == group) {
            FontRenderer sprite;
            if((sprite = slotSprites[slot]) == null || (slotFlags[slot] & 8) != 0 || (slotFlags[slot] & 64) == 0) {
               slotDx[slot] = 0;
               slotDy[slot] = 0;
               slotDxDelta[slot] = 0;
               slotDyDelta[slot] = 0;
               slotDyDelta[slot] = 0;
               continue;
            }

            byte page = slotPages[slot];
            // The sprite's page is switched only for this draw and restored afterwards.
            int previousPage = sprite.currentPage;
            sprite.currentPage = page;
            if(applyClip) {
               setClipForRegion(screenGraphics, slotAlpha[slot]);
            }

            sprite.drawPageEntry(screenGraphics, slotAnimations[slot], slotFrames[slot], slotX[slot], slotY[slot], 0, 0, 0);
            if(page != previousPage) {
               sprite.currentPage = previousPage;
            }

            slotPrevX[slot] = slotX[slot];
            slotPrevY[slot] = slotY[slot];
            sprite.computeGlyphRect(boundsScratch, slotAnimations[slot], slotFrames[slot], 0, 0, 0, 0, 0);
            // computeGlyphRect fills left, top, right and bottom. These are shifted right by 8 to
            // get pixels, so 0x0A00 becomes 10.
            slotDx[slot] = (short)(slotX[slot] + (boundsScratch[0] >> 8));
            slotDy[slot] = (short)(slotY[slot] + (boundsScratch[1] >> 8));
            slotDxDelta[slot] = (short)(boundsScratch[2] - boundsScratch[0] >> 8);
            slotDyDelta[slot] = (short)(boundsScratch[3] - boundsScratch[1] >> 8);
         }
      }

   }

   private static void drawSlotGroup(int group) {
      layoutGroupSprites(group, true);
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

   private static void hideSlotsWithSprite(FontRenderer sprite, int animation) {
      for(int index = 0; index < activeCount; ++index) {
         short slot = activeSlots[index];
         // An animation of -1 matches every animation of the sprite.
         if(slotSprites[slot] == sprite && (slotAnimations[slot] == animation || animation == -1)) {
            slotFlags[slot] = (byte)(slotFlags[slot] | 8);
         }
      }

   }

   private static void initSlot(short slot, FontRenderer sprite, int page, int x, int y, int animation, int group, int endMode, boolean mirrorX, boolean mirrorY, int nextAnimation, int nextEndMode, int endEvent) {
      if(slot < 0) {
         return;
      } else {
         // The sprite must be stored before setSlotFrame so that the first frame's duration is
         // read from it. The mirror and visible bits are ORed in, so bits left over from an
         // earlier use persist.
         slotSprites[slot] = sprite;
         slotPages[slot] = (byte)page;
         slotX[slot] = (short)x;
         slotY[slot] = (short)y;
         setSlotFrame(slot, animation, 0);
         slotGroups[slot] = (byte)group;
         slotEndModes[slot] = (byte)endMode;
         slotFlags[slot] |= mirrorX?1:0;
         slotFlags[slot] |= mirrorY?2:0;
         slotFlags[slot] |= 64;
         slotNextAnimations[slot] = (byte)nextAnimation;
         slotNextEndModes[slot] = (byte)nextEndMode;
         slotEndEvents[slot] = (short)endEvent;
         setSlotAlpha(slot, 0);
      }
   }

   private static void setSlotVisible(short slot, boolean visible) {
      if(slot < 0) {
         return;
      } else {
         if(visible) {
            slotFlags[slot] = (byte)(slotFlags[slot] | 64);
         } else {
            slotFlags[slot] = (byte)(slotFlags[slot] & -65);
         }

         slotFlags[slot] = (byte)(slotFlags[slot] | 32);
      }
   }

   private static void setSlotFrame(short slot, int animation, int frame) {
      if(slot < 0) {
         return;
      } else {
         slotAnimations[slot] = (byte)animation;
         slotFrames[slot] = (byte)frame;
         slotFrameTimers[slot] = 0;
         if(slotSprites[slot] != null) {
            slotFrameTimers[slot] = (byte)slotSprites[slot].getEntryAttr(animation, frame);
         }

         slotFlags[slot] = (byte)(slotFlags[slot] | 32);
      }
   }

   private static void markSlotDone(short slot) {
      if(slot < 0) {
         return;
      } else {
         slotFlags[slot] = (byte)(slotFlags[slot] | 8);
      }
   }

   private static void clearSlotLocked(short slot) {
      if(slot >= 0) {
         slotFlags[slot] = (byte)(slotFlags[slot] & -5);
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

   private static void addAction(int action) {
      pushAction(action);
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

   private static void setActiveSprite(int spriteId, int page) {
      activeSprite = loadSprite(spriteId, page, true, false);
      activeSprite.currentPage = page;
   }

   private static void loadTileFrames(int[] ids, int start, boolean allocate) {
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
            cursorX2 = (stream = openResource(ids[index])).readByte();
            cursorY2 = stream.readByte();
            stream.readInt();
            chunks[index] = null;
            chunks[index] = new byte[cursorX2 * cursorY2];
            stream.readFully(chunks[index]);
            stream.close();
            tileMapWidth += cursorX2;
         }
      } catch (Exception e) {
         ;
      }

      if(allocate) {
         // The map height comes from the last chunk read, and all chunks are expected to share it.
         // destX also assumes equal chunk widths.
         tileMap = new byte[cursorY2][tileMapWidth];
      } else {
         tileMapWidth = savedWidth;
      }

      int destX = start * cursorX2;

      for(int index = start; index < end; ++index) {
         int srcOffset = 0;

         for(int row = 0; row < cursorY2; ++row) {
            System.arraycopy(chunks[index], srcOffset, tileMap[row], destX, cursorX2);
            srcOffset += cursorX2;
         }

         destX += cursorX2;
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
         // colorTable[0].
         activeSprite.drawCachedGlyph(graphics, tile & 63, x, y, (tile & 192) >> 6);
         return;
      }

      graphics.setColor(colorTable[0]);
      graphics.fillRect(x, y, cellCount, cellHeight);
   }

   private static void drawTileColumns(int firstColumn, int unused) {
      int endColumn = firstColumn + tileBufferWidth / cellCount - 1;
      int rows = boundsBottom / cellCount;
      int x = 0;
      if(cameraX + bufferScrollX >= boundsTop - (viewWidth >> 1)) {
         // Near the right bound the columns are shifted left so the last drawn column meets the
         // view's right edge.
         x = 0 - (tileBufferWidth - viewWidth - cellCount);
      }

      for(int column = firstColumn; column < endColumn; ++column) {
         int y = 0;

         for(int row = 0; row < rows; ++row) {
            drawTileCell(tileMap[row][column], x, y);
            y += cellHeight;
         }

         x += cellCount;
      }

   }

   private static void blitTileBuffer(int x, int y, int width, int height) {
      int imageY = (viewHeight >> 1) - (cameraY + bufferScrollY) + offsetY;
      int imageX = bufferScrollX;
      // The clip's top is kept within the view, from clipTop to clipTop + viewHeight - height.
      // Anchor 20 is TOP | LEFT.
      int clipY = clamp(y, clipTop, clipTop + viewHeight - height);
      viewGraphics.setClip(x, clipY, width, height);
      viewGraphics.drawImage(tileBuffer, imageX, imageY, 20);
   }

   private static void snapCamera(int x, int y) {
      setCameraTarget(x, y);
      cameraX = cameraTargetX;
      cameraY = cameraTargetY;
   }

   private static void setCameraTarget(int x, int y) {
      // The camera position is the view centre, kept half a view inside the bounds. boundsTop is
      // the right-hand limit set by setBounds.
      cameraTargetX = clamp(x, boundsLeft + (viewWidth >> 1), boundsTop - (viewWidth >> 1));
      cameraTargetY = clamp(y, viewHeight >> 1, boundsBottom - (viewHeight >> 1));
   }

   // Moves the camera a twelfth of the remaining distance, at least one pixel per call.
   private static void updateCamera() {
      if(cameraX != cameraTargetX) {
         int distance;
         // Java division truncates toward zero, and any remainder adds one more step in the
         // direction of travel. A distance of 30 gives 2 + 1 = 3. A distance of -30 gives -3. A
         // distance of 24 gives exactly 2. The step never exceeds the distance, so the camera
         // never overshoots.
         int step = (distance = cameraTargetX - cameraX) / 12;
         if(distance % 12 != 0) {
            step = distance < 0?step - 1:step + 1;
         }

         cameraX += step;
      }

      if(cameraY != cameraTargetY) {
         int distance;
         int step = (distance = cameraTargetY - cameraY) / 12;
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
      inputMask |= 2;
      redrawBackground();
   }

   private static void setGoalFromPath(int pathEntry) {
      // The high 16 bits select a rect list and the low 16 bits an offset into it. Entries
      // offset+2..+5 are x, y, width and height, and the goal is the centre. For example, x 10 and
      // width 20 give 20.
      cursorTargetX = pathRects[pathEntry >> 16][(pathEntry & '\uffff') + 2] + (pathRects[pathEntry >> 16][(pathEntry & '\uffff') + 4] >> 1);
      cursorTargetY = pathRects[pathEntry >> 16][(pathEntry & '\uffff') + 3] + (pathRects[pathEntry >> 16][(pathEntry & '\uffff') + 5] >> 1);
   }

   private static void placeCursor(int x, int y) {
      moveCursorTo(x, y);
      // The camera aligns to the clamped cursor. Size is zeroed only afterwards, so the clamp used
      // the previous cursorWidth and cursorHeight.
      alignCameraToGrid(cursorX, cursorY);
      cursorVelX = 0;
      cursorVelY = 0;
      cursorOffsetX = 0;
      cursorOffsetY = 0;
      cursorWidth = 0;
      cursorHeight = 0;
   }

   private static void setCursorTarget(int x, int y) {
      cursorTargetX = clamp(x, boundsLeft + (cursorWidth >> 1), boundsTop - (cursorWidth >> 1));
      cursorTargetY = clamp(y, offsetY - 15, offsetY - 15 + viewHeight - cursorHeight + 9);
   }

   private static void moveCursorTo(int x, int y) {
      setCursorTarget(x, y);
      cursorPrevX = cursorX;
      cursorPrevY = cursorY;
      cursorX = cursorTargetX;
      cursorY = cursorTargetY;
   }

   private static boolean isAtGoal() {
      return cursorX == cursorTargetX && cursorY == cursorTargetY && cursorVelX == 0 && cursorVelY == 0;
   }

   private static void setBounds(int left, int right) {
      boundsLeft = left;
      boundsTop = right;
   }

   private static void beginLockedFrame() {
      if(!hudLocked) {
         for(int index = 0; index < hudSlots.length; ++index) {
            setSlotVisible(hudSlots[index], false);
         }

         cursorFlags |= 4096;
      }

   }

   private static void endLockedFrame() {
      if(!hudLocked) {
         // Only hudSlots 0 and 1 are shown again, so hudSlots needs at least two entries. A true
         // hudLocked skips both the begin and the end step.
         for(int index = 0; index <= 1; ++index) {
            refreshScreen();
            setSlotVisible(hudSlots[index], true);
         }

         cursorFlags &= -4097;
      }

   }
}
