package game;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

// This is a MIDP mobile video-game.

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public long frameDelay;
    public long frameStart;
    public boolean hidden = false;
    public static boolean active = false;
    public StringBuffer rightLabel = null;
    public StringBuffer leftLabel = null;
    public int redrawSoftKeys = 0;
    public int startupCounter = 0;
    public Graphics buffer;
    public Graphics canvas;
    public int counter = 0;
    public int selectedSetting = 1;
    public byte currentSound;
    public byte bankFlags;
    public byte[] soundData;
    public byte soundCount;
    public byte[] soundTypes;
    public StringBuffer[] soundNames;
    public short[] soundOffsets;
    public int selection;
    public static Font font;
    public static StringBuffer[] labels;
    public int[] queueIds;
    public int[] queueValues;
    public int keysPressed;
    public int keysHeld;
    public int[] activeKeyTable;
    public int[] keyTable;
    public int[] keyTable2;
    public Random random;
    public StringBuffer textBuffer = null;
    public int mapIndex = 0;
    public int[] mapTable;
    public boolean firstRun = true;
    public int loadProgress = 0;
    public boolean suspended = false;
    public int loadPhase;
    public int statusFlags = 0;
    public int targetLevel;
    public int[] jumpFrames;
    public int[] dataB;
    public int[] dataC;
    public int[] dataD;
    public int[] dataE;
    public int[] colStarts;
    public short[] shortTable;
    public int[] levelInfo;
    public byte[] imageSlots;
    public short[][] frameTable;
    public Image[] frameImages;
    public byte pageCount;
    public byte[] pageSlots;
    public StringBuffer[][] frameText;
    public WorkerTask work;
    public Thread thread;
    public byte step = 0;
    public int[] splashSprites = {1441792, 1441793, 1441794};
    public long messageStartTime;
    public Random rand;
    public byte gameState = 1;      // screen currently shown
    public byte nextState = 1;      // screen to switch to once the transition ends
    public byte previousState;
    public int newGameFlag = 1;
    public byte transition = 0;     // 0 = idle, 1 = entered, 2 = leaving
    public byte transitionArmed = 0;
    public byte language = 0;
    public int stateFrames = 0;     // frames spent in the current transition phase
    public int textPage = 0;
    public int menuResult = 0;
    public byte confirmTarget = 0;
    public int focusIndex = 1;
    public int lastFocus = 1;
    public int screenOffset = 0;
    public int scrollOffset = 0;
    public int[] menuPosX;
    public int[] menuPosY;
    public Image[] menuIcons;
    public int[] menuWidths;
    public int[] savedFocus;
    public int confirmMenu = 0;
    public int scrollSpeed = 3;
    public int[] menuIconIds;
    public int slideOffset;
    public int stateFlags = 0;
    public int[] stateFlagTable;
    public byte unlockedLevels = 0;
    public byte selectedLevel = 0;
    public byte levelCompleted = 0;
    private GameMidlet midlet;
    public boolean wasHidden = false;
    public int hideCount = 0;

    // Runs one frame of the menu screens and handles the switch between them.
    public void updateFrame2() {
        activeKeyTable = keyTable;
        frameDelay = 40L;
        if (startupCounter == 0) {
            loadLanguage(language);
            prepareScreen(1);
            stateFrames = 0;
            transitionArmed = 0;
            transition = 0;
        }
        if (transition == 0) {
            if (stateFlags == 1024) {
                stateFlags = 0;
            }
            stateFlags = stateFlagTable[gameState];
            if (transitionArmed == 1 && (stateFrames > 1 || keysPressed != 0 || (stateFlags & 0x80) != 0)) {
                resetKeys();
                transition = 1;
                keysPressed = 0;
            }
        } else if (transition == 2 && (stateFrames == 1 || keysPressed != 0 || (stateFlags & 0x100) != 0)) {
            stateFrames = 1;
            keysPressed = 0;
        }
        int height = 176;
        if ((stateFlags & 0xa00) == 0) {
            height = 157;
        }
        setClipRect(0, 0, 132, height);
        buffer.setClip(0, 0, 132, height);
        if ((stateFlags & 2) != 0) {
            buffer.setColor(0);
            buffer.fillRect(0, 0, 132, height);
        }
        if ((stateFlags & 1) != 0) {
            drawSprite(66, 2, 1376262, buffer, canvas);
        }
        if ((stateFlags & 0x800) != 0) {
            int clipHeight = 176;
            if ((stateFlags & 0x200) == 0) {
                clipHeight -= 19;
            }
            buffer.setClip(0, 0, 132, clipHeight);
            setClipRect(0, 0, 132, clipHeight);
        } else {
            int clipHeight = 176 - screenOffset;
            if ((stateFlags & 0x200) == 0) {
                clipHeight -= 19;
            }
            buffer.setClip(0, screenOffset, 132, clipHeight);
            setClipRect(0, screenOffset, 132, clipHeight);
        }

        if (gameState == 1) {
            if (stateFrames == 0) {
                findPageSlot(22);
            }
            if (step == 3) {
                findPageSlot(23);
                findPageSlot(21);
                step = 0;
                nextState = 10;
            } else if (stateFrames == 1 && transition == 0) {
                setText(null, null);
                buffer.setColor(-1);
                buffer.fillRect(0, 0, 132, 176);
                drawSprite(66, 88, splashSprites[step], buffer, canvas);
                messageStartTime = System.currentTimeMillis();
            } else if (stateFrames > 0 && System.currentTimeMillis() - messageStartTime >= 2000L) {
                step++;
                stateFrames = 0;
            }
        } else if (gameState == 2) {
            if (stateFrames == 0 && transition == 0) {
                transitionArmed = 1;
                findPageSlot(23);
            }
            if (stateFrames == 1 && transition == 1) {
                setText(getTextLine(1), null);
            }
            if (stateFrames == 10 && transition == 1 && newGameFlag == 1) {
                playSequence(0);
                gameMode(0, 0, selectedSetting, 1);
            }
            buffer.setColor(0);
            buffer.fillRect(0, 0, 132, 176);
            drawSprite(66, 78, 1507328, buffer, canvas);
            if ((keysPressed & 0x10) != 0) {
                resetGame(0, 0);
                selection = -1;
                newGameFlag = 1;
                nextState = 3;
            }
        } else if (gameState == 10) {
            if (stateFrames == 0 && transition == 0) {
                savedFocus[gameState] = language;
                loadTexts();
                for (int n = 0; n < 5; n++) {
                    labels[n] = new StringBuffer().append((Object) frameText[0][n]);
                }
                if (previousState == 7) {
                    setText(getTextLine(3), getTextLine(4));
                } else {
                    setText(getTextLine(3), null);
                }
            }
            menuResult = runMenu(buffer, getIndexTable(12), 0, 5, 2);
            if (menuResult == -1 && previousState == 7) {
                nextState = 7;
            } else if ((menuResult & 0x80) == 0) {
                language = (byte) (menuResult & 0x7f);
                loadLanguage(language);
                if (previousState == 7) {
                    nextState = 7;
                } else {
                    nextState = 16;
                }
                saveSettings();
            }
        } else if (gameState == 16) {
            if (stateFrames == 0 && transition == 0) {
                setText(getTextLine(3), null);
                savedFocus[16] = selectedSetting + 1;
            }
            menuResult = runMenu(buffer, getIndexTable(5), 0, getIndexTable(5).length, 2);
            if ((menuResult & 0x80) == 0) {
                selectedSetting = focusIndex - 1;
                nextState = 2;
                saveSettings();
            }
        } else if (gameState == 3) {
            if (stateFrames == 0 && transition == 0) {
                setText(getTextLine(3), getTextLine(4));
            }
            menuResult = runMenu(buffer, getIndexTable(0), 0, getIndexTable(0).length, 2);
            if (menuResult == -1) {
                nextState = 2;
            } else if (menuResult == 0) {
                nextState = 11;
            } else if (menuResult == 1) {
                nextState = 5;
            } else if (menuResult == 2) {
                nextState = 7;
            } else if (menuResult == 3) {
                confirmMenu = 3;
                nextState = 12;
                confirmTarget = 17;
            }
        } else if (gameState == 11) {
            if (stateFrames == 0 && transition == 0) {
                setText(getTextLine(3), getTextLine(4));
                for (int n = 0; n < 7; n++) {
                    labels[n] = new StringBuffer();
                    labels[n].append((Object) getTextLine(65575)).append(" ").append(n + 1);
                }
            }
            menuResult = runMenu(buffer, getIndexTable(12), 0, unlockedLevels, 1);
            if (menuResult == -1) {
                nextState = 3;
            } else if (0 <= menuResult && menuResult < 7) {
                selectedLevel = (byte) menuResult;
                levelCompleted = 0;
                clearPageCache();
                loadLevelData(selectedLevel);
            }
        } else if (gameState == 12) {
            if (stateFrames == 0 && transition == 0) {
                setText(getTextLine(3), getTextLine(4));
                savedFocus[gameState] = 0;
            }
            menuResult = runMenu(buffer, getIndexTable(confirmMenu), 0, getIndexTable(confirmMenu).length, 1);
            if (menuResult == 1) {
                if (previousState == 18) {
                    quitGame(true);
                    findPageSlot(23);
                    findPageSlot(21);
                    setText(null, null);
                }
                nextState = confirmTarget;
            } else if (menuResult == 0 || menuResult == -1) {
                nextState = previousState;
            }
        } else if (gameState == 17) {
            if (stateFrames == 0 && transition == 0) {
                setText(null, null);
                messageStartTime = System.currentTimeMillis();
                step = 0;
                buffer.setColor(0);
                buffer.fillRect(0, 0, 132, 176);
                drawSprite(66, 78, 1507328, buffer, canvas);
                drawWrappedText(getTextLine(65573), buffer, 66, 17, 65, 0, 0, 0, 15, 124, 0, -1, 1, 0);
            }
            if (System.currentTimeMillis() - messageStartTime >= 2000L) {
                if (step == 0) {
                    stateFrames = 1;
                    setText(getTextLine(3), null);
                    step++;
                }
                if (keysPressed == 16) {
                    midlet.canvas = 0;
                }
            }
        } else if (gameState == 14) {
            if (stateFrames == 0 && transition == 0) {
                step = 0;
                levelCompleted = 1;
                if (levelCompleted == 1 && selectedLevel == 6 && unlockedLevels == 7) {
                    gameState = 15;
                    nextState = 15;
                    step = 1;
                }
            }
            if (step != 0) {
                buffer.setColor(0);
                buffer.fillRect(0, 0, 132, 176);
                drawSprite(66, 78, 1507328, buffer, canvas);
                if (keysPressed == 16) {
                    gameState = 11;
                    nextState = 11;
                }
            } else {
                // finishing the newest unlocked level unlocks the next one
                if (levelCompleted == 1 && selectedLevel == unlockedLevels - 1) {
                    unlockedLevels = (byte) (selectedLevel + 2);
                    savedFocus[11] = unlockedLevels - 1;
                    saveSettings();
                }
                gameState = 11;
                nextState = 11;
            }
        } else if (gameState == 15) {
            if (stateFrames == 0 && transition == 0) {
                setText(getTextLine(3), null);
                buffer.setClip(0, 0, 132, 157);
                setClipRect(0, 0, 132, 157);
                buffer.setColor(0);
                buffer.fillRect(0, 0, 132, 157);
                drawSprite(66, 2, 1376263, buffer, canvas);
                drawWrappedText(getTextLine(65574), buffer, 66, 91, 65, 0, 0, 0, 15, 124, 0, -1, 1, 0);
            }
            if ((keysPressed & 0x10) != 0) {
                nextState = 3;
            }
        } else if (gameState == 18) {
            if (stateFrames == 0 && transition == 0) {
                setText(getTextLine(3), getTextLine(4));
                confirmTarget = 0;
            }
            menuResult = runMenu(buffer, getIndexTable(10), 0, getIndexTable(10).length, 2);
            if (transition == 0) {
                redrawSoftKeys = 1;
            }
            if (menuResult == -1) {
                nextState = 0;
            } else if (menuResult == 0) {
                nextState = 0;
            } else if (menuResult == 1) {
                nextState = 0;
                loadPhase = 8;
                loadProgress = 0;
                targetLevel = levelInfo[(mapIndex << 2) + 1] - 1;
                setText(getTextLine(3), null);
                confirmTarget = 18;
            } else if (menuResult == 2) {
                restartLevel(0);
                nextState = 0;
            } else if (menuResult == 3) {
                textPage = 6;
                nextState = 6;
            } else if (menuResult == 4) {
                confirmMenu = 3;
                nextState = 12;
                confirmTarget = 3;
            } else if (menuResult == 5) {
                confirmMenu = 3;
                nextState = 12;
                confirmTarget = 17;
            }
        } else if (gameState == 7) {
            if (stateFrames == 0 && transition == 0) {
                setText(getTextLine(3), getTextLine(4));
            }
            menuResult = runMenu(buffer, getIndexTable(2), 0, getIndexTable(2).length, 2);
            if (menuResult == -1) {
                nextState = 3;
            } else if (menuResult == 0) {
                nextState = 10;
            } else if (menuResult == 1) {
                nextState = 9;
            } else if (menuResult == 2) {
                nextState = 4;
            }
        } else if (gameState == 5) {
            if (stateFrames == 0 && transition == 0) {
                setText(getTextLine(3), getTextLine(4));
            }
            menuResult = runMenu(buffer, getIndexTable(1), 0, getIndexTable(1).length, 2);
            if (menuResult == -1) {
                nextState = 3;
            } else if (menuResult == 0) {
                textPage = 6;
                nextState = 6;
            } else if (menuResult == 1) {
                nextState = 19;
            }
        } else if (gameState == 19) {
            if (stateFrames == 0 && transition == 0) {
                setText(getTextLine(3), getTextLine(4));
                findPageSlot(0);
                findPageSlot(1);
                findPageSlot(2);
                findPageSlot(3);
                findPageSlot(4);
                findPageSlot(5);
                findPageSlot(3);
                InputStream is = getResource("D12");
                skipBytes(is, 200);
                jumpFrames = new int[148];
                readInts(is, jumpFrames, 0, 148);
                dataB = new int[148];
                readInts(is, dataB, 0, 148);
                dataC = new int[28];
                readInts(is, dataC, 0, 28);
                dataD = new int[148];
                readInts(is, dataD, 0, 148);
                dataE = new int[260];
                readInts(is, dataE, 0, 260);
                colStarts = new int[16];
                readInts(is, colStarts, 0, 16);
                closeStream(is);
            }
            menuResult = runMenu(buffer, getIndexTable(4), 0, getIndexTable(4).length, 2);
            if (menuResult == -1) {
                freePage(0);
                freePage(1);
                freePage(2);
                freePage(3);
                freePage(4);
                freePage(5);
                freePage(3);
                jumpFrames = null;
                dataB = null;
                dataC = null;
                dataD = null;
                dataE = null;
                colStarts = null;
                nextState = 5;
            } else if (transition == 1) {
                drawLayeredSprite(66, 143, 1, stateFrames >> 2, menuResult & 0x7f);
                if (menuResult == 0) {
                    nextState = 20;
                } else if (menuResult == 1) {
                    nextState = 21;
                }
            }
        } else if (gameState == 20) {
            if (stateFrames == 0) {
                setText(null, getTextLine(4));
            }
            menuResult = runMenu(buffer, getIndexTable(9), 0, 1, 1);
            if (menuResult == -1) {
                nextState = 19;
            }
        } else if (gameState == 21) {
            if (stateFrames == 0) {
                setText(null, getTextLine(4));
            }
            menuResult = runMenu(buffer, getIndexTable(8), 0, 1, 1);
            if (menuResult == -1) {
                nextState = 19;
            }
        } else if (gameState == 9) {
            if (stateFrames == 0 && transition == 0) {
                setText(getTextLine(3), getTextLine(4));
                savedFocus[9] = selectedSetting;
            }
            menuResult = runMenu(buffer, getIndexTable(11), 0, getIndexTable(11).length, 2);
            if (menuResult == -1) {
                nextState = 7;
            } else if ((menuResult & 0x80) == 0) {
                selectedSetting = focusIndex;
                nextState = 7;
                saveSettings();
            }
        } else if (gameState == 6 || gameState == 4) {
            if (stateFrames == 0 && transition == 0) {
                if (gameState == 4) {
                    textPage = 7;
                }
                setText(null, getTextLine(4));
            }
            if (textPage == 7) {
                labels[0] = new StringBuffer().append("1.5.4");
            }
            menuResult = runMenu(buffer, getIndexTable(textPage), 0, 1, 1);
            if (menuResult == -1) {
                if (gameState == 4) {
                    nextState = 7;
                } else {
                    nextState = previousState;
                }
            }
        }

        if (transition == 2) {
            slideOffset >>= 1;
            if (stateFrames == 1) {
                slideOffset = 0;
                transitionArmed = 0;
                previousState = gameState;
                gameState = nextState;
                stateFrames = 0;
                transition = 0;
                scrollOffset = 0;
                scrollSpeed = 3;
                if (scrollSpeed < 0) {
                    scrollSpeed = -scrollSpeed;
                }
            }
        }
        // soft-key bar along the bottom of the screen
        if ((stateFlags & 0x200) == 0 && (stateFrames == 0 || stateFrames == 1)) {
            if (redrawSoftKeys == 1) {
                redrawSoftKeys = 0;
                buffer.setColor(-1);
                buffer.setClip(0, 157, 132, 176);
                buffer.fillRect(0, 157, 132, 19);
                buffer.setColor(0);
                font = Font.getFont(0, 0, 8);
                buffer.setFont(font);
            }
            if (rightLabel != null) {
                buffer.drawString(rightLabel.toString(), 130, 159, 24);
            }
            if (leftLabel != null) {
                buffer.drawString(leftLabel.toString(), 2, 159, 20);
            }
        }
        stateFrames++;
        if (gameState == 0) {
            stateFlags = 1024;
            buffer.setClip(0, 0, 132, 157);
            setClipRect(0, 0, 132, 157);
            selection = -1;
            unloadAllFrames();
            if (previousState != 18) {
                clearPageCache();
            } else if (confirmTarget != 18) {
                if ((statusFlags & 0x20) != 0) {
                    setText(getTextLine(131087), getTextLine(0));
                } else {
                    setText(null, getTextLine(0));
                }
            }
        } else if (nextState != gameState) {
            savedFocus[gameState] = focusIndex;
            if (transition != 2) {
                transition = 2;
                stateFrames = 0;
            }
        } else if (focusIndex != lastFocus) {
            lastFocus = focusIndex;
        }
    }

    public GameScreen(GameMidlet midlet) {
        super(false);
        this.midlet = midlet;
    }

    public void hideNotify() {
        hidden = true;
        counter = 0;
        wasHidden = true;
        startupCounter = -1;
        hideCount++;
    }

    public void showNotify() {
        hideNotify();
        counter = 0;
        startupCounter = -1;
        hidden = false;
    }

    public void initialize() {
        currentSound = -1;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("SB");
            bankFlags = (byte) resourceAsStream.read();
            short dataLength = readShort(resourceAsStream);
            soundData = new byte[dataLength];
            readBytes(resourceAsStream, soundData, 0, dataLength);
            soundCount = (byte) resourceAsStream.read();
            soundTypes = new byte[soundCount];
            readBytes(resourceAsStream, soundTypes, 0, soundCount);
            soundOffsets = new short[soundCount << 1];
            readShorts(resourceAsStream, soundOffsets, 0, soundCount << 1);
            int nameCount = resourceAsStream.read();
            soundNames = new StringBuffer[nameCount];
            for (int n = 0; n < nameCount; n++) {
                soundNames[n] = new StringBuffer();
                // names are stored zero-terminated
                for (int ch = resourceAsStream.read(); ch != 0; ch = resourceAsStream.read()) {
                    soundNames[n].append((char) ch);
                }
            }
            resourceAsStream.close();
        } catch (Exception e) {}
        allocateSounds(2, soundCount);
        keyTable = new int[35];
        keyTable2 = new int[35];
        InputStream stream = getResource("D0");
        skipBytes(stream, 0);
        readInts(stream, keyTable, 0, 35);
        readInts(stream, keyTable2, 0, 35);
        closeStream(stream);
        activeKeyTable = keyTable;
        queueIds = new int[16];
        queueValues = new int[16];
        resetKeys();
        setClipRect(0, 0, 132, 176);
        imageSlots = new byte[24];
        frameTable = new short[24][];
        frameImages = new Image[24];
        int slot = 0;
        while (slot < 24) {
            imageSlots[slot++] = -1;
        }
        pageSlots = new byte[11];
        pageCount = 0;
        int page = 0;
        while (page < 11) {
            pageSlots[page++] = -1;
        }
        labels = new StringBuffer[20];
        savedFocus = new int[23];
        menuPosX = new int[30];
        menuIconIds = new int[15];
        menuPosY = new int[30];
        menuWidths = new int[30];
        menuIcons = new Image[15];
        rand = new Random();
        rand.setSeed(System.currentTimeMillis());
        loadSettings();
        stateFlagTable = new int[23];
        InputStream stream1 = getResource("D0");
        skipBytes(stream1, 280);
        readInts(stream1, stateFlagTable, 0, 23);
        closeStream(stream1);
        random = new Random();
        InputStream stream2 = getResource("D12");
        skipBytes(stream2, 3904);
        mapTable = new int[35];
        readInts(stream2, mapTable, 0, 35);
        closeStream(stream2);
        work = new WorkerTask(this);
        thread = new Thread(thread);
        thread.start();
    }
}
