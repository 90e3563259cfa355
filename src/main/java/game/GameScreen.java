package game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
	public long actBeforeSleepTime;
	public long timeA;
	public boolean paused1 = false;
	public static boolean active = false;
	public StringBuffer rightLabel = null;
	public StringBuffer leftLabel = null;
	public int dirtyStatus = 0;
	public int prevKeys = 0;
	public Graphics bufferGraphics;
	public Graphics screenGraphics;
	public int bgIndex = 0;
	public int barPos = 0;
	public int level = 1;
	public byte currentTrack;
	public byte lastKey = 0;
	public byte mapFlagA;
	public byte[] scriptBytes;
	public byte mode;
	public byte[] script;
	public StringBuffer[] soundNames;
	public short[] shortTable;
	public int playedCount = 0;
	public Player player;
	public ByteArrayInputStream[] soundStreams;
	public byte[][] soundData;
	public int playingSound;
	public int soundCount = 0;
	public static Font font;
	public static int maxTextWidth;
	public static StringBuffer[] labels;
	public static int menuState;
	public static int imageWidth;
	public static int imageHeight;
	public int gridWidth;
	public int keyIndex;
	public int actorIndex;
	public int keyStateHeld;
	public int[] itemPositions;
	public int[] cursorPath;
	public int frameCounter2;
	public int keyStatePrev;
	public int keysPressed;
	public int lastKey2;
	public int actorCount2;
	public int cursorIndex;
	public int[] activeTable;
	public int[] altTable;
	public int[] keyWeights;
	public Random random;
	public int areaX;
	public int areaY;
	public int areaWidth;
	public int areaHeight;
	public int stepX;
	public int stepY;
	public int offset;
	public int span;
	public int phase;
	public int x2;
	public int y2;
	public byte[] layerData;
	public byte[] layerFlags;
	public byte[] layerTiles;
	public int tileCols;
	public int tileRows;
	public TiledLayer tiledLayer;
	public Image mapImage;
	public StringBuffer nameStr = null;
	public StringBuffer mapStr = null;
	public int percentBase = 100;
	public int tsTime = 0;
	public int lives = 4;
	public int currentLevel = 0;
	public int capPress = 0;
	public int x3;
	public int y3;
	public int w3;
	public int h3;
	public int minScrollX = 0;
	public int upgradeId = 0;
	public int[] levelRefs;
	public boolean enabled = true;
	public boolean finished = false;
	public int bar;
	public int[] levelTimes;
	public int counter = 0;
	public boolean flagged = false;
	public boolean busy = false;
	public int animState;
	public int activeObject;
	public int cellW;
	public int cellH;
	public int flags = 0;
	public int lastUiFlags = -1;
	public int eventCode;
	public int menuY;
	public int aimDir;
	public int[] actorData;
	public byte[] counters;
	public int activeSide = 0;
	public int animFlags = 0;
	public int cooldown = 0;
	public int[] colEnds;
	public int eventCount2;
	public int eventData;
	public byte animFrame;
	public int[] cursorPos;
	public int[] animFrames;
	public int[] dataB;
	public int[] dataC;
	public int[] dataD;
	public int[] dataE;
	public int[] dataF;
	public int[] colStarts;
	public int[] blockIds;
	public int[] blockFlags;
	public int[] blockCounts;
	public int blockTotal;
	public byte[] sData;
	public byte sDataLen;
	public byte sDataPos = 0;
	public short[] actData;
	public short[] actData2;
	public short[] actData3;
	public short[] actData4;
	public byte[] actData5;
	public byte[] actData6;
	public byte[] actData7;
	public byte[] actData145;
	public byte[] actData8;
	public short[] actData9;
	public short[] actData10;
	public byte[] actData11;
	public byte[] actData12;
	public byte actDataLen;
	public short[] d2;
	public short[] d3;
	public short[] d4;
	public short[] d5;
	public byte[] act1;
	public byte[] act2;
	public byte[] act3;
	public byte[] act4;
	public byte[] act5;
	public short[] ee1;
	public short[] ee2;
	public byte[] ee3;
	public byte[] ee4;
	public byte[] ee5;
	public byte eeLen;
	public byte[] ones;
	public int[] gridA;
	public int[] gridB;
	public byte ff;
	public int gg;
	public byte x = 0;
	public byte y = 0;
	public byte x4 = 0;
	public long lastTimeRotate = -1L;
	public long lastTimeTemp = -1L;
	public long lastTimeWindStrength = -1L;
	public long lastTimeWind = -1L;
	public int temp2 = -1;
	public int cellIndex;
	public int temp3 = -1;
	public boolean temp4;
	public int temp5 = -1;
	public int temp6 = -1;
	public int windDir = -1;
	public int temp10 = -1;
	public int temp7 = 0;
	public int temp8 = 0;
	public int windDuration = 0;
	public int windStrength = 0;
	public int windTemperature = 0;
	public int temp9 = 0;
	public byte[] images;
	public short[][] frameData;
	public Image[] objectImages;
	public int bgAnimation;
	public int txtLines;
	public int txtWidth;
	public int txtHeight;
	public int mrTxt = 0;
	public byte columnIndex;
	public byte[] fontMap;
	public StringBuffer[][] theText;
	public int mrTxt1 = 0;
	public int[][] textBounds;
	public WorkerTask callback;
	public Thread thread;
	public byte threadFlag = 0;
	public int[] resourceIds = { 0x160000, 0x160001, 0x160002 };
	public long savedTime;
	public Random rnd;
	public byte gameState = 1;
	public byte subState = 0;
	public byte nextState = 1;
	public byte soundVolume;
	public int soundFlags = 1;
	public byte bVibrate = 0;
	public byte fxVolume = 0;
	public byte hintChecked = 0;
	public int selHintWaitForBlock = 0;
	public int ship = 0;
	public int shipsMatrix = 0;
	public byte volumeLevel = 0;
	public int mrLeftFont = 1;
	public int selHint = 1;
	public int viewOffset = 0;
	public int stepCount = 0;
	public int[] optionValues;
	public int[] optionLimits;
	public Image[] optionsICONS;
	public int[] optionX;
	public int[] optionY;
	public int selectedMask = 0;
	public int pageIndex = 0;
	public int pageCount = 0;
	public int visibleRows = 3;
	public int[] rowHeights;
	public int rowOffset;
	public int rowCount;
	public boolean deathSkipPause;
	public int vel = 0;
	public int[] scoreTable;
	public byte kk = 0;
	public byte kk1 = 0;
	public byte kk2 = 0;
	public int selectedItem = -1;
	public int eventTimer;
	private GameMidlet midlet;
	public boolean repaintPending = false;
	public int ticks = 0;

	public void run() {
		setFullScreenMode(true);
		Thread thread = Thread.currentThread();
		// a state of 0 ends the main loop and the application
		while (midlet.state != 0) {
			if (!paused1) {
				timeA = System.currentTimeMillis();

				active = false;
				repaint();
				while (!active) {
					thread.yield();
				}
				try {
					while ( (System.currentTimeMillis() - timeA) < actBeforeSleepTime)
						thread.yield();
				} catch (Exception ex) {
				}

			} else {
				thread.yield();
			}
		}
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}


	public void setText(StringBuffer l, StringBuffer r) {
		leftLabel = l;
		rightLabel = r;
		dirtyStatus = 1;
	}

	public void setScene(int v) {
		if (columnIndex != v) {
			clearTextCache();
			columnIndex = (byte) v;
			reloadTexts();
		}
	}

	public synchronized void playerUpdate(Player source, String event, Object eventData) {
		if (event.compareTo(PlayerListener.END_OF_MEDIA) == 0) {
			playingSound = -1;
		}
	}

	public int getEntryCount() {
		if (currentTrack == -1) {
			return 0;
		}
		int i = scriptBytes[ (int) currentTrack << 1] +
				(scriptBytes[ ( (int) currentTrack << 1) + 1] << 8);
		return scriptBytes[i];
	}

	public boolean loadNextClip() {
		if (currentTrack == -1) {
			return true;
		}
		int i = scriptBytes[ (int) currentTrack << 1] +
				(scriptBytes[ ( (int) currentTrack << 1) + 1] << 8);
		int j = 0;
		byte chunkId = scriptBytes[i + 1 + playedCount];
		InputStream dinputstream;
		try {
			dinputstream = getClass().getResourceAsStream("S" + j);
			dinputstream.skip(shortTable[ (int) chunkId << 1]);
			loadPlayer( (int) chunkId, dinputstream, shortTable[ 1 + ( (int) chunkId << 1)]);
			playedCount++;
		} catch (Exception ex) {}
		return playedCount == getEntryCount();


	}

	public void playSequence(int track) {
		if (currentTrack == track) {
			return;
		}
		if (track >= mapFlagA) {
			return;
		}
		if (currentTrack != -1) {
			stopSequence(false);
		}
		int i = scriptBytes[track << 1] + (scriptBytes[ (track << 1) + 1] << 8);
		try {
			byte chunkId;
			int j = 0;
			for (int k = scriptBytes[i++]; k > 0; k--) {
				chunkId = scriptBytes[i++];
				InputStream dinputstream;
				dinputstream = getClass().getResourceAsStream("S" + j);
				dinputstream.skip(shortTable[ (int) chunkId << 1]);
				loadPlayer( (int) chunkId, dinputstream, shortTable[ 1 + ( (int) chunkId << 1)]);
			}

		} catch (Exception ex) {}
		currentTrack = (byte) track;
	}


	public void stopSequence(boolean final_stop) {
		if (currentTrack == -1) {
			return;
		}
		setVolume(0, 0);
		setVolume(1, 0);
		playingSound = -1;
		playingSound = -1;
		int i = scriptBytes[ (int) currentTrack << 1] +
				(scriptBytes[ ( (int) currentTrack << 1) + 1] << 8);
		for (int j = scriptBytes[i++]; j != 0; j--) {
			releasePlayer(scriptBytes[i++]);
		}
		if (!final_stop) {
			currentTrack = -1;
		} else {
			playedCount = 0;
		}
	}

	public void initPlayers(int offset, int numChannels) {
		if (numChannels <= 0) {
			return;
		}
		soundStreams = new ByteArrayInputStream[numChannels];
		soundData = new byte[numChannels][];
		soundCount = numChannels;
		playingSound = -1;
		for (int i = 0; i < soundCount; i++) {
			soundStreams[i] = null;
		}
	}

	public void loadPlayer(int index, InputStream stream, int size) throws Exception {
		if (soundStreams[index] == null) {
			byte[] b = new byte[size];
			stream.read(b, 0, size);
			soundData[index] = b;
			soundStreams[index] = new ByteArrayInputStream(b);
			player = Manager.createPlayer(soundStreams[index], soundNames[script[index]].toString());
		}
	}


	public void playSound(int index, int repeatCount, int vol, int sync) {
		try {
			if (vol == 0) {
				return;
			}
			if (index > soundCount) {
				return;
			}
			if (player != null) {
				player.stop();
				player.deallocate();
				player.close();
			}
			if (soundStreams[index] == null) {
				soundStreams[index] = new ByteArrayInputStream(soundData[index]);
			}
			soundStreams[index].reset();
			player = Manager.createPlayer(soundStreams[index], soundNames[script[index]].toString());
			player.realize();
			while (player.getState() != player.REALIZED) {
				Thread.currentThread().yield();
			}
			player.setLoopCount(sync);
			player.start();
			while (player.getState() != player.STARTED) {
				Thread.currentThread().yield();
			}
			playingSound = index;
			VolumeControl vc = (VolumeControl) ( (Controllable) player).getControl("VolumeControl");
			vc.setMute(false);
			vc.setLevel(vol * 99);
		} catch (Exception ex) {
			playingSound = -1;
		}
		lastKey = 1;
	}

	public void setVolume(int volume, int flag) {
		if (player == null) {
			return;
		}
		if (playingSound == -1) {
			return;
		}
		try {
			if (player.getState() == player.STARTED) {
				VolumeControl vc = (VolumeControl) ( (Controllable) player).getControl("VolumeControl");
				if (flag == 0) {
					vc.setMute(true);
				} else {
					vc.setMute(false);
				}
				vc.setLevel(flag);
			}
		} catch (Exception ex) {}
	}

	public void releasePlayer(int index) {
		if (soundStreams[index] != null) {
			soundStreams[index] = null;
		}
		if (soundData[index] != null) {
			soundData[index] = null;
		}
	}

	public static int toUnsigned(byte b) {
		return ( (b + 256) & 0x000000FF);
	}

	public static int readIntLE(byte[] b, int ptr) {
		int a0 = b[ptr++];
		if (a0 < 0) {
			a0 = a0 + 256;
		}
		int a1 = b[ptr++];
		if (a1 < 0) {
			a1 = a1 + 256;
		}
		int a2 = b[ptr++];
		if (a2 < 0) {
			a2 = a2 + 256;
		}
		return (a0 | (a1 << 8) | (a2 << 16) | (b[ptr] << 24));
	}

	public static int writeIntLE(int i, byte[] b, int offset) {
		b[offset++] = (byte) (i & 0xff);
		b[offset++] = (byte) ( (i >> 8) & 0xff);
		b[offset++] = (byte) ( (i >> 16) & 0xff);
		b[offset++] = (byte) ( (i >> 24) & 0xff);
		return offset;
	}

	public InputStream getResource(String name) {
		return getClass().getResourceAsStream(name);
	}

	public static byte readByte(InputStream stream) {
		try {
			return (byte) stream.read();
		} catch (Exception e) {
			return -1;
		}
	}

	public static short readShort(InputStream stream) {
		short a = 0;
		try {
			a = (short) stream.read();
			a |= (stream.read() << 8);
		} catch (Exception ex) {}
		return a;
	}

	public static int readInt(InputStream stream) {
		int a = 0;
		try {
			a = (short) stream.read();
			a |= (stream.read() << 8);
			a |= (stream.read() << 16);
			a |= (stream.read() << 24);
		} catch (Exception ex) {}
		return a;
	}


	public static void readBytes(InputStream stream, byte[] dst, int offs, int count) {
		try {
			for (int i = 0; i < count; i++) {
				dst[offs++] = readByte(stream);
			}
		} catch (Exception e) {}


	}

	public static void readShorts(InputStream stream, short[] dst, int offs, int count) {
		try {
			for (int i = 0; i < count; i++) {
				dst[offs++] = (short) readShort(stream);
			}
		} catch (Exception e) {}
	}

	public static void readInts(InputStream stream, int[] dst, int offs, int count) {
		try {
			for (int i = 0; i < count; i++) {
				dst[offs++] = readInt(stream);
			}
		} catch (Exception e) {}
	}

	public static int skipBytes(InputStream stream, int count) {
		try {
			return (int) stream.skip(count);
		} catch (Exception e) {
			return -1;
		}
	}

	public static void closeStream(InputStream stream) {
		try {
			stream.close();
		} catch (Exception e) {}
	}

	public static int saveRecord(String name, int recordId, int size, byte[] data) {
		RecordStore rs = null;
		recordId++;
		try {
			rs = RecordStore.openRecordStore(name, true);

			int nRecords = rs.getNumRecords();
			while (nRecords < recordId) {
				rs.addRecord(null, 0, 0); // add empty records...
				nRecords++;
			}

			// check whether the supplied data does fit into the record store
			int insertSize = rs.getRecordSize(recordId);
			int availableSize = rs.getSizeAvailable();
			if ( (availableSize + insertSize) < size) {
				rs.closeRecordStore();
				return -1;
			}

			rs.setRecord(recordId, data, 0, size);
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException rex) {
			size = -1;
		}
		return size;
	}

	public static byte[] loadRecord(String name, int recordId) {
		RecordStore rs = null;
		byte[] data = null;
		recordId++;
		try {
			rs = RecordStore.openRecordStore(name, false);
			if ( (rs.getNumRecords() < recordId)) {
				return null;
			}
			data = rs.getRecord(recordId);
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException rex) {
			data = null;
		}
		return data;
	}

	public static void drawOutlinedString(String text, Graphics g, int x, int y, int anchor) {
		for (int i = -1; i < 2; i++) {
			for (int j = -1; j < 2; j++) {
				g.drawString(text, x + i, y + j, anchor);
			}
		}
	}


	// flags: 1 = outlined text, 2 = measure first and center vertically, 4 = continue from the saved offset in menuState
	public static int drawWrappedText(StringBuffer text, Graphics g, int x, int y, int alignment, int face, int style, int size, int lineHeight, int width, int height, int color, int flags, int borderColor) {
		int stringStart = 0;
		int index;
		String sCurLine = text.toString();
		font = Font.getFont(face, style, size);
		if (g != null) {
			g.setFont(font);
		}
		String word = "";
		StringBuffer line = new StringBuffer();
		int prevY = y;
		int totalY = lineHeight;
		if ( (flags & 4) != 0) {
			sCurLine = sCurLine.substring(menuState);
		} else {
			menuState = 0;
		}
		int lineStartOffset = 0;
		int curLineWidth;
		int strLen = sCurLine.length();
		maxTextWidth = 0;
		if ( (flags & 2) != 0) {
			y = 0;
		}
		while (lineStartOffset < strLen) {
			index = sCurLine.indexOf(" ", stringStart);
			if (index == -1) {
				index = sCurLine.length() - 1;
			}
			word = sCurLine.substring(stringStart, index + 1);
			int toBreak = word.indexOf("@");
			if (toBreak != -1) {
				word = word.substring(0, toBreak);
				lineStartOffset++;
			} else {
				int indexOfA = word.indexOf("&");
				if (indexOfA != -1) {
					int num = 0;
					int i;
					for (i = 1; i < word.length(); i++) {
						char a = word.charAt(i);
						if (a < '0' || a > '9') {
							break;
						}
						num = num * 10 + (a - '0');
					}
					StringBuffer labelText = labels[num - 1];
					String labelString = labelText.toString();
					sCurLine = sCurLine.substring(0, stringStart) + labelString +
							sCurLine.substring(stringStart + i);
					lineStartOffset += i;
					strLen += labelString.length();
					word = "";
				} else {
					stringStart += word.length();
				}
			}
			curLineWidth = font.stringWidth(word + line.toString()) + (0 * line.length());
			if ( (curLineWidth > width) || (lineStartOffset + line.length() >= strLen) ||
					(toBreak != -1)) {
				int lineWidth;
				if (toBreak != -1) {
					if (curLineWidth < width) {
						line.append(word);
						stringStart += toBreak + 1;
					}
					word = "";
				}
				if ( (flags & 2) == 0) {
					String lineToDraw = line.toString();
					lineToDraw = lineToDraw.replace('§', ' ');
					if (g != null) {
						int shift = 0;
						if ( (alignment & Graphics.HCENTER) != 0) {
							shift = (0 * lineToDraw.length()) >> 1;
						}
						if ( (flags & 1) != 0) {
							g.setColor(borderColor);
							drawOutlinedString(lineToDraw, g, x - shift, y, alignment);
						}
						g.setColor(color);
						g.drawString(lineToDraw, x - shift, y, alignment);
					}
					lineWidth = font.stringWidth(lineToDraw) + (0 * lineToDraw.length());
					if (lineWidth > maxTextWidth) {
						maxTextWidth = lineWidth;
					}
				}
				lineStartOffset += line.length();
				line.setLength(0);
				y += lineHeight;
				totalY += lineHeight;
				if ( (flags & 4) != 0) {
					if (totalY > height) {
						break;
					}
				}
			}
			line.append(word);
		}
		if ( (flags & 2) != 0) {
			flags &= ~2;
			y = prevY - ( (y) >> 1);
			return drawWrappedText(text, g, x, y, alignment, face, style, size, lineHeight,
					width, height, color, flags, borderColor);
		}
		if ( (flags & 4) != 0) {
			if (lineStartOffset < strLen) {
				menuState += stringStart - word.length();
			} else {
				menuState = 0;
			}
		}
		return y;
	}

	public static Image loadImage(String fn) {
		fn = "/Z/" + fn;
		Image image = null;
		try {
			image = Image.createImage(fn);

			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
		} catch (Exception e) {
			image = null;
		}
		return image;
	}

	public static void drawProgressBar(int x, int y, int width, int height, int progress, int max, int attrB, int attrIn, Graphics g) {
		width -= 4;
		g.setColor(0xffffff);
		g.fillRect(x, y, width + 4, height);
		g.setColor(attrB);
		g.drawRect(x, y, width + 3, height - 1);
		int in = progress * width / max;
		g.setColor(attrIn);
		g.fillRect(x + 2, y + 2, in, height - 4);
	}

	public int mapKey(int key) {

		if (key == 48) {
			return 0;
		}
		if (key == 49) {
			return 1;
		}
		if (key == 50) {
			return 2;
		}
		if (key == 51) {
			return 3;
		}
		if (key == 52) {
			return 4;
		}
		if (key == 53) {
			return 5;
		}
		if (key == 54) {
			return 6;
		}
		if (key == 55) {
			return 7;
		}
		if (key == 56) {
			return 8;
		}
		if (key == 57) {
			return 9;
		}
		if (key == 42) {
			return 10;
		}
		if (key == 35) {
			return 11;
		}
		if (key == 32768) {
			return 32;
		}
		if (key == 32769) {
			return 33;
		}
		if (key == -61) {
			return 20;
		}
		if (key == -62) {
			return 21;
		}
		if (key == -59) {
			return 18;
		}
		if (key == -60) {
			return 19;
		}
		if (key == -1) {
			return 15;
		}
		if (key == -4) {
			return 16;
		}

		if (key == -11) {
			return 12;
		}
		if (key == -12) {
			return 14;
		}
		int act = getGameAction(key);
		if (act == UP) {
			return 23;
		}
		if (act == DOWN) {
			return 24;
		}
		if (act == LEFT) {
			return 25;
		}
		if (act == RIGHT) {
			return 26;
		}
		if (act == FIRE) {
			return 27;
		}
		if (act == GAME_A) {
			return 28;
		}
		if (act == GAME_B) {
			return 29;
		}
		if (act == GAME_C) {
			return 30;
		}
		if (act == GAME_D) {
			return 31;
		}
		return 34;
	}

	public void keyReleased(int keyCode) {
		if (paused1) {
			return;
		}
		keyCode = activeTable[ (int) mapKey(keyCode)];
		releaseKeyBits(keyCode);
	}

	public void keyPressed(int keyCode) {
		if (paused1) {
			return;
		}
		actorCount2 = prevKeys;
		if (lastKey2 == keyCode) {
			cursorIndex++;
		} else {
			cursorIndex = 1;
		}

		lastKey2 = keyCode;

		keyCode = activeTable[ (int) mapKey(keyCode)];
		pressKeyBits(keyCode);
	}

	public void pressKeyBits(int keyCode) {
		actorIndex |= keyCode;
		itemPositions[keyIndex++] |= keyCode;
		keyIndex = keyIndex & 0xf;
	}

	public void releaseKeyBits(int keyCode) {
		actorIndex &= ( -1 - keyCode);
		cursorPath[keyIndex++] |= keyCode;
		keyIndex = keyIndex & 0xf;
	}

	public void updateKeyState() {
		frameCounter2 = actorIndex;
		keysPressed = (frameCounter2 ^ keyStatePrev) & frameCounter2;
		keyStatePrev = frameCounter2;
	}

	public void advanceKeyBuffer() {
		keyStateHeld &= ( -1 - cursorPath[gridWidth]);
		keyStateHeld |= itemPositions[gridWidth];
		cursorPath[gridWidth] = itemPositions[gridWidth] = 0;
		if (gridWidth != keyIndex) {
			gridWidth = (gridWidth + 1) & 0xf;
		}
		frameCounter2 = keyStateHeld;
		keysPressed = (frameCounter2 ^ keyStatePrev) & frameCounter2;
		keyStatePrev = frameCounter2;
	}

	public void resetKeys() {
		prevKeys = 0;
		while (prevKeys < 16) {
			cursorPath[prevKeys] = itemPositions[prevKeys] = 0;
			prevKeys++;
		}
		cursorIndex = actorCount2 = lastKey2 = keysPressed = keyStatePrev =
				frameCounter2 = keyStateHeld = actorIndex = keyIndex = 0;
		gridWidth = 15;
	}


}
