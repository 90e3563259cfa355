/*
 * Runs the whole application on one full-screen canvas. run() paces frames: it requests a repaint,
 * waits for paint to finish, then waits out frameDelay. paint does all the work of a frame. It
 * first replays key input, then does one of three things: preloads sound clips, sprite banks and
 * text banks behind a progress bar; drives the menu screens through updateMenuScreen; or runs a
 * level through a staged loader keyed by loadIndex, followed by camera movement, updateGame and
 * drawBoard each frame. Level objects live in parallel per-unit arrays, the two playable
 * characters live in 15-int blocks of actorData, and frames and strings come from sprite and text
 * banks held in numbered slots. Settings are stored in a record store, and packaged resources are
 * read at fixed byte offsets.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
	/**
	 * Minimum milliseconds between frame starts that run() waits out. paint sets it to 0 during
	 * preload so loading runs flat out, 250 for the frame that ends preload, 40 on menu screens
	 * and 66 in the game.
	 */
	public long frameDelay;
	public long frameStart;
	/**
	 * Set by hideNotify and cleared by showNotify. While it is true, run() only yields, and paint
	 * and the key callbacks return at once.
	 */
	public boolean hidden = false;
	/**
	 * Handshake between run() and paint: run() clears it before each repaint and spins until paint
	 * sets it as its last step.
	 */
	public static boolean painted = false;
	/**
	 * Soft-key labels drawn in the 19-pixel bar along the bottom. A null label leaves that side
	 * empty.
	 */
	public StringBuffer rightLabel = null;
	public StringBuffer leftLabel = null;
	/**
	 * Set to 1 by setSoftKeys. Whichever painter draws the bottom bar next clears it and repaints
	 * the bar.
	 */
	public int redrawSoftKeys = 0;
	/**
	 * Frames painted since the current screen first appeared. paint resets it to 0 on a screen
	 * change, hideNotify sets it to -1, and resetKeys also uses it as its loop counter.
	 */
	public int screenFrames = 0;
	public Graphics bufferGraphics;
	public Graphics screenGraphics;
	/**
	 * Preload progress bits: 1 for the sound clips of the current track, 2 for sprite banks, 4 for
	 * text banks. Until it equals 7, paint runs only the loader; hideNotify clears it so the
	 * loader runs again after the canvas is shown.
	 */
	public int preloadFlags = 0;
	public int barPos = 0;
	/**
	 * Volume step: playSound does nothing at 0 and sets the player level to soundLevel * 99. It is
	 * loaded from settings, with a default of 1.
	 */
	public int soundLevel = 1;
	/**
	 * Index of the track whose clips are loaded, or -1 when none is.
	 */
	public byte currentTrack;
	public byte soundPlayed = 0;
	/**
	 * trackTable starts with one little-endian 16-bit offset per track. At that offset sit a clip
	 * count byte and then that many clip ids.
	 */
	public byte trackCount;
	public byte[] trackTable;
	public byte clipCount;
	/**
	 * Per clip, an index into contentTypes that names the media type passed to
	 * Manager.createPlayer.
	 */
	public byte[] soundTypes;
	public StringBuffer[] contentTypes;
	/**
	 * Two shorts per clip: its byte offset inside resource S0 and its length in bytes.
	 */
	public short[] soundOffsets;
	/**
	 * Number of clips of the current track that loadNextClip has loaded so far. The preload step
	 * ends once it equals getTrackLength().
	 */
	public int clipsLoaded = 0;
	/**
	 * The only Player. Loading or playing another clip closes the previous one first, so only one
	 * sound exists at a time.
	 */
	public Player player;
	public ByteArrayInputStream[] soundStreams;
	/**
	 * Raw bytes of each loaded clip, kept so playSound can rebuild a stream after releasePlayer
	 * has dropped it.
	 */
	public byte[][] soundData;
	/**
	 * Clip index now playing, or -1. playerUpdate resets it at end of media, and setVolume does
	 * nothing while it is -1.
	 */
	public int playingSound;
	public int soundCount = 0;
	/**
	 * Last font chosen by the text code. drawWrappedText measures with it, so it must match the
	 * font set on the Graphics.
	 */
	public static Font font;
	/**
	 * Widest line, in pixels, of the last drawWrappedText call. createMenuItem sizes item boxes
	 * from it.
	 */
	public static int maxTextWidth;
	/**
	 * Strings substituted for "&N" markers in drawWrappedText, where N is 1-based, and the labels
	 * of the unit menu items.
	 */
	public static StringBuffer[] labels;
	/**
	 * Character offset at which paged text continues on the next page. drawWrappedText with flag 4
	 * reads and updates it, and 0 means the text ended.
	 */
	public static int wrapOffset;
	public static int imageWidth;
	public static int imageHeight;
	/**
	 * keyReadIndex and keyWriteIndex walk a 16-slot ring shared by pressQueue and releaseQueue;
	 * both wrap with & 0xf.
	 */
	public int keyReadIndex;
	public int keyWriteIndex;
	/**
	 * Game key bits held right now, updated directly by the key callbacks.
	 */
	public int heldKeys;
	/**
	 * Key bits as replayed one ring slot per frame by advanceKeyBuffer. This keeps a press and
	 * release that both arrive between two frames visible for a frame.
	 */
	public int queuedKeys;
	public int[] pressQueue;
	public int[] releaseQueue;
	/**
	 * keyState is the key bits for this frame. keysPressed holds only the bits that were not set
	 * in keyStatePrev on the previous update.
	 */
	public int keyState;
	public int keyStatePrev;
	public int keysPressed;
	public int lastKeyCode;
	public int lastKeyTime;
	public int keyRepeatCount;
	/**
	 * Table that turns a mapKey index (0 to 34) into game key bits. paint switches it between
	 * menuKeys and gameKeys.
	 */
	public int[] keyMap;
	public int[] menuKeys;
	public int[] keyTable2;
	public Random random;
	/**
	 * World pixel at the top-left of the 132 by 157 pixel view.
	 */
	public int cameraX;
	public int cameraY;
	/**
	 * Size of the wrapping TiledLayer in 16-pixel tiles and in pixels; initTileLayer makes it 10
	 * by 11 tiles.
	 */
	public int layerColumns;
	public int layerRows;
	public int layerPixelWidth;
	public int layerPixelHeight;
	/**
	 * Map size in cells. Each cell is a 4 by 4 block of 16-pixel tiles, so one cell is 64 pixels
	 * on a side.
	 */
	public int mapColumns;
	public int mapRows;
	public int mapPixelWidth;
	public int mapPixelHeight;
	public int mapCellCount;
	/**
	 * 16 tile ids per block, stored row by row, so tile (c, r) of block b is at b * 16 + r * 4 +
	 * c.
	 */
	public byte[] blockTiles;
	/**
	 * Block id for each map cell, row by row; values are read as unsigned bytes.
	 */
	public byte[] mapCellMap;
	/**
	 * Collision bits per tile id, of which tile() uses the low 4. A set bit 1 allows horizontal
	 * movement and a set bit 2 allows vertical movement.
	 */
	public byte[] collisionBits;
	public int screenX;
	public int screenY;
	public TiledLayer tileLayer;
	public Image tileImage;
	/**
	 * Names of the sheet and tile table last fully loaded by loadAssets; a matching request
	 * returns 100 at once.
	 */
	public StringBuffer cachedSheet = null;
	public StringBuffer cachedMap = null;
	/**
	 * Stage of loadAssets: 100 idle or done, 20 after the image, 40 after the tile tables.
	 */
	public int loadState = 100;
	/**
	 * Stage of in-game loading run by paint, one stage per frame: 0 to 34 load, 35 and 36 wait for
	 * a key on the intro text, and -1 means play is running.
	 */
	public int loadIndex = 0;
	public int levelTextBank = 4;
	public int currentLevel = 0;
	public int frameCounter = 0;
	/**
	 * Point the camera should centre on, in world pixels. The saved pair holds it while remote
	 * view or look mode moves the view elsewhere.
	 */
	public int scrollX;
	public int scrollY;
	public int savedScrollX;
	public int savedScrollY;
	/**
	 * Horizontal range that look mode (flag 0x80) may scroll within, set by beginLook.
	 */
	public int minScrollX = 0;
	public int maxScrollX = 0;
	/**
	 * Five ints per level: map resource number and offset, tile sheet resource number, tile table
	 * resource number and offset. Resource names are "D" plus the number.
	 */
	public int[] levelRefs;
	/**
	 * Set by updatePlayer when the active character walked and was not blocked; scrollCamera then
	 * grows lookAhead.
	 */
	public boolean autoScroll = true;
	public boolean arrived = false;
	/**
	 * Pixels the camera leads the active character in its facing direction, capped at 40 by
	 * scrollCamera.
	 */
	public int lookAhead;
	public int[] gameKeys;
	/**
	 * Frame count on the event and loading screens; 0, or a pending hide redraw, makes those
	 * screens draw their text again.
	 */
	public int counter = 0;
	/**
	 * Set when play is left for the pause menu. On return, timers that wait on frameCounter are
	 * ended early.
	 */
	public boolean paused = false;
	public boolean dirty = false;
	/**
	 * Play sub-state used by paint: 0 playing, 6 unit menu open, 7 message shown, 8 event or
	 * result text screen, 9 walking in through a door unit (type 5).
	 */
	public int playState;
	public int checkpoint;
	public int checkpointCount;
	/**
	 * Index of the last zone unit (type 3 in the low 7 bits) that updateGame found holding the
	 * active character.
	 */
	public int zoneUnit;
	/**
	 * Game mode bits, reloaded from levelParams by resetState. Bits read here include 0x1 link
	 * control, 0x2 action pending a view change, 0x4 message pending, 0x10 reopen unit menu, 0x20
	 * action available, 0x40 level won, 0x80 look mode, 0x100 level failed, 0x200 remote view,
	 * 0x400 throw in flight, 0x800 character down, 0x1000 throw landed, 0x2000 all counted units
	 * done, 0x4000 mask transition, 0x8000 skip drawing this frame.
	 */
	public int flags = 0;
	/**
	 * flags as seen at the end of the last drawPlayer call. Comparing bit 0x20 with it updates the
	 * soft keys only when that bit changes.
	 */
	public int lastUiFlags = -1;
	/**
	 * Text id shown by the event screen (playState 8) and the loading screen. 0x30001 is treated
	 * as the level summary.
	 */
	public int eventCode;
	/**
	 * World position of a thrown item, advanced 6 pixels per frame by drawBoard.
	 */
	public int throwX;
	public int throwY;
	/**
	 * Two blocks of 15 ints, one per character, read as activePlayer * 15 + k. Slots 0/1 are
	 * position, 2/3 the position before this frame's move, 4/5 a saved position, 6 animation
	 * frame, 7 pose, 8 facing (0 or 2), 9 mode, 10 hit points and 14 trail index. Fixed slots such
	 * as 12, 13, 26 and 27 also hold level counters and their checkpoint copies.
	 */
	public int[] actorData;
	/**
	 * Slots 0 to 5 are running level counters. Slots 6 to 11 are the copies taken at the last
	 * checkpoint, which resetState restores.
	 */
	public byte[] stats;
	/**
	 * 0 or 1; the other character is always activePlayer + 1 & 1.
	 */
	public int activePlayer = 0;
	/**
	 * Bits 0x20 and 0x40 are set by an enemy at full alert, depending on whether the active
	 * character faces it. While either bit is set, movement speed is halved.
	 */
	public int spottedFlags = 0;
	/**
	 * Bit 1 is set while the second character overlaps an enemy it can take down. updatePartner
	 * then fills a 24-step progress value in actorData[19].
	 */
	public int takedownFlags = 0;
	/**
	 * 32 trail points of x, y and facing. The active character writes one per step it walks, and
	 * the partner replays them to follow.
	 */
	public int[] trail;
	public int moveX;
	public int moveY;
	public byte moveSpeed;
	/**
	 * Five-int scratch result of toCellPos: block index, column and row inside the block, and
	 * pixel offsets inside the tile.
	 */
	public int[] cellPos;
	/**
	 * Frame tables indexed by (pose << 1) + character * 14, where the even entry is a base frame
	 * id and the odd entry a frame count. Each layer table is drawn over the previous ones.
	 */
	public int[] animFrames;
	public int[] layer2Frames;
	public int[] layer3Frames;
	public int[] layer4Frames;
	public int[] layer5Frames;
	public int[] flashFrames;
	public int[] enemyFrames;
	public int[] cursorFrames;
	/**
	 * Three ints per facing value; entry 0 is the x step and entry 1 the y step of a move.
	 */
	public int[] facingSteps;
	/**
	 * Text id of each unit menu item. The same id is also the action code passed to executeAction.
	 */
	public int[] menuActions;
	public int messageId;
	/**
	 * Zone list: a byte with bit 0x80 set marks a zone id in its low 7 bits, the next byte is a
	 * count, and that many unit indices follow.
	 */
	public byte[] zoneTable;
	public byte zoneTableLength;
	/**
	 * Number of units with flag bit 0x2, counted on a fresh load. It sizes the saved arrays that
	 * carry those units across checkpoint restarts.
	 */
	public byte keptCount = 0;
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
	/**
	 * Number of level units. Every per-unit array below has this length and is indexed by unit
	 * number.
	 */
	public byte actorCount;
	public short[] unitX;
	public short[] unitY;
	/**
	 * Several slots change meaning by unit kind. For zone units health and actorFrames are width
	 * and height, for patrolling types 19 and 21 they are the walk bounds, and updateUnitState
	 * uses them as base state and timer.
	 */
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
	/**
	 * Four bytes per sprite frame that widen its box to the left, right, top and bottom. Group 1
	 * entries start at 136 and group 2 entries at 280.
	 */
	public byte[] hitBoxes;
	public byte activeCount;
	/**
	 * Units that take part in this frame, rebuilt from scratch by updateGame each frame;
	 * activeCount is its used length.
	 */
	public byte[] activeList;
	/**
	 * Four ints per level: base frame id for unit sprites, base text id for level events, and two
	 * extra sprite banks to load.
	 */
	public int[] levelData;
	/**
	 * Seven ints per level. Index 0 is the count that sets flag 0x2000, 1 a second count, 2 the
	 * initial flags, 3 the sky height, 4 the starting actorData[12], and 5 the frame id stored in
	 * actorData[27].
	 */
	public int[] levelParams;
	/**
	 * Index of the first unit whose type has bit 0x80. Waypoint links in actorLink hold offsets
	 * from it in their low 7 bits.
	 */
	public byte firstZoneUnit;
	public int targetEnemy;
	/**
	 * Alarm from 0 to 100; reaching 100 fails the level unless it is already won. difficulty is
	 * its quarter, from 0 to 3.
	 */
	public byte alarmLevel = 0;
	public byte savedAlarmLevel = 0;
	public byte difficulty = 0;
	/**
	 * Timers compared with frameCounter, where -1 means not running. Pausing moves the shot timers
	 * and shortens the others.
	 */
	public long eventTime = -1L;
	public long playerShotTime = -1L;
	public long enemyShotTime = -1L;
	public long viewEndTime = -1L;
	/**
	 * Frame id of a running effect animation, or -1 so the next draw starts it from its first
	 * frame.
	 */
	public int effectFrame = -1;
	/**
	 * Unit made to blink while a remote view runs, or -1.
	 */
	public int effectUnit;
	public int maskState = -1;
	public boolean viewRestored;
	public int menuSelection = -1;
	public int savedSelection = -1;
	/**
	 * Unit the open menu, takedown or throw refers to.
	 */
	public int activeUnit = -1;
	/**
	 * Door unit (type 10) found in the way by checkMove this frame, or -1.
	 */
	public int blockingDoor = -1;
	public int menuWidth = 0;
	public int menuCount = 0;
	/**
	 * Edges of the growing opening drawn by drawViewportMask.
	 */
	public int maskTop = 0;
	public int maskBottom = 0;
	public int maskLeft = 0;
	public int maskRight = 0;
	/**
	 * For each of the 24 sprite banks, the slot holding it or -1. Slot contents are six shorts per
	 * frame: source x, source y, width with bit 15 as a mirror flag, height, anchor x and anchor
	 * y.
	 */
	public byte[] bankSlots;
	public short[][] slotFrames;
	public Image[] slotImages;
	/**
	 * Clip rectangle that drawFrame applies on its own; it is separate from the Graphics clip.
	 */
	public int viewX;
	public int viewY;
	public int viewWidth;
	public int viewHeight;
	public int bankLoadIndex = 0;
	public byte textLanguage;
	/**
	 * Slot holding each of the 11 text banks, or -1.
	 */
	public byte[] textSlots;
	public StringBuffer[][] textBanks;
	public int textLoadIndex = 0;
	/**
	 * Menu text id lists read once from resource D5.
	 */
	public int[][] textLists;
	public WorkerTask worker;
	public Thread workerThread;
	/**
	 * Sub-step counter used by the splash, level-end and exit screens.
	 */
	public byte step = 0;
	public int[] splashSprites = { 0x160000, 0x160001, 0x160002 };
	public long messageStartTime;
	public Random rand;
	/**
	 * Screen numbers: 0 is the game, and all others are menu screens handled by updateMenuScreen.
	 * nextScreen is where the current screen closes to.
	 */
	public byte currentScreen = 1;
	public byte paintedScreen = 0;
	public byte nextScreen = 1;
	public byte previousScreen;
	public int newGameFlag = 1;
	/**
	 * 0 while the menu opens, 1 while it is active, 2 while it closes.
	 */
	public byte menuPhase = 0;
	/**
	 * 0 while updateMenu is still building items, one per frame, and 1 once all are built.
	 */
	public byte menuBuildState = 0;
	public byte language = 0;
	/**
	 * Frames spent in the current menu phase, raised at the end of each updateMenuScreen call.
	 */
	public int stateFrames = 0;
	public int textPage = 0;
	public int menuResult = 0;
	/**
	 * Screen to go to after a confirm menu, or 18 when the event screen was opened from the pause
	 * menu.
	 */
	public byte returnScreen = 0;
	public int focusIndex = 1;
	public int lastFocus = 1;
	public int menuTop = 0;
	public int menuItemCount = 0;
	public int[] itemPositions;
	public int[] itemDrawPositions;
	public Image[] itemImages;
	public int[] itemSizes;
	public int[] menuCursors;
	/**
	 * One bit per menu item that the cursor may land on.
	 */
	public int selectableMask = 0;
	/**
	 * Index of the text list shown by the confirm screen 12.
	 */
	public int confirmMenu = 0;
	public int pageCount = 0;
	public int scrollSpeed = 3;
	/**
	 * Border brightness per item, from 31 to 255. The focused item is set to 255 and the others
	 * fade by 30 per frame.
	 */
	public int[] itemBrightness;
	public int scrollOffset;
	public int scrollTarget;
	public boolean showScrollArrows;
	/**
	 * Per-screen bits copied from screenFlags. Bits used include 1 title area on top, 2 clear
	 * background, 0x10 first item not selectable, 0x20 centre items vertically, 0x40
	 * free-scrolling text, 0x80 and 0x100 open or close without waiting, 0x200 no soft-key bar,
	 * 0x800 full-height clip, and 1024 marks that the game was entered.
	 */
	public int menuFlags = 0;
	public int[] screenFlags;
	/**
	 * Number of levels offered by screen 11, saved with the settings.
	 */
	public byte unlockedLevels = 0;
	public byte selectedLevel = 0;
	public byte levelCompleted = 0;
	/**
	 * 1 once loadSettings has run, so later calls return at once.
	 */
	public int settingsState = -1;
	public int cursorFrame;
	private GameMidlet midlet;
	/**
	 * Set by hideNotify and kept until a paint completes with no hide in between. While it is set,
	 * screens redraw everything that is normally drawn only once.
	 */
	public boolean hiddenOnce = false;
	public int hideCount = 0;

	/**
	 * Frame loop. Each pass records the start time, repaints and waits for paint to finish, then
	 * yields until frameDelay milliseconds have passed since the start. A frameDelay of 66, for
	 * example, caps play at about 15 frames per second.
	 */
	public void run() {
		setFullScreenMode(true);
		// a state of 0 ends the main loop and the application
		while (midlet.state != 0) {
			if (!hidden) {
				frameStart = System.currentTimeMillis();

				// Clearing painted before repaint means the spin below ends only after this
				// frame's paint reached its last line.
				painted = false;
				repaint();
				while (!painted) {
					Thread.yield();
				}
				try {
					while ( (System.currentTimeMillis() - frameStart) < frameDelay)
						Thread.yield();
				} catch (Exception ex) {
				}

			} else {
				Thread.yield();
			}
		}
		// Reached once a screen sets midlet.state to 0, as the exit screen 17 does.
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}


	/**
	 * Either label may be null. Nothing is drawn here; the bottom bar is repainted on the next
	 * frame because redrawSoftKeys is set.
	 */
	public void setSoftKeys(StringBuffer l, StringBuffer r) {
		leftLabel = l;
		rightLabel = r;
		redrawSoftKeys = 1;
	}

	/**
	 * Does nothing when the language is unchanged. clearTextBanks drops the strings but keeps
	 * textSlots, and textLanguage must change before reloadTextBanks because loadTextBank reads
	 * it. Together these reload the same banks in the new language.
	 */
	public void setTextLanguage(int newLanguage) {
		if (textLanguage != newLanguage) {
			clearTextBanks();
			textLanguage = (byte) newLanguage;
			reloadTextBanks();
		}
	}

	/**
	 * Only the end-of-media event is handled; it marks no clip as playing so setVolume stops
	 * touching the player.
	 */
	public synchronized void playerUpdate(Player source, String event, Object eventData) {
		if (event.compareTo(PlayerListener.END_OF_MEDIA) == 0) {
			playingSound = -1;
		}
	}

	/**
	 * Follows the track's 16-bit little-endian offset to the clip count byte. For example, offset
	 * bytes 4 and 0 lead to trackTable[4], and a 3 there means three clips. Returns 0 with no
	 * track.
	 */
	public int getTrackLength() {
		if (currentTrack == -1) {
			return 0;
		}
		int i = trackTable[currentTrack << 1] +
				(trackTable[ (currentTrack << 1) + 1] << 8);
		return trackTable[i];
	}

	/**
	 * Loads one clip of the current track per call so paint can advance its progress bar. Each
	 * call reopens resource S0 and skips to the clip's offset. On an exception clipsLoaded stays
	 * put and the same clip is tried again on the next call. Returns true at once when no track is
	 * set.
	 */
	public boolean loadNextClip() {
		if (currentTrack == -1) {
			return true;
		}
		int i = trackTable[currentTrack << 1] +
				(trackTable[ (currentTrack << 1) + 1] << 8);
		// Clip ids follow the count byte, so the next clip to load is at i + 1 + clipsLoaded.
		byte chunkId = trackTable[i + 1 + clipsLoaded];
		InputStream in;
		try {
			in = getClass().getResourceAsStream("S0");
			in.skip(soundOffsets[chunkId << 1]);
			loadPlayer(chunkId, in, soundOffsets[ 1 + (chunkId << 1)]);
			closeStream(in);
			clipsLoaded++;
		} catch (Exception ex) {}
		return clipsLoaded == getTrackLength();


	}

	/**
	 * Loads every clip of the track at once, skipping a track that is already current or out of
	 * range. A different current track is stopped first so its buffers are released. currentTrack
	 * is set even if a load threw.
	 */
	public void playSequence(int track) {
		if (currentTrack == track) {
			return;
		}
		if (track >= trackCount) {
			return;
		}
		if (currentTrack != -1) {
			stopSequence(false);
		}
		int i = trackTable[track << 1] + (trackTable[ (track << 1) + 1] << 8);
		try {
			byte chunkId;
			for (int k = trackTable[i++]; k > 0; k--) {
				chunkId = trackTable[i++];
				InputStream in;
				in = getClass().getResourceAsStream("S0");
				in.skip(soundOffsets[chunkId << 1]);
				loadPlayer(chunkId, in, soundOffsets[ 1 + (chunkId << 1)]);
				closeStream(in);
			}

		} catch (Exception ex) {}
		currentTrack = (byte) track;
	}


	/**
	 * Mutes the player, marks nothing playing and drops the buffers of every clip in the track.
	 * With final_stop the track stays current and clipsLoaded restarts at 0, so loadNextClip can
	 * load it again. Otherwise the track is forgotten.
	 */
	public void stopSequence(boolean final_stop) {
		if (currentTrack == -1) {
			return;
		}
		setVolume(0, 0);
		setVolume(1, 0);
		playingSound = -1;
		int i = trackTable[currentTrack << 1] +
				(trackTable[ (currentTrack << 1) + 1] << 8);
		for (int j = trackTable[i++]; j != 0; j--) {
			releasePlayer(trackTable[i++]);
		}
		if (!final_stop) {
			currentTrack = -1;
		} else {
			clipsLoaded = 0;
		}
	}

	/**
	 * Allocates empty per-clip stream and data arrays for numChannels clips. A count of 0 or less
	 * leaves them as they were.
	 */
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

	/**
	 * Reads size bytes of one clip into memory and creates a Player for it, closing the previous
	 * player. A clip whose stream already exists is left alone.
	 */
	public void loadPlayer(int index, InputStream stream, int size) throws Exception {
		if (soundStreams[index] == null) {
			byte[] b = new byte[size];
			stream.read(b, 0, size);
			soundData[index] = b;
			soundStreams[index] = new ByteArrayInputStream(b);
			if (player != null) {
				player.close();
			}
			player = Manager.createPlayer(soundStreams[index], contentTypes[soundTypes[index]].toString());
		}
	}


	/**
	 * Replaces the current player with a fresh one for the clip and waits, yielding, until it is
	 * realized and then started. The loop count is set from sync, and the sound is then unmuted at
	 * vol * 99, so level 1 gives 99. Any exception leaves playingSound at -1. soundPlayed is set
	 * on every call.
	 */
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
			// The buffered stream is rewound so the clip plays from its start each time.
			soundStreams[index].reset();
			player = Manager.createPlayer(soundStreams[index], contentTypes[soundTypes[index]].toString());
			player.realize();
			while (player.getState() != Player.REALIZED) {
				Thread.yield();
			}
			player.setLoopCount(sync);
			player.start();
			while (player.getState() != Player.STARTED) {
				Thread.yield();
			}
			playingSound = index;
			VolumeControl vc = (VolumeControl) ( (Controllable) player).getControl("VolumeControl");
			vc.setMute(false);
			vc.setLevel(vol * 99);
		} catch (Exception ex) {
			playingSound = -1;
		}
		soundPlayed = 1;
	}

	/**
	 * Acts only on a player that is marked playing and is in the STARTED state. A second argument
	 * of 0 mutes, any other value unmutes, and that argument becomes the volume level.
	 */
	public void setVolume(int volume, int flag) {
		if (player == null) {
			return;
		}
		if (playingSound == -1) {
			return;
		}
		try {
			if (player.getState() == Player.STARTED) {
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

	/**
	 * Drops a clip's stream and bytes so the memory can be reclaimed; a later loadPlayer reads the
	 * clip again.
	 */
	public void releasePlayer(int index) {
		if (soundStreams[index] != null) {
			soundStreams[index] = null;
		}
		if (soundData[index] != null) {
			soundData[index] = null;
		}
	}

	/**
	 * Maps a signed byte to 0..255. For example, (byte) 0xF0 is -16 and becomes 240.
	 */
	public static int toUnsigned(byte b) {
		return ( (b + 256) & 0x000000FF);
	}

	/**
	 * Little-endian 32-bit read. The three low bytes are made unsigned, and the top byte keeps its
	 * sign because it fills bits 24 to 31. Bytes 8, 0, 0, 0 give 8, the marker loadSettings
	 * checks.
	 */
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

	/**
	 * Stores the low byte first and returns the offset just past the four bytes.
	 */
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

	/**
	 * Both end of stream and an error come back as -1, the same value as a stored 0xFF byte.
	 */
	public static byte readByte(InputStream stream) {
		try {
			return (byte) stream.read();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Little-endian 16-bit read: bytes 0x34 then 0x12 give 0x1234.
	 */
	public static short readShort(InputStream stream) {
		short a = 0;
		try {
			a = (short) stream.read();
			a |= (stream.read() << 8);
		} catch (Exception ex) {}
		return a;
	}

	/**
	 * Little-endian 32-bit read built from four stream bytes, low byte first.
	 */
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


	/**
	 * Fills count bytes from offs. Read errors arrive as -1 values from readByte rather than
	 * stopping the loop.
	 */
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
				dst[offs++] = readShort(stream);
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

	/**
	 * Returns the byte count actually skipped, which InputStream.skip may make smaller than asked,
	 * or -1 on error. The callers here do not check it.
	 */
	public static int skipBytes(InputStream stream, int count) {
		try {
			return (int) stream.skip(count);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * A failing close, or a null stream, is ignored because the exception is caught.
	 */
	public static void closeStream(InputStream stream) {
		try {
			stream.close();
		} catch (Exception e) {}
	}

	/**
	 * Record store ids start at 1, so slot recordId is stored as id recordId + 1, and empty
	 * records are added until that id exists. The write goes ahead only if free space plus the
	 * record's current size covers size. Returns size on success and -1 otherwise. For example,
	 * slot 0 in a new store adds one empty record with id 1 and then overwrites it.
	 */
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
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {}
			}
		}
		return size;
	}

	/**
	 * Opens the store without creating it, so a missing store ends in the exception branch and
	 * returns null, as does a slot past the last record.
	 */
	public static byte[] loadRecord(String name, int recordId) {
		RecordStore rs = null;
		byte[] data = null;
		recordId++;
		try {
			rs = RecordStore.openRecordStore(name, false);
			if ( (rs.getNumRecords() < recordId)) {
				rs.closeRecordStore();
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

	/**
	 * Draws the text at the nine offsets from -1 to 1 in each direction. The caller draws the text
	 * once more on top in another colour, which leaves a 1-pixel outline.
	 */
	public static void drawOutlinedString(String text, Graphics g, int x, int y, int anchor) {
		for (int i = -1; i < 2; i++) {
			for (int j = -1; j < 2; j++) {
				g.drawString(text, x + i, y + j, anchor);
			}
		}
	}


	// flags: 1 = outlined text, 2 = measure first and center vertically, 4 = continue from the saved offset in wrapOffset
	public static int drawWrappedText(StringBuffer text, Graphics g, int x, int y, int alignment, int face, int style, int size, int lineHeight, int width, int height, int color, int flags, int borderColor) {
		// Breaks text into lines at spaces so each fits width. "@" forces a break, "&N" inserts
		// labels[N-1], and "§" is drawn as a space that does not split lines. With g null nothing
		// is drawn; only maxTextWidth and the returned y are computed. Returns the y after the
		// last line.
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
		// Flag 4 continues a paged text from wrapOffset; without it the offset is reset.
		if ( (flags & 4) != 0) {
			sCurLine = sCurLine.substring(wrapOffset);
		} else {
			wrapOffset = 0;
		}
		int lineStartOffset = 0;
		int curLineWidth;
		int strLen = sCurLine.length();
		maxTextWidth = 0;
		// Flag 2 is a measuring pass that starts at y 0 and draws nothing, so the final y equals
		// the block height.
		if ( (flags & 2) != 0) {
			y = 0;
		}
		while (lineStartOffset < strLen) {
			index = sCurLine.indexOf(" ", stringStart);
			if (index == -1) {
				// With no space left, the word runs to the end of the string.
				index = sCurLine.length() - 1;
			}
			word = sCurLine.substring(stringStart, index + 1);
			// A "@" ends the word before it, and the marker character is counted in
			// lineStartOffset.
			int toBreak = word.indexOf("@");
			if (toBreak != -1) {
				word = word.substring(0, toBreak);
				lineStartOffset++;
			} else {
				int indexOfA = word.indexOf("&");
				if (indexOfA != -1) {
					int num = 0;
					int i;
					// The label number is read from the digits after the first character, so the
					// marker must begin the word. The marker is then replaced in the working
					// string, and the inserted text is read as the following words.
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
			curLineWidth = font.stringWidth(word + line.toString());
			// A line is flushed when the next word would overflow it, when the string is used up,
			// or at a forced break. On overflow the word that did not fit is appended after the
			// flush and so starts the next line.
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
						if ( (flags & 1) != 0) {
							g.setColor(borderColor);
							drawOutlinedString(lineToDraw, g, x, y, alignment);
						}
						g.setColor(color);
						g.drawString(lineToDraw, x, y, alignment);
					}
					lineWidth = font.stringWidth(lineToDraw);
					if (lineWidth > maxTextWidth) {
						maxTextWidth = lineWidth;
					}
				}
				lineStartOffset += line.length();
				line.setLength(0);
				y += lineHeight;
				totalY += lineHeight;
				// With paging, drawing stops once the lines used exceed height, and the position
				// reached is saved below.
				if ( (flags & 4) != 0) {
					if (totalY > height) {
						break;
					}
				}
			}
			line.append(word);
		}
		// Second pass for flag 2: the start y is moved up by half the measured height. For
		// example, three 15-pixel lines measure 45, so prevY 88 starts the text at 66.
		if ( (flags & 2) != 0) {
			flags &= ~2;
			y = prevY - ( (y) >> 1);
			return drawWrappedText(text, g, x, y, alignment, face, style, size, lineHeight,
					width, height, color, flags, borderColor);
		}
		if ( (flags & 4) != 0) {
			if (lineStartOffset < strLen) {
				// Continues the next page at the word that did not fit, measured from the start of
				// this page's text.
				wrapOffset += stringStart - word.length();
			} else {
				wrapOffset = 0;
			}
		}
		return y;
	}

	/**
	 * Loads an image from the /Z/ folder of the package and records its size in the static fields.
	 * Returns null if loading fails.
	 */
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

	/**
	 * The fill uses the inner width, 4 less than given, scaled by progress / max. For example,
	 * width 132 and 12 of 35 give 128 * 12 / 35 = 43 pixels.
	 */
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

	/**
	 * Collapses a platform key code into an index from 0 to 34 for keyMap. Digits and star/pound
	 * come first, then a few fixed codes, then game actions from getGameAction, and 34 for
	 * anything else. The digit checks come first, so a digit key that a device also reports as a
	 * game action still maps to its digit.
	 */
	public int mapKey(int key) {

		if (key == KEY_NUM0) {
			return 0;
		}
		if (key == KEY_NUM1) {
			return 1;
		}
		if (key == KEY_NUM2) {
			return 2;
		}
		if (key == KEY_NUM3) {
			return 3;
		}
		if (key == KEY_NUM4) {
			return 4;
		}
		if (key == KEY_NUM5) {
			return 5;
		}
		if (key == KEY_NUM6) {
			return 6;
		}
		if (key == KEY_NUM7) {
			return 7;
		}
		if (key == KEY_NUM8) {
			return 8;
		}
		if (key == KEY_NUM9) {
			return 9;
		}
		if (key == KEY_STAR) {
			return 10;
		}
		if (key == KEY_POUND) {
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

	/**
	 * Ignored while hidden. The code's mapped bits are cleared from the held state and queued as a
	 * release.
	 */
	public void keyReleased(int keyCode) {
		if (hidden) {
			return;
		}
		keyCode = keyMap[mapKey(keyCode)];
		releaseKeyBits(keyCode);
	}

	/**
	 * Counts repeats of the same raw code and notes the frame of the press before queuing the
	 * mapped bits.
	 */
	public void keyPressed(int keyCode) {
		if (hidden) {
			return;
		}
		lastKeyTime = screenFrames;
		if (lastKeyCode == keyCode) {
			keyRepeatCount++;
		} else {
			keyRepeatCount = 1;
		}

		lastKeyCode = keyCode;

		keyCode = keyMap[mapKey(keyCode)];
		pressKeyBits(keyCode);
	}

	/**
	 * Press and release share one write index, so a press followed by a release lands in two
	 * consecutive ring slots.
	 */
	public void pressKeyBits(int keyCode) {
		heldKeys |= keyCode;
		pressQueue[keyWriteIndex++] |= keyCode;
		keyWriteIndex = keyWriteIndex & 0xf;
	}

	public void releaseKeyBits(int keyCode) {
		// -1 - keyCode equals ~keyCode, so only the key's bits are cleared.
		heldKeys &= ( -1 - keyCode);
		releaseQueue[keyWriteIndex++] |= keyCode;
		keyWriteIndex = keyWriteIndex & 0xf;
	}

	/**
	 * Direct key sampling used in the game screen. keysPressed keeps only newly set bits: previous
	 * 0x01 and now 0x05 give 0x04.
	 */
	public void updateKeyState() {
		keyState = heldKeys;
		keysPressed = (keyState ^ keyStatePrev) & keyState;
		keyStatePrev = keyState;
	}

	/**
	 * Replays one ring slot per frame for the menus. Releases are applied before presses, the slot
	 * is emptied, and the read index advances only while it trails the write index. A press and
	 * release between two frames sit in consecutive slots, so the key shows as pressed for one
	 * frame and released on the next.
	 */
	public void advanceKeyBuffer() {
		queuedKeys &= ( -1 - releaseQueue[keyReadIndex]);
		queuedKeys |= pressQueue[keyReadIndex];
		releaseQueue[keyReadIndex] = pressQueue[keyReadIndex] = 0;
		if (keyReadIndex != keyWriteIndex) {
			keyReadIndex = (keyReadIndex + 1) & 0xf;
		}
		keyState = queuedKeys;
		keysPressed = (keyState ^ keyStatePrev) & keyState;
		keyStatePrev = keyState;
	}

	/**
	 * Empties the ring and all key state. Read index 15 with write index 0 makes the next
	 * advanceKeyBuffer read the empty slot 15 and then step to slot 0.
	 */
	public void resetKeys() {
		screenFrames = 0;
		while (screenFrames < 16) {
			releaseQueue[screenFrames] = pressQueue[screenFrames] = 0;
			screenFrames++;
		}
		keyRepeatCount = lastKeyTime = lastKeyCode = keysPressed = keyStatePrev =
				keyState = queuedKeys = heldKeys = keyWriteIndex = 0;
		keyReadIndex = 15;
	}

    /**
     * A 10 by 11 tile layer covers 160 by 176 pixels, enough for the 132 by 157 view plus one
     * partial tile on each axis. It is used as a wrapping buffer addressed modulo its size.
     */
    public void initTileLayer() {
        layerColumns = 9;
        ++layerColumns;
        layerPixelWidth = layerColumns * 16;
        screenX = 0;
        layerRows = 10;
        ++layerRows;
        layerPixelHeight = layerRows * 16;
        screenY = 0;
        tileLayer = new TiledLayer(layerColumns, layerRows, tileImage, 16, 16);
    }

    /**
     * Clearing the cached names forces the next loadAssets to load everything again.
     */
    public void releaseResources() {
        cachedSheet = null;
        cachedMap = null;
        tileLayer = null;
        tileImage = null;
        System.gc();
    }

    /**
     * Reads a map at offset within its resource: column count, row count, one block id per cell,
     * then the level objects. loadLevelData must have run first because readObjects writes
     * actorData and trail. A map 20 cells wide is 1280 pixels wide.
     */
    public void loadLevel(final StringBuffer mapName, final int offset) {
        final InputStream input = getResource(mapName.toString());
        skipBytes(input, offset);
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
        // The same sheet and table as last time return 100 at once, so a level that shares them
        // skips the load.
        if (cachedSheet != null && cachedMap != null && sheetName.toString().compareTo(cachedSheet.toString()) == 0 && mapName.toString().compareTo(cachedMap.toString()) == 0) {
            return 100;
        }
        // First call: frees the old assets, loads the tile sheet and reports 20 percent. paint
        // repeats the call each frame until 100 comes back.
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
        // Second call: reads the block count, 16 tile ids per block, then a collision table whose
        // length byte is one less than its size, so 255 means 256 entries.
        if (loadState == 20) {
            final InputStream input = getResource(mapName.toString());
            skipBytes(input, offset);
            int rowCount = readByte(input);
            if (rowCount < 0) {
                rowCount += 256;
            }
            blockTiles = new byte[rowCount * 4 * 4];
            for (int row = 0; row < rowCount; ++row) {
                readBytes(input, blockTiles, row * 4 * 4, 16);
            }
            int count = toUnsigned(readByte(input)) + 1;
            collisionBits = new byte[count];
            readBytes(input, collisionBits, 0, count);
            closeStream(input);
            loadState = 40;
            return loadState;
        }
        // Third call: records the loaded names and builds the tile layer on the new image.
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

    /**
     * Same focus-to-camera shift as clampScroll. A focus in the right half whose camera x would
     * fall on or left of the middle is pushed to middle + 1, so the view stays in the right half.
     * step and smooth become the per-frame pan limits.
     */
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
            // Moving right or staying still exposes the column at the view's right edge; moving
            // left exposes the one at the new left edge.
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

    /**
     * Rebuilds the whole layer from the camera, one row per layer row.
     */
    public void redrawAll() {
        for (int i = 0; i < layerRows; ++i) {
            drawRow(cameraX, cameraY + (i << 4), -1);
        }
    }

    // Map cells are 4x4 blocks of 16-pixel tiles; the tile layer wraps around.
    public void drawColumn(int worldX, int worldY) {
        // Negative positions are mirrored to positive ones and x is kept inside the map before
        // converting to tiles.
        if (worldX < 0) {
            worldX = -worldX;
        }
        if (worldY < 0) {
            worldY = -worldY;
        }
        if (worldX >= mapPixelWidth) {
            worldX = mapPixelWidth - 1;
        }
        // For example, x 200 and y 70 give tile column 12, layer column 2 and column 0 within
        // block 3 of the cell row. They also give tile row 4, which is row 0 of block row 1.
        final int colCell = worldX >> 4;
        final int col = colCell % layerColumns;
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
        // The shift binds looser than the subtraction, so this is the number of tile rows left
        // down to the map bottom, capped at the layer height.
        int lastRow = mapPixelHeight - 1 - worldY >> 4;
        if (lastRow >= layerRows) {
            lastRow = layerRows;
        }
        for (int i = 0; i < lastRow; ++i) {
            setTile(col, row, blockTiles[writePos]);
            if (++row == layerRows) {
                row = 0;
            }
            // Moving down one tile adds 4 within the block. Crossing into the next block moves the
            // cell one map row down and starts at its top row.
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

    /**
     * Horizontal counterpart of drawColumn. A colCount of -1 draws as many tiles as fit the layer
     * or reach the map's right edge.
     */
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
        int col = colCell % layerColumns;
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
            if (colsToDraw >= layerColumns) {
                colsToDraw = layerColumns;
            }
        }
        for (int i = 0; i < colsToDraw; ++i) {
            setTile(col, row, blockTiles[writePos]);
            if (++col == layerColumns) {
                col = 0;
            }
            ++startCol;
            // Crossing into the next block moves one cell right and starts at its first column,
            // keeping the same row offset.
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

    /**
     * Stored tile ids are unsigned bytes. Cell value 0 means an empty cell in TiledLayer, so the
     * ids are shifted up by one: tile 0 is drawn as image tile 1.
     */
    public void setTile(final int col, final int row, final int val) {
        int tileId = val;
        if (tileId < 0) {
            tileId += 256;
        }
        tileLayer.setCell(col, row, tileId + 1);
    }

    /**
     * The layer wraps, so world pixel p sits at p modulo the layer size. It is painted once at
     * minus the camera remainder, then again one layer width to the right, one height below, and
     * diagonally when the view reaches past its edges. For example, camera x 150 with a 160-pixel
     * layer shows 10 pixels from the first copy and the rest from a copy at x 10.
     */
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

    /**
     * Loads the level tables from resource D12 in file order, so the order of these reads defines
     * the layout. It then resets per-level state. eventCode becomes the level's intro text, and
     * nextScreen 0 with loadIndex 0 makes paint start the staged map load.
     */
    public void loadLevelData(final int level) {
        dirty = true;
        menuActions = new int[20];
        final InputStream objStream = getResource("D12");
        readInts(objStream, gameKeys = new int[35], 0, 35);
        readInts(objStream, facingSteps = new int[15], 0, 15);
        readInts(objStream, animFrames = new int[148], 0, 148);
        readInts(objStream, layer2Frames = new int[148], 0, 148);
        readInts(objStream, layer3Frames = new int[28], 0, 28);
        readInts(objStream, layer4Frames = new int[148], 0, 148);
        readInts(objStream, layer5Frames = new int[260], 0, 260);
        readInts(objStream, flashFrames = new int[16], 0, 16);
        readInts(objStream, enemyFrames = new int[6], 0, 6);
        readInts(objStream, cursorFrames = new int[2], 0, 2);
        readBytes(objStream, hitBoxes = new byte[372], 0, 372);
        readInts(objStream, levelData = new int[28], 0, 28);
        readInts(objStream, levelParams = new int[49], 0, 49);
        closeStream(objStream);
        loadIndex = 0;
        actorData = new int[30];
        stats = new byte[12];
        trail = new int[96];
        cellPos = new int[5];
        currentLevel = level;
        playState = (checkpoint = 0);
        eventCode = levelData[(currentLevel << 2) + 1] - 1;
        counter = 0;
        flags = levelParams[currentLevel * 7 + 2];
        nextScreen = 0;
    }

    /**
     * Resets state while the arrays still exist, drops sprite and level text banks, then frees
     * every per-level array. Without mask it goes to the level-end screen 14; with mask the caller
     * chooses the next screen.
     */
    public void unloadLevel(final boolean mask) {
        dirty = false;
        resetState(0, mask);
        clearSpriteBanks();
        unloadTextBank(levelTextBank);
        actorData = null;
        trail = null;
        menuActions = null;
        cursorFrames = null;
        enemyFrames = null;
        flashFrames = null;
        layer5Frames = null;
        layer4Frames = null;
        layer3Frames = null;
        layer2Frames = null;
        animFrames = null;
        levelParams = null;
        levelData = null;
        cellPos = null;
        facingSteps = null;
        gameKeys = null;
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
        stats = null;
        hitBoxes = null;
        zoneTable = null;
        savedGroup = null;
        objectGroups = null;
        ammo = null;
        activeList = null;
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

    /**
     * A non-zero checkpoint restores the counters copied in enterLink; 0 starts them fresh with 3
     * and 5 hit points. Keys and all frame timers are cleared, and flags are reloaded from
     * levelParams, which drops every transient mode bit.
     */
    public void resetState(final int checkpointIndex, final boolean resetSoftKeys) {
        activePlayer = 0;
        if (checkpointIndex != 0) {
            alarmLevel = savedAlarmLevel;
            actorData[25] = actorData[26];
            actorData[10] = actorData[11];
            actorData[12] = actorData[13];
            stats[1] = stats[7];
            stats[4] = stats[9];
            stats[3] = stats[8];
            stats[2] = stats[10];
            stats[0] = stats[6];
            stats[5] = stats[11];
        } else {
            alarmLevel = 0;
            actorData[25] = 3;
            actorData[10] = 5;
            actorData[12] = levelParams[currentLevel * 7 + 4];
            stats[0] = stats[1] = stats[2] = stats[3] = stats[4] = stats[5] = 0;
        }
        keyState = 0;
        keysPressed = 0;
        heldKeys = 0;
        eventCode = 0;
        if (resetSoftKeys) {
            setSoftKeys(null, getText(0));
        }
        checkpoint = checkpointIndex;
        viewEndTime = (enemyShotTime = (playerShotTime = (eventTime = -1L)));
        spottedFlags = 0;
        flags = levelParams[currentLevel * 7 + 2];
    }

    // Restarts the level at a checkpoint; objects flagged with 0x2 keep their state across checkpoints.
    public void reloadLevel(final int checkpointIndex) {
        // Skips the map header and cells to reach the object data. The two readByte calls run left
        // to right before the product is taken, so the skip equals columns times rows.
        final InputStream levelObjs = getResource(new StringBuffer("D").append(levelRefs[currentLevel * 5]).toString());
        skipBytes(levelObjs, levelRefs[currentLevel * 5 + 1]);
        skipBytes(levelObjs, readByte(levelObjs) * readByte(levelObjs));
        checkpoint = checkpointIndex;
        if (checkpointIndex == 0) {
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
        int savedCount = 0;
        // Copies units with flag bit 0x2 into the saved arrays, in unit order, before everything
        // is read fresh from the file.
        if (checkpointIndex > 0) {
            for (int i = 0; i < actorCount; ++i) {
                if ((unitFlags[i] & 2) != 0) {
                    savedX[savedCount] = unitX[i];
                    savedY[savedCount] = unitY[i];
                    savedHealth[savedCount] = health[i];
                    savedFrames[savedCount] = actorFrames[i];
                    savedType[savedCount] = unitType[i];
                    savedFlags[savedCount] = unitFlags[i];
                    savedCounter[savedCount] = actorCounter[i];
                    savedState[savedCount] = actorState[i];
                    savedDir[savedCount] = actorDir[i];
                    savedLink[savedCount] = actorLink[i];
                    savedMode[savedCount] = actorMode[i];
                    savedGroup[savedCount] = objectGroups[i];
                    savedAmmo[savedCount] = ammo[i];
                    ++savedCount;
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
        activeList = null;
        ammo = null;
        zoneTable = null;
        readObjects(levelObjs, checkpointIndex);
        // Restores the saved copies onto flagged units in the same order. Enemies (types 24 to 29)
        // keep their fresh position, facing, links and health. Type 10 keeps all fresh values. A
        // type 29 whose saved ammo is -1 is left fresh.
        if (checkpointIndex > 0) {
            int savedIndex = 0;
            for (int unit = 0; unit < actorCount; ++unit) {
                int wasKept = 0;
                if ((unitFlags[unit] & 2) != 0) {
                    wasKept = 1;
                    if (unitType[unit] == 29 && savedAmmo[savedIndex] == -1) {
                        ++savedIndex;
                        continue;
                    }
                    if (unitType[unit] != 10) {
                        if (24 > unitType[unit] || unitType[unit] > 29) {
                            unitX[unit] = savedX[savedIndex];
                            unitY[unit] = savedY[savedIndex];
                            actorDir[unit] = savedDir[savedIndex];
                            actorLink[unit] = savedLink[savedIndex];
                            actorMode[unit] = savedMode[savedIndex];
                            health[unit] = savedHealth[savedIndex];
                        }
                        actorFrames[unit] = savedFrames[savedIndex];
                        unitType[unit] = savedType[savedIndex];
                        unitFlags[unit] = savedFlags[savedIndex];
                        actorCounter[unit] = savedCounter[savedIndex];
                        actorState[unit] = savedState[savedIndex];
                        objectGroups[unit] = savedGroup[savedIndex];
                        ammo[unit] = savedAmmo[savedIndex];
                    }
                    ++savedIndex;
                }
                // A kept door (type 10) whose saved ammo was 1 loses bit 0x10.
                if (wasKept == 1 && unitType[unit] == 10 && savedAmmo[savedIndex - 1] == 1) {
                    unitFlags[unit] &= ~0x10;
                }
            }
        }
        resetState(checkpointIndex, true);
        // The camera jumps to the restart position only after resetState has restored the
        // counters.
        clampScroll(actorData[activePlayer * 15 + 0], actorData[activePlayer * 15 + 1]);
        closeStream(levelObjs);
    }

    /**
     * Reads the checkpoint list, the units and the zone table. Only the entry matching the field
     * checkpoint places the first character; the others are skipped as 6 bytes each. Each unit
     * takes 18 bytes.
     */
    public void readObjects(final InputStream input, final int checkpointIndex) {
        checkpointCount = readByte(input);
        for (byte id = 0; id < checkpointCount; ++id) {
            if (id == checkpoint) {
                // Clearing the low 4 bits snaps the start to a 16-pixel column.
                actorData[0] = readShort(input) & ~0xf;
                actorData[1] = readShort(input) & ~0xf;
                activePlayer = 0;
                snapPlayerY(true);
                actorData[15] = actorData[0];
                actorData[16] = actorData[1];
                actorData[25] = 3;
                actorData[10] = 5;
                actorData[12] = levelParams[currentLevel * 7 + 4];
                actorData[27] = levelParams[currentLevel * 7 + 5];
                final byte dir = (byte) readShort(input);
                actorData[8] = dir;
                actorData[23] = actorData[8];
                int step = 1;
                if (actorData[8] == 0) {
                    step = -1;
                }
                // Character 0 writes at trail index 6 and character 1 reads from index 0. With
                // facing 2 and start x 100, trail x runs 80, 84 ... 100 and the partner stands at
                // 76.
                actorData[14] = 6;
                actorData[29] = 0;
                actorData[19] = 0;
                // Trail positions behind the player, three values each.
                for (int i = 0; i < 6; ++i) {
                    trail[i * 3 + 0] = actorData[0] - (5 - i) * 4 * step;
                    trail[i * 3 + 1] = actorData[1];
                    trail[i * 3 + 2] = actorData[8];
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
        activeList = new byte[actorCount];
        ammo = new byte[actorCount];
        firstZoneUnit = -1;
        if (checkpointIndex == 0) {
            keptCount = 0;
        }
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
            // Enemies start idle, snapped to a tile row, with 2 in their ammo slot, which
            // updatePlayer uses as hits left.
            if (24 <= unitType[i] && unitType[i] <= 29) {
                actorMode[i] = 0;
                actorState[i] = 0;
                actorCounter[i] = 0;
                health[i] = 0;
                ammo[i] = 2;
                snapUnitY(i);
            } else if (unitType[i] == 2) {
                actorMode[i] = 0;
            } else if (unitType[i] == 10) {
                ammo[i] = -1;
            }
            if ((unitFlags[i] & 2) != 0 && checkpointIndex == 0) {
                ++keptCount;
            }
            // Waypoint links are stored relative to the first unit with type bit 0x80.
            if ((unitType[i] & 0x80) != 0 && firstZoneUnit == -1) {
                firstZoneUnit = i;
            }
        }
        // Only a fresh load sizes the saved arrays; restarts reuse them.
        if (checkpointIndex == 0) {
            savedX = new short[keptCount];
            savedY = new short[keptCount];
            savedHealth = new short[keptCount];
            savedFrames = new short[keptCount];
            savedType = new byte[keptCount];
            savedFlags = new byte[keptCount];
            savedCounter = new byte[keptCount];
            savedState = new byte[keptCount];
            savedDir = new byte[keptCount];
            savedLink = new short[keptCount];
            savedMode = new short[keptCount];
            savedGroup = new byte[keptCount];
            savedAmmo = new byte[keptCount];
        }
        // The stored length is one more than the number of zone bytes that follow.
        zoneTableLength = readByte(input);
        zoneTableLength--;
        zoneTable = new byte[zoneTableLength];
        for (int i = 0; i < zoneTableLength; ++i) {
            final byte def = readByte(input);
            zoneTable[i] = def;
        }
        targetEnemy = -1;
    }

    /**
     * Picks the frame from the level frame base plus the unit state. Group 0 and counter bit 0x10
     * switch to other fixed bases. Extra overlays follow for some unit types, drawn in red or as
     * blinking frames.
     */
    public void drawObject(final int index) {
        final byte type = unitType[index];
        int frameId = actorState[index] + levelData[currentLevel << 2];
        if (objectGroups[index] == 0) {
            frameId = actorState[index] + 1179648;
        }
        if ((actorCounter[index] & 0x10) != 0x0) {
            frameId = actorState[index] + 1048576;
        }
        // A type 22 unit with flag 4 plays two effect frames and then is hidden, and is held at
        // the active character's y.
        if (type == 22 && (unitFlags[index] & 0x4) != 0x0) {
            if (effectFrame == -1) {
                effectFrame = 1048576;
            } else {
                ++effectFrame;
            }
            if (effectFrame < 1048578) {
                frameId = effectFrame;
            } else {
                frameId = -1;
            }
            unitY[index] = (short) actorData[1];
        } else if (type == 20) {
            frameId += (frameCounter & 0x1);
        }
        final int x = unitX[index] - cameraX;
        final int y = unitY[index] - cameraY;
        if (frameId != -1) {
            drawFrame(x, y, frameId, bufferGraphics, screenGraphics);
        }
        bufferGraphics.setColor(16711680);
        // While mode is -1 these units draw a red line from below themselves down to near the
        // active character's height.
        if ((type == 12 || type == 19 || type == 21)) {
            if (actorMode[index] == -1) {
                bufferGraphics.drawLine(x + 7, y + 16, x + 7, actorData[activePlayer * 15 + 1] - cameraY + 4);
            }
        } else if (type == 16 && (flags & 0x200) != 0x0) {
            if ((flags & 0x400) == 0x0) {
                drawFrame(x + 6, y + 40, 983040 + (frameCounter >> 1) % 2, bufferGraphics, screenGraphics);
            }
        } else if (type == 18 && (flags & 0x200) != 0x0) {
            if ((flags & 0x400) == 0x0 && actorLink[index] == -1) {
                drawFrame(x + 16, y + 8, 983040 + (frameCounter >> 1) % 2, bufferGraphics, screenGraphics);
                flags |= 0x1000;
            }
        } else if (type == 17) {
            drawFrame(x + (getFrameWidth(frameId) >> 1), actorData[activePlayer * 15 + 1] - cameraY - 47, 851994 + ((frameCounter >> 1) & 0x3), bufferGraphics, screenGraphics);
        }
    }

  // Tests whether the unit overlaps the active character's body.
  public int overlapsPlayer(int unit)
  {
    // The character's box is x, and y - 18 with 23 pixels up and down. Ordinary units use their
    // frame box widened by their hit box bytes, enemies a 52-pixel square centred on them, and
    // zone units a box of health by actorFrames.
    int playerX = actorData[activePlayer * 15 + 0];
    int playerY = actorData[activePlayer * 15 + 1] - 18;
    if((unitType[unit] & 0x80) == 0 && (24 > unitType[unit] || unitType[unit] > 29))
    {
      int frameId = actorState[unit] + levelData[currentLevel << 2];
      if(objectGroups[unit] == 0)
        frameId = actorState[unit] + 1179648;
      int box = actorState[unit] << 2;
      if(objectGroups[unit] == 1)
        box += 136;
      else
      if(objectGroups[unit] == 2)
        box += 280;
      int left = unitX[unit] - getFrameAnchorX(frameId);
      if(left - hitBoxes[box + 0] <= playerX && left + getFrameWidth(frameId) + hitBoxes[box + 1] >= playerX)
      {
        int top = unitY[unit] - getFrameAnchorY(frameId);
        if(top - hitBoxes[box + 2] <= playerY + 23 && top + getFrameHeight(frameId) + hitBoxes[box + 3] >= playerY - 23)
          return 1;
      }
    } else
    {
      short height = actorFrames[unit];
      short width = health[unit];
      int left = unitX[unit];
      if((unitType[unit] & 0x80) == 0)
      {
        height = 52;
        width = 52;
        left = unitX[unit] - 26;
      }
      if(left <= playerX && left + width >= playerX)
      {
        int top = unitY[unit];
        if((unitType[unit] & 0x80) == 0)
          top = unitY[unit] - 26;
        if(top <= playerY + 23 && top + height >= playerY - 23)
          return 1;
      }
    }
    return 0;
  }

  // Tests whether the point (x, y) lies inside the unit's hit box.
  public int containsPoint(int unit, int x, int y)
  {
    if((unitType[unit] & 0x80) == 0)
    {
      int frameId = actorState[unit] + levelData[currentLevel << 2];
      if(objectGroups[unit] == 0)
        frameId = actorState[unit] + 1179648;
      int box = actorState[unit] << 2;
      if(objectGroups[unit] == 1)
        box += 136;
      else
      if(objectGroups[unit] == 2)
        box += 280;
      int dx = x - (unitX[unit] - getFrameAnchorX(frameId) - hitBoxes[box + 0]);
      if(dx >= 0 && dx <= getFrameWidth(frameId) + hitBoxes[box + 0] + hitBoxes[box + 1])
      {
        int dy = y - (unitY[unit] - getFrameAnchorY(frameId) - hitBoxes[box + 2]);
        if(dy >= 0 && dy <= getFrameHeight(frameId) + hitBoxes[box + 2] + hitBoxes[box + 3])
          return 1;
      }
    } else
    {
      int dx = x - unitX[unit];
      if(dx >= 0 && dx <= health[unit])
      {
        int dy = y - unitY[unit];
        if(dy >= 0 && dy <= actorFrames[unit])
          return 1;
      }
    }
    return 0;
  }

  // Tests whether the bounding boxes of units i and j overlap.
  public int overlaps(int i, int j)
  {
    int offsetX1;
    int offsetY1;
    int width1;
    int height1;
    short posX1;
    short posY1;
    if(24 <= unitType[i] && unitType[i] <= 29)
    {
      if(actorMode[i] == 0)
      {
        offsetX1 = 21;
        offsetY1 = 4;
      } else
      {
        offsetX1 = 13;
        offsetY1 = 11;
      }
      width1 = 26;
      height1 = 26;
      posX1 = unitX[i];
      posY1 = unitY[i];
    } else
    if((unitType[i] & 0x80) != 0)
    {
      offsetY1 = 0;
      offsetX1 = 0;
      width1 = health[i];
      height1 = actorFrames[i];
      posX1 = unitX[i];
      posY1 = unitY[i];
    } else
    {
      int frame1 = actorState[i] + levelData[currentLevel << 2];
      if(objectGroups[i] == 0)
        frame1 = actorState[i] + 1179648;
      offsetX1 = getFrameAnchorX(frame1);
      offsetY1 = getFrameAnchorY(frame1);
      width1 = getFrameWidth(frame1);
      height1 = getFrameHeight(frame1);
      posX1 = unitX[i];
      posY1 = unitY[i];
    }
    int offsetX2;
    int offsetY2;
    int width2;
    int height2;
    short posX2;
    short posY2;
    if(24 <= unitType[j] && unitType[j] <= 29)
    {
      if(actorMode[j] == 0)
      {
        offsetX2 = 21;
        offsetY2 = 4;
      } else
      {
        offsetX2 = 13;
        offsetY2 = 11;
      }
      width2 = 26;
      height2 = 26;
      posX2 = unitX[j];
      posY2 = unitY[j];
    } else
    if((unitType[j] & 0x80) != 0)
    {
      offsetY2 = 0;
      offsetX2 = 0;
      width2 = health[j];
      height2 = actorFrames[j];
      posX2 = unitX[j];
      posY2 = unitY[j];
    } else
    {
      int frame2 = actorState[j] + levelData[currentLevel << 2];
      if(objectGroups[j] == 0)
        frame2 = actorState[j] + 1179648;
      offsetX2 = getFrameAnchorX(frame2);
      offsetY2 = getFrameAnchorY(frame2);
      width2 = getFrameWidth(frame2);
      height2 = getFrameHeight(frame2);
      posX2 = unitX[j];
      posY2 = unitY[j];
    }
    int left = posX1 - offsetX1;
    if(left <= posX2 + (width2 - offsetX2) && left + width1 >= posX2 - offsetX2)
    {
      int top = posY1 - offsetY1;
      if(top <= posY2 + (height2 - offsetY2) && top + height1 >= posY2 - offsetY2)
        return 1;
    }
    return 0;
  }

  // Splits a pixel position into block index, cell within the block and offset within the cell.
  public void toCellPos(int x, int y, int pos[])
  {
    int column = x >> 4;
    int row = y >> 4;
    int columnInBlock = column & 3;
    int rowInBlock = row & 3;
    int block = (column >> 2) + (row >> 2) * mapColumns;
    int offsetX = x & 0xf;
    int offsetY = y & 0xf;
    pos[0] = block;
    pos[1] = columnInBlock;
    pos[2] = rowInBlock;
    pos[3] = offsetX;
    pos[4] = offsetY;
  }

  // Returns the collision bits of a cell; positions outside the map count as solid (4).
  public byte tile(int block, int column, int row)
  {
    int outside = 4;
    if(column < 0)
    {
      block--;
      column = 4 + column;
    } else
    if(column >= 4)
    {
      block++;
      column -= 4;
    }
    if(row < 0)
    {
      block -= mapColumns;
      row = 4 + row;
    } else
    if(row >= 4)
    {
      block += mapColumns;
      row -= 4;
    }
    if(block < 0)
      return (byte)outside;
    if(block >= mapCellCount)
      return (byte)outside;
    int blockId = mapCellMap[block];
    if(blockId < 0)
      blockId += 256;
    return (byte)(collisionBits[blockTiles[(blockId << 4) + column + (row << 2)]] & 0xf);
  }

  /**
   * Fills the sky band above the level's horizon height and repeats one frame across the 132-pixel
   * width. 0xd0000 and 851968 are the same frame id, so the step is that frame's width.
   */
  public void drawSky()
  {
    int skyHeight = levelParams[currentLevel * 7 + 3];
    bufferGraphics.setColor(6471934);
    bufferGraphics.fillRect(0, 0, 132, skyHeight);
    for(int x = 0; x < 132;)
    {
      drawFrame(x, skyHeight, 0xd0000, bufferGraphics, screenGraphics);
      x += getFrameWidth(851968);
    }

  }

  /**
   * Enemies report 0; other units report the width of their current frame.
   */
  public int getUnitWidth(int unit)
  {
    int width;
    if(24 <= unitType[unit] && unitType[unit] <= 29)
      width = 0;
    else
    {
      int frameId = actorState[unit] + levelData[currentLevel << 2];
      if(objectGroups[unit] == 0)
        frameId = actorState[unit] + 1179648;
      width = getFrameWidth(frameId);
    }
    return width;
  }

  // Resolves the active actor's movement against the map and blocking units.
  public int checkMove()
  {
    toCellPos(actorData[activePlayer * 15 + 0], actorData[activePlayer * 15 + 1], cellPos);
    byte tileBits = tile(cellPos[0], cellPos[1], cellPos[2]);
    if((tileBits & 1) == 0 && actorData[activePlayer * 15 + 2] != actorData[activePlayer * 15 + 0])
    {
      actorData[activePlayer * 15 + 0] = actorData[activePlayer * 15 + 2];
      return 0;
    }
    if((tileBits & 2) == 0 && actorData[activePlayer * 15 + 3] != actorData[activePlayer * 15 + 1])
    {
      actorData[activePlayer * 15 + 1] = actorData[activePlayer * 15 + 3];
      return 0;
    }
    toCellPos(actorData[activePlayer * 15 + 0], actorData[activePlayer * 15 + 1] - 4, cellPos);
    if((tile(cellPos[0], cellPos[1], cellPos[2]) & 2) == 0 && actorData[activePlayer * 15 + 3] != actorData[activePlayer * 15 + 1])
    {
      actorData[activePlayer * 15 + 1] = actorData[activePlayer * 15 + 3];
      return 0;
    }
    toCellPos(actorData[activePlayer * 15 + 0], actorData[activePlayer * 15 + 1] + 8, cellPos);
    if((tile(cellPos[0], cellPos[1], cellPos[2]) & 2) == 0 && actorData[activePlayer * 15 + 3] != actorData[activePlayer * 15 + 1])
    {
      actorData[activePlayer * 15 + 1] = actorData[activePlayer * 15 + 3];
      return 0;
    }
    // On a tile that forbids vertical movement, the tile moveSpeed * 4 ahead is also tested. This
    // stops the actor short of a wall one step early.
    if((tileBits & 2) == 0)
    {
      int ahead;
      if(actorData[activePlayer * 15 + 8] == 2)
        ahead = moveSpeed << 2;
      else
        ahead = -(moveSpeed << 2);
      toCellPos(actorData[activePlayer * 15 + 0] + ahead, actorData[activePlayer * 15 + 1], cellPos);
      tileBits = tile(cellPos[0], cellPos[1], cellPos[2]);
      if((tileBits & 1) == 0)
      {
        actorData[activePlayer * 15 + 0] = actorData[activePlayer * 15 + 2];
        return 0;
      }
    }
    // A door (type 10) without flag bit 1 that overlaps the actor undoes the horizontal move and
    // becomes blockingDoor.
    blockingDoor = -1;
    for(int n = 0; n < activeCount; n++)
    {
      byte door = activeList[n];
      if(unitType[door] == 10 && (unitFlags[door] & 1) == 0 && overlapsPlayer(door) != 0)
      {
        actorData[activePlayer * 15 + 0] = actorData[activePlayer * 15 + 2];
        blockingDoor = door;
        return 0;
      }
    }

    // Walking drifts y one pixel toward the tile row, and climbing drifts x toward the tile
    // column.
    if((tileBits & 1) != 0 && (tileBits & 2) == 0 && actorData[activePlayer * 15 + 0] != actorData[activePlayer * 15 + 2])
      snapPlayerY(false);
    if((tileBits & 2) != 0 && (tileBits & 1) == 0)
      snapPlayerX();
    // A door within moveSpeed on either side is recorded but does not stop the move.
    for(int n = 0; n < activeCount; n++)
    {
      byte door = activeList[n];
      if(unitType[door] == 10 && (unitFlags[door] & 1) == 0)
      {
        if(containsPoint(door, actorData[activePlayer * 15 + 0] + moveSpeed, actorData[activePlayer * 15 + 1]) != 0)
        {
          blockingDoor = door;
          return 1;
        }
        if(containsPoint(door, actorData[activePlayer * 15 + 0] - moveSpeed, actorData[activePlayer * 15 + 1]) != 0)
        {
          blockingDoor = door;
          return 1;
        }
      }
    }

    return 1;
  }

  /**
   * Moves x one pixel toward a 16-pixel column. If the tile 16 pixels to the left forbids vertical
   * movement, the target is x rounded down; otherwise it is x + 16 rounded down. For example, x 37
   * next to a blocked tile moves to 36.
   */
  public void snapPlayerX()
  {
    toCellPos(actorData[activePlayer * 15 + 0] - 16, actorData[activePlayer * 15 + 1], cellPos);
    byte tileBits = tile(cellPos[0], cellPos[1], cellPos[2]);
    int targetX = actorData[activePlayer * 15 + 0];
    if((tileBits & 2) == 0)
      targetX += 16;
    targetX = targetX & 0xfffffff0;
    if(actorData[activePlayer * 15 + 0] < targetX)
      actorData[activePlayer * 15 + 0]++;
    else
    if(actorData[activePlayer * 15 + 0] > targetX)
      actorData[activePlayer * 15 + 0]--;
  }

  /**
   * The target is the tile row top plus 4. y 70 gives 64 + 4 = 68, so snap jumps there and
   * otherwise y becomes 69.
   */
  public void snapPlayerY(boolean snap)
  {
    int y = actorData[activePlayer * 15 + 1];
    int row = y >> 4;
    int rowInBlock = row & 3;
    int blockY = row >> 2;
    blockY = blockY << 6;
    int targetY = (rowInBlock << 4) + blockY + 4;
    if(y != targetY)
      if(y < targetY)
        y++;
      else
        y--;
    if(snap)
      y = targetY;
    actorData[activePlayer * 15 + 1] = y;
  }

  /**
   * Same row target as snapPlayerY, applied at once to a unit.
   */
  public void snapUnitY(int unit)
  {
    int row = unitY[unit] >> 4;
    int rowInBlock = row & 3;
    int blockY = row >> 2;
    blockY = blockY << 6;
    int targetY = (rowInBlock << 4) + blockY + 4;
    unitY[unit] = (short)targetY;
  }

  // Adds the visible units of a zone to the active list.
  public void addZoneUnits(int zone)
  {
    // Finds the zone's header byte, then walks its unit list. A zone id not present gives a count
    // of 0 and adds nothing.
    int first = 0;
    byte count = 0;
    for(int n = 0; n < zoneTableLength; n++)
    {
      if((zoneTable[n] & 0x80) != 0 && zone == (zoneTable[n] & 0x7f))
      {
        count = zoneTable[++n];
        n++;
        first = n;
        break;
      }
    }

    for(int n = first; n < first + count; n++)
    {
      byte unit = zoneTable[n];
      byte type = unitType[unit];
      if((type & 0x80) == 0)
      {
        if((unitFlags[unit] & 1) == 0)
        {
          // Enemies and types 19 and 21 always join. Other units join only when their frame box
          // meets a layer-sized area from the camera.
          if(24 <= type && type <= 29 || type == 19 || type == 21)
            activeList[activeCount++] = unit;
          else
          {
            int frameId = actorState[unit] + levelData[currentLevel << 2];
            if(objectGroups[unit] == 0)
              frameId = actorState[unit] + 1179648;
            int left = unitX[unit] - getFrameAnchorX(frameId);
            if(left <= cameraX + layerPixelWidth && left + getFrameWidth(frameId) >= cameraX)
            {
              int top = unitY[unit] - getFrameAnchorY(frameId);
              if(top <= cameraY + layerPixelHeight && top + getFrameHeight(frameId) >= cameraY)
                activeList[activeCount++] = unit;
            }
          }
          if(type == 20 && (unitFlags[unit] & 0x80) != 0)
            unitFlags[unit] |= 1;
        } else
        if(type == 2 || type == 20)
          activeList[activeCount++] = unit;
      } else
      if((unitFlags[unit] & 1) == 0 && ((type & 0x7f) == 11 || (type & 0x7f) == 6))
        activeList[activeCount++] = unit;
    }

  }

  // Per-frame update of the units, the view and the player's input.
  public void updateGame()
  {
    // Only playState 0 and 9 are updated, and 9 stops after the win check. Units are scanned first
    // to find the zone holding the character, count what is left and collect nearby doors. Then
    // zones are followed, and units, characters, partner, mode keys and enemies are updated in
    // that order.
    byte playerZone = 0;
    if(playState == 0 || playState == 9)
    {
      int targetsLeft = 0;
      int guardsLeft = 0;
      activeCount = 0;
      for(byte unit = 0; unit < actorCount; unit++)
      {
        byte type = unitType[unit];
        if((type & 0x7f) == 3)
        {
          int hit;
          // With flag 1 the zone test uses the character's position point instead of its body box.
          if((flags & 1) != 0)
            hit = containsPoint(unit, actorData[activePlayer * 15 + 0], actorData[activePlayer * 15 + 1]);
          else
            hit = overlapsPlayer(unit);
          if(hit != 0)
          {
            playerZone = unit;
            zoneUnit = playerZone;
          }
        } else
        if(type != 2 && type != 5)
        {
          if(type == 17)
          {
            if(actorDir[unit] != -1)
              targetsLeft++;
          } else
          if(24 <= type && type <= 29 && (unitFlags[unit] & 1) == 0)
            guardsLeft++;
        } else
        {
          int frameId = actorState[unit] + levelData[currentLevel << 2];
          if(objectGroups[unit] == 0)
            frameId = actorState[unit] + 1179648;
          int left = unitX[unit] - getFrameAnchorX(frameId);
          if(left <= cameraX + layerPixelWidth && left + getFrameWidth(frameId) >= cameraX)
          {
            int top = unitY[unit] - getFrameAnchorY(frameId);
            if(top <= cameraY + layerPixelHeight && top + getFrameHeight(frameId) >= cameraY)
              activeList[activeCount++] = unit;
          }
        }
      }

      // Flag 0x2000 is set once stats 4 and 3 together reach the level's count; drawBoard then
      // hides the alarm.
      if(stats[4] + stats[3] == levelParams[currentLevel * 7 + 0])
        flags |= 0x2000;
      // Each level has its own win condition, checked every frame. 0x30001 makes the event screen
      // show the level summary.
      if(targetsLeft == 0 && currentLevel == 1
              || stats[2] == 2 && currentLevel == 2
              || stats[5] == 3 && currentLevel == 4
              || stats[0] == 2 && currentLevel == 5
              || stats[0] == 1 && currentLevel == 6 && stats[2] == 3)
      {
        flags |= 0x40;
        playState = 8;
        eventCode = 0x30001;
      }
      if(playState == 9)
        return;
      short zone;
      // A zone with bit 4 redirects to the zone in actorLink. Bit 8 then chains further zones
      // through actorMode, each adding its units.
      for(zone = playerZone; (unitFlags[zone] & 4) != 0; zone = actorLink[zone]) {}
      addZoneUnits(zone);
      while((unitFlags[zone] & 8) != 0)
      {
        zone = actorMode[zone];
        addZoneUnits(zone);
      }

      if((flags & 0x4000) != 0)
        return;
      updateUnits();
      // Look mode (0x80) scrolls the view 8 pixels per frame with keys 2 and 1, inside the range
      // set by beginLook.
      if((flags & 0x80) == 0 && (flags & 0x200) == 0 && (flags & 0x400) == 0)
        updatePlayer();
      else
      if((flags & 0x80) != 0)
        if((keyState & 2) != 0)
        {
          if(scrollX + 8 < maxScrollX)
            scrollX += 8;
        } else
        if((keyState & 1) != 0 && scrollX - 8 > minScrollX)
          scrollX -= 8;
      if((flags & 1) == 0 && (flags & 0x200) == 0)
      {
        int dx = actorData[activePlayer * 15 + 0] - actorData[(activePlayer + 1 & 1) * 15 + 0];
        int dy = actorData[activePlayer * 15 + 1] - actorData[(activePlayer + 1 & 1) * 15 + 1];
        // The partner stands when close and follows the trail otherwise. The range is 36 by 16
        // pixels while the active character stands, and otherwise 40, or 16 when spotted, by 32.
        if(actorData[activePlayer * 15 + 7] == 0)
        {
          if(Math.abs(dx) < 36 && Math.abs(dy) < 16)
            updatePartner(0);
          else
            updatePartner(1);
        } else
        {
          int range = 40;
          if((spottedFlags & 0x60) != 0)
            range = 16;
          if(Math.abs(dx) < range && Math.abs(dy) < 32)
            updatePartner(0);
          else
            updatePartner(1);
        }
      }
      // Key 0x90 leaves link control by restoring the saved position, or leaves look mode by
      // restoring the scroll and closing the zone links beginLook opened.
      if((keysPressed & 0x90) != 0 && (flags & 0x81) != 0)
      {
        if((flags & 1) != 0)
        {
          flags &= -2;
          actorData[activePlayer * 15 + 0] = actorData[activePlayer * 15 + 4];
          actorData[activePlayer * 15 + 1] = actorData[activePlayer * 15 + 5];
          actorData[activePlayer * 15 + 8] = actorData[(activePlayer + 1 & 1) * 15 + 8];
          clampScroll(actorData[activePlayer * 15 + 0], actorData[activePlayer * 15 + 1]);
          paintLayers();
        } else
        {
          flags &= -129;
          scrollX = savedScrollX;
          scrollY = savedScrollY;
          markNearbyUnits(activeUnit, false);
          setSoftKeys(getText(131087), getText(0));
          clampScroll(scrollX, scrollY);
        }
      } else
      if((keysPressed & 0x1000) != 0 && (flags & 1) == 0 && (flags & 0x80) == 0 && (flags & 0x200) == 0 && actorData[activePlayer * 15 + 7] == 0 && actorData[(activePlayer + 1 & 1) * 15 + 7] == 0 && (takedownFlags & 1) == 0)
      {
        // Swap the two actors, keeping position, slot 14 and facing with the previously active one.
        int savedX = actorData[activePlayer * 15 + 0];
        int savedSlot = actorData[activePlayer * 15 + 14];
        int savedFacing = actorData[activePlayer * 15 + 8];
        actorData[activePlayer * 15 + 0] = actorData[(activePlayer + 1 & 1) * 15 + 0];
        actorData[activePlayer * 15 + 14] = actorData[(activePlayer + 1 & 1) * 15 + 14];
        actorData[activePlayer * 15 + 8] = actorData[(activePlayer + 1 & 1) * 15 + 8];
        activePlayer = activePlayer + 1 & 1;
        actorData[activePlayer * 15 + 0] = savedX;
        actorData[activePlayer * 15 + 14] = savedSlot;
        actorData[activePlayer * 15 + 8] = savedFacing;
        snapPlayerY(true);
      }
      for(byte n = 0; n < activeCount; n++)
      {
        byte unit = activeList[n];
        if(24 <= unitType[unit] && unitType[unit] <= 29)
          updateEnemy(unit);
      }
    }
  }

	/**
	 * Draws in layers: units behind the characters, a blinking marker, the two characters,
	 * enemies, the thrown item and its effect, units flagged 4 in front, then the HUD or the
	 * remote-view frame, and last a white flash.
	 */
	public void drawBoard() {

		int reticleX = -1;
		short reticleY = -1;
		byte reticleUnit = 0;

		for (int idx = 0; idx < activeCount; idx++) {
			byte unit = activeList[idx];

			byte type = unitType[unit];
			byte uf = unitFlags[unit];

			if ((type & 128) == 0 && ((uf & 4) == 0)) {

				// The last active door-like unit with flag 0x80 gets a marker, drawn only while
				// the character's zone overlaps it.
				if ((type == 2 || type == 20 || type == 5) && (uf & 128) != 0) {
					reticleX = unitX[unit] + 16;
					reticleY = unitY[unit];
					reticleUnit = unit;
				}
				if (((uf & 1) == 0) && !(24 <= type && type <= 29)) {
					drawObject(unit);
				}

			}
		}

		if ((flags & 1) == 0 && overlaps(zoneUnit, reticleUnit) != 0 && reticleX != -1 && reticleY != -1) {
			drawFrame(reticleX - cameraX, reticleY - 8 - cameraY,
					851998 + ((frameCounter >> 1) & 3),
					this.bufferGraphics, this.screenGraphics);
		}

		if (playState != 9) {

			if ((flags & 1) == 0 && (flags & 512) == 0) {
				toCellPos(this.actorData[(activePlayer + 1 & 1) * 15 + 0],
						this.actorData[(activePlayer + 1 & 1) * 15 + 1] + 32, this.cellPos);
				// The partner is drawn on top when it is climbing and the tile 32 pixels below it
				// allows vertical movement; otherwise the active character is drawn last.
				if ((tile(cellPos[0], cellPos[1], cellPos[2]) & 2) != 0 && (this.actorData[(activePlayer + 1 & 1) * 15 + 7] == 3 || this.actorData[(activePlayer + 1 & 1) * 15 + 7] == 4)) {
					drawPlayer(this.activePlayer);
					drawPlayer(activePlayer + 1 & 1);
				} else {
					drawPlayer(activePlayer + 1 & 1);
					drawPlayer(this.activePlayer);
				}
			}


			for (int idx = 0; idx < activeCount; idx++) {
				byte unit = activeList[idx];

				byte type = unitType[unit];

				if (24 <= type && type <= 29) {
					// Enemy types 24 to 29 become table rows 2 to 7, after the two characters'
					// rows 0 and 1.
					int i = type - 24 + 2;
					drawEnemy(unit, i);
				}
			}
		}
		// The thrown item flies 6 pixels per frame until it is within 36 pixels of the view's left
		// edge or 96 of its right, depending on facing. It then starts a 16-frame view timer and
		// sets 0x1000.
		if ((flags & (1024)) != 0 && (flags & (512 + 2)) != 0) {
			byte dir = 1;
			boolean advancing;
			if (this.actorData[this.activePlayer * 15 + 8] == 0) {
				if (36 < this.throwX - this.cameraX) {
					advancing = true;
				} else {
					advancing = false;
				}
				dir = -1;
			} else {
				if (this.throwX - this.cameraX < 96) {
					advancing = true;
				} else {
					advancing = false;
				}
			}

			if (advancing) {
				drawFrame(this.throwX - this.cameraX, this.throwY - this.cameraY, 851969, this.bufferGraphics, this.screenGraphics);
				this.throwX += 6 * dir;
			} else {
				if (this.viewEndTime == -1) {
					this.viewEndTime = this.frameCounter + 16;
					if ((this.flags & 8) != 0) {
						this.viewEndTime = this.frameCounter + 16;
					}
				}
				this.flags |= 4096;
			}
		}

		// The landing effect plays its first frame, then loops two frames.
		if ((flags & 4096) != 0 && (flags & 1024) != 0 && (flags & 8) == 0) {
			if (effectFrame == -1) {
				effectFrame = 917504;
			} else {
				effectFrame++;
			}

			if (effectFrame <= 917504) {
				drawFrame(this.throwX - cameraX, this.actorData[this.activePlayer * 15 + 1] - cameraY, effectFrame, this.bufferGraphics, this.screenGraphics);
			} else {
				drawFrame(this.throwX - cameraX, this.actorData[this.activePlayer * 15 + 1] - cameraY, 917505 + (((frameCounter >> 1) % 2)), this.bufferGraphics, this.screenGraphics);
			}
		}

		for (int idx = 0; idx < this.activeCount; idx++) {
			byte unit = this.activeList[idx];

			byte type = this.unitType[unit];

			byte uf = this.unitFlags[unit];

			if ((type & 128) == 0 && (uf & 4) != 0 && !(24 <= type && type <= 29)) {
				drawObject(unit);
			}
		}
		if ((this.flags & 128) == 0 && (this.flags & 512) == 0 && (this.flags & 1) == 0) {


			if ((flags & 8192) != 0) {
				alarmLevel = 0;
			} else {
				drawFrame(2, 6, 851970, bufferGraphics, screenGraphics);
			}
			// The alarm bar is 51 pixels at full, drawn in proportion below 100 and blinking every
			// fourth frame at 100. For example, alarm 40 shows 20 pixels.
			if (alarmLevel < 100) {
				drawFramePart(2, 6, 851971, bufferGraphics, screenGraphics, 0, 0, 51 * alarmLevel / 100, 16);

			} else if ((frameCounter & 3) == 0) {
				drawFrame(2, 6, 851971, bufferGraphics, screenGraphics);

			}

			if (this.activePlayer == 0 && this.actorData[12] > 0) {
				drawFrame(4, 23, 851982, bufferGraphics, screenGraphics);
				drawFrame(7, 26, this.actorData[27], bufferGraphics, screenGraphics);
				int livesIndex = this.actorData[12] - 1;
				if (livesIndex >= 0) {
					drawFrame(26, 29, 851985 + livesIndex, bufferGraphics, screenGraphics);
				}
			}

			int barY = 27;
			if (this.activePlayer == 0) {
				barY = 8;
			}

			drawFrame(92, 8, 852008, bufferGraphics, screenGraphics);
			drawFrame(92, 27, 852008, bufferGraphics, screenGraphics);


			// The bars drawn over the frames grow as hit points fall: 38 * (5 - hp) / 5 for
			// character 0 and 38 * (3 - hp) / 3 for character 1. With 2 of 5 left, 22 pixels are
			// covered.
			drawFramePart(92, 8, 852009, bufferGraphics, screenGraphics, 0, 0, 38 * (5 - this.actorData[10]) / 5, 11);
			drawFramePart(92, 27, 852009, bufferGraphics, screenGraphics, 0, 0, 38 * (3 - this.actorData[25]) / 3, 11);

			drawFrame(86, barY + 56 - 4, 393228, bufferGraphics, screenGraphics);
		} else {
			drawFrame(0, 0, 852010, bufferGraphics, screenGraphics);
			drawFrame(0, 122, 852011, bufferGraphics, screenGraphics);
			drawFrame(132, 0, 852012, bufferGraphics, screenGraphics);
			drawFrame(132, 122, 852013, bufferGraphics, screenGraphics);
		}

		if ((this.flags & 4096) != 0 && (this.flags & 1024) != 0 && (this.flags & 8) != 0) {
			this.bufferGraphics.setColor(16777215);
			this.bufferGraphics.fillRect(0, 0, 132, 157);
		}

	}

	/**
	 * Sets flag 0x20 when the character touches a unit flagged 0x40 that is not flagged 1, then
	 * clears it again for units this character cannot act on. Character 0 cannot act on enemies or
	 * types 13, 17, 18, 22 and 23. Character 1 cannot act on a type 22 that faces it, or on
	 * enemies 24 to 28 with no hits left or in a down state.
	 */
	public void updateTargetFlag(int unit, int touching) {
		byte type = unitType[unit];
		byte unitFlag = unitFlags[unit];
		if ((unitFlag & 1) == 0) {
			if (touching != 0) {
				if ((unitFlag & 64) != 0) {
					this.flags |= 32;
					if (activePlayer == 0) {
						if ((24 <= type && type <= 29) || type == 13 || type == 18 || type == 23 || type == 22 || type == 17) {
							this.flags &= -33;
						}
					} else {

						if (type == 22) {

							if (this.actorDir[unit] != this.actorData[23]) {
								if (this.actorDir[unit] == 2 && this.actorData[this.activePlayer * 15 + 0] > this.unitX[unit]) {
									this.flags &= -33;
								}
								if (this.actorDir[unit] == 0 && this.actorData[this.activePlayer * 15 + 0] < this.unitX[unit]) {
									this.flags &= -33;
								}
							}
						}
						if ((24 <= type && type < 29) && (this.ammo[unit] < 1 || this.actorState[unit] >= 8)) {
							this.flags &= -33;
						}
					}
				}
			}
		}
	}

	/**
	 * Clears the per-frame action and takedown bits, then walks the active units: action flag,
	 * takedown detection, menu opening, unit behaviour and alarms. After that it runs the
	 * end-of-level and remote-view timers.
	 */
	public void updateUnits() {
		int touching = 0;
		byte targetUnit = -1;
		int inputBlocked = 1;
		int hadTakedown = 0;


		this.viewRestored = false;
		if ((this.takedownFlags & 1) != 0) {
			hadTakedown = 1;
		}
		this.lastUiFlags = this.flags;

		this.flags &= -33;
		this.takedownFlags &= -2;

		// Input-driven checks run only outside remote view (0x200), link control (0x1) and look
		// mode (0x80).
		if ((this.flags & 512) == 0 && (this.flags & 1) == 0 && (this.flags & 128) == 0) {
			inputBlocked = 0;
		}

		int actor;
		byte unit;
		// Character 1 first picks the first enemy it touches that is flagged 0x40. Only that unit
		// can then open the menu, and updateTargetFlag is skipped.
		if (this.activePlayer == 1) {
			byte unitFlag;
			for (actor = 0; actor < this.activeCount; ++actor) {
				unit = this.activeList[actor];
				unitFlag = this.unitType[unit];
				if (24 <= unitFlag && unitFlag < 29) {
					unitFlag = this.unitFlags[unit];
					if ((unitFlag & 64) != 0) {
						touching = this.overlapsPlayer(unit);
						if (touching != 0) {
							targetUnit = unit;
							this.flags |= 32;
							break;
						}
					}
				}
			}
		}

		for (actor = 0; actor < this.activeCount; ++actor) {
			unit = this.activeList[actor];
			byte type = this.unitType[unit];
			short unitPosX = this.unitX[unit];
			byte unitDir = this.actorDir[unit];
			byte unitState = this.actorState[unit];
			byte unitFlagBits = this.unitFlags[unit];
			short unitMode = this.actorMode[unit];
			if ((type & 128) == 0) {
				if (inputBlocked == 0) {
					touching = this.overlapsPlayer(unit);

					if (targetUnit == -1) {
						updateTargetFlag(unit, touching);
						if (this.blockingDoor != -1) {
							this.updateTargetFlag(this.blockingDoor, 1);
						}
					}


					// activePlayer is flipped around the overlap test to check character 1's body,
					// then flipped back. A hit marks a takedown against that unit.
					if (this.activePlayer == 0 && ((24 <= type && type <= 29 && unitState == 5 && (this.takedownFlags & 1) == 0) || type == 17)) {
						this.activePlayer = this.activePlayer + 1 & 1;
						if (this.overlapsPlayer(unit) != 0) {
							this.takedownFlags |= 1;
							this.flags &= -33;
							this.activeUnit = unit;
						}

						this.activePlayer = this.activePlayer + 1 & 1;
					}
				}

				// A takedown this frame or last frame blocks opening the menu, so the two actions
				// cannot start together.
				if ((this.keysPressed & 32) != 0 && (this.flags & 32) != 0 && (this.flags & 2048) == 0 && inputBlocked == 0 && (this.takedownFlags & 1) == 0 && hadTakedown == 0) {
					if (targetUnit != -1 && unit != targetUnit) {
						continue;
					}
					setSoftKeys(getText(3), getText(4));


					this.playState = 6;
					this.menuSelection = -1;
					this.activeUnit = unit;
					if (this.blockingDoor != -1) {
						this.activeUnit = this.blockingDoor;
					}

					this.keysPressed = 0;
					this.heldKeys = 0;
				} else {
					if (inputBlocked == 0) {
						if (type != 2 && type != 10 && type != 20 && (type != 5 || this.playState == 9)) {
							// Touching a type 22 from the side it faces catches the characters:
							// both lose all hit points and the failure event is shown 20 frames
							// later.
							if (type == 22) {
								if (touching != 0) {
									if (unitDir == 2 && this.actorData[this.activePlayer * 15 + 0] > unitPosX - 7 || unitDir == 0 && this.actorData[this.activePlayer * 15 + 0] < unitPosX + 7) {
										this.flags |= 2304;

										this.eventCode = 196613;

										if (this.eventTime == -1) {
											this.eventTime = this.frameCounter + 20;
										}

										if ((unitFlagBits & 4) == 0) {
											this.effectFrame = -1;
										}

										this.unitFlags[unit] = (byte) (this.unitFlags[unit] | 4);
										this.unitFlags[unit] = (byte) (this.unitFlags[unit] & -65);
										this.actorData[10] = 0;
										this.actorData[25] = 0;
									}
								}
							}
						} else {
							if ((unitFlagBits & 1) == 0 || type == 5) {


								if (type != 20) {
									this.updateUnitState(unit);
								}
							}

							if (touching != 0 && type != 10) {
								// Key 4 on a door-like unit already flagged 1 moves through it.
								// Below full alarm the frame is blacked out first so the jump is
								// not seen half drawn.
								if ((this.keysPressed & 4) != 0 && (this.flags & 1) == 0) {
									byte shouldUpdate = 1;
									if ((unitFlagBits & 1) == 0) {
										shouldUpdate = 0;
									}

									if (shouldUpdate != 0 && (this.flags & 2048) == 0 && inputBlocked == 0 && (this.takedownFlags & 1) == 0) {

										if (hadTakedown == 0) {
											if (type != 5 && this.alarmLevel < 100) {
												this.bufferGraphics.setClip(0, 0, 132, 157);
												this.bufferGraphics.setColor(0);
												this.bufferGraphics.fillRect(0, 0, 132, 157);
											}

											this.enterLink(unit);
										}
									}
								}
							}

						}
					}

					if (type == 12 || type == 19 || type == 21) {
						if (inputBlocked == 0) {
							this.activePlayer = this.activePlayer + 1 & 1;
							int otherHit = this.overlapsPlayer(unit);
							this.activePlayer = this.activePlayer + 1 & 1;
							// Either character touching one of these units while its mode is -1
							// sets the alarm to full.
							if ((touching != 0 || otherHit != 0) && unitMode == -1) {
								this.alarmLevel = 100;
							}
						}
						// moving units walk back and forth between their bounds
						if (type != 12 && unitMode == -1) {
							// Patrolling units walk 2 pixels per frame and turn at actorFrames
							// going right and at health going left.
							int nextX = unitPosX + unitDir * 2;
							if (unitDir > 0) {
								if (nextX >= this.actorFrames[unit]) {
									unitDir = -1;
								}
							} else if (nextX <= this.health[unit]) {
								unitDir = 1;
							}
							unitPosX += unitDir * 2;
						}
					}
				}
			} else if (inputBlocked == 0) {
				touching = this.overlapsPlayer(unit);
				// A zone trigger of kind 11 fires once: it shows event text at the level's text
				// base plus its state, then its state is set to -1.
				if ((type & 127) == 11 && unitState != -1 && touching != 0 && (this.flags & 641) == 0) {
					this.returnScreen = 0;
					this.playState = 8;


					this.eventCode = this.levelData[(this.currentLevel << 2) + 1] + unitState;

					if (this.eventCode == 327684) {
						if (this.eventTime == -1) {
							this.eventTime = this.frameCounter + 20;
						}

						this.flags |= 256;
					}

					this.actorState[unit] = -1;
				}
			}

			this.unitX[unit] = unitPosX;
			this.actorDir[unit] = unitDir;
		}

		// After a pause, shot timers restart so nobody fires in the first frames back.
		if (this.paused) {
			this.playerShotTime = this.frameCounter + 6;
			this.enemyShotTime = this.frameCounter + 9;
		}

		if (this.alarmLevel >= 100 && (this.flags & 64) == 0) {

			if (this.eventTime == -1) {
				this.eventTime = this.frameCounter + 20;
			}

			this.flags |= 256;
			this.eventCode = 196616;
		}

		if (this.alarmLevel < 100) {

			// The alarm quarter sets difficulty: alarm 60 stops at quarter 3 and gives 2.
			for (int quarter = 1; quarter <= 4; ++quarter) {
				if (this.alarmLevel < quarter * 25) {
					this.difficulty = (byte) (quarter - 1);
					break;
				}
			}
		}

		if ((this.flags & 256) != 0 && (this.frameCounter > this.eventTime || this.paused)) {
			this.playState = 8;
		}

		if (this.viewEndTime != -1L) {
			if ((this.flags & 512) != 0 && (this.frameCounter > this.viewEndTime || this.paused)) {
				// -5635 is ~0x1602, which clears 0x2, 0x200, 0x400 and 0x1000 when the remote view
				// expires. Positions and the view saved by beginRemoteView are then restored.
				this.flags &= -5635;
				this.scrollX = this.savedScrollX;
				this.scrollY = this.savedScrollY;
				this.actorData[this.activePlayer * 15 + 0] = this.actorData[this.activePlayer * 15 + 4];
				this.actorData[this.activePlayer * 15 + 1] = this.actorData[this.activePlayer * 15 + 5];
				this.clampScroll(this.scrollX, this.scrollY);
				this.paintLayers();
				this.viewRestored = true;
				this.viewEndTime = -1;

				if ((this.flags & 32) != 0 && (this.takedownFlags & 1) == 0) {
					setSoftKeys(getText(131087), getText(0));
				} else {
					setSoftKeys(null, getText(0));
				}

				this.effectFrame = -1;
				return;
			}

			if (this.frameCounter <= this.viewEndTime && !this.paused) {
				// During the view the effect unit blinks every frame. In the last 8 frames it is
				// left on and effectUnit is cleared.
				if (this.effectUnit != -1 && (this.flags & 2) == 0) {
					if (this.frameCounter < this.viewEndTime - 8) {
						if (this.unitType[this.effectUnit] == 20) {
							if ((this.frameCounter & 1) == 0) {
								this.unitFlags[this.effectUnit] = (byte) (this.unitFlags[this.effectUnit] | 1);
							} else {
								this.unitFlags[this.effectUnit] = (byte) (this.unitFlags[this.effectUnit] & -2);
							}
						} else if (this.unitType[this.effectUnit] != 16) {
							if ((this.frameCounter & 1) == 0) {
								this.actorMode[this.effectUnit] = 0;
							} else {
								this.actorMode[this.effectUnit] = -1;
							}
						}
					} else if (this.frameCounter > this.viewEndTime - 16) {
						if (this.unitType[this.effectUnit] == 20) {
							this.unitFlags[this.effectUnit] = (byte) (this.unitFlags[this.effectUnit] | 1);
						} else if (this.unitType[this.effectUnit] != 16) {
							this.actorMode[this.effectUnit] = 0;
						}

						this.effectUnit = -1;
					}
				}
			} else {
				// -5123 is ~0x1402, clearing 0x2, 0x400 and 0x1000 once the timer has passed
				// without remote view.
				this.flags &= -5123;
				this.viewEndTime = -1L;
			}
		}

	}

	/**
	 * For each zone unit (kind 3) overlapping the target, sets or clears link bit 4 when the
	 * target is nearer the zone's left edge, and bit 8 otherwise. updateGame follows these bits to
	 * add neighbouring zones, so this opens or closes zone links near a unit.
	 */
	public void markNearbyUnits(int targetActor, boolean forceEnemy) {
		for (int unitIndex = 0; unitIndex < this.actorCount; ++unitIndex) {
			byte unitFlag = this.unitFlags[unitIndex];
			if ((this.unitType[unitIndex] & 127) == 3) {
				if (overlaps(unitIndex, targetActor) != 0) {
					if (Math.abs(this.unitX[unitIndex] - this.unitX[targetActor]) < Math.abs(this.unitX[unitIndex] + this.health[unitIndex] - this.unitX[targetActor])) {
						if (forceEnemy) {
							unitFlag = (byte) (unitFlag | 4);
						} else {
							unitFlag = (byte) (unitFlag & -5);
						}
					} else if (forceEnemy) {
						unitFlag = (byte) (unitFlag | 8);
					} else {
						unitFlag = (byte) (unitFlag & -9);
					}
				}
			}

			this.unitFlags[unitIndex] = unitFlag;
		}

	}

	/**
	 * Runs a unit's timed animation. Mode bit 2 starts a short one, bit 4 starts a long one, and
	 * bit 8 keeps the long one running. state, flags, timer (actorFrames) and base state (health)
	 * are written back at the end.
	 */
	public void updateUnitState(int unitIndex) {
		byte unitType = this.unitType[unitIndex];
		short actorMode = this.actorMode[unitIndex];
		byte unitFlag = this.unitFlags[unitIndex];
		byte actorState = this.actorState[unitIndex];
		short timer = this.actorFrames[unitIndex];
		short baseState = this.health[unitIndex];
		if ((actorMode & 2) != 0) {

			actorMode = (short) (actorMode & -3);
			if (unitType != 5) {
				unitFlag = (byte) (unitFlag & -65);
			}

			if (unitType == 10) {
				this.markNearbyUnits(unitIndex, true);
			}

			// For example, a type 2 opened at state 0 jumps to 2, reaches 4 at timer 10, and at
			// timer 21 returns to state 0 with flag 1 set.
			timer = 1;
			baseState = (short) actorState;
			if (unitType == 5) {
				++actorState;
			} else {
				actorState = (byte) (actorState + 2);
			}

		} else if ((actorMode & (4)) != 0) {

			actorMode = (short) (actorMode & -5);
			actorMode = (short) (actorMode | 8);

			// Starting the long sequence puts the unit in front (flag 4), switches its frames,
			// marks the character down (0x800) and moves the unit to the character's height.
			actorCounter[unitIndex] = (byte) (actorCounter[unitIndex] | 16);

			unitFlag = (byte) (unitFlag | 4);
			this.flags |= 2048;

			if (unitType == 2) {
				this.unitX[unitIndex] += getFrameWidth(actorState + this.levelData[this.currentLevel << 2]) >> 1;
			}

			this.unitY[unitIndex] = (short) this.actorData[this.activePlayer * 15 + 1];

			baseState = 0;
			actorState = 0;

			if (unitType == 10) {
				this.ammo[unitIndex] = -1;

			}
		}

		if ((actorMode & 8) != 0) {

			++timer;
			if (timer % 6 == 0) {
				actorState = (byte) (actorState + 1);
				if (actorState == baseState + 2) {
					unitFlag = (byte) (unitFlag | 1);
					unitFlag = (byte) (unitFlag & -5);
				}
			}

			// After 80 frames the long sequence ends in the failure event.
			if (timer > 80) {

				actorMode = (short) (actorMode & -9);
				this.flags |= 256;
				this.playState = 8;
				this.eventCode = 196613;
			}
		} else if (timer > 0) {
			++timer;
			if (timer % 10 == 0) {
				if (actorState < baseState + 4) {
					if (unitType == 5) {
						actorState = (byte) (actorState + 1);
					} else {
						actorState = (byte) (actorState + 2);
					}
				}
			}

			if (timer > 20) {
				actorState = (byte) baseState;
				unitFlag = (byte) (unitFlag | 1);
			}
		}

		this.actorMode[unitIndex] = actorMode;
		this.actorState[unitIndex] = actorState;
		this.unitFlags[unitIndex] = unitFlag;
		this.actorFrames[unitIndex] = timer;
		this.health[unitIndex] = baseState;

	}

	/**
	 * Only acts while flag 2 is set; it is replaced by 0x200. Both characters' positions and the
	 * scroll are saved for the restore in updateUnits. The view then moves to the unit: direction
	 * 4 is 128 pixels lower, 3 is 128 higher, 1 keeps fromUnit's height offset, and any other
	 * value is taken as an absolute y.
	 */
	public void beginRemoteView(int unitIndex, int direction, int fromUnit) {
		if ((this.flags & 2) != 0) {

			this.flags |= 512;
			this.flags &= -3;
			setSoftKeys(null, null);
			this.savedScrollX = this.scrollX;
			this.savedScrollY = this.scrollY;
			this.actorData[this.activePlayer * 15 + 4] = this.actorData[this.activePlayer * 15 + 0];
			this.actorData[this.activePlayer * 15 + 5] = this.actorData[this.activePlayer * 15 + 1];
			this.activePlayer = this.activePlayer + 1 & 1;


			this.actorData[this.activePlayer * 15 + 4] = this.actorData[this.activePlayer * 15 + 0];
			this.actorData[this.activePlayer * 15 + 5] = this.actorData[this.activePlayer * 15 + 1];


			this.activePlayer = this.activePlayer + 1 & 1;


			int targetY = this.actorData[this.activePlayer * 15 + 1];

			this.scrollX = this.unitX[unitIndex];
			short targetX = this.unitX[unitIndex];

			if (direction == 4) {

				this.scrollY += 128;
				targetY += 128;
			} else if (direction == 3) {

				this.scrollY -= 128;
				targetY -= 128;
			} else if (direction == 1) {
				if (fromUnit != -1) {
					this.scrollY = targetY + this.unitY[unitIndex] - this.unitY[fromUnit];
					targetY = targetY + this.unitY[unitIndex] - this.unitY[fromUnit];
				} else {
					this.scrollY = targetY;
				}
			} else {
				this.scrollY = direction;
				targetY = direction;
			}

			// During a throw the view has no fixed end; otherwise it lasts 32 frames.
			if ((this.flags & 1024) == 0) {
				this.viewEndTime = this.frameCounter + 32;
			}

			this.clampScroll(this.scrollX, this.scrollY);
			this.paintLayers();
			this.actorData[this.activePlayer * 15 + 0] = targetX;
			this.actorData[this.activePlayer * 15 + 1] = targetY;
		}
	}

	/**
	 * Only acts while flag 2 is set; it becomes look mode 0x80. The scroll range becomes the
	 * linked zone's span, and the start point depends on which way the unit faces. Zone links
	 * around the unit are opened.
	 */
	public void beginLook(int unitIndex) {
		if ((this.flags & 2) != 0) {
			short targetGoalX = this.actorLink[unitIndex];

			this.flags |= 128;
			this.flags &= -3;
			this.minScrollX = this.unitX[targetGoalX];
			this.maxScrollX = this.unitX[targetGoalX] + this.health[targetGoalX];
			this.savedScrollX = this.scrollX;
			this.savedScrollY = this.scrollY;

			if (this.actorDir[unitIndex] == 0) {
				this.scrollX = this.minScrollX + 16;
			} else {
				this.scrollX = this.maxScrollX - 48;
			}

			this.scrollY = this.actorData[this.activePlayer * 15 + 1];

			this.markNearbyUnits(unitIndex, true);
		}

	}

    /** Moves the active player through the link entity {@code index} to its destination. */
    public void enterLink(int index) {
        byte type = unitType[index];
        // Nothing happens at full alarm.
        if (alarmLevel >= 100) {
            return;
        }
        // A pending action (flag 2) turns into link control (flag 1), remembering where the
        // character stood so it can be restored.
        if ((flags & 2) != 0) {
            actorData[activePlayer * 15 + 4] = actorData[activePlayer * 15 + 0];
            actorData[activePlayer * 15 + 5] = actorData[activePlayer * 15 + 1];
            flags |= 1;
            flags &= ~2;
        }
        if ((flags & 1) == 0) {
            // reset enemies that are on screen or close to the player
            for (int n = 0; n < activeCount; n++) {
                byte ent = activeList[n];
                if (24 <= unitType[ent] && unitType[ent] <= 29) {
                    int distY = Math.abs(unitY[ent] - actorData[activePlayer * 15 + 1]);
                    int relY = unitY[ent] - cameraY;
                    int relX = unitX[ent] - cameraX;
                    if (0 <= relY && relY < 176 && 0 <= relX && relX < 132 || distY <= 32) {
                        // Enemies in state 5 go back to idle, or to walking toward their waypoint.
                        // Their alert value in the health slot becomes 100 and their hit counter
                        // clears. Enemies in down states are switched off.
                        if (actorState[ent] == 5) {
                            if (actorLink[ent] == -1) {
                                actorMode[ent] = 0;
                                actorState[ent] = 0;
                            } else {
                                actorMode[ent] = 1;
                                actorState[ent] = 1;
                                int linked = (actorLink[ent] & 0x7f) + firstZoneUnit;
                                actorDir[ent] = 2;
                                if (unitX[linked] < unitX[ent]) {
                                    actorDir[ent] = 0;
                                }
                            }
                            unitFlags[ent] &= ~0x40;
                            actorCounter[ent] = 0;
                            health[ent] = 100;
                        } else if (actorState[ent] >= 8) {
                            unitFlags[ent] |= 1;
                        }
                    }
                }
            }
        }
        short dest = actorLink[index];
        int heightKey = actorState[dest] + levelData[currentLevel << 2];
        if (objectGroups[dest] == 0) {
            heightKey = actorState[dest] + 1179648;
        }
        // A destination flagged 0x80 advances the checkpoint, capped at the last one, and copies
        // the counters that resetState restores on a restart.
        if ((unitFlags[dest] & 0x80) != 0 && (flags & 1) == 0) {
            checkpoint++;
            if (checkpoint >= checkpointCount) {
                checkpoint = checkpointCount - 1;
            } else {
                playSound(3, 0, soundLevel, 1);
                savedAlarmLevel = alarmLevel;
                actorData[26] = actorData[25];
                actorData[11] = actorData[10];
                actorData[13] = actorData[12];
                stats[7] = stats[1];
                stats[9] = stats[4];
                stats[8] = stats[3];
                stats[10] = stats[2];
                stats[6] = stats[0];
                stats[11] = stats[5];
            }
        }
        // The character keeps its horizontal offset from the source unit. Its y is set below the
        // destination's frame and snapped to a tile row, except for type 9.
        actorData[activePlayer * 15 + 0] = unitX[dest] + actorData[activePlayer * 15 + 0] - unitX[index];
        if (type == 2 && (unitFlags[index] & 0x20) != 0 && (flags & 1) != 0) {
            actorData[activePlayer * 15 + 0] += 32;
        }
        if (type != 9) {
            actorData[activePlayer * 15 + 1] = unitY[dest] + getFrameHeight(heightKey);
            snapPlayerY(true);
        }
        // A type 5 starts the walk-in (playState 9). Types 2 and 20 scroll with look-ahead and
        // start the viewport mask transition. Other types jump the view.
        if (type == 5) {
            unitFlags[index] |= 0x40;
            unitFlags[index] &= ~1;
            actorFrames[index] = 0;
            playState = 9;
            arrived = true;
            lookAhead = 0;
        } else if (type != 2 && type != 20) {
            clampScroll(actorData[activePlayer * 15 + 0], actorData[activePlayer * 15 + 1]);
        } else {
            int count = 0;
            int offset = lookAhead * facingSteps[actorData[activePlayer * 15 + 8] * 3];
            if (actorDir[dest] == actorData[activePlayer * 15 + 8]) {
                arrived = true;
                lookAhead = 0;
            }
            clampScroll(actorData[activePlayer * 15 + 0] + offset, actorData[activePlayer * 15 + 1]);
            if ((flags & 1) == 0 && type != 5) {
                unitFlags[dest] |= 1;
            }
            effectUnit = dest;
            flags |= 0xc000;
            maskState = -1;
        }
        if ((flags & 1) == 0) {
            // the partner follows right behind the active player
            actorData[(activePlayer + 1 & 1) * 15 + 0] = actorData[activePlayer * 15 + 0];
            actorData[(activePlayer + 1 & 1) * 15 + 1] = actorData[activePlayer * 15 + 1];
            actorData[(activePlayer + 1 & 1) * 15 + 8] = actorData[activePlayer * 15 + 8] = actorDir[dest];
            int sign = 1;
            if (actorData[activePlayer * 15 + 8] == 0) {
                sign = -1;
            }
            actorData[activePlayer * 15 + 14] = 3;
            actorData[(activePlayer + 1 & 1) * 15 + 14] = 0;
            // Three trail points 4 pixels apart lead up to the character, and the partner starts
            // 12 pixels behind it.
            for (int n = 0; n < 3; n++) {
                trail[n * 3 + 0] = actorData[activePlayer * 15 + 0] - (2 - n) * 4 * sign;
                trail[n * 3 + 1] = actorData[activePlayer * 15 + 1];
                trail[n * 3 + 2] = actorDir[dest];
            }
            actorData[(activePlayer + 1 & 1) * 15 + 0] = actorData[activePlayer * 15 + 0] - 12 * sign;
            return;
        }
    }

    /** Updates the inactive character, which walks along the active player's trail. */
    public void updatePartner(int following) {
        // Works on local copies of the partner's slots and writes them back at the end, so every
        // branch leaves a consistent pose, frame and position.
        int partner = activePlayer + 1 & 1;
        int anim = actorData[partner * 15 + 7];
        int mode = actorData[partner * 15 + 9];
        int frame = actorData[partner * 15 + 6];
        int dir = actorData[partner * 15 + 8];
        int x = actorData[partner * 15 + 0];
        int y = actorData[partner * 15 + 1];
        int trailPos = actorData[partner * 15 + 14];
        int prevAnim = anim;
        toCellPos(x, y, cellPos);
        byte tile = tile(cellPos[0], cellPos[1], cellPos[2]);
        int newAnim;
        int newMode;
        // A downed partner (0x800 with no hit points) holds the down pose at frame 1.
        if ((flags & 0x800) != 0 && actorData[partner * 15 + 10] <= 0) {
            newAnim = 6;
            newMode = 8;
            if (prevAnim != newAnim) {
                frame = 0;
            } else if (frame != 1) {
                frame++;
            }
        } else if (following != 0) {
            // Following copies the next trail point exactly, so the partner retraces the active
            // character's steps. It climbs on tiles that forbid horizontal movement and walks
            // elsewhere.
            x = trail[trailPos * 3 + 0];
            y = trail[trailPos * 3 + 1];
            dir = trail[trailPos * 3 + 2];
            if ((tile & 2) != 0 && (tile & 1) == 0) {
                newAnim = 4;
            } else {
                newAnim = 1;
            }
            newMode = 1;
            if ((frameCounter & 1) == 0) {
                frame++;
            }
            if (frame >= animFrames[(newAnim << 1) + 1] || prevAnim != newAnim) {
                frame = 0;
            }
            trailPos = trailPos + 1 & 0x1f;
            if ((takedownFlags & 1) != 0) {
                flags &= ~0x20;
                actorData[19] = 0;
            }
        } else {
            // During a takedown the partner faces the target and fills the progress value by 2 per
            // frame. At 24, after 12 frames, the target is disabled and counted, and a target
            // flagged 0x80 wins the level.
            if ((takedownFlags & 1) != 0 && actorData[9] == 0) {
                flags &= ~0x20;
                dir = 0;
                if (x < unitX[activeUnit]) {
                    dir = 2;
                }
                if (actorData[19] < 24) {
                    actorData[19] += 2;
                } else {
                    if (unitType[activeUnit] != 17) {
                        actorMode[activeUnit] = 2;
                        actorState[activeUnit] = 9;
                        health[activeUnit] = 0;
                    } else {
                        unitFlags[activeUnit] |= 1;
                        actorDir[activeUnit] = -1;
                    }
                    if ((unitFlags[activeUnit] & 0x40) != 0) {
                        unitFlags[activeUnit] &= ~0x40;
                        stats[3]++;
                    }
                    if ((unitFlags[activeUnit] & 0x80) != 0) {
                        flags |= 0x40;
                        playState = 8;
                        eventCode = 196609;
                    }
                    if (unitType[activeUnit] == 29) {
                        stats[5]++;
                    }
                    activeUnit = -1;
                }
            }
            if ((takedownFlags & 1) == 0) {
                actorData[19] = 0;
            }
            if ((tile & 2) != 0 && (tile & 1) == 0) {
                newAnim = 3;
            } else {
                newAnim = 0;
            }
            newMode = 0;
            frame = 0;
        }
        actorData[partner * 15 + 7] = newAnim;
        actorData[partner * 15 + 9] = newMode;
        actorData[partner * 15 + 6] = frame;
        actorData[partner * 15 + 8] = dir;
        actorData[partner * 15 + 0] = x;
        actorData[partner * 15 + 1] = y;
        actorData[partner * 15 + 14] = trailPos;
    }

    /** Handles input, movement and attacks of the active player. */
    public void updatePlayer() {
        // Reads keys into a move, a pose and a mode, resolves attacks against the nearest enemy
        // ahead, applies the move through checkMove, records the trail and advances the animation.
        // Locals are written back at the end.
        toCellPos(this.actorData[activePlayer * 15 + 0], this.actorData[activePlayer * 15 + 1], cellPos);
        byte tile = tile(cellPos[0], cellPos[1], cellPos[2]);
        moveY = 0;
        moveX = 0;
        targetEnemy = -1;
        int dir = this.actorData[activePlayer * 15 + 8];
        int anim = this.actorData[activePlayer * 15 + 7];
        int mode = this.actorData[activePlayer * 15 + 9];
        int frame = this.actorData[activePlayer * 15 + 6];
        int oldX = this.actorData[activePlayer * 15 + 0];
        int oldY = this.actorData[activePlayer * 15 + 1];
        int prevAnim = anim;
        // While the character is down, or during a throw (mode 6), input is ignored.
        if ((flags & 0x800) != 0) {
            anim = 6;
            mode = 8;
        } else if (mode != 6) {
            // Horizontal keys apply only where the tile allows horizontal movement; key 1 gives
            // facing 0 and key 2 facing 2.
            if ((keyState & 3) != 0 && (tile & 1) != 0) {
                dir = 1;
                if ((keyState & 1) != 0) {
                    dir--;
                } else if ((keyState & 2) != 0) {
                    dir++;
                }
                moveX = facingSteps[dir * 3];
                moveY = facingSteps[dir * 3 + 1];
                anim = 1;
                mode = 1;
            } else if ((keyState & 0xc) != 0) {
                if ((keyState & 4) != 0) {
                    moveY = -1;
                } else if ((keyState & 8) != 0) {
                    moveY = 1;
                }
                anim = 4;
                mode = 1;
            } else if ((flags & 1) == 0) {
                if ((keyState & 0x10) == 0 && (keysPressed & 0x800) == 0 || anim == 4 || anim == 3) {
                    if ((tile & 2) != 0 && (tile & 1) == 0) {
                        anim = 3;
                    } else {
                        anim = 0;
                    }
                    mode = 0;
                } else {
                    if ((keysPressed & 0x800) != 0) {
                        if (activePlayer == 0) {
                            anim = 2;
                            mode = 3;
                        } else {
                            anim = 0;
                            mode = 0;
                        }
                    } else if ((keyState & 0x10) != 0) {
                        anim = 0;
                        mode = 2;
                        if (activePlayer == 0) {
                            // Shooting raises the alarm by 2 per frame for character 0, capped at
                            // 100.
                            alarmLevel += 2;
                        }
                        if (alarmLevel > 100) {
                            alarmLevel = 100;
                        }
                    }
                    if (mode != 0) {
                        // find the nearest enemy in the facing direction
                        int nearest = 32767;
                        for (int n = 0; n < activeCount; n++) {
                            byte ent = activeList[n];
                            if (24 <= unitType[ent] && unitType[ent] <= 29 && (unitFlags[ent] & 1) == 0) {
                                int dx = unitX[ent] - oldX;
                                int dist = Math.abs(dx);
                                int facing;
                                if (dir == 0) {
                                    facing = -1;
                                } else {
                                    facing = 1;
                                }
                                // Facing is -1 or 1 and dx is the enemy's offset. A clear sign bit
                                // in their xor means the enemy lies ahead: facing 1 with dx 30
                                // passes, dx -30 does not.
                                if (dist < nearest && (facing ^ dx) >> 31 == 0 && actorState[ent] != 5) {
                                    nearest = dist;
                                    targetEnemy = ent;
                                }
                            }
                        }
                        if (targetEnemy != -1 && actorState[targetEnemy] >= 5) {
                            targetEnemy = -1;
                        }
                        if (targetEnemy != -1) {
                            int onScreen = 0;
                            // The enemy counts only if its 52-pixel box meets the layer area and
                            // it is not behind the character. It must also be within 16 pixels
                            // vertically, and within 48 horizontally for character 1.
                            int edge = unitX[targetEnemy] - 26;
                            if (edge <= cameraX + layerPixelWidth) {
                                edge += 52;
                                if (edge >= cameraX) {
                                    onScreen = 1;
                                    if (unitX[targetEnemy] - oldX > 0 && dir == 0 || unitX[targetEnemy] - oldX < 0 && dir == 2) {
                                        targetEnemy = -1;
                                    }
                                }
                            }
                            int distY = Math.abs(unitY[targetEnemy] - oldY);
                            if (onScreen == 0 || activePlayer == 1 && nearest > 48 || distY > 16) {
                                targetEnemy = -1;
                            }
                            if (targetEnemy != -1) {
                                // A melee hit subtracts 30 from the enemy's alert value.
                                // updateEnemy treats a value below 0 as knocked down.
                                if (mode == 3) {
                                    actorFrames[targetEnemy] = 1;
                                    if (actorState[targetEnemy] <= 5 && health[targetEnemy] < 100 && actorDir[targetEnemy] != dir && (keysPressed & 0x800) != 0
                                            && unitType[targetEnemy] != 29 && 6 < unitX[targetEnemy] - cameraX && unitX[targetEnemy] - cameraX < 126) {
                                        health[targetEnemy] -= 30;
                                    }
                                } else if (mode == 2) {
                                    actorFrames[targetEnemy] = -1;
                                    // A shot removes one hit at most every 6 frames. With no hits
                                    // left the enemy's actorFrames becomes 0, which updateEnemy
                                    // turns into its down state.
                                    if (frameCounter > playerShotTime) {
                                        ammo[targetEnemy]--;
                                        playerShotTime = frameCounter + 6;
                                        enemyShotTime = frameCounter + 9;
                                    }
                                    if (ammo[targetEnemy] < 1) {
                                        stats[4]++;
                                        actorFrames[targetEnemy] = 0;
                                    }
                                    if (activePlayer == 1 && unitType[targetEnemy] != 29) {
                                        actorMode[targetEnemy] = 0;
                                        actorState[targetEnemy] = 5;
                                        unitFlags[targetEnemy] |= 0x40;
                                        actorCounter[targetEnemy] = -1;
                                    }
                                    // Hitting a type 29 ends the level in failure 20 frames later.
                                    if (unitType[targetEnemy] == 29) {
                                        actorCounter[targetEnemy] = 0;
                                        ammo[targetEnemy] = -1;
                                        actorMode[targetEnemy] = 0;
                                        actorState[targetEnemy] = 8;
                                        if (eventTime == -1L) {
                                            eventTime = frameCounter + 20;
                                        }
                                        flags |= 0x900;
                                        eventCode = 196614;
                                        this.actorData[10] = 0;
                                        this.actorData[25] = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        this.actorData[activePlayer * 15 + 2] = oldX;
        this.actorData[activePlayer * 15 + 3] = oldY;
        // Speed is 4 pixels, 8 under link control, and half that while spotted.
        moveSpeed = 4;
        if ((flags & 1) != 0) {
            moveSpeed = 8;
        }
        if ((spottedFlags & 0x60) != 0) {
            moveSpeed >>= 1;
        }
        this.actorData[activePlayer * 15 + 0] += moveX * moveSpeed;
        this.actorData[activePlayer * 15 + 1] += moveY * moveSpeed;
        int moved = checkMove();
        if (moved == 0 && (flags & 0x800) == 0) {
            anim = 0;
            mode = 0;
        }
        autoScroll = false;
        if ((flags & 1) == 0) {
            if (anim == 1 && moved != 0) {
                autoScroll = true;
            }
            // Each walked step writes a trail point and advances the index modulo 32, which the
            // partner reads behind it.
            if (moved != 0 && (keyState & 0xf) != 0) {
                // record the position for the partner to follow
                trail[this.actorData[activePlayer * 15 + 14] * 3 + 0] = this.actorData[activePlayer * 15 + 0];
                trail[this.actorData[activePlayer * 15 + 14] * 3 + 1] = this.actorData[activePlayer * 15 + 1];
                trail[this.actorData[activePlayer * 15 + 14] * 3 + 2] = dir;
                this.actorData[activePlayer * 15 + 14] = this.actorData[activePlayer * 15 + 14] + 1 & 0x1f;
            }
            // When both characters stand on the same spot, the partner's trail index catches up,
            // so it does not replay old points.
            if (this.actorData[activePlayer * 15 + 0] == this.actorData[(activePlayer + 1 & 1) * 15 + 0]
                    && this.actorData[activePlayer * 15 + 1] == this.actorData[(activePlayer + 1 & 1) * 15 + 1]) {
                this.actorData[(activePlayer + 1 & 1) * 15 + 14] = this.actorData[activePlayer * 15 + 14];
            }
            if (mode == 3) {
                if (frame != 1) {
                    frame++;
                }
            } else if (mode == 8) {
                if (frame != 1) {
                    frame++;
                }
            } else {
                if ((frameCounter & 1) == 0) {
                    frame++;
                }
                // A throw ends at frame 5 and sends the item: flag 0x400 and, for a target unit, a
                // remote view toward it using throwY as the direction.
                if (mode == 6 && frame == 5) {
                    anim = 0;
                    mode = 0;
                    if ((flags & 2) != 0) {
                        if (activeUnit != -1) {
                            flags |= 0x400;
                            beginRemoteView(activeUnit, throwY, -1);
                            unitFlags[activeUnit] |= 1;
                            dir = actorDir[activeUnit];
                        } else {
                            flags |= 0x400;
                        }
                    }
                }
            }
            // Frames wrap at the pose's frame count from animFrames, and restart at 0 when the
            // pose changes.
            if (frame >= animFrames[(anim << 1) + 1] || prevAnim != anim) {
                frame = 0;
            }
        }
        this.actorData[activePlayer * 15 + 8] = dir;
        this.actorData[activePlayer * 15 + 7] = anim;
        this.actorData[activePlayer * 15 + 9] = mode;
        this.actorData[activePlayer * 15 + 6] = frame;
    }

    /** Updates the enemy entity {@code index}: patrol, detection and attack. */
    public void updateEnemy(int index) {
        // Works on local copies of the enemy's slots, written back at the end. The health slot
        // holds alert and actorMode holds the animation.
        int reaction = 0;
        byte state = actorState[index];
        byte type = unitType[index];
        byte frame = actorCounter[index];
        byte flags = unitFlags[index];
        short alert = health[index];
        short x = unitX[index];
        short y = unitY[index];
        short anim = actorMode[index];
        byte dir = actorDir[index];
        int playerX = this.actorData[activePlayer * 15 + 0];
        spottedFlags &= ~0x60;
        // Down states (8 and up) count alert up to 20 and then switch the enemy off. An enemy
        // flagged 0x80 then ends the level: a failure when its hit counter is used up, a win
        // otherwise.
        if (state >= 8) {
            if (state == 8) {
                if (type != 29) {
                    if (frame < 1) {
                        frame++;
                    }
                } else if (frame >= 2) {
                    flags |= 1;
                } else if ((frameCounter & 3) == 0) {
                    frame++;
                }
            } else {
                frame = 0;
            }
            alert++;
            if (alert >= 20) {
                flags |= 1;
                if ((flags & 0x80) != 0) {
                    if (ammo[index] <= 0) {
                        this.flags |= 0x100;
                        eventCode = 196615;
                    } else {
                        if ((flags & 0x40) != 0) {
                            unitFlags[index] &= ~0x40;
                            stats[3]++;
                        }
                        this.flags |= 0x40;
                        playState = 8;
                        eventCode = 196609;
                    }
                }
            }
        } else if (state == 5) {
            if (anim != 0) {
                frame = 0;
            } else if (frame < 1) {
                frame++;
            }
        } else {
            int relY = y - cameraY;
            int relX = x - cameraX;
            // After a throw lands (0x1000), enemies on screen or within 32 pixels vertically are
            // distracted (reaction 2).
            if ((this.flags & 0x1000) != 0) {
                int distY = Math.abs(y - this.actorData[activePlayer * 15 + 1]);
                if (0 <= relY && relY < 176 && 0 <= relX && relX < 132 || distY <= 32) {
                    reaction = 2;
                }
            }
            if (reaction != 2) {
                if (index == targetEnemy) {
                    // An enemy out of hits falls at once and skips the rest of the update.
                    if (actorFrames[index] == 0) {
                        actorMode[index] = actorFrames[index];
                        health[index] = 0;
                        actorState[index] = 8;
                        actorCounter[index] = 0;
                        return;
                    }
                    reaction = 1;
                }
                if ((this.flags & 1) == 0 && (this.flags & 0x80) == 0 && (this.flags & 0x200) == 0 && (this.flags & 0x400) == 0 && reaction != 1
                        && Math.abs(y - this.actorData[activePlayer * 15 + 1]) <= 32) {
                    short startX = x;
                    int screenX = x - cameraX;
                    // The enemy sees the character when both are within 32 pixels vertically and
                    // the enemy is 6 to 126 pixels across the view. It must also face the
                    // character or be closer than 40 pixels.
                    if (6 <= screenX && screenX < 126) {
                        byte facing = dir;
                        if (x - playerX > 0 && facing == 0 || x - playerX < 0 && facing == 2 || Math.abs(x - playerX) < 40) {
                            reaction = 1;
                        }
                    }
                }
                if (reaction == 1) {
                    dir = 0;
                    if (x - playerX < 0) {
                        dir = 2;
                    }
                }
            }
            if (reaction == 1) {
                if (alert >= 0) {
                    if (alert < 100) {
                        // Alert rises by 6 plus difficulty per frame. At difficulty 0 it passes
                        // 100 on the 17th frame and is capped there.
                        alert += 6 + difficulty;
                    }
                    if (alert >= 100) {
                        if (type != 29) {
                            if (this.actorData[activePlayer * 15 + 8] != dir) {
                                spottedFlags |= 0x20;
                            } else {
                                spottedFlags |= 0x40;
                            }
                        }
                        alert = 100;
                        short prevAnim = anim;
                        anim = 2;
                        state = 2;
                        if ((frameCounter & 1) == 0) {
                            frame++;
                        }
                        if (type != 29) {
                            // Each completed shooting cycle removes one hit point from the active
                            // character, at most once every 9 frames. At 0 the failure event
                            // follows.
                            if (frame >= animFrames[(anim << 1) + 1] || prevAnim != anim) {
                                frame = 0;
                                if (frameCounter > enemyShotTime) {
                                    this.actorData[activePlayer * 15 + 10]--;
                                    playerShotTime = frameCounter + 6;
                                    enemyShotTime = frameCounter + 9;
                                }
                                if (this.actorData[activePlayer * 15 + 10] < 1) {
                                    if (eventTime == -1L) {
                                        eventTime = frameCounter + 20;
                                    }
                                    this.flags |= 0x900;
                                    eventCode = 196613;
                                }
                            }
                        } else if (prevAnim != anim) {
                            frame = 0;
                        } else if (frame >= animFrames[(anim << 1) + 1]) {
                            ammo[index] = -1;
                            anim = 0;
                            frame = 0;
                            state = 8;
                            if (eventTime == -1L) {
                                eventTime = frameCounter + 20;
                            }
                            this.flags |= 0x900;
                            eventCode = 196614;
                            this.actorData[10] = 0;
                            this.actorData[25] = 0;
                        }
                    } else {
                        anim = 0;
                        state = 0;
                        frame = 0;
                    }
                } else {
                    // A negative alert knocks the enemy into state 5.
                    anim = 1;
                    state = 5;
                    flags |= 0x40;
                }
            } else if (reaction != 2 && state != 7) {
                if (actorLink[index] != -1) {
                    // walk towards the linked waypoint
                    int waypoint = (actorLink[index] & 0x7f) + firstZoneUnit;
                    dir = 2;
                    if (unitX[waypoint] - x < 0) {
                        dir = 0;
                    }
                    if (overlaps(waypoint, index) != 0) {
                        actorLink[index] = actorMode[waypoint];
                        short next = actorLink[waypoint];
                        if (next != -1) {
                            byte nextState = actorState[next];
                            x = unitX[next];
                            if (actorDir[waypoint] == 4) {
                                y += 128;
                            } else if (actorDir[waypoint] == 3) {
                                y -= 128;
                            }
                        }
                        int nextWaypoint = (actorLink[index] & 0x7f) + firstZoneUnit;
                        if (unitX[nextWaypoint] - x < 0) {
                            dir = 0;
                        } else {
                            dir = 2;
                        }
                    } else {
                        short prevAnim = anim;
                        anim = 1;
                        state = 1;
                        if ((frameCounter & 1) == 0) {
                            frame++;
                        }
                        if (frame >= animFrames[(anim << 1) + 1] || prevAnim != anim) {
                            frame = 0;
                        }
                        int step;
                        if (dir == 0) {
                            step = -1;
                        } else {
                            step = 1;
                        }
                        x += step * 2;
                    }
                } else {
                    anim = 0;
                    state = 0;
                    frame = 0;
                    actorFrames[index]++;
                    // turn around after standing still for a while
                    if (actorFrames[index] == 35) {
                        actorFrames[index] = 0;
                        if (dir == 0) {
                            dir = 2;
                        } else {
                            dir = 0;
                        }
                    }
                }
            } else {
                short prevAnim = anim;
                anim = 0;
                state = 5;
                flags |= 0x40;
                if (prevAnim != anim) {
                    frame = 0;
                }
            }
        }
        actorState[index] = state;
        actorCounter[index] = frame;
        unitFlags[index] = flags;
        health[index] = alert;
        unitX[index] = x;
        unitY[index] = y;
        actorMode[index] = anim;
        actorDir[index] = dir;
    }

    /**
     * type is the frame table row from 2 to 7. Standing or active enemies (state below 5) use 9
     * frames per side and draw an alert bar. Down enemies use 4 frames per side and a marker above
     * their head.
     */
    public void drawEnemy(int unit, int type) {
        int offsetX = unitX[unit] - cameraX;
        int posY = unitY[unit] - cameraY;
        byte state = actorState[unit];
        short anim = actorMode[unit];
        int frameIdx;
        byte side;
        byte frame;
        int stride;
        if (state >= 5) {
            frameIdx = 112 + (anim << 1) + (type - 2) * 6;
            side = actorDir[unit];
            frame = actorCounter[unit];
            stride = 4;
            if (unitType[unit] == 29 && state == 8) {
                if (frame < 1) {
                    drawFrame(offsetX, posY, 1048576 + frame, bufferGraphics, screenGraphics);
                }
                return;
            }
            drawFrame(offsetX, posY, enemyFrames[type - 2] + side, bufferGraphics, screenGraphics);
            if (state == 8) {
                drawFrame(offsetX, posY - 47, 851990 + (frameCounter >> 1 & 3), bufferGraphics, screenGraphics);
            } else if (state == 5 && anim == 0) {
                drawFrame(offsetX, posY - 47, 851994 + (frameCounter >> 1 & 3), bufferGraphics, screenGraphics);
            }
        } else {
            frame = actorCounter[unit];
            frameIdx = (anim << 1) + type * 14;
            side = actorDir[unit];
            stride = 9;
            drawFrame(offsetX, posY - 53, 851972 + side * 2, bufferGraphics, screenGraphics);
            // health bar, filled from the right when the unit faces side 0
            int progressWidth = health[unit] * 24 / 100;
            int progressX = offsetX;
            if (side == 0) {
                progressX += 24 - progressWidth;
            }
            drawFramePart(progressX, posY - 53, 851973 + side * 2, bufferGraphics, screenGraphics, 0, 0, progressWidth, 9);
            drawFrame(offsetX, posY, 458938 + side, bufferGraphics, screenGraphics);
        }
        // The layered frames share one index, so all layers stay in step.
        drawFrame(offsetX, posY, animFrames[frameIdx] + frame + side * stride, bufferGraphics, screenGraphics);
        drawFrame(offsetX, posY, layer2Frames[frameIdx] + frame + side * stride, bufferGraphics, screenGraphics);
        drawFrame(offsetX, posY, layer4Frames[frameIdx] + frame + side * stride, bufferGraphics, screenGraphics);
        int actionFrameIdx;
        if (state >= 5) {
            actionFrameIdx = 224 + (anim << 1) + (type - 2) * 6;
        } else {
            actionFrameIdx = 0 + (anim << 1) + type * 14;
        }
        drawFrame(offsetX, posY, layer5Frames[actionFrameIdx] + frame + side * stride, bufferGraphics, screenGraphics);
        if (state < 5) {
            if (state == 2 && (frameCounter & 1) == 0) {
                drawFrame(offsetX, posY, flashFrames[type << 1] + (frameCounter & 1) + side, bufferGraphics, screenGraphics);
            }
            if (actorData[9] == 2) {
                drawFrame(offsetX, posY + (frameCounter & 3), 851987 + side, bufferGraphics, screenGraphics);
            }
        }
    }

    /**
     * Draws a character at its position, or at its saved one during remote view. Overlays include
     * a shadow, the action icon or cursor, and a takedown bar. Character 1 in action situations
     * gets a fixed close-up pose. Otherwise the five body layers, a muzzle flash and the spotted
     * marker are drawn. Soft keys are updated last.
     */
    public void drawPlayer(int player) {
        int pose = actorData[player * 15 + 7];
        int frame = actorData[player * 15 + 6];
        int tableIndex = (pose << 1) + player * 14;
        int facing = actorData[player * 15 + 8];
        int offsetX = actorData[player * 15 + 0];
        int offsetY = actorData[player * 15 + 1];
        if ((flags & 0x200) != 0) {
            offsetX = actorData[player * 15 + 4];
            offsetY = actorData[player * 15 + 5];
        }
        if (actorData[player * 15 + 10] > 0 && pose != 4 && pose != 3) {
            drawFrame(offsetX - cameraX, offsetY - cameraY, 393216 + facing, bufferGraphics, screenGraphics);
        }
        if (player == activePlayer && (flags & 0x80) == 0 && (flags & 0x800) == 0) {
            if ((flags & 0x20) != 0) {
                if ((frameCounter & 3) != 0) {
                    drawFrame(offsetX - cameraX, offsetY - cameraY, 393240 + facing, bufferGraphics, screenGraphics);
                }
            } else {
                // cursorFrames holds a base id and a frame count; each facing step adds 6.
                int cursor = cursorFrames[0] + frameCounter % cursorFrames[1] + facing * 6;
                int tx = offsetX - cameraX;
                int ty = offsetY - cameraY;
                if (pose == 4 || actorData[activePlayer * 15 + 7] == 3) {
                    tx = offsetX - 5 - cameraX;
                    ty = offsetY + 56 - 12 - 55 - cameraY;
                    cursor = cursorFrames[0] + frameCounter % cursorFrames[1] + 6;
                }
                drawFrame(tx, ty, cursor, bufferGraphics, screenGraphics);
            }
        }
        if ((takedownFlags & 1) != 0 && player == 1 && actorData[22] == 0) {
            int otherX = actorData[(activePlayer + 1 & 1) * 15 + 0];
            int otherY = actorData[(activePlayer + 1 & 1) * 15 + 1];
            bufferGraphics.setColor(65280);
            bufferGraphics.fillRect(otherX - cameraX - 12, otherY - cameraY - 47, 24, 6);
            bufferGraphics.setColor(16711680);
            // The red fill grows with the takedown progress stored in the other character's slot
            // 4, up to 24 pixels.
            bufferGraphics.fillRect(otherX - cameraX - 12, otherY - cameraY - 47, actorData[(activePlayer + 1 & 1) * 15 + 4], 6);
        }
        if ((player == activePlayer && player == 1 || (takedownFlags & 1) != 0 && player == 1) && ((flags & 0x94) != 0 || playState == 6 || (takedownFlags & 1) != 0)
                && actorData[22] == 0) {
            int skipCloseUp = 0;
            // A type 9 unit keeps the normal pose; otherwise the close-up faces the unit's centre
            // and returns before the body layers.
            if ((activeUnit != -1 && (flags & 0x14) != 0 || playState == 6) && unitType[activeUnit] == 9) {
                skipCloseUp = 1;
            }
            if (skipCloseUp == 0) {
                if ((flags & 0x14) != 0 || playState == 6) {
                    facing = 0;
                    if (offsetX < unitX[activeUnit] + (getUnitWidth(activeUnit) >> 1)) {
                        facing = 2;
                    }
                }
                int frameOffset = facing * 24;
                drawFrame(offsetX - cameraX, offsetY - cameraY, 80 + frameOffset, bufferGraphics, screenGraphics);
                drawFrame(offsetX - cameraX, offsetY - cameraY, 65616 + frameOffset, bufferGraphics, screenGraphics);
                drawFrame(offsetX - cameraX, offsetY - cameraY, 131152 + frameOffset, bufferGraphics, screenGraphics);
                drawFrame(offsetX - cameraX, offsetY - cameraY, 327688 + frameOffset, bufferGraphics, screenGraphics);
                drawFrame(offsetX - cameraX, offsetY - cameraY, 262224 + frameOffset, bufferGraphics, screenGraphics);
                return;
            }
        }
        int frameBase = frame + facing * 24;
        int frameId = animFrames[tableIndex] + frameBase;
        drawFrame(offsetX - cameraX, offsetY - cameraY, frameId, bufferGraphics, screenGraphics);
        frameId = layer2Frames[tableIndex] + frameBase;
        drawFrame(offsetX - cameraX, offsetY - cameraY, frameId, bufferGraphics, screenGraphics);
        frameId = layer3Frames[tableIndex] + frameBase;
        drawFrame(offsetX - cameraX, offsetY - cameraY, frameId, bufferGraphics, screenGraphics);
        frameId = layer4Frames[tableIndex] + frameBase;
        drawFrame(offsetX - cameraX, offsetY - cameraY, frameId, bufferGraphics, screenGraphics);
        int actionIdx;
        // The action layer uses the moving table (offset 0) for the active character when not
        // standing, or while shooting. Otherwise it uses the idle table at 112.
        if (pose != 0 && player == activePlayer || actorData[player * 15 + 9] == 2) {
            actionIdx = 0 + (pose << 1) + player * 14;
        } else {
            actionIdx = 112 + (pose << 1) + player * 14;
        }
        frameId = layer5Frames[actionIdx] + frameBase;
        drawFrame(offsetX - cameraX, offsetY - cameraY, frameId, bufferGraphics, screenGraphics);
        if (actorData[player * 15 + 9] == 2) {
            int multiplier = 1;
            int flag = 0;
            if (player == 1) {
                multiplier = 2;
                flag = 1;
            } else if ((frameCounter & 1) == 0) {
                flag = 1;
            }
            if (flag == 1) {
                frameId = flashFrames[player << 1] + (frameCounter & 1) + facing * multiplier;
                drawFrame(offsetX - cameraX, offsetY - cameraY, frameId, bufferGraphics, screenGraphics);
            }
        }
        if ((spottedFlags & 0x60) != 0 && player == activePlayer && (flags & 0x800) == 0 && (frameCounter & 1) == 0) {
            if ((spottedFlags & 0x40) == 0) {
                drawFrame(offsetX - cameraX, offsetY - cameraY + (frameCounter & 7), 393219 + facing, bufferGraphics, screenGraphics);
            } else {
                int shiftX = -6;
                int variant = 0;
                if (actorData[player * 15 + 8] == 0) {
                    shiftX = -shiftX;
                    variant = 2;
                }
                drawFrame(offsetX - cameraX + shiftX, offsetY - cameraY + (frameCounter & 7), 393219 + variant, bufferGraphics, screenGraphics);
            }
        }
        // Soft keys change only when the action-available bit changed since the last call. Each
        // drawPlayer call, for either character, updates lastUiFlags.
        if (((flags ^ lastUiFlags) & 0x20) != 0) {
            if ((flags & 0x20) != 0 && (takedownFlags & 1) == 0) {
                setSoftKeys(getText(131087), getText(0));
            } else if ((flags & 0x80) == 0) {
                setSoftKeys(null, getText(0));
            }
        }
        lastUiFlags = flags;
    }

    /**
     * Stores the item's action id and label, and returns the wider of the label width and
     * baseMinWidth so the box fits the longest item.
     */
    public int addMenuItem(int idx, int textIdx, int baseMinWidth) {
        menuActions[idx] = textIdx;
        labels[idx] = new StringBuffer().append((Object) getText(textIdx));
        int maxWidth = font.stringWidth(getText(textIdx).toString());
        if (maxWidth > baseMinWidth) {
            return maxWidth;
        }
        return baseMinWidth;
    }

    /**
     * Unit action menu. On its first call (menuSelection -1) it builds the item list from the unit
     * type, the character and the unit's flags and mode. It then draws the box and label and
     * handles up, down and select. A unit flagged 1, or unit -1, closes it.
     */
    public void drawMenu(int unit) {
        byte type = unit != -1 ? unitType[unit] : 0;
        byte flags = unit != -1 ? unitFlags[unit] : 0;
        short state = unit != -1 ? actorMode[unit] : 0;
        if ((flags & 1) == 0 && unit != -1) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            bufferGraphics.setFont(font);
            if ((this.flags & 0x10) != 0) {
                this.flags &= ~0x10;
                playState = 6;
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
                    if (activePlayer == 0 && type != 5 && actorData[12] > 0) {
                        this.menuWidth = addMenuItem(++this.menuCount, 131077, this.menuWidth);
                    }
                }
                // The switch-character item is added when there are at least two items, or when
                // the only one is the 131073 action.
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
            // Cancel is ignored on the opening frame because menuSelection is still -1 at this
            // test. An empty menu closes at once.
            if ((keysPressed & 0x80) != 0 && this.menuSelection != -1 || this.menuCount == 0) {
                playState = 0;
                setSoftKeys(getText(131087), getText(0));
            } else {
                // The box is redrawn in full only when opening or after the canvas was hidden;
                // later frames redraw only on a selection change.
                if (this.menuSelection == -1 || hiddenOnce) {
                    this.activeUnit = unit;
                    if (savedSelection != -1) {
                        this.menuSelection = savedSelection;
                        savedSelection = -1;
                    } else if (!hiddenOnce) {
                        this.menuSelection = 0;
                    }
                    bufferGraphics.setColor(1776929);
                    bufferGraphics.drawRect(66 - (boxWidth >> 1) - 1, 38, boxWidth + 1, boxHeight + 1);
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(66 - (boxWidth >> 1), 39, boxWidth, boxHeight);
                    drawWrappedText(labels[this.menuSelection], bufferGraphics, 66, 39 + textOffset - 1, Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 15, 132, 0, 16777215, 0, 0);
                }
                drawFrame(66 - (boxWidth >> 1), 39, 851978, bufferGraphics, screenGraphics);
                if (itemCount > 1) {
                    for (int item = 0; item < itemCount; item++) {
                        drawFrame(66 - (boxWidth >> 1) + item * 10, 39, 851980, bufferGraphics, screenGraphics);
                    }
                }
                int previousSelection = this.menuSelection;
                if ((keysPressed & 0xa) != 0) {
                    this.menuSelection++;
                    drawFramePart(66 - (boxWidth >> 1), 51, 851979, bufferGraphics, screenGraphics, 0, 12, 13, 12);
                } else if ((keysPressed & 5) != 0) {
                    this.menuSelection--;
                    drawFramePart(66 - (boxWidth >> 1), 39, 851979, bufferGraphics, screenGraphics, 0, 0, 13, 12);
                } else if ((keysPressed & 0x30) != 0) {
                    executeAction(unit, menuActions[this.menuSelection]);
                    heldKeys = 0;
                    return;
                }
                // Selection wraps: with three items, moving down from 2 gives 0.
                if (this.menuSelection < 0) {
                    this.menuSelection = itemCount - 1;
                } else if (this.menuSelection >= itemCount) {
                    this.menuSelection = 0;
                }
                if (previousSelection != this.menuSelection && this.menuSelection >= 0) {
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(66 - (boxWidth >> 1), 39, boxWidth, boxHeight);
                    drawWrappedText(labels[this.menuSelection], bufferGraphics, 66, 39 + textOffset - 1, Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 15, 132, 0, 16777215, 0, 0);
                }
                drawFrame(66 - (boxWidth >> 1) + this.menuSelection * 10, 39, 851981, bufferGraphics, screenGraphics);
            }
            return;
        }
        playState = 0;
        this.flags &= ~0x10;
    }

    /**
     * Applies the menu action whose id is the item's text id to unit idx. Local copies of its
     * mode, flags and facing are written back at the end, after the shared 131073/131077 handling
     * below.
     */
    public void executeAction(int idx, int action) {
        short state = actorMode[idx];
        short link = actorLink[idx];
        byte type = unitType[idx];
        byte flags = unitFlags[idx];
        byte side = actorDir[idx];
        if (action == 131082) {
            // switch the active player, swapping their positions
            this.flags |= 0x10;
            menuSelection = -1;
            playState = 0;
            int savedX = this.actorData[activePlayer * 15 + 0];
            int savedExtra = this.actorData[activePlayer * 15 + 14];
            int savedFacing = this.actorData[activePlayer * 15 + 8];
            this.actorData[activePlayer * 15 + 0] = this.actorData[(activePlayer + 1 & 1) * 15 + 0];
            this.actorData[activePlayer * 15 + 14] = this.actorData[(activePlayer + 1 & 1) * 15 + 14];
            this.actorData[activePlayer * 15 + 8] = this.actorData[(activePlayer + 1 & 1) * 15 + 8];
            activePlayer = activePlayer + 1 & 1;
            this.actorData[activePlayer * 15 + 0] = savedX;
            this.actorData[activePlayer * 15 + 14] = savedExtra;
            this.actorData[activePlayer * 15 + 8] = savedFacing;
        } else if (action == 131072) {
            state |= 1;
            if (type == 2) {
                actorMode[link] |= 1;
            }
            int message;
            if ((flags & 0x10) != 0) {
                message = 131085;
            } else if ((flags & 8) != 0) {
                message = 131084;
            } else {
                message = 131083;
            }
            // Any message other than the default makes the reopened menu start on item 1.
            if (message != 131083) {
                savedSelection = 1;
            }
            messageId = message;
            this.flags |= 4;
            playState = 0;
        } else if (action != 131075 && action != 131079) {
            if (action == 131080) {
                flags = (byte) ((flags | 1) & ~0x40);
                playState = 0;
                stats[0]++;
                if (currentLevel == 0) {
                    this.flags |= 0x40;
                    playState = 8;
                    eventCode = 196609;
                }
            } else if (action != 131076 && action != 131081) {
                if (action == 131078) {
                    if (type == 17) {
                        flags |= 1;
                        side = -1;
                    } else {
                        state = 2;
                        actorState[idx] = 9;
                        health[idx] = 0;
                    }
                    if ((flags & 0x40) != 0) {
                        stats[3]++;
                    }
                    if (type == 29) {
                        stats[5]++;
                    }
                    flags &= ~0x40;
                    playState = 0;
                } else if (action == 131074) {
                    if (type == 13) {
                        flags &= ~0x40;
                        if (unitType[link] == 16) {
                            this.flags |= 0x1002;
                            unitFlags[actorMode[link]] |= 1;
                            short next = actorLink[link];
                            unitFlags[next] &= ~1;
                            for (short chained = actorLink[next]; chained != -1; chained = actorLink[chained]) {
                                unitFlags[chained] &= ~1;
                            }
                            beginRemoteView(link, side, idx);
                        } else if (unitType[link] == 12 || unitType[link] == 19 || unitType[link] == 21 || unitType[link] == 20) {
                            effectUnit = link;
                            if (side > 0) {
                                this.flags |= 2;
                                beginRemoteView(link, side, idx);
                            } else {
                                viewEndTime = frameCounter + 32;
                            }
                        }
                        playState = 0;
                    } else if (type == 18) {
                        flags &= ~0x40;
                        this.flags |= 2;
                        beginRemoteView(link, side, idx);
                        playState = 0;
                    }
                }
            } else {
                // Flag 2 is needed by beginLook and enterLink; soft keys are cleared to the right
                // label only while the mode runs.
                this.flags |= 2;
                if (type != 2 && type != 9) {
                    if (type == 10) {
                        beginLook(idx);
                    }
                } else {
                    enterLink(idx);
                }
                playState = 0;
                setSoftKeys(null, getText(4));
            }
        } else {
            // Types 22 and 23 are switched off and counted; other units lose bits 0x10 and 8, get
            // ammo 1 and show the default message.
            if (type != 23 && type != 22) {
                if ((flags & 0x10) != 0 && (flags & 0x40) != 0) {
                    stats[1]++;
                }
                ammo[idx] = 1;
                flags = (byte) (flags & ~0x10 & ~8);
                this.flags |= 4;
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
            playState = 0;
        }
        // Unit flag 8 shows a message, and flag 0x10 fails the level. Otherwise doors of types 2,
        // 10 and 5 start opening through mode bit 2, which updateUnitState animates.
        if (action == 131073 || action == 131077) {
            if ((flags & 8) != 0) {
                int message = 131084;
                state |= 1;
                this.flags |= 4;
                messageId = message;
                playState = 0;
                if (activePlayer == 1) {
                    savedSelection = 1;
                }
                messageId = message;
                this.flags |= 4;
            } else if ((flags & 0x10) != 0) {
                state |= 4;
                flags &= ~0x40;
                playState = 0;
                this.flags |= 0x900;
                eventCode = 196613;
                if (eventTime == -1L) {
                    eventTime = frameCounter + 20;
                }
                this.actorData[10] = 0;
                this.actorData[25] = 0;
            } else {
                if (type == 2) {
                    state |= 2;
                    flags &= ~0x40;
                    // A door whose link crosses the map's middle disables its partner unit.
                    if (unitX[idx] < mapPixelWidth >> 1 && unitX[link] > mapPixelWidth >> 1 || unitX[idx] > mapPixelWidth >> 1 && unitX[link] < mapPixelWidth >> 1) {
                        unitFlags[link] |= 1;
                    }
                    // The throw action also starts the throw pose, uses one item and sets the
                    // start point of the flight drawn by drawBoard.
                    if (action == 131077) {
                        this.actorData[activePlayer * 15 + 7] = 5;
                        this.actorData[activePlayer * 15 + 9] = 6;
                        activeUnit = link;
                        this.flags |= 2;
                        viewEndTime = -1L;
                        throwX = unitX[link] + 32;
                        throwY = this.actorData[activePlayer * 15 + 1] + unitY[link] - unitY[idx];
                        this.actorData[12]--;
                    }
                } else if (type == 10) {
                    state |= 2;
                    flags &= ~0x40;
                    if (action == 131077) {
                        this.actorData[activePlayer * 15 + 7] = 5;
                        this.actorData[activePlayer * 15 + 9] = 6;
                        activeUnit = -1;
                        this.flags |= 2;
                        viewEndTime = -1L;
                        throwX = unitX[idx] + 6;
                        throwY = this.actorData[activePlayer * 15 + 1];
                        this.actorData[12]--;
                    }
                } else if (type == 5) {
                    state |= 2;
                    flags &= ~0x40;
                }
                playState = 0;
            }
        }
        actorMode[idx] = state;
        unitFlags[idx] = flags;
        actorDir[idx] = side;
    }

    /**
     * On the first call (flag 4) draws a box at least 66 pixels wide with the text and starts the
     * timer. It closes on keys 0x80, 0x20 or 0x10, or after 1000 ms, and sets 0x10 so the unit
     * menu reopens.
     */
    public void showMessage(int txtid) {
        if ((flags & 4) != 0) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            int width = font.stringWidth(getText(txtid).toString());
            if (width < 66) {
                width = 66;
            }
            bufferGraphics.setColor(1776929);
            bufferGraphics.drawRect(66 - (width >> 1) - 1, 38, width + 1, 16);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(66 - (width >> 1), 39, width, 15);
            drawWrappedText(getText(txtid), bufferGraphics, 66, 39, Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 15, 132, 0, 16777215, 0, 0);
            flags &= ~4;
            setSoftKeys(getText(3), getText(4));
            messageStartTime = System.currentTimeMillis();
        }
        // close on a key press or after one second
        if ((keysPressed & 0xb0) != 0 || System.currentTimeMillis() - messageStartTime >= 1000L) {
            flags |= 0x10;
            menuSelection = -1;
            playState = 0;
            heldKeys = 0;
        }
    }

    /**
     * Adds lookAhead pixels in the facing direction to the scroll target. While walking, lookAhead
     * grows by one per frame up to 40. Near the map's middle it is limited to the distance to the
     * middle: scrollX 620 in a 1280-pixel map gives 20.
     */
    public void scrollCamera() {
        int direction = actorData[activePlayer * 15 + 8] * 3;
        if (autoScroll) {
            lookAhead++;
            if (scrollX <= mapPixelWidth >> 1 && scrollX + 40 > mapPixelWidth >> 1) {
                lookAhead = (mapPixelWidth >> 1) - scrollX;
            }
            if (scrollX > mapPixelWidth >> 1 && scrollX - 40 <= mapPixelWidth >> 1) {
                lookAhead = scrollX - (mapPixelWidth >> 1);
            }
            if (lookAhead > 40) {
                lookAhead = 40;
            }
        }
        if (arrived) {
            lookAhead = 0;
            arrived = false;
        }
        scrollX += lookAhead * facingSteps[direction];
    }

    /**
     * The opening starts inverted, with top below bottom and left right of right, so the whole
     * view is black. Each edge then moves 1/8 of its starting distance per frame. Once all edges
     * pass the screen the transition flag 0x4000 is cleared.
     */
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
        bufferGraphics.fillRect(0, maskBottom, 132, 157 - maskBottom);
        if (maskTop <= 0 && maskBottom >= 157 && maskLeft <= 0 && maskRight >= 132) {
            maskState = -1;
            flags &= ~0x4000;
        }
    }

    /**
     * Percent from stats 1, 3 and 4 over the sum of the two level counts, minus stats[4] times its
     * share per item. Total 10 with stats 2, 1 and 3 gives 60 - 30 = 30.
     */
    public int getProgressPercent() {
        int total = levelParams[currentLevel * 7 + 0] + levelParams[currentLevel * 7 + 1];
        return (stats[1] + stats[4] + stats[3]) * 100 / total - stats[4] * (100 / total);
    }

    public int getSpriteBankCount() {
        return 24;
    }

    // Reloads one sprite bank per call; returns true once all banks are done
    public boolean loadNextSpriteBank() {
        // Reloads the bank into the slot bankSlots already records, so resident banks come back
        // after a hide. Unloaded banks only advance the counter.
        if (bankSlots[bankLoadIndex] >= 0) {
            loadSpriteBank(bankLoadIndex, bankSlots[bankLoadIndex]);
        }
        bankLoadIndex++;
        return bankLoadIndex == 24;
    }

    /**
     * Clears all 24 slots and marks every bank unloaded.
     */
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

    /**
     * A bank resident in slot 1 or higher is returned as is. Otherwise it goes into the first
     * empty slot from 1, or slot 0 when none is free. A bank in slot 0 is loaded again by each
     * call.
     */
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

    /**
     * Any bank already in the slot is evicted. Resource D0 holds, from byte 372, 24 little-endian
     * frame counts, then 12 bytes per frame for all banks in order. For example, counts 10 and 5
     * put bank 2's frames 180 bytes after the count table. On an IOException the slot stays empty
     * but is still recorded for the bank.
     */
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
            long skip = firstFrame * 12;
            while (skip > 0) {
                skip -= in.skip(skip);
            }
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
        // A bank that is not resident is loaded into slot 0, evicting whatever was there.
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
        // Bit 15 of the width marks a mirrored frame, so it is masked off.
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
        // Crops by shifting the frame's source origin and shrinking its size, keeping the mirror
        // bit. It draws and then restores the four values, because the frame data is shared by
        // every later draw.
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
        // The frame is placed so its anchor lands on (x, y). The draw is cut to the viewport by
        // trimming width and height and moving the destination.
        int bank = frameId >> 16;
        int frame = frameId & 0xffff;
        int slot = bankSlots[bank];
        if (slot < 0) {
            slot = loadSpriteBank(bank, 0);
        }
        short[] data = slotFrames[slot];
        int base = frame * 6;
        int transform = Sprite.TRANS_NONE;
        if ((data[base + 2] & 0x8000) != 0) {
            transform = Sprite.TRANS_MIRROR;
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
            // A mirrored frame takes its source from the opposite side. With a 20-pixel frame and
            // 5 pixels clipped on the left, the source region starts at offset 0 with width 15.
            if (transform != Sprite.TRANS_NONE) {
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
        // Reloads each text bank recorded in textSlots into its own slot, one per call, and
        // reports true after all 11.
        if (textSlots[textLoadIndex] != -1) {
            loadTextBank(textLoadIndex, textSlots[textLoadIndex]);
        }
        if (textLoadIndex == 0 && textSlots[0] == -2) {
            loadCommonText();
        }
        textLoadIndex++;
        return textLoadIndex == 11;
    }

    /**
     * Frees every bank's strings but leaves textSlots, so reloadTextBanks can restore the same
     * banks.
     */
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

    /**
     * Loads every bank recorded in textSlots again, in the current language.
     */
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

    /**
     * Loads the common text into slot 0, which evicts any bank held there, and returns its fixed
     * entry count of 5.
     */
    public int loadCommonText() {
        loadTextBank(-2, 0);
        return 5;
    }

    // Text ids hold the bank in the high 16 bits and the entry in the low 16 bits
    public StringBuffer getText(int textId) {
        // A bank that is not loaded goes into slot 0. For example, id 0x20005 is entry 5 of bank
        // 2.
        int bank = textId >> 16;
        int slot = textSlots[bank];
        if (slot < 0) {
            slot = loadTextBank(bank, 0);
        }
        return textBanks[slot][textId & 0xffff];
    }

    /**
     * Same slot policy as requireSpriteBank: a bank in slot 1 or higher is reused, else the first
     * free slot from 1, else slot 0.
     */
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
        // Resource D5 holds, from byte 2057, one skipped byte and then, per bank, a count byte and
        // five 3-byte records of file number and offset. Reading bank after bank up to the
        // requested one leaves that bank's values. The strings are zero-terminated bytes in file
        // "D" plus the number. Bank -2 reads only a file number and uses offset 0 with 5 entries.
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
                    // Reads the records up to the current language and skips the rest, so each
                    // bank consumes exactly five records.
                    for (lang = 0; lang <= textLanguage; lang++) {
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

    /**
     * Reads 13 lists once from D5 at byte 2234: a 2-byte count, then packed ids with the bank in
     * the top 6 bits and the entry in the low 10. For example, packed 0x0805 becomes 0x20005.
     */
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

    /**
     * Byte 0 to 3 hold the length marker 8, and bytes 5 to 7 hold sound level, language and
     * unlocked levels. If the 8-byte write fails, a 4-byte record with marker 0 is tried, so
     * loadSettings falls back to defaults.
     */
    public void saveSettings() {
        byte[] data = new byte[8];
        data[5] = (byte) soundLevel;
        data[6] = language;
        data[7] = unlockedLevels;
        writeIntLE(8, data, 0);
        if (saveRecord("S0", 0, 8, data) != 8) {
            writeIntLE(0, data, 0);
            saveRecord("S0", 0, 4, data);
        }
    }

    /**
     * Runs once per session. A record without marker 8 gives sound level 1 and one unlocked level,
     * and leaves the language as it was.
     */
    public void loadSettings() {
        if (settingsState == 1) {
            return;
        }
        settingsState = 1;
        byte[] data = loadRecord("S0", 0);
        if (data != null && readIntLE(data, 0) == 8) {
            soundLevel = data[5];
            language = data[6];
            unlockedLevels = data[7];
        } else {
            soundLevel = 1;
            unlockedLevels = 1;
        }
    }

    public void clearMenuItems() {
        for (int item = 0; item < 15; item++) {
            itemImages[item] = null;
        }
        System.gc();
    }

    /**
     * Centres the text horizontally in the item's image.
     */
    public void drawMenuItemText(int textId, Graphics graphics, int item, int y, int wrapWidth, int color) {
        drawWrappedText(getText(textId), graphics, itemImages[item].getWidth() >> 1, y + 1, Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 15, wrapWidth, 0, color, 0, -1);
    }

    // Renders a framed menu item image and returns its height
    public int createMenuItem(Graphics graphics, int textId, int index, int y, int style, int wrapWidth, int areaWidth) {
        // Measures with no Graphics to get the text height and width. The box width is text width
        // plus 6, rounded up to a multiple of 8, at least 66: text 70 gives 80. Two lines give
        // height 31, plus 4 padding, with the text 2 pixels down.
        int height = drawWrappedText(getText(textId), null, 66, 0, Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 15, wrapWidth, 0, -1, 0, 0) + 1;
        int textHeight = height;
        height += 4;
        int textY = height - textHeight >> 1;
        int width = maxTextWidth + 6 + 7 >> 3 << 3;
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

    /**
     * The item opens from its centre line as stateFrames rises in phase 0 and closes in phase 2,
     * while the image itself is drawn only in phase 1. The border brightness becomes a grey: 100
     * gives 0xFF646464. The focused item also gets an animated cursor.
     */
    public void drawMenuItem(int item) {
        int offset = item << 1;
        int clipX = bufferGraphics.getClipX();
        int clipY = bufferGraphics.getClipY();
        int clipWidth = bufferGraphics.getClipWidth();
        int clipHeight = bufferGraphics.getClipHeight();
        int x = itemPositions[offset];
        int y = itemPositions[offset + 1];
        int width = itemImages[item].getWidth();
        int height = itemImages[item].getHeight();
        int halfHeight = height >> 1;
        if (menuPhase == 0) {
            halfHeight = halfHeight * stateFrames;
        } else if (menuPhase == 2) {
            halfHeight = halfHeight * (1 - stateFrames);
        }
        int top = y + (height >> 1) - halfHeight;
        int openHeight = halfHeight << 1;
        int boxY = top + scrollOffset;
        bufferGraphics.clipRect(x, boxY, width, openHeight);
        // On the closing frame the chosen item flashes white unless cursors are hidden or the menu
        // was cancelled.
        if ((menuFlags & 8) == 0 && menuPhase == 2 && stateFrames == 0 && item == focusIndex && menuResult != -1) {
            bufferGraphics.setColor(-1);
            bufferGraphics.fillRect(x, y, width, height);
        } else if (y + scrollOffset < 157 && menuPhase == 1) {
            bufferGraphics.drawImage(itemImages[item], x, y + scrollOffset, 0);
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
        if (item == focusIndex) {
            itemBrightness[item] = 255;
        } else {
            itemBrightness[item] -= 30;
        }
        if (itemBrightness[item] < 31) {
            itemBrightness[item] = 31;
        }
        int color = ((0xff00 | itemBrightness[item]) << 8 | itemBrightness[item]) << 8 | itemBrightness[item];
        bufferGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        bufferGraphics.setColor(color);
        bufferGraphics.drawRect(x, boxY, width - 1, openHeight - 1);
        if ((menuFlags & 8) == 0 && item == focusIndex) {
            int cursorY = y + ((height >> 1) + scrollOffset);
            int cursorFrameId = 1376256;
            if (currentScreen == 18 || previousScreen == 18) {
                cursorFrameId = 852004;
            }
            if (menuPhase == 1) {
                drawFrame(x, cursorY, cursorFrameId + (cursorFrame >> 1), bufferGraphics, screenGraphics);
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
        // While building, one item is created per call, stacked 8 pixels below the previous one,
        // and 128 is returned.
        if (menuBuildState == 0) {
            if (stateFrames == 0) {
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
            // Ids are unpacked without a sign, so every item gets its selectable bit; the 0x10
            // flag below then clears the first.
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
                if (menuCursors[currentScreen] == 0) {
                    menuCursors[currentScreen] = 1;
                }
            }
            // Flag 0x20 moves items down by half the free space above the bottom line at 152,
            // keeping a title item in place.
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
            stateFrames = 0;
            focusIndex = menuCursors[currentScreen];
            scrollOffset = 0;
            scrollTarget = 0;
        }
        if (menuPhase == 1) {
            if ((menuFlags & 0x40) == 0) {
                scrollTarget = 0;
                // Scrolls so the focused item ends above 152, halving the distance each frame: 40
                // becomes 20, then 10.
                int cursorOffset = (focusIndex << 1) + 1;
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
            if (currentScreen == 18) {
                arrowFrame = 852002;
            }
            int arrowX = 114;
            if (menuItemCount == 1) {
                arrowX = itemPositions[0] + itemSizes[0] - 12;
            }
            drawFrame(arrowX, menuTop + 5 + 5, arrowFrame, graphics, screenGraphics);
            drawFrame(arrowX, 147, arrowFrame + 1, graphics, screenGraphics);
        }
        // Results below 128 are a chosen item. -1 is cancel, which callers must test first, since
        // -1 & 0x80 is non-zero like the browsing codes.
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
                return focusIndex;
            }
            // Move the cursor, skipping items that are not selectable
            for (int tries = 0; tries < count; tries++) {
                focusIndex += direction;
                if (focusIndex < 0) {
                    focusIndex = count - 1;
                } else if (focusIndex == count) {
                    focusIndex = 0;
                }
                if ((selectableMask & 1 << focusIndex) != 0) {
                    break;
                }
            }
            return focusIndex | 0x80;
        }
        // Text pages scroll by 8 per press or 2 per held frame. They are clamped only when the
        // first item is taller than the area, so its bottom stops at 152.
        if ((keysPressed & 4) != 0) {
            scrollTarget += 8;
        } else if ((keysPressed & 8) != 0) {
            scrollTarget -= 8;
        } else if ((keyState & 4) != 0) {
            scrollTarget += 2;
        } else if ((keyState & 8) != 0) {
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
        // Adds 24 to the frame, the block drawPlayer uses for facing value 1, after cycling
        // through the pose's frame count.
        int base = (pose << 1) + variant * 14;
        int frameIndex = frame % animFrames[base + 1];
        frameIndex += 24;
        drawFrame(x, y, animFrames[base] + frameIndex, bufferGraphics, screenGraphics);
        drawFrame(x, y, layer2Frames[base] + frameIndex, bufferGraphics, screenGraphics);
        drawFrame(x, y, layer3Frames[base] + frameIndex, bufferGraphics, screenGraphics);
        drawFrame(x, y, layer4Frames[base] + frameIndex, bufferGraphics, screenGraphics);
        drawFrame(x, y, layer5Frames[base] + frameIndex, bufferGraphics, screenGraphics);
    }

    // Runs one frame of the menu screens and handles the switch between them.
    public void updateMenuScreen() {
        // Runs one frame of a menu screen: the opening, active and closing phases, the per-screen
        // logic that picks nextScreen, the screen switch at the end of closing, and the soft-key
        // bar.
        keyMap = menuKeys;
        frameDelay = 40L;
        if (screenFrames == 0) {
            setTextLanguage(language);
            requireTextBank(1);
            stateFrames = 0;
            menuBuildState = 0;
            menuPhase = 0;
        }
        if (menuPhase == 0) {
            if (menuFlags == 1024) {
                menuFlags = 0;
            }
            menuFlags = screenFlags[currentScreen];
            // The menu becomes active once built and after two frames, a key press or flag 0x80.
            // Keys are reset so the opening press does not select.
            if (menuBuildState == 1 && (stateFrames > 1 || keysPressed != 0 || (menuFlags & 0x80) != 0)) {
                resetKeys();
                menuPhase = 1;
                keysPressed = 0;
            }
        } else if (menuPhase == 2 && (stateFrames == 1 || keysPressed != 0 || (menuFlags & 0x100) != 0)) {
            stateFrames = 1;
            keysPressed = 0;
        }
        int height = 176;
        if ((menuFlags & 0xa00) == 0) {
            height = 157;
        }
        setViewport(0, 0, 132, height);
        bufferGraphics.setClip(0, 0, 132, height);
        if ((menuFlags & 2) != 0) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 132, height);
        }
        if ((menuFlags & 1) != 0) {
            drawFrame(66, 2, 1376262, bufferGraphics, screenGraphics);
        }
        if ((menuFlags & 0x800) != 0) {
            int clipHeight = 176;
            if ((menuFlags & 0x200) == 0) {
                clipHeight -= 19;
            }
            bufferGraphics.setClip(0, 0, 132, clipHeight);
            setViewport(0, 0, 132, clipHeight);
        } else {
            int clipHeight = 176 - menuTop;
            if ((menuFlags & 0x200) == 0) {
                clipHeight -= 19;
            }
            bufferGraphics.setClip(0, menuTop, 132, clipHeight);
            setViewport(0, menuTop, 132, clipHeight);
        }

        // Splash: three frames shown 2 s each, after which the menu banks load and the first-run
        // language screen follows.
        if (currentScreen == 1) {
            if (stateFrames == 0) {
                requireSpriteBank(22);
            }
            if (step == 3) {
                requireSpriteBank(23);
                requireSpriteBank(21);
                step = 0;
                nextScreen = 10;
            } else if (stateFrames == 1 && menuPhase == 0) {
                setSoftKeys(null, null);
                bufferGraphics.setColor(-1);
                bufferGraphics.fillRect(0, 0, 132, 176);
                drawFrame(66, 88, splashSprites[step], bufferGraphics, screenGraphics);
                messageStartTime = System.currentTimeMillis();
            } else if (stateFrames > 0 && System.currentTimeMillis() - messageStartTime >= 2000L) {
                step++;
                stateFrames = 0;
            }
        } else if (currentScreen == 2) {
            if (stateFrames == 0 && menuPhase == 0) {
                menuBuildState = 1;
                requireSpriteBank(23);
            }
            if (stateFrames == 1 && menuPhase == 1) {
                setSoftKeys(getText(1), null);
            }
            // Music starts on the title screen's tenth frame.
            if (stateFrames == 10 && menuPhase == 1 && newGameFlag == 1) {
                playSequence(0);
                playSound(0, 0, soundLevel, 1);
            }
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 132, 176);
            drawFrame(66, 78, 1507328, bufferGraphics, screenGraphics);
            if ((keysPressed & 0x10) != 0) {
                setVolume(0, 0);
                playingSound = -1;
                newGameFlag = 1;
                nextScreen = 3;
            }
        } else if (currentScreen == 10) {
            // Language list: the five common strings are its labels. The choice is saved and leads
            // to the sound setup on first run, or back to options.
            if (stateFrames == 0 && menuPhase == 0) {
                menuCursors[currentScreen] = language;
                loadCommonText();
                for (int n = 0; n < 5; n++) {
                    labels[n] = new StringBuffer().append((Object) textBanks[0][n]);
                }
                if (previousScreen == 7) {
                    setSoftKeys(getText(3), getText(4));
                } else {
                    setSoftKeys(getText(3), null);
                }
            }
            menuResult = updateMenu(bufferGraphics, getTextList(12), 0, 5, 2);
            if (menuResult == -1 && previousScreen == 7) {
                nextScreen = 7;
            } else if ((menuResult & 0x80) == 0) {
                language = (byte) (menuResult & 0x7f);
                setTextLanguage(language);
                if (previousScreen == 7) {
                    nextScreen = 7;
                } else {
                    nextScreen = 16;
                }
                saveSettings();
            }
        } else if (currentScreen == 16) {
            if (stateFrames == 0 && menuPhase == 0) {
                setSoftKeys(getText(3), null);
                menuCursors[16] = soundLevel + 1;
            }
            menuResult = updateMenu(bufferGraphics, getTextList(5), 0, getTextList(5).length, 2);
            if ((menuResult & 0x80) == 0) {
                // The sound list has an extra first item, so focus 1 means level 0.
                soundLevel = focusIndex - 1;
                nextScreen = 2;
                saveSettings();
            }
        } else if (currentScreen == 3) {
            if (stateFrames == 0 && menuPhase == 0) {
                setSoftKeys(getText(3), getText(4));
            }
            // Main menu: levels, more, options, or a confirm leading to the exit screen.
            menuResult = updateMenu(bufferGraphics, getTextList(0), 0, getTextList(0).length, 2);
            if (menuResult == -1) {
                nextScreen = 2;
            } else if (menuResult == 0) {
                nextScreen = 11;
            } else if (menuResult == 1) {
                nextScreen = 5;
            } else if (menuResult == 2) {
                nextScreen = 7;
            } else if (menuResult == 3) {
                confirmMenu = 3;
                nextScreen = 12;
                returnScreen = 17;
            }
        } else if (currentScreen == 11) {
            if (stateFrames == 0 && menuPhase == 0) {
                setSoftKeys(getText(3), getText(4));
                for (int n = 0; n < 7; n++) {
                    labels[n] = new StringBuffer();
                    labels[n].append((Object) getText(65575)).append(" ").append(n + 1);
                }
            }
            // Level list: one item per unlocked level. A choice loads the level tables, and
            // loadLevelData sets nextScreen to 0 for the game.
            menuResult = updateMenu(bufferGraphics, getTextList(12), 0, unlockedLevels, 1);
            if (menuResult == -1) {
                nextScreen = 3;
            } else if (0 <= menuResult && menuResult < 7) {
                selectedLevel = (byte) menuResult;
                levelCompleted = 0;
                clearSpriteBanks();
                loadLevelData(selectedLevel);
            }
        } else if (currentScreen == 12) {
            if (stateFrames == 0 && menuPhase == 0) {
                setSoftKeys(getText(3), getText(4));
                menuCursors[currentScreen] = 0;
            }
            menuResult = updateMenu(bufferGraphics, getTextList(confirmMenu), 0, getTextList(confirmMenu).length, 1);
            // Confirm: 1 goes on to returnScreen, unloading the level when coming from the pause
            // menu; 0 or cancel goes back.
            if (menuResult == 1) {
                if (previousScreen == 18) {
                    unloadLevel(true);
                    requireSpriteBank(23);
                    requireSpriteBank(21);
                    setSoftKeys(null, null);
                }
                nextScreen = returnScreen;
            } else if (menuResult == 0 || menuResult == -1) {
                nextScreen = previousScreen;
            }
        } else if (currentScreen == 17) {
            if (stateFrames == 0 && menuPhase == 0) {
                setSoftKeys(null, null);
                messageStartTime = System.currentTimeMillis();
                step = 0;
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 132, 176);
                drawFrame(66, 78, 1507328, bufferGraphics, screenGraphics);
                drawWrappedText(getText(65573), bufferGraphics, 66, 17, Graphics.BASELINE | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 15, 124, 0, -1, 1, 0);
            }
            if (System.currentTimeMillis() - messageStartTime >= 2000L) {
                if (step == 0) {
                    stateFrames = 1;
                    setSoftKeys(getText(3), null);
                    step++;
                }
                // keysPressed must equal 16 exactly, so the exit key alone ends the application
                // through midlet.state.
                if (keysPressed == 16) {
                    midlet.state = 0;
                }
            }
        } else if (currentScreen == 14) {
            if (stateFrames == 0 && menuPhase == 0) {
                step = 0;
                levelCompleted = 1;
                // Finishing level 6 with all 7 unlocked shows the final screen 15. Otherwise it
                // returns to the level list.
                if (levelCompleted == 1 && selectedLevel == 6 && unlockedLevels == 7) {
                    currentScreen = 15;
                    nextScreen = 15;
                    step = 1;
                }
            }
            if (step != 0) {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 132, 176);
                drawFrame(66, 78, 1507328, bufferGraphics, screenGraphics);
                if (keysPressed == 16) {
                    currentScreen = 11;
                    nextScreen = 11;
                }
            } else {
                // finishing the newest unlocked level unlocks the next one
                if (levelCompleted == 1 && selectedLevel == unlockedLevels - 1) {
                    unlockedLevels = (byte) (selectedLevel + 2);
                    menuCursors[11] = unlockedLevels - 1;
                    saveSettings();
                }
                currentScreen = 11;
                nextScreen = 11;
            }
        } else if (currentScreen == 15) {
            if (stateFrames == 0 && menuPhase == 0) {
                setSoftKeys(getText(3), null);
                bufferGraphics.setClip(0, 0, 132, 157);
                setViewport(0, 0, 132, 157);
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 132, 157);
                drawFrame(66, 2, 1376263, bufferGraphics, screenGraphics);
                drawWrappedText(getText(65574), bufferGraphics, 66, 91, Graphics.BASELINE | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 15, 124, 0, -1, 1, 0);
            }
            if ((keysPressed & 0x10) != 0) {
                nextScreen = 3;
            }
        } else if (currentScreen == 18) {
            if (stateFrames == 0 && menuPhase == 0) {
                setSoftKeys(getText(3), getText(4));
                returnScreen = 0;
            }
            // Pause menu: resume, show the level's intro text again, restart from the start, help,
            // quit to menu, or quit the application.
            menuResult = updateMenu(bufferGraphics, getTextList(10), 0, getTextList(10).length, 2);
            if (menuPhase == 0) {
                redrawSoftKeys = 1;
            }
            if (menuResult == -1) {
                nextScreen = 0;
            } else if (menuResult == 0) {
                nextScreen = 0;
            } else if (menuResult == 1) {
                nextScreen = 0;
                playState = 8;
                counter = 0;
                eventCode = levelData[(currentLevel << 2) + 1] - 1;
                setSoftKeys(getText(3), null);
                returnScreen = 18;
            } else if (menuResult == 2) {
                reloadLevel(0);
                nextScreen = 0;
            } else if (menuResult == 3) {
                textPage = 6;
                nextScreen = 6;
            } else if (menuResult == 4) {
                confirmMenu = 3;
                nextScreen = 12;
                returnScreen = 3;
            } else if (menuResult == 5) {
                confirmMenu = 3;
                nextScreen = 12;
                returnScreen = 17;
            }
        } else if (currentScreen == 7) {
            if (stateFrames == 0 && menuPhase == 0) {
                setSoftKeys(getText(3), getText(4));
            }
            menuResult = updateMenu(bufferGraphics, getTextList(2), 0, getTextList(2).length, 2);
            if (menuResult == -1) {
                nextScreen = 3;
            } else if (menuResult == 0) {
                nextScreen = 10;
            } else if (menuResult == 1) {
                nextScreen = 9;
            } else if (menuResult == 2) {
                nextScreen = 4;
            }
        } else if (currentScreen == 5) {
            if (stateFrames == 0 && menuPhase == 0) {
                setSoftKeys(getText(3), getText(4));
            }
            menuResult = updateMenu(bufferGraphics, getTextList(1), 0, getTextList(1).length, 2);
            if (menuResult == -1) {
                nextScreen = 3;
            } else if (menuResult == 0) {
                textPage = 6;
                nextScreen = 6;
            } else if (menuResult == 1) {
                nextScreen = 19;
            }
        } else if (currentScreen == 19) {
            if (stateFrames == 0 && menuPhase == 0) {
                setSoftKeys(getText(3), getText(4));
                requireSpriteBank(0);
                requireSpriteBank(1);
                requireSpriteBank(2);
                requireSpriteBank(3);
                requireSpriteBank(4);
                requireSpriteBank(5);
                requireSpriteBank(3);
                InputStream is = getResource("D12");
                // Skipping 200 bytes passes the 35 key entries and 15 facing entries that
                // loadLevelData reads first, 50 ints of 4 bytes.
                skipBytes(is, 200);
                animFrames = new int[148];
                readInts(is, animFrames, 0, 148);
                layer2Frames = new int[148];
                readInts(is, layer2Frames, 0, 148);
                layer3Frames = new int[28];
                readInts(is, layer3Frames, 0, 28);
                layer4Frames = new int[148];
                readInts(is, layer4Frames, 0, 148);
                layer5Frames = new int[260];
                readInts(is, layer5Frames, 0, 260);
                flashFrames = new int[16];
                readInts(is, flashFrames, 0, 16);
                closeStream(is);
            }
            menuResult = updateMenu(bufferGraphics, getTextList(4), 0, getTextList(4).length, 2);
            if (menuResult == -1) {
                unloadSpriteBank(0);
                unloadSpriteBank(1);
                unloadSpriteBank(2);
                unloadSpriteBank(3);
                unloadSpriteBank(4);
                unloadSpriteBank(5);
                unloadSpriteBank(3);
                animFrames = null;
                layer2Frames = null;
                layer3Frames = null;
                layer4Frames = null;
                layer5Frames = null;
                flashFrames = null;
                nextScreen = 5;
            } else if (menuPhase == 1) {
                // While browsing, the focused character is drawn animated, one frame per 4 menu
                // frames.
                drawCharacter(66, 143, 1, stateFrames >> 2, menuResult & 0x7f);
                if (menuResult == 0) {
                    nextScreen = 20;
                } else if (menuResult == 1) {
                    nextScreen = 21;
                }
            }
        } else if (currentScreen == 20) {
            if (stateFrames == 0) {
                setSoftKeys(null, getText(4));
            }
            menuResult = updateMenu(bufferGraphics, getTextList(9), 0, 1, 1);
            if (menuResult == -1) {
                nextScreen = 19;
            }
        } else if (currentScreen == 21) {
            if (stateFrames == 0) {
                setSoftKeys(null, getText(4));
            }
            menuResult = updateMenu(bufferGraphics, getTextList(8), 0, 1, 1);
            if (menuResult == -1) {
                nextScreen = 19;
            }
        } else if (currentScreen == 9) {
            if (stateFrames == 0 && menuPhase == 0) {
                setSoftKeys(getText(3), getText(4));
                menuCursors[9] = soundLevel;
            }
            menuResult = updateMenu(bufferGraphics, getTextList(11), 0, getTextList(11).length, 2);
            if (menuResult == -1) {
                nextScreen = 7;
            } else if ((menuResult & 0x80) == 0) {
                soundLevel = focusIndex;
                nextScreen = 7;
                saveSettings();
            }
        } else if (currentScreen == 6 || currentScreen == 4) {
            if (stateFrames == 0 && menuPhase == 0) {
                if (currentScreen == 4) {
                    textPage = 7;
                }
                setSoftKeys(null, getText(4));
            }
            if (textPage == 7) {
                // labels[0] supplies the "&1" substitution in that page's text.
                labels[0] = new StringBuffer().append("1.5.4");
            }
            menuResult = updateMenu(bufferGraphics, getTextList(textPage), 0, 1, 1);
            if (menuResult == -1) {
                if (currentScreen == 4) {
                    nextScreen = 7;
                } else {
                    nextScreen = previousScreen;
                }
            }
        }

        if (menuPhase == 2) {
            // The closing animation halves the scroll each frame. When it ends, the switch resets
            // the menu state for the new screen.
            scrollOffset >>= 1;
            if (stateFrames == 1) {
                scrollOffset = 0;
                menuBuildState = 0;
                previousScreen = currentScreen;
                currentScreen = nextScreen;
                stateFrames = 0;
                menuPhase = 0;
                menuItemCount = 0;
                scrollSpeed = 3;
                if (scrollSpeed < 0) {
                    scrollSpeed = -scrollSpeed;
                }
            }
        }
        // soft-key bar along the bottom of the screen
        if ((menuFlags & 0x200) == 0 && (stateFrames == 0 || stateFrames == 1)) {
            if (redrawSoftKeys == 1) {
                redrawSoftKeys = 0;
                bufferGraphics.setColor(-1);
                bufferGraphics.setClip(0, 157, 132, 176);
                bufferGraphics.fillRect(0, 157, 132, 19);
                bufferGraphics.setColor(0);
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                bufferGraphics.setFont(font);
            }
            if (rightLabel != null) {
                bufferGraphics.drawString(rightLabel.toString(), 130, 159, Graphics.TOP | Graphics.RIGHT);
            }
            if (leftLabel != null) {
                bufferGraphics.drawString(leftLabel.toString(), 2, 159, Graphics.TOP | Graphics.LEFT);
            }
        }
        stateFrames++;
        // Entering the game restores the game viewport and drops the menu images. Coming back from
        // the pause menu keeps the sprite banks and restores the game soft keys; otherwise the
        // banks are cleared.
        if (currentScreen == 0) {
            menuFlags = 1024;
            bufferGraphics.setClip(0, 0, 132, 157);
            setViewport(0, 0, 132, 157);
            playingSound = -1;
            clearMenuItems();
            if (previousScreen != 18) {
                clearSpriteBanks();
            } else if (returnScreen != 18) {
                if ((flags & 0x20) != 0) {
                    setSoftKeys(getText(131087), getText(0));
                } else {
                    setSoftKeys(null, getText(0));
                }
            }
        } else if (nextScreen != currentScreen) {
            // Leaving a screen remembers its cursor for the next visit and starts closing.
            menuCursors[currentScreen] = focusIndex;
            if (menuPhase != 2) {
                menuPhase = 2;
                stateFrames = 0;
            }
        } else if (focusIndex != lastFocus) {
            lastFocus = focusIndex;
        }
    }

    public GameScreen(GameMidlet midlet) {
        // GameCanvas(false) keeps key events, so keyPressed and keyReleased are called.
        super(false);
        this.midlet = midlet;
    }

    /**
     * Clearing preloadFlags makes paint run the loader again after the canvas is shown. hiddenOnce
     * and hideCount make the next paint redraw everything.
     */
    public void hideNotify() {
        hidden = true;
        preloadFlags = 0;
        hiddenOnce = true;
        screenFrames = -1;
        hideCount++;
    }

    public void showNotify() {
        // Runs the hide bookkeeping as well, so hiddenOnce is set and hideCount rises before
        // hidden is cleared.
        hideNotify();
        preloadFlags = 0;
        screenFrames = -1;
        hidden = false;
    }

    public void initialize() {
        // Resource SB holds track count, track table length and bytes, clip count, one type byte
        // per clip, offset and size shorts per clip, then zero-terminated content type names.
        currentTrack = -1;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("SB");
            trackCount = (byte) resourceAsStream.read();
            short dataLength = readShort(resourceAsStream);
            trackTable = new byte[dataLength];
            readBytes(resourceAsStream, trackTable, 0, dataLength);
            clipCount = (byte) resourceAsStream.read();
            soundTypes = new byte[clipCount];
            readBytes(resourceAsStream, soundTypes, 0, clipCount);
            soundOffsets = new short[clipCount << 1];
            readShorts(resourceAsStream, soundOffsets, 0, clipCount << 1);
            int nameCount = resourceAsStream.read();
            contentTypes = new StringBuffer[nameCount];
            for (int n = 0; n < nameCount; n++) {
                contentTypes[n] = new StringBuffer();
                // names are stored zero-terminated
                for (int ch = resourceAsStream.read(); ch != 0; ch = resourceAsStream.read()) {
                    contentTypes[n].append((char) ch);
                }
            }
            resourceAsStream.close();
        } catch (Exception e) {}
        initPlayers(2, clipCount);
        menuKeys = new int[35];
        keyTable2 = new int[35];
        // Resource D0 starts with the menu and second key tables, 35 ints each. screenFlags
        // follows at byte 280, and loadSpriteBank's frame tables follow at byte 372.
        InputStream stream = getResource("D0");
        readInts(stream, menuKeys, 0, 35);
        readInts(stream, keyTable2, 0, 35);
        closeStream(stream);
        keyMap = menuKeys;
        pressQueue = new int[16];
        releaseQueue = new int[16];
        resetKeys();
        setViewport(0, 0, 132, 176);
        bankSlots = new byte[24];
        slotFrames = new short[24][];
        slotImages = new Image[24];
        int slot = 0;
        while (slot < 24) {
            bankSlots[slot++] = -1;
        }
        textSlots = new byte[11];
        textLanguage = 0;
        int page = 0;
        while (page < 11) {
            textSlots[page++] = -1;
        }
        labels = new StringBuffer[20];
        menuCursors = new int[23];
        itemPositions = new int[30];
        itemBrightness = new int[15];
        itemDrawPositions = new int[30];
        itemSizes = new int[30];
        itemImages = new Image[15];
        rand = new Random();
        rand.setSeed(System.currentTimeMillis());
        loadSettings();
        screenFlags = new int[23];
        InputStream stream1 = getResource("D0");
        skipBytes(stream1, 280);
        readInts(stream1, screenFlags, 0, 23);
        closeStream(stream1);
        random = new Random();
        InputStream stream2 = getResource("D12");
        // levelRefs follows the tables loadLevelData reads: 806 ints, 372 hit box bytes, then 28
        // and 49 ints, which end at byte 3904.
        skipBytes(stream2, 3904);
        levelRefs = new int[35];
        readInts(stream2, levelRefs, 0, 35);
        closeStream(stream2);
        // The worker runs on its own thread; the level loader asks it for sprite banks and polls
        // isBusy until each one is done.
        worker = new WorkerTask(this);
        workerThread = new Thread(worker);
        workerThread.start();
    }

    /**
     * Paints the loading progress or the current screen.
     * 
     * @param g
     *            graphics object
     */
    public void paint(Graphics g) {
        // Each call draws one frame into the screen's Graphics. The two Graphics fields are valid
        // only during this call and are cleared at its end.
        if ((g == null) || hidden)
            return;
        screenFrames++;
        bufferGraphics = g;
        screenGraphics = g;
        bufferGraphics.setClip(0, 0, 132, 176);
        // A screen change resets keys, remembers the previous screen and restarts the frame count.
        if (paintedScreen != currentScreen) {
            resetKeys();
            previousScreen = paintedScreen;
            paintedScreen = currentScreen;
            screenFrames = 0;
        }

        // The game samples held keys directly; menus replay the buffered ring so short taps are
        // not lost.
        if (currentScreen == 0) {
            updateKeyState();
        } else {
            advanceKeyBuffer();
        }
        if (preloadFlags != 7) {
            if (screenFrames == 0) {
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.fillRect(0, 0, 132, 176);
            }
            
            frameDelay = 0;
            // The bar spans tracks, 24 sprite banks and 11 text banks; with no track loaded that
            // is 35 steps. Each stage jumps barPos to its start.
            int cnt = getSpriteBankCount() + getTextBankCount() + getTrackLength();
           
            if ((preloadFlags & 0x01) == 0) {
                if (loadNextClip()) {
                    barPos = getTrackLength() - 1;
                    preloadFlags |= 0x01;
                }
            } else if ((preloadFlags & 0x02) == 0) {
                if (barPos < getTrackLength())
                    barPos = getTrackLength();
                if (loadNextSpriteBank()) {
                    barPos = getSpriteBankCount() - 1;
                    barPos += getTrackLength();
                    preloadFlags |= 0x02;
                }
            } else if ((preloadFlags & 0x04) == 0) {
                if (barPos < getTrackLength() + getSpriteBankCount())
                    barPos = getTrackLength() + getSpriteBankCount();
                if (loadNextTextBank()) {
                    preloadFlags |= 0x04;
                }
            }
            
            // A frame delay of 250 follows the last loading step, and screenFrames -1 makes the
            // next frame count as the screen's first.
            if (preloadFlags == 7) {
                barPos = cnt - 1;
                screenFrames = -1;
                frameDelay = 250;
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
                screenFrames = 0;
            }
            if (currentScreen != 0) {
                updateMenuScreen();
            } else {
                keyMap = gameKeys;

                // level loading runs one stage per frame
                if (loadIndex == 0) {
                    frameCounter = 0;
                    currentLevel &= 0x07;
                    scrollX = currentLevel * 5;
                    loadLevel(new StringBuffer("D").append(levelRefs[scrollX++]), levelRefs[scrollX]);
                    loadIndex = 1;
                } else if (loadIndex == 1) {
                    scrollX = currentLevel * 5 + 2;
                    // Repeated each frame until loadAssets reports 100.
                    if (loadAssets(new StringBuffer("D").append(levelRefs[scrollX++]),
                            new StringBuffer("D").append(levelRefs[scrollX++]), levelRefs[scrollX]) == 100)
                        loadIndex = 2;
                } else if (loadIndex == 2) {
                    scrollX = actorData[activePlayer * 15 + 0];
                    scrollY = actorData[activePlayer * 15 + 1];
                    lookAhead = 0;
                    clampScroll(scrollX, scrollY);
                    loadIndex = 3;
                    levelTextBank = 4 + currentLevel;
                    requireTextBank(levelTextBank);
                    requireTextBank(2);
                    requireTextBank(1);
                    requireTextBank(3);
                    moveSpeed = 4;
                    frameCounter = 0;
                } else if (loadIndex == 3) {
                    // Each sprite bank is requested on one frame and waited for on the next frames
                    // until the worker is idle. This keeps loading off the paint thread and the
                    // progress bar moving.
                    worker.requireSpriteBank(19 + (currentLevel & 0x01));
                    loadIndex = 4;
                } else if (loadIndex == 4) {
                    if (!worker.isBusy())
                        loadIndex = 5;
                } else if (loadIndex == 5) {
                    worker.requireSpriteBank(18);
                    loadIndex = 6;
                } else if (loadIndex == 6) {
                    if (!worker.isBusy())
                        loadIndex = 7;
                } else if (loadIndex == 7) {
                    worker.requireSpriteBank(0);
                    loadIndex = 8;
                } else if (loadIndex == 8) {
                    if (!worker.isBusy())
                        loadIndex = 9;
                } else if (loadIndex == 9) {
                    worker.requireSpriteBank(13);
                    loadIndex = 10;
                } else if (loadIndex == 10) {
                    if (!worker.isBusy())
                        loadIndex = 11;
                } else if (loadIndex == 11) {
                    worker.requireSpriteBank(levelData[(currentLevel << 2) + 2]);
                    loadIndex = 12;
                } else if (loadIndex == 12) {
                    if (!worker.isBusy())
                        loadIndex = 13;
                } else if (loadIndex == 13) {
                    worker.requireSpriteBank(levelData[(currentLevel << 2) + 3]);
                    loadIndex = 14;
                } else if (loadIndex == 14) {
                    if (!worker.isBusy())
                        loadIndex = 15;
                } else if (loadIndex == 15) {
                    worker.requireSpriteBank(4);
                    loadIndex = 16;
                } else if (loadIndex == 16) {
                    if (!worker.isBusy())
                        loadIndex = 17;
                } else if (loadIndex == 17) {
                    worker.requireSpriteBank(16);
                    loadIndex = 18;
                } else if (loadIndex == 18) {
                    if (!worker.isBusy())
                        loadIndex = 19;
                } else if (loadIndex == 19) {
                    if (currentLevel == 2 || currentLevel == 4
                            || currentLevel == 5) {
                        worker.requireSpriteBank(14);
                    }
                    loadIndex = 20;
                } else if (loadIndex == 20) {
                    if (!worker.isBusy())
                        loadIndex = 21;
                } else if (loadIndex == 21) {
                    worker.requireSpriteBank(2);
                    loadIndex = 22;
                } else if (loadIndex == 22) {
                    if (!worker.isBusy())
                        loadIndex = 23;
                } else if (loadIndex == 23) {
                    worker.requireSpriteBank(1);
                    loadIndex = 24;
                } else if (loadIndex == 24) {
                    if (!worker.isBusy())
                        loadIndex = 25;
                } else if (loadIndex == 25) {
                    worker.requireSpriteBank(6);
                    loadIndex = 26;
                } else if (loadIndex == 26) {
                    if (!worker.isBusy())
                        loadIndex = 27;
                } else if (loadIndex == 27) {
                    worker.requireSpriteBank(17);
                    loadIndex = 28;
                } else if (loadIndex == 28) {
                    if (!worker.isBusy())
                        loadIndex = 29;
                } else if (loadIndex == 29) {
                    worker.requireSpriteBank(5);
                    loadIndex = 30;
                } else if (loadIndex == 30) {
                    if (!worker.isBusy())
                        loadIndex = 31;
                } else if (loadIndex == 31) {
                    worker.requireSpriteBank(3);
                    loadIndex = 32;
                } else if (loadIndex == 32) {
                    if (!worker.isBusy())
                        loadIndex = 33;
                } else if (loadIndex == 33) {
                    if (currentLevel == 1 || currentLevel == 4
                            || currentLevel == 6) {
                        worker.requireSpriteBank(15);
                    }
                    loadIndex = 34;
                } else if (loadIndex == 34) {
                    if (!worker.isBusy()) {
                        loadIndex = 35;
                        frameCounter = 0;
                    }
                } else if (loadIndex > 34) {
                    // The intro text waits for key 0x20 or 0x10, then play begins with a clean key
                    // state.
                    loadIndex = 36;
                    if (frameCounter == 0)
                        setSoftKeys(getText(3), null);
                    frameCounter++;
                   
                    if ((keysPressed & 0x30) != 0) {
                        loadIndex = -1;
                        frameCounter = 0;
                        setSoftKeys(null, getText(0));
                        keyState = 0;
                        keysPressed = 0;
                        heldKeys = 0;
                    }
                }

                if (hiddenOnce) {
                    frameCounter = 0;
                }

                if (loadIndex == -1) {
                    // The unit menu is drawn over a frozen scene, which is repainted only after a
                    // hide.
                    if (playState == 6) {
                        if (hiddenOnce) {
                            drawSky();
                            paintLayers();
                            drawBoard();
                            setSoftKeys(getText(3), getText(4));
                        }
                        drawMenu(activeUnit);
                        if (playState == 8 && (flags & 64) != 0) {
                            playSound(1, 0, soundLevel, 1);
                        }
                        if (playState == 8) {
                            setSoftKeys(getText(3), null);
                            counter = 0;
                        }
                    } else if (playState == 7) {
                        if (hiddenOnce) {
                            paintLayers();
                            drawBoard();
                        }
                        showMessage(messageId);
                    } else if (playState == 8) {
                        // The event text is drawn once, paged with flags 5 (outline and paging)
                        // into 142 pixels. "@" separates the summary lines.
                        if (counter == 0 || hiddenOnce) {
                            bufferGraphics.setColor(0x0);
                            bufferGraphics.fillRect(0, 0, 132, 157);
                            drawFrame(66, 78, 23 << 16, bufferGraphics,
                                    screenGraphics);
                           
                            StringBuffer m = new StringBuffer();
                            if (eventCode == 0x30001) {
                                int p = getProgressPercent();
                                m.append(getText(eventCode)).append(p)
                                        .append("%").append("@");
                                m.append(getText(0x30002))
                                        .append(stats[3])
                                        .append("/" + levelParams[7 * currentLevel + 0])
                                        .append("@");
                                if (levelParams[7 * currentLevel + 1] > 0) {
                                    m.append(getText(0x30003))
                                            .append(stats[1])
                                            .append("/" + levelParams[7 * currentLevel + 1])
                                            .append("@");
                                }
                            } else {
                                if ((flags & 256) != 0)
                                    m.append(getText(0x30004))
                                            .append("@");
                                m.append(getText(eventCode));
                            }
                            drawWrappedText(m, bufferGraphics, 66, 17, Graphics.BASELINE | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                    Font.SIZE_MEDIUM, 15, 124, 142, -1, 5,
                                    0);
                        }

                        // A key shows the next page while text remains (wrapOffset not 0). After
                        // the last page it acts: a win unloads the level, a failure restarts from
                        // the checkpoint, and anything else resumes.
                        if ((keysPressed & 0x30) != 0) {
                            counter = -1;
                            if (wrapOffset == 0) {
                                if ((flags & 64) != 0) {
                                    setSoftKeys(null, null);
                                    returnScreen = 0;
                                    unloadLevel(false);
                                } else if ((flags & 256) != 0) {
                                    heldKeys = 0;
                                    playState = 0;
                                    setSoftKeys(null, getText(0));
                                    reloadLevel(checkpoint);
                                    clampScroll(actorData[activePlayer * 15 + 0],
                                            actorData[activePlayer * 15 + 1]);
                                } else {
                                    if (returnScreen == 18) {
                                        nextScreen = 18;
                                        currentScreen = 18;
                                    } else {
                                        heldKeys = 0;
                                        setSoftKeys(null, getText(0));
                                    }
                                    playState = 0;
                                }
                            }
                        }
                        counter++;
                    } else if (!(playState == 9 || ((flags & 0x4000) != 0))) {
                        // Play runs unless cancel was pressed or the canvas was hidden, in which
                        // case the pause menu opens. Under link control or look mode cancel is
                        // left to updateGame.
                        if ((keysPressed & 0x80) == 0 && !hiddenOnce
                                || (flags & 0x0001) != 0 || (flags & 0x0080) != 0) {
                            bufferGraphics.setClip(0, 0, 132, 157);
                            // The camera follows the character except in look mode and remote
                            // view, which set their own scroll.
                            if ((flags & 0x0080) == 0 && (flags & 0x0200) == 0) {
                                scrollX = actorData[activePlayer * 15 + 0];
                                scrollY = actorData[activePlayer * 15 + 1];
                                scrollCamera();
                            }
                            drawSky();
                            
                            if ((flags & 0x0200) == 0) {
                                scrollView(scrollX, scrollY, 16, 16);
                            }
                            
                            paintLayers();
                            // updateGame runs after the layers are painted and before the board,
                            // so units and characters drawn this frame are already updated.
                            updateGame();
                            if ((flags & 0x8000) == 0 && !viewRestored) {
                                drawBoard();
                            }
                           
                            if (playState == 6
                                    || ((flags & 0x10) != 0)) {
                                drawMenu(activeUnit);
                            }
                            if ((flags & 0x4) != 0) {
                                playState = 7;
                            }
                            if (playState == 8 && (flags & 256) != 0) {
                                playSound(2, 0, soundLevel, 1);
                            } else if (playState == 8 && (flags & 64) != 0) {
                                playSound(1, 0, soundLevel, 1);
                            }
                            if (playState == 8) {
                                setSoftKeys(getText(3), null);
                                counter = 0;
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
                        // Walk-in (playState 9) pans at 4 pixels per frame and resumes play once
                        // the camera arrives.
                        if (playState == 9) {
                            scrollX = actorData[activePlayer * 15 + 0];
                            scrollY = actorData[activePlayer * 15 + 1];
                            int idx = actorData[activePlayer * 15 + 8] * 3;
                            scrollX += lookAhead * facingSteps[idx];
                            if (!scrollView(scrollX, scrollY, 4, 4)) {
                                playState = 0;
                            }
                        }

                        if ((flags & 0x8000) == 0)
                            paintLayers();
                        updateGame();

                        if ((flags & 0x8000) == 0)
                            drawBoard();

                        // During the mask transition the camera is placed at once and the black
                        // opening is drawn over the scene.
                        if ((flags & 0x4000) != 0) {
                            scrollX = actorData[activePlayer * 15 + 0];
                            scrollY = actorData[activePlayer * 15 + 1];
                            scrollCamera();
                            clampScroll(scrollX, scrollY);
                            drawViewportMask(effectUnit);
                            flags &= ~0x8000;
                        }
                    }
                    frameCounter++;
                } else {
                    if (counter == 0 || hiddenOnce) {
                        counter = 1;
                        bufferGraphics.setColor(0x0);
                        // While loading, the progress bar shows loadIndex out of 35 in green under
                        // the intro text; when loading ends the bar area is cleared.
                        if (loadIndex <= 35) {
                            setSoftKeys(null, null);
                        }
                        bufferGraphics.fillRect(0, 0, 132, 140);
                        drawFrame(66, 78, 23 << 16, bufferGraphics,
                                screenGraphics);
                        drawWrappedText(getText(eventCode), bufferGraphics,
                                66, 39, Graphics.BASELINE | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 15, 124, 0, -1,
                                1, 0);
                    }
                    if (loadIndex <= 35) {
                        drawProgressBar(0, 140, 132, 17, loadIndex, 35, 0,
                                0x338D18, bufferGraphics);
                        counter++;
                    } else if (counter > 1) {
                        bufferGraphics.setColor(0x0);
                        bufferGraphics.fillRect(0, 140, 132, 17);
                        counter = 0;
                    }
                }
                if (currentScreen != 0) {
                    keyMap = menuKeys;
                }

                // The soft-key bar is redrawn on request, or fully after a hide.
                if (redrawSoftKeys == 1 || hiddenOnce) {
                    redrawSoftKeys = 0;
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
                // Frame pacing for the game and loading is 66 ms.
                frameDelay = 66;
            }
            if (hideSnapshot == hideCount) {
                hiddenOnce = false;
            }
        }
        bufferGraphics = null;
        screenGraphics = null;
        // Releases run(), which waits for this flag before pacing the next frame.
        painted = true;
    }
}
