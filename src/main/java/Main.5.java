import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// 游戏主类：管理屏幕切换、工作线程与暂停/恢复
public class Main extends MIDlet implements PlayerListener, Runnable {
    public static int fps = 60;
    public static GameCanvas canvas;
    public static Display display;
    public static Main instance;
    public static final Object lock = new Object();
    public static Graphics screenGraphics;
    private static int storedState;
    public static int mode;
    private static int storedIndex;
    private static boolean soundOn = true;
    private static boolean vibrationOn = true;
    private static boolean shown;
    private static boolean started;
    private static final int[] settings = new int[89];
    private static String title;
    private static String message;
    private static boolean inputLocked;
    private static boolean redrawPending;
    private static boolean menuOpen;
    private static boolean dialogOpen;
    public static int[] textOffsets;
    private static byte[] textData;
    private static boolean textsLoaded;
    private static int scrollOffset;
    private static int scrollLimit;
    private static boolean scrolling;
    private static long lastInputTime;
    private static int inputCount;
    public static int[][] screenData;
    public static int[] screenDataStride;
    private static int[] screenFlags;
    private static final String emptyText = new String();
    private int menuOffset;
    public int language;
    public boolean active;
    private static byte[] leadingChunkTag = toBytes("");
    private static byte[] middleChunkTag = toBytes("");
    private static byte[] iendChunkTag = toBytes("IEND");
    private static byte[] trailingChunkTag = toBytes("");
    public static long[] crcTable;
    private static int adler;
    public static int specialSelection;
    private static Thread[] threads;
    // 0 = 未启动，1 = 运行中，2 = 已暂停
    private static volatile int appState;
    private static boolean pauseDisabled;
    private Image[] logos;
    private int logoIndex;
    private int logoShownAt;
    public volatile boolean loaded;
    private int[] pointer = new int[2];
    private static long lastTick;
    public static int frameCount;
    private static long[] timestamps;
    private static int[] selections;
    private static final GameClock clock;
    private static int screen;
    private static int[] softKeys;
    private static int[] menuEntries;
    private static int menuSize;
    private static int phaseStart;
    private static int phaseEnd;
    private static boolean dirty;
    private static boolean fullRedraw;
    private static boolean forceClear;
    private static PendingAction pendingAction;
    private static int cycleLength;
    private static int cyclePosition;
    private static boolean busy;
    private static boolean switching;
    private static int[] previousScreens;
    public static int counter;
    public static byte[] saveData;
    public static GameObject[] objects;
    public static byte objectCount;
    public static Image buffer;
    public static Graphics bufferGraphics;
    public static boolean[] unlocked;
    public static byte difficulty;
    public static byte stage;
    public static int offsetX;
    public static int offsetY;
    public static boolean finished;
    public static boolean succeeded;
    public static byte[] mapData;
    public static byte[] tileData;
    public static byte mapWidth;
    public static byte mapHeight;
    public static int pointX;
    public static byte[] progress;
    public static String playerName;
    public static boolean soundReady;
    public static boolean musicReady;
    public static int pointY;
    public static int depth;
    public static int angle;
    public static byte phase;
    public static byte[] inventory;
    public static int timeLeft;
    public static int lives;
    public static int bonus;
    public static long startTime;
    public static byte character;
    public static GameSession session;
    public static boolean tutorialShown;
    public static boolean demoMode;
    public static boolean cheatMode;
    private int pageIndex;
    public static boolean hintShown;
    public static boolean introShown;
    public static boolean bonusShown;
    public static boolean recordShown;
    public static boolean tipShown;
    public static boolean helpShown;
    public static String statusText;
    public static String infoText;
    public static int highScore;
    public static int lastScore;
    public static byte rank;
    public static int bestTime;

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

    // 低两位选择旋转，位 8 垂直翻转，位 4 水平翻转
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
        registerAsset(instance.firstAsset(), 0, 3659501124583525L, 1, 1, 12);
        registerAsset(instance.secondAsset(), 1, 5066596834803762L, 1, 1, 12);
        registerAsset(instance.thirdAsset(), 2, 3096478156980337L, 1, 1, 12);
        registerAsset(instance.fourthAsset(), 3, 3096366487830672L, 1, 2, 12);
    }

    public final String screenText() {
        int current;
        switch (current = currentScreen()) {
            case 9:
                return textForScreen9();
            case 10:
                return textForScreen10();
            case 12:
                return textForScreen12();
            case 14:
                return textForScreen14();
            case 18:
                return textForScreen18();
            case 28:
                return textForScreen28();
            case 38:
                return textForScreen38();
            case 39:
                return textForScreen39();
            case 47:
                return textForScreen47();
            case 51:
                return textForScreen51();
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
            onSelectionChanged();
        }
    }

    public static final int itemCount() {
        switch (currentScreen()) {
            case 11:
                return specialItemCount();
            default:
                return getMenuSize();
        }
    }

    public static final String itemLabel(int index) {
        switch (currentScreen()) {
            case 11:
                return specialItemLabel(index);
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
                backgroundLoop();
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
        releaseAll();
        if (currentScreen() == 53) {
            return;
        }
        finishApp();
    }

    public void startApp() {
        if (appState == 0) {
            appState = 2;
            setup(this);
            initDisplay();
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
        flushInput();
        clearKeys();
        if (appState == 2) {
            appState = 1;
            resumeClock();
            resumeAudio();
            resumeEffects();
            markDirty(true);
            canvas.requestRepaint();
        }
    }

    public static final void pauseGame() {
        if (pauseDisabled) {
            return;
        }
        if (appState == 1) {
            appState = 2;
            flushInput();
            clearKeys();
            pauseEffects();
            markDirty(true);
            pauseClock();
            pauseAudio();
            canvas.requestRepaint();
        }
    }

    public static void startLoader() {
        startThread(2);
    }

    public final void paintSplash() {
        synchronized (lock) {
            if (!loaded) {
                instance.paintBackground(screenGraphics, 176, 206);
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
            prepareLoading();
            loadData();
            loaded = true;
            int startedAt = elapsed();
            loadTexts();
            loadImages();
            initAssets();
            loadLevels();
            finishLoading();
            // 启动画面至少显示 6 秒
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
        startSplash();
    }

    private final void drawLogoStep() {
        if (logoIndex < 2) {
            int now = elapsed();
            if (logos[logoIndex] != null) {
                clearScreen();
                screenGraphics.drawImage(logos[logoIndex], 88, 103, 3);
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
        setClip(screenGraphics, 0, 0, 176, 206);
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, 176, 206);
    }

    public void pauseApp() {
        pauseGame();
    }

    // 两次检查间隔超过 3 秒时视为被挂起，自动暂停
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
        frameCount++;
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
            paintOverlays(graphics, width, height);
        }
    }

    private static final void paintPauseBar(Graphics graphics) {
        int barHeight = atLeast(44, 68);
        graphics.setColor(0);
        graphics.fillRect(0, 206 - barHeight, 176, barHeight);
        graphics.setColor(13421772);
        drawLine(graphics, 1, 206 - barHeight + 2, 174, 206 - barHeight + 2);
        graphics.setFont(menuFont());
        graphics.drawString(pickLocalized("Paused,Pausiert,En pausa,Pause,In pausa,Pause", instance.language, ','), 88, 206 - barHeight + 6, 17);
        graphics.drawString(pickLocalized("Resume,Weiter,Seguir,Retour,Riprendi,Forts\u00e6t", instance.language, ','), 2, 204, 36);
    }

    public static void pauseOnStall() {
        synchronized (lock) {
            pauseGame();
        }
    }

    public static final int clockTime() {
        return clock.now;
    }

    public static final int elapsed() {
        return atMost(clockTime() - phaseStart, phaseEnd - phaseStart);
    }

    public static final int remaining() {
        return atLeast(phaseEnd - clockTime(), 0);
    }

    public static final int phaseLength() {
        return phaseEnd - phaseStart;
    }

    public static final int currentScreen() {
        return screen;
    }

    public static final GameClock getClock() {
        return clock;
    }

    public static final String leftSoftLabel() {
        int textId;
        if ((textId = softKeys[0]) == -128) {
            textId = softKeys[5];
        }
        if (textId == -128) {
            return null;
        }
        return text(textId);
    }

    public static final String rightSoftLabel() {
        int textId;
        if ((textId = softKeys[1]) == -128) {
            textId = softKeys[3];
        }
        if (textId == -128) {
            return null;
        }
        return text(textId);
    }

    public static final boolean pressSoftKey(int key) {
        int command;
        if ((command = softKeys[key]) == -128) {
            return false;
        }
        runCommand(command);
        return true;
    }

    public static final int getMenuSize() {
        return menuSize;
    }

    public static final int storedSelection() {
        return selections[screen];
    }

    public static final void storeSelection(int value) {
        selections[screen] = value;
        markDirty(false);
    }

    public static final String menuLabel(int index) {
        return text(menuEntries[index]);
    }

    public static final void markDirty(boolean full) {
        dirty = true;
        fullRedraw = fullRedraw || full;
    }

    private static final boolean needsRepaint() {
        int current = Main.screen;
        int column = 3;
        int row = current;
        int table = 0;
        int flag = screenData[table][screenDataStride[table] * row + column] != 0 ? 1 : 0;
        if (!dirty && flag == 0 && !isPaused()) {
            return false;
        }
        return true;
    }

    public static final boolean needsClear() {
        if (!forceClear && !isPaused()) {
            return false;
        }
        return true;
    }

    public static final void resumeClock() {
        clock.resume();
    }

    public static final void pauseClock() {
        clock.pause();
    }

    public static final void stopClock() {
        clock.stop();
    }

    private static final void openExitScreen() {
        switchScreen(53, true);
    }

    private static final void switchScreen(int target, boolean back) {
        int previous = Main.screen;
        if (!back) {
            previousScreens[target] = previous;
        }
        switching = true;
        leaveScreen();
        Main.screen = target;
        enterScreen();
        switching = false;
        markDirty(previous != target);
    }

    private static final boolean trySoftKey(int key) {
        if (softKeys[key] != -128) {
            pressSoftKey(key);
            clearKeys();
            return true;
        }
        return false;
    }

    public static final boolean handleKey(int keyCode) {
        if (keyCode == 8 && trySoftKey(5)) {
            return true;
        }
        if (keyCode == -204 && trySoftKey(4)) {
            return true;
        }
        if (runCommand(-keyCode)) {
            return true;
        }
        return false;
    }

    public static final boolean runCommand(int command) {
        if (cycleLength > 0) {
            int oldPosition = Main.cyclePosition;
            Main.cyclePosition = cycle(Main.cyclePosition, cycleLength, true);
            if (Main.cyclePosition != oldPosition) {
                markDirty(false);
                setSelection(Main.cyclePosition);
            }
        }
        if (pendingAction != null && pendingAction.id() == command) {
            pendingAction.run();
            commandFinished();
            return true;
        }
        int before = Main.screen;
        int condition;
        if ((condition = conditionOf(command)) != 0 && !isConditionMet(condition)) {
            return false;
        }
        int action;
        if ((action = actionOf(command)) != 0) {
            performAction(action);
        }
        if (before == Main.screen) {
            return goTo(targetOf(command));
        }
        return false;
    }

    private static final void performAction(int action) {
        switch (action) {
            case 1:
                doAction1();
                return;
            case 2:
                instance.doAction2();
                return;
            case 3:
                doAction3();
                return;
            case 4:
                doAction4();
                return;
            case 5:
                doAction5();
                return;
            case 6:
                startLoader();
                return;
            case 7:
                doAction7();
                return;
            case 8:
                doAction8();
                return;
            case 9:
                instance.doAction9();
                return;
            case 10:
                doAction10();
                return;
            case 11:
                doAction11();
                return;
            case 12:
                doAction12();
                return;
            case 13:
                instance.doAction13();
                return;
            case 14:
                instance.doAction14();
                return;
            case 15:
                instance.doAction15();
                return;
            case 16:
                doAction16();
                return;
            case 17:
                doAction17();
                return;
            case 18:
                instance.doAction18();
                return;
            case 19:
                instance.doAction19();
                return;
            case 20:
                doAction20();
                return;
            case 21:
                doAction21();
                return;
            case 22:
                instance.doAction22();
                return;
            case 23:
                instance.doAction23();
                return;
            case 24:
                doAction24();
                return;
            case 25:
                doAction25();
                return;
            case 26:
                doAction26();
                return;
            case 27:
                doAction27();
                return;
            case 28:
                doAction28();
                return;
            case 29:
                instance.doAction29();
                return;
            case 30:
                doAction30();
                return;
            case 31:
                doAction31();
                return;
            case 32:
                doAction32();
                return;
            case 33:
                doAction33();
                return;
            case 34:
                instance.doAction34();
                return;
            case 35:
                instance.doAction35();
                return;
            case 36:
                doAction36();
                return;
            case 37:
                doAction37();
                return;
            case 38:
                doAction38();
                return;
            case 39:
                doAction39();
                return;
            case 40:
                doAction40();
                return;
            case 41:
                doAction41();
                return;
            case 42:
                doAction42();
                return;
            case 43:
                doAction43();
                return;
            case 44:
                instance.doAction44();
                return;
            case 45:
                instance.doAction45();
                return;
            case 46:
                doAction46();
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
        int selected = selections[screen];
        runCommand(menuEntries[selected]);
    }

    // 0 无跳转，-1 回到主屏，-2 执行选中项，-3 已处理，-4 返回上一屏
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
                next = previousScreens[screen];
                back = true;
            } else {
                if (target >= 54) {
                    openCustomScreen(target);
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
        screen = 0;
        clearScreenHistory();
        restartGame();
    }
}
