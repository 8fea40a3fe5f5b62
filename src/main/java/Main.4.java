import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
    /** Minimum duration of one frame in milliseconds. */
    public static int           frameRate              = 60;
    public static GameScreen    screen;
    public static Main          instance;
    private static final int[]  SCROLL_STATE           = new int[16];
    public static int           gameState;
    private static boolean      isRunning;
    private static String       cachedName;
    private static boolean      showingSplash;
    public static final byte[]  appData                = new byte[22120];
    private static Image[]      tableImages;
    private static byte[]       tileFlags2;
    /** Digits typed so far, four bits per digit; -1 when nothing is entered. */
    private static int          inputCode              = -1;
    private static long         playerState2;
    private static long         playerState3;
    public static int[][]       mapRows;
    public static int[]         mapCols;
    private static int[]        thresholdLevels;
    /** Lock used while waiting for the language selection. */
    private static final String leftSoftLabel          = new String();
    private int                 itemCount;
    public String               appName;
    /** Highlighted row of the language menu. */
    public int                  languageIndex;
    /** True while the language menu is displayed. */
    public boolean              msgIsReady;
    private static final TextScroller[] overlayScrollAll = new TextScroller[4];
    private static byte[]       strDef;
    private static byte[]       strPng                 = toBytes("");
    private static byte[]       strIhdr                = toBytes("");
    private static byte[]       strExtra               = toBytes("");
    private static byte[]       strIend                = toBytes("IEND");
    private static byte[]       strIdat                = toBytes("");
    public static int           enemyDefeated;
    private static Thread[]     animThreads;
    private Image[]             soundImage;
    public volatile boolean     isPlaying;
    private static int[]        winningLives;
    private static boolean      firstDraw;
    private static boolean      itemActive;
    private static TextScroller scrollHandler;
    public static byte[]        levelData;
    public static Image         overlayScrollImage;
    public static boolean       skeletonInitialized;
    public static int           playerDraw;
    public static int           shieldX;
    public static boolean       pendingSkeletonNotify;
    public static int           bonusTotal;
    public static int           btn4Val;
    public static int[]         enemyDir;
    public static int           btn1Val;
    public static byte[]        horScroll;
    public static boolean       playerInWall;
    public static int           currentChoice;
    public static int           auxCounter;
    public static boolean       needsRedraw2;
    public static boolean       scrollDirty;
    public static boolean       tutorialDone;
    public static boolean       playerOnGround;
    public static boolean       buttonDisabled;
    public static boolean       busy2;
    public static boolean       projectileActive;

    /**
     * Moves {@code val} one step up or down according to the pressed direction.
     *
     * @param val   current index
     * @param count number of entries
     * @param wrap  whether to wrap around at either end instead of stopping there
     * @return the new index
     */
    public static final int stepIndex(int val, int count, boolean wrap) {
        switch (getDirectionMask()) {
        case 1:
            if (--val < 0) val = wrap ? count - 1 : 0;
            clearAllPressed();
            break;
        case 4:
            ++val;
            if (val > count - 1) val = wrap ? 0 : count - 1;
            clearAllPressed();
            break;
        default:
            break;
        }
        return val;
    }

    /**
     * Moves the current selection up or down based on the pressed direction.
     * Delegates the wrapping to {@link #stepIndex}; if the index actually
     * changed, writes the new index back via {@link #setValueAtState}.
     *
     * @return true if the selection was moved
     */
    private static final boolean moveSelection() {
        if (getFlag() == 0) {
            return false;
        }
        int current = getValueAtState();
        int next = stepIndex(getValueAtState(), getFlag(), true);
        if (next != current) {
            setValueAtState(next);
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
    public static final int clampTile(int key) {
        if (key == 0) return 8;
        if (key == -202) return 0;
        if (key == -203) return 0;
        return ((Canvas) screen).getGameAction(key);
    }

    /**
     * Builds a numeric code from digit keys: '*' resets it, '#' submits it
     * and digits 0-9 are appended.
     *
     * @param key the raw key code
     */
    private static final void handleDigitKey(int key) {
        int newCode;
        if (key == 42) {
            newCode = 0;
        } else if (key == 35) {
            playSound(inputCode);
            if (inputCode == 1927 && instance.isPlaying) {
                runChecks();
            }
            newCode = -1;
        } else {
            if (key < 48 || key > 57) return;
            newCode = (inputCode << 4) | (key - 48);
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
     * @param plane index into mapRows
     * @return row count
     */
    public static final int rowCount(int plane) {
        return mapRows[plane].length / mapCols[plane];
    }

    /**
     * Parses the tables in {@code appData} into {@code mapRows[]} and
     * {@code mapCols[]}. Each table lists the byte width of each column and
     * its row count; every value is big-endian with a signed first byte.
     */
    public static final void loadTables() {
        readResourceCount("");
        int pos = 3;
        int count = appData[pos++];
        mapRows = new int[count][];
        mapCols = new int[count];
        for (int plane = 0; plane < count; ++plane) {
            int colCount = appData[pos++];
            byte[] colWidths = new byte[colCount];
            for (int b = 0; b < colCount; ++b) colWidths[b] = appData[pos++];
            int rowCount = ((appData[pos++] & 0xFF) << 8) | (appData[pos++] & 0xFF);
            int[] out = new int[rowCount * colCount];
            int wi = 0;
            for (int row = 0; row < rowCount; ++row) {
                for (int col = 0; col < colCount; ++col) {
                    int val = 0;
                    for (int b = 0; b < colWidths[col]; ++b) {
                        int data = appData[pos++];
                        if (b > 0) data &= 0xFF;
                        val = (val << 8) | data;
                    }
                    out[wi++] = val;
                }
            }
            mapRows[plane] = out;
            mapCols[plane] = colCount;
        }
    }

    /** Fixed-point (20.12) multiplication. */
    public static final int mulFixed(int a, int b) {
        return (int) (((long) a * (long) b) >> 12);
    }

    /**
     * Fixed-point (20.12) division.
     * @param a      value
     * @param b      divisor
     * @return fixed-point quotient a/b
     */
    public static final int clampIndex(int a, int b) {
        return (int) (((long) a << 12) / (long) b);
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
        int val;
        while ((dist = (val = thresholdLevels[idx]) - target) >= 572 || dist <= -572) {
            if (val > target) hi = idx - 1;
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
                long frameLog = System.currentTimeMillis();
                countFrame();
                long loopTs = System.currentTimeMillis();
                int ticks = (int) (loopTs - frameLog);
                screen.renderFrame();
                int tickRemain = max(10, frameRate - ticks);
                do {
                    Thread.yield();
                } while (System.currentTimeMillis() - loopTs < tickRemain);
            }
        } catch (Exception ignored) {
        }
    }

    public static void pressLeftSoft() {
        startThread(1);
    }

    public static void pressRightSoft() {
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
        if (!isRunning()) {
            flushScheduler();
            updateLogic();
            clearPendingKeys();
        }
        setClipRect(g, 0, 0, cw, ch);
        paint(g);
    }

    public static boolean handleKey(int key) {
        Main game = instance;
        if (isRunning()) {
            if (key == -202) {
                restartGame();
            }
            return true;
        }
        if (game.msgIsReady) {
            if (key == -202) {
                game.finishSelection();
                return true;
            }
            return false;
        }
        if (key == -202) {
            if (triggerKey(0))
                { return true; }
            triggerKey(5);
        } else if (key == -203) {
            if (triggerKey(1))
                { return true; }
            triggerKey(3);
        } else if (key == 0) {
            triggerKey(3);
        } else {
            return false;
        }
        return true;
    }
    // =========================================================================
    //  LANGUAGE MENU
    // =========================================================================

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
        appName = readResult();
        if (appName == null) {
            msgIsReady = true;
            screen.renderFrame();
            synchronized (leftSoftLabel) {
                do {
                    try {
                        leftSoftLabel.wait();
                    } catch (Exception ignored) {
                    }
                } while (appName == null);
            }
            msgIsReady = false;
        }
    }

    /** Draws the language menu while it is shown. */
    public final void drawLanguageMenu(Graphics g, int cw, int ch) {
        // clip + background
        setClipRect(g, 0, 0, cw, ch);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, cw, ch);
        if (!msgIsReady) return;
        Font font = createDefaultFont();
        g.setFont(font);
        int rowH    = font.getHeight() + 2;
        int usableH = ch - rowH;
        int totalH  = min(rowH, usableH / (itemCount == 0 ? 1 : itemCount));
        int y       = usableH / 2 - itemCount * totalH / 2;
        int idx     = 0;
        int ptr     = 0;
        while (idx < itemCount) {
            int next;
            if (languageIndex == idx) {
                g.setColor(0x444444);
                g.fillRect(0, y, cw, totalH);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x444444);
            }
            next = "English,Deutsch,Español,Français,Italiano,Dansk".indexOf(',', ptr);
            if (next == -1) next = "English,Deutsch,Español,Français,Italiano,Dansk".length();
            g.drawSubstring("English,Deutsch,Español,Français,Italiano,Dansk",
                    ptr, next - ptr, cw / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
            y   += totalH;
            ptr  = next + 1;
            ++idx;
        }
        String val = "Select,Wählen,Selecc.,Sélect.,Selez.,Vælg";
        g.setColor(0x444444);
        g.drawString(splitField(val, languageIndex, ','), 2, 204, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Key handler while the language menu is visible.
     * DOWN and UP move the highlight; FIRE or RIGHT confirms the selection.
     */
    public final boolean handleMenuKey(int key) {
        int pressed;
        if ((pressed = clampTile(key)) == 6) {
            nextItem();
        } else if (pressed == 1) {
            previousItem();
        } else {
            if (pressed != 8 && pressed != 5) return false;
            finishSelection();
        }
        return true;
    }

    /**
     * Stores the highlighted entry in {@code appName} and wakes the thread
     * waiting in {@link #waitForResult()}.
     */
    public final void finishSelection() {
        appName = splitField("", languageIndex, ',');
        synchronized (leftSoftLabel) {
            leftSoftLabel.notifyAll();
        }
    }

    private static String readResult() {
        return null;
    }

    /** Counts the comma-separated menu entries. */
    private void countItems() {
        itemCount = 1;
        String current  = "";
        int separator = 44;
        int idx = 0;
        int next;
        while ((next = current.indexOf(separator, idx)) != -1) {
            ++itemCount;
            current = "";
            separator = 44;
            idx  = next + 1;
        }
    }

    /** Moves the highlight to the next entry, wrapping around. */
    private final void nextItem() {
        if (++languageIndex >= itemCount) languageIndex = 0;
        screen.renderFrame();
    }

    /** Moves the highlight to the previous entry, wrapping around. */
    private final void previousItem() {
        if (--languageIndex < 0) languageIndex = itemCount - 1;
        screen.renderFrame();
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
        if (mapRows[0][mapCols[0] * getState2() + 4] != 1) {
            return null;
        }
        return overlayScrollAll[mapRows[0][mapCols[0] * getState2() + 8]];
    }

    public static final TextScroller createCurrentAction() {
        TextScroller scroller = loadCurrentAction();
        scroller.setText(getCurrentName());
        return scroller;
    }

    /**
     * Initialises a scroller and registers it in the slot {@code offset}.
     *
     * @param o      the scroller to register
     * @param offset slot index (0–3)
     */
    public static final void setObject(TextScroller o, int offset,
                                        long val, int state, int start, int end) {
        initObject(o, val, state, start, end);
        overlayScrollAll[offset] = o;
    }

    private static final void initObject(TextScroller o, long len, int offset,
                                          int start, int stop) {
        o.init(len, offset, start, stop);
    }

    /**
     * Returns the text for the current row: the status text when column 9 of
     * the row is 0, else the string it names.
     */
    private static final String getCurrentName() {
        int response = mapRows[0][mapCols[0] * getState2() + 9];
        if (response == 0) {
            return instance.getStatusText();
        }
        return getSoundName(50 + response - 1);
    }

    /**
     * Measures how many characters starting at position {@code offset} in the string
     * {@code value} fit within {@code maxWidth}, breaking after blanks or '-'
     * where possible and always at '|'.
     */
    public static final int measureLine(int paint, int maxWidth, String value, int offset) {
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
            advance = countChar(paint, c);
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
                    advance = countChar(paint, c);
                    width  += getCharAdvance(paint, c);
                }
            } else {
                width += getCharAdvance(paint, c);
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
                while ((c == ' ' || c == '\t') && i < len) {
                    c = value.charAt(i);
                    ++i;
                }
                return i - offset;
            }
            if (breakPos > -1) { i = breakPos + 1; }
        }
        return i - offset;
    }

    /**
     * Draws {@code shift} lines of text starting at {@code from}; {@code flags}
     * holds the character count of each line from index {@code base}.
     * Each line moves {@code count} down by the line height.
     */
    public static final void drawTextLines(Graphics graphics, int flag, int count,
                                            String text, int from, short[] flags,
                                            int base, int shift, int paint,
                                            int col, int alignment) {
        int i = from, prev = -1;
        short lineLength;
        for (int j = 0; j < shift; ++j) {
            lineLength = flags[base + j];
            prev = chooseCharColor(prev, text, i, paint, col);
            drawTextLine(graphics, prev, text, i, lineLength, flag, count, alignment, false, getWidth2(getClip()));
            int f = getFontDescent(prev);
            count += 0 + f;
            i     += lineLength;
        }
    }

    /**
     * Decides the colour for the line starting at {@code offset}:
     *   - a paragraph starting with "{h}" gets {@code highlight}
     *   - other paragraphs (after '|') get {@code alert}
     *   - a line continuing a paragraph keeps {@code currentColor}.
     */
    public static final int chooseCharColor(int currentColor,
                                             String value, int offset,
                                             int highlight, int alert) {
        if (currentColor < 0) {
            if (value.length() - offset > 2) {
                char next  = value.charAt(offset + 1);
                char next2 = value.charAt(offset + 2);
                for (int pos = offset; pos >= 0; pos--) {
                    char c = value.charAt(pos);
                    if (c == '{' && next == 'h' && next2 == '}') {
                        return highlight;
                    }
                    if (c == '|') {
                        return alert;
                    }
                    next2 = next;
                    next  = c;
                }
            }
            return alert;
        }
        if (offset > 0 && value.charAt(offset - 1) != '|') return currentColor;
        if (value.length() - offset > 2 &&
                value.charAt(offset) == '{' &&
                value.charAt(offset + 1) == 'h' &&
                value.charAt(offset + 2) == '}') {
            return highlight;
        }
        return alert;
    }

    /**
     * Draws one line of text without its trailing blanks and '|'.
     * Markup in braces splits the line into runs drawn by
     * {@link #drawObjectText}; markup ending in 't' moves x to the next
     * multiple of 17. Text after an end marker is drawn by a further call.
     */
    private static final void drawTextLine(Graphics graphics, int color,
                                            String text, int offset, int width,
                                            int x, int y,
                                            int anchor, boolean highlighted,
                                            int clipWidth) {
        while (width > 0) {
            char lastChar = text.charAt(offset + width - 1);
            if (lastChar != ' ' && lastChar != '\t' && lastChar != '|') break;
            --width;
        }
        int lineEnd = width + offset;
        int startHighlight = text.indexOf("", offset);
        if (startHighlight >= offset && startHighlight < lineEnd) {
            anchor = (anchor | 1) & ~8;
        } else {
            startHighlight = text.indexOf("", offset);
            if (startHighlight >= offset && startHighlight < lineEnd) {
                anchor = (anchor & ~1) & ~8;
            }
        }
        int endHighlight = text.indexOf("", offset);
        if (endHighlight >= offset && endHighlight < lineEnd) {
            lineEnd = endHighlight + "".length();
        }
        if ((anchor & 1) != 0) {
            x += clipWidth / 2;
        } else if ((anchor & 8) != 0) {
            x += clipWidth;
        }
        int pos;
        int start = offset;
        while ((pos = text.indexOf(123, start)) >= 0 && pos < lineEnd) {
            x += drawObjectText(color, graphics, text, start, pos - start, x, y, anchor);
            start = text.indexOf(125, start);
            if (start < 0 || start >= lineEnd) {
                start = lineEnd;
                break;
            }
            if (text.charAt(start - 1) == 't')
                x = ((x / 17) + 1) * 17;
            ++start;
        }
        drawObjectText(color, graphics, text, start, lineEnd - start, x, y, anchor);
        if (lineEnd < offset + width) {
            drawTextLine(graphics, color, text, lineEnd, width + offset - lineEnd, 0, y, 24, highlighted, clipWidth);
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
     * {@code output}, an optional extra chunk, IDAT and IEND.
     *
     * @return number of bytes written
     */
    public static final int encodePng(byte[] out,
                                       byte[] rgb,
                                       int width, int height,
                                       byte[] output,
                                       int compressionLevel,
                                       boolean extraChunk) {
        int pos = copyInto(out, 0, strPng, 0, strPng.length);
        // --- IHDR -------------------------------------------------------
        writeInt(strIhdr, 4, width);
        writeInt(strIhdr, 8, height);
        pos = writeChunk(out, pos, strIhdr);
        int signPos = 0;
        while (signPos < output.length) {
            strDef[4 + signPos] = output[signPos];
            ++signPos;
        }
        pos = writeChunkWithLength(out, pos, strDef, output.length);
        if (extraChunk) pos = writeChunk(out, pos, strExtra);
        // --- IDAT -------------------------------------------------------
        pos = writeIdatChunk(out, pos, rgb, width, height, compressionLevel);
        // --- IEND -------------------------------------------------------
        return writeChunk(out, pos, strIend);
    }


    private static int writeChunk(byte[] out, int pos, byte[] data) {
        return writeChunkWithLength(out, pos, data, data.length - 4);
    }

    private static int writeChunkWithLength(byte[] out, int pos, byte[] data, int dataLen) {
        int total = dataLen + 4;
        pos = writeInt(out, pos, dataLen);
        pos = copyInto(out, pos, data, 0, total);
        return writeChunkData(out, pos, data, 0, total);
    }

    private static int writeIdatChunk(byte[] out, int pos, byte[] pixelsIn,
                                       int width, int height, int compressionLevel) {
        byte[] rawIdat = transformPixels(pixelsIn, width, height, compressionLevel);
        int rows = rawIdat.length / width;
        int total = rawIdat.length + rows;
        pos = writeInt(out, pos, strIdat.length + total - 4 + 4);
        int start = pos;
        strIdat[7] = (byte) (total & 0xFF);
        strIdat[8] = (byte) ((total >>> 8) & 0xFF);
        strIdat[9] = (byte) (strIdat[7] ^ 0xFF);
        strIdat[10] = (byte) (strIdat[8] ^ 0xFF);
        pos = copyInto(out, pos, strIdat, 0, strIdat.length);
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
        pos = writeInt(out, outPos, (int) adler32(out, adlerStart, outPos - adlerStart));
        return writeChunkData(out, pos, out, start, pos - start);
    }

    private static int writeChunkData(byte[] out, int pos, byte[] data, int offset, int length) {
        return writeInt(out, pos, (int) crc32(data, offset, length));
    }

}
