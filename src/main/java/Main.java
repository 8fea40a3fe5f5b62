import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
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

    public static final void initApp(Main midlet) {
        instance = midlet;
        display = Display.getDisplay(midlet);
        screen = new GameScreen(instance);
    }

    public static GameScreen screen;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    // Clip stack: each frame holds x, y, offsetX, offsetY, width, height
    private static int[] stack = new int[72];
    private static int cameraX;
    private static int cameraY;
    private static int cameraZoom;
    private static final int[] indexBuffer = new int[16];
    private static DataInputStream audioStream;
    private static int frameCounter;
    public static int frameCounter2;
    private static int moveCount;
    private static boolean running = true;
    private static boolean visible = true;
    // Sound flags: bit 0 marks music, bit 1 marks a looping sound
    private static final byte[] keyBuffer = new byte[16];
    private static final Object[] soundCache = new Object[16];
    private static final int[] colorTable2 = new int[16];
    private static int selectedCellIndex = -1;
    private static Object loadLock;
    private static int hoverCellIndex = -1;
    private static boolean paused2;
    private static boolean running2;
    public static int savedVolume = 1;
    private static int direction = 1;
    private static final String[] messages = new String[89];
    private static final int[] keyMap = new int[89];
    private static DataInputStream resourceStream;
    private static int animStep = 0;
    private static int levelMask = 0;
    private static int lastAction = -1;
    private static String resourcePath;
    private static String statusText;
    public static final int[] emptyInts = {};
    private static boolean textReady;
    private static boolean imagesReady;
    private static boolean fontsReady;
    private static boolean dataReady;
    private static int loadStage;
    public static int cursorX;
    public static int cursorY;
    private static long lastTick;
    public static int[] loadCounters;
    public static final byte[] workBuffer = new byte[22120];
    private static byte[][] imageData = new byte[73][];
    private static byte[][] paletteData;
    private static byte[][] frameData;
    private static int imageCount;
    private static Image[] images;
    private static DataInputStream imageStream;
    private static int imageIndex;
    private static byte[] imageBytes;
    private static int imageOffset;
    private static int imageLength;
    private static boolean imagesOpen;
    private static int tileWidth;
    private static int tileHeight;
    private static int tileColumns;
    private static int tileRows;
    private static byte[] pngBuffer;
    private static boolean pngReady;
    private static byte[][] fontData = new byte[3][];
    private static Font[] fonts = new Font[3];
    private static int currentFont = -1;
    private static long startTime;
    private static long frameTime;
    private static long lastFrameTime;
    private static long pauseTime;
    private static long elapsedTime;
    private static long idleTime;
    private static int fps;
    private static int frameCount;
    private static int sleepTime;
    public static int[][] tables;
    public static int[] tableWidths;
    private static int[] tableOffsets;
    private static final String emptyText = new String();
    private int state;
    public String textFileName;
    public int loadProgress;
    public boolean started;
    private static final Layer[] layers = new Layer[4];
    private static byte[] paletteChunk;
    private static byte[] pngHead = toBytes("");
    private static byte[] pngHeader = toBytes("");
    private static byte[] pngChunk = toBytes("");
    private static byte[] endChunk = toBytes("IEND");
    private static byte[] pngTail = toBytes("");
    public static long[] timestamps;
    private static int nextThreadId;
    public static int threadIndex;
    private static Thread[] threads;
    private static volatile int runningThreads;
    private static boolean threadsStopped;
    private Image[] splashImages;
    private int splashIndex;
    private int splashTimer;
    public volatile boolean paintPending;
    private int[] keyState = new int[2];
    private static long lastKeyTime;
    public static int keyRepeat;
    private static long[] eventTimes;
    private static int[] eventCodes;
    private static final Node rootNode;
    private static int eventCount;
    private static int[] pointerState;
    private static int[] keyCodes;
    private static int pointerX;
    private static int pointerY;
    private static int minDistance;
    private static int pointerTime;
    private static boolean pointerDown;
    private static boolean pointerMoved;
    private static boolean pointerReleased;
    private static Layer activeLayer;
    private static int dragX;
    private static int dragY;
    private static boolean dragging;
    private static boolean scrolling;
    private static boolean keyDown;
    private static boolean keyUp;
    private static int lastKey;
    private static int[] eventValues;
    private static Entity focusedEntity;
    private static boolean focusChanged;
    public static int worldWidth;
    public static int worldHeight;
    public static byte[] mapData;
    public static Entity[] entities;
    public static byte gameMode;
    public static int score;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int scrollX;
    public static int scrollY;
    public static boolean paused;
    public static boolean gameOver;
    public static boolean[] unlockedLevels;
    public static boolean levelComplete;
    private static int[] levelScores;
    public static int level;
    public static int lives;
    public static int timer;
    private static int bonus;
    public static byte difficulty;
    public static byte language;
    public static byte controlScheme;
    public static int menuIndex;
    public static int menuCount;
    public static String menuTitle;
    public static int menuOffset;
    public static boolean menuOpen;
    public static int targetX;
    public static int targetY;
    public static int[] highScores;
    public static boolean vibrationEnabled;
    public static boolean hintsEnabled;
    public static byte[] saveData;
    public static byte[] defaultData;
    public static byte saveVersion;
    public static byte saveSlot;
    public static byte savedLevel;
    public static int combo;
    public static byte[] levelData;
    public static String statusMessage;
    public static boolean messageVisible;
    public static boolean confirmPending;
    public static int comboTimer;
    public static int multiplier;
    private static int messageTimer;
    public static byte tutorialStep;
    public static byte tutorialPage;
    public static byte tutorialState;
    public static int stars;
    public static byte rank;
    public static int coins;
    public static boolean shopOpen;
    public static byte[] purchasedItems;
    public static byte[] equippedItems;
    public static int selectedItem;
    public static boolean soundOption;
    public static boolean musicOption;
    public static boolean vibrationOption;
    public static boolean firstLaunch;
    public static boolean dataChanged;
    public static int animFrame;
    public static int animTimer;
    public static int animSpeed;
    public static int blinkTimer;
    public static int fadeLevel;
    private static int shakeX;
    private static int shakeY;
    public static int popupX;
    public static int popupY;
    public static int popupType;
    public static String popupTitle;
    public static String popupText;
    public static String popupButton;
    public static long sessionStart;
    public static long playTime;
    public static int boundsLeft;
    public static int boundsTop;
    public static int boundsRight;
    public static int boundsBottom;
    public static byte weather;
    public static int spawnTimer;
    public static int spawnRate;
    public static int enemyCount;
    public static int killCount;
    public static int waveIndex;
    public static boolean bossActive;
    public static boolean waveCleared;
    public static Effect currentEffect;
    public static int effectTimer;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraSpeed;
    public static int viewX;
    public static int viewY;
    public static int viewScale;
    public static boolean viewLocked;
    public static boolean viewChanged;
    public static final int[] noValues;
    public static String[] lines;
    public static int lineCount;
    public static boolean textWrapped;
    public static int textScroll;
    public static boolean textFinished;
    public static int dataLength;
    public static byte[] recordData;
    public static int recordLength;
    public static byte[] settingsData;
    public static boolean settingsLoaded;
    public static int recordId;
    public static int settingsId;
    public static int progressId;
    private int storeMode;
    private RecordStore recordStore;
    public static Node listNode;
    public static boolean saving;
    public static long saveTime;
    public static boolean loadFailed;
    public static boolean saveFailed;
    public static boolean storeOpen;
    public static Entity hero;
    public static int heroTileX;
    public static int heroTileY;
    public static int heroDirection;
    public static int heroSpeed;
    public static boolean heroMoving;
    public static int health;
    public static boolean invincible;
    public static boolean dead;
    public static boolean respawning;
    public static int respawnTimer;
    public static boolean cheatEnabled;
    public static String leftSoftLabel;
    public static String rightSoftLabel;
    public static String centerLabel;
    public static String titleText;
    public static boolean[][] collisionMap;
    public static byte[] tileFlags;
    public static int mapX;
    public static int mapY;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileSize;
    public static int visibleColumns;
    public static int visibleRows;
    public static int mapLayerCount;
    public static Entity target;
    public static int targetDistance;
    public static RecordStore store;
    public static boolean storeDirty;
    public static byte colorRed;
    public static byte colorGreen;
    public static byte colorBlue;
    public static int fadeColor;
    public static int fadeStep;
    public static int fadeTarget;
    public static int fadeDirection;

    static {
        // PNG palette chunk, starting with its "PLTE" tag
        paletteChunk = new byte[772];
        paletteChunk[0] = 80;
        paletteChunk[1] = 76;
        paletteChunk[2] = 84;
        paletteChunk[3] = 69;
        nextThreadId = 1;
        threads = new Thread[7];
        runningThreads = 0;
        eventTimes = new long[54];
        eventCodes = new int[54];
        rootNode = new Node(null);
        eventCount = 0;
        pointerState = new int[6];
        keyCodes = new int[16];
        minDistance = Integer.MAX_VALUE;
        keyUp = false;
        lastKey = -128;
        eventValues = new int[54];
        noValues = new int[]{};
    }

    public static void playSound(int setNodeData) {
        SoundEffects.play(setNodeData);
    }

    public static final void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
        resetStack();
        if (isRunning()) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 206);
        }
    }

    public static void clearGraphics() {
        graphics = null;
    }

    public static final long getClip() {
        int offset;
        if ((offset = cameraX) < 6) {
            return packRect(0, 0, 176, 206);
        }
        return packRect(stack[(offset - 6)],
                stack[(offset - 5)],
                stack[(offset - 2)],
                stack[(offset - 1)]);
    }

    public static final void drawPackedRect(long setNodeData, int deltaTime, int y) {
        int w = (int) setNodeData & 0xFFFF;
        int h = (int) (setNodeData >> 16) & 0xFFFF;
        int x = ((int) (setNodeData >> 32) & 0xFFFF) - cameraZoom;
        int y0 = ((int) (setNodeData >> 48) & 0xFFFF) - cameraY;
        pushState(y0 + deltaTime,
                x + y,
                h,
                w,
                y0,
                x);
    }

    public static final void pushRect(int x, int y, int w, int h) {
        pushState(x, y, w, h, x, y);
    }

    public static final void restoreState2() {
        cameraX -= 2;
        int offsetY = stack[--cameraX];
        int offsetX = stack[--cameraX];
        int y = stack[--cameraX];
        int x = stack[--cameraX];
        int height = screenHeight = stack[cameraX - 1];
        int width = screenWidth = stack[cameraX - 2];
        graphics.translate(-x, -y);
        setClip(graphics, 0, 0, width, height);
        cameraY -= offsetX;
        cameraZoom -= offsetY;
    }

    public static final void fillBackground(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static final int drawString(int h, String text, int flags) {
        if (text == null) {
            return 0;
        }
        int dx = 0;
        int dy = 0;
        if ((flags & 0x8) != 0) {
            dx += screenWidth;
        } else if ((flags & 0x1) != 0) {
            dx += screenWidth / 2;
        }
        if ((flags & 0x20) != 0) {
            dy += screenHeight;
        } else if ((flags & 0x2) != 0) {
            dy += screenHeight / 2;
        } else if ((flags & 0x40) != 0) {
            dy += getFontAscent(h);
        }
        return drawText(h, text, dx, dy, flags);
    }

    private static final void pushState(int x, int y, int width, int height, int offsetX, int offsetY) {
        stack[cameraX++] = x;
        stack[cameraX++] = y;
        stack[cameraX++] = offsetX;
        stack[cameraX++] = offsetY;
        stack[cameraX++] = width;
        screenWidth = width;
        stack[cameraX++] = height;
        screenHeight = height;
        graphics.translate(x, y);
        clipRect(graphics, 0, 0, width, height);
        cameraY += offsetX;
        cameraZoom += offsetY;
    }

    public static final long packRect(int x, int y, int w, int h) {
        return (long) x << 48 | (long) y << 32 | (w << 16) | h;
    }

    public static final int getY(long rect) {
        return (int) (rect >> 32) & 0xFFFF;
    }

    public static final int getWidth2(long rect) {
        return (int) (rect >> 16) & 0xFFFF;
    }

    public static final int getHeight2(long rect) {
        return (int) rect & 0xFFFF;
    }

    private static final void resetStack() {
        cameraX = 0;
        cameraY = 0;
        cameraZoom = 0;
        stack[cameraX++] = 176;
        screenWidth = 176;
        stack[cameraX++] = 206;
        screenHeight = 206;
    }

    // Restarts the current looping sound, or drops its player once it may no longer play
    public static final void updateSound() {
        if (selectedCellIndex == -1) {
            return;
        }
        if (canPlay(selectedCellIndex)) {
            if (isLooping(selectedCellIndex)) {
                int sound = selectedCellIndex;
                stopSound();
                startSound(sound);
                return;
            }
        } else if (loadLock != null) {
            closePlayer(loadLock);
            loadLock = null;
        }
    }

    public static final void stopSound() {
        if (loadLock != null) {
            closePlayer(loadLock);
            loadLock = null;
        }
        hoverCellIndex = -1;
        selectedCellIndex = -1;
    }

    public static final void startSound(int sound) {
        if (getSoundData(sound) == null) {
            return;
        }
        if (isMusic(sound)) {
            if (isPlaying(sound)) {
                return;
            }
            if (selectedCellIndex != -1 && soundCache[sound] == soundCache[selectedCellIndex]
                    && isPlaying(selectedCellIndex) && isMusic(selectedCellIndex)) {
                selectedCellIndex = sound;
                return;
            }
        }
        stopSound();
        if (running2) {
            if (isLooping(sound)) {
                hoverCellIndex = sound;
            }
            return;
        }
        selectedCellIndex = sound;
        if (!canPlay(sound)) {
            return;
        }
        loadLock = instance.startPlayer(sound);
    }

    public static final boolean isMusic(int sound) {
        if ((keyBuffer[sound] & 1) == 1) {
            return true;
        }
        return false;
    }

    public static final boolean isLooping(int sound) {
        if ((keyBuffer[sound] & 2) != 0) {
            return true;
        }
        return false;
    }

    public static final void setSoundEnabled(boolean enabled) {
        if (enabled != isSoundEnabled()) {
            int volume;
            if (enabled) {
                volume = direction;
            } else {
                direction = savedVolume;
                volume = 0;
            }
            savedVolume = volume;
            updateSound();
        }
    }

    public static final boolean isSoundEnabled() {
        if (savedVolume > 0) {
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
                    keyBuffer[sound] = (byte) (flags | (looping ? 2 : 0));
                    byte sharedSound = stream.readByte();
                    offset++;
                    indexBuffer[sound] = offset;
                    if (sharedSound == -1) {
                        int length = stream.readUnsignedShort();
                        offset += 2;
                        stream.skipBytes(length);
                        offset += length;
                    } else {
                        soundCache[sound] = soundCache[sharedSound];
                    }
                    colorTable2[sound] = sharedSound;
                }
            }
            stream.close();
        } catch (Exception e) {}
        paused2 = true;
    }

    // Releases sounds outside the mask and returns how many inside it still need loading
    public static final int prepareSounds(int mask) {
        int missing = 0;
        for (int sound = 0; sound < 16; sound++) {
            if ((tables[7][tableWidths[7] * sound] & mask) != 0) {
                if (soundCache[sound] == null) {
                    missing++;
                }
            } else {
                releaseSound(sound);
            }
        }
        frameCounter = 0;
        frameCounter2 = mask;
        moveCount = -1;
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
        if (moveCount < 16) {
            try {
                if (colorTable2[moveCount] == -1) {
                    audioStream.skipBytes(indexBuffer[moveCount] - frameCounter);
                    int length = audioStream.readUnsignedShort();
                    if (soundCache[moveCount] == null) {
                        soundCache[moveCount] = readSoundData(audioStream, length);
                        loadCounters[1]++;
                    } else {
                        audioStream.skipBytes(length);
                    }
                    frameCounter = indexBuffer[moveCount] + 2 + length;
                } else {
                    soundCache[moveCount] = soundCache[colorTable2[moveCount]];
                }
                advanceToNextSound();
            } catch (Exception e) {}
        }
        if (moveCount == 16) {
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
            moveCount++;
            if (moveCount >= 16) {
                return;
            }
        } while ((tables[7][tableWidths[7] * moveCount] & frameCounter2) == 0);
    }

    public static final Object getSoundData(int sound) {
        return soundCache[sound];
    }

    public static final void releaseSound(int sound) {
        soundCache[sound] = null;
    }

    public static final void suspendSound() {
        if (!paused2 && selectedCellIndex == -1) {
            running2 = true;
            return;
        }
        int sound = selectedCellIndex;
        Object player = loadLock;
        stopSound();
        releasePlayer(sound, player);
        if (sound != -1 && isLooping(sound)) {
            hoverCellIndex = sound;
        }
        running2 = true;
    }

    public static final void resumeSound() {
        if (!paused2) {
            running2 = false;
            return;
        }
        if (!running2) {
            suspendSound();
        }
        reloadSounds();
        running2 = false;
        if (hoverCellIndex != -1) {
            startSound(hoverCellIndex);
        }
        hoverCellIndex = -1;
    }

    private static final boolean isPlaying(int sound) {
        if (selectedCellIndex == sound && loadLock != null) {
            if (isLooping(sound)) {
                return true;
            }
            if (isStarted(loadLock)) {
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
            return running;
        }
        return visible;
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

    public static void releasePlayer(int sound, Object o) {
        if (sound != -1) {
            releaseSound(sound);
        }
        if (o != null) {
            try {
                ((Player) o).close();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    public static void reloadSounds() {
        prepareSounds(frameCounter2);
        openAudioStream();
        while (!loadNextSound()) {}
    }

    public static boolean isStarted(Object o) {
        if (((Player) o).getState() == Player.STARTED) {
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
        resourcePath = new StringBuffer().append('/').append(instance.textFileName).toString();
        readStringIndex();
    }

    // Drops strings outside the mask and returns how many inside it still need loading
    public static final int countMatching(int mask) {
        int numAliases = 0;
        for (int i = 0; i < 89; i++) {
            if ((tables[5][tableWidths[5] * i] & mask) != 0) {
                if ((messages[i] == null) && (keyMap[i] != 0)) {
                    numAliases++;
                }
            } else {
                messages[i] = null;
            }
        }
        animStep = 0;
        levelMask = mask;
        lastAction = -1;
        advanceToNextString();
        return numAliases;
    }

    public static final void openResource() {
        if (resourceStream == null) {
            resourceStream = new DataInputStream(instance.getClass().getResourceAsStream(resourcePath));
        }
    }
}
