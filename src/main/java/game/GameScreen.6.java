package game;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen
extends GameCanvas
implements Runnable, PlayerListener {

    public long startTime;
    public long frameStart;
    public boolean paused = false;
    public StringBuffer pendingText = null;
    public Graphics bufferGraphics;
    public Graphics screenGraphics;
    public int level = 0;
    public static Font menuFont;
    public static StringBuffer[] menuLabels;
    public int lastKey;
    public int keyMask;
    public int tickCount;
    public Random random;
    public int cameraX;
    public int cameraY;
    public int displayMode;
    public int mapWidth;
    public int currentLevel = 0;
    public int frameCounter = 0;
    public int scrollX;
    public boolean autoScroll = true;
    public boolean resetScroll = false;
    public int scrollSpeed;
    public int menuMode;
    public int stateFlags = 0;
    public int prevStateFlags = -1;
    public int eventCode;
    public int targetX;
    public int targetY;
    public int[] playerData;
    public byte[] stats;
    public int activePlayer = 0;
    public int effectFlags = 0;
    public int displayFlags = 0;
    public int[] baseFrames;
    public int[] overlayFrames;
    public int[] extraFrames;
    public int[] detailFrames;
    public int[] actionFrames;
    public int[] flashFrames;
    public int[] enemyFrames;
    public int[] cursorFrames;
    public int[] scrollSigns;
    public int[] menuActions;
    public int messageId;
    public short[] unitX;
    public short[] unitY;
    public short[] unitHealth;
    public byte[] unitType;
    public byte[] unitFlags;
    public byte[] unitFrame;
    public byte[] unitAnim;
    public byte[] unitSide;
    public short[] unitLink;
    public short[] unitState;
    public byte[] unitUsed;
    public long eventTime = -1L;
    public long delayTime = -1L;
    public int linkedUnit;
    public int maskState = -1;
    public int menuSelection = -1;
    public int savedSelection = -1;
    public int activeUnit = -1;
    public int menuWidth = 0;
    public int menuCount = 0;
    public int maskTop = 0;
    public int maskBottom = 0;
    public int maskLeft = 0;
    public int maskRight = 0;
    public short[][] dataTables;
    public long messageTime;
    public boolean redrawMenu = false;

    public void drawUnitsSprite(int unit, int type) {
        int offsetX = unitX[unit] - cameraX;
        int posY = unitY[unit] - cameraY;
        byte anim = unitAnim[unit];
        short actionIdx = unitState[unit];
        int frameIdx;
        byte side;
        byte frame;
        int stride;
        if (anim >= 5) {
            frameIdx = 112 + (actionIdx << 1) + (type - 2) * 6;
            side = unitSide[unit];
            frame = unitFrame[unit];
            stride = 4;
            if (unitType[unit] == 29 && anim == 8) {
                if (frame < 1) {
                    drawUnitSprite(offsetX, posY, 1048576 + frame, bufferGraphics, screenGraphics);
                }
                return;
            }
            drawUnitSprite(offsetX, posY, enemyFrames[type - 2] + side, bufferGraphics, screenGraphics);
            if (anim == 8) {
                drawUnitSprite(offsetX, posY - 47, 851990 + (frameCounter >> 1 & 3), bufferGraphics, screenGraphics);
            } else if (anim == 5 && actionIdx == 0) {
                drawUnitSprite(offsetX, posY - 47, 851994 + (frameCounter >> 1 & 3), bufferGraphics, screenGraphics);
            }
        } else {
            frame = unitFrame[unit];
            frameIdx = (actionIdx << 1) + type * 14;
            side = unitSide[unit];
            stride = 9;
            drawUnitSprite(offsetX, posY - 53, 851972 + side * 2, bufferGraphics, screenGraphics);
            // health bar, filled from the right when the unit faces side 0
            int progressWidth = unitHealth[unit] * 24 / 100;
            int progressX = offsetX;
            if (side == 0) {
                progressX += 24 - progressWidth;
            }
            drawUnitSpriteRegion(progressX, posY - 53, 851973 + side * 2, bufferGraphics, screenGraphics, 0, 0, progressWidth, 9);
            drawUnitSprite(offsetX, posY, 458938 + side, bufferGraphics, screenGraphics);
        }
        drawUnitSprite(offsetX, posY, baseFrames[frameIdx] + frame + side * stride, bufferGraphics, screenGraphics);
        drawUnitSprite(offsetX, posY, overlayFrames[frameIdx] + frame + side * stride, bufferGraphics, screenGraphics);
        drawUnitSprite(offsetX, posY, detailFrames[frameIdx] + frame + side * stride, bufferGraphics, screenGraphics);
        int actionFrameIdx;
        if (anim >= 5) {
            actionFrameIdx = 224 + (actionIdx << 1) + (type - 2) * 6;
        } else {
            actionFrameIdx = 0 + (actionIdx << 1) + type * 14;
        }
        drawUnitSprite(offsetX, posY, actionFrames[actionFrameIdx] + frame + side * stride, bufferGraphics, screenGraphics);
        if (anim < 5) {
            if (anim == 2 && (frameCounter & 1) == 0) {
                drawUnitSprite(offsetX, posY, flashFrames[type << 1] + (frameCounter & 1) + side, bufferGraphics, screenGraphics);
            }
            if (playerData[9] == 2) {
                drawUnitSprite(offsetX, posY + (frameCounter & 3), 851987 + side, bufferGraphics, screenGraphics);
            }
        }
    }

    public void drawUnitsFrames(int player) {
        int pose = playerData[player * 15 + 7];
        int anim = playerData[player * 15 + 6];
        int startOfSprite = (pose << 1) + player * 14;
        int facing = playerData[player * 15 + 8];
        int offsetX = playerData[player * 15 + 0];
        int offsetY = playerData[player * 15 + 1];
        if ((stateFlags & 0x200) != 0) {
            offsetX = playerData[player * 15 + 4];
            offsetY = playerData[player * 15 + 5];
        }
        if (playerData[player * 15 + 10] > 0 && pose != 4 && pose != 3) {
            drawUnitSprite(offsetX - cameraX, offsetY - cameraY, 393216 + facing, bufferGraphics, screenGraphics);
        }
        if (player == activePlayer && (stateFlags & 0x80) == 0 && (stateFlags & 0x800) == 0) {
            if ((stateFlags & 0x20) != 0) {
                if ((frameCounter & 3) != 0) {
                    drawUnitSprite(offsetX - cameraX, offsetY - cameraY, 393240 + facing, bufferGraphics, screenGraphics);
                }
            } else {
                int cursor = cursorFrames[0] + frameCounter % cursorFrames[1] + facing * 6;
                int tx = offsetX - cameraX;
                int ty = offsetY - cameraY;
                if (pose == 4 || playerData[activePlayer * 15 + 7] == 3) {
                    tx = offsetX - 5 - cameraX;
                    ty = offsetY + 56 - 12 - 55 - cameraY;
                    cursor = cursorFrames[0] + frameCounter % cursorFrames[1] + 6;
                }
                drawUnitSprite(tx, ty, cursor, bufferGraphics, screenGraphics);
            }
        }
        if ((displayFlags & 1) != 0 && player == 1 && playerData[22] == 0) {
            int otherX = playerData[(activePlayer + 1 & 1) * 15 + 0];
            int otherY = playerData[(activePlayer + 1 & 1) * 15 + 1];
            bufferGraphics.setColor(65280);
            bufferGraphics.fillRect(otherX - cameraX - 12, otherY - cameraY - 47, 24, 6);
            bufferGraphics.setColor(16711680);
            bufferGraphics.fillRect(otherX - cameraX - 12, otherY - cameraY - 47, playerData[(activePlayer + 1 & 1) * 15 + 4], 6);
        }
        if ((player == activePlayer && player == 1 || (displayFlags & 1) != 0 && player == 1) && ((stateFlags & 0x94) != 0 || menuMode == 6 || (displayFlags & 1) != 0)
                && playerData[22] == 0) {
            int skipCloseUp = 0;
            if ((activeUnit != -1 && (stateFlags & 0x14) != 0 || menuMode == 6) && unitType[activeUnit] == 9) {
                skipCloseUp = 1;
            }
            if (skipCloseUp == 0) {
                if ((stateFlags & 0x14) != 0 || menuMode == 6) {
                    facing = 0;
                    if (offsetX < unitX[activeUnit] + (getUnitWidth(activeUnit) >> 1)) {
                        facing = 2;
                    }
                }
                int frameOffset = facing * 24;
                drawUnitSprite(offsetX - cameraX, offsetY - cameraY, 80 + frameOffset, bufferGraphics, screenGraphics);
                drawUnitSprite(offsetX - cameraX, offsetY - cameraY, 65616 + frameOffset, bufferGraphics, screenGraphics);
                drawUnitSprite(offsetX - cameraX, offsetY - cameraY, 131152 + frameOffset, bufferGraphics, screenGraphics);
                drawUnitSprite(offsetX - cameraX, offsetY - cameraY, 327688 + frameOffset, bufferGraphics, screenGraphics);
                drawUnitSprite(offsetX - cameraX, offsetY - cameraY, 262224 + frameOffset, bufferGraphics, screenGraphics);
                return;
            }
        }
        int frameBase = anim + facing * 24;
        int startOfSpriteD = baseFrames[startOfSprite] + frameBase;
        drawUnitSprite(offsetX - cameraX, offsetY - cameraY, startOfSpriteD, bufferGraphics, screenGraphics);
        startOfSpriteD = overlayFrames[startOfSprite] + frameBase;
        drawUnitSprite(offsetX - cameraX, offsetY - cameraY, startOfSpriteD, bufferGraphics, screenGraphics);
        startOfSpriteD = extraFrames[startOfSprite] + frameBase;
        drawUnitSprite(offsetX - cameraX, offsetY - cameraY, startOfSpriteD, bufferGraphics, screenGraphics);
        startOfSpriteD = detailFrames[startOfSprite] + frameBase;
        drawUnitSprite(offsetX - cameraX, offsetY - cameraY, startOfSpriteD, bufferGraphics, screenGraphics);
        int actionIdx;
        if (pose != 0 && player == activePlayer || playerData[player * 15 + 9] == 2) {
            actionIdx = 0 + (pose << 1) + player * 14;
        } else {
            actionIdx = 112 + (pose << 1) + player * 14;
        }
        startOfSpriteD = actionFrames[actionIdx] + frameBase;
        drawUnitSprite(offsetX - cameraX, offsetY - cameraY, startOfSpriteD, bufferGraphics, screenGraphics);
        if (playerData[player * 15 + 9] == 2) {
            int multiplier = 1;
            int flag = 0;
            if (player == 1) {
                multiplier = 2;
                flag = 1;
            } else if ((frameCounter & 1) == 0) {
                flag = 1;
            }
            if (flag == 1) {
                startOfSpriteD = flashFrames[player << 1] + (frameCounter & 1) + facing * multiplier;
                drawUnitSprite(offsetX - cameraX, offsetY - cameraY, startOfSpriteD, bufferGraphics, screenGraphics);
            }
        }
        if ((effectFlags & 0x60) != 0 && player == activePlayer && (stateFlags & 0x800) == 0 && (frameCounter & 1) == 0) {
            if ((effectFlags & 0x40) == 0) {
                drawUnitSprite(offsetX - cameraX, offsetY - cameraY + (frameCounter & 7), 393219 + facing, bufferGraphics, screenGraphics);
            } else {
                int shiftX = -6;
                int variant = 0;
                if (playerData[player * 15 + 8] == 0) {
                    shiftX = -shiftX;
                    variant = 2;
                }
                drawUnitSprite(offsetX - cameraX + shiftX, offsetY - cameraY + (frameCounter & 7), 393219 + variant, bufferGraphics, screenGraphics);
            }
        }
        if (((stateFlags ^ prevStateFlags) & 0x20) != 0) {
            if ((stateFlags & 0x20) != 0 && (displayFlags & 1) == 0) {
                setText(getTextLine(131087), getTextLine(0));
            } else if ((stateFlags & 0x80) == 0) {
                setText(null, getTextLine(0));
            }
        }
        prevStateFlags = stateFlags;
    }

    public int addMenuItem(int idx, int textIdx, int baseMinWidth) {
        menuActions[idx] = textIdx;
        menuLabels[idx] = new StringBuffer().append((Object) getTextLine(textIdx));
        int maxWidth = menuFont.stringWidth(getTextLine(textIdx).toString()) + 0 * getTextLine(textIdx).length();
        if (maxWidth > baseMinWidth) {
            return maxWidth;
        }
        return baseMinWidth;
    }

    public void drawMenu(int unit) {
        byte type = unitType[unit];
        byte flags = unitFlags[unit];
        short state = unitState[unit];
        if ((flags & 1) == 0 && unit != -1) {
            menuFont = Font.getFont(0, 0, 0);
            bufferGraphics.setFont(menuFont);
            if ((stateFlags & 0x10) != 0) {
                stateFlags &= ~0x10;
                menuMode = 6;
            }
            if (this.menuSelection == -1) {
                // build the list of actions available for this unit
                this.menuWidth = 0;
                this.menuCount = -1;
                if (type == 2 || type == 5 || type == 10) {
                    this.menuWidth = addMenuItem(++this.menuCount, 131073, this.menuWidth);
                }
                if (activePlayer == 1) {
                    if ((state & 1) == 0 && (flags & 0x40) != 0 && (type == 2 || type == 10)) {
                        this.menuWidth = addMenuItem(++this.menuCount, 131072, this.menuWidth);
                    }
                    if ((state & 1) != 0) {
                        if ((flags & 0x10) != 0) {
                            this.menuWidth = addMenuItem(++this.menuCount, 131075, this.menuWidth);
                        } else if ((flags & 8) != 0) {
                            this.menuWidth = addMenuItem(++this.menuCount, 131079, this.menuWidth);
                        }
                    }
                    if (type == 13 || type == 18) {
                        this.menuWidth = addMenuItem(++this.menuCount, 131074, this.menuWidth);
                    }
                }
                if (type == 9) {
                    this.menuWidth = addMenuItem(++this.menuCount, 131081, this.menuWidth);
                }
                if (type != 2 && type != 5 && type != 10) {
                    if (type == 4) {
                        this.menuWidth = addMenuItem(++this.menuCount, 131080, this.menuWidth);
                    } else if (type != 23 && type != 22) {
                        if ((24 <= type && type <= 29 || type == 17) && activePlayer == 1) {
                            this.menuWidth = addMenuItem(++this.menuCount, 131078, this.menuWidth);
                        }
                    } else {
                        this.menuWidth = addMenuItem(++this.menuCount, 131075, this.menuWidth);
                    }
                } else {
                    if (activePlayer == 1 && (type == 2 || type == 10 && (flags & 0x80) == 0)) {
                        this.menuWidth = addMenuItem(++this.menuCount, 131076, this.menuWidth);
                    }
                    if (activePlayer == 0 && type != 5 && playerData[12] > 0) {
                        this.menuWidth = addMenuItem(++this.menuCount, 131077, this.menuWidth);
                    }
                }
                if (this.menuCount + 1 > 1 || this.menuCount + 1 == 1 && menuActions[this.menuCount] == 131073) {
                    this.menuWidth = addMenuItem(++this.menuCount, 131082, this.menuWidth);
                }
                this.menuCount++;
            }
            int itemCount = this.menuCount;
            int boxWidth = this.menuWidth;
            int boxHeight = 15;
            int fontHeight = boxHeight;
            boxHeight += 4;
            int textOffset = boxHeight - fontHeight >> 1;
            if ((keyMask & 0x80) != 0 && this.menuSelection != -1 || this.menuCount == 0) {
                menuMode = 0;
                setText(getTextLine(131087), getTextLine(0));
            } else {
                if (this.menuSelection == -1 || redrawMenu) {
                    this.activeUnit = unit;
                    if (savedSelection != -1) {
                        this.menuSelection = savedSelection;
                        savedSelection = -1;
                    } else if (!redrawMenu) {
                        this.menuSelection = 0;
                    }
                    bufferGraphics.setColor(1776929);
                    bufferGraphics.drawRect(66 - (boxWidth >> 1) - 1, 38, boxWidth + 1, boxHeight + 1);
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(66 - (boxWidth >> 1), 39, boxWidth, boxHeight);
                    drawWrappedText(menuLabels[this.menuSelection], bufferGraphics, 66, 39 + textOffset - 1, 17, 0, 0, 0, 15, 132, 0, 16777215, 0, 0);
                }
                drawUnitSprite(66 - (boxWidth >> 1), 39, 851978, bufferGraphics, screenGraphics);
                if (itemCount > 1) {
                    for (int item = 0; item < itemCount; item++) {
                        drawUnitSprite(66 - (boxWidth >> 1) + item * 10, 39, 851980, bufferGraphics, screenGraphics);
                    }
                }
                int previousSelection = this.menuSelection;
                if ((keyMask & 0xa) != 0) {
                    this.menuSelection++;
                    drawUnitSpriteRegion(66 - (boxWidth >> 1), 51, 851979, bufferGraphics, screenGraphics, 0, 12, 13, 12);
                } else if ((keyMask & 5) != 0) {
                    this.menuSelection--;
                    drawUnitSpriteRegion(66 - (boxWidth >> 1), 39, 851979, bufferGraphics, screenGraphics, 0, 0, 13, 12);
                } else if ((keyMask & 0x30) != 0) {
                    executeAction(unit, menuActions[this.menuSelection]);
                    lastKey = 0;
                    return;
                }
                if (this.menuSelection < 0) {
                    this.menuSelection = itemCount - 1;
                } else if (this.menuSelection >= itemCount) {
                    this.menuSelection = 0;
                }
                if (previousSelection != this.menuSelection && this.menuSelection >= 0) {
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(66 - (boxWidth >> 1), 39, boxWidth, boxHeight);
                    drawWrappedText(menuLabels[this.menuSelection], bufferGraphics, 66, 39 + textOffset - 1, 17, 0, 0, 0, 15, 132, 0, 16777215, 0, 0);
                }
                drawUnitSprite(66 - (boxWidth >> 1) + this.menuSelection * 10, 39, 851981, bufferGraphics, screenGraphics);
            }
            return;
        }
        menuMode = 0;
        stateFlags &= ~0x10;
    }

    public void executeAction(int idx, int action) {
        short state = unitState[idx];
        short link = unitLink[idx];
        byte type = unitType[idx];
        byte flags = unitFlags[idx];
        byte side = unitSide[idx];
        if (action == 131082) {
            // switch the active player, swapping their positions
            stateFlags |= 0x10;
            menuSelection = -1;
            menuMode = 0;
            int savedX = this.playerData[activePlayer * 15 + 0];
            int savedExtra = this.playerData[activePlayer * 15 + 14];
            int savedFacing = this.playerData[activePlayer * 15 + 8];
            this.playerData[activePlayer * 15 + 0] = this.playerData[(activePlayer + 1 & 1) * 15 + 0];
            this.playerData[activePlayer * 15 + 14] = this.playerData[(activePlayer + 1 & 1) * 15 + 14];
            this.playerData[activePlayer * 15 + 8] = this.playerData[(activePlayer + 1 & 1) * 15 + 8];
            activePlayer = activePlayer + 1 & 1;
            this.playerData[activePlayer * 15 + 0] = savedX;
            this.playerData[activePlayer * 15 + 14] = savedExtra;
            this.playerData[activePlayer * 15 + 8] = savedFacing;
        } else if (action == 131072) {
            state |= 1;
            if (type == 2) {
                unitState[link] |= 1;
            }
            int message;
            if ((flags & 0x10) != 0) {
                message = 131085;
            } else if ((flags & 8) != 0) {
                message = 131084;
            } else {
                message = 131083;
            }
            if (message != 131083) {
                savedSelection = 1;
            }
            messageId = message;
            stateFlags |= 4;
            menuMode = 0;
        } else if (action != 131075 && action != 131079) {
            if (action == 131080) {
                flags = (byte) ((byte) (flags | 1) & ~0x40);
                menuMode = 0;
                stats[0]++;
                if (currentLevel == 0) {
                    stateFlags |= 0x40;
                    menuMode = 8;
                    eventCode = 196609;
                }
            } else if (action != 131076 && action != 131081) {
                if (action == 131078) {
                    if (type == 17) {
                        flags |= 1;
                        side = -1;
                    } else {
                        state = 2;
                        unitAnim[idx] = 9;
                        unitHealth[idx] = 0;
                    }
                    if ((flags & 0x40) != 0) {
                        stats[3]++;
                    }
                    if (type == 29) {
                        stats[5]++;
                    }
                    flags &= ~0x40;
                    menuMode = 0;
                } else if (action == 131074) {
                    if (type == 13) {
                        flags &= ~0x40;
                        if (unitType[link] == 16) {
                            stateFlags |= 0x1002;
                            short target = link;
                            unitFlags[unitState[target]] |= 1;
                            short next = unitLink[target];
                            unitFlags[next] &= ~1;
                            for (short chained = unitLink[next]; chained != -1; chained = unitLink[chained]) {
                                unitFlags[chained] &= ~1;
                            }
                            moveToUnit(link, side, idx);
                        } else if (unitType[link] == 12 || unitType[link] == 19 || unitType[link] == 21 || unitType[link] == 20) {
                            linkedUnit = link;
                            if (side > 0) {
                                stateFlags |= 2;
                                moveToUnit(link, side, idx);
                            } else {
                                delayTime = frameCounter + 32;
                            }
                        }
                        menuMode = 0;
                    } else if (type == 18) {
                        flags &= ~0x40;
                        stateFlags |= 2;
                        moveToUnit(link, side, idx);
                        menuMode = 0;
                    }
                }
            } else {
                stateFlags |= 2;
                if (type != 2 && type != 9) {
                    if (type == 10) {
                        interactWith(idx);
                    }
                } else {
                    turnOver(idx);
                }
                menuMode = 0;
                setText(null, getTextLine(4));
            }
        } else {
            if (type != 23 && type != 22) {
                if ((flags & 0x10) != 0 && (flags & 0x40) != 0) {
                    stats[1]++;
                }
                unitUsed[idx] = 1;
                flags = (byte) ((byte) (flags & ~0x10) & ~8);
                stateFlags |= 4;
                messageId = 131083;
            } else {
                byte marked = (byte) (flags | 1);
                if ((marked & 0x40) != 0) {
                    stats[1]++;
                }
                flags = (byte) (marked & ~0x40);
                if (type == 23) {
                    stats[2]++;
                }
            }
            menuMode = 0;
        }
        if (action == 131073 || action == 131077) {
            if ((flags & 8) != 0) {
                int message = 131084;
                state |= 1;
                stateFlags |= 4;
                messageId = message;
                menuMode = 0;
                if (activePlayer == 1) {
                    savedSelection = 1;
                }
                messageId = message;
                stateFlags |= 4;
            } else if ((flags & 0x10) != 0) {
                state |= 4;
                flags &= ~0x40;
                menuMode = 0;
                stateFlags |= 0x900;
                eventCode = 196613;
                if (eventTime == -1L) {
                    eventTime = frameCounter + 20;
                }
                this.playerData[10] = 0;
                this.playerData[25] = 0;
            } else {
                if (type == 2) {
                    state |= 2;
                    flags &= ~0x40;
                    if (unitX[idx] < mapWidth >> 1 && unitX[link] > mapWidth >> 1 || unitX[idx] > mapWidth >> 1 && unitX[link] < mapWidth >> 1) {
                        unitFlags[link] |= 1;
                    }
                    if (action == 131077) {
                        this.playerData[activePlayer * 15 + 7] = 5;
                        this.playerData[activePlayer * 15 + 9] = 6;
                        activeUnit = link;
                        stateFlags |= 2;
                        delayTime = -1L;
                        targetX = unitX[link] + 32;
                        targetY = this.playerData[activePlayer * 15 + 1] + unitY[link] - unitY[idx];
                        this.playerData[12]--;
                    }
                } else if (type == 10) {
                    state |= 2;
                    flags &= ~0x40;
                    if (action == 131077) {
                        this.playerData[activePlayer * 15 + 7] = 5;
                        this.playerData[activePlayer * 15 + 9] = 6;
                        activeUnit = -1;
                        stateFlags |= 2;
                        delayTime = -1L;
                        targetX = unitX[idx] + 6;
                        targetY = this.playerData[activePlayer * 15 + 1];
                        this.playerData[12]--;
                    }
                } else if (type == 5) {
                    state |= 2;
                    flags &= ~0x40;
                }
                menuMode = 0;
            }
        }
        unitState[idx] = state;
        unitFlags[idx] = flags;
        unitSide[idx] = side;
    }

    public void showMessage(int txtid) {
        if ((stateFlags & 4) != 0) {
            menuFont = Font.getFont(0, 0, 0);
            int width = menuFont.stringWidth(getTextLine(txtid).toString()) + 0 * getTextLine(txtid).length();
            if (width < 66) {
                width = 66;
            }
            bufferGraphics.setColor(1776929);
            bufferGraphics.drawRect(66 - (width >> 1) - 1, 38, width + 1, 16);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(66 - (width >> 1), 39, width, 15);
            drawWrappedText(getTextLine(txtid), bufferGraphics, 66, 39, 17, 0, 0, 0, 15, 132, 0, 16777215, 0, 0);
            stateFlags &= ~4;
            setText(getTextLine(3), getTextLine(4));
            messageTime = System.currentTimeMillis();
        }
        // close on a key press or after one second
        if ((keyMask & 0xb0) != 0 || System.currentTimeMillis() - messageTime >= 1000L) {
            stateFlags |= 0x10;
            menuSelection = -1;
            menuMode = 0;
            lastKey = 0;
        }
    }

    public void scrollCamera() {
        int direction = playerData[activePlayer * 15 + 8] * 3;
        if (autoScroll) {
            scrollSpeed++;
            if (scrollX <= mapWidth >> 1 && scrollX + 40 > mapWidth >> 1) {
                scrollSpeed = (mapWidth >> 1) - scrollX;
            }
            if (scrollX > mapWidth >> 1 && scrollX - 40 <= mapWidth >> 1) {
                scrollSpeed = scrollX - (mapWidth >> 1);
            }
            if (scrollSpeed > 40) {
                scrollSpeed = 40;
            }
        }
        if (resetScroll) {
            scrollSpeed = 0;
            resetScroll = false;
        }
        scrollX += scrollSpeed * scrollSigns[direction];
    }

    public void drawViewportMask(int ii) {
        int startTop = unitY[ii] - cameraY + 48;
        int startBottom = unitY[ii] - cameraY;
        int startLeft = unitX[ii] - cameraX + 32;
        int startRight = unitX[ii] - cameraX;
        if (maskState == -1) {
            maskState = 0;
            maskTop = startTop;
            maskBottom = startBottom;
            maskLeft = startLeft;
            maskRight = startRight;
        }
        // widen the opening around the unit step by step until it covers the screen
        maskTop -= startTop / 8;
        maskBottom += (157 - startBottom) / 8;
        maskLeft -= startLeft / 8;
        maskRight += (132 - startRight) / 8;
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, maskLeft, 157);
        bufferGraphics.fillRect(0, 0, 132, maskTop);
        bufferGraphics.fillRect(maskRight, 0, 132 - startRight, 157);
        bufferGraphics.fillRect(0, maskBottom, 132, 157 - startBottom - maskBottom);
        if (maskTop <= 0 && maskBottom >= 157 && maskLeft <= 0 && maskRight >= 132) {
            maskState = -1;
            stateFlags &= ~0x4000;
        }
    }
}
