package game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public long startTime;
    public long frameStart;
    public boolean paused2 = false;
    public StringBuffer leftLabel = null;
    public Graphics bufferGraphics;
    public Graphics screenGraphics;
    public int barPos = 0;
    public byte lastKey = 0;
    public byte gameState;
    public byte subState;
    public StringBuffer[] soundNames;
    public Player bgmPlayer;
    public ByteArrayInputStream[] soundStreams;
    public int actorIndex;
    public int frameCounter2;
    public int keysPressed;
    public int scrollOffset;
    public int cameraX;
    public int cameraY;
    public int alignX;
    public int layerRows;
    public int layerPixelWidth;
    public int layerPixelHeight;
    public int mapColumns;
    public int mapRows;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public int mapCellCount;
    public byte[] imageTable;
    public byte[] mapCellMap;
    public byte[] sceneBytes;
    public int screenX;
    public int screenY;
    public TiledLayer tileLayer;
    public Image tileImage;
    public StringBuffer cachedSheet = null;
    public StringBuffer cachedMap = null;
    public int loadState = 100;
    public int loadIndex = 0;
    public int lives = 4;
    public int currentLevel = 0;
    public int frameCounter = 0;
    public int[] levelRefs;
    public int[] levelTimes;
    public int counter = 0;
    public boolean paused = false;
    public boolean dirty = false;
    public int animState;
    public int activeObject;
    public int actorCount2;
    public int flags = 0;
    public int eventCode;
    public int[] actorData;
    public byte[] counters;
    public int activeSide = 0;
    public int animFlags = 0;
    public int[] actorSlots;
    public int[] cursorPos;
    public int[] animFrames;
    public int[] dataB;
    public int[] dataC;
    public int[] dataD;
    public int[] dataE;
    public int[] colStarts;
    public int[] colEnds;
    public int[] blockIds;
    public int[] blockFlags;
    public int[] blockCounts;
    public byte[] eventScript;
    public byte eventCount;
    public byte rawC = 0;
    public short[] savedX;
    public short[] savedY;
    public short[] savedHealth;
    public short[] savedFrames;
    public byte[] savedType;
    public byte[] savedFlags;
    public byte[] savedCounter;
    public byte[] savedState;
    public byte[] savedDir;
    public short[] savedLink;
    public short[] savedMode;
    public byte[] savedGroup;
    public byte[] savedAmmo;
    public byte actorCount;
    public short[] unitX;
    public short[] unitY;
    public short[] health;
    public short[] actorFrames;
    public byte[] unitType;
    public byte[] unitFlags;
    public byte[] actorCounter;
    public byte[] actorState;
    public byte[] actorDir;
    public short[] actorLink;
    public short[] actorMode;
    public byte[] objectGroups;
    public byte[] ammo;
    public byte[] hitBoxes;
    public byte[] actionData;
    public int[] levelData;
    public int[] actionParams;
    public byte actionFlag;
    public int lastIndex;
    public byte dirX = 0;
    public byte savedDirX = 0;
    public long animTimeA = -1L;
    public long animTimeB = -1L;
    public long animTimeC = -1L;
    public long animTimeD = -1L;
    public int bonusCounter = -1;
    public short[][] frameTable;
    public byte currentScreen = 1;
    public byte nextScreen = 1;

    public void initTileLayer() {
        alignX = 9;
        ++alignX;
        layerPixelWidth = alignX * 16;
        screenX = 0;
        layerRows = 10;
        ++layerRows;
        layerPixelHeight = layerRows * 16;
        screenY = 0;
        tileLayer = new TiledLayer(alignX, layerRows, tileImage, 16, 16);
    }

    public void releaseResources() {
        cachedSheet = null;
        cachedMap = null;
        tileLayer = null;
        tileImage = null;
        System.gc();
    }

    public void loadLevel(final StringBuffer mapName, final int memAddr) {
        final InputStream input = getResource(mapName.toString());
        skipBytes(input, memAddr);
        mapColumns = readByte(input);
        mapRows = readByte(input);
        mapCellCount = mapColumns * mapRows;
        mapCellMap = new byte[mapCellCount];
        readBytes(input, mapCellMap, 0, mapCellCount);
        readObjects(input, 0);
        closeStream(input);
        mapPixelWidth = mapColumns * 4 * 16;
        mapPixelHeight = mapRows * 4 * 16;
        cameraY = (cameraX = 0);
    }

    // Loads the tile sheet and tile table in steps; returns the progress in percent.
    public int loadAssets(final StringBuffer sheetName, final StringBuffer mapName, final int offset) {
        if (cachedSheet != null && cachedMap != null && sheetName.toString().compareTo(cachedSheet.toString()) == 0 && mapName.toString().compareTo(cachedMap.toString()) == 0) {
            return 100;
        }
        if (loadState == 100) {
            releaseResources();
            if (tileImage != null) {
                tileImage = null;
                System.gc();
                return 0;
            }
            tileImage = loadImage(sheetName.toString());
            loadState = 20;
            return loadState;
        }
        if (loadState == 20) {
            final InputStream input = getResource(mapName.toString());
            skipBytes(input, offset);
            int rowCount = readByte(input);
            if (rowCount < 0) {
                rowCount += 256;
            }
            imageTable = new byte[rowCount * 4 * 4];
            for (int row = 0; row < rowCount; ++row) {
                readBytes(input, imageTable, row * 4 * 4, 16);
            }
            int count = toUnsigned(readByte(input)) + 1;
            sceneBytes = new byte[count];
            readBytes(input, sceneBytes, 0, count);
            closeStream(input);
            loadState = 40;
            return loadState;
        }
        cachedSheet = sheetName;
        cachedMap = mapName;
        initTileLayer();
        loadState = 100;
        return loadState;
    }

    // The map is made of a left and a right half; the view is kept inside one of them.
    public void clampScroll(int scrollX, int scrollY) {
        scrollX -= 66;
        scrollY -= 130;
        if (scrollX > mapPixelWidth >> 1) {
            if (scrollX > mapPixelWidth - 132) {
                scrollX = mapPixelWidth - 132;
            }
        } else {
            if (scrollX > (mapPixelWidth >> 1) - 132) {
                scrollX = (mapPixelWidth >> 1) - 132;
            }
            if (scrollX < 0) {
                scrollX = 0;
            }
        }
        if (scrollY > mapPixelHeight - 157) {
            scrollY = mapPixelHeight - 157;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        cameraX = scrollX;
        cameraY = scrollY;
        redrawAll();
    }

    public boolean scrollView(final int viewX, final int viewY, final int step, final int smooth) {
        int targetX = viewX - 66;
        if (viewX > mapPixelWidth >> 1 && targetX <= mapPixelWidth >> 1) {
            targetX = (mapPixelWidth >> 1) + 1;
        }
        return moveView(targetX, viewY - 78 - 52, step, smooth);
    }

    // Moves the camera towards the target by at most panX/panY pixels and redraws the newly exposed edges.
    public boolean moveView(int targetX, int targetY, final int panX, final int panY) {
        boolean scrolled = true;
        if (targetX > mapPixelWidth >> 1) {
            if (targetX > mapPixelWidth - 132) {
                targetX = mapPixelWidth - 132;
            }
        } else {
            if (targetX < 0) {
                targetX = 0;
            }
            if (targetX > (mapPixelWidth >> 1) - 132) {
                targetX = (mapPixelWidth >> 1) - 132;
            }
        }
        if (targetY < 0) {
            targetY = 0;
        }
        if (targetY > mapPixelHeight - 157) {
            targetY = mapPixelHeight - 157;
        }
        if (cameraX == targetX && cameraY == targetY) {
            scrolled = false;
        }
        int nextX;
        if (cameraX <= targetX) {
            if (cameraX + panX < targetX) {
                targetX = cameraX + panX;
            }
            nextX = targetX + 132;
        } else {
            if (cameraX - panX > targetX) {
                targetX = cameraX - panX;
            }
            nextX = targetX;
        }
        cameraX = targetX;
        int nextY;
        if (cameraY <= targetY) {
            if (cameraY + panY < targetY) {
                targetY = cameraY + panY;
            }
            nextY = targetY + 157;
        } else {
            if (cameraY - panY > targetY) {
                targetY = cameraY - panY;
            }
            nextY = targetY;
        }
        cameraY = targetY;
        drawColumn(nextX, cameraY);
        drawRow(cameraX, nextY, -1);
        return scrolled;
    }

    public void redrawAll() {
        for (int i = 0; i < layerRows; ++i) {
            drawRow(cameraX, cameraY + (i << 4), -1);
        }
    }

    // Map cells are 4x4 blocks of 16-pixel tiles; the tile layer wraps around.
    public void drawColumn(int worldX, int worldY) {
        if (worldX < 0) {
            worldX = -worldX;
        }
        if (worldY < 0) {
            worldY = -worldY;
        }
        if (worldX >= mapPixelWidth) {
            worldX = mapPixelWidth - 1;
        }
        final int colCell = worldX >> 4;
        final int col = colCell % alignX;
        final int rowCell = worldY >> 4;
        int row = rowCell % layerRows;
        final int colImg = colCell & 0x3;
        int startRow = rowCell & 0x3;
        int cell = (colCell >> 2) + (rowCell >> 2) * mapColumns;
        int val = mapCellMap[cell];
        if (val < 0) {
            val += 256;
        }
        int writePos = (val << 4) + colImg + (startRow << 2);
        int lastRow = mapPixelHeight - 1 - worldY >> 4;
        if (lastRow >= layerRows) {
            lastRow = layerRows;
        }
        for (int i = 0; i < lastRow; ++i) {
            setTile(col, row, imageTable[writePos]);
            if (++row == layerRows) {
                row = 0;
            }
            ++startRow;
            if (startRow == 4) {
                cell += mapColumns;
                startRow = 0;
                val = mapCellMap[cell];
                if (val < 0) {
                    val += 256;
                }
                writePos = (val << 4) + colImg + (startRow << 2);
            } else {
                writePos += 4;
            }
        }
    }

    public void drawRow(int worldX, int worldY, final int colCount) {
        if (worldX < 0) {
            worldX = -worldX;
        }
        if (worldY < 0) {
            worldY = -worldY;
        }
        if (worldY >= mapPixelHeight) {
            worldY = mapPixelHeight - 1;
        }
        final int colCell = worldX >> 4;
        int col = colCell % alignX;
        final int rowCell = worldY >> 4;
        final int row = rowCell % layerRows;
        int startCol = colCell & 0x3;
        final int rowOfs = (rowCell & 0x3) << 2;
        int cell = (colCell >> 2) + (rowCell >> 2) * mapColumns;
        int val = mapCellMap[cell];
        if (val < 0) {
            val += 256;
        }
        int writePos = (val << 4) + startCol + rowOfs;
        int colsToDraw;
        if (colCount != -1) {
            colsToDraw = colCount;
        } else {
            colsToDraw = mapPixelWidth - 1 - worldX >> 4;
            if (colsToDraw >= alignX) {
                colsToDraw = alignX;
            }
        }
        for (int i = 0; i < colsToDraw; ++i) {
            setTile(col, row, imageTable[writePos]);
            if (++col == alignX) {
                col = 0;
            }
            ++startCol;
            if (startCol == 4) {
                ++cell;
                startCol = 0;
                val = mapCellMap[cell];
                if (val < 0) {
                    val += 256;
                }
                writePos = (val << 4) + startCol + rowOfs;
            } else {
                ++writePos;
            }
        }
    }

    public void setTile(final int col, final int row, final int val) {
        int tileId = val;
        if (tileId < 0) {
            tileId += 256;
        }
        tileLayer.setCell(col, row, tileId + 1);
    }

    public void paintLayers() {
        bufferGraphics.setClip(screenX, screenY, 132, 157);
        final int xEnd = cameraX % layerPixelWidth;
        final int yEnd = cameraY % layerPixelHeight;
        tileLayer.setPosition(screenX - xEnd, screenY - yEnd);
        tileLayer.paint(bufferGraphics);
        if (layerPixelWidth - xEnd < 132) {
            tileLayer.setPosition(screenX - xEnd + layerPixelWidth, screenY - yEnd);
            tileLayer.paint(bufferGraphics);
        }
        if (layerPixelHeight - yEnd < 157) {
            tileLayer.setPosition(screenX - xEnd, screenY - yEnd + layerPixelHeight);
            tileLayer.paint(bufferGraphics);
            if (layerPixelWidth - xEnd < 132) {
                tileLayer.setPosition(screenX - xEnd + layerPixelWidth, screenY - yEnd + layerPixelHeight);
                tileLayer.paint(bufferGraphics);
            }
        }
    }

    public void loadLevelData(final int screen) {
        dirty = true;
        blockCounts = new int[20];
        final InputStream objStream = getResource("D12");
        readInts(objStream, levelTimes = new int[35], 0, 35);
        readInts(objStream, blockFlags = new int[15], 0, 15);
        readInts(objStream, animFrames = new int[148], 0, 148);
        readInts(objStream, dataB = new int[148], 0, 148);
        readInts(objStream, dataC = new int[28], 0, 28);
        readInts(objStream, dataD = new int[148], 0, 148);
        readInts(objStream, dataE = new int[260], 0, 260);
        readInts(objStream, colStarts = new int[16], 0, 16);
        readInts(objStream, colEnds = new int[6], 0, 6);
        readInts(objStream, blockIds = new int[2], 0, 2);
        readBytes(objStream, hitBoxes = new byte[372], 0, 372);
        readInts(objStream, levelData = new int[28], 0, 28);
        readInts(objStream, actionParams = new int[49], 0, 49);
        closeStream(objStream);
        loadIndex = 0;
        actorData = new int[30];
        counters = new byte[12];
        actorSlots = new int[96];
        cursorPos = new int[5];
        currentLevel = screen;
        animState = (activeObject = 0);
        eventCode = levelData[(currentLevel << 2) + 1] - 1;
        counter = 0;
        flags = actionParams[currentLevel * 7 + 2];
        nextScreen = 0;
    }

    public void unloadLevel(final boolean mask) {
        dirty = false;
        resetState(0, mask);
        clearPageCache();
        releaseText(lives);
        actorData = null;
        actorSlots = null;
        blockCounts = null;
        blockIds = null;
        colEnds = null;
        colStarts = null;
        dataE = null;
        dataD = null;
        dataC = null;
        dataB = null;
        animFrames = null;
        actionParams = null;
        levelData = null;
        cursorPos = null;
        blockFlags = null;
        levelTimes = null;
        actorFrames = null;
        health = null;
        actorMode = null;
        actorLink = null;
        unitY = null;
        unitX = null;
        savedMode = null;
        savedLink = null;
        savedFrames = null;
        savedHealth = null;
        savedY = null;
        savedX = null;
        counters = null;
        hitBoxes = null;
        eventScript = null;
        savedGroup = null;
        objectGroups = null;
        ammo = null;
        actionData = null;
        actorDir = null;
        actorState = null;
        actorCounter = null;
        unitFlags = null;
        unitType = null;
        savedAmmo = null;
        savedDir = null;
        savedState = null;
        savedCounter = null;
        savedFlags = null;
        savedType = null;
        loadIndex = 0;
        flags = 0;
        System.gc();
        if (!mask) {
            currentScreen = (nextScreen = 14);
        }
    }

    public void resetState(final int id, final boolean inv) {
        activeSide = 0;
        if (id != 0) {
            dirX = savedDirX;
            actorData[25] = actorData[26];
            actorData[10] = actorData[11];
            actorData[12] = actorData[13];
            counters[1] = counters[7];
            counters[4] = counters[9];
            counters[3] = counters[8];
            counters[2] = counters[10];
            counters[0] = counters[6];
            counters[5] = counters[11];
        } else {
            dirX = 0;
            actorData[25] = 3;
            actorData[10] = 5;
            actorData[12] = actionParams[currentLevel * 7 + 4];
            final byte[] counters = this.counters;
            final byte zero = (this.counters[5] = 0);
            counters[0] = (counters[2] = (counters[3] = (counters[4] = (counters[1] = zero))));
        }
        frameCounter2 = 0;
        keysPressed = 0;
        actorIndex = 0;
        eventCode = 0;
        if (inv) {
            setText(null, getTextLine(0));
        }
        activeObject = id;
        animTimeD = (animTimeC = (animTimeB = (animTimeA = -1L)));
        flags = (animFlags = 0);
        flags = actionParams[currentLevel * 7 + 2];
    }

    // Switches to another section of the level; objects flagged with 0x2 keep their state across sections.
    public void reloadLevel(final int memAddr) {
        final InputStream levelObjs = getResource(new StringBuffer("D").append(levelRefs[currentLevel * 5]).toString());
        skipBytes(levelObjs, levelRefs[currentLevel * 5 + 1]);
        skipBytes(levelObjs, readByte(levelObjs) * readByte(levelObjs));
        activeObject = memAddr;
        if (memAddr == 0) {
            savedMode = null;
            savedLink = null;
            savedFrames = null;
            savedHealth = null;
            savedY = null;
            savedX = null;
            savedAmmo = null;
            savedGroup = null;
            savedDir = null;
            savedState = null;
            savedCounter = null;
            savedFlags = null;
            savedType = null;
        }
        int j = 0;
        if (memAddr > 0) {
            for (int i = 0; i < actorCount; ++i) {
                if ((unitFlags[i] & 2) != 0) {
                    savedX[j] = unitX[i];
                    savedY[j] = unitY[i];
                    savedHealth[j] = health[i];
                    savedFrames[j] = actorFrames[i];
                    savedType[j] = unitType[i];
                    savedFlags[j] = unitFlags[i];
                    savedCounter[j] = actorCounter[i];
                    savedState[j] = actorState[i];
                    savedDir[j] = actorDir[i];
                    savedLink[j] = actorLink[i];
                    savedMode[j] = actorMode[i];
                    savedGroup[j] = objectGroups[i];
                    savedAmmo[j] = ammo[i];
                    ++j;
                }
            }
        }
        unitX = null;
        unitY = null;
        health = null;
        actorFrames = null;
        unitType = null;
        unitFlags = null;
        actorCounter = null;
        actorState = null;
        actorDir = null;
        actorLink = null;
        actorMode = null;
        objectGroups = null;
        actionData = null;
        ammo = null;
        eventScript = null;
        readObjects(levelObjs, memAddr);
        if (memAddr > 0) {
            int k = 0;
            for (int l = 0; l < actorCount; ++l) {
                int n = 0;
                if ((unitFlags[l] & 2) != 0) {
                    n = 1;
                    if (unitType[l] == 29 && savedAmmo[k] == -1) {
                        ++k;
                        continue;
                    }
                    if (unitType[l] != 10) {
                        if (24 > unitType[l] || unitType[l] > 29) {
                            unitX[l] = savedX[k];
                            unitY[l] = savedY[k];
                            actorDir[l] = savedDir[k];
                            actorLink[l] = savedLink[k];
                            actorMode[l] = savedMode[k];
                            health[l] = savedHealth[k];
                        }
                        actorFrames[l] = savedFrames[k];
                        unitType[l] = savedType[k];
                        unitFlags[l] = savedFlags[k];
                        actorCounter[l] = savedCounter[k];
                        actorState[l] = savedState[k];
                        objectGroups[l] = savedGroup[k];
                        ammo[l] = savedAmmo[k];
                    }
                    ++k;
                }
                if (n == 1 && unitType[l] == 10 && savedAmmo[k - 1] == 1) {
                    unitFlags[l] &= ~0x10;
                }
            }
        }
        resetState(memAddr, true);
        clampScroll(actorData[activeSide * 15 + 0], actorData[activeSide * 15 + 1]);
        closeStream(levelObjs);
    }

    public void readObjects(final InputStream input, final int memAddr) {
        actorCount2 = readByte(input);
        for (byte id = 0; id < actorCount2; ++id) {
            if (id == activeObject) {
                actorData[0] = readShort(input) & ~0xf;
                actorData[1] = readShort(input) & ~0xf;
                activeSide = 0;
                alignPlayerY(true);
                actorData[15] = actorData[0];
                actorData[16] = actorData[1];
                actorData[25] = 3;
                actorData[10] = 5;
                actorData[12] = actionParams[currentLevel * 7 + 4];
                actorData[27] = actionParams[currentLevel * 7 + 5];
                final byte dir = (byte) readShort(input);
                actorData[8] = dir;
                actorData[23] = actorData[8];
                int step = 1;
                if (actorData[8] == 0) {
                    step = -1;
                }
                actorData[14] = 6;
                actorData[29] = 0;
                actorData[19] = 0;
                // Trail positions behind the player, three values each.
                for (int i = 0; i < 6; ++i) {
                    actorSlots[i * 3 + 0] = actorData[0] - (5 - i) * 4 * step;
                    actorSlots[i * 3 + 1] = actorData[1];
                    actorSlots[i * 3 + 2] = actorData[8];
                }
                actorData[15] = actorData[0] - 24 * step;
            } else {
                skipBytes(input, 6);
            }
        }
        actorCount = readByte(input);
        unitX = new short[actorCount];
        unitY = new short[actorCount];
        health = new short[actorCount];
        actorFrames = new short[actorCount];
        unitType = new byte[actorCount];
        unitFlags = new byte[actorCount];
        actorCounter = new byte[actorCount];
        actorState = new byte[actorCount];
        actorDir = new byte[actorCount];
        actorLink = new short[actorCount];
        actorMode = new short[actorCount];
        objectGroups = new byte[actorCount];
        actionData = new byte[actorCount];
        ammo = new byte[actorCount];
        actionFlag = -1;
        for (byte i = 0; i < actorCount; ++i) {
            unitType[i] = readByte(input);
            unitFlags[i] = readByte(input);
            actorCounter[i] = readByte(input);
            actorState[i] = readByte(input);
            unitX[i] = readShort(input);
            unitY[i] = readShort(input);
            health[i] = readShort(input);
            actorFrames[i] = readShort(input);
            actorDir[i] = readByte(input);
            actorLink[i] = readShort(input);
            actorMode[i] = readShort(input);
            objectGroups[i] = readByte(input);
            if (24 <= unitType[i] && unitType[i] <= 29) {
                actorMode[i] = 0;
                actorState[i] = 0;
                actorCounter[i] = 0;
                health[i] = 0;
                ammo[i] = 2;
                snapSpriteY(i);
            } else if (unitType[i] == 2) {
                actorMode[i] = 0;
            } else if (unitType[i] == 10) {
                ammo[i] = -1;
            }
            if ((unitFlags[i] & 2) != 0 && memAddr == 0) {
                ++rawC;
            }
            if ((unitType[i] & 0x80) != 0 && actionFlag == -1) {
                actionFlag = i;
            }
        }
        if (memAddr == 0) {
            savedX = new short[rawC];
            savedY = new short[rawC];
            savedHealth = new short[rawC];
            savedFrames = new short[rawC];
            savedType = new byte[rawC];
            savedFlags = new byte[rawC];
            savedCounter = new byte[rawC];
            savedState = new byte[rawC];
            savedDir = new byte[rawC];
            savedLink = new short[rawC];
            savedMode = new short[rawC];
            savedGroup = new byte[rawC];
            savedAmmo = new byte[rawC];
        }
        eventCount = readByte(input);
        eventCount--;
        eventScript = new byte[eventCount];
        for (int i = 0; i < eventCount; ++i) {
            final byte def = readByte(input);
            eventScript[i] = def;
        }
        lastIndex = -1;
    }

    public void drawObject(final int index) {
        final byte objTyp = unitType[index];
        int bonusTexId = actorState[index] + levelData[currentLevel << 2];
        if (objectGroups[index] == 0) {
            bonusTexId = actorState[index] + 1179648;
        }
        if ((actorCounter[index] & 0x10) != 0x0) {
            bonusTexId = actorState[index] + 1048576;
        }
        if (objTyp == 22 && (unitFlags[index] & 0x4) != 0x0) {
            if (bonusCounter == -1) {
                bonusCounter = 1048576;
            } else {
                ++bonusCounter;
            }
            if (bonusCounter < 1048578) {
                bonusTexId = bonusCounter;
            } else {
                bonusTexId = -1;
            }
            unitY[index] = (short) actorData[1];
        } else if (objTyp == 20) {
            bonusTexId += (frameCounter & 0x1);
        }
        final int _x = unitX[index] - cameraX;
        final int _y = unitY[index] - cameraY;
        if (bonusTexId != -1) {
            drawSprite(_x, _y, bonusTexId, bufferGraphics, screenGraphics);
        }
        bufferGraphics.setColor(16711680);
        if ((objTyp == 12 || objTyp == 19 || objTyp == 21)) {
            if (actorMode[index] == -1) {
                bufferGraphics.drawLine(_x + 7, _y + 16, _x + 7, actorData[activeSide * 15 + 1] - cameraY + 4);
            }
        } else if (objTyp == 16 && (flags & 0x200) != 0x0) {
            if ((flags & 0x400) == 0x0) {
                drawSprite(_x + 6, _y + 40, 983040 + (frameCounter >> 1) % 2, bufferGraphics, screenGraphics);
            }
        } else if (objTyp == 18 && (flags & 0x200) != 0x0) {
            if ((flags & 0x400) == 0x0 && actorLink[index] == -1) {
                drawSprite(_x + 16, _y + 8, 983040 + (frameCounter >> 1) % 2, bufferGraphics, screenGraphics);
                flags |= 0x1000;
            }
        } else if (objTyp == 17) {
            drawSprite(_x + (getSpriteWidth(bonusTexId) >> 1), actorData[activeSide * 15 + 1] - cameraY - 47, 851994 + ((frameCounter >> 1) & 0x3), bufferGraphics, screenGraphics);
        }
    }
}
