package game;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public long lastTime;
    public static boolean paused = false;
    public StringBuffer textBuffer = null;
    public Graphics offGraphics;       // off-screen buffer
    public Graphics screenGraphics;    // screen
    public int mode = 0;
    public int soundLevel = 1;
    public byte subState = 0;
    public byte currentLevel;
    public byte[] levelData;
    public static int textWidth;
    public int[] counters;
    public int keysHeld;
    public int keysPressed;
    public int tickCount;
    public int[] indexTable;
    public int step;
    public byte[] stateFlags;
    public TiledLayer tiledLayer;
    public Image backgroundImage;
    public StringBuffer lineBuffer = null;
    public StringBuffer nameBuffer = null;
    public int recordIndex = 0;
    public boolean redraw = true;
    public boolean loaded = false;
    public int dataLength;
    public byte[] stats;
    public int frameCount;
    public int[] bodyFrames;
    public int[] headFrames;
    public int[] armFrames;
    public int[] legFrames;
    public int[] extraFrames;
    public int[] offsets;
    public short[] mapData;
    public short[] mapFlags;
    public byte[] itemFlags;
    public int[] records;
    public boolean active;
    // sprite bank -> slot it is loaded into, or -1
    public byte[] bankSlots;
    // per slot: 6 shorts per frame (src x, src y, width | mirror bit, height, anchor x, anchor y)
    public short[][] slotFrames;
    public Image[] slotImages;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int bankLoadIndex = 0;
    public byte language;
    // text bank -> slot it is loaded into, or -1
    public byte[] textSlots;
    public StringBuffer[][] textBanks;
    public int textLoadIndex = 0;
    public int[][] textLists;
    public byte menuId = 1;
    public byte previousMenuId;
    public byte menuPhase = 0;
    public byte menuBuildState = 0;
    public byte vibrateOption = 0;
    public int menuAnim = 0;
    public int menuResult = 0;
    public int menuCursor = 1;
    public int menuTop = 0;
    public int menuItemCount = 0;
    public int[] itemPositions;
    public int[] itemDrawPositions;
    public Image[] itemImages;
    public int[] itemSizes;
    public int[] menuCursors;
    public int selectableMask = 0;
    public int[] itemBrightness;
    public int scrollOffset;
    public int scrollTarget;
    public boolean showScrollArrows;
    public int menuFlags = 0;
    public byte musicOption = 0;
    public int settingsState = -1;
    public int cursorFrame;

    public int getProgressPercent() {
        int total = records[recordIndex * 7 + 0] + records[recordIndex * 7 + 1];
        return (stats[1] + stats[4] + stats[3]) * 100 / total - stats[4] * (100 / total);
    }

    public int getSpriteBankCount() {
        return 24;
    }

    // Reloads one sprite bank per call; returns true once all banks are done
    public boolean loadNextSpriteBank() {
        if (bankSlots[bankLoadIndex] >= 0) {
            loadSpriteBank(bankLoadIndex, bankSlots[bankLoadIndex]);
        }
        bankLoadIndex++;
        return bankLoadIndex == 24;
    }

    public void clearSpriteBanks() {
        for (int index = 0; index < 24; index++) {
            slotImages[index] = null;
            slotFrames[index] = null;
            bankSlots[index] = -1;
        }
        System.gc();
    }

    public void unloadSpriteBank(int bank) {
        byte slot = bankSlots[bank];
        if (slot >= 0) {
            slotImages[slot] = null;
            slotFrames[slot] = null;
            bankSlots[bank] = -1;
            System.gc();
        }
    }

    public int requireSpriteBank(int bank) {
        if (bankSlots[bank] > 0) {
            return bankSlots[bank];
        }
        for (int slot = 1; slot < 24; slot++) {
            if (slotImages[slot] == null) {
                return loadSpriteBank(bank, slot);
            }
        }
        return loadSpriteBank(bank, 0);
    }

    public int loadSpriteBank(int bank, int slot) {
        for (int other = 0; other < 24; other++) {
            if (bankSlots[other] == slot) {
                bankSlots[other] = -1;
            }
        }
        slotImages[slot] = null;
        slotFrames[slot] = null;
        System.gc();
        try {
            InputStream in = getClass().getResourceAsStream("D0");
            in.skip(372L);
            int firstFrame = 0;
            for (int index = 0; index < bank; index++) {
                firstFrame += in.read() | in.read() << 8;
            }
            int count = in.read() | in.read() << 8;
            for (int index = 0; index < (24 - bank - 1) * 2; index++) {
                in.read();
            }
            in.skip(firstFrame * 12);
            slotFrames[slot] = new short[count * 6];
            readShorts(in, slotFrames[slot], 0, count * 6);
            in.close();
            slotImages[slot] = Image.createImage(new StringBuffer().append("/Z/BS").append(bank).append(".png").toString());
        } catch (IOException e) {}
        bankSlots[bank] = (byte) slot;
        return slot;
    }

    // Frame ids hold the bank in the high 16 bits and the frame index in the low 16 bits
    public int getFrameAnchorX(int frameId) {
        int bank = frameId >> 16;
        int frame = frameId & 0xffff;
        int slot = bankSlots[bank];
        if (slot < 0) {
            slot = loadSpriteBank(bank, 0);
        }
        return slotFrames[slot][frame * 6 + 4];
    }

    public int getFrameAnchorY(int frameId) {
        int bank = frameId >> 16;
        int frame = frameId & 0xffff;
        int slot = bankSlots[bank];
        if (slot < 0) {
            slot = loadSpriteBank(bank, 0);
        }
        return slotFrames[slot][frame * 6 + 5];
    }

    public int getFrameWidth(int frameId) {
        int bank = frameId >> 16;
        int frame = frameId & 0xffff;
        int slot = bankSlots[bank];
        if (slot < 0) {
            slot = loadSpriteBank(bank, 0);
        }
        return slotFrames[slot][frame * 6 + 2] & 0x7fff;
    }

    public int getFrameHeight(int frameId) {
        int bank = frameId >> 16;
        int frame = frameId & 0xffff;
        int slot = bankSlots[bank];
        if (slot < 0) {
            slot = loadSpriteBank(bank, 0);
        }
        return slotFrames[slot][frame * 6 + 3] & 0x7fff;
    }

    public void setViewport(int viewX, int viewY, int viewWidth, int viewHeight) {
        this.viewX = viewX;
        this.viewY = viewY;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    // Draws a cropped part of a frame by temporarily adjusting its source rectangle
    public void drawFramePart(int x, int y, int frameId, Graphics graphics, Graphics graphics2, int cropLeft, int cropTop, int maxWidth, int maxHeight) {
        if (maxWidth < 0) {
            return;
        }
        if (maxHeight < 0) {
            return;
        }
        int bank = frameId >> 16;
        int frame = frameId & 0xffff;
        int slot = bankSlots[bank];
        if (slot < 0) {
            slot = loadSpriteBank(bank, 0);
        }
        if (cropLeft < 0) {
            cropLeft = 0;
        }
        if (cropTop < 0) {
            cropTop = 0;
        }
        short[] data = slotFrames[slot];
        int base = frame * 6;
        short savedWidth = data[base + 2];
        short savedHeight = data[base + 3];
        data[base + 0] += cropLeft;
        data[base + 1] += cropTop;
        data[base + 2] = (short) (data[base + 2] & 0x8000 | (data[base + 2] & 0x7fff) - cropLeft);
        data[base + 3] = (short) (data[base + 3] & 0x8000 | (data[base + 3] & 0x7fff) - cropTop);
        if ((data[base + 2] & 0x7fff) > maxWidth) {
            data[base + 2] = (short) (data[base + 2] & 0x8000 | maxWidth);
        }
        if ((data[base + 3] & 0x7fff) > maxHeight) {
            data[base + 3] = (short) (data[base + 3] & 0x8000 | maxHeight);
        }
        drawFrame(x, y, frameId, graphics, graphics2);
        data[base + 0] -= cropLeft;
        data[base + 1] -= cropTop;
        data[base + 2] = savedWidth;
        data[base + 3] = savedHeight;
    }

    // Draws a frame at its anchor, clipped to the viewport
    public void drawFrame(int x, int y, int frameId, Graphics graphics, Graphics graphics2) {
        int bank = frameId >> 16;
        int frame = frameId & 0xffff;
        int slot = bankSlots[bank];
        if (slot < 0) {
            slot = loadSpriteBank(bank, 0);
        }
        short[] data = slotFrames[slot];
        int base = frame * 6;
        int transform = 0;
        if ((data[base + 2] & 0x8000) != 0) {
            transform = 2;
        }
        int originX = x - data[base + 4];
        int originY = y - data[base + 5];
        int drawX = originX;
        int drawY = originY;
        int width = data[base + 2] & 0x7fff;
        int height = data[base + 3] & 0x7fff;
        if (drawX + width > viewX + viewWidth) {
            width = viewX + viewWidth - drawX;
        }
        if (drawY + height > viewY + viewHeight) {
            height = viewY + viewHeight - drawY;
        }
        if (drawX < viewX) {
            width -= viewX - drawX;
            drawX = viewX;
        }
        if (drawY < viewY) {
            height -= viewY - drawY;
            drawY = viewY;
        }
        if (width > 0 && height > 0) {
            if (transform != 0) {
                graphics.drawRegion(slotImages[slot], data[base + 0] + ((data[base + 2] & 0x7fff) - drawX + originX) - width,
                        data[base + 1] + drawY - originY, width, height, transform, drawX, drawY, 0);
            } else {
                graphics.drawRegion(slotImages[slot], data[base + 0] + drawX - originX, data[base + 1] + drawY - originY, width, height, transform, drawX, drawY, 0);
            }
        }
    }

    public int getTextBankCount() {
        return 11;
    }

    // Reloads one text bank per call; returns true once all banks are done
    public boolean loadNextTextBank() {
        if (textSlots[textLoadIndex] != -1) {
            loadTextBank(textLoadIndex, textSlots[textLoadIndex]);
        }
        if (textLoadIndex == 0 && textSlots[0] == -2) {
            loadCommonText();
        }
        textLoadIndex++;
        return textLoadIndex == 11;
    }

    public void clearTextBanks() {
        if (textBanks == null) {
            return;
        }
        for (int slot = 0; slot < 11; slot++) {
            if (textBanks[slot] != null) {
                for (int entry = 0; entry < textBanks[slot].length; entry++) {
                    textBanks[slot][entry] = null;
                }
                textBanks[slot] = null;
            }
        }
        textBanks = null;
        System.gc();
    }

    public void reloadTextBanks() {
        for (int bank = 0; bank < 11; bank++) {
            if (textSlots[bank] != -1) {
                loadTextBank(bank, textSlots[bank]);
            }
        }
        if (textSlots[0] == -2) {
            loadCommonText();
        }
    }

    public void unloadTextBank(int bank) {
        byte slot = textSlots[bank];
        if (slot != -1) {
            for (int entry = 0; entry < textBanks[slot].length; entry++) {
                textBanks[slot][entry] = null;
            }
            textBanks[slot] = null;
            textSlots[bank] = -1;
        }
        System.gc();
    }

    public int loadCommonText() {
        loadTextBank(-2, 0);
        return 5;
    }

    // Text ids hold the bank in the high 16 bits and the entry in the low 16 bits
    public StringBuffer getText(int textId) {
        int bank = textId >> 16;
        int slot = textSlots[bank];
        if (slot < 0) {
            slot = loadTextBank(bank, 0);
        }
        return textBanks[slot][textId & 0xffff];
    }

    public int requireTextBank(int bank) {
        if (textSlots[bank] > 0) {
            return textSlots[bank];
        }
        for (int slot = 1; slot < 11; slot++) {
            if (textBanks == null || textBanks[slot] == null) {
                return loadTextBank(bank, slot);
            }
        }
        return loadTextBank(bank, 0);
    }

    // Loads the strings of a text bank in the current language; bank -2 is the common text
    public int loadTextBank(int bank, int slot) {
        if (textBanks == null) {
            textBanks = new StringBuffer[11][];
        }
        for (int other = 0; other < 11; other++) {
            if (textSlots[other] == slot) {
                textSlots[other] = -1;
            }
        }
        if (textBanks[slot] != null) {
            for (int entry = 0; entry < textBanks[slot].length; entry++) {
                textBanks[slot][entry] = null;
            }
            textBanks[slot] = null;
            System.gc();
        }
        try {
            int offset = 0;
            int file = 0;
            int count = 5;
            InputStream in = getClass().getResourceAsStream("D5");
            in.skip(2057L);
            if (bank != -2) {
                in.read();
                for (int index = 0; index <= bank; index++) {
                    count = in.read();
                    int lang;
                    for (lang = 0; lang <= language; lang++) {
                        file = in.read();
                        offset = in.read() | in.read() << 8;
                    }
                    for (; lang < 5; lang++) {
                        in.read();
                        in.read();
                        in.read();
                    }
                }
            } else {
                file = in.read();
            }
            in.close();
            InputStream textIn = getClass()
                    .getResourceAsStream(new StringBuffer().append("D").append(Integer.toString(file)).toString());
            textIn.skip(offset);
            textBanks[slot] = new StringBuffer[count];
            for (int entry = 0; entry < count; entry++) {
                textBanks[slot][entry] = new StringBuffer();
                for (int read = textIn.read(); read != 0; read = textIn.read()) {
                    textBanks[slot][entry].append((char) read);
                }
            }
            textIn.close();
        } catch (IOException e) {}
        if (bank >= 0) {
            textSlots[bank] = (byte) slot;
        }
        return slot;
    }

    public int[] getTextList(int list) {
        if (textLists == null) {
            textLists = new int[13][];
            try {
                InputStream in = getClass().getResourceAsStream("D5");
                in.skip(2234L);
                for (int listIndex = 0; listIndex < 13; listIndex++) {
                    int count = in.read() | in.read() << 8;
                    textLists[listIndex] = new int[count];
                    for (int entry = 0; entry < count; entry++) {
                        int packed = in.read() | in.read() << 8;
                        textLists[listIndex][entry] = (packed & 0xfc00) << 6 | packed & 0x3ff;
                    }
                }
                in.close();
            } catch (IOException e) {}
        }
        return textLists[list];
    }

    public void saveSettings() {
        byte[] data = new byte[8];
        data[5] = (byte) soundLevel;
        data[6] = vibrateOption;
        data[7] = musicOption;
        putInt(8, data, 0);
        if (writeRecord("S0", 0, 8, data) != 8) {
            putInt(0, data, 0);
            writeRecord("S0", 0, 4, data);
        }
    }

    public void loadSettings() {
        if (settingsState == 1) {
            return;
        }
        settingsState = 1;
        byte[] data = readRecord("S0", 0);
        if (data != null && getInt(data, 0) == 8) {
            soundLevel = data[5];
            vibrateOption = data[6];
            musicOption = data[7];
        } else {
            soundLevel = 1;
            musicOption = 1;
        }
    }

    public void clearMenuItems() {
        for (int item = 0; item < 15; item++) {
            itemImages[item] = null;
        }
        System.gc();
    }

    public void drawMenuItemText(int textId, Graphics graphics, int item, int y, int wrapWidth, int color) {
        drawText(getText(textId), graphics, itemImages[item].getWidth() >> 1, y + 1, 17, 0, 0, 0, 15, wrapWidth, 0, color, 0, -1);
    }

    // Renders a framed menu item image and returns its height
    public int createMenuItem(Graphics graphics, int textId, int index, int y, int style, int wrapWidth, int areaWidth) {
        int height = drawText(getText(textId), null, 66, 0, 17, 0, 0, 0, 15, wrapWidth, 0, -1, 0, 0) + 1;
        int textHeight = height;
        height += 4;
        int textY = height - textHeight >> 1;
        int width = textWidth + 6 + 7 >> 3 << 3;
        if (width < 66) {
            width = 66;
        }
        int offset = index << 1;
        itemPositions[offset] = 132 - width >> 1;
        itemPositions[offset + 1] = y;
        int item = offset >> 1;
        itemImages[item] = Image.createImage(width, height);
        Graphics itemGraphics = itemImages[item].getGraphics();
        itemGraphics.setColor(0);
        itemGraphics.fillRect(1, 1, itemImages[item].getWidth() - 2, itemImages[item].getHeight() - 2);
        itemGraphics.setColor(16777215);
        itemGraphics.drawRect(0, 0, itemImages[item].getWidth(), itemImages[item].getHeight());
        drawMenuItemText(textId, itemGraphics, item, textY, wrapWidth, 16777215);
        itemBrightness[item] = 31;
        int sizeOffset = item << 1;
        itemSizes[sizeOffset] = width;
        itemSizes[sizeOffset + 1] = height;
        return height;
    }

    public void drawMenuItem(int item) {
        int offset = item << 1;
        int clipX = offGraphics.getClipX();
        int clipY = offGraphics.getClipY();
        int clipWidth = offGraphics.getClipWidth();
        int clipHeight = offGraphics.getClipHeight();
        int x = itemPositions[offset];
        int y = itemPositions[offset + 1];
        int width = itemImages[item].getWidth();
        int height = itemImages[item].getHeight();
        int halfHeight = height >> 1;
        if (menuPhase == 0) {
            halfHeight = halfHeight * menuAnim / 1;
        } else if (menuPhase == 2) {
            halfHeight = halfHeight * (1 - menuAnim) / 1;
        }
        int top = y + (height >> 1) - halfHeight;
        int openHeight = halfHeight << 1;
        int boxY = top + scrollOffset;
        offGraphics.clipRect(x, boxY, width, openHeight);
        if ((menuFlags & 8) == 0 && menuPhase == 2 && menuAnim == 0 && item == menuCursor && menuResult != -1) {
            offGraphics.setColor(-1);
            offGraphics.fillRect(x, y, width, height);
        } else if (y + scrollOffset < 157 && menuPhase == 1) {
            offGraphics.drawImage(itemImages[item], x, y + scrollOffset, 0);
        }
        if (menuPhase == 1) {
            if (y + scrollOffset + itemImages[item].getHeight() > 157) {
                showScrollArrows = true;
            }
        } else {
            showScrollArrows = false;
        }
        itemDrawPositions[offset] = x;
        itemDrawPositions[offset + 1] = y;
        if (item == menuCursor) {
            itemBrightness[item] = 255;
        } else {
            itemBrightness[item] -= 30;
        }
        if (itemBrightness[item] < 31) {
            itemBrightness[item] = 31;
        }
        int color = ((0xff00 | itemBrightness[item]) << 8 | itemBrightness[item]) << 8 | itemBrightness[item];
        offGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        offGraphics.setColor(color);
        offGraphics.drawRect(x, boxY, width - 1, openHeight - 1);
        if ((menuFlags & 8) == 0 && item == menuCursor) {
            int cursorY = y + ((height >> 1) + scrollOffset);
            int cursorFrameId = 1376256;
            if (menuId == 18 || previousMenuId == 18) {
                cursorFrameId = 852004;
            }
            if (menuPhase == 1) {
                drawFrame(x, cursorY, cursorFrameId + (cursorFrame >> 1), offGraphics, screenGraphics);
            }
            cursorFrame++;
            if (cursorFrame >= 8) {
                cursorFrame = 0;
            }
        }
    }

    // Builds the menu one item per call, then draws and handles input.
    // Returns 128 while busy, the cursor | 0x80 while browsing, the chosen item, or -1 on cancel.
    public int updateMenu(Graphics graphics, int[] textIds, int first, int count, int style) {
        if (menuBuildState == 0) {
            if (menuAnim == 0) {
                for (int item = 0; item < 15; item++) {
                    itemImages[item] = null;
                }
                menuItemCount = 0;
                selectableMask = 0;
                showScrollArrows = false;
                System.gc();
                if ((menuFlags & 1) != 0) {
                    menuTop = 49;
                } else {
                    menuTop = 6;
                }
            }
            int y = menuTop + 6;
            if (menuItemCount != 0) {
                y = itemPositions[1 + (menuItemCount - 1 << 1)] + itemSizes[1 + (menuItemCount - 1 << 1)] + 8;
            }
            if (textIds[menuItemCount + first] >= 0) {
                selectableMask |= 1 << menuItemCount;
            }
            createMenuItem(graphics, textIds[menuItemCount + first], menuItemCount, y, style, 122, 132);
            menuItemCount++;
            if (menuItemCount != count) {
                return 128;
            }
            menuBuildState = 1;
            if ((menuFlags & 0x10) != 0) {
                selectableMask &= ~1;
                if (menuCursors[menuId] == 0) {
                    menuCursors[menuId] = 1;
                }
            }
            if ((menuFlags & 0x20) != 0) {
                int bottom = 152;
                int last = 1 + (menuItemCount - 1 << 1);
                if (itemPositions[last] + itemSizes[last] < bottom) {
                    int item = 0;
                    if ((menuFlags & 0x10) != 0) {
                        item++;
                    }
                    int space = bottom - (itemPositions[last] + itemSizes[last]);
                    for (; item < menuItemCount; item++) {
                        itemPositions[1 + (item << 1)] += space >> 1;
                    }
                }
            }
            menuAnim = 0;
            menuCursor = menuCursors[menuId];
            scrollOffset = 0;
            scrollTarget = 0;
        }
        if (menuPhase == 1) {
            if ((menuFlags & 0x40) == 0) {
                scrollTarget = 0;
                int cursorOffset = (menuCursor << 1) + 1;
                if (itemPositions[cursorOffset] + itemSizes[cursorOffset] > 152) {
                    scrollTarget = 152 - (itemPositions[cursorOffset] + itemSizes[cursorOffset]);
                }
            }
            int diff = scrollOffset - scrollTarget;
            if (diff != 0) {
                scrollOffset -= diff >> 1;
            }
        }
        for (int item = 0; item < menuItemCount; item++) {
            drawMenuItem(item);
        }
        if (showScrollArrows) {
            int arrowFrame = 1376260;
            if (menuId == 18) {
                arrowFrame = 852002;
            }
            int arrowX = 114;
            if (menuItemCount == 1) {
                arrowX = itemPositions[0] + itemSizes[0] - 12;
            }
            drawFrame(arrowX, menuTop + 5 + 5, arrowFrame, graphics, screenGraphics);
            drawFrame(arrowX, 147, arrowFrame + 1, graphics, screenGraphics);
        }
        if ((menuFlags & 0x40) == 0) {
            int direction = 0;
            if ((keysPressed & 0x80) != 0) {
                return -1;
            }
            if ((keysPressed & 8) != 0) {
                direction++;
            } else if ((keysPressed & 4) != 0) {
                direction--;
            } else if ((keysPressed & 0x10) != 0) {
                return menuCursor;
            }
            // Move the cursor, skipping items that are not selectable
            for (int tries = 0; tries < count; tries++) {
                menuCursor += direction;
                if (menuCursor < 0) {
                    menuCursor = count - 1;
                } else if (menuCursor == count) {
                    menuCursor = 0;
                }
                if ((selectableMask & 1 << menuCursor) != 0) {
                    break;
                }
            }
            return menuCursor | 0x80;
        }
        if ((keysPressed & 4) != 0) {
            scrollTarget += 8;
        } else if ((keysPressed & 8) != 0) {
            scrollTarget -= 8;
        } else if ((keysHeld & 4) != 0) {
            scrollTarget += 2;
        } else if ((keysHeld & 8) != 0) {
            scrollTarget -= 2;
        } else if ((keysPressed & 0x90) != 0) {
            return -1;
        }
        if (itemSizes[1] > 157 - menuTop - 5) {
            if (scrollTarget + itemPositions[1] + itemSizes[1] + 5 < 157) {
                scrollTarget = 152 - itemPositions[1] - itemSizes[1];
            }
            if (scrollTarget > 0) {
                scrollTarget = 0;
            }
        } else {
            scrollTarget = 0;
        }
        return 128;
    }

    // Draws the five layered frames of a character pose
    public void drawCharacter(int x, int y, int pose, int frame, int variant) {
        int base = (pose << 1) + variant * 14;
        int frameIndex = frame % bodyFrames[base + 1];
        frameIndex += 24;
        drawFrame(x, y, bodyFrames[base] + frameIndex, offGraphics, screenGraphics);
        drawFrame(x, y, headFrames[base] + frameIndex, offGraphics, screenGraphics);
        drawFrame(x, y, armFrames[base] + frameIndex, offGraphics, screenGraphics);
        drawFrame(x, y, legFrames[base] + frameIndex, offGraphics, screenGraphics);
        drawFrame(x, y, extraFrames[base] + frameIndex, offGraphics, screenGraphics);
    }
}
