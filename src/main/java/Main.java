import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main
        extends MIDlet
        implements PlayerListener, Runnable {
    public static Main instance;
    public static Display display;
    public static int frameRate = 60;
    public static GameScreen canvas;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int clipWidth;
    public static int clipHeight;
    // Clip stack: each frame holds x, y, offsetX, offsetY, width, height
    private static int[] stack = new int[72];
    private static int stackTop;
    private static int translateX;
    private static int translateY;
    private static final int[] soundOffsets = new int[16];
    private static DataInputStream audioStream;
    private static int audioStreamPos;
    public static int soundMask;
    private static int nextSound;
    private static boolean musicAllowed = true;
    private static boolean effectsAllowed = true;
    // Sound flags: bit 0 marks music, bit 1 marks a looping sound
    private static final byte[] soundFlags = new byte[16];
    private static final Object[] soundCache = new Object[16];
    private static final int[] sharedSoundIds = new int[16];
    private static int currentSound = -1;
    private static Object currentPlayer;
    private static int resumeSoundId = -1;
    private static boolean audioIndexLoaded;
    private static boolean soundSuspended;
    public static int soundVolume = 1;
    private static int volumeBeforeMute = 1;
    private static final String[] messages = new String[89];
	// Position of each string's length field inside the string resource
	private static final int[] stringOffsets = new int[89];
	private static DataInputStream resourceStream;
	private static int stringStreamPos = 0;
	private static int stringMask = 0;
	private static int stringIndex = -1;
    private static String resourcePath;
	private static String checkResult;
	private static boolean stringsDone;
	private static boolean imagesDone;
	private static boolean audioDone;
	private static boolean otherDone;
	private static int loadMask;
	public static int rangeStart;
	public static int rangeEnd;
	private static long loadStartMillis;
    public static int[] loadProgress;
    public static final byte[] resourceBuffer = new byte[22120];
    
    private static byte[][] spriteDefs = new byte[0x49][];
    
    private static byte[][] imageHeaders;
    
    private static byte[][] palettes;
    
    private static int paletteCount;
	private static Image[] images;
    
    private static DataInputStream imageStream;
	private static int imageMask;
	private static byte[] imageFlags;
    
    private static int imageCount;
	private static int nextImage;
	private static boolean needsSeek;
   
    private static int imageFormat;
   
    private static int imageWidth;
    
    private static int imageHeight;
    private static int rawImageLength;
    private static byte[] pixelBuffer;
    private static boolean pixelsReady;
    
    private static byte[][] fontDefs = new byte[3][];
    
    private static Font[] fonts = new Font[3];
    /** Digits typed so far, four bits per digit; -1 when nothing is entered. */
    private static int          inputCode              = -1;
    

    // bit set of currently pressed actions
    private static long pressedActions;
    
    // actions released in the same tick they were pressed
    private static long releasedActions;
    // bit set of held keys with non-negative codes
    private static long heldKeys;
    
    // bit set of held keys with negative codes
    private static long heldKeysNeg;
    private static long releasedKeys;
    private static long releasedKeysNeg;
    
    private static int keyPressTime;
    private static int keyReleaseTime;
    private static int pressEventCount;
	// Each tables[t] is stored row by row; tableColumns[t] is the row length of that table.
	public static int[][] tables;
	public static int[] tableColumns;
    private static int[]        thresholdLevels;
    /** Lock used while waiting for the language selection. */
    private static final String languageLock          = new String();
    private int                 languageCount;
    public String               languageCode;
    /** Highlighted row of the language menu. */
    public int                  languageIndex;
    /** True while the language menu is displayed. */
    public boolean              languageMenuShown;
    private static final TextScroller[] overlayScrollAll = new TextScroller[4];
    private static byte[] paletteChunk;
    private static byte[]       strPng                 = toBytes("\u0089PNG\r\n\u001a\n");
    private static byte[]       strIhdr                = toBytes("IHDR\0\0\0\0\0\0\0\0\b\u0003\0\0\0");
    private static byte[]       strExtra               = toBytes("tRNS\0");
    private static byte[]       strIend                = toBytes("IEND");
    private static byte[]       strIdat                = toBytes("IDATx\u00da\u0001\0\0\0\0");
    public static long[] crcTable;
    private static int adler;
    public static int specialSelection;
    private static Thread[] threads;
    // 0 = not started, 1 = running, 2 = paused
    private static volatile int appState;
    private static boolean pauseDisabled;
    private Image[] logos;
    private int logoIndex;
    private int logoShownAt;
    public volatile boolean loaded;
    private static long lastTick;
    public static int eventCounter;
	private static long[] stateSlotMasks;
    private static int[] selections;
    private static final Stopwatch rootNode;
	private static int screenId;
	private static int[] keyCommands;
	private static int[] actionIds;
	private static int menuEntryCount;
    private static int phaseStart;
    private static int phaseEnd;
	private static int paintTime;
    private static boolean dirty;
    private static boolean fullRedraw;
	private static boolean redrawAll;
	private static TextScroller currentScreen;
	private static int menuItemCount;
	private static int index;
	private static boolean triggeredA;
    private static boolean switching;
	private static boolean framePainted;
    private static boolean keyUp;
	private static int stageIndex;
    private static int[] previousScreens;
	private static WorldObject actorHead;
	private static boolean actorTickAborted;
	public static int mapWidth;
	public static int mapHeight;
	public static byte[] cellMap;
	public static WorldObject[] actors;
	public static byte nextActorId;
	public static int actorCount;
    public static Image cacheImage;
     public static Graphics activeGraphics;
    public static int cacheOriginX;
    public static int cacheOriginY;
    public static boolean cacheDirty;
    public static boolean cacheInvalid;
    public static boolean[] cellDirty;
    public static boolean cellAnimated;
    private static int[] pointTable;
    public static String footerText;
    public static String headerText;
     public static final int[] levelThresholds;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
  public static int maxLife;
    public static boolean firstRun;
  public static int resumableSound;
  public static int maxLifeUnits;
  public static byte soundSetting;
    public static boolean hasTutorial;
  public static boolean bonusAvailable;
  private static int lastSoundToggleTime;
  public static boolean flashing;
  public static boolean soundEnabled;
  public static boolean busy;
  public static boolean skipFlag;
  public static String maxLifeText;
     public static Stopwatch clock;
	public static int recordLoadStep;
    public static int life;
	private static int dataOffset;
	public static byte levelCount;
	public static byte requiredItems;
  public static int dialStartTick;
	public static boolean isInitialized;
	public static boolean isLastLevel;
	public static boolean levelDone;
     public static int lastRegenTick;
	public static int cameraPanY;
	public static int cameraPanX;
	public static boolean locked;
	public static boolean keyHeld;
	public static byte[] savedLevelTileFlags;
    public static int overrideGridX;
    public static boolean alive;
     public static int lastAmbientTick;
     public static int lastCrystalEffectTick;
	public static byte[] goalRules;
     public static int lastSpawnTick;
	public static byte[] savedItemCounts;
	public static int[] slotUsed;
	public static byte savedPlayerState;
	public static byte savedCursorIndex;
	public static byte savedLevel;
	public static int savedUnlockedCharacters;
	public static byte savedActiveCharacter;
	public static int savedCollectedItems;
	public static boolean savedMapLoaded;
	public static int savedMaxLife;
	public static boolean savedHasTutorial;
	public static boolean savedIsInitialized;
	public static boolean savedInGame;
	public static boolean savedSilentMode;
	public static boolean isFinished;
	public static int savedLife;
	public static String levelTitle;
    public static byte activeCharacter;
    public static WorldObject focusActor;
    public static int messageIdA;
    public static int inputDirection;
    public static int unlockedCharacters;
    public static int buildY;
    public static int buildX;
    public static int tileX;
    public static int tileY;
    public static int candidateY;
    public static int overrideGridY;
    private static int animTimer;
    private static int lastAnimTimerTick;
    /**
     * Previous selected cell, packed like selectedCell.
     */
    public static long previousSelectedCell;
    /**
     * Cached cost of selected tile.
     */
    public static int selectedCellHeight;
    public static int candidateX;
    public static int candidateHeight;
    public static int savedCameraX;
    public static int savedCameraY;
    public static String messageArgA;
    public static String messageArgB;
    public static String messageArgC;
public static int gameClock;
    private int saveLength;
    /**
     * Selected cell (packed x/y, high bits), or Long.MIN_VALUE when there is none.
     */
    public static long selectedCell;
    public static int selectedCharacter;
    public static int checkpointSize;
    public static byte[] levelTileFlags;
    public static byte[] itemCounts;
    public static int collectedItems;
	public static boolean inGame;
     public static boolean isCityTurn;
    public static int lastMoveTick;
    private static int targetCol;
    private static int targetRow;
    private static int pendingCount;
    public static int selectionTime;
    public static boolean cheatMode;
    public static int completedMask;
     public static boolean[][] diagonalAllowed;
	public static byte itemKindCount;
    public static byte[] levelData;
    public static int lastHitTick;
    public static int messageIdB;
    public static int messageIdC;
     public static boolean inited;
     public static long[] loadQueue;
    public static byte lastSelection;
     public static boolean paused;
    public static int prevHead;
     public static boolean hasPendingAction;
     public static boolean isPaused2;
	public static byte[] colorRules;
    public static byte drawnScrollTop;
    public static boolean labelShown;
     public static long frameTicks;
     public static String topRightQuarters;
     public static String bottomLeftQuarters;
     public static String[] menuItems;
     public static boolean frozen;
	public static byte cursorIndex;
    public static int buildType;
    public static int boardScreenWidth;
    public static int rotation;
    public static int boardScreenHeight;
    public static int dirtyCount;
  public static int[] segmentSlots;
    public static int boardScreenX;
	public static byte[] itemTypes;
    public static int boardScreenY;
    public static int fillAlpha;
    public static int arcRadius;
    public static int scatterMaxSize;
    public static int gapX;
    public static int gapY;
public static WorldObject effectActor;
    public static String topLeftQuarters;
    public static String bottomRightQuarters;
    public static byte mode;
    public static long lastMoveKey;
    private RecordStore recordStore;
  public static boolean mapLoaded;
public static boolean trialExpired;
    public static Unit player;
	public static byte currentLevel;
    public static byte scrollTop;
    public static int saveStep;
    public static int menuCount;
    public static int colorIndexOwner;
	public static int levelLoadStep;
    public static int dialogState;
	public static boolean needsRedraw;
    public static boolean resumePending;
    public static int levelLoadSteps;
    public static int growCount;
    public static int mathMethod;
    public static int mathRadius1;
    public static int mathRadius2;

    static {
        // PNG palette chunk, starting with its "PLTE" tag
        paletteChunk = new byte[772];
        paletteChunk[0] = 80;
        paletteChunk[1] = 76;
        paletteChunk[2] = 84;
        paletteChunk[3] = 69;
        adler = 1;
        threads = new Thread[7];
        appState = 0;
        stateSlotMasks = new long[54];
        selections = new int[54];
        rootNode = new Stopwatch(null);
        screenId = 0;
        keyCommands = new int[6];
        actionIds = new int[16];
        phaseEnd = Integer.MAX_VALUE;
        keyUp = false;
        stageIndex = -128;
        previousScreens = new int[54];
        levelThresholds = new int[]{25, 27, 30, 34, 38, 43, 48, 54, 60, -1};
    }

	// sin(0..90 degrees) in 16.16 fixed point, used by sinMul and atan
	private static final int[] sineTable = {
			0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252,
			11380, 12505, 13626, 14742, 15855, 16962, 18064, 19161, 20252, 21336,
			22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772,
			32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243,
			42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461,
			50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175,
			56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183,
			61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332,
			64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526,
			65536
	};
    private static final int[] keyMap =
            new int[89];
	// Debug stats overlay toggle (BoardLogic.handleDebugCode) and the clock time it was switched on
	public static boolean statsVisible;
	public static int statsStart;
    public static final void initApp(Main midlet) {
        instance = midlet;
        display = Display.getDisplay(midlet);
        canvas = new GameScreen(instance);
    }

    public static void playSound(int sound) {
        playSoundAndRemember(sound);
    }

    public static final void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
        resetStack();
        if (isPaused()) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 206);
        }
    }

    public static void clearGraphics() {
        graphics = null;
    }

    public static final long getClip() {
        int top;
        if ((top = stackTop) < 6) {
            return packRect(0, 0, 176, 206);
        }
        return packRect(stack[(top - 6)],
                stack[(top - 5)],
                stack[(top - 2)],
                stack[(top - 1)]);
    }

    public static final void pushPackedRect(long rect, int dx, int dy) {
        int height = (int) rect & 0xFFFF;
        int width = (int) (rect >> 16) & 0xFFFF;
        int y = ((int) (rect >> 32) & 0xFFFF) - translateY;
        int x = ((int) (rect >> 48) & 0xFFFF) - translateX;
        pushState(x + dx,
                y + dy,
                width,
                height,
                x,
                y);
    }

    public static final void pushRect(int x, int y, int w, int h) {
        pushState(x, y, w, h, x, y);
    }

    public static final void popClip() {
        stackTop -= 2;
        int offsetY = stack[--stackTop];
        int offsetX = stack[--stackTop];
        int y = stack[--stackTop];
        int x = stack[--stackTop];
        int height = clipHeight = stack[stackTop - 1];
        int width = clipWidth = stack[stackTop - 2];
        graphics.translate(-x, -y);
        setClipRect(graphics, 0, 0, width, height);
        translateX -= offsetX;
        translateY -= offsetY;
    }

    public static final void fillBackground(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, clipWidth, clipHeight);
    }

    public static final int drawString(int font, String text, int flags) {
        if (text == null) {
            return 0;
        }
        int dx = 0;
        int dy = 0;
        if ((flags & Graphics.RIGHT) != 0) {
            dx += clipWidth;
        } else if ((flags & Graphics.HCENTER) != 0) {
            dx += clipWidth / 2;
        }
        if ((flags & Graphics.BOTTOM) != 0) {
            dy += clipHeight;
        } else if ((flags & Graphics.VCENTER) != 0) {
            dy += clipHeight / 2;
        } else if ((flags & Graphics.BASELINE) != 0) {
            dy += getFontAscent(font);
        }
        return drawText(font, graphics, text, dx, dy, flags);
    }

    private static final void pushState(int x, int y, int width, int height, int offsetX, int offsetY) {
        stack[stackTop++] = x;
        stack[stackTop++] = y;
        stack[stackTop++] = offsetX;
        stack[stackTop++] = offsetY;
        stack[stackTop++] = width;
        clipWidth = width;
        stack[stackTop++] = height;
        clipHeight = height;
        graphics.translate(x, y);
        clipRect(graphics, 0, 0, width, height);
        translateX += offsetX;
        translateY += offsetY;
    }

    public static final long packRect(int x, int y, int w, int h) {
        return (long) x << 48 | (long) y << 32 | (w << 16) | h;
    }

    public static final int getY(long rect) {
        return (int) (rect >> 32) & 0xFFFF;
    }

    public static final int rectWidth(long rect) {
        return (int) (rect >> 16) & 0xFFFF;
    }

    public static final int rectHeight(long rect) {
        return (int) rect & 0xFFFF;
    }

    private static final void resetStack() {
        stackTop = 0;
        translateX = 0;
        translateY = 0;
        stack[stackTop++] = 176;
        clipWidth = 176;
        stack[stackTop++] = 206;
        clipHeight = 206;
    }

    // Restarts the current looping sound, or drops its player once it may no longer play
    public static final void updateSound() {
        if (currentSound == -1) {
            return;
        }
        if (canPlay(currentSound)) {
            if (isLooping(currentSound)) {
                int sound = currentSound;
                stopSound();
                startSound(sound);
                return;
            }
        } else if (currentPlayer != null) {
            closePlayer(currentPlayer);
            currentPlayer = null;
        }
    }

    public static final void stopSound() {
        if (currentPlayer != null) {
            closePlayer(currentPlayer);
            currentPlayer = null;
        }
        resumeSoundId = -1;
        currentSound = -1;
    }

    public static final void startSound(int sound) {
        if (getSoundData(sound) == null) {
            return;
        }
        if (isMusic(sound)) {
            if (isPlaying(sound)) {
                return;
            }
            if (currentSound != -1 && soundCache[sound] == soundCache[currentSound]
                    && isPlaying(currentSound) && isMusic(currentSound)) {
                currentSound = sound;
                return;
            }
        }
        stopSound();
        if (soundSuspended) {
            if (isLooping(sound)) {
                resumeSoundId = sound;
            }
            return;
        }
        currentSound = sound;
        if (!canPlay(sound)) {
            return;
        }
        currentPlayer = instance.startPlayer(sound);
    }

    public static final boolean isMusic(int sound) {
        if ((soundFlags[sound] & 1) == 1) {
            return true;
        }
        return false;
    }

    public static final boolean isLooping(int sound) {
        if ((soundFlags[sound] & 2) != 0) {
            return true;
        }
        return false;
    }

    public static final void setSoundEnabled(boolean enabled) {
        if (enabled != isSoundEnabled()) {
            int volume;
            if (enabled) {
                volume = volumeBeforeMute;
            } else {
                volumeBeforeMute = soundVolume;
                volume = 0;
            }
            soundVolume = volume;
            updateSound();
        }
    }

    public static final boolean isSoundEnabled() {
        if (soundVolume > 0) {
            return true;
        }
        return false;
    }

    // Reads the sound table at the start of the "/audio" resource
    public static final void loadAudioIndex() {
        try {
            InputStream input;
            if ((input = instance.getClass().getResourceAsStream("/audio")) == null) {
                return;
            }
            DataInputStream stream;
            (stream = new DataInputStream(input)).skipBytes(3);
            int offset = 3;
            int count = stream.readUnsignedByte();
            offset++;
            for (int sound = 0; sound < count; sound++) {
                offset++;
                if (stream.readBoolean()) {
                    boolean looping = stream.readBoolean();
                    offset++;
                    int flags = stream.readUnsignedByte();
                    offset++;
                    soundFlags[sound] = (byte) (flags | (looping ? 2 : 0));
                    byte sharedSound = stream.readByte();
                    offset++;
                    soundOffsets[sound] = offset;
                    if (sharedSound == -1) {
                        int length = stream.readUnsignedShort();
                        offset += 2;
                        stream.skipBytes(length);
                        offset += length;
                    } else {
                        soundCache[sound] = soundCache[sharedSound];
                    }
                    sharedSoundIds[sound] = sharedSound;
                }
            }
            stream.close();
        } catch (Exception e) {}
        audioIndexLoaded = true;
    }

    // Releases sounds outside the mask and returns how many inside it still need loading
    public static final int prepareSounds(int mask) {
        int missing = 0;
        for (int sound = 0; sound < 16; sound++) {
            if ((tables[7][tableColumns[7] * sound] & mask) != 0) {
                if (soundCache[sound] == null) {
                    missing++;
                }
            } else {
                releaseSound(sound);
            }
        }
        audioStreamPos = 0;
        soundMask = mask;
        nextSound = -1;
        advanceToNextSound();
        return missing;
    }

    public static final void openAudioStream() {
        if (audioStream == null) {
            audioStream = new DataInputStream(instance.getClass().getResourceAsStream("/audio"));
        }
    }

    // Loads one sound; returns true once all are done
    public static final boolean loadNextSound() {
        if (nextSound < 16) {
            try {
                if (sharedSoundIds[nextSound] == -1) {
                    audioStream.skipBytes(soundOffsets[nextSound] - audioStreamPos);
                    int length = audioStream.readUnsignedShort();
                    if (soundCache[nextSound] == null) {
                        soundCache[nextSound] = readSoundData(audioStream, length);
                        loadProgress[1]++;
                    } else {
                        audioStream.skipBytes(length);
                    }
                    audioStreamPos = soundOffsets[nextSound] + 2 + length;
                } else {
                    soundCache[nextSound] = soundCache[sharedSoundIds[nextSound]];
                }
                advanceToNextSound();
            } catch (Exception e) {}
        }
        if (nextSound == 16) {
            try {
                audioStream.close();
            } catch (Exception e) {
                return true;
            } finally {
                audioStream = null;
            }
            return true;
        }
        return false;
    }

    private static void advanceToNextSound() {
        do {
            nextSound++;
            if (nextSound >= 16) {
                return;
            }
        } while ((tables[7][tableColumns[7] * nextSound] & soundMask) == 0);
    }

    public static final Object getSoundData(int sound) {
        return soundCache[sound];
    }

    public static final void releaseSound(int sound) {
        soundCache[sound] = null;
    }

    public static final void suspendSound() {
        if (!audioIndexLoaded && currentSound == -1) {
            soundSuspended = true;
            return;
        }
        int sound = currentSound;
        Object player = currentPlayer;
        stopSound();
        releasePlayer(sound, player);
        if (sound != -1 && isLooping(sound)) {
            resumeSoundId = sound;
        }
        soundSuspended = true;
    }

    public static final void resumeSound() {
        if (!audioIndexLoaded) {
            soundSuspended = false;
            return;
        }
        if (!soundSuspended) {
            suspendSound();
        }
        reloadSounds();
        soundSuspended = false;
        if (resumeSoundId != -1) {
            startSound(resumeSoundId);
        }
        resumeSoundId = -1;
    }

    private static final boolean isPlaying(int sound) {
        if (currentSound == sound && currentPlayer != null) {
            if (isLooping(sound)) {
                return true;
            }
            if (isStarted(currentPlayer)) {
                return true;
            }
        }
        return false;
    }

    private static final boolean canPlay(int sound) {
        if (!isSoundEnabled()) {
            return false;
        }
        if (isMusic(sound)) {
            return musicAllowed;
        }
        return effectsAllowed;
    }

    public static void initAudio() {
        loadAudioIndex();
    }

    public static Object readSoundData(DataInputStream stream, int length) {
        try {
            byte[] data = new byte[length];
            readFully(stream, data, 0, length);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public final Object startPlayer(int sound) {
        Player player;
        if ((player = createPlayer(sound)) != null) {
            try {
                player.start();
            } catch (Exception e) {}
        }
        return player;
    }

    public static void closePlayer(Object o) {
        Player player = (Player) o;
        try {
            player.stop();
            player.deallocate();
            player.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static void releasePlayer(int sound, Object player) {
        if (sound != -1) {
            releaseSound(sound);
        }
        if (player != null) {
            try {
                ((Player) player).close();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    public static void reloadSounds() {
        prepareSounds(soundMask);
        openAudioStream();
        while (!loadNextSound()) {}
    }

    public static boolean isStarted(Object player) {
        if (((Player) player).getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if ("deviceAvailable".equals(event)) {
            updateSound();
            return;
        }
        if ("deviceUnavailable".equals(event)) {
            try {
                Thread.sleep(2000L);
            } catch (Exception e) {}
            updateSound();
        }
    }

    private final Player createPlayer(int sound) {
        Player player = null;
        try {
            byte[] data = (byte[]) getSoundData(sound);
            ByteArrayInputStream stream;
            player = Manager.createPlayer(stream = new ByteArrayInputStream(data), "audio/midi");
            stream.close();
            setLooping(player, isLooping(sound));
            player.setMediaTime(0L);
        } catch (Exception e) {}
        return player;
    }

    private static void setLooping(Player player, boolean looping) {
        player.setLoopCount(looping ? -1 : 1);
    }

    public static final String getString(int index) {
        return messages[index];
    }

    public static final String getOptionString(int index) {
        return messages[26 + index];
    }

    public static final void initStrings() {
        resourcePath = new StringBuffer().append('/').append(instance.languageCode).toString();
        readStringIndex();
    }

    // Drops strings outside the mask and returns how many inside it still need loading
    public static final int prepareStrings(int mask) {
        int missing = 0;
        for (int i = 0; i < 89; i++) {
            if ((tables[5][tableColumns[5] * i] & mask) != 0) {
                if ((messages[i] == null) && (stringOffsets[i] != 0)) {
                    missing++;
                }
            } else {
                messages[i] = null;
            }
        }
        stringStreamPos = 0;
        stringMask = mask;
        stringIndex = -1;
        advanceToNextString();
        return missing;
    }

    public static final void openResource() {
        if (resourceStream == null) {
            resourceStream = new DataInputStream(instance.getClass().getResourceAsStream(resourcePath));
        }
    }

	/**
	 * Called every tick while strings are being loaded.
	 * 
	 * @return true once all needed strings are loaded.
	 */
	public static final boolean loadStrings() {
		boolean done = false;

		// Read strings until one was loaded or the end of the table is reached
		while (stringIndex < 89 && !done) {
			done = readNextString();
		}

		if (stringIndex == 89) {
			try {
				resourceStream.close();
			} catch (Exception e) {
				return true;
			} finally {
				resourceStream = null;
			}
			return true;
		}
		return false;
	}

	/**
	 * Reads the string at the current index from the string resource.
	 * 
	 * @return true if a string was loaded
	 */
	private static boolean readNextString() {
		boolean loadedSomething = false;

		try {
			resourceStream.skipBytes(stringOffsets[stringIndex] - stringStreamPos);
			int len = resourceStream.readUnsignedShort();

			if (messages[stringIndex] == null) {
				messages[stringIndex] = resourceStream.readUTF();
				loadProgress[1]++;
				loadedSomething = true;
			} else {
				resourceStream.skipBytes(len);
			}
			stringStreamPos = stringOffsets[stringIndex] + 2 + len;

			advanceToNextString();

		} catch (Exception e) {
		}

		return loadedSomething;
	}

	/**
	 * Moves to the next string that is needed by the current mask and
	 * present in the resource.
	 */
	private static void advanceToNextString() {
		while (++stringIndex < 89) {
			if ((tables[5][tableColumns[5] * stringIndex] & stringMask) != 0
					&& stringOffsets[stringIndex] != 0) {
				break;
			}
		}
	}

	/**
	 * Reads the string index header from the resource file and records the
	 * position of each string.
	 */
	private static final void readStringIndex() {
		try {
			int streamPosition = 0;
			DataInputStream loadStream = new DataInputStream(instance.getClass()
					.getResourceAsStream(resourcePath));

			loadStream.readUnsignedByte();
			loadStream.readUnsignedByte();
			loadStream.readUnsignedByte();
			streamPosition += 3;

			int size = loadStream.readUnsignedShort();
			streamPosition += 2;

			for (int entry = 0; entry < size; entry++) {
				int id = loadStream.readUnsignedShort();
				streamPosition += 2;

				stringOffsets[id] = streamPosition;

				int len = loadStream.readUnsignedShort();
				streamPosition += 2;

				loadStream.skipBytes(len);
				streamPosition += len;
			}

			loadStream.close();

		} catch (Exception e) {
		}
	}

	/**
	 * Checks all strings listed in /$check against their width limits and
	 * stores the ids of those that do not fit. A second call clears the
	 * result.
	 */
	public static final void checkResources() {
		if (checkResult != null) {
			checkResult = null;
			markDirty(true);
			return;
		}
		int savedMask = stringMask;
		prepareStrings(-1);
		openResource();
		while (!loadStrings()) {
		}

		StringBuffer buffer = new StringBuffer();
		try {
			DataInputStream stream = new DataInputStream(instance.getClass()
					.getResourceAsStream("/$check"));
			short id;
			while ((id = stream.readShort()) != -1) {
				int maxWidth = stream.readUnsignedByte();
				int fontId = stream.readUnsignedByte();
				boolean wrap = stream.readBoolean();
				String text;
				if ((text = getString(id)) == null) {
					continue;
				}
				if (!checkStringFits(text, maxWidth, fontId, wrap)) {
					if (buffer.length() != 0) {
						buffer.append("");
					}
					buffer.append(id);
				}
			}
			stream.close();
			System.gc();
			try {
				Thread.sleep(50L);
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}

		prepareStrings(savedMask);
		openResource();
		while (!loadStrings()) {
		}
		checkResult = buffer.toString();
	}

	/**
	 * Draws the result of checkResources: red with the failing ids, or green.
	 */
	public static final void drawCheckResult(Graphics g, int width, int height) {
		if (checkResult != null) {
			if (checkResult.length() > 0) {
				g.setColor(16711680);
				g.fillRect(0, 0, width, height / 2);
				g.setColor(16777215);
				g.drawString(checkResult, 0, 0, 0);
				return;
			}
			g.setColor(65280);
			g.fillRect(0, 0, width, height / 2);
		}
	}

	private static final boolean checkStringFits(String text, int maxWidth,
			int fontId, boolean wrap) {
		if (containsUnsupported(text, fontId)) {
			return false;
		}
		if (wrap) {
			return fitsWordWrapped(text, maxWidth, fontId);
		}
		if (measureText(fontId, text) > maxWidth) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true if every line break of the wrapped text falls after a
	 * separator character.
	 */
	private static final boolean fitsWordWrapped(String text, int maxWidth,
			int fontId) {
		int length = text.length();
		int pos = 0;
		int count;
		while (pos < length && (count = measureLine(fontId, maxWidth, text, pos)) != 0
				&& (pos += count) < length) {
			char c;
			if ((c = text.charAt(pos - 1)) != ' ' && c != '-' && c != '_'
					&& c != '|') {
				return false;
			}
		}
		return true;
	}

	public static final int sign(int value) {
		if (value == 0) {
			return 0;
		}
		if (value < 0) {
			return -1;
		}
		return 1;
	}

	public static final int max(int a, int b) {
		if (a > b) {
			return a;
		}
		return b;
	}

	public static final int min(int a, int b) {
		if (a < b) {
			return a;
		}
		return b;
	}

	/**
	 * Returns value * sin(angle) using the 16.16 sine table.
	 */
	public static final int sinMul(int angle, int value) {
		int deg = angle % 360;
		long sine = 0L;
		if (deg < 0) {
			deg = 360 + deg;
		}
		switch (deg / 90) {
		case 0:
			sine = sineTable[deg];
			break;
		case 1:
			sine = sineTable[180 - deg];
			break;
		case 2:
			sine = -sineTable[deg - 180];
			break;
		case 3:
			sine = -sineTable[360 - deg];
			break;
		default:
			break;
		}
		return (int) (sine * value >> 16);
	}

	/**
	 * Returns a random number in [0, range).
	 */
	public static final int random(int range) {
		int value;
		return ((value = Stopwatch.random.nextInt()) < 0 ? -value : value) % range;
	}

	public static final byte[] toBytes(String s) {
		byte[] bytes = new byte[s.length()];
		for (int i = 0; i < s.length(); i++) {
			bytes[i] = (byte) (0xFF & s.charAt(i));
		}
		return bytes;
	}

	/**
	 * Replaces every "{n}" placeholder with the given text.
	 */
	public static final void replacePlaceholder(StringBuffer buffer, int n,
			String text) {
		for (int i = 0; i < buffer.length() - 2; i++) {
			if (buffer.charAt(i) == '{') {
				char digit = buffer.charAt(i + 1);
				char close = buffer.charAt(i + 2);
				if (digit >= '0' && digit <= '9' && digit == 48 + n
						&& close == '}') {
					buffer.delete(i, i + 3);
					buffer.insert(i, text);
					i += text.length();
				}
			}
		}
	}

	/**
	 * Returns the field with the given index of a separated string, or null.
	 */
	public static final String splitField(String s, int index, char separator) {
		int length = s.length();
		int end;
		for (int start = 0; start < length; start = end + 1) {
			if ((end = s.indexOf(separator, start)) == -1) {
				end = length;
			}
			if (index == 0) {
				return s.substring(start, end);
			}
			index--;
		}
		return null;
	}

	public static final int bitCount(int value) {
		int count = 0;
		for (int bit = 1; bit != 0; bit <<= 1) {
			if ((value & bit) != 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Direction flags of a vector: 1 = up, 2 = right, 4 = down, 8 = left.
	 */
	public static final int directionOf(int dx, int dy) {
		int dir = 0;
		if (dx < 0) {
			dir = 8;
		} else if (dx > 0) {
			dir = 2;
		}
		if (dy < 0) {
			dir |= 1;
		} else {
			if (dy <= 0) {
				return dir;
			}
			dir |= 4;
		}
		return dir;
	}

	/**
	 * Direction flag of the larger component of a vector.
	 */
	public static final int mainDirection(int dx, int dy) {
		int dir = directionOf(dx, dy);
		if ((dx < 0 ? -dx : dx) >= (dy < 0 ? -dy : dy)) {
			return dir & 0xA;
		}
		return dir & 5;
	}

	public static final int directionIndex(int dir) {
		switch (dir) {
		case 1:
			return 0;
		case 2:
			return 1;
		case 4:
			return 2;
		case 8:
			return 3;
		default:
			return -1;
		}
	}

	public static final boolean isSingleDirection(int dir) {
		if (dir != 1 && dir != 2 && dir != 4 && dir != 8) {
			return false;
		}
		return true;
	}

	public static final int directionDx(int dir) {
		return ((dir & 2) == 0 ? 0 : 1) + ((dir & 8) == 0 ? 0 : -1);
	}

	public static final int directionDy(int dir) {
		return ((dir & 4) == 0 ? 0 : 1) + ((dir & 1) == 0 ? 0 : -1);
	}

	public static final int oppositeDirection(int dir) {
		switch (dir) {
		case 1:
			return 4;
		case 2:
			return 8;
		case 4:
			return 1;
		case 8:
			return 2;
		default:
			return 0;
		}
	}

	public static final int rotateCounterClockwise(int dir) {
		switch (dir) {
		case 1:
			return 8;
		case 2:
			return 1;
		case 4:
			return 2;
		case 8:
			return 4;
		default:
			return 0;
		}
	}

	public static final int rotateClockwise(int dir) {
		switch (dir) {
		case 1:
			return 2;
		case 2:
			return 4;
		case 4:
			return 8;
		case 8:
			return 1;
		default:
			return 0;
		}
	}

	public static final int directionAngle(int dir) {
		switch (dir) {
		case 1:
			return 270;
		case 2:
			return 0;
		case 4:
			return 90;
		case 8:
			return 180;
		default:
			return 0;
		}
	}

	/**
	 * Angle in degrees (0..45) whose tangent is the 20.12 fixed-point ratio.
	 */
	private static final int atan(int ratio) {
		int deg = 0;
		while (deg < 45 && (long) sineTable[deg + 1] << 12 <= (long) ratio * sineTable[89 - deg]) {
			deg++;
		}
		return deg;
	}

	/**
	 * Angle in degrees of a vector packed as (x << 32 | y).
	 */
	public static final int angleOf(long vector) {
		int x = (int) (vector >> 32);
		int y = (int) vector;
		if (x == 0) {
			if (y > 0) {
				return 90;
			}
			return 270;
		}
		if (y == 0) {
			if (x > 0) {
				return 0;
			}
			return 180;
		}
		int absX = x < 0 ? -x : x;
		int absY = y < 0 ? -y : y;
		if (x > 0) {
			if (y > 0) {
				if (absX > absY) {
					return atan(divFixed(absY, absX));
				}
				return 90 - atan(divFixed(absX, absY));
			}
			if (absX > absY) {
				return 360 - atan(divFixed(absY, absX));
			}
			return 270 + atan(divFixed(absX, absY));
		}
		if (y > 0) {
			if (absX > absY) {
				return 180 - atan(divFixed(absY, absX));
			}
			return 90 + atan(divFixed(absX, absY));
		}
		if (absX > absY) {
			return 180 + atan(divFixed(absY, absX));
		}
		return 270 - atan(divFixed(absX, absY));
	}

	/**
	 * Starts or continues loading the resources for the given mask and range.
	 * 
	 * @return true once everything is loaded.
	 */
	public static final boolean loadResources(int mask, int start, int end,
			boolean wait, boolean collectGarbage) {
		long now = System.currentTimeMillis();

		if (mask == loadMask && start == rangeStart && end == rangeEnd) {
			if (allDone()) {
				// Keep the loading screen up for at least one second
				if (wait && now - loadStartMillis < 1000L) {
					return false;
				}
				return true;
			}
			if (wait) {
				// Load for at most 200 ms in this call
				while (advanceLoading()
						&& System.currentTimeMillis() - now < 200L) {
				}
				return false;
			}
			advanceLoading();
			return false;
		}

		loadMask = mask;
		rangeStart = start;
		rangeEnd = end;
		loadStartMillis = now;
		loadProgress[0] = countMissing();
		loadProgress[1] = 0;
		if (collectGarbage) {
			System.gc();
		}
		return false;
	}

	public static final int getLoadMask() {
		return loadMask;
	}

	/**
	 * Reads a whole resource into resourceBuffer.
	 * 
	 * @return number of bytes read
	 */
	public static final int readResource(String path) {
		int length;
		if ((length = cachedResourceSize()) == 0) {
			try {
				DataInputStream stream = new DataInputStream(instance.getClass()
						.getResourceAsStream(path));
				length = readIntoBuffer(stream, 22120);
				stream.close();
			} catch (Exception exception) {
			}
		}
		return length;
	}

	/**
	 * Reads the entry with the given index of a resource made of
	 * length-prefixed entries into resourceBuffer.
	 * 
	 * @return length of the entry
	 */
	public static final int readResourceEntry(String path, int index,
			boolean skipHeader) {
		// The built key is not used
		new StringBuffer().append(path).append(index).toString();
		int length;
		if ((length = cachedResourceSize()) == 0) {
			try {
				DataInputStream stream = new DataInputStream(instance.getClass()
						.getResourceAsStream(path));

				if (skipHeader) {
					stream.skipBytes(3);
				}
				int entryLength;
				length = entryLength = stream.readUnsignedShort();
				int entry = 0;
				while (entryLength > 0) {
					if (entry == index) {
						readIntoBuffer(stream, entryLength);
						break;
					}
					stream.skipBytes(entryLength);
					length = entryLength = stream.readUnsignedShort();
					entry++;
				}
				stream.close();
				return length;
			} catch (Exception exception) {
			}
		}
		return length;
	}

	public static final void initStats() {
		loadProgress = new int[2];
	}

	/**
	 * Reads up to count bytes from stream.
	 * 
	 * @return number of bytes read
	 */
	public static final int readFully(DataInputStream stream, byte buffer[],
			int offset, int count) throws Exception {
		int total = 0;
		int lastRead = 0;
		do {
			total += lastRead;
			lastRead = stream.read(buffer, offset + total, count - total);
		} while (total < count && lastRead > 0);
		return total;
	}

	/**
	 * Updates the done flags and returns the number of items still to load.
	 */
	private static int countMissing() {
		int missingImages;
		imagesDone = (missingImages = prepareImages(loadMask)) == 0;
		int missingSounds;
		audioDone = (missingSounds = prepareSounds(loadMask)) == 0;
		int missingOther;
		otherDone = (missingOther = prepareOther()) == 0;
		int missingStrings;
		stringsDone = (missingStrings = prepareStrings(loadMask)) == 0;
		return missingImages + missingSounds + missingOther + missingStrings;
	}

	private static boolean allDone() {
		if (stringsDone && imagesDone && audioDone && otherDone) {
			return true;
		}
		return false;
	}

	/**
	 * Advances one step in loading.
	 * 
	 * @return true if a step was done, false if everything is loaded.
	 */
	private static boolean advanceLoading() {
		if (!imagesDone) {
			openImageStream();
			imagesDone = loadImages();
			return true;
		}
		if (!audioDone) {
			openAudioStream();
			audioDone = loadNextSound();
			return true;
		}
		if (!stringsDone) {
			openResource();
			stringsDone = loadStrings();
			return true;
		}
		if (!otherDone) {
			otherDone = loadOther();
			return true;
		}
		return false;
	}

	private static final int readIntoBuffer(DataInputStream stream, int count)
			throws Exception {
		return readFully(stream, resourceBuffer, 0, count);
	}

	private static int cachedResourceSize() {
		return 0;
	}

	/**
	 * Renders the given image index.
	 */
	public static final void drawImageIndex(Graphics g, int index, int x,
			int y, int tick) {
		drawSprite(g, index, spriteDefs[index], x, y, tick);
	}

	/**
	 * Returns whether this image exists.
	 */
	public static final boolean hasImage(int index) {
		if (spriteDefs[index] != null) {
			return true;
		}
		return false;
	}

	public static final int getSpriteFrames(int index) {
		return spriteDefs[index][8] & 0xFF;
	}

	/**
	 * Returns the width of the image, or of its first frame if not set.
	 */
	public static final int getImageWidth(int index) {
		int width;
		if ((width = spriteDefs[index][6] & 0xFF) == 0) {
			return getImage(index, 0).getWidth();
		}
		return width;
	}

	/**
	 * Returns the height of the image, or of its first frame if not set.
	 */
	public static final int getImageHeight(int index) {
		int height;
		if ((height = spriteDefs[index][7] & 0xFF) == 0) {
			return getImage(index, 0).getHeight();
		}
		return height;
	}

	public static final int getImageOffsetY(int index) {
		return spriteDefs[index][5] & 0xFF;
	}

	public static final Image getImage(int index, int frame) {
		return images[getFrameIndex(index, frame)];
	}

	public static final void loadOutfits() {
		loadResource("/outfits");
	}

	/**
	 * Marks the images needed by the given mask.
	 * 
	 * @return number of needed images not yet loaded
	 */
	public static final int prepareImages(int mask) {
		imageMask = mask;
		int missing = 0;

		for (int i = 0; i < imageCount; i++) {
			imageFlags[i] = 0;
		}

		for (int i = 0; i < 73; i++) {
			if (isImageNeeded(i)) {
				int frameCount = getFrameCount(i);
				for (int frame = 0; frame < frameCount; frame++) {
					int slot = getFrameIndex(i, frame);
					imageFlags[slot] = 1;
				}
			}
		}

		for (int i = 0; i < imageCount; i++) {
			if (imageFlags[i] == 0) {
				images[i] = null;
			} else if (images[i] == null) {
				missing++;
			}
		}

		nextImage = 0;
		needsSeek = true;
		return missing;
	}

	public static final void openImageStream() {
		if (imageStream == null) {
			imageStream = new DataInputStream(instance.getClass()
					.getResourceAsStream("/images"));

			try {
				imageStream.skipBytes(5);
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	/**
	 * Called every tick while images are being loaded.
	 * 
	 * @return true once all needed images are loaded.
	 */
	public static final boolean loadImages() {
		boolean loaded = false;
		while (nextImage < imageCount && !loaded) {
			loaded = loadNextImage();
		}

		if (nextImage == imageCount) {
			try {
				imageStream.close();
			} catch (Exception e) {
			} finally {
				imageStream = null;
			}
			updateSpriteInfo();
			return true;
		}
		return false;
	}

	/**
	 * Loads the next image if it is needed.
	 * 
	 * @return true if an image was loaded
	 */
	private static boolean loadNextImage() {
		boolean loaded = false;
		try {
			int group = getImageGroup(nextImage);

			// A new group starts: skip the rest of the previous one if needed
			if (nextImage != 0 && group != getImageGroup(nextImage - 1)) {
				pixelsReady = false;
				if (needsSeek) {
					imageStream.skipBytes(readFrameSkip());
				}
				needsSeek = true;
			}

			boolean reuse = canReuseImage(group, nextImage);

			if (imageFlags[nextImage] == 1 && images[nextImage] == null) {
				images[nextImage] = loadFrameImage(reuse);
				needsSeek = false;
				loaded = true;
			}
		} catch (Exception e) {
			return loaded;
		} finally {
			nextImage++;
		}
		return loaded;
	}

	private static boolean isImageNeeded(int index) {
		if ((tables[6][tableColumns[6] * index] & imageMask) == 0
				&& (rangeStart > index || index > rangeEnd)
				|| !hasImage(index)) {
			return false;
		}
		return true;
	}

	private static boolean canReuseImage(int group, int index) {
		if (pixelsReady && index > 0 && group == getImageGroup(index - 1)) {
			if (images[index - 1] != null) {
				return true;
			}
			return canReuseImage(group, index - 1);
		}
		return false;
	}

	/**
	 * Stores the sprite frame info of every needed image.
	 */
	private static void updateSpriteInfo() {
		for (int i = 0; i < 73; i++) {
			int frameCount;
			if (isImageNeeded(i) && (frameCount = getFrameCount(i)) > 0) {
				Image image = images[getFrameIndex(i, 0)];
				spriteDefs[i][8] = (byte) getSpriteFrameCount(spriteDefs[i],
						image, frameCount);
			}
		}
	}

    private static final void loadResource(String name) {
        DataInputStream in = null;

        try {
            in = new DataInputStream(instance.getClass().getResourceAsStream(name));
            
           
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();

                
                int count = in.readUnsignedShort();
           
                for (int i = 0; i < count; i++) {
                    int index = in.readUnsignedShort();
                    int headerLength = in.readUnsignedShort();
	            byte[] header = new byte[headerLength];
                    readFully(in, header, 0, headerLength);
                    
                    int frameCount = in.readUnsignedShort();
		    byte[] frameSlots = new byte[frameCount * 2];

                    readFully(in, frameSlots, 0, frameCount * 2);
                        
                    spriteDefs[index] = new byte[2 + headerLength + 2 + frameCount * 2];
                    spriteDefs[index][0] = (byte)(headerLength >> 8);
                    spriteDefs[index][1] = (byte)headerLength;
                    System.arraycopy(header, 0, spriteDefs[index], 2, headerLength);
                    spriteDefs[index][2 + headerLength] = (byte)(frameCount >> 8);
                    spriteDefs[index][2 + headerLength + 1] = (byte)frameCount;
                    System.arraycopy(frameSlots, 0, spriteDefs[index], 2 + headerLength + 2, frameCount * 2);
                }
                
                readPaletteTable(in);

                
                loadRecords(in);
                
            in.close();
        } catch (Exception e) {
            try { in.close(); } catch (Exception ignored) { }
        }
    }

    
    private static final void readPaletteTable(DataInputStream in) throws Exception {
        paletteCount = in.readUnsignedShort();
        
        palettes = new byte[paletteCount][];
        
        for (int i = 0; i < paletteCount; i++) {
            int colorCount = in.readUnsignedShort();
            
            byte[] palette = new byte[colorCount * 3];
            readFully(in, palette, 0, colorCount * 3);
            
            palettes[i] = palette;
        }
    }

    
    
    private static final void loadRecords(DataInputStream in) throws Exception {        

        imageCount = in.readUnsignedShort();
        
        imageHeaders = new byte[imageCount][];
        
        imageFlags = new byte[imageCount];
        
        images = new Image[imageCount];
        
        for (int i = 0; i < imageCount; i++) {
            byte[] header = new byte[5];
            readFully(in, header, 0, 5);

            imageHeaders[i] = header;
        }
    }

    
    
    private static int getImageGroup(int slot) {
        return ((imageHeaders[slot][3] & 0xff) << 8) + (imageHeaders[slot][4] & 0xff);
    }

    
    
    
    private static int getFrameCount(int index) 
    {
        int headerLength = ((spriteDefs[index][0] & 0xff) << 8) + (spriteDefs[index][1] & 0xff);
        return ((spriteDefs[index][headerLength + 2] & 0xff) << 8) + (spriteDefs[index][headerLength + 3] & 0xff);
    }

    
    private static int getFrameIndex(int index, int frame) {
        int headerLength = ((spriteDefs[index][0] & 0xff) << 8) + (spriteDefs[index][1] & 0xff);
        
        return ((spriteDefs[index][headerLength + 4 + (frame * 2)] & 0xff) << 8) + (spriteDefs[index][headerLength + 5 + (frame * 2)] & 0xff);
    }

    

    
    private static int readFrameSkip() throws Exception {
        imageFormat = imageStream.readUnsignedByte();
        if (imageFormat == 2) {
            imageWidth = imageStream.readUnsignedShort();
            imageHeight = imageStream.readUnsignedShort();
            
            return imageWidth * imageHeight;
        }
        else {
            return imageStream.readUnsignedShort();
        }
    }

    
    private static Image loadFrameImage(boolean reuse) throws Exception {
        if (!reuse) {
            imageFormat = imageStream.readUnsignedByte();
        }
        
        Image image = null;
       
        if (imageFormat == 2) {
            image = loadSprite(reuse);
        }
        if (image == null) {
            image = readRawImage(reuse);
        }
        
        loadProgress[1]++;
        
        return image;
    }

    

    
    private static final Image loadSprite(boolean reuse) throws Exception {
        
        int paletteIndex = ((imageHeaders[nextImage][0] & 0xff) << 8) + (imageHeaders[nextImage][1] & 0xff);
        
        int transform = imageHeaders[nextImage][2] & 0xff;
        
        if (!reuse) {
            imageWidth = imageStream.readUnsignedShort();
            imageHeight = imageStream.readUnsignedShort();
            
            pixelBuffer = new byte[imageWidth * imageHeight];
            pixelsReady = true;
            
            readFully(imageStream, pixelBuffer, 0, imageWidth * imageHeight);
        }
        
        byte[] palette = palettes[paletteIndex];
        
        int pngLength = encodePng(resourceBuffer, pixelBuffer, imageWidth, imageHeight, palette, transform, true);

        return createImageFromBytes(resourceBuffer, pngLength);
    }

    

    
    private static final Image readRawImage(boolean reuse) throws Exception {
        if (!reuse) {
            rawImageLength = imageStream.readUnsignedShort();
            
            readFully(imageStream, resourceBuffer, 0, rawImageLength);
            
            pixelsReady = true;
            pixelBuffer = null;
        }
        
        return createImageFromBytes(resourceBuffer, rawImageLength);
    }

    private static final void drawSprite(Graphics g, int index, byte[] data, int x, int y, int tick) {
        int drawX = x + data[4];
        int drawY = y + data[5];
        int frameWidth = data[6] & 0xff;
        int frameHeight = data[7] & 0xff;
        int anchor = data[2];
        
        int frame = data[8] & 0xff;
        if (frame == 0) {
            drawProceduralImage(g, index, drawX, drawY, frameWidth, tick);
            return;
        }
        
        int delayCode = data[3];
        
        // high bit set means the delay is stored in tens
        int delay = (delayCode & 128) != 0 ? (delayCode & 127) * 10 : delayCode & 127;
        
        frame = delay > 0 ? tick / delay % frame : 0;
        
        int transform = 0;
        if (((data[0] & 255) << 8) + (data[1] & 255) != 7) {
            int entry = 9 + frame * 4;
            transform = data[1 + entry] & -241;
            drawX += data[2 + entry];
            drawY += data[3 + entry];
            frame = data[0 + entry];
        }
        
        if (frameWidth == 0) {
            Image image = getImage(index, frame);
                
            if (transform == 0) {
                g.drawImage(image, drawX, drawY, anchor);
            } else {
                drawImage(g, image, drawX, drawY, transform);
            }
            
            return;
        }
        
        if ((anchor & Graphics.RIGHT) > 0) {
            drawX -= frameWidth;
        } else if ((anchor & Graphics.HCENTER) > 0) {
            drawX -= frameWidth / 2;
        }
        
        if ((anchor & Graphics.BOTTOM) > 0) {
            drawY -= frameHeight;
        } else if ((anchor & Graphics.VCENTER) > 0) {
            drawY -= frameHeight / 2;
        }
        
        if (transform % 2 == 1) {
            int swap = frameWidth;
            frameWidth = frameHeight;
            frameHeight = swap;
        }

        Image image = getImage(index, 0);
        
        if (image == null) {
            drawProceduralImage(g, index, drawX, drawY, frameWidth, tick);
            return;
        }

        drawImageFrame(g, drawX, drawY, frameWidth, frameHeight, image, frame, transform);
    }

    private static final int getSpriteFrameCount(byte[] data, Image image, int frameCount) {
        int headerLength = ((data[0] & 255) << 8) + (data[1] & 255);
        if (headerLength != 7) {
            return (headerLength - 7) / 4;
        }
        int frameWidth = data[6] & 255;
        int frameHeight = data[7] & 255;
        if (frameWidth == 0) {
            return frameCount;
        }
        return (image.getWidth() / frameWidth) * (image.getHeight() / frameHeight);
    }

    
    public static final void initFonts() {
        
        loadFontData();

        
        createFonts();
    }

    
    public static final Font createDefaultFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public static final char textCharAt(Object source, int pos) {
        if (source instanceof String) {
            return ((String)source).charAt(pos);
        }
        return ((char[])source)[pos];
    }

    public static final int drawString(int id, String text, int x, int y, int layout) {
        return drawText(id, graphics, text, x, y, layout);
    }

    
    public static final int drawObjectText(int id, Graphics g, Object text, int textStart, int charsToDraw, int x, int y, int layout) {
        if (getFontType(id) == 1) {
            return drawChars(id, g, text, textStart, charsToDraw, x, y, layout);
        }
        return instance.drawWith(id, g, text, textStart, charsToDraw, x, y, layout);
    }

    public static final int drawText(int id, Graphics g, String text, int x, int y, int layout) {
        return drawObjectText(id, g, text, 0, text.length(), x, y, layout);
    }

    
    public static final int getCharAdvance(int id, char c) {
        if (getFontType(id) == 1) {
            return getGlyphWidth(fontDefs[id], c);
        }
        byte[] fontData = fontDefs[id];
        
        switch (fontData[1]) {
        case 0:
            return getCharAdvance(fontData[2], c);
        case 1:
            return fontData[5];
        default:
            return instance.getCharWidthOf(id, c);
        }
    }

    
    public static final int getCharSpacing(int id, char c) {
        if (getFontType(id) == 1) {
            return getGlyphSpacing(fontDefs[id], c);
        }
        byte[] fontData = fontDefs[id];
        
        switch (fontData[1]) {
        case 0:
            return getCharSpacing(fontData[2], c);
        default:
            return 0;
        }
    }

    public static final int measureText(int id, Object text) {
        if (text instanceof String) {
            return measureChars(id, text, 0, ((String)text).length());
        }
        return measureChars(id, text, 0, ((char[])text).length);
    }

    
    public static final int measureChars(int id, Object text, int start, int count) {
        if (getFontType(id) == 1) {
            return measureCharsRange(id, text, start, count);
        }
        byte[] fontData = fontDefs[id];
        
        switch (fontData[1]) {
        case 0:
            return measureChars(fontData[2], text, start, count);
        case 1:
            return getLineOffset(id, count);
        default:
            return instance.measureWith(id, text, start, count);
        }
    }

   
    public static final int getFontAscent(int id) {
        if (getFontType(id) == 1) {
            return getFontBaseline(id);
        }
        byte[] fontData = fontDefs[id];
        
        switch (fontData[1]) {
        case 0:
            return getFontAscent(fontData[2]);
        default:
            return fontData[4];
        }
    }

    
    public static final int getFontDescent(int id) {
        if (getFontType(id) == 1) {
            return getFontHeight(id);
        }
        byte[] fontData = fontDefs[id];
        
        switch (fontData[1]) {
        case 0:
            return getFontDescent(fontData[2]);
        default:
            return fontData[3];
        }
    }

    public static final boolean containsUnsupported(String str, int id) {
        for (int i = 0, length = str.length(); i < length; i++) {
            if (getCharGlyph(id, str.charAt(i)) == -2) {
                return true;
            }
        }
        return false;
    }

    private static final int drawChars(int id, Graphics g, Object text, int textStart, int charsToDraw, int x, int y, int layout) {
        if (charsToDraw == 0) return 0;
        
        byte[] font = fontDefs[id];
        
        boolean useString = text instanceof String;
        
        int drawY = y + font[3];
        
        int glyphImage = font[7];
        
        int colorImage = font[9];
        
        boolean hasColorLayer = font[8] != 0;
        
        int fontHeight = getFontHeight(id);
        
        int boxWidth = getImageWidth(glyphImage);
        
        int colorOffsetY = font[6];
        
        if ((layout & Graphics.RIGHT) > 0) {
            
            x -= measureCharsRange(id, text, textStart, charsToDraw);
        }
        else if ((layout & Graphics.HCENTER) > 0) {
            
            x -= measureCharsRange(id, text, textStart, charsToDraw) / 2;
        }
        
        if ((layout & Graphics.BOTTOM) > 0) {
            drawY -= fontHeight;
        }
        else if ((layout & Graphics.VCENTER) > 0) {
            drawY -= fontHeight / 2;
        }
        else if ((layout & Graphics.BASELINE) > 0) {
            drawY -= fontHeight - font[4];
        }
        
        int spacing = 0;
        int startX = x;
        
        for (int j = textStart; j < textStart + charsToDraw; j++) {
           
            int charX = x + spacing;
            
            char ch = useString ? ((String)text).charAt(j) : ((char[])text)[j];
            
            int frame = getCharGlyph(id, ch);
            
            spacing = getGlyphSpacing(font, ch);
            
            // -2 marks a glyph missing from the font, drawn as a red box
            if (frame == -2) {
                g.setColor(0xff0000);
                g.fillRect(charX, drawY, boxWidth, fontHeight);
            }
            else if (frame != -1) {
                drawImageIndex(g, glyphImage, charX, drawY, frame);

                if (hasColorLayer) {
                    
                    frame = getCharColor(id, ch);
                    
                    if (frame != -1) {
                        drawImageIndex(g, colorImage, charX, drawY + colorOffsetY, frame);
                    }
                }
            }
            
            x = charX + getGlyphWidth(font, ch);
        }

        return charsToDraw == 0 ? 0 : x - startX;
    }

    private static final int getCharGlyph(int id, char character) {
        if (character < 0x21 || character > 0xff) {
            return -1;
        }
        return fontDefs[id][11 + (character - 0x21)];
    }

    private static final int getCharColor(int id, char character) {
        if (character < 0x21 || character > 0xff) {
            return -1;
        }
        return fontDefs[id][234 + (character - 0x21)];
    }

    private static final int getGlyphWidth(byte[] data, char ch) {
        if (ch < 0x21 || ch > 0xff) {
            return 0;
        }
        if (data[10] != 0) {
            return data[457 + (ch - 0x21)] - data[1] + getImageWidth(data[7]);
        }
        return getImageWidth(data[7]);
    }

    private static final int getGlyphSpacing(byte[] data, char ch) {
        if (ch < 0x21 || ch > 0xff) {
            return data[2] < 0 ? getImageWidth(data[7]) : data[2];
        }
        return data[1] - getImageWidth(data[7]);
    }

    private static final int measureCharsRange(int id, Object text, int textStart, int charsToDraw) {
        byte[] font = fontDefs[id];
        
        if (charsToDraw == 0) return 0;
        
        int width = 0;
        String str = null;
        char[] chars = null;
        
        if (text instanceof String) {
            str = (String)text;
        }
        else {
            chars = (char[])text;
        }
        
        for (int i = charsToDraw - 1; i >= 0; i--) {
            char ch = str != null ? str.charAt(textStart + i) : chars[textStart + i];
            
            width += getGlyphWidth(font, ch);
            
            if (i < charsToDraw - 1) {
                width += getGlyphSpacing(font, ch);
            }
        }
        return width;
    }

    private static final int getFontHeight(int id) {
        byte[] font = fontDefs[id];
        
        return font[3] + font[4] +
                getImageHeight(font[7]);
    }

    
    private static final int getFontBaseline(int id) {
        byte[] font = fontDefs[id];
        
        return font[3] + fontDefs[id][5] +
                getImageHeight(font[7]);
    }

    private static final int getLineOffset(int id, int lines) {
        byte[] font = fontDefs[id];
        
        if (lines == 0) return 0;
        
        return font[5] + ((lines - 1) * font[6]);
    }

    
    public static final int getFontType(int id) {
        return fontDefs[id][0];
    }

    private static final Font createFont(int flags) {
        // flags hold face, style and size bits in one value
        return Font.getFont(flags & 0x60, flags & 7, flags & 0x18);
    }

    
    private static final void loadFontData() {
        readResource("/fonts");

        int pos = 3;

        int fontCount = Main.resourceBuffer[pos++];

        for (int i = 0; i < fontCount; i++) {
            int len = ((Main.resourceBuffer[pos++] & 0xff) << 8) | (Main.resourceBuffer[pos++] & 0xff);
            
            fontDefs[i] = new byte[len];
            
            System.arraycopy(Main.resourceBuffer, pos, fontDefs[i], 0, len);

            pos += len;
        }
    }

    
    private static final void createFonts() {
        for (int i = 0; i < 3; i++) {
            if (getFontType(i) == 0) {
                fonts[i] = createFont(fontDefs[i][1]);
            }
        }
    }

    public final int drawWith(int id, Graphics g, Object text, int start, int count, int x, int y, int anchor) {
        switch (id) {
        case 2:
            return drawText(g, text, start, count, x, y, anchor);
        default:
            return 0;
        }
    }

    public final int getCharWidthOf(int id, char c) {
        switch (id) {
        case 2:
            return charWidth(c);
        default:
            return 0;
        }
    }

    
    public final int measureWith(int id, Object text, int start, int count) {
        switch (id) {
        case 2:
            return stringWidth(text, start, count);
        default:
            return 0;
        }
    }

    public static final int getDirectionMask() {
        if (isPressed(Canvas.UP)) {
            return 1;
        }
        else if (isPressed(Canvas.DOWN)) {
            return 4;
        }
        else if (isPressed(Canvas.LEFT)) {
            return 8;
        }
        else if (isPressed(Canvas.RIGHT)) {
            return 2;
        }
        return 0;
    }

    public static final boolean isHeld(int key) {
        if (key >= 0) {
            if ((Main.heldKeys & (1L << key)) > 0L) return true;
        }
        else if ((Main.heldKeysNeg & (1L << -key)) > 0L) {
            return true;
        }
        return false;
    }

    public static final boolean isPressed(int key) {
        if ((Main.pressedActions & (1L << key)) > 0L) {
            return true;
        }
        return false;
    }

    public static final void clearPressed(int key) {
        
        Main.pressedActions &= ~(1L << key);
    }

    public static final void clearAllPressed() {
        Main.pressedActions = 0L;
    }

    public static final void clearHeld() {
        Main.heldKeys = 0L;
        Main.heldKeysNeg = 0L;
    }

    public static final int getPressTime() {
        return keyPressTime;
    }

    public static final int getReleaseTime() {
        return keyReleaseTime;
    }

    public static final long adjustedTime(long since, int window) {
        int now = clockTime();
        
        int pressTime = getPressTime();
        
        int releaseTime = getReleaseTime();
        
        if (since == pressTime && (pressTime < releaseTime || now - pressTime < window)) {
            return -pressTime;
        }

        return pressTime;
    }

    public static final void clearPendingKeys() {
        Main.pressedActions &= ~Main.releasedActions;
        Main.releasedActions = 0L;

        Main.heldKeys &= ~Main.releasedKeys;
        Main.releasedKeys = 0L;

        Main.heldKeysNeg &= ~Main.releasedKeysNeg;
        Main.releasedKeysNeg = 0L;
    }

    public static void pressKey(int key) {
        synchronized (lock) {
            pressEventCount = eventCounter;
            if (key == 0) {
                return;
            }
            Main main = Main.instance;
            keyPressTime = clockTime();
            if (key >= 0 && key <= 63) {
                heldKeys |= 1L << key;
                releasedKeys &= ~(1L << key);
            } else if (key < 0 && key >= -63) {
                heldKeysNeg |= 1L << -key;
                releasedKeysNeg &= ~(1L << -key);
            }
            if (handleGlobalKey(key)) {
                return;
            }
            if (!main.loaded && main.handleMenuKey(key)) {
                return;
            }
            int action = toGameAction(key);
            if (action != 0) {
                pressedActions |= 1L << action;
                releasedActions &= ~(1L << action);
            }
            handleDigitKey(key);
            if (moveSelection()) {
                return;
            }
            if (action != 0 && handleAction(action)) {
                return;
            }
            runCommand(25);
            return;
        }
    }

    public static void releaseKey(int key) {
        synchronized (lock) {
            if (key == 0) {
                return;
            }
            keyReleaseTime = clockTime();
            // a key released in the same tick it was pressed stays set until the pending keys are cleared
            if (eventCounter > pressEventCount) {
                if (key >= 0 && key <= 63) {
                    heldKeys &= ~(1L << key);
                } else if (key < 0 && key >= -63) {
                    heldKeysNeg &= ~(1L << -key);
                }
            } else if (key >= 0 && key <= 63) {
                releasedKeys |= 1L << key;
            } else if (key < 0 && key >= -63) {
                releasedKeysNeg |= 1L << -key;
            }
            int action = toGameAction(key);
            if (action != 0) {
                if (eventCounter > pressEventCount) {
                    pressedActions &= ~(1L << action);
                } else {
                    releasedActions |= 1L << action;
                }
            }
            return;
        }
    }

    /**
     * Moves {@code index} one step up or down according to the pressed direction.
     *
     * @param index current index
     * @param count number of entries
     * @param wrap  whether to wrap around at either end instead of stopping there
     * @return the new index
     */
    public static final int stepIndex(int index, int count, boolean wrap) {
        switch (getDirectionMask()) {
        case 1:
            if (--index < 0) index = wrap ? count - 1 : 0;
            clearAllPressed();
            break;
        case 4:
            ++index;
            if (index > count - 1) index = wrap ? 0 : count - 1;
            clearAllPressed();
            break;
        default:
            break;
        }
        return index;
    }

    /**
     * Moves the current selection up or down based on the pressed direction.
     * Delegates the wrapping to {@link #stepIndex}; if the index actually
     * changed, writes the new index back via {@link #setValueAtState}.
     *
     * @return true if the selection was moved
     */
    private static final boolean moveSelection() {
        if (itemCount() == 0) {
            return false;
        }
        int current = currentSelection();
        int next = stepIndex(currentSelection(), itemCount(), true);
        if (next != current) {
            setSelection(next);
            return true;
        }
        return false;
    }

    /**
     * Maps a raw key code to a game action; key 0 maps to 8 and the soft keys
     * -202 and -203 map to 0.
     *
     * @param key raw MIDP key code
     * @return game action
     */
    public static final int toGameAction(int key) {
        if (key == 0) return Canvas.FIRE;
        if (key == -202) return 0;
        if (key == -203) return 0;
        return ((Canvas) canvas).getGameAction(key);
    }

    /**
     * Builds a numeric code from digit keys: '*' resets it, '#' submits it
     * and digits 0-9 are appended.
     *
     * @param key the raw key code
     */
    private static final void handleDigitKey(int key) {
        int newCode;
        if (key == Canvas.KEY_STAR) {
            newCode = 0;
        } else if (key == Canvas.KEY_POUND) {
            BoardLogic.handleDebugCode(inputCode);
            if (inputCode == 1927 && instance.loaded) {
                checkResources();
            }
            newCode = -1;
        } else {
            if (key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9) return;
            newCode = (inputCode << 4) | (key - Canvas.KEY_NUM0);
        }
        inputCode = newCode;
    }

    /**
     * Writes a 32-bit integer {@code value} into {@code buf} at {@code offset}
     * in little-endian byte order (least-significant byte first).
     *
     * @param buf    destination buffer
     * @param offset byte offset within {@code buf} to start writing
     * @param value  32-bit integer to encode
     * @return the new offset after the 4 written bytes
     */
    public static final int writeIntLE(byte[] buf, int offset, int value) {
        buf[offset++] = (byte) (value & 0xFF);
        buf[offset++] = (byte) ((value >> 8)  & 0xFF);
        buf[offset++] = (byte) ((value >> 16) & 0xFF);
        buf[offset++] = (byte) ((value >> 24) & 0xFF);
        return offset;
    }

    /**
     * Returns the number of rows in the specified table.
     *
     * @param plane index into tables
     * @return row count
     */
    public static final int rowCount(int plane) {
        return tables[plane].length / tableColumns[plane];
    }

    /**
     * Parses the tables in {@code resourceBuffer} into {@code tables[]} and
     * {@code tableColumns[]}. Each table lists the byte width of each column and
     * its row count; every value is big-endian with a signed first byte.
     */
    public static final void loadTables() {
        readResource("/tables");
        int pos = 3;
        int count = resourceBuffer[pos++];
        tables = new int[count][];
        tableColumns = new int[count];
        for (int plane = 0; plane < count; ++plane) {
            int colCount = resourceBuffer[pos++];
            byte[] colWidths = new byte[colCount];
            for (int b = 0; b < colCount; ++b) colWidths[b] = resourceBuffer[pos++];
            int rowCount = ((resourceBuffer[pos++] & 0xFF) << 8) | (resourceBuffer[pos++] & 0xFF);
            int[] out = new int[rowCount * colCount];
            int outPos = 0;
            for (int row = 0; row < rowCount; ++row) {
                for (int col = 0; col < colCount; ++col) {
                    int cell = 0;
                    for (int b = 0; b < colWidths[col]; ++b) {
                        int part = resourceBuffer[pos++];
                        if (b > 0) part &= 0xFF;
                        cell = (cell << 8) | part;
                    }
                    out[outPos++] = cell;
                }
            }
            tables[plane] = out;
            tableColumns[plane] = colCount;
        }
    }

    /** Fixed-point (20.12) multiplication. */
    public static final int mulFixed(int a, int b) {
        return (int) (((long) a * b) >> 12);
    }

    /**
     * Fixed-point (20.12) division.
     * @param a      value
     * @param b      divisor
     * @return fixed-point quotient a/b
     */
    public static final int divFixed(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    /**
     * Binary search over {@code thresholdLevels} for an entry within 572 of
     * {@code stateVal << 4}.
     *
     * @param stateVal value to look up
     * @return index of the matching entry, or where the search stopped
     */
    public static final int findKeyIndex(int stateVal) {
        if (thresholdLevels == null) thresholdLevels = new int[]{};
        int target = stateVal << 4;
        int lo  = 0;
        int hi  = thresholdLevels.length - 1;
        int idx = (0 + hi) / 2;
        int dist;
        int level;
        while ((dist = (level = thresholdLevels[idx]) - target) >= 572 || dist <= -572) {
            if (level > target) hi = idx - 1;
            else              lo = idx + 1;
            idx = (lo + hi) / 2;
            if (lo >= hi) break;
        }
        return idx;
    }

    /**
     * Loads an immutable Image from a resource path.
     * Returns null on any error instead of throwing.
     *
     * @param filename resource path
     * @return loaded Image, or null on failure
     */
    public static Image loadImage(String filename) {
        try {
            return Image.createImage(filename);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Decodes image bytes from a byte array.
     *
     * @param data raw image data
     * @param len  number of bytes to use from {@code data}
     * @return decoded Image
     */
    public static final Image createImageFromBytes(byte[] data, int len) {
        return Image.createImage(data, 0, len);
    }

    /**
     * Draws a full image with its top-left corner at ({@code x}, {@code y})
     * applying the given transformation.
     *
     * @param graphics graphics context
     * @param img      source image
     * @param x        anchor x
     * @param y        anchor y
     * @param type     transformation constant (Sprite.TRANS_NONE, etc.)
     */
    public static final void drawImage(Graphics graphics, Image img,
                                        int x, int y, int type) {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                type, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a single cell from a sprite sheet at ({@code x}, {@code y}).
     * Column and row are derived from {@code frame} and the sheet width:
     *   col = frame % cols
     *   row = frame / cols
     *
     * @param graphics graphics context
     * @param x        anchor x
     * @param y        anchor y
     * @param cellW    cell width in pixels
     * @param cellH    cell height in pixels
     * @param img      sprite sheet
     * @param frame    zero-based cell index
     * @param type     transformation constant
     */
    public static final void drawImageFrame(Graphics graphics, int x, int y,
                                             int cellW, int cellH,
                                             Image img, int frame, int type) {
        int cols = img.getWidth() / cellW;
        graphics.drawRegion(img, (frame % cols) * cellW, (frame / cols) * cellH,
                cellW, cellH, type, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Runs frames until {@code isStale(1)}. After each frame it yields for
     * the rest of {@code frameRate} milliseconds, but at least 10 ms.
     */
    public static void runLoop() {
        try {
            while (!isStale(1)) {
                long frameStart = System.currentTimeMillis();
                countFrame();
                long frameEnd = System.currentTimeMillis();
                int frameTime = (int) (frameEnd - frameStart);
                canvas.renderFrame();
                int minWait = max(10, frameRate - frameTime);
                do {
                    Thread.yield();
                } while (System.currentTimeMillis() - frameEnd < minWait);
            }
        } catch (Exception ignored) {
        }
    }

    public static void startGameLoop() {
        startThread(1);
    }

    public static void stopGameLoop() {
        clearThread(1);
    }

    public static void pressSelect() {
        clearThread(1);
    }

    /**
     * Paints the game screen onto {@code g}, updating the state first
     * unless {@link #isRunning()} holds.
     */
    public static void paintFrame(Graphics g, int cw, int ch) {
        if (!isPaused()) {
            flushScheduler();
            updateLogic();
            clearPendingKeys();
        }
        setClipRect(g, 0, 0, cw, ch);
        paint(g);
    }

    public static boolean handleGlobalKey(int key) {
        Main game = instance;
        if (isPaused()) {
            if (key == -202) {
                resumeGame();
            }
            return true;
        }
        if (game.languageMenuShown) {
            if (key == -202) {
                game.finishSelection();
                return true;
            }
            return false;
        }
        if (key == -202) {
            if (trySoftKey(0))
                { return true; }
            trySoftKey(5);
        } else if (key == -203) {
            if (trySoftKey(1))
                { return true; }
            trySoftKey(3);
        } else if (key == 0) {
            trySoftKey(3);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Paints the language menu.
     *
     * @param g      graphics context
     * @param backW  canvas width
     * @param backH  canvas height
     */
    public final void paintMenu(Graphics g, int backW, int backH) {
        drawLanguageMenu(g, backW, backH);
    }

    /**
     * Determines the language; if none is preset, shows the menu and blocks
     * until {@link #finishSelection()} stores a choice.
     */
    public final void waitForResult() {
        countItems();
        languageCode = readResult();
        if (languageCode == null) {
            languageMenuShown = true;
            canvas.renderFrame();
            synchronized (languageLock) {
                do {
                    try {
                        languageLock.wait();
                    } catch (Exception ignored) {
                    }
                } while (languageCode == null);
            }
            languageMenuShown = false;
        }
    }

    /** Draws the language menu while it is shown. */
    public final void drawLanguageMenu(Graphics g, int cw, int ch) {
        // clip + background
        setClipRect(g, 0, 0, cw, ch);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, cw, ch);
        if (!languageMenuShown) return;
        Font font = createDefaultFont();
        g.setFont(font);
        int rowH    = font.getHeight() + 2;
        int usableH = ch - rowH;
        int rowStep  = min(rowH, usableH / (languageCount == 0 ? 1 : languageCount));
        int y       = usableH / 2 - languageCount * rowStep / 2;
        int idx     = 0;
        int start     = 0;
        while (idx < languageCount) {
            int next;
            if (languageIndex == idx) {
                g.setColor(0x444444);
                g.fillRect(0, y, cw, rowStep);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x444444);
            }
            next = "English,Deutsch,Español,Français,Italiano,Dansk".indexOf(',', start);
            if (next == -1) next = "English,Deutsch,Español,Français,Italiano,Dansk".length();
            g.drawSubstring("English,Deutsch,Español,Français,Italiano,Dansk",
                    start, next - start, cw / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
            y   += rowStep;
            start  = next + 1;
            ++idx;
        }
        String selectLabels = "Select,Wählen,Selecc.,Sélect.,Selez.,Vælg";
        g.setColor(0x444444);
        g.drawString(splitField(selectLabels, languageIndex, ','), 2, 204, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Key handler while the language menu is visible.
     * DOWN and UP move the highlight; FIRE or RIGHT confirms the selection.
     */
    public final boolean handleMenuKey(int key) {
        int action;
        if ((action = toGameAction(key)) == Canvas.DOWN) {
            nextItem();
        } else if (action == Canvas.UP) {
            previousItem();
        } else {
            if (action != Canvas.FIRE && action != Canvas.RIGHT) return false;
            finishSelection();
        }
        return true;
    }

    /**
     * Stores the highlighted entry in {@code languageCode} and wakes the thread
     * waiting in {@link #waitForResult()}.
     */
    public final void finishSelection() {
        languageCode = splitField("en", languageIndex, ',');
        synchronized (languageLock) {
            languageLock.notifyAll();
        }
    }

    private static String readResult() {
        return null;
    }

    /** Counts the comma-separated menu entries. */
    private void countItems() {
        languageCount = 1;
        String current  = "en";
        int separator = 44;
        int idx = 0;
        int next;
        while ((next = current.indexOf(separator, idx)) != -1) {
            ++languageCount;
            current = "en";
            separator = 44;
            idx  = next + 1;
        }
    }

    /** Moves the highlight to the next entry, wrapping around. */
    private final void nextItem() {
        if (++languageIndex >= languageCount) languageIndex = 0;
        canvas.renderFrame();
    }

    /** Moves the highlight to the previous entry, wrapping around. */
    private final void previousItem() {
        if (--languageIndex < 0) languageIndex = languageCount - 1;
        canvas.renderFrame();
    }

    public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static final void clipRect(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    /**
     * Draws a line from ({@code x1}, {@code y1}) to ({@code x2}, {@code y2})
     * in the current draw colour.
     */
    public static final void drawFrame(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Returns the scroller named in column 8 of the current row of table 0
     * if column 4 of that row is 1.
     *
     * @return the current row's scroller, or null
     */
    public static final TextScroller loadCurrentAction() {
        if (tables[0][tableColumns[0] * currentScreen() + 4] != 1) {
            return null;
        }
        return overlayScrollAll[tables[0][tableColumns[0] * currentScreen() + 8]];
    }

    public static final TextScroller createCurrentAction() {
        TextScroller scroller = loadCurrentAction();
        scroller.setText(getCurrentRowText());
        return scroller;
    }

    /**
     * Initialises a scroller and registers it in the slot {@code offset}.
     *
     * @param o      the scroller to register
     * @param offset slot index (0–3)
     */
    public static final void setObject(TextScroller o, int slot,
                                        long packedPosition, int fontSize, int fontFace, int layer) {
        initObject(o, packedPosition, fontSize, fontFace, layer);
        overlayScrollAll[slot] = o;
    }

    private static final void initObject(TextScroller o, long packedPosition, int fontSize,
                                          int fontFace, int layer) {
        o.init(packedPosition, fontSize, fontFace, layer);
    }

    /**
     * Returns the text for the current row: the status text when column 9 of
     * the row is 0, else the string it names.
     */
    private static final String getCurrentRowText() {
        int textId = tables[0][tableColumns[0] * currentScreen() + 9];
        if (textId == 0) {
            return instance.screenText();
        }
        return getString(50 + textId - 1);
    }

    /**
     * Measures how many characters starting at position {@code offset} in the string
     * {@code value} fit within {@code maxWidth}, breaking after blanks or '-'
     * where possible and always at '|'.
     */
    public static final int measureLine(int font, int maxWidth, String value, int offset) {
        int len = value.length();
        if (len < 1 || offset >= len) return 0;
        int breakPos    = -1;
        int forcedBreak = 0;
        int i           = offset;
        int width       = 0;
        int advance     = 0;
        while (forcedBreak == 0 && width < maxWidth && i < len) {
            width += advance;
            char c = value.charAt(i);
            advance = getCharSpacing(font, c);
            if (c == '{') {
                ++i;
                while (c != '}' && i < len) {
                    c = value.charAt(i);
                    if (c == 't') width = (width / 17 + 1) * 17;
                    ++i;
                }
                if (i < len) {
                    width  += advance;
                    c       = value.charAt(i);
                    advance = getCharSpacing(font, c);
                    width  += getCharAdvance(font, c);
                }
            } else {
                width += getCharAdvance(font, c);
            }
            if (c != ' ' && c != '\t') {
                if (c == '-' && width < maxWidth) {
                    breakPos = i;
                    ++i;
                    continue;
                }
                if (c == '|') {
                    forcedBreak = 1;
                    ++i;
                    continue;
                }
                if (width < maxWidth) ++i;
                continue;
            }
            if (i < len - 1) {
                char next = value.charAt(i + 1);
                if (next >= '0' && next <= '9') {
                    char prev;
                    if (i > 0 && ((prev = value.charAt(i - 1)) < '0' || prev > '9')) {
                        breakPos = i;
                    }
                } else if (next != ':' && next != '?' && next != '!') {
                    breakPos = i;
                }
            } else {
                breakPos = i;
            }
            ++i;
        }
        if (forcedBreak == 0 && i < len) {
            char c = value.charAt(i);
            if (c == ' ' || c == '\t') {
                while ((c == ' ' || c == '\t') && ++i < len) {
                    c = value.charAt(i);
                }
                return i - offset;
            }
            if (breakPos > -1) { i = breakPos + 1; }
        }
        return i - offset;
    }

    /**
     * Draws {@code lineCount} lines of text starting at {@code from}; {@code lineLengths}
     * holds the character count of each line from index {@code firstLine}.
     * Each line moves {@code y} down by the line height.
     */
    public static final void drawTextLines(Graphics graphics, int x, int y,
                                            String text, int from, short[] lineLengths,
                                            int firstLine, int lineCount, int highlightFont,
                                            int textFont, int alignment) {
        int i = from, font = -1;
        short lineLength;
        for (int j = 0; j < lineCount; ++j) {
            lineLength = lineLengths[firstLine + j];
            font = chooseLineFont(font, text, i, highlightFont, textFont);
            drawTextLine(graphics, font, text, i, lineLength, x, y, alignment, false, rectWidth(getClip()));
            y += 0 + getFontDescent(font);
            i     += lineLength;
        }
    }

    /**
     * Decides the font for the line starting at {@code offset}:
     *   - a paragraph starting with "{h}" gets {@code highlightFont}
     *   - other paragraphs (after '|') get {@code textFont}
     *   - a line continuing a paragraph keeps {@code currentFont}.
     */
    public static final int chooseLineFont(int currentFont,
                                             String value, int offset,
                                             int highlightFont, int textFont) {
        if (currentFont < 0) {
            if (value.length() - offset > 2) {
                char next  = value.charAt(offset + 1);
                char next2 = value.charAt(offset + 2);
                for (int pos = offset; pos >= 0; pos--) {
                    char c = value.charAt(pos);
                    if (c == '{' && next == 'h' && next2 == '}') {
                        return highlightFont;
                    }
                    if (c == '|') {
                        return textFont;
                    }
                    next2 = next;
                    next  = c;
                }
            }
            return textFont;
        }
        if (offset > 0 && value.charAt(offset - 1) != '|') return currentFont;
        if (value.length() - offset > 2 &&
                value.charAt(offset) == '{' &&
                value.charAt(offset + 1) == 'h' &&
                value.charAt(offset + 2) == '}') {
            return highlightFont;
        }
        return textFont;
    }

    /**
     * Draws one line of text without its trailing blanks and '|'.
     * Markup in braces splits the line into runs drawn by
     * {@link #drawObjectText}; markup ending in 't' moves x to the next
     * multiple of 17. Text after an end marker is drawn by a further call.
     */
    private static final void drawTextLine(Graphics graphics, int font,
                                            String text, int offset, int length,
                                            int x, int y,
                                            int anchor, boolean highlighted,
                                            int clipWidth) {
        while (length > 0) {
            char lastChar = text.charAt(offset + length - 1);
            if (lastChar != ' ' && lastChar != '\t' && lastChar != '|') break;
            --length;
        }
        int lineEnd = length + offset;
        int alignMark = text.indexOf("{c}", offset);
        if (alignMark >= offset && alignMark < lineEnd) {
            anchor = (anchor | Graphics.HCENTER) & ~Graphics.RIGHT;
        } else {
            alignMark = text.indexOf("{l}", offset);
            if (alignMark >= offset && alignMark < lineEnd) {
                anchor = (anchor & ~Graphics.HCENTER) & ~Graphics.RIGHT;
            }
        }
        int endMark = text.indexOf("{r}", offset);
        if (endMark >= offset && endMark < lineEnd) {
            lineEnd = endMark + "{r}".length();
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x += clipWidth / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += clipWidth;
        }
        int pos;
        int start = offset;
        while ((pos = text.indexOf(123, start)) >= 0 && pos < lineEnd) {
            x += drawObjectText(font, graphics, text, start, pos - start, x, y, anchor);
            start = text.indexOf(125, start);
            if (start < 0 || start >= lineEnd) {
                start = lineEnd;
                break;
            }
            if (text.charAt(start - 1) == 't')
                x = ((x / 17) + 1) * 17;
            ++start;
        }
        drawObjectText(font, graphics, text, start, lineEnd - start, x, y, anchor);
        if (lineEnd < offset + length) {
            drawTextLine(graphics, font, text, lineEnd, length + offset - lineEnd, 0, y, Graphics.TOP | Graphics.RIGHT, highlighted, clipWidth);
        }
    }

    public static TextScroller createDefaultObject() {
        return new InputController();
    }

    public static TextScroller createAltObject() {
        return new StepController();
    }

    /**
     * Writes a PNG image into {@code out}: signature, IHDR, a chunk carrying
     * {@code palette}, an optional extra chunk, IDAT and IEND.
     *
     * @return number of bytes written
     */
    public static final int encodePng(byte[] out,
                                       byte[] pixels,
                                       int width, int height,
                                       byte[] palette,
                                       int compressionLevel,
                                       boolean extraChunk) {
        int pos = putBytes(out, 0, strPng, 0, strPng.length);
        // --- IHDR -------------------------------------------------------
        putInt(strIhdr, 4, width);
        putInt(strIhdr, 8, height);
        pos = writeChunk(out, pos, strIhdr);
        int paletteIndex = 0;
        while (paletteIndex < palette.length) {
            paletteChunk[4 + paletteIndex] = palette[paletteIndex];
            ++paletteIndex;
        }
        pos = writeChunkWithLength(out, pos, paletteChunk, palette.length);
        if (extraChunk) pos = writeChunk(out, pos, strExtra);
        // --- IDAT -------------------------------------------------------
        pos = writeIdatChunk(out, pos, pixels, width, height, compressionLevel);
        // --- IEND -------------------------------------------------------
        return writeChunk(out, pos, strIend);
    }

    private static int writeChunk(byte[] out, int pos, byte[] data) {
        return writeChunkWithLength(out, pos, data, data.length - 4);
    }

    private static int writeChunkWithLength(byte[] out, int pos, byte[] data, int dataLen) {
        int total = dataLen + 4;
        pos = putInt(out, pos, dataLen);
        pos = putBytes(out, pos, data, 0, total);
        return writeChunkData(out, pos, data, 0, total);
    }

    private static int writeIdatChunk(byte[] out, int pos, byte[] pixelsIn,
                                       int width, int height, int compressionLevel) {
        byte[] rawIdat = transform(pixelsIn, width, height, compressionLevel);
        int rows = rawIdat.length / width;
        int total = rawIdat.length + rows;
        pos = putInt(out, pos, strIdat.length + total - 4 + 4);
        int start = pos;
        strIdat[7] = (byte) (total & 0xFF);
        strIdat[8] = (byte) ((total >>> 8) & 0xFF);
        strIdat[9] = (byte) (strIdat[7] ^ 0xFF);
        strIdat[10] = (byte) (strIdat[8] ^ 0xFF);
        pos = putBytes(out, pos, strIdat, 0, strIdat.length);
        int adlerStart = pos;

        int scanIndex = 0;
        int outPos = pos;
        while (scanIndex < rows) {
            out[outPos] = 0;   // filter byte
            ++outPos;
            System.arraycopy(rawIdat, scanIndex * width, out, outPos, width);
            outPos += width;
            ++scanIndex;
        }
        pos = putInt(out, outPos, (int) adler32(out, adlerStart, outPos - adlerStart));
        return writeChunkData(out, pos, out, start, pos - start);
    }

    private static int writeChunkData(byte[] out, int pos, byte[] data, int offset, int length) {
        return putInt(out, pos, (int) crc32(data, offset, length));
    }

    private static int putBytes(byte[] dst, int dstOffset, byte[] src, int srcOffset, int length) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
        return dstOffset + length;
    }

    private static int putInt(byte[] buf, int offset, int value) {
        buf[offset++] = (byte) (0xff & value >>> 24);
        buf[offset++] = (byte) (0xff & value >>> 16);
        buf[offset++] = (byte) (0xff & value >>> 8);
        buf[offset++] = (byte) (0xff & value);
        return offset;
    }

    // The low two bits choose the rotation, bit 8 flips vertically, bit 4 flips horizontally
    private static byte[] transform(byte[] pixels, int width, int height, int flags) {
        if (flags == 0) {
            return pixels;
        }
        byte[] result;
        switch (flags & 3) {
            case 1:
                result = rotate90(pixels, width, height);
                break;
            case 2:
                result = rotate180(pixels, width, height);
                break;
            case 3:
                result = rotate270(pixels, width, height);
                break;
            default:
                result = new byte[width * height];
                System.arraycopy(pixels, 0, result, 0, width * height);
                break;
        }
        if ((flags & 8) != 0) {
            mirrorVertical(result, width, height);
        }
        if ((flags & 4) != 0) {
            mirrorHorizontal(result, width, height);
        }
        return result;
    }

    private static byte[] rotate90(byte[] pixels, int width, int height) {
        byte[] result = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                result[(height - x - 1) * width + y] = pixels[y * width + x];
            }
        }
        return result;
    }

    private static byte[] rotate180(byte[] pixels, int width, int height) {
        byte[] result = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                result[(height - y - 1) * width + (width - x - 1)] = pixels[y * width + x];
            }
        }
        return result;
    }

    private static byte[] rotate270(byte[] pixels, int width, int height) {
        byte[] result = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                result[x * width + (width - y - 1)] = pixels[y * width + x];
            }
        }
        return result;
    }

    private static void mirrorHorizontal(byte[] pixels, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width / 2; x++) {
                int left = y * width + x;
                int right = y * width + width - x - 1;
                byte tmp = pixels[left];
                pixels[left] = pixels[right];
                pixels[right] = tmp;
            }
        }
    }

    private static void mirrorVertical(byte[] pixels, int width, int height) {
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height / 2; y++) {
                int top = y * width + x;
                int bottom = (height - y - 1) * width + x;
                byte tmp = pixels[top];
                pixels[top] = pixels[bottom];
                pixels[bottom] = tmp;
            }
        }
    }

    public static long crc32(byte[] data, int offset, int length) {
        return updateCrc(4294967295L, data, offset, length) ^ 0xffffffffL;
    }

    public static long adler32(byte[] data, int offset, int length) {
        adler = 1;
        updateAdler(data, offset, length);
        return adler & ~0L;
    }

    private static void buildCrcTable() {
        crcTable = new long[256];
        for (int n = 0; n < 256; n++) {
            long value = n;
            for (int bit = 0; bit < 8; bit++) {
                value = (value & 1L) != 0L ? 0xedb88320L ^ value >> 1 : value >> 1;
            }
            crcTable[n] = value;
        }
    }

    private static long updateCrc(long crc, byte[] data, int offset, int length) {
        long value = crc;
        if (crcTable == null) {
            buildCrcTable();
        }
        for (int n = 0; n < length; n++) {
            value = crcTable[(int) ((value ^ data[offset + n]) & 0xffL)] ^ value >> 8;
        }
        return value;
    }

    private static void updateAdler(byte[] data, int offset, int length) {
        int low = adler & 0xffff;
        int high = adler >> 16 & 0xffff;
        int sum;
        while (true) {
            sum = high;
            if (length <= 0) {
                break;
            }
            int chunk = length < 5552 ? length : 5552;
            length -= chunk;
            while (true) {
                int left = chunk;
                chunk = left - 1;
                if (left <= 0) {
                    break;
                }
                low += data[offset++] & 0xff;
                sum += low;
            }
            low %= 65521;
            high = sum % 65521;
        }
        adler = sum << 16 | low;
    }

    public static void initAssets() {
        setObject(instance.getMainPlayer(), 0, 3659501124583525L, 1, 1, 12);
        setObject(instance.getOpponentPlayer(), 1, 5066596834803762L, 1, 1, 12);
        setObject(instance.getMainPlayerCopy(), 2, 3096478156980337L, 1, 1, 12);
        setObject(instance.getOpponentPlayerCopy(), 3, 3096366487830672L, 1, 2, 12);
    }

    public final String screenText() {
        switch (currentScreen()) {
            case 9:
                return getSubtitleText();
            case 10:
                return getNameText();
            case 12:
                return getHelpText();
            case 14:
                return getSpecialSelectionText();
            case 18:
                return getFooterText();
            case 28:
                return getCurrentMessage();
            case 38:
                return getRegisteredText();
            case 39:
                return getErrorText();
            case 47:
                return getCreditsText();
            case 51:
                return getTitleText();
            default:
                return null;
        }
    }

    public static final int currentSelection() {
        switch (currentScreen()) {
            case 11:
                return specialSelection;
            default:
                return storedSelection();
        }
    }

    public static final void setSelection(int value) {
        int previous = currentSelection();
        switch (currentScreen()) {
            case 11:
                Main.specialSelection = value;
                break;
            default:
                storeSelection(value);
                break;
        }
        if (value != previous) {
            refreshQueue();
        }
    }

    public static final int itemCount() {
        switch (currentScreen()) {
            case 11:
                return getMaxPlayers();
            default:
                return getMenuSize();
        }
    }

    public static final String itemLabel(int index) {
        switch (currentScreen()) {
            case 11:
                return getLabelText(index);
            default:
                return menuLabel(index);
        }
    }

    public final void runTask(int task) {
        switch (task) {
            case 0:
                watchdog();
                return;
            case 1:
                runLoop();
                return;
            case 2:
                loadResources();
                break;
            default:
                break;
        }
    }

    public final void run() {
        int slot;
        synchronized (threads) {
            if ((slot = threadSlot()) == -1) {
                return;
            }
        }
        try {
            runTask(slot);
        } catch (Exception e) {}
        synchronized (threads) {
            if (!isStale(slot)) {
                clearThread(slot);
            }
        }
    }

    public static final boolean isStale(int slot) {
        boolean stale;
        synchronized (threads) {
            stale = threads[slot] != Thread.currentThread();
        }
        return stale;
    }

    public static final void clearThread(int slot) {
        synchronized (threads) {
            threads[slot] = null;
        }
    }

    public static final void startThread(int slot) {
        startThreadWithPriority(slot, 1);
    }

    public static final void startThreadWithPriority(int slot, int priority) {
        Thread thread;
        (thread = new Thread(instance)).setPriority(priority);
        synchronized (threads) {
            threads[slot] = thread;
        }
        thread.start();
    }

    private static final int threadSlot() {
        Thread thread = Thread.currentThread();
        for (int slot = 0; slot < threads.length; slot++) {
            if (threads[slot] == thread) {
                return slot;
            }
        }
        return -1;
    }

    public void destroyApp(boolean unconditional) {
        stopClock();
        stopSound();
        if (currentScreen() == 53) {
            return;
        }
        openExitScreen();
    }

    public void startApp() {
        if (appState == 0) {
            appState = 2;
            initApp(this);
            startGameLoop();
            resumeGame();
            display.setCurrent(canvas);
            loadLogos();
        }
    }

    public static final boolean isPaused() {
        if (appState == 2) {
            return true;
        }
        return false;
    }

    public static final void resumeGame() {
        clearPendingKeys();
        clearAllPressed();
        clearHeld();
        if (appState == 2) {
            appState = 1;
            resumeClock();
            resumeSound();
            startGameLoop();
            markDirty(true);
            canvas.renderFrame();
        }
    }

    public static final void pauseGame() {
        if (pauseDisabled) {
            return;
        }
        if (appState == 1) {
            appState = 2;
            clearPendingKeys();
            clearAllPressed();
            clearHeld();
            stopGameLoop();
            markDirty(true);
            pauseClock();
            suspendSound();
            canvas.renderFrame();
        }
    }

    public static void startLoader() {
        startThread(2);
    }

    public final void paintSplash() {
        synchronized (lock) {
            if (!loaded) {
                instance.paintMenu(graphics, 176, 206);
                return;
            }
            drawLogoStep();
            lock.notifyAll();
            return;
        }
    }

    public final void loadResources() {
        try {
            try {
                Thread.sleep(500L);
            } catch (Exception e) {}
            startThread(0);
            waitForResult();
            loadTables();
            initStats();
            initFonts();
            initAudio();
            loaded = true;
            int startedAt = elapsed();
            initStrings();
            loadOutfits();
            initAssets();
            initRound();
            resetState();
            // The splash screen shows for at least 6 seconds
            long remaining;
            if ((remaining = 6000 - elapsed() + startedAt) >= 100L) {
                try {
                    Thread.sleep(remaining);
                } catch (Exception e) {}
            }
            synchronized (lock) {
                runCommand(26);
            }
        } catch (Exception e) {}
    }

    public final void loadLogos() {
        logos = new Image[2];
        logos[0] = loadImage("/logo.png");
        for (int n = 1; n < 2; n++) {
            logos[n] = loadImage(new StringBuffer().append("/logo.png").append(n + 1).toString());
        }
        startLoader();
    }

    private final void drawLogoStep() {
        if (logoIndex < 2) {
            int now = elapsed();
            if (logos[logoIndex] != null) {
                clearScreen();
                graphics.drawImage(logos[logoIndex], 88, 103, Graphics.HCENTER | Graphics.VCENTER);
                logos[logoIndex] = null;
                logoShownAt = now;
                return;
            }
            if (needsClear()) {
                clearScreen();
            }
            if (now - logoShownAt > 3000) {
                logoIndex++;
                return;
            }
        } else {
            clearScreen();
        }
    }

    private static void clearScreen() {
        setClipRect(graphics, 0, 0, 176, 206);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 206);
    }

    public void pauseApp() {
        pauseGame();
    }

    // More than 3 seconds between two checks counts as a suspend: pause automatically
    public final void watchdog() {
        while (!isStale(0)) {
            long now = System.currentTimeMillis();
            if (lastTick != 0L && now - lastTick > 3000L) {
                pauseOnStall();
                lastTick = 0L;
            }
            lastTick = now;
            try {
                Thread.sleep(200L);
            } catch (Exception e) {}
        }
    }

    public static final void countFrame() {
        eventCounter++;
    }

    public static void waitForLock() {
        Object monitor;
        synchronized (monitor = Main.lock) {}
    }

    public static void pauseLocked() {
        synchronized (lock) {
            pauseGame();
        }
    }

    public static final void resume() {
        resumeGame();
    }

    public final void paint(Graphics graphics, int width, int height) {
        synchronized (lock) {
            paintScreen(graphics, width, height);
            if (isPaused()) {
                paintPauseBar(graphics);
            }
            drawCheckResult(graphics, width, height);
        }
    }

    // Screen 0 (splash, language, logo) is drawn by paintSplash; the other screens are updated and drawn every frame
    private final void paintScreen(Graphics graphics, int width, int height) {
        if (currentScreen() == 0) {
            Main.graphics = graphics;
            paintSplash();
            return;
        }
        paintFrame(graphics, width, height);
    }

    private static final void paintPauseBar(Graphics graphics) {
        int barHeight = max(44, 68);
        graphics.setColor(0);
        graphics.fillRect(0, 206 - barHeight, 176, barHeight);
        graphics.setColor(13421772);
        drawFrame(graphics, 1, 206 - barHeight + 2, 174, 206 - barHeight + 2);
        graphics.setFont(createDefaultFont());
        graphics.drawString(splitField("Paused,Pausiert,En pausa,Pause,In pausa,Pause", instance.languageIndex, ','), 88, 206 - barHeight + 6, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(splitField("Resume,Weiter,Seguir,Retour,Riprendi,Forts\u00e6t", instance.languageIndex, ','), 2, 204, Graphics.BOTTOM | Graphics.LEFT);
    }

    public static void pauseOnStall() {
        synchronized (lock) {
            pauseGame();
        }
    }

    public static final int clockTime() {
        return rootNode.elapsed;
    }

    public static final int elapsed() {
        return min(clockTime() - phaseStart, phaseEnd - phaseStart);
    }

    public static final int remaining() {
        return max(phaseEnd - clockTime(), 0);
    }

    public static final int phaseLength() {
        return phaseEnd - phaseStart;
    }

    public static final int currentScreen() {
        return screenId;
    }

    public static final Stopwatch getClock() {
        return rootNode;
    }

    public static final String leftSoftLabel() {
        int textId;
        if ((textId = keyCommands[0]) == -128) {
            textId = keyCommands[5];
        }
        if (textId == -128) {
            return null;
        }
        return getOptionString(textId);
    }

    public static final String rightSoftLabel() {
        int textId;
        if ((textId = keyCommands[1]) == -128) {
            textId = keyCommands[3];
        }
        if (textId == -128) {
            return null;
        }
        return getOptionString(textId);
    }

    public static final boolean pressSoftKey(int key) {
        int command;
        if ((command = keyCommands[key]) == -128) {
            return false;
        }
        runCommand(command);
        return true;
    }

    public static final int getMenuSize() {
        return menuEntryCount;
    }

    public static final int storedSelection() {
        return selections[screenId];
    }

    public static final void storeSelection(int value) {
        selections[screenId] = value;
        markDirty(false);
    }

    public static final String menuLabel(int index) {
        return getOptionString(actionIds[index]);
    }

    public static final void markDirty(boolean full) {
        dirty = true;
        fullRedraw = fullRedraw || full;
    }

    private static final boolean needsRepaint() {
        int current = Main.screenId;
        int column = 3;
        int row = current;
        int table = 0;
        int alwaysRepaint = tables[table][tableColumns[table] * row + column] != 0 ? 1 : 0;
        if (!dirty && alwaysRepaint == 0 && !isPaused()) {
            return false;
        }
        return true;
    }

    public static final boolean needsClear() {
        if (!redrawAll && !isPaused()) {
            return false;
        }
        return true;
    }

    public static final void resumeClock() {
        rootNode.start();
    }

    public static final void pauseClock() {
        rootNode.pause();
    }

    public static final void stopClock() {
        rootNode.reset();
    }

    private static final void openExitScreen() {
        switchScreen(53, true);
    }

    private static final void switchScreen(int target, boolean back) {
        int previous = Main.screenId;
        if (!back) {
            previousScreens[target] = previous;
        }
        switching = true;
        exitState();
        Main.screenId = target;
        enterState();
        switching = false;
        markDirty(previous != target);
    }

    private static final boolean trySoftKey(int key) {
        if (keyCommands[key] != -128) {
            pressSoftKey(key);
            clearAllPressed();
            clearHeld();
            return true;
        }
        return false;
    }

    public static final boolean handleAction(int action) {
        if (action == Canvas.FIRE && trySoftKey(5)) {
            return true;
        }
        if (action == -204 && trySoftKey(4)) {
            return true;
        }
        if (runCommand(-action)) {
            return true;
        }
        return false;
    }

    public static final boolean runCommand(int command) {
        if (menuItemCount > 0) {
            int oldPosition = Main.index;
            Main.index = stepIndex(Main.index, menuItemCount, true);
            if (Main.index != oldPosition) {
                markDirty(false);
                setSelection(Main.index);
            }
        }
        if (currentScreen != null && currentScreen.getPriority() == command) {
            currentScreen.pageDown();
            syncPlayer();
            return true;
        }
        int before = Main.screenId;
        int condition;
        if ((condition = getCommandCondition(command)) != 0 && !checkCondition(condition)) {
            return false;
        }
        int action;
        if ((action = getCommandAction(command)) != 0) {
            performAction(action);
        }
        if (before == Main.screenId) {
            return goTo(getCommandTarget(command));
        }
        return false;
    }

    private static final void performAction(int action) {
        switch (action) {
            case 1:
                startNewGame();
                return;
            case 2:
                instance.beginLevelLoad();
                return;
            case 3:
                runState();
                return;
            case 4:
                waitForKey();
                return;
            case 5:
                waitForSelect();
                return;
            case 6:
                startLoader();
                return;
            case 7:
                loadRecordStep();
                return;
            case 8:
                updateGame();
                return;
            case 9:
                instance.refreshState();
                return;
            case 10:
                quit();
                return;
            case 11:
                toggleSound();
                return;
            case 12:
                enableSound();
                return;
            case 13:
                instance.beginSave();
                return;
            case 14:
                instance.stepSave();
                return;
            case 15:
                instance.performSaveStep();
                return;
            case 16:
                syncSoundSetting();
                return;
            case 17:
                dismissMessage();
                return;
            case 18:
                instance.tickUpdate();
                return;
            case 19:
                instance.resetSession();
                return;
            case 20:
                stepCharacterSelection();
                return;
            case 21:
                restoreTurnState();
                return;
            case 22:
                instance.restoreTurnInstance();
                return;
            case 23:
                instance.startCountdown();
                return;
            case 24:
                beginTurn();
                return;
            case 25:
                restartFromCheckpoint();
                return;
            case 26:
                resumeIfPaused();
                return;
            case 27:
                tickClock();
                return;
            case 28:
                setDelayNormal();
                return;
            case 29:
                instance.beginRecordLoad();
                return;
            case 30:
                resetCounters();
                return;
            case 31:
                handleCancel();
                return;
            case 32:
                buildUnit();
                return;
            case 33:
                startLevelTimer();
                return;
            case 34:
                instance.startGame();
                return;
            case 35:
                return;
            case 36:
                return;
            case 37:
                return;
            case 38:
                return;
            case 39:
                return;
            case 40:
                return;
            case 41:
                return;
            case 42:
                return;
            case 43:
                return;
            case 44:
                return;
            case 45:
                return;
            case 46:
                break;
            default:
                break;
        }
    }

    private static final void startWorker(int code) {
        int slot;
        switch (code) {
            case 1:
                slot = 0;
                break;
            case 2:
                slot = 1;
                break;
            case 3:
                slot = 2;
                break;
            case 4:
                slot = 3;
                break;
            case 5:
                slot = 4;
                break;
            case 6:
                slot = 5;
                break;
            case 7:
                slot = 6;
                break;
            default:
                return;
        }
        startThread(slot);
    }

    private static final void runSelectedEntry() {
        runCommand(actionIds[selections[screenId]]);
    }

    // 0 no jump, -1 back to the main screen, -2 run the selected entry, -3 handled, -4 back to the previous screen
    private static final boolean goTo(int target) {
        if (target == 0) {
            return false;
        }
        if (target == -3) {
            return true;
        }
        if (target == -2) {
            runSelectedEntry();
        } else if (target == -1) {
            resetToMain();
        } else {
            int next;
            boolean back;
            if (target == -4) {
                next = previousScreens[screenId];
                back = true;
            } else {
                if (target >= 54) {
                    runScript(target);
                    return true;
                }
                next = target;
                back = false;
            }
            switchScreen(next, back);
        }
        return true;
    }

    private static final void resetToMain() {
        screenId = 0;
        resetState();
        resumeGame();
    }

	private static final void runScript(int scriptId) {
		int line = tables[2][tableColumns[2] * (scriptId - 54)];
		int condition;
		// skip the lines whose condition does not hold
		while ((condition = tables[3][tableColumns[3] * line + 1]) != 0 && !checkCondition(condition)) {
			line++;
		}
		performAction(tables[3][tableColumns[3] * line + 2]);
		goTo(tables[3][tableColumns[3] * line]);
	}

	// A negative condition id negates the condition with the same positive id.
	private static final boolean checkCondition(int type) {
		switch (type) {
		default:
		case 0:
			return false;
		case -14:
			return!hasSelection();
		case 14:
			return hasSelection();
		case 13:
			return canAct();
		case -13:
			return!canAct();
		case 12:
			return isTrialExpired();
		case -12:
			return!isTrialExpired();
		case -11:
			return!isBuildPending();
		case 11:
			return isBuildPending();
		case -10:
			return!soundStateChanged();
		case 10:
			return soundStateChanged();
		case 9:
			return canMove();
		case -9:
			return!canMove();
		case 8:
			return instance.isStopping();
		case -8:
			return!instance.isStopping();
		case 7:
			return instance.canContinue();
		case -7:
			return!instance.canContinue();
		case 6:
			return isLocked();
		case -6:
			return!isLocked();
		case 5:
			return isFinished();
		case -5:
			return!isFinished();
		case 4:
			return isSoundOn();
		case -4:
			return!isSoundOn();
		case 3:
			return isCheatEnabled();
		case -3:
			return!isCheatEnabled();
		case 2:
			return hasHint();
		case -2:
			return!hasHint();
		case 1:
			return hasFullAccess();
		case -1:
			return!hasFullAccess();
		}
	}

	public static final void paint(Graphics g) {
		paintTime = clockTime();
		if (!needsRepaint())
			return;
		dirty = false;
		redrawAll = fullRedraw;
		fullRedraw = false;
		setGraphics(g);
		switch (screenId) {
		case 38:
			instance.openSettingsPage();
			break;
		case 34:
			showHelp();
			break;
		case 48:
			showIntro();
			break;
		case 23:
			enterMainMenu();
			break;
		case 16:
			showScores();
			break;
		case 17:
			showCursor();
			break;
		case 21:
			showStatus();
			break;
		case 25:
			drawUnitInfo();
			break;
		case 26:
			drawCityInfo();
			break;
		case 42:
			drawCursorInfo();
			break;
		case 41:
			instance.refreshHud();
			break;
		case 15:
			clearHud();
			break;
		case 50:
			drawStatusBar();
			break;
		case 28:
			drawItemList();
			break;
		case 40:
			showFocus();
			break;
		case 22:
			showEnd();
			break;
		case 35:
			showOptions();
			break;
		case 44:
			drawMessageBox();
			break;
		case 1:
			instance.showCurrentMessage();
			break;
		case 36:
			showTitle();
			break;
		case 5:
			showWelcomeScreen();
			break;
		case 13:
			showPlayerStatsScreen();
			break;
		case 29:
			showTitleScreen();
			break;
		case 46:
			drawTitleMenu();
			break;
		case 19:
			showSelection();
			break;
		case 30:
			showNext();
			break;
		case 18:
			openResultPage();
			break;
		case 10:
			instance.openScorePage();
			break;
		case 37:
			showCredits2();
			break;
		case 43:
			showCredits();
			break;
		case 7:
			showAbout();
			break;
		case 45:
			showPauseMenu();
			break;
		case 39:
			instance.openQuitPage();
			break;
		case 9:
			instance.openHelpPage();
			break;
		case 3:
			showIntroScreen();
			break;
		case 33:
			showIntro2();
			break;
		case 11:
			loadSlot();
			break;
		case 47:
			saveProgress();
			break;
		case 2:
			showErrorScreen();
			break;
		case 6:
			showPause();
			break;
		case 27:
			drawInventory();
			break;
		case 8:
			showLoading();
			break;
		case 51:
			instance.paintOverlay();
			break;
		case 12:
			instance.showMainMenu();
			break;
		case 52:
			instance.updateOverlay();
			break;
		case 24:
			refreshGame();
			break;
		case 31:
			instance.refreshGameView();
			break;
		case 4:
			showPlayerSummary();
			break;
		case 32:
			instance.refreshPanel();
			break;
		case 49:
			drawNewGameScreen();
			break;
		case 14:
			instance.showLoadingScreen();
			break;
		case 53:
			instance.paintSplash();
			break;
		}
		clearGraphics();
		redrawAll = false;
		framePainted = true;
	}

	public static final void flushScheduler() {
		rootNode.updateElapsed();
	}

	public static final void updateLogic() {
		if (paintTime >= phaseEnd) {
			runCommand(24);
			return;
		}
		performAction(tables[0][tableColumns[0] * screenId + 6]);
		int action = tables[0][tableColumns[0] * screenId];
		if (framePainted && !triggeredA && action != 0) {
			triggeredA = true;
			performAction(action);
		}
		int command = tables[0][tableColumns[0] * screenId + 1];
		if (framePainted && !switching && command != 0) {
			switching = true;
			runCommand(command);
		}
		if (currentScreen != null) {
			currentScreen.tick();
			syncPlayer();
		}
	}

	private static void syncPlayer() {
		if (currentScreen != null) {
			int next = currentScreen.getPriority();
			if (stageIndex != next) {
				dequeue(keyCommands[0]);
				dequeue(keyCommands[5]);
				if (next != -128) {
					stageIndex = next;
					enqueue(next);
				} else {
					stageIndex = -128;
					refreshQueue();
				}
				markDirty(true);
			}
		}
	}

	public static final void refreshQueue() {
		if (!keyUp) {
			if (!hasPendingAction()) {
				return;
			}
			clearQueue();
			rebuildQueue();
			markDirty(true);
		}
	}

	private static final void enterState() {
		triggeredA = framePainted = false;
		performAction(tables[0][tableColumns[0] * screenId + 5]);
		switch (tables[0][tableColumns[0] * screenId + 4]) {
		case 1:
			currentScreen = createCurrentAction();
			break;
		case 2:
			menuItemCount = itemCount();
			index = currentSelection();
			if (index >= menuItemCount) {
				index = menuItemCount - 1;
				setSelection(index);
			}
		}
		rebuildQueue();
		computeDeadline();
	}

	private static final void exitState() {
		int action = tables[0][tableColumns[0] * screenId];
		if (!triggeredA && action != 0) {
			performAction(action);
			triggeredA = true;
		}
		performAction(tables[0][tableColumns[0] * screenId + 7]);
		if (currentScreen != null) {
			TextScroller.clearText();
		}
		currentScreen = null;
		menuItemCount = 0;
		index = 0;
		clearQueue();
	}

	private static final int findSlot(int stage) {
		int count = rowCount(4);
		for (int index = 0; index < count; index++) {
			if (tables[4][tableColumns[4] * index] == screenId && tables[4][tableColumns[4] * index + 1] == stage)
				return index;
		}
		return -1;
	}

	private static final int getCommandTarget(int slot) {
		if ((slot = findSlot(slot)) == -1) {
			return 0;
		}
		return tables[4][tableColumns[4] * slot + 2];
	}

	private static final int getCommandAction(int slot) {
		if ((slot = findSlot(slot)) == -1) {
			return 0;
		}
		return tables[4][tableColumns[4] * slot + 3];
	}

	private static final int getCommandCondition(int slot) {
		if ((slot = findSlot(slot)) == -1) {
			return 0;
		}
		return tables[4][tableColumns[4] * slot + 4];
	}

	public static void resetState() {
		clearQueue();
		for (int i = 0; i < 54; i++)
			previousScreens[i] = 0;
		stateSlotMasks[1] = 12517896;
		stateSlotMasks[2] = 0;
		stateSlotMasks[3] = 0;
		stateSlotMasks[4] = 0;
		stateSlotMasks[5] = 0;
		stateSlotMasks[6] = 0;
		stateSlotMasks[7] = 0;
		stateSlotMasks[8] = 0;
		stateSlotMasks[9] = 32774;
		stateSlotMasks[10] = 32774;
		stateSlotMasks[11] = 32840;
		stateSlotMasks[12] = 32896;
		stateSlotMasks[13] = 0;
		stateSlotMasks[14] = 32896;
		stateSlotMasks[15] = 0;
		stateSlotMasks[16] = 0;
		stateSlotMasks[17] = 0;
		stateSlotMasks[18] = 6;
		stateSlotMasks[19] = 0;
		stateSlotMasks[20] = 0;
		stateSlotMasks[21] = 0;
		stateSlotMasks[22] = 0;
		stateSlotMasks[23] = 0;
		stateSlotMasks[24] = 25600;
		stateSlotMasks[25] = 0;
		stateSlotMasks[26] = 32792;
		stateSlotMasks[27] = 0;
		stateSlotMasks[28] = 1;
		stateSlotMasks[29] = 0;
		stateSlotMasks[30] = 0;
		stateSlotMasks[31] = 0;
		stateSlotMasks[32] = 0;
		stateSlotMasks[33] = 0;
		stateSlotMasks[34] = 0;
		stateSlotMasks[35] = 0;
		stateSlotMasks[36] = 0;
		stateSlotMasks[37] = 0;
		stateSlotMasks[38] = 32774;
		stateSlotMasks[39] = 6;
		stateSlotMasks[40] = 0;
		stateSlotMasks[41] = 0;
		stateSlotMasks[42] = 0;
		stateSlotMasks[43] = 0;
		stateSlotMasks[44] = 2048;
		stateSlotMasks[45] = 2048;
		stateSlotMasks[46] = 2048;
		stateSlotMasks[47] = 2049;
		stateSlotMasks[48] = 0;
		stateSlotMasks[49] = 0;
		stateSlotMasks[50] = 0;
		stateSlotMasks[51] = 1;
		stateSlotMasks[52] = 256;
		stateSlotMasks[53] = 0;
		enterState();
	}

	private static final void rebuildQueue() {
		int slot = 0;
		long mask;
		for (mask = stateSlotMasks[screenId]; mask != 0; slot++, mask >>= 1) {
			if (mask % 2 != 0) {
				int condition;
				if ((condition = getCommandCondition(slot)) == 0 || checkCondition(condition)) {
					enqueue(slot);
				}
			}
		}
		int selection;
		if ((selection = selections[screenId]) > 0 && selection > (menuEntryCount - 1)) {
			selections[screenId] = menuEntryCount - 1;
		}
		stageIndex = -128;
		syncPlayer();
	}

	public static final void enqueue(int slot) {
		int type = tables[1][tableColumns[1] * slot];
		(type == 2 ? actionIds : keyCommands)[type == 2 ? menuEntryCount++ : type] = slot;
	}

	public static final void dequeue(int slot) {
		if (slot == -128) {
			return;
		}
		int type = tables[1][tableColumns[1] * slot];
		if (type == 2) {
			for (int index = 0; index < menuEntryCount; index++) {
				if (actionIds[index] == slot) {
					System.arraycopy(actionIds, index + 1, actionIds, index, actionIds.length - index - 1);
					menuEntryCount--;
					return;
				}
			}
		} else
			keyCommands[type] = -128;
	}

	private static final boolean hasPendingAction() {
		int slot = 0;
		long mask;
		for (mask = stateSlotMasks[screenId]; mask != 0; slot++, mask >>= 1) {
			if (mask % 2 != 0) {
				int condition;
				if ((condition = getCommandCondition(slot)) == 0 || checkCondition(condition)) {
					if (!isQueued(slot)) {
						return true;
					}
				} else if (isQueued(slot)) {
					return true;
				}
			}
		}
		return false;
	}

	private static final boolean isQueued(int slot) {
		int type = tables[1][tableColumns[1] * slot];
		if (type == 2) {
			boolean found = false;
			for (int index = 0; index < menuEntryCount; index++) {
				if (actionIds[index] == slot) {
					found = true;
					break;
				}
			}
			return found;
		}
		return keyCommands[type] == slot;
	}

	private static final void computeDeadline() {
		rootNode.updateElapsed();
		phaseStart = clockTime();
		int condition;
		if ((condition = getCommandCondition(24)) == 0 || checkCondition(condition)) {
			int deadline;
			phaseEnd = ((deadline = tables[0][tableColumns[0] * screenId + 2]) > 0) ? (phaseStart + deadline) : Integer.MAX_VALUE;
		}
	}

	private static final void clearQueue() {
		menuEntryCount = 0;
		for (int index = 0; index < keyCommands.length; index++) {
			keyCommands[index] = -128;
		}
	}

	public static final WorldObject getHead() {
		return actorHead;
	}

	public static final void tickActors() {
		actorTickAborted = false;
		for (WorldObject node = actorHead; node != null; node = node.findNextActive()) {
			node.tick();
			if (actorTickAborted) {
				return;
			}
		}
	}

	public static final void removeAllActors() {
		while (actorHead != null) {
			actorHead.removeFromWorld();
		}
	}

	public static final void addActor(WorldObject obj) {
		registerActor(obj);
		insertActor(obj, null, actorHead);
		obj.activate();
	}

	public static final void removeActor(WorldObject obj) {
		unregisterActor(obj);
		unlinkActor(obj);
		obj.deactivate();
	}

	public static final void insertActor(WorldObject obj, WorldObject prev, WorldObject next) {
		int order = obj.getSortKey();
		while (next != null && next.getSortKey() < order) {
			prev = next;
			next = next.findNextActive();
		}
		while (prev != null && prev.getSortKey() > order) {
			next = prev;
			prev = prev.findPrevActive();
		}
		WorldObject.link(prev, obj);
		WorldObject.link(obj, next);
		if (prev == null) {
			actorHead = obj;
		}
	}

	public static final void unlinkActor(WorldObject obj) {
		if (obj == actorHead) {
			actorHead = obj.findNextActive();
		}
		WorldObject.link(obj.findPrevActive(), obj.findNextActive());
	}

	public static final void registerActor(WorldObject obj) {
		if (actorCount >= 127) {
			for (WorldObject actor = getHead(); actor != null; actor = actor.findNextActive()) {
				if (actor.isStatic()) {
					actor.removeFromWorld();
					break;
				}
			}
		}
		allocActorId(obj);
		actorCount++;
		applyTileEffect(obj);
	}

	public static final void unregisterActor(WorldObject obj) {
		placeActorAt(obj, obj.tileX, obj.tileY);
		freeActorId(obj);
		actorCount--;
	}

	public static final void moveActor(WorldObject obj, long oldPos) {
		int oldX = (int) (oldPos >> 32);
		int oldTileX = (oldX < 0 ? oldX - 65536 : oldX) / 65536;
		int tileX = (int) (obj.position >> 32) / 65536;
		int oldY = (int) oldPos;
		int oldTileY = (oldY < 0 ? oldY - 65536 : oldY) / 65536;
		int tileY = (int) obj.position / 65536;
		if (tileX != oldTileX || tileY != oldTileY) {
			placeActorAt(obj, oldTileX, oldTileY);
			applyTileEffect(obj);
		}
	}

	private static final void applyTileEffect(WorldObject obj) {
		int tileX = (int) (obj.position >> 32) / 65536;
		int tileY = (int) obj.position / 65536;
		obj.tileBelow = (tileX >= 0) & (tileX < mapWidth) & (tileY >= 0) & (tileY < mapHeight) ? cellMap[tileY * mapWidth
				+ tileX] : 0;
		cellMap[tileY * mapWidth + tileX] = obj.actorCode;
		obj.tileX = tileX;
		obj.tileY = tileY;
		obj.onEnterCell(tileX, tileY);
	}

	private static final void placeActorAt(WorldObject obj, int cellX, int cellY) {
		WorldObject slotObj = getActorAt(cellX, cellY);
		WorldObject prev = null;
		while (slotObj != obj) {
			prev = slotObj;
			slotObj = prev.getActorBelow();
		}
		if (prev == null) {
			cellMap[cellY * mapWidth + cellX] = obj.tileBelow;
		} else {
			prev.tileBelow = obj.tileBelow;
		}
		obj.tileBelow = 0;
	}

	public static final long cellCenter(int cellX, int cellY) {
		return (long) (cellX * 65536 + 32768) << 32 | cellY * 65536 + 32768 & 0xFFFFFFFFL;
	}

	public static final int toCell(int pos) {
		return (pos < 0 ? pos - 65536 : pos) / 65536;
	}

	public static final boolean isPositionInBounds(long pos) {
		int x = (int) (pos >> 32);
		int y = (int) pos;
		return isCellInBounds((x < 0 ? x - 65536 : x) / 65536, (y < 0 ? y - 65536 : y) / 65536);
	}

	public static final boolean isPixelInBounds(int tilePx, int tilePy) {
		return isCellInBounds((tilePx < 0 ? tilePx - 65536 : tilePx) / 65536, (tilePy < 0 ? tilePy - 65536 : tilePy) / 65536);
	}

	public static final boolean isCellInBounds(int cellX, int cellY) {
		return cellX >= 0 && cellX < mapWidth && cellY >= 0 && cellY < mapHeight;
	}

	public static final void setTile(int cellX, int cellY, byte value) {
		WorldObject owner;
		if ((owner = getActorAt(cellX, cellY)) == null) {
			cellMap[cellY * mapWidth + cellX] = value;
		} else {
			WorldObject node = owner;
			while (node.tileBelow < 0) {
				node = actors[-(node.tileBelow + 1)];
			}
			node.tileBelow = value;
		}
		setCellDirty(cellX, cellY);
	}

	public static final WorldObject getActorAt(int cellX, int cellY) {
		if (!isCellInBounds(cellX, cellY)) {
			return null;
		}
		byte value;
		return (value = cellMap[cellY * mapWidth + cellX]) >= 0 ? (null) : actors[-(value + 1)];
	}

	public static final byte getTile(int cellX, int cellY) {
		if (cellX >= 0 && cellX < mapWidth && cellY >= 0 && cellY < mapHeight) {
			byte value;
			return (value = cellMap[cellY * mapWidth + cellX]) < 0 ? actors[-(value + 1)].getTileBelow() : value;
		}
		return 0;
	}

	private static final void allocActorId(WorldObject obj) {
		while (actors[nextActorId] != null) {
			nextActorId++;
			if (nextActorId == 127) {
				nextActorId = 0;
			}
		}
		actors[nextActorId] = obj;
		obj.actorCode = (byte) -(nextActorId + 1);
	}

	private static final void freeActorId(WorldObject obj) {
		actors[-(obj.actorCode + 1)] = null;
	}

	public static final void flagCacheDirty() {
		cacheDirty = true;
	}

    public static final void createCacheBuffer() {
        if (cacheImage == null) {
            cacheImage = Image.createImage(192, 192);
            activeGraphics = cacheImage.getGraphics();
        }
    }

    public static final void invalidateCache() {
        cacheInvalid = true;
        Main.markCacheDirty();
    }

    public static final void setCellDirty(int cellX, int cellY) {
        if (Main.isOutsideCache(cellX, cellY)) {
            return;
        }
        cellDirty[cellY % 12 * 12 + cellX % 12] = true;
        Main.markCacheDirty();
    }

    public static final void markCacheDirty() {
        cacheDirty = true;
    }

    /*
     * Draws the 192x192 tile cache wrapped around the camera, in up to four pieces.
     */
    public static final void drawWorldRegion(int x, int y, int width, int height) {
        Graphics g = Main.graphics;
        int left = (BoardLogic.viewX >> 12) - width / 2;
        int top = (BoardLogic.viewY >> 12) - height / 2;
        if (cacheDirty) {
            Main.refreshCache(left, top);
        }
        int offsetX = left % 192;
        int offsetY = top % 192;
        int splitX = 192 - offsetX;
        int splitY = 192 - offsetY;
        Main.pushRect(x, y, width, height);
        g.drawImage(cacheImage, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
        if (splitY < height) {
            Main.setClipRect(g, 0, splitY, width < splitX ? width : splitX, height - splitY);
            g.drawImage(cacheImage, -offsetX, splitY, Graphics.TOP | Graphics.LEFT);
        }
        if (splitX < width) {
            Main.setClipRect(g, splitX, 0, width - splitX, height < splitY ? height : splitY);
            g.drawImage(cacheImage, splitX, -offsetY, Graphics.TOP | Graphics.LEFT);
            if (splitY < height) {
                Main.setClipRect(g, splitX, splitY, width - splitX, height - splitY);
                g.drawImage(cacheImage, splitX, splitY, Graphics.TOP | Graphics.LEFT);
            }
        }
        Main.popClip();
    }

    private static final boolean isCellDirty(int cellX, int cellY) {
        if (cacheInvalid) {
            return true;
        }
        if (cellY >= cacheOriginY && cellX >= cacheOriginX && cellY < cacheOriginY + 12 && cellX < cacheOriginX + 12) {
            return cellDirty[cellY % 12 * 12 + cellX % 12];
        }
        return true;
    }

    private static final boolean isOutsideCache(int cellX, int cellY) {
        if (cellX < cacheOriginX || cellY < cacheOriginY || cellX >= cacheOriginX + 12 || cellY >= cacheOriginY + 12) {
            return true;
        }
        return false;
    }

    private static final void refreshCache(int left, int top) {
        cacheDirty = false;
        int firstCol = left / 16;
        int firstRow = top / 16;
        int lastCol = mapWidth - 1;
        if (12 + firstCol - 1 < lastCol) {
            lastCol = 12 + firstCol - 1;
        }
        int lastRow = mapHeight - 1;
        if (12 + firstRow - 1 < lastRow) {
            lastRow = 12 + firstRow - 1;
        }
        int row = firstRow;
        while (row <= lastRow) {
            int drawY = row * 16 % 192;
            int rowBase = row % 12 * 12;
            int col = firstCol;
            while (col <= lastCol) {
                if (Main.isCellDirty(col, row)) {
                    int drawX = col * 16 % 192;
                    Main.cellAnimated = false;
                    Main.drawTerrain(activeGraphics, col, row, drawX, drawY);
                    cellDirty[rowBase + col % 12] = Main.cellAnimated;
                    // animated cells stay dirty so the cache is redrawn next frame
                    if (Main.cellAnimated) {
                        cacheDirty = true;
                    }
                }
                ++col;
            }
            ++row;
        }
        Main.setClipRect(activeGraphics, 0, 0, 192, 192);
        cacheOriginX = firstCol;
        cacheOriginY = firstRow;
        cacheInvalid = false;
    }

    public static final int byteToIndex(byte value) {
        switch (value) {
            case 0: {
                return 0;
            }
            case 1: {
                return 1;
            }
            case 2: {
                return 2;
            }
        }
        return -1;
    }

    public static final int getPointIndexed(int index) {
        if (pointTable == null) {
            pointTable = new int[]{2, 4, 6};
        }
        return pointTable[index];
    }

    public static final int angleDifference(int from, int to) {
        int rotation = (to > from ? to : to + 360) - from;
        int remainder = 360 - rotation;
        if (rotation < remainder) {
            return rotation;
        }
        return -remainder;
    }

    public static final void moveActorTo(WorldObject entity, int x, int y, boolean removeIfOutside) {
        if (!Main.isPixelInBounds(x, y)) {
            if (removeIfOutside) {
                entity.removeFromWorld();
            }
            return;
        }
        // x in the high 32 bits, y in the low 32 bits
        entity.updatePosition((long)x << 32 | (long)y & 0xFFFFFFFFL);
    }

    public static final long findTileCoord(byte tile) {
        int x = mapWidth - 1;
        while (x >= 0) {
            int y = mapHeight - 1;
            while (y >= 0) {
                if (BoardLogic.getTile(x, y) == tile) {
                    return (long)x << 32 | (long)y & 0xFFFFFFFFL;
                }
                --y;
            }
            --x;
        }
        return Long.MIN_VALUE;
    }

    public static final WorldObject findActorOfType(int type, int subtype) {
        WorldObject entity = Main.getHead();
        while (entity != null) {
            if (entity.type == type && entity.subtype == subtype) {
                return entity;
            }
            entity = entity.findNextActive();
        }
        return null;
    }

    public static final void markColumnDirty(int cellX, int cellY) {
        Main.setCellDirty(cellX, cellY);
        Main.setCellDirty(cellX, cellY - 1);
        Main.setCellDirty(cellX, cellY - 2);
    }

    public static final int getKeyDirection() {
        if (Main.isPressed(Canvas.UP) || Main.isHeld(Canvas.KEY_NUM2)) {
            return 1;
        }
        if (Main.isPressed(Canvas.DOWN) || Main.isHeld(Canvas.KEY_NUM8)) {
            return 4;
        }
        if (Main.isPressed(Canvas.LEFT) || Main.isHeld(Canvas.KEY_NUM4)) {
            return 8;
        }
        if (Main.isPressed(Canvas.RIGHT) || Main.isHeld(Canvas.KEY_NUM6)) {
            return 2;
        }
        return 0;
    }

    public static int lookupCost(byte tile, boolean reduced) {
        int cost = tables[8][tableColumns[8] * tile];
        if (reduced && (tile >= 6 && tile <= 8 || tile >= 37 && tile <= 39)) {
            --cost;
        }
        return cost;
    }

    public static final void updateNearbyEntities(int cellX, int cellY) {
        // cell centres in 16.16 fixed point
        int centerX = cellX << 16 | 32768;
        int centerY = cellY << 16 | 32768;
        int y = cellY - 1;
        while (y <= cellY + 1) {
            int x = cellX - 1;
            while (x <= cellX + 1) {
                WorldObject entity = Main.getActorAt(x, y);
                while (entity != null) {
                    int dx = (int)(entity.position >> 32) - centerX;
                    int dy;
                    if ((dx < 0 ? -dx : dx) < entity.getWidth() / 2 + 32768 && ((dy = (int)entity.position - centerY) < 0 ? -dy : dy) < entity.getHeight() / 2 + 32768 && entity instanceof Unit) {
                        Unit actor = (Unit)entity;
                        long target = (cellX == x && cellY == y ? 1 : 0) != 0 ? (long)centerX << 32 | (long)centerY & 0xFFFFFFFFL : (long)(x << 16 | 32768) << 32 | (long)(y << 16 | 32768) & 0xFFFFFFFFL;
                        if (actor.subtype == 0 || !actor.isActive() && !actor.hasCollision(target)) {
                            Main.moveActorTo(actor, (int)(target >> 32), (int)target, false);
                            actor.updateElevation();
                        } else {
                            actor.onUpdate();
                        }
                    }
                    entity = entity.getActorBelow();
                }
                ++x;
            }
            ++y;
        }
    }

    public static final boolean isSpecialTile(byte tile) {
        return tile == 1 || tile == 2 || tile == 15 || tile == 17 || tile == 20 || tile == 31;
    }

    public static final boolean isOtherTile(byte tile) {
        return tile == 4 || tile == 18 || tile == 21 || tile == 32;
    }

    public final int drawText(Graphics graphics, Object object, int index, int count, int x, int y, int anchor) {
        int startX = x;
        int underlineHeight = Main.getFontDescent(Main.byteToIndex((byte)2)) / 4;
        while (count > 0) {
            char ch = Main.textCharAt(object, index);
            int width = Main.charWidth(ch);
            if (ch != ' ') {
                Main.graphics.setColor(12272640);
                Main.graphics.fillRect(x, y + underlineHeight * 2 + 1, width - 1, underlineHeight);
            }
            Main.drawObjectText(Main.byteToIndex((byte)1), graphics, object, index, 1, x, y, anchor);
            x += width;
            ++index;
            --count;
        }
        return x - startX;
    }

    public static int charWidth(char c) {
        return Main.getCharAdvance(Main.byteToIndex((byte)1), c) + Main.getCharSpacing(Main.byteToIndex((byte)1), c);
    }

    public static int stringWidth(Object text, int start, int length) {
        return Main.measureChars(Main.byteToIndex((byte)1), text, start, length) + length;
    }

    public static final void drawFrame() {
        if (Main.needsClear()) {
            Main.pushPackedRect(11534542L, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, viewY);
            graphics.fillRect(0, viewY, viewX, viewY + viewHeight);
            graphics.fillRect(viewX + viewWidth, viewY, 206, viewY + viewHeight);
            graphics.fillRect(0, viewY + viewHeight, 176, 206);
            Main.popClip();
        }
    }

    public static final void drawScreenIfReady() {
        if (Main.needsClear()) {
            Main.showScreen(11534542L, 0);
        }
    }

    public static final void showScreen(long rect, int color) {
        Main.pushPackedRect(rect, 0, 0);
        Main.fillBackground(color);
        Main.popClip();
    }

    public static final void drawTitleScreen() {
        Main.pushRect(5, 179, 166, 11);
        Graphics graphics = Main.graphics;
        Main.fillBackground(4469555);
        graphics.setColor(0);
        Main.drawFrame(graphics, 0, clipHeight - 1, 0, clipHeight - 1);
        Main.drawFrame(graphics, clipWidth - 1, clipHeight - 1, clipWidth - 1, clipHeight - 1);
        Main.popClip();
        Main.showScreen(816055320592L, 0);
    }

    public static final void drawMenu(boolean withHeader, boolean withStats) {
        if (withHeader) {
            Main.pushPackedRect(1407387779334157L, 0, 0);
            Main.drawString(Main.byteToIndex((byte)1), headerText, 10);
            Main.popClip();
        }
        Main.drawTitleScreen();
        Main.drawFooter();
        Main.drawLifeBar();
        if (withStats) {
            Main.showPlayerStats();
        }
    }

    public static final void drawFooter() {
        Main.pushPackedRect(1971102227103751L, 0, 0);
        Main.drawString(Main.byteToIndex((byte)0), footerText, 6);
        Main.popClip();
    }

    public static void drawProgressBar(long rect, int borderColor, int backColor, int fillColor, int value, int maxValue, int width) {
        Main.pushPackedRect(rect, 0, 0);
        int innerWidth = width - 2;
        int innerHeight = clipHeight - 2;
        graphics.setColor(backColor);
        graphics.fillRect(1, 1, innerWidth, innerHeight);
        if (maxValue > 0 && value > 0) {
            int filled = innerWidth * value / maxValue;
            int fillWidth = innerWidth < filled ? innerWidth : filled;
            graphics.setColor(fillColor);
            graphics.fillRect(1, 1, fillWidth, innerHeight);
            graphics.setColor(16777215);
            if (fillWidth > 2) {
                Main.drawFrame(graphics, 2, 2, fillWidth - 1, 2);
            }
        }
        graphics.setColor(borderColor);
        graphics.drawRect(0, 0, width - 1, clipHeight - 1);
        Main.popClip();
    }

    public static final void drawMessage(String message) {
        if (message == null) {
            Main.pushPackedRect(2814801316937791L, 0, 0);
            Main.drawImageIndex(graphics, 68, clipWidth / 2, clipHeight / 2, 0);
        } else {
            Main.pushPackedRect(60141076520L, 0, 0);
            Main.drawBackground(0);
            Main.drawString(Main.byteToIndex((byte)0), message, 3);
        }
        Main.popClip();
    }

    public static final void drawBackground(int inset) {
        graphics.setColor(11180441);
        Main.drawFrame(graphics, inset, 0, clipWidth - inset - 1, 0);
        graphics.setColor(10061960);
        graphics.fillRect(inset, 1, clipWidth - inset * 2, (clipHeight - 2) / 2 - 1);
        graphics.setColor(8943479);
        graphics.fillRect(inset, (clipHeight - 2) / 2, clipWidth - inset * 2, clipHeight - 3);
    }

    public static final void drawGradientBackground(int top, boolean ownRect) {
        if (ownRect) {
            Main.pushPackedRect(1125925687656631L, 0, 0);
        }
        int right = clipWidth - 2;
        int bottom = clipHeight - 2;
        int row = top + 1;
        while (row < bottom) {
            graphics.setColor((6 + row + 1) % 2 == 0 ? 3351074 : 3355443);
            Main.drawFrame(graphics, 2, row, right - 1, row);
            ++row;
        }
        Main.drawBorderBox(0, 0, clipWidth, clipHeight, 5588036, 1);
        if (ownRect) {
            Main.popClip();
        }
    }

    public static final void drawDialog(boolean ownRect) {
        Main.drawGradientBackground(1, ownRect);
        Main.drawMenuFrame(true, ownRect);
        Main.drawHud(ownRect, false);
    }

    public static final void drawHud(boolean ownRect, boolean highlighted) {
        if (ownRect) {
            Main.pushPackedRect(1125925687656631L, 0, 0);
        }
        Main.drawBorderBox(2, 2, clipWidth - 4, clipHeight - 4, 1118481, 0);
        Graphics graphics = highlighted ? Main.graphics : Main.graphics;
        int image = highlighted ? 72 : 71;
        Main.drawImageIndex(graphics, image, (clipWidth - 40) / 2, 1, 0);
        if (ownRect) {
            Main.popClip();
        }
    }

    public static final void drawFrameBox(int x, int y, int width, int height, int fillColor, int borderColor) {
        Main.pushRect(x, y, width, height);
        graphics.setColor(fillColor);
        graphics.fillRect(1, 1, clipWidth - 2, clipHeight - 2);
        Main.drawFrame(graphics, 2, 0, clipWidth - 3, 0);
        Main.drawFrame(graphics, 0, 2, 0, clipHeight - 3);
        Main.drawFrame(graphics, clipWidth - 1, 2, clipWidth - 1, clipHeight - 3);
        Main.drawFrame(graphics, 2, clipHeight - 1, clipWidth - 3, clipHeight - 1);
        Main.drawBorderBox(0, 0, clipWidth, clipHeight, borderColor, 0);
        graphics.setColor(13421772);
        Main.drawFrame(graphics, 3, 0, 3, 0);
        Main.drawFrame(graphics, clipWidth - 4, 0, clipWidth - 4, 0);
        Main.popClip();
        Main.pushRect(x + 1, y + 1, width - 2, height - 2);
        Main.drawBorderBox(0, 0, clipWidth, clipHeight, 2232593, 0);
        Main.popClip();
    }

    public static final void drawCenteredBox(int x, int y, int width, int height, int maxHalfHeight, int value, int maxValue) {
        int halfWidth = width / 2;
        int halfHeight = Main.min(value * height / maxValue / 2, maxHalfHeight);
        Main.drawFrameBox(x + width / 2 - halfWidth, y + height / 2 - halfHeight, 2 * halfWidth, 2 * halfHeight, 2236962, 10061960);
    }

    public static final void drawItemSlot(int y, long barRect) {
        TextScroller action = Main.loadCurrentAction();
        action.paint(graphics, 0, y);
        long position = action.bounds;
        y += Main.getY(position) + Main.rectHeight(position) + 2 - Main.getY(barRect);
        if (barRect != -1L) {
            int color;
            if (action instanceof TimedTextScroller || action instanceof StepController) {
                if (!TextScroller.isRunning() && action.hasMore()) {
                    return;
                }
                color = 8921600 + Main.scaleColor(4473856, Main.clockTime(), 4);
                graphics.setColor(color);
            } else {
                if (!TextScroller.isRunning()) {
                    return;
                }
                color = 13395456;
            }
            Main.drawStatusBar(color, barRect, 0, y, 4, true);
        }
    }

    public static final void drawBar(long rect, int height) {
        int elapsed = Main.elapsed();
        int rowHeight = 16 * elapsed / ((elapsed + Main.remaining()) / 2);
        Main.drawTiledRows(rect, height, rowHeight < 16 ? rowHeight : 16);
    }

    public static final void drawHealthBar() {
        int elapsed = Main.elapsed();
        int remaining = Main.remaining();
        int rowHeight = 16 * remaining / ((elapsed + remaining) / 2);
        Main.drawTiledRows(11534526L, 190, rowHeight < 16 ? rowHeight : 16);
    }

    private static final void drawTiledRows(long rect, int height, int rowHeight) {
        Main.pushPackedRect(rect, 0, 0);
        graphics.setColor(0);
        for (int i = 0; i < height; i += 16) {
            graphics.fillRect(0, i, clipWidth, rowHeight);
        }
        Main.popClip();
    }

    public static final void drawStatusBar(int color, long rect, int dx, int dy, int direction, boolean striped) {
        Main.pushPackedRect(rect, dx, dy);
        if (striped) {
            Main.fillStripes(graphics, 0, 0, clipWidth, clipHeight, color, direction);
        } else {
            Main.drawImageIndex(graphics, 55, 0, 0, Main.directionIndex(direction));
        }
        Main.popClip();
    }

    public static void fillStripes(Graphics graphics, int x, int y, int width, int height, int color, int direction) {
        graphics.setColor(color);
        int length = (direction == 1 || direction == 4 ? width : height) - 1;
        int step = 0;
        while (length >= 0) {
            int offset = direction != 4 && direction != 2 ? height - step - 1 : step;
            if (direction != 1 && direction != 4) {
                Main.drawFrame(graphics, x + offset, y + step, x + offset, y + step + length);
            } else {
                Main.drawFrame(graphics, x + step, y + offset, x + step + length, y + offset);
            }
            length -= 2;
            ++step;
        }
    }

    public static final void drawBorderBox(int x, int y, int width, int height, int color, int inset) {
        graphics.setColor(color);
        Main.drawFrame(graphics, x + 2 + inset, y + inset, x + width - 3 - inset, y + inset);
        Main.drawFrame(graphics, x + 1 + inset, y + 1 + inset, x + 1 + inset, y + 1 + inset);
        Main.drawFrame(graphics, x + width - 2 - inset, y + 1 + inset, x + width - 2 - inset, y + 1 + inset);
        Main.drawFrame(graphics, x + inset, y + 2 + inset, x + inset, y + height - 3 - inset);
        Main.drawFrame(graphics, x + width - 1 - inset, y + 2 + inset, x + width - 1 - inset, y + height - 3 - inset);
        Main.drawFrame(graphics, x + 2 + inset, y + height - 1 - inset, x + width - 3 - inset, y + height - 1 - inset);
        Main.drawFrame(graphics, x + 1 + inset, y + height - 2 - inset, x + 1 + inset, y + height - 2 - inset);
        Main.drawFrame(graphics, x + width - 2 - inset, y + height - 2 - inset, x + width - 2 - inset, y + height - 2 - inset);
    }

    public static final void drawBevel(int topColor, int bottomColor) {
        int innerRight = clipWidth - 2;
        int right = clipWidth - 1;
        int bottom = clipHeight - 1;
        int innerBottom = clipHeight - 2;
        int sideBottom = clipHeight - 3;
        graphics.setColor(topColor);
        Main.drawFrame(graphics, 1, 0, innerRight, 0);
        Main.drawFrame(graphics, 0, 1, 0, 1);
        Main.drawFrame(graphics, right, 1, right, 1);
        graphics.setColor(bottomColor);
        Main.drawFrame(graphics, 1, bottom, innerRight, bottom);
        Main.drawFrame(graphics, 0, innerBottom, 0, innerBottom);
        Main.drawFrame(graphics, right, innerBottom, right, innerBottom);
        graphics.setColor(10048819);
        Main.drawFrame(graphics, 0, 2, 0, sideBottom);
        Main.drawFrame(graphics, right, 2, right, sideBottom);
    }

    public static void drawWave(int x, int y, int phase, int baseColor, int pulseColor, int amplitude, int riseRange, int count, int spacing) {
        graphics.setColor(baseColor + Main.scaleColor(pulseColor, phase, 4));
        int i = 0;
        while (i < count) {
            int t = phase + i * spacing;
            int rise = 32 * (t / 20) / 100 % riseRange;
            int dotX = x + Main.sinMul(t / 5 + 90, amplitude);
            int dotY = y - rise - Main.sinMul(t / 5, 2);
            graphics.fillRect(dotX, dotY, 2, 2);
            ++i;
        }
    }

  public static final int scaleColor(int color, int phase, int period) {
    int red = (color & 16711680) >> 16;
    int green = (color & '\uff00') >> 8;
    int blue = color & 255;
    int factor = sinMul(phase / period % 180, 1000);
    return red * factor / 1000 << 16 | green * factor / 1000 << 8 | blue * factor / 1000;
  }

  public static final void drawSparks(int x, int y, int targetX, int targetY, int count, int phase, int color, int progress, int duration) {
    count = count * 100 / 100;
    int step = progress / 10;
    int dx = x - targetX;
    int dy = y - targetY;
    graphics.setColor(color);
    for (int i = 0; i < count; ++i) {
      int pos = min(progress + i * min(step, 83), duration);
      int radius = 2 + sinMul(180 * pos / duration, 4);
      int shiftX = dx * pos / duration;
      int angle = pos / 3 + i * 21 + phase;
      int shiftY = dy * pos / duration;
      int wobble = sinMul(180 * pos / duration, 16 * (i % 3 - 1));
      int sparkX = x + sinMul(angle + 90, radius) + wobble - shiftX;
      int sparkY = y - sinMul(angle, radius / 3) - shiftY;
      int distX;
      if ((distX = sparkX - targetX) < 0) {
        distX = -distX;
      }

      if (distX > 1) {
        int distY;
        if ((distY = sparkY - targetY) < 0) {
          distY = -distY;
        }

        if (distY > 1) {
          graphics.fillRect(sparkX, sparkY, 2, 2);
        }
      }
    }

  }

  public static final void drawPaletteCell(Graphics g, int paletteIdx, int x, int y, int size, int shade) {
    if (paletteIdx < 0 || paletteIdx >= 15) {
      paletteIdx = 1;
    }

    shade = BoardLogic.palette[paletteIdx] - shade;
    g.setColor(shade == 0 ? 0 : shade);
    g.fillRect(x, y, size, size);
  }

  public static final void drawSpriteSet(int tileX, int tileY, byte frame, Graphics g, int viewX, int drawX, int drawY, int imageIndex, int viewY, int viewW, int viewIndex, int clipW, int clipH, boolean useTile) {
    setEffectParams(viewIndex, viewX, viewY, viewW, clipW, clipH, 0, 0);
    if (useTile) {
      drawSpriteOnTile(drawX, drawY, tileX, tileY, frame, 64, imageIndex, 64, 0);
    } else {
      drawImageIndex(g, 64, drawX, drawY, imageIndex);
    }

  }

  public static final void clearBackdrop() {
    Graphics g;
    if ((g = Main.activeGraphics) != null) {
      g.setColor(BoardLogic.palette[0]);
      g.fillRect(0, 0, 192, 192);
    }

  }

  public static final void restartResumableSound() {
    if (resumableSound != -1 && isResumableSound(resumableSound)) {
      playSoundAndRemember(resumableSound);
    }

  }

  public static final void playSoundAndRemember(int page) {
    startSound(page);
    if (isResumableSound(page)) {
      Main.resumableSound = page;
    }

  }

  public static final boolean isResumableSound(int page) {
    if (page != 0 && page != 2 && page != 4 && page != 6 && page != 8 && page != 10) {
      return false;
    } else {
      return true;
    }
  }

  public static final void resetSoundToggleTime() {
    lastSoundToggleTime = 0;
  }

  public static final void syncSoundSetting() {
    soundSetting = (byte)(isSoundEnabled() ? 1 : 0);
  }

  public static final void enableSound() {
    soundSetting = 1;
    setSoundEnabled(true);
  }

  public static boolean soundStateChanged() {
    if (soundSetting != (isSoundEnabled() ? 1 : 0)) {
      return true;
    } else {
      return false;
    }
  }

  public static void toggleSound() {
    int now;
    // Ignore toggles closer than 200 ticks to the previous one
    if ((now = clockTime()) - lastSoundToggleTime < 200) {
      return;
    } else {
      lastSoundToggleTime = now;
      setSoundEnabled(!isSoundEnabled());
      markDirty(false);
      return;
    }
  }

  public static final int readSoundSetting(byte[] data, int offset) {
    soundSetting = data[offset++];
    setSoundEnabled(soundSetting != 0);
    return offset;
  }

  public static final int writeSoundSetting(byte[] data, int offset) {
    data[offset++] = soundSetting;
    return offset;
  }

  public static final String describeSound() {
    return new StringBuffer().append(getString(0)).append(" ").append(getString(isSoundEnabled() ? 1 : 2)).toString();
  }

  public static final void setMaxLife(int value, boolean notify) {
    int oldTime = maxLife;
    int newTime = min(29700, value);
    
    if (oldTime != 29700 && newTime == 29700) {
      lastRegenTick = gameClock;
      if (notify) queueMessage(77, false);
    }

    if (notify) {
      int oldSolved = countSolved();
      maxLife = newTime;
      maxLifeUnits = maxLife / 300;
      maxLifeText = new StringBuffer().append(maxLifeUnits).append("").toString();
      
      if (countSolved() <= oldSolved) return;
      addMessage(76, false, new StringBuffer().append(maxLife / 300).append("").toString());
    } else {
      maxLife = newTime;
      maxLifeUnits = maxLife / 300;
      maxLifeText = new StringBuffer().append(maxLifeUnits).append("").toString();
    }

  }

  public static final void setLevel(byte level, boolean reset) {
    BoardLogic.silentMode = reset;
    currentLevel = level;
    runCommand(31);
  }

  public static final boolean isLevelSolved(int level) {
    if (maxLifeUnits >= levelThresholds[level]) return true;
    return false;
  }

  public static final int grantFlag(int flag, int currentFlags, int messageId, String msgArg, boolean once, boolean showImmediately) {
    if (isFlagSet(flag, currentFlags)) return currentFlags;

    if (messageId != -1 && (!once || bitCount(currentFlags) == 0)) {
      addMessage(messageId, showImmediately, msgArg);
    }

    return currentFlags | 1 << flag;

  }

  public static final boolean isFlagSet(int flag, int flags) {
    if ((flags & 1 << flag) != 0) return true;

    return false;
  }

  public static final void startNewGame() {
    restartLevel(false, true);
    loadLevelHeader();
    bonusAvailable = true;
    player.setState((byte)1);
    cursorIndex = 0;
    currentLevel = 0;
    unlockedCharacters = 2;
    activeCharacter = 1;
    collectedItems = 0;
    mapLoaded = false;
    clearFlags();
    setMaxLife(7500, false);
    hasTutorial = false;
    isInitialized = false;
    inGame = false;
    BoardLogic.silentMode = false;
    firstRun = false;
    life = 7500;
  }

  public static final void awardItem(int itemId, boolean fromMap) {
    int collected = bitCount(collectedItems);
    int msgId;
    if (collected == 0) {
      msgId = 72;
    } else {
      msgId = 73;
    }

    String msgArg = Integer.toString(5);
    collectedItems = grantFlag(itemId, collectedItems, msgId, msgArg, false, false);
    mapLoaded = true;
    if (collected > 0) {
      setMaxLife(maxLife + 1500, true);
    }

    if (fromMap) consumeItem(5);
    player.setState((byte)1);
  }

  public static final boolean hasFlag(int flag) {
    return isFlagSet(flag, collectedItems);
  }

  public static final void drawUnitMarker(Unit unit) {
    int x = unit.pixelX;
    int y = unit.pixelY;
    if (unit.state == 10) {
      int slotTicks = unit.stateTicks;
      int off = sinMul((gameClock + unit.phaseOffset) / 10, 3);
      y += off - 8;
      drawItemSlot(unit, 43, 0, x, y, false, slotTicks, 20, false);
    } else if ((1 & (cursorIndex != 0 ? 1 : 0)) != 0 && (dialStartTick == -1 || gameClock - dialStartTick < 2000)) {
      drawAngleDial(unit, 0, dialStartTick, x, y);
    } else {
      int off = sinMul((gameClock + unit.phaseOffset) / 5, 4) - 8;
      int shadowSize = 16 + off - 2;
      int shadowX = x - shadowSize / 2;
      int shadowY = y - 16 - shadowSize / 2 + 21 + 2;

      graphics.setColor(3364198);
      graphics.fillArc(shadowX, shadowY, shadowSize, shadowSize / 2, 0, 360);
      drawSpriteOnTile(x, y + off, unit.tileX, unit.tileY, unit.getTileBelow(), 43, 0, 26, 0);
    }
  }

  public static final void drawAngleDial(Unit unit, int paletteIdx, int startTime, int x, int y) {
    int angle = gameClock / 2 % 360;
    int handLength = startTime == -1 ? 80 : max(0, (1500 - gameClock + startTime) * 161 / 2 / 1500);

    graphics.setColor(4473924);
    graphics.fillArc(x - 8, y - 8 / 2, 16, 8, 0, 360);

    graphics.setColor(6710886);
    graphics.fillArc(x - 5, y - 5 / 2 - 1, 10, 5, 0, 360);

    // The hand behind the unit is drawn first, the one in front after it
    if (angle < 180) {
      drawHand(x, y, angle, handLength);
    } else {
      drawHand(x, y, angle + 180, handLength);
    }

    int bob = sinMul((gameClock + unit.phaseOffset) / 6, 4) - 8;
    drawSpriteOnTile(x, y + bob, unit.tileX, unit.tileY, unit.getTileBelow(), 43, paletteIdx, 26, 0);
    if (angle >= 180) {
      drawHand(x, y, angle, handLength);
    } else {
      drawHand(x, y, angle + 180, handLength);
    }

  }

  private static final void drawHand(int x, int y, int angle, int length) {
    graphics.setColor(52479);
    graphics.fillRect(x + sinMul(angle + 90, 10), y - sinMul(angle, 5) - length, 2, length);
    graphics.setColor(10092543);
    graphics.fillRect(x + sinMul(angle + 90 + 10, 10), y - sinMul(angle + 10, 5) - length, 2, length);
    graphics.setColor(13434879);
    graphics.fillRect(x + sinMul(angle + 90 + 10 + 10, 10), y - sinMul(angle + 10 + 10, 5) - length, 2, length);
  }

  public static final void renderTile(WorldObject obj) {
    if (obj.subtype == 21 && !flashing && !busy) {
      if (bonusAvailable) {
        queueMessage(82, false);
      }

      int tileX = obj.tileX;
      int tileY = obj.tileY;
      createUnitAt(tileX, tileY, 50, true);
      BoardLogic.setTile(tileX, tileY, (byte)0);
      markColumnDirty(tileX, tileY);
      flashing = true;
      bonusAvailable = false;
    }

  }

  public static final void spawnPlayer() {
    if (soundEnabled) return;

    playSoundAndRemember(10);
    long cell = findTileCoord((byte)8);
    long center = cellCenter((int)(cell >> 32), (int)cell);
    WorldObject.create((byte)21, center, player.elevation);
    cameraPanX = (int)(center >> 32);
    cameraPanY = (int)center;
    BoardLogic.cameraMode = 2;
    soundEnabled = true;
    player.setState((byte)0);
  }

  public static final void clearFlashing() {
    flashing = false;
    soundEnabled = false;
  }

  public static final boolean findMatchNear(int x, int y, int cost) {
    boolean found = false;
    int matchX = -1;
    int matchY = -1;
    for (int cx = x - 1; !found && cx <= x + 1; ++cx) {
      for (int cy = y - 1; !found && cy <= y + 1; ++cy) {
        if (isPlayableCell(cx, cy) && lookupCost(getTile(cx, cy), false) == cost) {
          found = true;
          matchX = cx;
          matchY = cy;
        }
      }
    }

    if (found) {
      Unit unit = findUnitAt(matchX, matchY);
      if (unit != null) {
        splitUnit(unit, matchX, matchY, null);
        long coord = cellCenter(matchX, matchY);
        WorldObject.create((byte)1, coord, unit.elevation);
      }
    }

    return found;
  }

  public static final boolean isSnake(Unit u) {
    if (u.subtype != 8 && u.subtype != 1) return false;
    return true;
  }

  public static final void clearDirectionTable() {
    segmentSlots = new int[127];
  }

  public static final int allocSlot() {
    for (int i = 1; i < 127; ++i) {
      if (segmentSlots[i] == 0) return i;
    }

    return Integer.MIN_VALUE;
  }

  public static final int countFreeSlots() {
    int count = 0;
    for (int i = 1; i < 127; ++i) {
      if (segmentSlots[i] == 0) ++count;
    }

    return count;
  }

  public static final void releaseSlot(int slot) {
    segmentSlots[slot] = 0;
  }

  public static final boolean isPlayableCell(int x, int y) {
    byte cell;
    byte mapTile;
    if ((cell = BoardLogic.getTile(x, y)) != 57 && cell != 58 && ((mapTile = getTile(x, y)) < 34 || mapTile > 36)) {
      return false;
    } else {
      return true;
    }
  }

  public static Unit createUnitAt(int x, int y, int maxLen, boolean isPlayer) {
    if (countFreeSlots() < maxLen - 2) return null;

    Unit u = new Unit(isPlayer ? (byte)1 : (byte)8, false);
    u.pathLength = 0;
    u.maxPathLength = maxLen;
    u.headIndex = -1;
    moveHeadTo(u);
    // World coordinates are 16.16 fixed point, centred in the cell
    int worldX = x * 65536 + 32768 + 0;
    int worldY = y * 65536 + 32768 + 0;
    u.setPosition((long)worldX << 32 | (long)worldY & 4294967295L);
    u.setDirection(4);
    return u;
  }

  public static Unit createPathUnit(long[] positions, int startIdx, int endIdx, int offsetX, int offsetY, int direction, boolean isPlayer) {
    int pathLen = endIdx - startIdx + 1;
    if (pathLen < 3) return null;

    long[] newPath = new long[pathLen];
    System.arraycopy(positions, startIdx, newPath, 0, pathLen);
    long endPos = newPath[pathLen - 1];
    long startPos = newPath[0];
    int endTileX = (int)(endPos >> 32);
    int endTileY = (int)endPos;
    int startTileX = (int)(startPos >> 32);
    int startTileY = (int)startPos;
    Unit u = new Unit(isPlayer ? (byte)1 : (byte)8, false);
    clearSegment(newPath, pathLen - 1);
    clearSegment(newPath, 0);
    BoardLogic.setTile(endTileX, endTileY, (byte)57);
    BoardLogic.setTile(startTileX, startTileY, (byte)58);
    u.positions = newPath;
    u.pathLength = pathLen;
    u.headIndex = pathLen - 1;
    u.maxPathLength = pathLen;
    moveHeadTo(u);
    int worldX = endTileX * 65536 + 32768 + offsetX;
    int worldY = endTileY * 65536 + 32768 + offsetY;
    u.setPosition((long)worldX << 32 | (long)worldY & 4294967295L);
    u.setDirection(direction);
    return u;
  }

  public static final void reversePath(Unit u) {
    if (u.pathLength < 3) return;

    long[] positions = u.positions;
    int pathLen = u.pathLength;
    int headIdx = (u.headIndex + 1) % pathLen;
    int headDirection = segmentDirection(u, headIdx);
    long[] reversed = new long[pathLen];
    int srcIdx = headIdx;
    for (int i = pathLen - 1; i >= 0; --i) {
      reversed[i] = positions[srcIdx];
      srcIdx = (srcIdx + 1) % pathLen;
    }

    byte dir = (byte)oppositeDirection(headDirection);
    if (u.active) u.removeFromWorld();

    createPathUnit(reversed, 0, pathLen - 1, 0, 0, dir, u.subtype == 1);
  }

  public static final void splitUnit(Unit u, int x, int y, Projectile proj) {
    if (proj != null) {
      long center = cellCenter(x, y);
      moveActorTo(proj, (int)(center >> 32), (int)center, true);
    }

    long[] positions = u.positions;
    int pathLen;
    if ((pathLen = u.pathLength) <= 3) {
      spawnPathCells(u, positions, pathLen);
    } else {
      long[] path = rotatedCopy(positions, pathLen, u.headIndex, pathLen - 1);
      int index = indexOfCell(path, pathLen, x, y);
      int endIndex = pathLen - 1;
      long cellOffset = unitCellOffset(u);
      int offsetX = (int)(cellOffset >> 32);
      int offsetY = (int)cellOffset;
      clearSegment(path, 0);
      clearSegment(path, index);
      clearSegment(path, endIndex);
      Unit firstPart = null;
      Unit secondPart = null;
      if (index == 0) {
        clearSegment(path, index + 1);
        firstPart = createPathUnit(path, index + 1, endIndex, offsetX, offsetY, u.directionMask, u.subtype == 1);
        if (firstPart == null) {
          spawnPathCells(u, positions, pathLen);
          return;
        }

        if (!u.active) {
          return;
        }
      } else {
        if (index == endIndex) {
          clearSegment(path, index - 1);
          firstPart = createPathUnit(path, 0, index - 1, offsetX, offsetY, u.directionMask, u.subtype == 1);
          if (firstPart == null) {
            spawnPathCells(u, positions, pathLen);
            return;
          }

          if (u.active) u.removeFromWorld();

          reversePath(firstPart);
          return;
        }

        clearSegment(path, index + 1);
        clearSegment(path, index - 1);
        firstPart = createPathUnit(path, 0, index - 1, offsetX, offsetY, u.directionMask, u.subtype == 1);
        secondPart = createPathUnit(path, index + 1, endIndex, offsetX, offsetY, u.directionMask, u.subtype == 1);
        if (firstPart == null && secondPart == null) {
          spawnPathCells(u, positions, pathLen);
          return;
        }

        if (!u.active) {
          return;
        }
      }

      u.removeFromWorld();
    }
  }

  private static long[] rotatedCopy(long[] src, int srcLen, int startIdx, int endIdx) {
    long[] copy;
    if (startIdx == endIdx) {
      copy = src;
    } else {
      copy = new long[srcLen];
      System.arraycopy(src, startIdx + 1, copy, 0, endIdx - startIdx);
      System.arraycopy(src, 0, copy, endIdx - startIdx, startIdx + 1);
    }

    return copy;
  }

  public static final void spawnPathCells(Unit u, long[] positions, int posCount) {
    long endPos = positions[u.headIndex];
    int endTileX = (int)(endPos >> 32);
    int endTileY = (int)endPos;
    WorldObject.create((byte)1, cellCenter(endTileX, endTileY), u.elevation);

    for (int i = 0; i < posCount; ++i) {
      long pos = positions[i];
      int tileX = (int)(pos >> 32);
      int tileY = (int)pos;
      WorldObject.create((byte)1, cellCenter(tileX, tileY), u.elevation);
      clearSegment(positions, i);
    }

    if (u.active) u.removeFromWorld();

    if (isLastLevel && findActorOfType(9, 1) == null) {
      updateActiveUnits();
      advanceLevel();
    }

  }

  public static final long unitCellOffset(Unit u) {
    int worldX = (int)(u.position >> 32);
    int subX = worldX % 0x10000 - 32768;
    int subY = (int)u.position % 0x10000 - 32768;
    return (long)subX << 32 | (long)subY & 4294967295L;
  }

  public static final int indexOfCell(long[] positions, int posCount, int x, int y) {
    for (int i = 0; i < posCount; ++i) {
      long pos = positions[i];
      int cellX = (int)(pos >> 32);
      if (pos > 0L && cellX == x && (int)pos == y) {
        return i;
      }
    }

    return -1;
  }

  public static final Unit findUnitAt(int x, int y) {
    WorldObject current = getHead();

    while (true) {
      WorldObject obj = current;
      if (current == null) {
        return null;
      }

      Unit u;
      if (obj instanceof Unit && isSnake(u = (Unit)obj) && indexOfCell(u.positions, u.pathLength, x, y) != -1) {
        return u;
      }

      current = obj.findNextActive();
    }
  }

	public static final void advanceSnake(Unit snake) {
		boolean moved;
		while (!(moved = snake.moveDir(snake.directionMask, false, true)) && snake.stepSize > 4096) {
		}

		if (!snake.active) {
			return;
		}

		int tileX = snake.tileX;
		int tileY = snake.tileY;
		if (moved) {
			if (activeCharacter != 3 && snake.pathLength == snake.maxPathLength) {
				int playerX = player.tileX;
				int playerY = player.tileY;
				if (tileX == playerX && (snake.directionMask == 2 || snake.directionMask == 8)
						|| tileY == playerY && (snake.directionMask == 1 || snake.directionMask == 4)) {
					int towardPlayer = directionOf(playerX - tileX, playerY - tileY);
					if (!snake.isBlockedToward(tileX, tileY, towardPlayer)) {
						snake.setDirection(towardPlayer);
						placeSegment(snake, tileX, tileY, snake.directionMask);
					}
				}
			}
		} else {
			int leftDir = rotateCounterClockwise(snake.directionMask);
			int rightDir = rotateClockwise(snake.directionMask);
			boolean leftBlocked = snake.isBlockedToward(tileX, tileY, leftDir);
			boolean rightBlocked = snake.isBlockedToward(tileX, tileY, rightDir);
			int newDir;
			if (!leftBlocked && !rightBlocked) {
				if (snake.pathLength == snake.maxPathLength) {
					newDir = random(100) < 50 ? leftDir : rightDir;
				} else {
					newDir = leftDir;
				}
			} else if (!leftBlocked) {
				newDir = leftDir;
			} else {
				if (rightBlocked) {
					reversePath(snake);
					return;
				}

				newDir = rightDir;
			}

			snake.setDirection(newDir);
			placeSegment(snake, tileX, tileY, snake.directionMask);
		}

		long position = snake.position;
		long center = cellCenter(tileX, tileY);
		int headX;
		int headY;
		// Keep the coordinate along the direction of travel, snap the other one to the cell center
		if (snake.directionMask != 1 && snake.directionMask != 4) {
			headX = (int) (position >> 32);
			headY = (int) center;
		} else {
			headX = (int) (center >> 32);
			headY = (int) position;
		}

		moveActorTo(snake, headX, headY, false);
		if (BoardLogic.cameraMode != 0 && snake.subtype == 1 && snake.pathLength < snake.maxPathLength) {
			cameraPanX = headX;
			cameraPanY = headY;
			BoardLogic.cameraMode = 2;
		} else if (BoardLogic.cameraMode == 2) {
			cameraPanX = (int) (player.position >> 32);
			cameraPanY = (int) player.position;
			BoardLogic.cameraMode = 3;
			player.setState((byte) 1);
		}

		setFacing(snake, headX, headY);
	}

	public static final void moveHeadTo(Unit snake) {
		setFacing(snake, (int) (snake.position >> 32), (int) snake.position);
	}

	public static final void setFacing(Unit snake, int x, int y) {
		int offset = (x * directionDx(snake.directionMask) + y * directionDy(snake.directionMask)) % 65536;
		if (offset < 0) {
			offset += 65536;
		}

		int frame = min(2, 3 * (65536 - offset) / 65536);
		if (offset == 0 && (snake.directionMask == 1 || snake.directionMask == 8)) {
			frame = 0;
		}

		snake.headFrame = frame;
	}

	private static void placeSegment(Unit snake, int tileX, int tileY, int direction) {
		moveActorTo(snake, tileX * 65536 + 32768 + directionDx(direction) * 28672,
				tileY * 65536 + 32768 + directionDy(direction) * 28672, false);
	}

	public static final int segmentDirection(Unit snake, int index) {
		int next = (index + 1) % snake.pathLength;
		return directionOf(segmentX(snake, next) - segmentX(snake, index), segmentY(snake, next) - segmentY(snake, index));
	}

	public static final void drawSnake(Unit snake) {
		int tileX = snake.tileX;
		int tileY = snake.tileY;
		int screenX = tileX * 65536 + 32768 >> 12;
		int screenY = (tileY * 65536 + 32768 >> 12) - 16 * (snake.elevation >> 12);
		int sprite = snake.headFrame * 4 + directionIndex(snake.directionMask);
		drawSpriteOnTile(screenX, screenY, tileX, tileY, snake.getTileBelow(), 35, sprite, 16, 0);
		if (snake.positions != null) {
			int next = (snake.headIndex + 1) % snake.pathLength;
			if (next != snake.headIndex) {
				drawSegment(snake, snake.pathLength < snake.maxPathLength, next);
			} else {
				int back = oppositeDirection(snake.directionMask);
				int tailSprite = 8 + directionIndex(back);
				drawSpriteOnTile(screenX + directionDx(back) * 16, screenY + directionDy(back) * 16, tileX, tileY, getTile(tileX, tileY), 35, tailSprite,
						16, 0);
			}
		}
	}

	public static final void drawSegment(Unit snake, boolean growing, int index) {
		int frame;
		if (!growing) {
			switch (snake.headFrame) {
			case 0:
				return;
			case 1:
				frame = 2;
				break;
			default:
				frame = 1;
			}
		} else {
			frame = 1;
		}

		int segX = segmentX(snake, index);
		int segY = segmentY(snake, index);
		int direction = segmentDirection(snake, index);
		int back = oppositeDirection(direction);
		int screenX = segX * 65536 + 32768 >> 12;
		int screenY = (segY * 65536 + 32768 >> 12) - 16 * (snake.elevation >> 12);
		int sprite;
		int headSprite;
		byte tile;
		int drawX;
		int drawY;
		if (growing) {
			headSprite = directionIndex(direction);
			drawSpriteOnTile(screenX, screenY, segX, segY, getTile(segX, segY), 35, headSprite, 16, 0);
			sprite = 8 + directionIndex(back);
			drawX = screenX + directionDx(back) * 16;
			drawY = screenY + directionDy(back) * 16;
			tile = getTile(segX, segY);
		} else {
			headSprite = frame * 4 + directionIndex(back);
			drawX = screenX;
			drawY = screenY;
			sprite = headSprite;
			tile = getTile(segX, segY);
		}

		drawSpriteOnTile(drawX, drawY, segX, segY, tile, 35, sprite, 16, 0);
	}

	public static boolean isBlockedAhead(Unit snake) {
		if (snake.positions == null) {
			return false;
		} else {
			int next = (snake.headIndex + 1) % snake.pathLength;
			if (next == snake.headIndex) {
				return false;
			} else {
				int segX = segmentX(snake, next);
				int segY = segmentY(snake, next);
				long center = cellCenter(segX, segY);
				byte tile = getTile(segX, segY);
				return BoardLogic.isVisible(center, tables[8][tableColumns[8] * tile + 0]);
			}
		}
	}

	public static final int segmentX(Unit snake, int index) {
		long packed = snake.positions[index];
		return packed < 0L ? Integer.MIN_VALUE : (int) (packed >> 32);
	}

	public static final int segmentY(Unit snake, int index) {
		long packed = snake.positions[index];
		return packed < 0L ? Integer.MIN_VALUE : (int) packed;
	}

	public static final void growSnake(Unit snake, int x, int y) {
		byte tile = BoardLogic.getTile(x, y);
		if (tile == 57) {
			return;
		}

		if (snake.pathLength < snake.maxPathLength) {
			long[] oldPositions = snake.positions;
			int oldLength = snake.pathLength;
			++snake.pathLength;
			snake.positions = new long[snake.pathLength];
			if (oldPositions != null) {
				System.arraycopy(oldPositions, 0, snake.positions, 0, oldLength);
			}

			snake.positions[snake.pathLength - 1] = Long.MIN_VALUE;
		}

		if (snake.headIndex != -1) {
			int prevX = segmentX(snake, snake.headIndex);
			int prevY = segmentY(snake, snake.headIndex);
			if (prevX == x && prevY == y) {
				return;
			}

			byte prevTile = getTile(prevX, prevY);
			byte bodyTile = (byte) (34 + tables[8][tableColumns[8] * prevTile + 0]);
			BoardLogic.paintArea(prevX, prevY, bodyTile, false);
			byte slot = (byte) allocSlot();
			BoardLogic.packCell(segmentSlots, slot, prevX, prevY, bodyTile, prevTile, directionOf(x - prevX, y - prevY));
			BoardLogic.setTile(prevX, prevY, (byte) -slot);
			int stale = (snake.headIndex + 2) % snake.pathLength;
			clearSegment(snake.positions, stale);
			int next;
			if ((next = (snake.headIndex + 1) % snake.pathLength) != snake.headIndex
					&& snake.positions[next] != Long.MIN_VALUE) {
				BoardLogic.setTile((int) (snake.positions[next] >> 32), (int) snake.positions[next],
						(byte) 0);
			}
		}

		snake.headIndex = (snake.headIndex + 1) % snake.pathLength;
		// Tile coordinates packed as x in the high and y in the low 32 bits
		snake.positions[snake.headIndex] = (long) x << 32 | (long) y & 4294967295L;
		BoardLogic.setTile(x, y, (byte) 57);
		int next;
		if ((next = (snake.headIndex + 1) % snake.pathLength) != snake.headIndex
				&& snake.positions[next] != Long.MIN_VALUE) {
			BoardLogic.setTile((int) (snake.positions[next] >> 32), (int) snake.positions[next],
					(byte) 58);
		}
	}

	public static final void clearSegment(long[] positions, int index) {
		if (positions[index] == Long.MIN_VALUE) {
			return;
		}

		int x = (int) (positions[index] >> 32);
		int y = (int) positions[index];
		byte tile = BoardLogic.getTile(x, y);
		if (tile < 0) {
			BoardLogic.paintArea(x, y, (byte) BoardLogic.getCount(segmentSlots, -tile), false);
			releaseSlot(-tile);
		}

		BoardLogic.setTile(x, y, (byte) 0);
	}

	public static final void loadLevelHeader() {
		readResourceEntry("/levels", 0, false);
		int offset = 0;
		levelCount = resourceBuffer[offset++];
		requiredItems = resourceBuffer[offset++];
		itemKindCount = resourceBuffer[offset++];
		itemCounts = new byte[itemKindCount];

		int i;
		for (i = 0; i < itemKindCount; ++i) {
			itemCounts[i] = resourceBuffer[offset++];
		}

		itemTypes = new byte[levelCount];

		for (i = 0; i < levelCount; ++i) {
			itemTypes[i] = resourceBuffer[offset++];
		}

	}

	public static int getLevelCount() {
		return levelCount;
	}

	public static final byte getColorRule(int index) {
		return colorRules[index];
	}

	public static final int getGoalRule(int index) {
		return goalRules[index];
	}

	public static final boolean isTileSolid(int x, int y, int a, int b, int c) {
		return BoardLogic.isHigherThan(x, y, a, b, c);
	}

	public static final boolean canOccupy(Unit unit, int x, int y, int a, int b, int c) {
		if (BoardLogic.blocksUnit(unit, x, y, a, b, c)) {
			return true;
		} else {
			byte tile = BoardLogic.getTile(x, y);
			if (tile == 0) {
				return false;
			} else {
				return unit.subtype == 0 ? tile == 48 : isSnake(unit);
			}
		}
	}

	public static final void markNeighbors(int x, int y) {
		for (int row = y - 1; row <= y + 1; ++row) {
			for (int col = x - 1; col <= x + 1; ++col) {
				setCellDirty(col, row);
			}
		}

	}

	public static final String formatLevelName(int level) {
		if (level == 0) {
			return getString(87);
		} else {
			StringBuffer buffer = new StringBuffer(getString(88));
			replacePlaceholder(buffer, 0, level + "");
			return buffer.toString();
		}
	}

	public final void beginLevelLoad() {
		prepareState();
		levelLoadSteps = 13;
		levelLoadStep = 0;
	}

	public static void runState() {
		switch (levelLoadStep) {
			case 0 -> waitForResourcesLoaded();
			case 1 -> {
			}
			case 2 -> {
				BoardLogic.clearTiles();
				BoardLogic.savedX = -1;
				BoardLogic.savedY = -1;
			}
			case 3 -> readResourceEntry("/levels", currentLevel + 1, false);
			case 4 -> {
				dataOffset = 0;
				int size;
				if (currentLevel == 0) {
					for (size = 0; size < 9; ++size) {
						goalRules[size] = resourceBuffer[dataOffset++];
					}
				} else {
					for (size = 0; size < 5; ++size) {
						colorRules[size] = resourceBuffer[dataOffset++];
					}
				}

				mapWidth = resourceBuffer[dataOffset++];
				mapHeight = resourceBuffer[dataOffset++];
				size = mapWidth * 16;
				if (size < 166) {
					boardScreenX = 5 + (166 - size) / 2;
					boardScreenWidth = size;
				} else {
					boardScreenX = 5;
					boardScreenWidth = 166;
				}

				size = mapHeight * 16;
				if (size < 161) {
					boardScreenY = 18 + (161 - size) / 2;
					boardScreenHeight = size;
				} else {
					boardScreenY = 18;
					boardScreenHeight = 161;
				}

				viewWidth = boardScreenWidth << 12;
				viewHeight = boardScreenHeight << 12;
				BoardLogic.minX = boardScreenWidth + 1 << 12;
				BoardLogic.minX /= 2;
				BoardLogic.minY = boardScreenHeight + 1 << 12;
				BoardLogic.minY /= 2;
				BoardLogic.maxX = mapWidth * 65536 - BoardLogic.minX;
				if (BoardLogic.minX > BoardLogic.maxX) {
					BoardLogic.maxX = BoardLogic.minX;
				}

				BoardLogic.maxY = mapHeight * 65536 - BoardLogic.minY;
				if (BoardLogic.minY > BoardLogic.maxY) {
					BoardLogic.maxY = BoardLogic.minY;
				}
			}
			case 5 -> dataOffset = BoardLogic.loadTerrain(dataOffset);
			case 6 -> dataOffset = BoardLogic.loadObjects(dataOffset, cursorIndex, currentLevel);
			case 7 -> {
				BoardLogic.collectCrystals();
				isLastLevel = currentLevel == levelCount - 1;
			}
			case 8 -> {
				moveToTarget();
				syncCursor();
				if (isLastLevel) {
					int collected;
					if ((collected = bitCount(collectedItems)) < requiredItems) {
						int missing;
						addMessage((missing = requiredItems - collected) == 1 ? 79 : 80, false, missing + "");
						player.setState((byte) 47);
					} else if (bonusAvailable) {
						queueMessage(81, false);
					}
				}

				BoardLogic.cameraLeadX = 0;
				BoardLogic.cameraLeadY = 0;
				overrideGridX = -1;
				overrideGridY = -1;
				Unit.deployedCount = 0;
				cursorIndex = currentLevel;
				levelTitle = formatLevelName(cursorIndex);
			}
			case 9 -> {
				invalidateCache();

				int row;
				for (row = 0; row < mapHeight; ++row) {
					for (int col = 0; col < mapWidth; ++col) {
						refreshTile(col, row);
					}
				}
			}
			case 10 -> {
				int elapsed = clock.elapsed;
				markLevelComplete();
				prevHead = -1;
				lastMoveTick = elapsed;
				lastSpawnTick = 0;
				lastCrystalEffectTick = 0;
				lastAmbientTick = 0;
				lastRegenTick = 0;
				locked = false;
				BoardLogic.shakeStart = -1;
				lastHitTick = -1;
				buildType = Integer.MIN_VALUE;
				dialStartTick = -1;
				levelDone = false;
				syncTileFlags();
				alive = false;
				resumableSound = -1;
			}
			case 11 -> {
				WorldObject actor = getHead();

				while (true) {
					WorldObject current;
					if (actor == null) {
						levelLoadStep++;
						return;
					}

					current = actor;
					current.updateVisibility();
					actor = current.findNextActive();
				}
			}
			case 12 -> {
				playSoundAndRemember(getPointIndexed(currentLevel % levelCount));
			}
			default -> {
				if (elapsed() > 2000) {
					runCommand(30);
				}
			}
		}

		levelLoadStep++;
	}

	public static final void restartLevel(boolean locked, boolean keyHeld) {
		Main.locked = locked;
		Main.keyHeld = keyHeld;
		removeAllActors();
		Main.keyHeld = false;

		for (int slot = 0; slot < 127; ++slot) {
			releaseSlot(slot);
		}

		clearFlashing();
		recordTileFlags();
		BoardLogic.crystalPositions = null;
		BoardLogic.crystalCount = 0;
	}

	public static void restartFromCheckpoint() {
		restartLevel(false, true);
		restoreSave();
		levelDone = true;
		setLevel(currentLevel, BoardLogic.silentMode);
	}

	public static final void restoreSave() {
		if (savedLevelTileFlags == null) {
			return;
		}
		player.setState(savedPlayerState);
		cursorIndex = savedCursorIndex;
		currentLevel = savedLevel;
		unlockedCharacters = savedUnlockedCharacters;
		activeCharacter = savedActiveCharacter;
		collectedItems = savedCollectedItems;
		mapLoaded = savedMapLoaded;
		levelTileFlags = new byte[checkpointSize];
		System.arraycopy(savedLevelTileFlags, 0, levelTileFlags, 0, checkpointSize);
		itemCounts = new byte[itemKindCount];
		System.arraycopy(savedItemCounts, 0, itemCounts, 0, itemKindCount);
		maxLife = savedMaxLife;
		maxLifeUnits = maxLife / 300;
		maxLifeText = maxLifeUnits + "";
		hasTutorial = savedHasTutorial;
		isInitialized = savedIsInitialized;
		inGame = savedInGame;
		BoardLogic.silentMode = savedSilentMode;
		firstRun = isFinished;
		life = savedLife;
	}

	public static final void saveGame() {
		savedPlayerState = player.state;
		savedCursorIndex = cursorIndex;
		savedLevel = currentLevel;
		savedUnlockedCharacters = unlockedCharacters;
		savedActiveCharacter = activeCharacter;
		savedCollectedItems = collectedItems;
		savedMapLoaded = mapLoaded;
		savedLevelTileFlags = new byte[checkpointSize];
		System.arraycopy(levelTileFlags, 0, savedLevelTileFlags, 0, checkpointSize);
		savedItemCounts = new byte[itemKindCount];
		System.arraycopy(itemCounts, 0, savedItemCounts, 0, itemKindCount);
		savedMaxLife = maxLife;
		savedHasTutorial = hasTutorial;
		savedIsInitialized = isInitialized;
		savedInGame = inGame;
		savedSilentMode = BoardLogic.silentMode;
		isFinished = firstRun;
		savedLife = life;
	}

	public static final void syncCursor() {
		BoardLogic.cameraMode = 3;
		BoardLogic.scrollTo(BoardLogic.startViewX, BoardLogic.startViewY);
		cameraPanX = (int) (player.position >> 32);
		cameraPanY = (int) player.position;
	}

    public static final void updateCameraPosition() {
        if (BoardLogic.shakeStart != -1) {
            if (gameClock - BoardLogic.shakeStart > 60) {
                BoardLogic.shakeStart = -1;
                BoardLogic.viewX = savedCameraX;
                BoardLogic.viewY = savedCameraY;
            }
            return;
        }
        int prevViewX = BoardLogic.viewX;
        int prevViewY = BoardLogic.viewY;
        int inputDir = inputDirection;
        int dirX = directionDx(inputDir);
        int dirY = directionDy(inputDir);
        if (BoardLogic.cameraMode == 0) {
            if (inputDir == 0)
                return;
            updateCameraLead(inputDir);
        } else if (BoardLogic.cameraMode == 1) {
            tileX = (int) (player.position >> 32);
            tileY = (int) player.position;
        }
        int px = tileX;
        int py = tileY - 65536;
        int vx = BoardLogic.viewX;
        int vy = BoardLogic.viewY;
        int dx = px - vx;
        int absDx = dx < 0 ? -dx : dx;
        int dy = py - vy;
        int absDy = dy < 0 ? -dy : dy;
        if (BoardLogic.cameraMode == 0) {
            easeCameraToward(dirX, dirY, px, py, vx, vy);
            return;
        }
        if (absDx <= 131072 && absDy <= 131072) {
            easeCameraToward(dirX, dirY, px, py, vx, vy);
        } else {
            moveCameraTowardPlayer(max(32768, (absDx + absDy) / 16));
        }
        if (BoardLogic.cameraMode == 3) {
            int stepX = BoardLogic.viewX - prevViewX;
            int stepY = BoardLogic.viewY - prevViewY;
            if ((stepX < 0 ? -stepX : stepX) < 4096) {
                if ((stepY < 0 ? -stepY : stepY) < 4096) {
                    BoardLogic.cameraMode = 0;
                }
            }
        }
    }

    private static final boolean easeCameraToward(int dirX, int dirY, int px, int py, int vx, int vy) {
        return BoardLogic.scrollTo(BoardLogic.cameraMode == 0 && dirX == 0 ? vx : (vx * 90 + px * 10) / 100, BoardLogic.cameraMode == 0 && dirY == 0 ? vy : (vy * 90 + py * 10) / 100);
    }

    private static final boolean moveCameraTowardPlayer(int speed) {
        int dx = tileX - BoardLogic.viewX;
        int dy = tileY - BoardLogic.viewY;
        int angle = angleOf((long)dx << 32 | (long)dy & 4294967295L);
        return BoardLogic.scrollTo(WorldObject.offsetX(BoardLogic.viewX, angle, speed), WorldObject.offsetY(BoardLogic.viewY, angle, speed));
    }

    public static final void startCameraShake() {
        if (BoardLogic.shakeStart == -1) {
            BoardLogic.shakeStart = gameClock;
            savedCameraX = BoardLogic.viewX;
            savedCameraY = BoardLogic.viewY;
            int angle = random(180) + 180;
            BoardLogic.scrollTo(WorldObject.offsetX(BoardLogic.viewX, angle, 40960), WorldObject.offsetY(BoardLogic.viewY, angle, 40960));
        }
    }

    public static final void updateCameraLead(int inputDir) {
        int dirX;
        int dirY;
        if (!player.isMoving) {
            dirX = directionDx(inputDir);
            dirY = directionDy(inputDir);
        } else {
            byte dir = player.directionMask;
            dirX = overrideGridX == -1 ? directionDx(dir) : overrideGridX;
            dirY = overrideGridY == -1 ? directionDy(dir) : overrideGridY;
        }
        int stepX = dirX * 4096 * 16 * 3;
        int stepY = dirY * 4096 * 16 * 3;
        if (player.isMoving) {
            BoardLogic.cameraLeadX = stepX;
            BoardLogic.cameraLeadY = stepY;
        } else {
            BoardLogic.cameraLeadX = (stepX * 50 + BoardLogic.cameraLeadX * 50) / 100;
            BoardLogic.cameraLeadY = (stepY * 50 + BoardLogic.cameraLeadY * 50) / 100;
        }
        long pos = player.position;
        tileX = (int) (pos >> 32) + BoardLogic.cameraLeadX;
        tileY = (int) pos + BoardLogic.cameraLeadY;
    }

    public final void refreshState() {
        prepareState();
    }

    public static void checkSpecialTrigger() {
        if (loadResources(34752, -1, -1, false, true)) {
            if (elapsed() > 2500) {
                runCommand(30);
            }
        }
    }

    public static void resetCounters() {
        playSoundAndRemember(0);
        animTimer = 0;
        lastAnimTimerTick = clockTime();
    }

    public static final void drawHud() {
        pushPackedRect(1407452203843745L, 0, 0);
        fillBackground(13386769);
        drawImageIndex(graphics, 70, (clipWidth - 176) / 2, clipHeight - 120, 0);
        popClip();
    }

    public static void showIntro() {
        showScreen(11534542L, 0);
    }

    public static void showTitleScreen() {
        showScreen(11534542L, 0);
    }

    public static void drawNewGameScreen() {
        drawScreenIfReady();
        showPlayerStats();
        drawHud();
        drawHealthBar();
    }

    public static void drawStatusBar() {
        if (needsClear()) {
            drawScreenIfReady();
            showPlayerStats();
            drawMenu(false, false);
        }
        drawHud();
        drawCharacterBadge(activeCharacter);
        int total = phaseLength();
        int remaining = remaining();
        int elapsed = elapsed();
        pushPackedRect(1407452203843745L, 0, 0);
        drawCorners();
        int barHeight = (elapsed * 120 / 3) / total;
        drawImageIndex(graphics, 13 + activeCharacter, clipWidth / 2, 161 - barHeight, animTimer % 4);
        popClip();
        if (remaining <= 400) {
            drawCenteredBox(8, 7, 160, 63, 31, elapsed - (total - 400), 400);
        }
        int tickCount = clockTime();
        if (tickCount - lastAnimTimerTick > 100) {
            animTimer++;
            lastAnimTimerTick = tickCount;
        }
    }

    public final void paintOverlay() {
        drawFrameBorder();
        if (needsClear()) {
            drawFrameBox(8, 7, 160, 63, 2236962, 10061960);
        }
        drawItemSlot(0, 23644671138267141L);
    }

    public final void updateOverlay() {
        drawFrameBorder();
    }

    private static void drawFrameBorder() {
        if (needsClear()) {
            drawScreenIfReady();
            drawHud();
            drawMenu(false, true);
            pushPackedRect(1407452203843745L, 0, 0);
            drawCorners();
            popClip();
            drawCharacterBadge(activeCharacter);
            pushPackedRect(1407452203843745L, 0, 0);
            drawImageIndex(graphics, 13 + activeCharacter, clipWidth / 2, 121, 0);
            popClip();
        }
    }

    public static void showCredits() {
        showScreen(11534542L, 0);
    }

    public static void drawMessageBox() {
        if (needsClear()) {
            drawScreenIfReady();
            showPlayerStats();
            drawDialog(true);
            drawMessage(currentMessage());
        }
        drawMenuFrame(false, true);
    }

    public static void showPauseMenu() {
        showScreen(11534542L, 0);
        showPlayerStats();
        drawDialog(true);
        drawMessage(currentMessage());
        drawScrollingBackground();
    }

    public static void drawTitleMenu() {
        drawScreenIfReady();
        showPlayerStats();
        drawDialog(true);
        drawMessage(currentMessage());
    }

    public static final void drawMenuFrame(boolean altFrame, boolean withRect) {
        if (withRect) {
            pushPackedRect(1125925687656631L, 0, 0);
        }
        Graphics g;
        int image, x, y;
        if (altFrame) {
            g = graphics;
            image = 67;
            x = 13;
            y = 42;
        } else {
            g = graphics;
            image = 66;
            x = 15;
            y = 44;
        }
        drawImageIndex(g, image, x, y, 0);
        if (withRect) {
            popClip();
        }
    }

    private static void drawScrollingBackground() {
        pushPackedRect(1125925687656631L, 0, 0);
        int total = phaseLength();
        int done = min(total, elapsed());
        int left = total - done;
        int bandHeight = (left * 9) / total;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int row = 0; row < 20; row++) {
            setClipRect(graphics, 0, row * 9, 168, bandHeight);
            drawMenuFrame(false, false);
        }
        setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
        popClip();
    }

    public static String getCurrentMessage() {
        if (messageIdA != -1) {
            return formatText(messageIdA, messageArgA);
        }
        if (messageIdB != -1) {
            return formatText(messageIdB, messageArgB);
        }
        return formatText(messageIdC, messageArgC);
    }

    public static final void queueMessage(int index, boolean flag) {
        addMessage(index, flag, null);
    }

    public static final void addMessage(int index, boolean flag, String text) {
        if (flag) {
            if (currentScreen() == 24) {
                playSoundAndRemember(15);
            }
        }
        if (messageIdA == -1) {
            messageIdA = index;
            messageArgA = text;
        } else if (messageIdB == -1) {
            messageIdB = index;
            messageArgB = text;
        } else {
            messageIdC = index;
            messageArgC = text;
        }
    }

    public static final boolean hasPendingMessages() {
        if (messageIdA == -1 && messageIdB == -1) {
            if (messageIdC == -1) {
                return false;
            }
        }
        clearAllPressed();
        clearHeld();
        runCommand(29);
        return true;
    }

    public static void dismissMessage() {
        if (messageIdA != -1) {
            messageIdA = -1;
        } else if (messageIdB != -1) {
            messageIdB = -1;
        } else if (messageIdC != -1) {
            messageIdC = -1;
        }
        clearAllPressed();
        clearHeld();
    }

    public static void drawInventory() {
        drawMenu(true, true);
        drawFrame();
        if (needsClear()) {
            renderFrame();
            drawCharacterBadge(activeCharacter);
        }
        int boxY = 7;
        if (isPlayerNearViewTop()) {
            boxY += 105;
        }
        drawCenteredBox(8, boxY, 160, 63, 31, elapsed(), phaseLength());
    }

    public static void drawItemList() {
        if (needsClear()) {
            drawMenu(true, true);
        }
        if (needsClear()) {
            drawScreenIfReady();
            drawMenu(true, true);
            renderFrame();
        }
        if (needsClear()) {
            drawCharacterBadge(activeCharacter);
        }
        int y;
        boolean timeLow;
        if (timeLow = isPlayerNearViewTop()) {
            y = 105;
        } else {
            y = 0;
        }
        if (needsClear()) {
            drawFrameBox(8, 7 + y, 160, 63, 2236962, 10061960);
        }
        drawItemSlot(y, 23644164332126213L);
    }

    private static final String formatText(int index, String text) {
        String result = getString(index);
        if (text == null) {
            return result;
        }
        StringBuffer buffer = new StringBuffer(result);
        replacePlaceholder(buffer, 0, text);
        return buffer.toString();
    }

    public static boolean hasSelection() {
        return selectedCell != Long.MIN_VALUE;
    }

    public static void handleCancel() {
        pushSelectedBlock();
    }

    public static final void pushSelectedBlock() {
        if (selectedCell == Long.MIN_VALUE) {
            return;
        }
        byte tile = getTile((int) (selectedCell >> 32), (int) selectedCell);
        boolean isBlockTile;
        if (tile >= 12) {
            isBlockTile = tile <= 14;
        } else {
            isBlockTile = false;
        }
        if (isBlockTile) {
            pushBlock(player.directionMask);
        }
        clearPressed(Canvas.FIRE);
    }

    public static final void pushBlock(int dir) {
        if (selectedCell == Long.MIN_VALUE) {
            return;
        }
        playSoundAndRemember(14);
        int cx = (int) (selectedCell >> 32);
        int cy = (int) selectedCell;
        int cell = BoardLogic.markerIndexAt(cx, cy);
        BoardLogic.packCell(BoardLogic.packedCells, cell, cx, cy, selectedCellHeight, BoardLogic.cellTileAt(cell), dir);
        if (dir == 0) {
            return;
        }
        int fromX = BoardLogic.getCellX(BoardLogic.packedCells, cell);
        int fromY = BoardLogic.getCellY(BoardLogic.packedCells, cell);
        byte curTile = getTile(fromX, fromY);
        int cost = lookupCost(curTile, false);
        int tx = fromX + directionDx(dir);
        int ty = fromY + directionDy(dir);
        if (isMoveBlocked(fromX, fromY, tx, ty)) {
            updateCellState(cell, fromX, fromY);
            return;
        }
        byte targetTile = getTile(tx, ty);
        byte targetKind = BoardLogic.getTile(tx, ty);
        int targetCost = lookupCost(targetTile, false);
        boolean isRoadTile;
        isRoadTile = targetTile >= 6 ? targetTile <= 8 : false;
        if (!isRoadTile) {
            isRoadTile = targetTile >= 37 ? targetTile <= 39 : false;
            if (!isRoadTile) {
                isRoadTile = BoardLogic.isCrystalCode(targetKind);
            }
        }
        if (isRoadTile) {
            targetCost--;
        }
        int costDelta = targetCost - cost;
        if (costDelta < -1) {
            curTile = (byte)(curTile + costDelta + 1);
        }
        if (hasBlockingActorAt(tx, ty)) {
            updateCellState(cell, fromX, fromY);
            return;
        }
        if (isPlayableCell(tx, ty)) {
            boolean isHazardTile;
            isHazardTile = targetTile >= 34 ? targetTile <= 36 : false;
            if (isHazardTile) {
                if (targetKind < 0) {
                    targetTile = (byte) BoardLogic.getCellTile(segmentSlots, -targetKind);
                }
            }
            Unit unit = findUnitAt(tx, ty);
            if (unit != null) {
                splitUnit(unit, tx, ty, null);
            }
        } else {
            resetAttackMarkers(tx, ty);
            BoardLogic.setTile(tx, ty, (byte) 0);
        }
        byte kind = BoardLogic.cellTileAt(cell);
        BoardLogic.paintArea(fromX, fromY, kind, true);
        boolean isBlockKind;
        isBlockKind = kind >= 12 ? kind <= 14 : false;
        int moveTileX, moveTileY;
        byte moveFlag;
        if (isBlockKind) {
            moveTileX = fromX;
            moveTileY = fromY;
            moveFlag = (byte)(-BoardLogic.findCell(fromX, fromY, lookupCost(kind, false)));
        } else {
            moveTileX = fromX;
            moveTileY = fromY;
            moveFlag = 0;
        }
        BoardLogic.setTile(moveTileX, moveTileY, moveFlag);
        markColumnDirty(fromX, fromY);
        updateNearbyEntities(fromX, fromY);
        BoardLogic.paintArea(tx, ty, curTile, true);
        boolean isCrystal = BoardLogic.isCrystalCode(targetKind);
        int markX, markY;
        byte markValue;
        if (isCrystal) {
            markX = tx;
            markY = ty;
            markValue = 65;
        } else {
            markX = tx;
            markY = ty;
            markValue = (byte) -cell;
        }
        BoardLogic.setTile(markX, markY, markValue);
        markColumnDirty(tx, ty);
        cost = lookupCost(curTile, false);
        BoardLogic.packCell(BoardLogic.packedCells, cell, tx, ty, cost, targetTile, dir);
        boolean isBlockTile = curTile >= 12 ? curTile <= 14 : false;
        if (isBlockTile) {
            updateCellState(cell, tx, ty);
        }
        if (isLastLevel && BoardLogic.isCrystalCode(targetKind)) {
            advanceLevel();
        }
        updateSelectedBlock(player.position);
    }

    private static final boolean isMoveBlocked(int x1, int y1, int x2, int y2) {
        if (!isCellInBounds(x2, y2)) {
            return true;
        }
        byte fromTile = getTile(x1, y1);
        byte toTile = getTile(x2, y2);
        int fromCost = lookupCost(fromTile, false);
        int toCost = lookupCost(toTile, false);
        if (toTile != 0) {
            if (toTile != 10) {
                byte toKind = BoardLogic.getTile(x2, y2);
                if (toKind != 0) {
                    if (toKind >= 0) {
                        if (toKind != 10) {
                            if (toKind != 15) {
                                if (toKind != 47) {
                                    if (toKind != 49) {
                                        if (toKind != 50) {
                                            if (toKind != 57) {
                                                if (toKind != 58) {
                                                    return true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                int delta = toCost - fromCost;
                if (delta >= 0) {
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    private static final boolean hasBlockingActorAt(int x, int y) {
        WorldObject actor = getActorAt(x, y);
        while (actor != null) {
            if (actor.cantPass()) {
                return true;
            }
            actor = actor.getActorBelow();
        }
        return false;
    }

    private static final void resetAttackMarkers(int x, int y) {
        byte count = -1;
        WorldObject[] found = new WorldObject[10];
        WorldObject actor = getActorAt(x, y);
        while (actor != null) {
            if (actor.isAlive()) {
                found[++count] = actor;
            }
            actor = actor.getActorBelow();
        }
        for (int k = 0; k <= count; k++) {
            found[k].processUpdate();
        }
    }

    private static void updateCellState(int cell, int x, int y) {
        BoardLogic.packCell(BoardLogic.packedCells, cell, x, y, BoardLogic.getCount(BoardLogic.packedCells, cell), BoardLogic.cellTileAt(cell), 0);
    }

    public static final void updateSelectedBlock(long pos) {
        if (!mapLoaded) {
            selectedCellHeight = Integer.MIN_VALUE;
            selectedCell = Long.MIN_VALUE;
            return;
        }
        int px = (int) (pos >> 32);
        int py = (int) pos;
        int cx = toCell(px);
        int cy = toCell(py);
        candidateX = Integer.MIN_VALUE;
        candidateY = Integer.MIN_VALUE;
        candidateHeight = Integer.MIN_VALUE;
        byte dir = player.directionMask;
        trySelectBlock(cx + directionDx(dir), cy + directionDy(dir));
        long result;
        if (candidateY == Integer.MIN_VALUE) {
            result = Long.MIN_VALUE;
        } else {
            result = (long)candidateX << 32 | (long)candidateY & 4294967295L;
        }
        selectedCell = result;
        selectedCellHeight = candidateHeight;
        if (previousSelectedCell < 0L && selectedCell > 0L || previousSelectedCell > 0L && selectedCell < 0L) {
            refreshQueue();
        }
        previousSelectedCell = selectedCell;
    }

    private static final boolean trySelectBlock(int x, int y) {
        byte tile = getTile(x, y);
        int cost = lookupCost(tile, false);
        boolean isBlockTile;
        if (tile >= 12) {
            isBlockTile = tile <= 14;
        } else {
            isBlockTile = false;
        }
        if (isBlockTile) {
            int dist = 4096 * (cost - 1) - player.elevation;
            if ((dist < 0 ? -dist : dist) >= 2048) {
                return false;
            }
            if (isMoveBlocked(x, y, x + sign(x - player.tileX), y + sign(y - player.tileY))) {
                return false;
            }
            candidateX = x;
            candidateY = y;
            candidateHeight = cost;
            return true;
        }
        return false;
    }

    public static final void drawSelectionWave() {
        int px = (int) (selectedCell >> 32);
        int py = (int) selectedCell;
        int centerX = px * 65536 + 32768;
        int waveX = centerX >> 12;
        int lift = lookupCost(getTile(px, py), false) * 16 + 1;
        int centerY = py * 65536 + 32768;
        int waveY = (centerY >> 12) - lift;
        long packed = ((long)waveX << 32) | ((long)waveY & 4294967295L);
        drawWave((int) (packed >> 32), (int) packed, gameClock, 6724044, 10053171, 4, 32, 15, 750);
    }

    public static void restoreTurnState() {
        Unit unit;
        byte state;
        if (selectedCharacter == activeCharacter) {
            unit = player;
            state = 1;
        } else {
            unit = player;
            state = 13;
        }
        unit.setState(state);
        BoardLogic.cameraMode = 0;
        clearHeld();
        clearAllPressed();
        refreshQueue();
    }

    public final void restoreTurnInstance() {
        selectedCharacter = activeCharacter;
        restoreTurnState();
    }

    public static void stepCharacterSelection() {
        int keyDir;
        if ((keyDir = getKeyDirection()) != 1) {
            if (keyDir != 8) {
                if (keyDir != 4) {
                    if (keyDir == 2) {
                        moveSelection(1);
                    }
                } else {
                    moveSelection(1);
                }
            } else {
                moveSelection(-1);
            }
        } else {
            moveSelection(-1);
        }
        clearAllPressed();
        clearHeld();
    }

    public static void buildUnit() {
        int tx = buildX;
        int ty = buildY;
        int type = buildType;
        byte tile = getTile(tx, ty);
        int cost = lookupCost(tile, false);
        long cellPos = cellCenter(tx, ty);
        focusActor = WorldObject.create((byte)(10 + type - 33), cellPos, cost << 12);
        BoardLogic.setTile(tx, ty, (byte) 0);
        markColumnDirty(tx, ty);
        BoardLogic.paintArea(tx, ty, tile, false);
        buildType = Integer.MIN_VALUE;
        clearPressed(Canvas.FIRE);
    }

    public static boolean isBuildPending() {
        return buildType != Integer.MIN_VALUE;
    }

    public static void drawUnitInfo() {
        drawMenu(true, true);
        drawFrame();
        if (needsClear()) {
            renderFrame();
        }
        drawCharacterBadge(activeCharacter);
        drawCenteredBox(8, 27, 160, 36, 18, elapsed(), phaseLength());
    }

    public static void drawCityInfo() {
        if (needsClear()) {
            renderFrame();
        }
        if (needsClear()) {
            drawCharacterBadge(player != null && BoardLogic.isSpinCode(player.state) ? selectedCharacter : activeCharacter);
            showPlayerStats();
        }
        if (player != null) {
            if (player.state == 11) {
                drawMenuSlots(clockTime());
            }
        }
    }

    public static final void collectCharacter(WorldObject actor) {
        int character = actor.subtype - 10;
        unlockedCharacters = grantFlag(character, unlockedCharacters, -1, null, false, true);
        selectedCharacter = character;
        player.setState((byte) 14);
        if (focusActor == actor) {
            focusActor = null;
        }
        markDirty(true);
    }

    public static final void drawCharacterBadge(int character) {
        pushPackedRect(42784935195443216L, 0, 0);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, clipWidth, clipHeight);

        int image = lastHitTick != -2 && (lastHitTick == -1 || player.stateTicks % 2 != 0) ? 36 + character : 40;
        drawCharacterIcon(graphics, (clipWidth - 16) / 2, (clipHeight - 16) / 2, character, image);

        popClip();
    }

    public static final void drawCharacterIcon(Graphics g, int x, int y, int character, int image) {
        if (hasImage(image)) {
            drawImageIndex(g, image, x, y, character);
        } else {
            g.setColor(beamColorFor(character));
            g.fillArc(x, y, 16, 16, 0, 360);
            drawImageIndex(g, 40, x, y, 0);
        }
    }

    public static final void drawMenuSlots(int time) {
        drawFrameBox(8, 27, 160, 36, 0, 10061960);

        for (int i = 0; i < 4; i++) {
            pushRect(24 + i * 32, 29, 32, 32);
            drawSlot(time, i);
            popClip();
        }
    }

    private static final void drawSlot(int time, int slot) {

        int cx = clipWidth / 2 - 8;
        int cy = clipHeight / 2 - 8;

        if (isFlagSet(slot, unlockedCharacters)) {

            if (slot == selectedCharacter) {

                int shade = 17;
                int step = scaleColor(51, time - selectionTime + 400, 4);
                int size = 31;

                // the glow shrinks faster with each ring
                for (int i = 0; i < size; i++) {

                    size -= i;

                    graphics.setColor(shade << 8 | shade);
                    graphics.fillArc(
                            (clipWidth - size) / 2,
                            (clipHeight - size) / 2,
                            size, size,
                            0, 360
                    );

                    if (shade + step < 255) {
                        shade += step;
                    }
                }
            }

            drawCharacterIcon(graphics, cx, cy, slot, 36 + slot);
            return;
        }

        // unavailable: just gray icon
        drawImageIndex(graphics, 40, cx, cy, slot);
    }

    private static final void moveSelection(int direction) {

        int startSlot = selectedCharacter;

        do {
            selectedCharacter = (4 + selectedCharacter + direction) % 4;
        } while (!isFlagSet(selectedCharacter, unlockedCharacters) && selectedCharacter != startSlot);

        // reset selection animation
        if (startSlot != selectedCharacter) {
            selectionTime = clockTime();
        }
    }

    public static boolean isSoundOn() {
        return isCityTurn;
    }

    public static final void processUnitTurn(Unit unit) {
        if (paused) {
            if (BoardLogic.cameraMode == 0) {
                paused = false;
                queueMessage(66, false);
            }
            return;
        }

        int tileX = unit.tileX;
        int tileY = unit.tileY;

        byte tile = getTile(tileX, tileY);

        if (tile >= 34 && tile <= 36) {
            takeHit();
        }

        // handle movement direction
        if (inputDirection != 0) {
            int dx = directionDx(inputDirection);
            int dy = directionDy(inputDirection);

            int nextX = tileX + dx;
            int nextY = tileY + dy;

            byte nextTile = getTile(nextX, nextY);

            int nextCost = lookupCost(nextTile, false);

            if (unit.isNear(nextTile, nextX, nextY, dx, dy)) {
                takeHit();
                return;
            }

            boolean isConveyor = (nextTile == 23 || nextTile == 24);

            if (isConveyor && ((unit.elevation >> 12) + 1 == nextCost)) {
                byte material = BoardLogic.getTile(nextX, nextY);

                if (BoardLogic.isBeltCode(material)) {
                    buildType = material;
                    buildX = nextX;
                    buildY = nextY;
                    refreshQueue();
                }
            }

            boolean isBlockTile = (nextTile >= 12 && nextTile <= 14);

            boolean canMove = !isBlockTile || nextCost != ((unit.elevation >> 12) + 1);

            unit.moveDir(inputDirection, canMove, true);

            updateSelectedBlock(player.position);
        }

        if (buildType != Integer.MIN_VALUE) {
            boolean canceled = true;

            for (int x = tileX - 1; x <= tileX + 1 && canceled; x++) {
                for (int y = tileY - 1; y <= tileY + 1 && canceled; y++) {
                    byte beltCode = BoardLogic.getTile(x, y);
                    if (BoardLogic.isBeltCode(beltCode)) {
                        canceled = false;
                    }
                }
            }

            if (canceled) {
                buildType = Integer.MIN_VALUE;
                refreshQueue();
            }
        }

        updateInput();
    }

    public static final void updateInput() {

        if (isHeld(Canvas.KEY_STAR) || isPressed(Canvas.FIRE) || isHeld(Canvas.KEY_NUM5)) {
            processPending();
        }
    }

    private static void processPending() {

        if (selectedCell != Long.MIN_VALUE) {
            pushSelectedBlock();
        } else if (buildType != Integer.MIN_VALUE) {
            buildUnit();
        } else {
            processAiMove();
        }

        clearHeld();
        clearAllPressed();
    }

    public static final void setTarget(int col, int row, int pending) {
        Main.targetCol = col;
        Main.targetRow = row;
        Main.pendingCount = pending;
    }

    public static final void moveToTarget() {

        long targetPos = cellCenter(targetCol, targetRow);
        player.setPosition(targetPos);

        int dir;

        if (pendingCount == 0) {

            if (BoardLogic.savedX == -1) {
                dir = 4;
            } else {

                dir = mainDirection(
                        BoardLogic.savedX - targetCol,
                        BoardLogic.savedY - targetRow
                );
            }

        } else {
            dir = pendingCount;
        }

        player.setDirection(dir);

        updateSelectedBlock(player.position);
    }

    public static final boolean isPlayerNearViewTop() {

        int topVisibleRow = BoardLogic.viewY >> 12;
        return player.pixelY - 15 < topVisibleRow;
    }

    public static final void drawSprite(Unit unit) {

        takeHit();

        if (isSnake(unit)) {
            return;
        }

        if (unit.isActive()) {

            unit.onUpdate();

            WorldObject.create(
                    unit.subtype == 3 ? (byte) 0 : (byte) 1,
                    unit.position,
                    unit.elevation
            );

        }
    }

    public static final void processAiMove() {

        if (activeCharacter == 3) {
            return;
        }

        if (selectedCell != Long.MIN_VALUE) {
            return;
        }

        if (gameClock - lastMoveTick < 500) {
            return;
        }

        if (activeCharacter == 0) {
            performMove();
        } else {
            int power = player.isMoving ? 0x8000 + player.getSpeed() : 0x8000;
            int cost = activeCharacter == 1 ? 0x4000 : 0x1000;

            Projectile.spawn(
                    instance,
                    player,
                    player.position,
                    directionAngle(player.directionMask),
                    player.directionMask == 4 ? cost : cost + 0x3000,
                    power,
                    activeCharacter == 2
            );
        }

        lastMoveTick = gameClock;
    }

    private static void performMove() {

        Unit current = player;
        long pos = current.position;
        byte direction = current.directionMask;

        // move one tile forward
        int newX = (int) (pos >> 32) + directionDx(direction) * 4096 * 0x10;
        int newY = (int) pos + directionDy(direction) * 4096 * 0x10;

        int variant = current.elevation;

        int toCol = toCell(newX);
        int toRow = toCell(newY);

        int centerX = toCol * 0x10000 + 0x8000;
        int centerY = toRow * 0x10000 + 0x8000;

        long centerPos = ((long) centerX << 32) | (centerY & 0xffffffffL);

        byte destTile = getTile(toCol, toRow);
        int destCost = lookupCost(destTile, false);

        byte srcTile = getTile(current.tileX, current.tileY);
        int srcCost = lookupCost(srcTile, false);

        long targetPos = ((long) newX << 32) | (newY & 0xffffffffL);

        if (destCost - srcCost == 1
                && (destTile >= 25 && destTile <= 27)) {

            BoardLogic.paintArea(toCol, toRow,
                    BoardLogic.toStateCode(destCost - 1),
                    true
            );

            WorldObject.create(
                    (byte) 8,
                    centerPos,
                    lookupCost(getTile(toCol, toRow), false) << 12
            );

            updateNearbyEntities(toCol, toRow);

            WorldObject.create((byte) 7, targetPos, variant);
            WorldObject.create((byte) 6, targetPos, variant);
            return;
        }

        if (destCost != srcCost) {
            return;
        }

        boolean handled = false;

        if (!findMatchNear(toCol, toRow, srcCost)) {

            // look for a unit ahead, on the current tile, then one tile further
            Unit other = (Unit) BoardLogic.findTarget(toCol, toRow, 9, -1, -1, current);

            if (other == null) {
                other = (Unit) BoardLogic.findTarget(current.tileX, current.tileY, 9, -1, -1, current);
            }

            if (other == null) {
                other = (Unit) BoardLogic.findTarget(
                        toCol + directionDx(direction),
                        toRow + directionDy(direction),
                        9,
                        -1,
                        -1,
                        current
                );
            }

            if (other != null && other.isActive()) {
                byte type = other.getTileBelow();

                boolean specialType = (type == 10 || type == 11);

                if (specialType || lookupCost(type, false) == srcCost) {
                    other.onUpdate();

                    WorldObject.create((byte) 7, other.position, other.elevation);
                    WorldObject.create((byte) 6, other.position, other.elevation);
                    handled = true;
                }
            }
        }

        if (!handled) {
            WorldObject.create((byte) 7, targetPos, variant);
            WorldObject.create((byte) 6, targetPos, variant);
        }
    }

    public static final void setLife(int value) {

        if (cheatMode || prevHead != -1) {
            return;
        }

        life = Math.max(0, value);
        life = Math.min(life, maxLife);

    }

    public static final boolean dismissPrompt() {
        if (prevHead == -1) {
            return false;
        }
        runCommand(28);
        return true;
    }

    public static final void addLife(int delta) {
        setLife(min(maxLife, life + delta));
    }

    public static final void takeHit() {

        if (gameClock - lastHitTick < 600) {
            return;
        }

        if (player.state != 1) {
            return;
        }

        setLife(Math.max(0, life - 3000));
        startCameraShake();

        lastHitTick = gameClock;

        markDirty(true);
    }

    public static final void drawLifeBar() {

        int color;

        if (lastHitTick != -1) {
            color = (player.stateTicks % 2 == 0)
                    ? 12316415
                    : 16711680;
        } else if (focusActor != null
                && (focusActor.subtype == 15 || focusActor.subtype == 14)) {

            color = (player.stateTicks % 2 == 0)
                    ? 0xAAAA
                    : 0xFFFFFF;
        } else {
            color = 12316415;
        }

        drawProgressBar(
                7600601768132615L,
                4491434,
                1122901,
                color,
                life,
                maxLife,
                maxLifeUnits * 120 / 99
        );

        growCount = life;
    }

    public static final void recordTileFlags() {

        int index = 0;

        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {

                byte tileValue = BoardLogic.getTile(x, y);

                if (tileValue == 21 || tileValue == 64 || BoardLogic.isPortalCode(tileValue)) {

                    setTileFlag(index, tileValue == 64);

                    index++;
                }
            }
        }
    }

    public static final void syncTileFlags() {

        int index = 0;

        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {

                byte tileValue = BoardLogic.getTile(x, y);

                if (tileValue == 21 || BoardLogic.isPortalCode(tileValue)) {

                    if (isTileFlagged(index)) {
                        BoardLogic.setTile(x, y, (byte) 64);
                    }

                    index++;
                }
            }
        }
    }

    public static final void consumeItem(int amount) {

        byte itemType = itemTypes[cursorIndex];

        itemCounts[itemType] -= amount;

        if (itemCounts[itemType] == 0) {
            queueMessage(83, false);
        }
    }

    public static final void spawnEntity(int x, int y, byte mode) {

        if (mode == 21 && maxLifeUnits == 25) {
            if (focusActor == null || focusActor.subtype != 14) {
                queueMessage(67, true);
            }
        }

        focusActor = WorldObject.create(
                mode == 21 ? (byte) 14 : (byte) 15,
                cellCenter(x, y),
                0
        );

        if (mode == 21) {
            consumeItem(1);
            BoardLogic.setTile(x, y, (byte) 64);

        } else if (BoardLogic.isPortalCode(mode) || mode == 65) {

            BoardLogic.setTile(x, y, (byte) (mode == 65 ? 0 : 64));

            // popup once
            if (!hasTutorial) {
                queueMessage(78, true);
                hasTutorial = true;
            }
        }

        markColumnDirty(x, y);
    }

    public static final void ensureFlagBuffer() {
        if (levelTileFlags != null) {
            return;
        }

        checkpointSize = getLevelCount() * 8;
        levelTileFlags = new byte[checkpointSize];
    }

    public static final void clearFlags() {
        ensureFlagBuffer();

        for (int i = 0; i < checkpointSize; i++) {
            levelTileFlags[i] = 0;
        }
    }

    public static final int loadFlags(byte[] src, int srcOffset) {
        ensureFlagBuffer();

        System.arraycopy(src, srcOffset, levelTileFlags, 0, checkpointSize);

        return srcOffset + checkpointSize;
    }

    public static final int saveFlags(byte[] dest, int destOffset) {
        ensureFlagBuffer();

        System.arraycopy(levelTileFlags, 0, dest, destOffset, checkpointSize);

        return destOffset + checkpointSize;
    }

    public static final int loadItemCounts(byte[] src, int srcOffset) {

        itemCounts = new byte[itemKindCount];

        System.arraycopy(src, srcOffset, itemCounts, 0, itemKindCount);

        return srcOffset + itemKindCount;
    }

    public static final int saveItemCounts(byte[] dest, int destOffset) {

        System.arraycopy(itemCounts, 0, dest, destOffset, itemKindCount);

        return destOffset + itemKindCount;
    }

    // one bit per tile, eight bytes per level
    private static final boolean isTileFlagged(int index) {

        int byteIndex = cursorIndex * 8 + index / 8;
        int bitMask = 1 << (index % 8);

        return (levelTileFlags[byteIndex] & bitMask) != 0;
    }

    private static final void setTileFlag(int index, boolean value) {

        int byteIndex = cursorIndex * 8 + index / 8;
        int bitMask = 1 << (index % 8);

        if (value) {
            levelTileFlags[byteIndex] |= bitMask;
        } else {
            levelTileFlags[byteIndex] &= ~bitMask;
        }
    }

    public static final void advanceLevel() {

        if (alive) {
            return;
        }

        WorldObject actor = getHead();

        while (actor != null) {
            if (actor.type == 9 && ((Unit) actor).isActive()) {
                return;
            }
            actor = actor.findNextActive();
        }

        player.setState((byte) 0);
        BoardLogic.cameraMode = 2;

        long coord = findTileCoord((byte) 9);
        if (coord != Long.MIN_VALUE) {

            stopSound();
            resumableSound = -1;
            playSoundAndRemember(12);

            moveEntityAt((int) (coord >> 32), (int) coord);
        }
    }

    public static final boolean moveEntityAt(int x, int y) {

        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return false;
        }

        byte type = BoardLogic.getTile(x, y);

        if (type != 9) {
            return false;
        }

        // clear tile
        BoardLogic.setTile(x, y, (byte) 0);

        // convert to world position
        int worldX = x * 0x10000 + 0x8000;
        int worldY = y * 0x10000 + 0x8000;

        stackTop = worldX;
        translateX = worldY;

        byte tileType = getTile(x, y);

        markColumnDirty(x, y);

        int height = tables[8][tableColumns[8] * tileType + 0];

        BoardLogic.paintArea(
                x,
                y,
                (height == 2 ? (byte) 4 : (byte) 1),
                true
        );

        // spawn effects
        long worldPos = (((long) worldX) << 32) | (worldY & 0xffffffffL);
        int altitude = (height - 1) << 12;

        WorldObject.create((byte) 9, worldPos, altitude);
        WorldObject.create((byte) 7, worldPos, altitude);
        WorldObject.create((byte) 6, worldPos, altitude);

        markNeighbors(x, y);
        updateNearbyEntities(x, y);

        return true;
    }

    public static final void finishLevel() {

        WorldObject blocked = findActorOfType(0xA, 9);
        long entityPos = findTileCoord((byte) 0x9);

        if (blocked == null && entityPos == Long.MIN_VALUE) {

            stopSound();
            playSoundAndRemember(8);

            alive = true;

            queueMessage(75, false);

            BoardLogic.cameraMode = 3;
            stackTop = (int) (player.position >> 32);
            translateX = (int) player.position;

            player.setState((byte) 1);

        } else if (entityPos != Long.MIN_VALUE) {

            moveEntityAt(
                    (int) (entityPos >> 32),
                    (int) entityPos
            );
        }
    }

    public static final void markLevelComplete() {
        completedMask |= 1 << cursorIndex;
    }

    public final void beginSave() {

        prepareState();

        dialogState = 6;
        saveStep = 0;
    }

    public final void stepSave() {

        if (saveStep == 0) {
            restoreSave();
            resetSaveState();
            saveStep++;
        } else {
            performSaveStep();
        }
    }

    // clears what performSaveStep carries from one step to the next
    private final void resetSaveState() {
        saveLength = 0;
        recordStore = null;
    }

    // one step of the save per call, driven by cooldown
    public final void performSaveStep() {

        try {

            switch (saveStep) {

                case 0:
                    firstRun = true;
                    saveGame();
                    break;

                case 1:

                    saveLength = 0;

                    saveLength = writeSoundSetting(resourceBuffer, saveLength);

                    resourceBuffer[saveLength++] = (byte) (isInitialized ? 1 : 0);
                    resourceBuffer[saveLength++] = (byte) (inGame ? 1 : 0);
                    resourceBuffer[saveLength++] = (byte) (BoardLogic.silentMode ? 1 : 0);
                    resourceBuffer[saveLength++] = (byte) (firstRun ? 1 : 0);
                    resourceBuffer[saveLength++] = player.state;
                    resourceBuffer[saveLength++] = cursorIndex;
                    resourceBuffer[saveLength++] = currentLevel;

                    saveLength = writeIntLE(resourceBuffer, saveLength, unlockedCharacters);

                    resourceBuffer[saveLength++] = activeCharacter;

                    saveLength = writeIntLE(resourceBuffer, saveLength, collectedItems);

                    resourceBuffer[saveLength++] = (byte) (mapLoaded ? 1 : 0);

                    saveLength = saveFlags(resourceBuffer, saveLength);
                    saveLength = saveItemCounts(resourceBuffer, saveLength);

                    saveLength = writeIntLE(resourceBuffer, saveLength, maxLife);

                    resourceBuffer[saveLength++] = (byte) (hasTutorial ? 1 : 0);

                    saveLength = writeIntLE(resourceBuffer, saveLength, life);

                    break;

                case 2:
                    recordStore = RecordStore.openRecordStore("save", true);
                    break;

                case 3:
                    if (recordStore.getNumRecords() == 0) {
                        recordStore.addRecord(resourceBuffer, 0, saveLength);
                    } else {
                        recordStore.setRecord(1, resourceBuffer, 0, saveLength);
                    }
                    break;

                case 4:
                    recordStore.closeRecordStore();
                    break;

                case 5:
                    break;

                default:
                    recordStore = null;
                    runCommand(30);
                    break;
            }

            saveStep++;

        } catch (Exception e) {
            try { recordStore.closeRecordStore(); } catch (Exception ignored) { }
            recordStore = null;
            runCommand(30);
        }
    }

    public static final void restoreState() {
        startNewGame();
        saveGame();
    }

    // little-endian 32-bit read
    public static final int readInt(byte[] buf, int off) {
        return buf[off] & 0xFF
                | buf[off + 1] << 8 & 0xFF00
                | buf[off + 2] << 16 & 0xFF0000
                | buf[off + 3] << 24 & ~0xFFFFFF;
    }

    public static void initRound() {
        clock = new Stopwatch(getClock());
        cellMap = new byte[999];
        actors = new WorldObject[128];
        cacheImage = null;
        activeGraphics = null;
        cacheOriginX = 0;
        cacheOriginY = 0;
        cacheDirty = false;
        cacheInvalid = true;
        cellDirty = new boolean[144];
        messageIdA = -1;
        messageIdB = -1;
        messageIdC = -1;
        lastSelection = -1;
        drawnScrollTop = -1;
        clearDirectionTable();
        frameTicks = 0L;
        goalRules = new byte[9];
        colorRules = new byte[5];
        levelCount = -1;
        itemKindCount = -1;
        requiredItems = -1;
        BoardLogic.tiles = new byte[999];
        menuItems = new String[10];

        for(int i = 0; i < 10; ++i) {
            if (levelThresholds[i] != -1) {
                menuItems[i] = levelThresholds[i] + "";
            }
        }

        diagonalAllowed = new boolean[8][8];
        diagonalAllowed[7][0] = true;
        diagonalAllowed[1][1] = true;
        diagonalAllowed[4][1] = true;
        diagonalAllowed[6][2] = true;
        diagonalAllowed[3][3] = true;
        diagonalAllowed[0][4] = true;
        diagonalAllowed[6][5] = true;
        diagonalAllowed[2][7] = true;
        diagonalAllowed[5][7] = true;
        topLeftQuarters = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0";
        topRightQuarters = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0";
        bottomLeftQuarters = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0";
        bottomRightQuarters = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0";
        levelData = new byte[3996];
        resetPlayer();
        Projectile.projectileCount = 0;
        Unit.activeCount = 0;
        Unit.highlightCount = 0;
        loadLevelHeader();
        hasPendingAction = false;
        inited = false;
    }

    public static void setDelayShort() {
        frameRate = 10;
    }

    public static void setDelayNormal() {
        frameRate = 60;
    }

    
    public static boolean isLocked() {
        return firstRun;
    }

    public static void resetPlayer() {
        bonusAvailable = true;
        player = new Unit((byte)0, false);
        paused = false;
        isCityTurn = false;
        alive = false;
        isPaused2 = false;
        levelDone = false;
    }

    public final void tickUpdate() {
        if (isFinished()) {
            tickClock();
        }

        restartResumableSound();
    }

    public final void resetSession() {
        isCityTurn = false;
        alive = false;
        frozen = false;
        resetSoundToggleTime();
        selectedCharacter = Integer.MIN_VALUE;
        focusActor = null;
        setDelayNormal();
        clock.reset();
        stopSound();
        resumeSound();
    }

    public static boolean canAct() {
        if (!inited && !hasPendingAction) {
            return true;
        }

        return false;
    }

    public static void advanceClock() {
        clock.pause();
    }

    public final void refreshView() {
        pollClock();
        clearPendingKeys();
        alive = false;
    }

     public static void pollClock() {
        clock.reset();
        if (frozen) {
            runCommand(27);
        }
    }

     public static void tickClock() {
        clock.start();
        restartLevel(false, true);
    }

     public static void tickClockFast() {
        clock.start();
        restartLevel(true, false);
    }

     public static void refreshTimers() {
        updateCameraPosition();
    }

    public static void updateGame() {
        if (hasPendingMessages()) {
            return;
        }

        if (hasPendingAction || inited) {
            if (stepLoadAllResources()) {
                loadQueue = null;
                inited = false;
                hasPendingAction = false;
                markDirty(true);
                refreshQueue();
            }
        }

        Main.clock.updateElapsed();
        gameClock = Main.clock.elapsed;
        tickActors();
        if (player != null && player.state == 1) {
            processUnitTurn(player);
        }

        if (!busy && !dismissPrompt()) {
            if (BoardLogic.crystalPositions != null && activeCharacter != 3 && Unit.activeCount < 7 && Unit.highlightCount < 3 && gameClock - lastSpawnTick > 5000) {
                spawnMonsters();
                lastSpawnTick = gameClock;
            }

            if (BoardLogic.crystalPositions != null && gameClock - lastCrystalEffectTick > 200) {
                int index = random(BoardLogic.crystalCount);
                int cellX = (int) (BoardLogic.crystalPositions[index] >> 32);
                int cellY = (int) BoardLogic.crystalPositions[index];
                byte tile = getTile(cellX, cellY);
                if (tile >= 0x25 && tile <= 0x27) {
                    int cost = lookupCost(tile, false);
                    long center = cellCenter(cellX, cellY);
                    WorldObject.create((byte)17, center, cost << 12);
                }
                lastCrystalEffectTick = gameClock;
            }

            if (gameClock - lastAmbientTick > 50 && WorldObject.activeCount < 35) {
                int cellX = toCell(BoardLogic.viewX) + random(10) - 5;
                int cellY = toCell(BoardLogic.viewY) + random(10) - 5;
                byte tile = getTile(cellX, cellY);
                int cost = lookupCost(tile, false);
                long position = WorldObject.offsetPosition(cellCenter(cellX, cellY), random(360), 16384);
                if (tile >= 0x25 && tile <= 0x27) {
                    WorldObject.create((byte)17, position, cost << 12);
                } else if (tile >= 0x06 && tile <= 0x08) {
                    if (random(2) == 0) {
                        WorldObject.create((byte)18, position, cost << 12);
                    }
                } else if (isLastLevel) {
                    WorldObject.create((byte)19, position, cost << 12);
                }

                lastAmbientTick = gameClock;
            }

            inputDirection = getKeyDirection();
            updateCameraPosition();
            if (lastHitTick != -1 && gameClock - lastHitTick > 1500) {
                lastHitTick = -1;
                markDirty(true);
            }

            if (maxLife == 29700 && gameClock - lastRegenTick > 400) {
                addLife(300);
                lastRegenTick = gameClock;
            }
            frameTicks++;
            return;
        } else {
            return;
        }
    }

    public static void startLevelTimer() {
        lastHitTick = -2;
        clock.updateElapsed();
        gameClock = clock.elapsed;
        tickActors();
        BoardLogic.cameraMode = 1;
        updateCameraPosition();
    }

    public static boolean canMove() {
        boolean idle = !isPaused2 && cursorIndex == 0 && currentLevel == 0 && !hasFlag(1);
        if (!levelDone && !idle && !isPaused2) {
            return true;
        }

        return false;
    }

    public static boolean hasHint() {
        return false;
    }

    public static boolean isCheatEnabled() {
        return false;
    }

    public static void beginTurn() {
        restoreSave();
        prevHead = -1;
        setLife(maxLife / 2);
        cursorIndex = 0;
        currentLevel = 0;
        isPaused2 = true;
        player.setState((byte)1);
    }

    public final void startCountdown() {
        tickClockFast();
        paused = true;
        isCityTurn = true;
        setDelayShort();
        resumableSound = -1;
    }

    public static boolean isFinished() {
        return alive;
    }

    public final boolean isStopping() {
        return isLocked() || isFinished();
    }

    public final boolean canContinue() {
        return isFinished() || isSoundOn();
    }

    public static final int countSolved() {
        int count = 0;

        for(int i = 0; i < itemKindCount; ++i) {
            int threshold;
            if ((threshold = levelThresholds[i]) != -1) {
                if (maxLifeUnits >= threshold) {
                    ++count;
                }
            }
        }

        return count;
    }

    public static final void spawnMonsters() {
        for(int i = 0; i < BoardLogic.crystalCount; ++i) {
            if (random(100) < (Unit.highlightCount == 0 ? 50 : 25)) {
                int cellX = (int) (BoardLogic.crystalPositions[i] >> 32);
                int cellY = (int) BoardLogic.crystalPositions[i];
                if (BoardLogic.isVisible(cellCenter(cellX, cellY), 0)) {
                    Unit nearby = null;

                    // Look for a unit already standing in the surrounding 3x3 cells
                    for(int nx = cellX - 1; nx <= cellX + 1 && nearby == null; ++nx) {
                        for(int ny = cellY - 1; ny <= cellY + 1 && nearby == null; ++ny) {
                            nearby = (Unit)BoardLogic.findTarget(nx, ny, 9, -1, -1, null);
                        }
                    }

                    if (nearby == null) {
                        byte ground;
                        byte below;
                        if ((ground = BoardLogic.getTile(cellX, cellY)) == 0x2f && !hasBlockingActorAt(cellX, cellY + 1)
                                && ((below = getTile(cellX, cellY + 1)) < 0x0c || below > 0x0e)) {
                            BoardLogic.paintArea(cellX, cellY + 1, (byte) 4, false);
                        }

                        if (ground == 0x0f) {
                            Unit.placeHighlightedAt((byte)3, cellX, cellY, true);
                        } else if (ground == 0x0a) {
                            Unit.placeHighlightedAt((byte)2, cellX, cellY, true);
                        }
                    }
                }
            }
        }

    }

    public static final void updateActiveUnits() {
        int count = 0;
        Unit[] units = new Unit[20];

        Unit unit;
        for(WorldObject object = getHead(); object != null; object = object.findNextActive()) {
            if (object.type == 9 && (unit = (Unit)object).isActive()) {
                units[count] = unit;
                count++;
            }
        }

        for(int i = 0; i < 20; ++i) {
            if ((unit = units[i]) != null) {
                if (isSnake(unit)) {
                    spawnPathCells(unit, unit.positions, unit.pathLength);
                } else {
                    unit.onUpdate();
                }
            }
        }

    }

    public static int prepareOther() {
        return 0;
    }

    public static boolean loadOther() {
        return true;
    }

     public static void resetOrder() {
        loadProgress[0] = 0;
        loadProgress[1] = 1;
        labelShown = false;
    }

    public final void prepareState() {
        loadMaskedResourcesBlocking();
        resetOrder();
    }

    public final void flushRender() {
        loadAllResourcesBlocking();
    }

     public static void checkWin() {
        if (elapsed() >= 0) {
            runCommand(24);
        }
    }

     public static void waitForKey() {
        if (loadResources(523775, -1, -1, false, true)) {
            loadQueue = null;
            runCommand(30);
        }
    }

     public static void checkLoss() {
        if (elapsed() >= 0) {
            runCommand(24);
        }
    }

    public static void waitForSelect() {
        int mask = 523775;
        if (loadResources(mask, -1, -1, false, true)) {
            loadQueue = null;
            runCommand(30);
        }
    }

    public static void waitForConfirm() {
        int mask = 523775;
        if (loadResources(mask, -1, -1, false, true)) {
            loadQueue = null;
            runCommand(30);
        }
    }

    public static final void waitForResourcesLoaded() {
        int mask = 523775;

        while(!loadResources(mask, -1, -1, false, true)) {
        }

        loadQueue = null;
    }

     public static boolean stepLoadAllResources() {
        int mask = 523775;
        inited = true;
        markDirty(true);
        return loadResources(mask, -1, -1, false, true);
    }

    public static void loadAllResourcesBlocking() {
        int mask = 523775;

        while(!loadResources(mask, -1, -1, false, true)) {
        }
    }

     public static void loadMaskedResourcesBlocking() {
        int mask = getLoadMask() | 32768 | 128 | 65536 | 64;

        while(!loadResources(mask, -1, -1, false, true)) {
        }
    }

     public static void checkDefeat() {
        if (elapsed() >= 0) {
            runCommand(24);
        }
    }

     public static void drawTile(Graphics g, int x, int y, int scrX, int scrY) {
        byte tile;
        if (BoardLogic.isBeltCode(tile = BoardLogic.getTile(x, y))) {
            x = tile - 33;
            drawCharacterIcon(g, scrX, scrY, x, 36 + x);
        }
    }

    public static final void drawCell(Graphics g, byte tileCode, int x, int y, int scrX, int scrY, int variant) {
        if (tileCode == 14 && variant == 0) {
            tileCode = BoardLogic.cellTileAt(BoardLogic.markerIndexAt(x, y));
        } else {
            byte stored;
            if (tileCode >= 0x22 && tileCode <= 0x24 && (stored = BoardLogic.getTile(x, y)) < 0) {
                tileCode = (byte) BoardLogic.getCellTile(segmentSlots, -stored);
            }
        }

        switch (tileCode) {
            case 2:
                if (variant == 0) {
                    drawCell(g, (byte)1, x, y, scrX, scrY, variant);
                    drawImageIndex(g, 0x2c, scrX + 8, scrY + 8, x * y);
                    return;
                }
                break;
            case 9:
                if (variant == 2) {
                    drawCell(g, (byte)5, x, y, scrX, scrY, variant);
                    drawImageIndex(g, 0x2e, scrX + 8, scrY + 8, x * y);
                    return;
                }
                break;
            case 15:
                if (variant == 0) {
                    drawCell(g, (byte)1, x, y, scrX, scrY, variant);
                    drawImageIndex(g, 0x2d, scrX + 8, scrY + 8, x * y);
                    return;
                }
                break;
            case 16:
                if (variant == 2) {
                    drawCell(g, (byte)5, x, y, scrX, scrY, variant);
                    drawImageIndex(g, 0x2f, scrX + 8, scrY + 8, x * y);
                    return;
                }
                break;
            case 17:
                if (variant == 0) {
                    drawCell(g, (byte)1, x, y, scrX, scrY, variant);
                    drawImageIndex(g, 0x35, scrX + 8, scrY + 8, 0);
                    return;
                }
                break;
            case 18:
                if (variant == 1) {
                    drawCell(g, (byte)4, x, y, scrX, scrY, variant);
                    drawImageIndex(g, 0x35, scrX + 8, scrY + 8, 0);
                    return;
                }
                break;
            case 19:
                if (variant == 2) {
                    drawCell(g, (byte)5, x, y, scrX, scrY, variant);
                    drawImageIndex(g, 0x35, scrX + 8, scrY + 8, 0);
                    return;
                }
                break;
            case 20:
                if (variant == 0) {
                    drawCell(g, (byte)1, x, y, scrX, scrY, variant);
                    drawImageIndex(g, 0x35, scrX + 8, scrY + 8, 1);
                    return;
                }
                break;
            case 21:
                if (variant == 1) {
                    drawCell(g, (byte)4, x, y, scrX, scrY, variant);
                    drawImageIndex(g, 0x35, scrX + 8, scrY + 8, 1);
                    return;
                }
                break;
            case 22:
                if (variant == 2) {
                    drawCell(g, (byte)5, x, y, scrX, scrY, variant);
                    drawImageIndex(g, 0x35, scrX + 8, scrY + 8, 1);
                    return;
                }
                break;
            case 31:
                if (variant == 0) {
                    drawCell(g, (byte)1, x, y, scrX, scrY, variant);
                    drawImageIndex(g, 0x35, scrX + 8, scrY + 8, 2);
                    return;
                }
                break;
            case 32:
                if (variant == 1) {
                    drawCell(g, (byte)4, x, y, scrX, scrY, variant);
                    drawImageIndex(g, 0x35, scrX + 8, scrY + 8, 2);
                    return;
                }
                break;
            case 33:
                if (variant == 2) {
                    drawCell(g, (byte)5, x, y, scrX, scrY, variant);
                    drawImageIndex(g, 0x35, scrX + 8, scrY + 8, 2);
                    return;
                }
        }

        switch (tileCode) {
            case 0:
                if (variant == 0 && getTile(x, y - 1) == 0) {
                    drawPaletteCell(g, 0, scrX, scrY, 16, 0);
                    return;
                }
                break;
            case 1:
                if (variant == 0) {
                    drawCellBlock(g, x, y, scrX, scrY, tileCode, 18);
                    return;
                }
                break;
            case 3:
                if (variant == 0) {
                    drawCellBlock(g, x, y, scrX, scrY, tileCode, 19);
                    return;
                }
                break;
            case 4:
                if (variant == 1) {
                    drawCellBlock(g, x, y, scrX, scrY, tileCode, 20);
                    return;
                }
                break;
            case 5:
                if (variant == 2) {
                    drawCellBlock(g, x, y, scrX, scrY, tileCode, 21);
                    return;
                }
                break;
            case 6:
            case 7:
            case 8:
                if (BoardLogic.getTile(x, y) == 15) {
                    return;
                }

                if (y + 1 >= mapHeight) {
                    if (variant == tileCode - 6) {
                        byte above = getTile(x, y - 1);
                        drawCellBlock(g, x, y, scrX, scrY, tileCode, above >= 6 && above <= 8 ? 25 : 24);
                        return;
                    }

                    drawPaletteCell(g, 5, scrX, scrY, 16, 1118481);
                    return;
                }

                if (variant == tileCode - 6 && lookupCost(getTile(x, y + 1), false) >= lookupCost(tileCode, false)) {
                    byte above = getTile(x, y - 1);
                    drawCellBlock(g, x, y, scrX, scrY, tileCode, above >= 6 && above <= 8 ? 25 : 24);
                    return;
                }

                drawCursor(g, tileCode, scrX, scrY, variant, 4);
                return;
            case 12:
            case 28:
                if (variant == 0) {
                    drawCellBlock(g, x, y, scrX, scrY, tileCode, 23);
                    return;
                }
                break;
            case 13:
            case 29:
                if (variant == 1) {
                    drawCellBlock(g, x, y, scrX, scrY, tileCode, 23);
                    return;
                }
                break;
            case 14:
            case 30:
                if (variant == 2) {
                    drawCellBlock(g, x, y, scrX, scrY, tileCode, 23);
                    return;
                }
                break;
            case 25:
                if (variant == 0) {
                    drawCellBlock(g, x, y, scrX, scrY, tileCode, 22);
                    return;
                }
                break;
            case 26:
                if (variant == 1) {
                    drawCellBlock(g, x, y, scrX, scrY, tileCode, 22);
                    return;
                }
                break;
            case 27:
                if (variant == 2) {
                    drawCellBlock(g, x, y, scrX, scrY, tileCode, 22);
                    return;
                }
                break;
            case 37:
            case 38:
            case 39:
                if (BoardLogic.getTile(x, y) == 10) {
                    return;
                }

                if (variant == tileCode - 37 && lookupCost(getTile(x, y + 1), false) >= lookupCost(tileCode, false)) {
                    drawCellBlock(g, x, y, scrX, scrY, tileCode, 26);
                    return;
                }

                drawCursor(g, tileCode, scrX, scrY, variant, 1);
                return;
        }

        int frame = -1;
        byte below;
        if (variant == 0) {
            if (tileCode == 4) {
                below = getTile(x, y + 1);
                if (!isLastLevel && (below >= 6 && below <= 8 || below >= 37 && below <= 39)) {
                    frame = 0;
                }
            }
        } else if (variant == 1 && tileCode == 5 && Main.diagonalAllowed[x % 8][y % 8]) {
            frame = 9;
        }

        if (frame == -1) {
            frame = tables[8][tableColumns[8] * tileCode + (3 + variant)];
        }

        if (frame == -1) {
            drawPaletteCell(g, tables[8][tableColumns[8] * tileCode + 2], scrX, scrY, 16, 0);
        } else {
            drawImageIndex(g, 17, scrX, scrY, frame);
        }
    }

    private static final void drawCursor(Graphics g, byte tileCode, int x, int y, int variant, int speed) {
        int frame = tables[8][tableColumns[8] * tileCode + (3 + variant)];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        setClipRect(g, x, y, 16, 16);
        // Scroll the frame vertically within the 16px cell
        int scroll = (int) (frameTicks * speed % 16L);
        drawImageIndex(g, 17, x, y + scroll - 16, frame);
        drawImageIndex(g, 17, x, y + scroll, frame);
        setClipRect(g, clipX, clipY, clipWidth, clipHeight);
        flagCacheDirty();
    }

    private static final void drawCell(Graphics graphics, byte cellType, int x, int y) {
        boolean isSwitch = BoardLogic.isSwitchCode(cellType);
        int itemIndex;
        if ((itemIndex = itemTypes[cursorIndex]) == -1) itemIndex = cellType - 38;

        int highlight = (((cellType == 37) || (isSwitch && isLevelSolved(itemIndex))) ? 1 : 0);
        int color = 2258841 + scaleColor(2236979, gameClock, highlight != 0 ? 1 : 5);

        if (highlight != 0) {
            if ((cellType == 37) || (itemIndex == 6) || (itemCounts[itemIndex] != 0)) {
                graphics.setColor(color);
                graphics.fillRect(x, y, 16, 16);
            } else {
                graphics.setColor(7824998);
                graphics.fillRect(x, y, 16, 16);
                return;
            }
        } else {
            graphics.setColor(2258841);
            graphics.fillRect(x, y, 16, 16);
            graphics.setColor(color);
            graphics.drawRect(x + 1, y + 1, 13, 14);

            String label;
            if ((isSwitch) && ((label = menuItems[cellType - 38]) != null)) {
                int fontIndex;
                drawText(fontIndex = byteToIndex((byte) 1), graphics, label, x + (16 - measureText(fontIndex, label)) / 2, y + (16 - getFontDescent(fontIndex)) / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        flagCacheDirty();
    }

    // Each map cell has four 8x8 quarter entries in levelData; -1 marks an empty quarter.
    private static final void drawCellBlock(Graphics graphics, int tileX, int tileY, int x, int y, byte cellType, int imageIndex) {
        int layer = 8;
        int frame = tables[layer][tableColumns[layer] * cellType + 2];
        int base = (tileX + tileY * mapWidth) * 4;
        byte c0 = levelData[base];
        byte c1 = levelData[base + 1];
        byte c2 = levelData[base + 2];
        byte c3 = levelData[base + 3];
        if ((c0 == -1) && (c1 == -1) && (c2 == -1) && (c3 == -1)) {
            drawPaletteCell(graphics, frame, x, y, 16, 0);
            return;
        }
        int flags = (hasImage(imageIndex) ? getSpriteFrames(imageIndex) : 0);
        int color = (((cellType >= 37) && (cellType <= 39)) ? 1 : 0) != 0
                ? 2228224 : 2236962;
        drawSubCell(graphics, x, y, imageIndex, frame, color, flags, c0);
        drawSubCell(graphics, x + 8, y, imageIndex, frame, color, flags, c1);
        drawSubCell(graphics, x, y + 8, imageIndex, frame, color, flags, c2);
        drawSubCell(graphics, x + 8, y + 8, imageIndex, frame, color, flags, c3);
    }

    private static final void drawSubCell(Graphics graphics, int x, int y, int imageIndex, int frame, int color, int flags, int cell) {
        if (cell == -1) {
            drawPaletteCell(graphics, frame, x, y, 8, 0);
        } else if (flags == 0) {
            drawPaletteCell(graphics, frame, x, y, 8, ((cell % 8 < 4) ? color : 0));
        } else {
            drawImageIndex(graphics, imageIndex, x, y, cell);
        }
    }

    private static final void drawTileNumber(Graphics graphics, int x, int y, int value) {
        graphics.setColor(
                (value == -1) ? 13421772
                        : (switch (value / 10) {
                            default ->
                                5592405;
                            case 0 ->
                                13369344;
                            case 1 ->
                                52224;
                            case 2 ->
                                204;
                            case 3 ->
                                13421568;
                            case 4 ->
                                52428;
                            case 5 ->
                                13369548;
                            case 6 ->
                                13421568;
                        }));
        graphics.fillRect(x, y, 8, 8);
        if (value != -1) {
            drawText(1, graphics, new StringBuffer().append(value % 10).append("").toString(), x, y - 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static final void drawBoardItem(Graphics graphics, int tileX, int tileY, int x, int y) {
        byte cell;
        if ((cell = BoardLogic.getTile(tileX, tileY)) == 0) {
            return;
        }

        if (BoardLogic.isHazardCode(cell)) {
            drawImageIndex(graphics, 50, x + 8 + 1, y + 16 - 3, 0);
            drawImageIndex(graphics, 49, x + 8, y + 8 - 1, 0);
            return;
        } else if (BoardLogic.isKeyTile(cell)) {
            drawCell(graphics, cell, x, y);
            return;
        } else if ((BoardLogic.isBridgeCode(cell)) || (cell == 22)) {
            drawImageIndex(graphics, 27, x + 8, y + 8, directionIndex(BoardLogic.nearestEdge(tileX, tileY)));
            return;
        } else if (cell == 21) {
            drawImageIndex(graphics, 48, x + 8, y + 8 - 1, 3);
            return;
        } else if (cell == 7) {
            graphics.setColor(6732765 + scaleColor(10044416, gameClock, 1));
            graphics.fillRect(x, y, 16, 16);
            drawImageIndex(graphics, 54, x, y, 0);
        } else if (BoardLogic.isCrystalCode(cell)) {
            switch (cell) {
                case 10:
                    drawImageIndex(graphics, 58, x, y, 0);
                    return;
                default:
                    drawImageIndex(graphics, 57, x, y, 0);
                    return;
                case 15:
                    drawImageIndex(graphics, 56, x, y, (int) ((lastMoveKey / 2L) % 4L));
                    drawScatter(graphics, x + 8, y + 8, -4, -4, 8, 8, 0x1, 5, 16777215, 11206655);
                    break;
            }
        } else if (BoardLogic.showTileCodes) {
            graphics.setColor(52224);
            graphics.fillArc(x, y, 16, 16, 0, 360);
            drawTileNumber(graphics, x, y, cell);
        } else {
            return;
        }
        flagCacheDirty();
    }

    public static final void refreshTile(int tileX, int tileY) {
        byte tile;
        switch (tile = getTile(tileX, tileY)) {
            case 1:
            case 2:
            case 3:
            case 9:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 22:
            case 31:
            case 33:
                buildTileQuarters(tileX, tileY, tile, false, true);
                break;
            case 4:
            case 18:
            case 21:
            case 32:
                buildTileQuarters(tileX, tileY, tile, true, false);
                break;
            case 5:
                buildTileQuarters(tileX, tileY, tile, true, false);
                break;
            case 6:
            case 7:
            case 8:
            case 12:
            case 13:
            case 14:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                buildTileQuarters(tileX, tileY, tile, true, true);
                break;
            case 37:
            case 38:
            case 39: {
                byte northTile = getTile(tileX, tileY - 1);
                buildTileQuarters(tileX, tileY, tile, true, true);
                if ((((northTile >= 6) && (northTile <= 8)) || ((northTile >= 37) && (northTile <= 39)))
                        && (lookupCost(northTile, false) > lookupCost(tile, false))) {
                    markTile(tileX, tileY);
                }
                break;
            }
        }
    }

    private static final void buildTileQuarters(int tileX, int tileY, byte cell, boolean withCorners, boolean alwaysCorner) {
        if (isSpecialTile(cell) || isOtherTile(cell)) {
            alwaysCorner = diagonalAllowed[tileX % 8][tileY % 8];
        } else {
            byte kind = cell;
            if ((((cell == 5) || (kind == 9) || (kind == 16)
                    || (kind == 19) || (kind == 22) || (kind == 33)) ? 1 : 0) != 0) {
                alwaysCorner = diagonalAllowed[tileX % 8][tileY % 8];
            }
        }
        int cost = lookupCost(cell, true);
        int levelMask = ((lookupCost(getTile(tileX, tileY - 1), true) <= cost) ? 1 : 0);
        if (lookupCost(getTile(tileX + 1, tileY), true) <= cost) {
            levelMask |= 2;
        }
        if (lookupCost(getTile(tileX, tileY + 1), true) <= cost) {
            levelMask |= 4;
        }
        if (lookupCost(getTile(tileX - 1, tileY), true) <= cost) {
            levelMask |= 8;
        }
        setTileQuarter(tileX, tileY, cell, withCorners, alwaysCorner, levelMask, topLeftQuarters, 9, 0);
        setTileQuarter(tileX, tileY, cell, withCorners, alwaysCorner, levelMask, topRightQuarters, 3, 1);
        setTileQuarter(tileX, tileY, cell, withCorners, alwaysCorner, levelMask, bottomLeftQuarters, 12, 2);
        setTileQuarter(tileX, tileY, cell, withCorners, alwaysCorner, levelMask, bottomRightQuarters, 6, 3);
    }

    private static final void markTile(int tileX, int tileY) {
        int base = (tileX + tileY * mapWidth) * 4;
        levelData[base] = 3;
        levelData[base + 1] = 27;
    }

    private static final void setTileQuarter(int tileX, int tileY, byte cell, boolean withCorners, boolean alwaysCorner, int levelMask, String quarterTable, int cornerMask, int quarter) {
        int dx = directionDx(cornerMask);
        int dy = directionDy(cornerMask);
        char piece = quarterTable.charAt(levelMask);
        int pos = (tileX + tileY * mapWidth) * 4 + quarter;
        if (((piece & 7) == 3) && (lookupCost(getTile(tileX + dx, tileY + dy), true) <= lookupCost(cell, true))) {
            if (dx < 0) {
                dx = 0;
            }
            if (dy < 0) {
                dy = 0;
            }
            if (!withCorners) {
                levelData[pos] = -1;
            } else {
                int cornerPiece = cornerPieceIndex(cornerMask);
                if ((alwaysCorner) || ((neighbourMask(tileX, tileY, cell) & cornerMask) != cornerMask)) {
                    levelData[pos] = (byte) cornerPiece;
                } else {
                    levelData[pos] = -1;
                }
            }
        } else {
            levelData[pos] = (byte) piece;
        }

        if ((cell >= 6) && (cell <= 8)) {
            int limit = lookupCost(cell, true) + 1;
            if ((lookupCost(getTile(tileX + dx, tileY + dy), true) <= limit)
                    && (lookupCost(getTile(tileX, tileY + dy), true) <= limit)
                    && (lookupCost(getTile(tileX + dx, tileY), true) <= limit)) {
            } else {
                levelData[pos] = (byte) (levelData[pos] + 0x20);
            }
        }
    }

    // Maps a two-direction corner mask (3, 6, 9, 12) to its corner piece index.
    private static final int cornerPieceIndex(int cornerMask) {
        int result = 0;
        switch (cornerMask) {
            case 3:
                result = 5;
                break;
            case 6:
                result = 7;
                break;
            case 9:
                result = 4;
                break;
            case 12:
                result = 6;
                break;
        }

        return result;
    }

    private static final int neighbourMask(int x, int y, byte cell) {
        int mask = 0;
        if (sameTileKind(cell, getTile(x, y - 1))) {
            mask |= 1;
        }
        if (sameTileKind(cell, getTile(x + 1, y))) {
            mask |= 2;
        }
        if (sameTileKind(cell, getTile(x, y + 1))) {
            mask |= 4;
        }
        if (sameTileKind(cell, getTile(x - 1, y))) {
            mask |= 8;
        }
        return mask;
    }

    private static final boolean sameTileKind(byte a, byte b) {
        if ((a != b) && ((!isSpecialTile(a)) || (!isSpecialTile(b))) && ((!isOtherTile(a)) || (!isOtherTile(b)))) {
            byte kind = a;
            if (((a == 5) || (kind == 9) || (kind == 16)
                    || (kind == 19) || (kind == 22) || (kind == 33)) ? true : false) {
                kind = b;
                if (((b == 5) || (kind == 9) || (kind == 16)
                        || (kind == 19) || (kind == 22) || (kind == 33)) ? true : false) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public static final void drawTerrain(Graphics graphics, int tileX, int tileY, int x, int y) {
        byte cell;
        if ((lookupCost(cell = getTile(tileX, tileY + 2), false) == 2)) {
            drawTileOverlay(graphics, cell, tileX, tileY + 2, x, y, 2);
        } else if ((lookupCost(cell = getTile(tileX, tileY + 1), false) >= 1)) {
            drawTileOverlay(graphics, cell, tileX, tileY + 1, x, y, 1);
        } else {
            drawTileOverlay(graphics, getTile(tileX, tileY), tileX, tileY, x, y, 0);
        }
    }

    public static final void drawTileOverlay(Graphics graphics, byte cell, int tileX, int tileY, int x, int y, int layer) {
        drawCell(graphics, cell, tileX, tileY, x, y, layer);
        if (cell == 23 && layer == 1) {
            drawTile(graphics, tileX, tileY, x, y);
        } else if ((cell == 24) && (layer == 2)) {
            drawTile(graphics, tileX, tileY, x, y);
        } else {
            if ((cell >= 34) && (cell <= 36) && layer == cell - 34) {
                byte boardCell;
                int cx = x + 8;
                int cy = y + 8;
                if ((boardCell = BoardLogic.getTile(tileX, tileY)) < 0) {
                    drawImageIndex(graphics, 35, cx, cy, directionIndex(BoardLogic.getCellDirection(segmentSlots, -boardCell)));
                }
            }
            if (((cell == 1) && (layer == 0)) || ((cell == 4) && (layer == 1)) || ((cell == 5) && (layer == 2))) {
                if (diagonalAllowed[tileY % 8][tileX % 8]) {
                    graphics.setColor(BoardLogic.palette[7 + layer]);
                    drawFrame(graphics, x + 1, y, x + 1, y + 4);
                    drawFrame(graphics, x, y + 2, x + 2, y + 2);
                    int px = x + tileX % 12;
                    int py = y + tileY % 12;
                    drawFrame(graphics, px, py, px + 3, py);
                    drawFrame(graphics, px + 1, py + 1, px + 1, py + 1);
                    int qx = x + tileY % 12;
                    int qy = y + tileX % 12;
                    drawFrame(graphics, qx, qy, qx + 3, qy);
                    drawFrame(graphics, qx + 1, qy + 1, qx + 1, qy + 1);
                }
            }
        }
        if (lookupCost(cell, false) == layer) {
            drawBoardItem(graphics, tileX, tileY, x, y);
        }
    }

    public static final void setEffectParams(int rotation, int menuCount, int dirtyCount, int fillAlpha, int arcRadius, int scatterMaxSize, int gapX, int gapY) {
        Main.rotation = rotation;
        Main.menuCount = menuCount;
        Main.dirtyCount = dirtyCount;
        Main.fillAlpha = fillAlpha;
        Main.arcRadius = arcRadius;
        Main.scatterMaxSize = scatterMaxSize;
        Main.gapX = gapX;
        Main.gapY = gapY;
    }

    public static void drawProceduralImage(Graphics graphics, int imageIndex, int x, int y, int width, int frame) {
        int arcX;
        int arcY;
        int arcWidth;
        int arcHeight;
        switch (imageIndex) {
            case 11:
                graphics.setColor(8947848);
                arcX = x;
                arcY = y;
                arcWidth = 8;
                arcHeight = 5;
                break;
            case 12:
                drawCharacter(player, 13 + mode, frame);
                return;
            case 16:
                graphics.setColor(5588036);
                int thickness = width / 3;
                arcX = x - 8;
                arcY = y - thickness / 2;
                arcWidth = width;
                arcHeight = thickness;
                break;
            case 59: {
                byte cell;
                if ((((cell = player.getTileBelow()) >= 37) && (cell <= 39))) {
                    drawSparkle(x, y, rotation, menuCount, frame);
                }
                return;
            }
            case 60:
                drawScatter(graphics, x, y, rotation, menuCount, dirtyCount, fillAlpha, arcRadius, scatterMaxSize, gapX, gapY);
                return;
            case 61:
                drawRotor(x, y, frame, false);
                return;
            case 62:
                drawTrail(x, y);
                return;
            case 63:
                drawRing(x, y);
                return;
            case 64:
                drawStars(graphics, x, y, frame);
                return;
            case 65:
                drawLightBurst(effectActor);
                return;
            default:
                return;
        }
        graphics.fillArc(arcX, arcY, arcWidth, arcHeight, 0, 360);
    }

    public static final void renderFrame() {
        if (activeGraphics == null) {
            createCacheBuffer();
            clearBackdrop();
            invalidateCache();
        }
        if (needsClear()) {
            pushPackedRect(1407452203843745L, 0, 0);
            int left = (166 - boardScreenWidth) / 2;
            int top = (0xa1 - boardScreenHeight) / 2;
            graphics.setColor(BoardLogic.palette[0]);
            graphics.fillRect(0, 0, left, clipHeight);
            graphics.fillRect(boardScreenWidth + left, 0, left, clipHeight);
            graphics.fillRect(0, 0, clipWidth, top);
            graphics.fillRect(0, clipHeight - top, clipWidth, top);
            popClip();
        }
        drawWorldRegion(boardScreenX, boardScreenY, boardScreenWidth, boardScreenHeight);
        pushRect(boardScreenX, boardScreenY, boardScreenWidth, boardScreenHeight);
        int offsetX = ((BoardLogic.viewX) >> 12) - boardScreenWidth / 2;
        int offsetY = ((BoardLogic.viewY) >> 12) - boardScreenHeight / 2;
        graphics.translate(-offsetX, -offsetY);
        for (WorldObject object = getHead(); object != null; object = object.findNextActive()) {
            if (object.onScreen) {
                object.destroy();
            }
        }

        if (selectedCell != Long.MIN_VALUE) {
            drawSelectionWave();
        }
        if (buildType != Integer.MIN_VALUE) {
            drawBuildMarker();
        }

        graphics.translate(offsetX, offsetY);
        drawCorners();
        popClip();
    }

    public static final void drawCorners() {
        Graphics graphics = Main.graphics;
        int right = clipWidth - 1;
        int bottom = clipHeight - 1;
        graphics.setColor(0);
        drawFrame(graphics, 0, 0, 0, 0);
        drawFrame(graphics, right, 0, right, 0);
        graphics.setColor(4469555);
        drawFrame(graphics, 0, bottom, 0, bottom);
        drawFrame(graphics, right, bottom, right, bottom);
    }

public static final void drawObject(WorldObject actor) {
    byte type = actor.type;
    byte subtype = actor.subtype;
    int pixelX = actor.pixelX;
    int pixelY = actor.pixelY;
    int lastActionTime = actor.lastActionTime;

    int duration = tables[type][tableColumns[type] * subtype + 0];
    int elapsed = gameClock - lastActionTime;
    int actionImageIndex = -1;

    if (subtype == 0) {
        drawSprite(
            actor,
            5,
            pixelX,
            pixelY,
            duration,
            elapsed,
            30,
            43,
            true
        );
        return;
    } else if (subtype == 1) {
        drawSprite(
            actor,
            4,
            pixelX,
            pixelY,
            duration,
            elapsed,
            30,
            43,
            true
        );
        return;
    } else if (subtype == 2) {
        int style = 5;
        if (activeCharacter == 2) {
            style = 4;
        } else if (activeCharacter == 0) {
            style = 6;
        }
        drawSprite(
            actor,
            style,
            pixelX,
            pixelY,
            duration,
            elapsed,
            40,
            43,
            false
        );
        return;
    } else if (subtype == 4 || subtype == 5 || subtype == 6) {
        drawSprite(
            actor,
            subtype,
            pixelX,
            pixelY,
            duration,
            elapsed,
            30,
            43,
            true
        );
        return;
    } else if (subtype == 7) {
        actionImageIndex = 65;
        effectActor = actor;
    } else if (subtype == 8 || subtype == 9) {
        if (actor.counter < 2) {
            drawSpriteAt(
                actor,
                subtype == 8 ? 41 : 42,
                actor.counter,
                16,
                0
            );
        }

        actor.countTicks(0);
        return;
    } else if (subtype == 16) {
        setEffectParams(
            -8,
            -10,
            16,
            5,
            8,
            5,
            16777215,
            11206655
        );
        actionImageIndex = 60;
    } else if (subtype == 20) {
        drawSparkle(
            pixelX,
            pixelY,
            0,
            500,
            (gameClock + actor.phaseOffset) % 500
        );
        return;
    } else if (subtype == 18) {
        setEffectParams(
            -4,
            -4,
            8,
            4,
            sinMul(180 * elapsed / duration, 8),
            5,
            16777215,
            11206655
        );
        actionImageIndex = 60;
    } else {
        if (subtype == 19) {
            drawSparks(
                pixelX,
                pixelY - 80,
                pixelX,
                pixelY,
                1,
                lastActionTime,
                0,
                scaleProgress(duration, duration - elapsed),
                duration
            );
            return;
        }

        if (subtype == 17) {
            drawSparkle(
                pixelX,
                pixelY,
                lastActionTime,
                duration,
                elapsed
            );
            return;
        }

        if (subtype == 21) {
            for (int iteration = 0; iteration < 8; iteration++) {
                drawSprite(
                    actor,
                    4,
                    pixelX,
                    pixelY,
                    duration,
                    duration - elapsed,
                    20,
                    actor.phaseOffset + iteration * 100,
                    false
                );
            }

            return;
        }
    }

    if (actionImageIndex != -1 && hasImage(actionImageIndex)) {
        drawSpriteAt(
            actor,
            actionImageIndex,
            elapsed,
            getImageWidth(actionImageIndex),
            getImageOffsetY(actionImageIndex)
        );
    }
}

// Progress through a run of total ticks, given the ticks still remaining.
private static final int scaleProgress(int total, int remaining) {
    return total - remaining;
}

public static final void drawUnit(Unit unit) {
    byte subtype;
    if ((subtype = unit.subtype) == 0) {
        drawSpriteAt(
            unit,
            12,
            unit.directionalFrame(16, 4, directionIndex(unit.directionMask)),
            22,
            5
        );
    } else if (isSnake(unit)) {
        drawSnake(unit);
    } else if (subtype == 2) {
        if (unit.state == 41) {
            drawSpriteAt(unit, 30, 0, 16, 1);
        } else if (unit.state == 42) {
            drawSpriteAt(unit, 31, unit.stateTicks, 16, 1);
        } else {
            drawSpriteAt(unit, 29, unit.counter, 32, 11);
            unit.advanceAnimation();
        }
    } else if (subtype == 3) {
        if (unit.state == 41) {
            drawSpriteAt(unit, 33, 0, 16, 3);
        } else if (unit.state == 42) {
            drawSpriteAt(unit, 34, unit.stateTicks, 16, 3);
        } else {
            drawSpriteAt(unit, 32, unit.counter, 24, 5);
            unit.advanceAnimation();
        }
    } else if (unit.isDeployed()) {
        drawUnitMarker(unit);
    } else if (subtype == 7) {
        drawSelection(unit);
        unit.advanceAnimation();
    } else if (subtype == 6) {
        drawShadow(unit);
    }
}

public static final void drawShadow(WorldObject actor) {
    Graphics graphics = Main.graphics;
    int pulse = sinMul((gameClock + actor.phaseOffset) / 3, 5);
    int baseX = actor.pixelX;
    int baseY = actor.pixelY;

    graphics.setColor(BoardLogic.palette[7] - 1118481);
    graphics.fillArc(
        baseX - 7 - pulse / 2 + 1,
        baseY,
        14 + pulse - 3,
        4 + pulse / 2,
        0,
        360
    );

    drawSpriteOnTile(
        baseX,
        baseY + pulse - 8,
        actor.tileX,
        actor.tileY,
        actor.getTileBelow(),
        28,
        0,
        14,
        0
    );
}

public static final void drawProjectileTrail(Projectile projectile) {
    effectActor = projectile;

    int delta = (int) projectile.position - 16 * (lookupCost(projectile.getTileBelow(), false) << 12);
    setEffectParams(projectile.lastActionTime, projectile.heading, delta >> 12, 0, 0, 0, 0, 0);

    drawSpriteAt(projectile, 62, 0, getImageWidth(62), 0);
}

public static final void drawProjectileBody(Projectile projectile) {
    int delta = (int) projectile.position - 16 * (lookupCost(projectile.getTileBelow(), false) << 12);
    setEffectParams(projectile.lastActionTime, projectile.heading, delta >> 12, 0, 0, 0, 0, 0);

    drawSpriteAt(projectile, 61, gameClock - projectile.lastActionTime + 250, getImageWidth(61), 0);
}

public static final void drawSelection(Unit unit) {
    int tileX = unit.tileX;
    int tileY = unit.tileY;

    byte boardCell = BoardLogic.getTile(tileX, tileY);
    int itemIndex = boardCell - 38;

    if (BoardLogic.isSwitchCode(boardCell) && !isLevelSolved(itemIndex)) {
        return;
    }

    Unit target = (Unit) BoardLogic.findTarget(tileX - 1, tileY, 9, -1, -1, unit);
    if (target == null) {
        target = (Unit) BoardLogic.findTarget(tileX + 1, tileY, 9, -1, -1, unit);
    }

    if (target == null) {
        target = (Unit) BoardLogic.findTarget(tileX, tileY, 9, -1, -1, unit);
    }

    int pixelX = unit.pixelX;
    int pixelY = unit.pixelY - 4;

    drawSpriteOnTile(pixelX, pixelY - 8 + 1, tileX, tileY, unit.getTileBelow(), 51, gameClock / 100, 14, 0);

    if (target != null) {
        target.destroy();
    }

    drawSpriteOnTile(pixelX, pixelY + 4, tileX, tileY, unit.getTileBelow(), 52, gameClock / 100, 14, 0);
}

public static final void drawCharacter(Unit unit, int imageIndex, int frame) {
    int x = unit.pixelX;
    int y = unit.pixelY;

    if (!inited && !trialExpired) {
        byte slotValue = unit.getTileBelow();
        boolean quantumActor = slotValue >= 6 && slotValue <= 8;
        if (quantumActor && activeCharacter != 3) {
            int layer = 8;
            int bounceOffset = 31 * tables[layer][tableColumns[layer] * slotValue + 1] / 100;

            drawSpriteClipped(
                graphics,
                unit,
                x,
                y - bounceOffset,
                imageIndex,
                frame,
                22,
                5,
                x - 22 / 2,
                y - 31 + bounceOffset,
                22,
                31
            );

            graphics.setColor(6728447);
            int leftShadowJitter = sinMul(gameClock / (unit.isMoving ? 2 : 5), 3);
            drawFrame(
                graphics,
                x + leftShadowJitter - 22 / 2 + 2,
                y + bounceOffset,
                x + leftShadowJitter + 22 / 2 - 2,
                y + bounceOffset
            );

            graphics.setColor(5609983);
            int rightShadowJitter = sinMul(gameClock / 13, 2);
            drawFrame(
                graphics,
                x + rightShadowJitter - 22 / 2 + 2,
                y + 2 + bounceOffset,
                x + rightShadowJitter + 22 / 2 - 2,
                y + 2 + bounceOffset
            );

            graphics.setColor(10079487);
            int topShadowJitter = sinMul(gameClock / 8, 2);
            drawFrame(
                graphics,
                x + topShadowJitter - 22 / 2 + 6,
                y + bounceOffset,
                x + topShadowJitter + 22 / 2 - 4,
                y + bounceOffset
            );
            drawFrame(
                graphics,
                x + topShadowJitter - 22 / 2 + 6,
                y + 2 + bounceOffset,
                x + topShadowJitter + 22 / 2 - 4,
                y + 2 + bounceOffset
            );
        } else if (Unit.isSupported(unit)) {
            drawItemSlot(
                unit,
                imageIndex,
                frame,
                x,
                y,
                BoardLogic.isPulseCode(unit.state),
                unit.stateTicks,
                20,
                true
            );
        } else if (BoardLogic.isSpinCode(unit.state)) {
            drawItem(unit, imageIndex, frame, x, y);
        } else if (gameClock - lastMoveTick < 70) {
            // Draw the lower half first, then the upper part shifted by the player's direction
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int imageWidth = getImageWidth(imageIndex);
            int imageHeight = getImageHeight(imageIndex);

            clipRect(
                graphics,
                x - imageWidth / 2,
                y + getImageOffsetY(imageIndex) - imageHeight / 2,
                imageWidth,
                imageHeight / 2
            );
            drawImageIndex(graphics, imageIndex, x, y, frame);
            setClipRect(
                graphics,
                clipX,
                clipY,
                clipWidth,
                clipHeight
            );

            if (player.directionMask != 1 && player.directionMask != 4) {
                clipRect(
                    graphics,
                    x - imageWidth / 2,
                    y + getImageOffsetY(imageIndex) - imageHeight,
                    imageWidth,
                    imageHeight * 9 / 16
                );
                frame++;
                y++;
                x += directionDx(player.directionMask);
            } else {
                clipRect(
                    graphics,
                    x - imageWidth / 2,
                    y + getImageOffsetY(imageIndex) - imageHeight,
                    imageWidth,
                    imageHeight * 11 / 16
                );
                frame += 3;
            }

            drawImageIndex(graphics, imageIndex, x, y, frame);
            setClipRect(
                graphics,
                clipX,
                clipY,
                clipWidth,
                clipHeight
            );
        } else {
            drawImageIndex(graphics, imageIndex, x, y, frame);
        }

        if (focusActor != null && focusActor.subtype == 15) {
            drawImageIndex(graphics, 0, x, y, gameClock);
        }

        if (quantumActor && unit.isMoving && activeCharacter != 3) {
            drawScatter(
                graphics,
                x,
                y,
                -8,
                -5,
                16,
                4,
                sinMul(180 * (gameClock % 1000) / 1000, 8),
                5,
                16777215,
                11206655
            );
        }
    } else {
        int highlightSlot = activeCharacter == 3 ? 16 : -1;
        int highlightFrame = gameClock % 10000;
        drawItemSlot(unit, highlightSlot, 0, x, y, true, highlightFrame, 10000, false);
    }
}

public static final void drawSpriteAt(WorldObject actor, int imageIndex, int frame, int spriteWidth, int originOffset) {
    int pixelX = actor.pixelX;
    int pixelY = actor.pixelY;
    int tileX = actor.tileX;
    int tileY = actor.tileY;
    byte slotValue = actor.getTileBelow();

    drawSpriteOnTile(pixelX, pixelY, tileX, tileY, slotValue, imageIndex, frame, spriteWidth, originOffset);
}

    // Draws a sprite standing on a map tile, clipped column by column against the neighbouring tiles.
    public static final void drawSpriteOnTile(int x, int y, int tileX, int tileY, byte slot, int imageIndex, int frame, int spriteWidth, int originOffset) {
        int tilePixelX = tileX * 16;
        int baseCost = lookupCost(slot, false);
        int tilePixelY = (tileY - baseCost) * 16;
        int side = x % 16 < 8 ? -1 : 1;

        int ownHeight;
        if ((ownHeight = lookupCost(getTile(tileX, tileY + 1), false) - baseCost) <= baseCost && baseCost == 0) {
            ownHeight = lookupCost(getTile(tileX, tileY + 2), false) - baseCost - 1;
        }

        int ownClip = 0;
        int rowOffset = y % 16;
        if (isWallVisible(tileX, tileY, slot, baseCost, rowOffset, originOffset)) {
            if (baseCost == 0 && ownHeight == -1) {
                ownHeight++;
            }
        } else {
            ownClip = 16;
        }

        int sideHeight;
        if ((sideHeight = lookupCost(getTile(tileX + side, tileY + 1), false) - baseCost) <= baseCost && baseCost == 0) {
            sideHeight = lookupCost(getTile(tileX + side, tileY + 2), false) - baseCost - 1;
        }

        int targetX;
        int targetY;
        int targetImage;
        int targetFrame;
        int clipLeft;
        int clipTop;
        int clipWidth;
        int clipHeight;
        int clipExtra;
        if (ownHeight == sideHeight) {
            targetX = x;
            targetY = y;
            targetImage = imageIndex;
            targetFrame = frame;
            clipLeft = x - 16;
            clipTop = tilePixelY - 320;
            clipWidth = 32;
            clipHeight = (21 - ownHeight) * 16;
            clipExtra = ownClip;
        } else {
            int sideClip = 0;
            if (isWallVisible(tileX + side, tileY, slot, baseCost, rowOffset, originOffset)) {
                if (baseCost == 0 && sideHeight == -1) {
                    sideHeight++;
                }
            } else {
                sideClip = 16;
            }

            drawClipped(x, y, imageIndex, frame, tilePixelX, tilePixelY - 320, 16, (21 - ownHeight) * 16 + ownClip);
            targetX = x;
            targetY = y;
            targetImage = imageIndex;
            targetFrame = frame;
            clipLeft = tilePixelX + side * 16;
            clipTop = tilePixelY - 320;
            clipWidth = 16;
            clipHeight = (21 - sideHeight) * 16;
            clipExtra = sideClip;
        }

        drawClipped(targetX, targetY, targetImage, targetFrame, clipLeft, clipTop, clipWidth, clipHeight + clipExtra);

        // Wide sprites also overlap the tile on the opposite side
        if (imageIndex != -1 && spriteWidth > 16) {
            int oppositeHeight;
            if ((oppositeHeight = lookupCost(getTile(tileX - side, tileY + 1), false) - baseCost) <= baseCost && baseCost == 0) {
                oppositeHeight = lookupCost(getTile(tileX - side, tileY + 2), false) - baseCost - 1;
            }

            int oppositeClip = 0;
            if (isWallVisible(tileX - side, tileY, slot, baseCost, rowOffset, originOffset)) {
                if (baseCost == 0 && oppositeHeight == -1) {
                    oppositeHeight++;
                }
            } else {
                oppositeClip = 16;
            }

            drawClipped(x, y, imageIndex, frame, tilePixelX - side * 16, tilePixelY - 320, 16, (21 - oppositeHeight) * 16 + oppositeClip);
        }
    }

    private static final boolean isWallVisible(int tileX, int tileY, byte slot, int baseCost, int rowOffset, int originOffset) {
        boolean tolerantMode = slot == 10 || slot == 11;

        if (baseCost > 1 && !tolerantMode) {
            return false;
        }

        int firstCost;
        if ((firstCost = lookupCost(getTile(tileX, tileY + 1), false)) <= baseCost && (firstCost != baseCost || !tolerantMode)) {
            int secondCost = lookupCost(getTile(tileX, tileY + 2), false);
            int secondDelta = secondCost - 1;
            if (secondDelta <= baseCost && (secondDelta != baseCost || !tolerantMode)) {
                int thirdCost = lookupCost(getTile(tileX, tileY + 3), false);
                int thirdDelta = thirdCost - 2;
                if (thirdDelta <= baseCost && (thirdDelta != baseCost || !tolerantMode)) {
                    if (rowOffset > 16 - originOffset) {
                        if (firstCost > 1) {
                            return false;
                        }

                        if (secondCost > firstCost) {
                            return true;
                        }

                        if (thirdCost - 1 > firstCost) {
                            return true;
                        }

                        int fourthCost = lookupCost(getTile(tileX, tileY + 4), false);
                        if (fourthCost - 2 > firstCost) {
                            return true;
                        }
                    }

                    return false;
                }

                return true;
            }

            return true;
        }

        return true;
    }

    public static final void drawSpriteClipped(Graphics graphics, WorldObject actor, int x, int y, int imageIndex, int frame, int spriteWidth, int originOffset, int clipX, int clipY, int clipWidth, int clipHeight) {
        int originalClipX = graphics.getClipX();
        int originalClipY = graphics.getClipY();
        int originalClipWidth = graphics.getClipWidth();
        int originalClipHeight = graphics.getClipHeight();

        clipRect(
            Main.graphics,
            clipX,
            clipY,
            clipWidth,
            clipHeight
        );
        drawSpriteOnTile(
            x,
            y,
            actor.tileX,
            actor.tileY,
            actor.getTileBelow(),
            imageIndex,
            frame,
            spriteWidth,
            originOffset
        );

        setClipRect(
            Main.graphics,
            originalClipX,
            originalClipY,
            originalClipWidth,
            originalClipHeight
        );
    }

    public static final void drawClipped(int x, int y, int imageIndex, int frame, int clipX, int clipY, int clipWidth, int clipHeight) {
        int originalClipX = graphics.getClipX();
        int originalClipY = graphics.getClipY();
        int originalClipWidth = graphics.getClipWidth();
        int originalClipHeight = graphics.getClipHeight();

        clipRect(graphics, clipX, clipY, clipWidth, clipHeight);
        if (imageIndex != -1) {
            drawImageIndex(graphics, imageIndex, x, y, frame);
        }

        setClipRect(
            graphics,
            originalClipX,
            originalClipY,
            originalClipWidth,
            originalClipHeight
        );
    }

    public static boolean hasFullAccess() {
        TextScroller current;
        if ((current = loadCurrentAction()) instanceof StepController) {
            if (!current.hasMore() && current.isRunning()) {
                return false;
            }
            return true;
        }
        if (current.isRunning() && current.hasMore()) {
            return true;
        }
        return false;
    }

    public static boolean isTrialExpired() {
        TextScroller current;
        if ((current = loadCurrentAction()).isRunning() && !current.hasMore()) {
            return true;
        }
        return false;
    }

    public static String getTitleText() {
        return fillPlaceholder(getString(84), new StringBuffer().append(requiredItems).append("").toString());
    }

    public static String getSpecialSelectionText() {
        int textIndex;
        String text = getString(textIndex = 50 + specialSelection);
        if (textIndex == 50) {
            return fillPlaceholder(text, new StringBuffer().append(requiredItems).append("").toString());
        }
        return text;
    }

    public static String getHelpText() {
        return fillPlaceholder(getString(55), "");
    }

    public static String getNameText() {
        String text;
        if ((text = getString(14)) == null) {
            return "";
        }
        return text;
    }

    public static String getSubtitleText() {
        String text;
        if ((text = getString(15)) == null) {
            return "";
        }
        return text;
    }

    public static String getRegisteredText() {
        if (firstRun) {
            String text;
            if ((text = getString(16)) == null) {
                return "";
            }
            return text;
        }
        return "";
    }

    public static String getFooterText() {
        String text;
        if ((text = getString(17)) == null) {
            return "";
        }
        return text;
    }

    public static String getErrorText() {
        return getString(18);
    }

    public static String getCreditsText() {
        return getString(86);
    }

    public final TextScroller getMainPlayer() {
        return createDefaultObject();
    }

    public final TextScroller getOpponentPlayer() {
        return createAltObject();
    }

    public final TextScroller getMainPlayerCopy() {
        return createDefaultObject();
    }

    public final TextScroller getOpponentPlayerCopy() {
        return createAltObject();
    }

    private static final String fillPlaceholder(String text, String value) {
        StringBuffer buf;
        replacePlaceholder(buf = new StringBuffer(text), 0, value);
        return buf.toString();
    }

    public static int getMaxPlayers() {
        return 5;
    }

    public static String getLabelText(int index) {
        return getString(20 + index);
    }

    public static void loadSlot() {
        showMessage(currentMessage(), true);
    }

    public static void showPlayerStatsScreen() {
        showPlayerStats();
    }

    public final void showLoadingScreen() {
        showScreen(specialSelection);
    }

    public final void showMainMenu() {
        showScreen(5);
    }

    private final void showScreen(int labelIndex) {
        if (needsClear()) {
            drawScreenIfReady();
            showPlayerStats();
        }

        drawGradientBackground(1, true);
        pushPackedRect(1970363502297111L, 0, 0);
        drawBackground(0);
        popClip();
        drawHud(true, true);
        pushPackedRect(1970363502297111L, 0, 0);
        pushPackedRect(2814809906872335L, 0, 0);
        drawString(byteToIndex((byte) 0), getLabelText(labelIndex), Graphics.HCENTER | Graphics.VCENTER);
        popClip();
        graphics.setColor(5588036);
        drawFrame(graphics, 0, clipHeight - 1, clipWidth - 1, clipHeight - 1);
        popClip();
        drawItemSlot(0, 23644671138267141L);
    }

    public static final void showPlayerStats() {
        showScreen(816055320592L, 0);
        pushPackedRect(1408199522713613L, 0, 0);
        drawString(byteToIndex((byte) 0), leftSoftLabel(), Graphics.VCENTER | Graphics.LEFT);
        popClip();
        pushPackedRect(24770622589698061L, 0, 0);
        drawString(byteToIndex((byte) 0), rightSoftLabel(), Graphics.VCENTER | Graphics.RIGHT);
        popClip();
    }

    public static void showIntroScreen() {
        showScreen(11534542L, 0);
    }

    public static void drawCursorInfo() {
        showLabel(11, loadProgress[1], loadProgress[0]);
    }

    public static void saveProgress() {
        if (needsClear()) {
            drawScreenIfReady();
            showPlayerStats();
            drawDialog(true);
            drawMessage(currentMessage());
        }

        drawItemSlot(0, 23644671138267141L);
    }

    public static void showPlayerSummary() {
        showPlayerStats();
    }

    public static void showWelcomeScreen() {
        showScreen(11534542L, 0);
    }

    public final void beginRecordLoad() {
        loadMaskedResourcesBlocking();
        resetOrder();
        recordLoadStep = 0;
    }

    // Loads the saved game one step per call; recordLoadStep holds the current step.
    public static void loadRecordStep() {
        try {
            switch (recordLoadStep) {
               case 0:
                  break;
               case 1:
                  instance.recordStore = RecordStore.openRecordStore("save", false);
                  break;
               case 2:
                  if (instance.recordStore != null && instance.recordStore.getNumRecords() != 0) {
                     instance.recordStore.getRecord(1, resourceBuffer, 0);
                     break;
                  }

                  restoreState();
                  runCommand(30);
                  break;
               case 3:
                  int offset = readSoundSetting(resourceBuffer, 0);
                  isInitialized = resourceBuffer[offset++] == 1;
                  inGame = resourceBuffer[offset++] == 1;
                  BoardLogic.silentMode = resourceBuffer[offset++] == 1;
                  firstRun = resourceBuffer[offset++] == 1;
                  player.setState(resourceBuffer[offset++]);
                  cursorIndex = resourceBuffer[offset++];
                  currentLevel = resourceBuffer[offset++];
                  unlockedCharacters = readInt(resourceBuffer, offset);
                  offset += 4;
                  activeCharacter = resourceBuffer[offset++];
                  collectedItems = readInt(resourceBuffer, offset);
                  offset += 4;
                  mapLoaded = resourceBuffer[offset++] == 1;
                  int flagsEnd = loadFlags(resourceBuffer, offset);
                  int countsEnd = loadItemCounts(resourceBuffer, flagsEnd);
                  setMaxLife(readInt(resourceBuffer, countsEnd), false);
                  countsEnd += 4;
                  hasTutorial = resourceBuffer[countsEnd++] == 1;
                  life = readInt(resourceBuffer, countsEnd);
                  break;
               case 4:
                  instance.recordStore.closeRecordStore();
                  saveGame();
                  break;
               default:
                  instance.recordStore = null;
                  runCommand(30);
                  break;
            }

            ++recordLoadStep;
         } catch (Exception e) {
            try { instance.recordStore.closeRecordStore(); } catch (Exception ignored) { }
            restoreState();
            runCommand(30);
            return;
         }
    }

    public static void showErrorScreen() {
        fillBackground(0);
        drawString(byteToIndex((byte) 1), "", Graphics.HCENTER | Graphics.VCENTER);
    }

    public static final void drawSprite(WorldObject sprite, int style, int x, int y, int duration, int elapsed, int texture, int frameParam, boolean flipped) {
        int tileX = sprite.tileX;
        int tileY = sprite.tileY;
        byte slot = sprite.getTileBelow();
        if (style == 5) {
            int glow = scaleColor(16776960, elapsed, 2) + 255;
            drawSpriteSet(tileX, tileY, slot, graphics, 3, x, y, elapsed, duration, texture, frameParam, glow, 16777215, flipped);
            drawLayer(tileX, tileY, slot, x, y, elapsed, duration, glow, 16777215, 2);
            return;
        }
        if (style == 4) {
            drawSpriteSet(tileX, tileY, slot, graphics, 5, x, y, elapsed, duration, texture, frameParam, 16776960, 16711680, flipped);
            for (int i = 0; i < 4; i++) {
                int offsetX = sinMul(90 * i + 90, 2);
                int offsetY = sinMul(90 * i, 2);
                drawLayer(tileX, tileY, slot, x + offsetX, y + offsetY, elapsed, duration, 16724736, 16763904, 2);
            }
        } else {
            drawSpriteSet(tileX, tileY, slot, graphics, 5, x, y, elapsed, duration, texture, frameParam, 16777215, 12303206, flipped);
        }
    }

    private static void drawLayer(int tileX, int tileY, byte slot, int x, int y, int elapsed, int duration, int color1, int color2, int radius) {
        setEffectParams(elapsed, duration, color1, color2, radius, 0, 0, 0);
        drawSpriteOnTile(x, y, tileX, tileY, slot, 63, 0, 64, 0);
    }

    public static final void drawActorFrame(WorldObject actor) {
        pushPackedRect(11534542L, 0, 0);
        int camX = ((BoardLogic.viewX >> 12) - 83) - 5;
        int camY = ((BoardLogic.viewY >> 12) - 80) - 18;
        int dx = actor.pixelX - camX;
        int dy = (actor.pixelY - camY) - 8;

        int startTick = actor.lastActionTime;
        int color = 6724044 + scaleColor(10053171, colorIndexOwner, 3);
        int elapsed = colorIndexOwner - startTick;
        byte type = actor.type;
        byte subtype = actor.subtype;
        drawSparks(dx, dy, 30, 184, 25, startTick, color, elapsed, tables[type][tableColumns[type] * subtype + 0]);
        popClip();
    }

    public static final void drawActorTarget(WorldObject actor) {
        pushPackedRect(11534542L, 0, 0);
        int camX = ((BoardLogic.viewX >> 12) - 83) - 5;
        int camY = ((BoardLogic.viewY >> 12) - 80) - 18;
        int dx = actor.pixelX - camX - 8;
        int dy = actor.pixelY - camY - 8;
        byte type = actor.type;
        byte subtype = actor.subtype;
        int duration = tables[type][tableColumns[type] * subtype + 0];
        int holdTicks = duration / 5;
        int iconX;
        int iconY;
        int ticks = min(duration, colorIndexOwner - actor.lastActionTime);
        if (ticks <= holdTicks) {
            iconX = dx;
            iconY = dy - 2;
        } else {
            // ease from the actor towards the fixed point (152, 172)
            int easeTicks = ticks - holdTicks;
            int angle = easeTicks * 180 / (duration - holdTicks) + 90;
            int actorWeight = sinMul(angle, 50) + 50;
            int targetWeight = 100 - actorWeight;
            iconX = (dx * actorWeight + 152 * targetWeight) / 100;
            iconY = (dy * actorWeight + 172 * targetWeight) / 100;
        }
        int tier = actor.subtype - 10;
        drawCharacterIcon(graphics, iconX, iconY, tier, 36 + tier);
        popClip();
    }

    public static final void drawSparkle(int centerX, int centerY, int seed, int maxTicks, int ticks) {
        Graphics g = graphics;
        int brightness = sinMul(90 * (maxTicks - ticks) / maxTicks, 255);
        g.setColor(random(2) == 0 ? brightness << 16 : brightness << 16 | brightness << 8);

        int angle = 250 + seed % 40;
        int distance = 16 * ticks / maxTicks;
        g.fillRect(centerX + sinMul(angle + 90, distance), centerY + sinMul(angle, distance), 2, 2);

        distance = 32 * ticks / maxTicks;
        g.fillRect(centerX + sinMul(angle - 15 + 90, distance), centerY + sinMul(angle - 15, distance), 1, 1);
        distance = 32 * ticks / maxTicks;
        g.fillRect(centerX + sinMul(angle + 15 + 90, distance), centerY + sinMul(angle + 15, distance), 1, 1);
    }

    public static final void drawRotor(int cx, int cy, int tick, boolean plasma) {
        Graphics g = graphics;
        // shadow
        g.setColor(4473924);
        g.fillArc(cx - 4, dirtyCount, 8, 4, 0, 360);

        int coreBase = 221 + sinMul(tick / 2, 34);
        int radius = max(3, 8 - tick / 150);
        int bx = cx - radius, by = cy - radius, bw = 2 * radius, bh = 2 * radius;
        g.setColor(random(5) == 0 ? 0xFFFF00 : 0xCCCC00);
        for (int k = 0; k < 3; k++) {
            g.drawArc(bx, by, bw, bh, tick / 2 + k * 120, 70);
        }

        int angle = menuCount;
        int shiftX = sinMul(angle + 90, 5);
        int shiftY = sinMul(angle, 5);
        int tailLen = min(6, (colorIndexOwner - rotation) / 120);
        for (int s = 0; s < 3; s++) {
            int trailX = cx - sinMul(angle + 90, 2 + s * 2);
            int trailY = cy - sinMul(angle, 2 + s * 2);
            for (int t = 0; t < tailLen; t++) {
                int hx = trailX - shiftX, hy = trailY - shiftY;
                int colorTrail = plasma ? (coreBase - t * 34) : (coreBase - t * 34) << 16;
                g.setColor(colorTrail);
                int size = max(1, 3 - t / 2);
                g.fillRect(hx + random(3) - 1 - size / 2, hy + random(3) - 1 - size / 2, size, size);
                trailX = hx;
                trailY = hy;
            }
        }
        // core
        g.setColor(plasma ? coreBase : coreBase << 16);
        g.fillArc(cx - 5, cy - 5, 10, 10, 0, 360);
        g.setColor(plasma ? coreBase - 51 : (coreBase - 51) << 16);
        g.fillArc(cx - 1 - 3, cy + 1 - 3, 8, 6, 0, 360);
        int coreStrong = plasma ? (0x005500 | (coreBase - 34)) : ((coreBase - 34) << 16 | 0x006600);
        g.setColor(coreStrong);
        g.fillArc(cx - 2, cy - 1 - 2, 4, 4, 0, 360);
    }

    public static final void drawTrail(int offsetX, int offsetY) {
        Projectile projectile = (Projectile) effectActor;
        graphics.setColor(scaleColor(16776960, colorIndexOwner, 2) + 255);
        drawDots(6, offsetX, offsetY);
        // walk the ring buffer of the last five positions backwards
        int currentIndex = (projectile.historyIndex - 1 + 5) % 5;
        for (int i = 0; i < 5; i++) {
            long position = projectile.history[currentIndex];
            drawDots(5 - i, (int) (position >> 32) >> 12, ((int) position - 16 * projectile.elevation) >> 12);
            currentIndex = (currentIndex - 1 + 5) % 5;
        }
        graphics.setColor(4473924);
        int groundHeight = lookupCost(projectile.getTileBelow(), false);
        graphics.fillArc(offsetX - 3, ((int) projectile.position - 16 * (groundHeight << 12)) >> 12, 6, 3, 0, 360);
    }

    private static void drawDots(int size, int sx, int sy) {
        int radius = size * 4 / 5;
        int dotSize = size / 3;
        for (int i = 0; i < 4; i++) {
            int x = sx - 1 + sinMul(90 * i + 90, radius);
            int y = sy - 1 + sinMul(90 * i, radius);
            graphics.fillRect(x, y, dotSize, dotSize);
            graphics.fillRect(x + random(8) - 4, y + random(8) - 4, dotSize, dotSize);
        }
    }

    public static final void drawRing(int offsetX, int offsetY) {
        int start = rotation;
        int period = menuCount;
        int color1 = dirtyCount;
        int color2 = mathMethod;
        int radius = mathRadius1;
        graphics.setColor(random(2) == 0 ? color1 : color2);
        int radiusX = sinMul(start * 180 / period, radius) + radius;
        int radiusY = sinMul(start * 180 / period + 90, radius) + radius;
        graphics.fillArc(offsetX - radiusX, offsetY - radiusY, radiusX * 2, radiusY * 2, 0, 360);
        graphics.fillArc(offsetX - radiusY, offsetY - radiusX, radiusY * 2, radiusX * 2, 0, 360);
    }

    public static final void drawStars(Graphics g, int x, int y, int tick) {
        int start = rotation;
        int speed = menuCount;
        int duration = dirtyCount;
        int count = 100 * mathMethod / 100;
        int color1 = mathRadius1;
        int color2 = mathRadius2;
        int angle = 45 + start;
        int angleStep = 105 + angle % 40;
        int spread = tick * (32 * speed) / duration;
        // the number of dots shrinks during the second half of the effect
        int dotsToDraw = tick <= duration / 2 ? count : count - (tick - duration / 2) * count / (duration / 2);
        g.setColor(random(2) == 0 ? color1 : color2);
        for (int index = 0; index < dotsToDraw; index++) {
            int radiusScaled = sinMul(angle + angleStep * index, spread);
            int stepAngle = 360 * index / count;
            int sx = x + sinMul(stepAngle + 90, radiusScaled);
            int sy = y - sinMul(stepAngle, radiusScaled);
            if (speed > 2) {
                if (random(2) == 0) {
                    g.fillRect(sx, sy, 2, 2);
                } else {
                    g.fillRect(sx, sy, 1, 1);
                }
            } else {
                drawFrame(g, sx, sy, sx, sy);
            }
        }
    }

    public static final void drawLightBurst(WorldObject actor) {
        int elapsed = colorIndexOwner - actor.lastActionTime;
        byte type = actor.type;
        byte subtype = actor.subtype;
        int duration = tables[type][tableColumns[type] * subtype + 0];
        int centerX = actor.pixelX;
        int centerY = actor.pixelY;
        int brightness = 192 + 63 * elapsed / duration;
        graphics.setColor(random(5) == 0 ? 12303206 : brightness | (brightness << 8) | (brightness << 16));

        int width = (duration - elapsed) * 10 / duration;
        int height = width / 2;
        graphics.fillArc(centerX - width / 2, centerY - height / 2, width, height, 0, 360);
        int spinRadius = max(0, 6 * (duration - elapsed) / duration);
        if (spinRadius > 0) {
            int angle = actor.lastActionTime % 30 + 70;
            graphics.fillArc(centerX - 166, centerY - 161, 332, 322, angle - spinRadius, spinRadius * 2);
            angle = actor.lastActionTime * 7 % 30 + 70;
            graphics.fillArc(centerX - 166, centerY - 161, 332, 322, angle - spinRadius / 2, spinRadius);
            angle = actor.lastActionTime * 11 % 30 + 70;
            graphics.fillArc(centerX - 166, centerY - 161, 332, 322, angle - spinRadius / 2, spinRadius);
        }
    }

    public static final void drawScatter(Graphics g, int offsetX, int offsetY, int originX, int originY, int spanX, int spanY, int count, int maxSize, int color1, int color2) {
        int sizeRange = maxSize * 16 / 16;
        g.setColor(random(100) < 30 ? color1 : color2);
        for (int i = 0; i < count; i++) {
            int size = random(sizeRange);
            int px = originX + random(spanX);
            int py = originY + random(spanY);
            g.fillArc(offsetX - size / 2 + px, offsetY - size / 2 + py, size, size, 0, 360);
        }
    }

    public static final void drawBuildMarker() {
        long center = cellCenter(buildX, buildY);
        int cx = (int) (center >> 32) >> 12;
        int cy = ((int) center >> 12) - lookupCost(getTile(buildX, buildY), false) * 16 - 8;
        drawWave(cx, cy, colorIndexOwner, 6724044, 10053171, 4, 32, 15, 750);
    }

    public static final void drawItem(Unit unit, int imageIndex, int frame, int x, int y) {
        if (unit.stateTicks <= 20) {
            drawItemSlot(unit, imageIndex, frame, x, y, false, unit.stateTicks, 20, false);
            return;
        }
        if (unit.stateTicks <= 40) {
            drawItemSlot(unit, imageIndex, frame, x, y, true, unit.stateTicks - 20, 20, false);
            return;
        }
        drawSpriteAt(unit, imageIndex, frame, 22, 0);
    }

    public static final void drawItemSlot(Unit unit, int imageIndex, int frame, int x, int y, boolean rising, int tick, int duration, boolean locked) {
        int imageHeight = imageIndex == -1 ? 16 : getImageHeight(imageIndex);
        int imageWidth = imageIndex == -1 ? 16 : getImageWidth(imageIndex);
        int shown = min(imageHeight, tick * imageHeight / duration);
        int top = rising ? y - shown : y - imageHeight + shown;
        if (imageIndex != 43) {
            top += 5;
        }
        drawSpriteClipped(graphics, unit, x, y, imageIndex, frame, imageWidth, 5, x - imageWidth / 2, top, imageWidth, imageHeight);

        int beamColor = beamColorFor(unit.subtype == 0 ? activeCharacter : 1);
        if (tick < duration) {
            // flickering beam above the item
            for (int i = 0; i < 2; i++) {
                graphics.setColor(random(5) == 0 ? beamColor : 16777215);
                int beamWidth = random(14);
                graphics.fillRect(x - beamWidth / 2, 0, beamWidth, top);
                graphics.setColor(beamColor);
                drawFrame(graphics, x - beamWidth / 2, top, x - beamWidth / 2 + beamWidth, top);
                top += 2;
            }
        }

        if (locked) {
            drawImageIndex(graphics, 52, x, y - 1, colorIndexOwner / 100);
            graphics.setColor(3377322);
            drawFrame(graphics, x - 8, y - 8 + 1, x - 8, y + 8);
            drawFrame(graphics, x + 8 - 1, y - 8 + 1, x + 8 - 1, y + 8);
        }
    }

    public static int beamColorFor(int mode) {
        switch (mode) {
            case 0:
                return 14540032;
            case 1:
                return 56831;
            case 2:
                return 16746632;
            default:
                return 65535;
        }
    }

    public final void startGame() {
        advanceClock();
        stopSound();
        resumePending = true;
        needsRedraw = true;
    }

    public static void resumeIfPaused() {
        if (resumePending) {
            playSoundAndRemember(0);
            resumePending = false;
        }
    }

    public static void refreshScreen() {
        stopSound();
    }

    public static void showMessage(String text, boolean refresh) {
        if (needsClear()) {
            drawScreenIfReady();
            showPlayerStats();
            drawGradientBackground(1, true);
            drawHud(true, false);
            drawMessage(text);
        }
        if (refresh) {
            instance.updateScroll();
        }
    }

    public static void showIntro2() {
        showScreen(11534542L, 0);
    }

    public static void showHelp() {
        showScreen(11534542L, 0);
    }

    public static void showOptions() {
        showScreen(11534542L, 0);
    }

    public final void showCurrentMessage() {
        showMessage(currentMessage(), true);
    }

    public static String currentMessage() {
        return null;
    }

    public static void showCredits2() {
        showScreen(11534542L, 0);
    }

    public final void refreshPanel() {
        refreshGame();
        drawBar(11534526L, 190);
    }

    // draws the scrolling option list, six rows at a time
    public final void updateScroll() {
        if (needsClear()) {
            scrollTop = 0;
        }
        int current = currentSelection();
        if (current < scrollTop) {
            scrollTop = (byte) current;
        } else if (current >= scrollTop + 6) {
            scrollTop = (byte) (current - 6 + 1);
        }

        int count = itemCount();
        int visibleRows = 6 < count ? 6 : count;
        if (needsClear() || drawnScrollTop != scrollTop) {
            drawDialog(true);
            drawMessage(currentMessage());
            if (scrollTop != 0) {
                drawStatusBar(13395456, 43347481421414405L, 0, 0, 1, false);
            }
            if (scrollTop < itemCount() - 6) {
                drawStatusBar(13395456, 43347876558405637L, 0, 0, 4, false);
            }
            for (int i = 0; i < visibleRows; i++) {
                int index = i + scrollTop;
                if (index != current) {
                    drawEntry(index, (visibleRows - i - 1));
                }
            }
        } else {
            int row = visibleRows - lastSelection + scrollTop - 1;
            if (row >= 0 && row < visibleRows) {
                drawEntry(lastSelection, row);
            }
        }
        drawEntry(current, (visibleRows - current + scrollTop - 1));
        drawnScrollTop = scrollTop;
        lastSelection = (byte) current;
    }

    private final void drawEntry(int index, int row) {
        int yOffset = row * -16 - (6 < getMaxPlayers() ? 4 : 0);
        boolean selected = index == currentSelection();
        if (selected) {
            pushPackedRect(3378408399306767L, 0, yOffset);
            drawBevel(1118481, 4469555);
            graphics.setColor(10048819);
            graphics.fillRect(1, 1, clipWidth - 2, clipHeight - 2);
        } else {
            pushPackedRect(1125925687656631L, 0, 0);
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();

            setClipRect(graphics, 8, 159 + yOffset, 140, 15);
            drawDialog(false);

            setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
        }
        popClip();
        pushPackedRect(7882008025956367L, 0, yOffset);

        String label = itemLabel(index);
        if (label.equals(getString(49))) {
            label = describeSound();
        }
        drawString(byteToIndex((byte) 0), label, Graphics.VCENTER | Graphics.LEFT);
        popClip();
        if (selected) {
            drawStatusBar(16777215, 5067275430789127L, 0, yOffset, 2, false);
        }
    }

    public final void openHelpPage() {
        showMessage(getString(7), false);
        drawItemSlot(0, 23644671138267141L);
    }

    public final void openScorePage() {
        showMessage(getString(6), false);
        drawItemSlot(0, 23644671138267141L);
    }

    public final void openSettingsPage() {
        showMessage(getString(8), false);
        drawItemSlot(0, 23644671138267141L);
    }

    public static void openResultPage() {
        showScreen(11534542L, 0);
        drawMessage(getString(9));
        drawItemSlot(0, 23644671138267141L);
        showPlayerStats();
    }

    public final void refreshHud() {
        showErrorScreen();
    }

    public static void clearHud() {
        showPlayerStats();
    }

    public static void showScores() {
        showScreen(11534542L, 0);
    }

    public static void showCursor() {
        showLabel(11, loadProgress[1], loadProgress[0]);
    }

    public static void showStatus() {
        showLabel(87, levelLoadStep, levelLoadSteps);
    }

    public static void showPause() {
        showScreen(11534542L, 0);
    }

    public static void showAbout() {
        showScreen(11534542L, 0);
    }

    public static void showLoading() {
        showScreen(11534542L, 0);
    }

    public static void showSelection() {
        showLabel(12, saveStep, dialogState);
    }

    public final void openQuitPage() {
        showMessage(getString(10), false);
        drawItemSlot(0, 23644671138267141L);
    }

    public static void showFocus() {
        showLabel(13, saveStep, dialogState);
    }

    public static final void showLabel(int textId, int current, int max) {
        String text;
        if (needsClear()) {
            drawScreenIfReady();
            if (getImage(69, 0) != null) {
                pushPackedRect(5066622604345483L, 0, 0);
                drawImageIndex(graphics, 69, clipWidth / 2, clipHeight / 2, 0);
                popClip();
            }
        }
        if (!labelShown || needsClear()) {
            if ((text = textId == 87 ? formatLevelName(currentLevel) : getString(textId)) != null) {
                pushPackedRect(7319062367174671L, 0, 0);
                drawString(byteToIndex((byte) 1), text, Graphics.HCENTER | Graphics.VCENTER);
                popClip();
                labelShown = true;
            }
        }
        if (max != -1) {
            drawProgressBar(7319131086651399L, 7807522, 3346688, 11167283, current, max, 124);
        }
    }

    public static void showEnd() {
        showScreen(11534542L, 0);
    }

    public static void enterMainMenu() {
        drawScreenIfReady();
        drawTitleScreen();
        renderFrame();
        int character;
        if (player != null && BoardLogic.isSpinCode(player.state)) {
            character = selectedCharacter;
        } else {
            character = activeCharacter;
        }
        drawCharacterBadge(character);
        drawMenu(true, false);
        drawHealthBar();
    }

    public static void refreshGame() {
        if (needsClear()) {
            drawScreenIfReady();
            drawMenu(true, true);
        } else {
            if (lastHitTick != -1) {
                drawTitleScreen();
                showPlayerStats();
                drawFooter();
                drawLifeBar();
            } else if (growCount != life) {
                drawLifeBar();
            }
        }

        renderFrame();

        if (focusActor != null) {
            drawMenu(true, true);
            byte subtype = focusActor.subtype;
            if ((subtype >= 10 && subtype <= 12)) {
                drawActorTarget(focusActor);
            } else if (subtype >= 10 && subtype <= 13) {
                drawActorTarget(focusActor);
            } else if (subtype == 14 || subtype == 15) {
                drawActorFrame(focusActor);
            }
        }

        int character;
        if (player != null && BoardLogic.isSpinCode(player.state)) {
            character = selectedCharacter;
        } else {
            character = activeCharacter;
        }
        drawCharacterBadge(character);
    }

    public static void showNext() {
        drawTitleScreen();
        drawBar(11534526L, 190);
    }

    public static void showTitle() {
        showScreen(11534542L, 0);
    }

    public final void refreshGameView() {
        refreshGame();
    }

}
