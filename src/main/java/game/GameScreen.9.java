package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    /** Frame delay requested by the last paint */
    public long startTime;
    public long frameStart;

    /** Painting is skipped while set */
    public boolean paused2 = false;

    /** Set once a frame has been painted */
    public static boolean active = false;

    /** Soft key labels */
    public StringBuffer rightLabel = null;
    public StringBuffer leftLabel = null;

    /** Soft key bar needs repainting when 1 */
    public int dirtyStatus = 0;

    /** Count of paint invocations since the last screen change */
    public int frameCounter = 0;

    public Graphics bufferGraphics;
    public Graphics screenGraphics;

    /** Bitmask of loading progress */
    public int bgIndex = 0;

    /** Position of the loading progress bar */
    public int barPos = 0;

    public int level = 1;

    public byte animPhase;

    public static Font font;

    public static StringBuffer[] labels;

    public static int menuState;

    public int gridWidth;
    public int selectedEntry;
    public int[] colEnds;
    public int counter;

    /** Key state bits */
    public int keysPressed;

    public int searchIndex;
    public int pageIndex;
    public int[] activeTable;
    public int[] altTable;
    public int chapterIndex;
    public int scrollPos;

    /** Level loading stage, -1 once the level is running */
    public int loadIndex = 0;

    public int lives = 4;

    public int currentLevel = 0;

    /** Frames spent in the current stage */
    public int stateFrames = 0;

    /** View co-ordinates */
    public int scrollX;
    public int cursorY;

    public int[] levelRefs;

    public boolean optionEnabled = true;

    public int bossIndex;

    public int[] levelTimes;

    /** Frames the current overlay has been shown */
    public int overlayFrames = 0;

    public boolean paused = false;

    public int animState;

    public int lastLevel;

    /** Miscellaneous conditional flags */
    public int flags = 0;

    public int eventCode;

    /** Actor records, 15 entries each */
    public int[] actorData;

    public byte[] scoreBytes;

    public int activeSide = 0;

    public byte actionRequest;

    public int[] itemPositions;

    public int[] blockFlags;

    public int bitmapIndex;

    /** Resource ids per level, 4 entries each */
    public int[] levelResources;

    /** Level parameters, 7 entries each */
    public int[] actionParams;

    public int cellIndex;

    public boolean hasScript;

    public int activeUnit = -1;

    public short[][] levelData;

    public WorkerTask callback;

    public byte currentScreen = 1;

    public byte currentState = 0;

    public byte nextScreen = 1;

    public byte mixLevel;

    public byte fadeLevel = 0;

    /** Whole screen has to be repainted */
    public boolean hiddenOnce = false;

    public int hideCount = 0;

    /**
     * Paints the loading progress or the current screen.
     * 
     * @param g
     *            graphics object
     */
    public void paint(Graphics g) {
        if ((g == null) || paused2)
            return;
        frameCounter++;
        bufferGraphics = g;
        screenGraphics = g;
        bufferGraphics.setClip(0, 0, 132, 176);
        if (currentState != currentScreen) {
            resetKeys();
            mixLevel = currentState;
            currentState = currentScreen;
            frameCounter = 0;
        }

        if (currentScreen == 0) {
            updateKeyState();
        } else {
            advanceKeyBuffer();
        }
        if (bgIndex != 7) {
            if (frameCounter == 0) {
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.fillRect(0, 0, 132, 176);
            }
            
            startTime = 0;
            int cnt = getPageCount() + getTextRowCount() + getEntryCount();
           
            if ((bgIndex & 0x01) == 0) {
                if (loadNextClip()) {
                    barPos = getEntryCount() - 1;
                    bgIndex |= 0x01;
                }
            } else if ((bgIndex & 0x02) == 0) {
                if (barPos < getEntryCount())
                    barPos = getEntryCount();
                if (stepPageLoad()) {
                    barPos = getPageCount() - 1;
                    barPos += getEntryCount();
                    bgIndex |= 0x02;
                }
            } else if ((bgIndex & 0x04) == 0) {
                if (barPos < getEntryCount() + getPageCount())
                    barPos = getEntryCount() + getPageCount();
                if (stepTextLoad()) {
                    bgIndex |= 0x04;
                }
            }
            
            if (bgIndex == 7) {
                barPos = cnt - 1;
                frameCounter = -1;
                startTime = 250;
            }
            ++barPos;
            
            drawProgressBar(0, 156, 132, 20, barPos, cnt, 0, 0x0, bufferGraphics);
        } else {
            // the redraw request is only cleared if hideCount did not change meanwhile
            int hideSnapshot = hideCount;
            
            if (hiddenOnce) {
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.fillRect(0, 0, 132, 176);
                resetKeys();
                frameCounter = 0;
            }
            if (currentScreen != 0) {
                updateFrame2();
            } else {
                activeTable = levelTimes;

                // level loading runs one stage per frame
                if (loadIndex == 0) {
                    stateFrames = 0;
                    currentLevel &= 0x07;
                    scrollX = currentLevel * 5;
                    loadLevel(new StringBuffer("D").append(levelRefs[scrollX++]), levelRefs[scrollX]);
                    loadIndex = 1;
                } else if (loadIndex == 1) {
                    scrollX = currentLevel * 5 + 2;
                    if (loadAssets(new StringBuffer("D").append(levelRefs[scrollX++]),
                            new StringBuffer("D").append(levelRefs[scrollX++]), levelRefs[scrollX]) == 100)
                        loadIndex = 2;
                } else if (loadIndex == 2) {
                    scrollX = actorData[activeSide * 15 + 0];
                    cursorY = actorData[activeSide * 15 + 1];
                    bossIndex = 0;
                    moveView(scrollX, cursorY);
                    loadIndex = 3;
                    lives = 4 + currentLevel;
                    showMessage(lives);
                    showMessage(2);
                    showMessage(1);
                    showMessage(3);
                    actionRequest = 4;
                    stateFrames = 0;
                } else if (loadIndex == 3) {
                    callback.drawFrame(19 + (currentLevel & 0x01));
                    loadIndex = 4;
                } else if (loadIndex == 4) {
                    if (!callback.isBusy())
                        loadIndex = 5;
                } else if (loadIndex == 5) {
                    callback.drawFrame(18);
                    loadIndex = 6;
                } else if (loadIndex == 6) {
                    if (!callback.isBusy())
                        loadIndex = 7;
                } else if (loadIndex == 7) {
                    callback.drawFrame(0);
                    loadIndex = 8;
                } else if (loadIndex == 8) {
                    if (!callback.isBusy())
                        loadIndex = 9;
                } else if (loadIndex == 9) {
                    callback.drawFrame(13);
                    loadIndex = 10;
                } else if (loadIndex == 10) {
                    if (!callback.isBusy())
                        loadIndex = 11;
                } else if (loadIndex == 11) {
                    callback.drawFrame(levelResources[(currentLevel << 2) + 2]);
                    loadIndex = 12;
                } else if (loadIndex == 12) {
                    if (!callback.isBusy())
                        loadIndex = 13;
                } else if (loadIndex == 13) {
                    callback.drawFrame(levelResources[(currentLevel << 2) + 3]);
                    loadIndex = 14;
                } else if (loadIndex == 14) {
                    if (!callback.isBusy())
                        loadIndex = 15;
                } else if (loadIndex == 15) {
                    callback.drawFrame(4);
                    loadIndex = 16;
                } else if (loadIndex == 16) {
                    if (!callback.isBusy())
                        loadIndex = 17;
                } else if (loadIndex == 17) {
                    callback.drawFrame(16);
                    loadIndex = 18;
                } else if (loadIndex == 18) {
                    if (!callback.isBusy())
                        loadIndex = 19;
                } else if (loadIndex == 19) {
                    if (currentLevel == 2 || currentLevel == 4
                            || currentLevel == 5) {
                        callback.drawFrame(14);
                    }
                    loadIndex = 20;
                } else if (loadIndex == 20) {
                    if (!callback.isBusy())
                        loadIndex = 21;
                } else if (loadIndex == 21) {
                    callback.drawFrame(2);
                    loadIndex = 22;
                } else if (loadIndex == 22) {
                    if (!callback.isBusy())
                        loadIndex = 23;
                } else if (loadIndex == 23) {
                    callback.drawFrame(1);
                    loadIndex = 24;
                } else if (loadIndex == 24) {
                    if (!callback.isBusy())
                        loadIndex = 25;
                } else if (loadIndex == 25) {
                    callback.drawFrame(6);
                    loadIndex = 26;
                } else if (loadIndex == 26) {
                    if (!callback.isBusy())
                        loadIndex = 27;
                } else if (loadIndex == 27) {
                    callback.drawFrame(17);
                    loadIndex = 28;
                } else if (loadIndex == 28) {
                    if (!callback.isBusy())
                        loadIndex = 29;
                } else if (loadIndex == 29) {
                    callback.drawFrame(5);
                    loadIndex = 30;
                } else if (loadIndex == 30) {
                    if (!callback.isBusy())
                        loadIndex = 31;
                } else if (loadIndex == 31) {
                    callback.drawFrame(3);
                    loadIndex = 32;
                } else if (loadIndex == 32) {
                    if (!callback.isBusy())
                        loadIndex = 33;
                } else if (loadIndex == 33) {
                    if (currentLevel == 1 || currentLevel == 4
                            || currentLevel == 6) {
                        callback.drawFrame(15);
                    }
                    loadIndex = 34;
                } else if (loadIndex == 34) {
                    if (!callback.isBusy()) {
                        loadIndex = 35;
                        stateFrames = 0;
                    }
                } else if (loadIndex > 34) {
                    loadIndex = 36;
                    if (stateFrames == 0)
                        setText(getTextLine(3), null);
                    stateFrames++;
                   
                    if ((keysPressed & 0x30) != 0) {
                        loadIndex = -1;
                        stateFrames = 0;
                        setText(null, getTextLine(0));
                        counter = 0;
                        keysPressed = 0;
                        selectedEntry = 0;
                    }
                }

                if (hiddenOnce) {
                    stateFrames = 0;
                }

                if (loadIndex == -1) {
                    if (animState == 6) {
                        if (hiddenOnce) {
                            drawBackground();
                            paintLayers();
                            drawBoard();
                            setText(getTextLine(3), getTextLine(4));
                        }
                        drawActionMenu(activeUnit);
                        if (animState == 8 && (flags & 64) != 0) {
                            playSound(1, 0, level, 1);
                        }
                        if (animState == 8) {
                            setText(getTextLine(3), null);
                            overlayFrames = 0;
                        }
                    } else if (animState == 7) {
                        if (hiddenOnce) {
                            paintLayers();
                            drawBoard();
                        }
                        drawEvent(bitmapIndex);
                    } else if (animState == 8) {
                        if (overlayFrames == 0 || hiddenOnce) {
                            bufferGraphics.setColor(0x0);
                            bufferGraphics.fillRect(0, 0, 132, 157);
                            drawSprite(66, 78, 23 << 16, bufferGraphics,
                                    screenGraphics);
                           
                            StringBuffer m = new StringBuffer();
                            if (eventCode == 0x30001) {
                                int p = getCompletionPercent();
                                m.append(getTextLine(eventCode)).append(p)
                                        .append("%").append("@");
                                m.append(getTextLine(0x30002))
                                        .append(scoreBytes[3])
                                        .append("/" + actionParams[7 * currentLevel + 0])
                                        .append("@");
                                if (actionParams[7 * currentLevel + 1] > 0) {
                                    m.append(getTextLine(0x30003))
                                            .append(scoreBytes[1])
                                            .append("/" + actionParams[7 * currentLevel + 1])
                                            .append("@");
                                }
                            } else {
                                if ((flags & 256) != 0)
                                    m.append(getTextLine(0x30004))
                                            .append("@");
                                m.append(getTextLine(eventCode));
                            }
                            drawWrappedText(m, bufferGraphics, 66, 17, 65, 0, 0,
                                    0, 15, 124, 142, -1, 5,
                                    0);
                        }

                        if ((keysPressed & 0x30) != 0) {
                            overlayFrames = -1;
                            if (menuState == 0) {
                                if ((flags & 64) != 0) {
                                    setText(null, null);
                                    fadeLevel = 0;
                                    unloadLevel(false);
                                } else if ((flags & 256) != 0) {
                                    selectedEntry = 0;
                                    animState = 0;
                                    setText(null, getTextLine(0));
                                    reloadLevel(lastLevel);
                                    moveView(actorData[activeSide * 15 + 0],
                                            actorData[activeSide * 15 + 1]);
                                } else {
                                    if (fadeLevel == 18) {
                                        nextScreen = 18;
                                        currentScreen = 18;
                                    } else {
                                        selectedEntry = 0;
                                        setText(null, getTextLine(0));
                                    }
                                    animState = 0;
                                }
                            }
                        }
                        overlayFrames++;
                    } else if (!(animState == 9 || ((flags & 0x4000) != 0))) {
                        if ((keysPressed & 0x80) == 0 && !hiddenOnce
                                || (flags & 0x0001) != 0 || (flags & 0x0080) != 0) {
                            bufferGraphics.setClip(0, 0, 132, 157);
                            if (!((flags & 0x0080) != 0) && !((flags & 0x0200) != 0)) {
                                scrollX = actorData[activeSide * 15 + 0];
                                cursorY = actorData[activeSide * 15 + 1];
                                scrollCamera();
                            }
                            drawBackground();
                            
                            if (!((flags & 0x0200) != 0)) {
                                scrollView(scrollX, cursorY, 16, 16);
                            }
                            
                            paintLayers();
                            updateFrame();
                            if (!((flags & 0x8000) != 0) && !hasScript) {
                                drawBoard();
                            }
                           
                            if (animState == 6
                                    || ((flags & 0x10) != 0)) {
                                drawActionMenu(activeUnit);
                            }
                            if ((flags & 0x4) != 0) {
                                animState = 7;
                            }
                            if (animState == 8 && (flags & 256) != 0) {
                                playSound(2, 0, level, 1);
                            } else if (animState == 8 && (flags & 64) != 0) {
                                playSound(1, 0, level, 1);
                            }
                            if (animState == 8) {
                                setText(getTextLine(3), null);
                                overlayFrames = 0;
                            }
                            if (paused) {
                                paused = false;
                            }
                        } else {
                            nextScreen = 18;
                            currentScreen = 18;
                            paused = true;
                        }
                    } else {
                        if (animState == 9) {
                            scrollX = actorData[activeSide * 15 + 0];
                            cursorY = actorData[activeSide * 15 + 1];
                            int idx = actorData[activeSide * 15 + 8] * 3;
                            scrollX += bossIndex * blockFlags[idx];
                            if (!scrollView(scrollX, cursorY, 4, 4)) {
                                animState = 0;
                            }
                        }

                        if (!((flags & 0x8000) != 0))
                            paintLayers();
                        updateFrame();

                        if (!((flags & 0x8000) != 0))
                            drawBoard();

                        if ((flags & 0x4000) != 0) {
                            scrollX = actorData[activeSide * 15 + 0];
                            cursorY = actorData[activeSide * 15 + 1];
                            scrollCamera();
                            moveView(scrollX, cursorY);
                            drawViewportMask(cellIndex);
                            flags &= ~0x8000;
                        }
                    }
                    stateFrames++;
                } else {
                    if (overlayFrames == 0 || hiddenOnce) {
                        overlayFrames = 1;
                        bufferGraphics.setColor(0x0);
                        if (loadIndex <= 35) {
                            setText(null, null);
                        }
                        bufferGraphics.fillRect(0, 0, 132, 140);
                        drawSprite(66, 78, 23 << 16, bufferGraphics,
                                screenGraphics);
                        drawWrappedText(getTextLine(eventCode), bufferGraphics,
                                66, 39, 65, 0, 0, 0, 15, 124, 0, -1,
                                1, 0);
                    }
                    if (loadIndex <= 35) {
                        drawProgressBar(0, 140, 132, 17, loadIndex, 35, 0,
                                0x338D18, bufferGraphics);
                        overlayFrames++;
                    } else if (overlayFrames > 1) {
                        bufferGraphics.setColor(0x0);
                        bufferGraphics.fillRect(0, 140, 132, 17);
                        overlayFrames = 0;
                    }
                }
                if (currentScreen != 0) {
                    activeTable = altTable;
                }

                if (dirtyStatus == 1 || hiddenOnce) {
                    dirtyStatus = 0;
                    bufferGraphics.setColor(0xffffff);
                    bufferGraphics.setClip(0, 157, 132, 176);
                    bufferGraphics.fillRect(0, 157, 132, 19);
                    bufferGraphics.setColor(0x0);
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                            Font.SIZE_SMALL);
                    bufferGraphics.setFont(font);
                    if (rightLabel != null) {
                        String s = rightLabel.toString();
                        bufferGraphics.drawString(s, 130, 159, Graphics.TOP
                                | Graphics.RIGHT);
                    }
                    if (leftLabel != null) {
                        String s = leftLabel.toString();
                        bufferGraphics.drawString(s, 2, 159, Graphics.TOP
                                | Graphics.LEFT);
                    }
                }
                startTime = 66;
            }
            if (hideSnapshot == hideCount) {
                hiddenOnce = false;
            }
        }
        bufferGraphics = null;
        screenGraphics = null;
        active = true;
    }
}
