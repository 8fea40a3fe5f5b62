import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {

    public static int frameRate = 60;

    public static Main instance;
    public static final Object lock = new Object();

    public static Graphics graphics;
    public static int frameCounter2;


    private static final int[] keyMap =
            new int[89];

    public static int lastTick;

    public static int gameState;

    public static int[] colorTable;

   
    public static final byte[] imageData = new byte[0x5668];
    
    private static byte[][] imageChunks = new byte[0x49][];
    
    private static byte[][] frameHeaders;
    
    private static byte[][] altSpriteData;
    
    private static int cursorX;

    private static Image[] images;
    
    private static DataInputStream dataStream;
    
    private static byte[] imageFlags;
    
    private static int buildingCount;

    private static int currentFrame;
   
    private static int foodAmount;
   
    private static int imageWidth;
    
    private static int imageHeight;

    private static int phase;

    private static byte[] dataBuffer;
    private static boolean bufferReady;

    
    private static byte[][] chunks = new byte[3][];

    
    private static Font[] fonts = new Font[3];
    

    // bit set of currently pressed actions
    private static long lastActionTime;
    
    // actions released in the same tick they were pressed
    private static long pendingPressed;

    // bit set of held keys with non-negative codes
    private static long heldKeys;
    
    // bit set of held keys with negative codes
    private static long heldKeysNeg;


    private static long lastTick2;

    private static long releasedKeysNeg;

    
    private static int counter;

    private static int cursorCellY;

    private static int lastEventCount;


    public static int[][] tileTable;

    public String appName;
    public boolean paused4;

    private static final TextScroller[] handlers = new TextScroller[4];
    
   
    private static byte[] blankBytes = toBytes("");
    
   
    private static byte[] nameBytes;
    private static byte[] chunkEnd = toBytes("");
    
   
    private static byte[] textBytes = toBytes("");

    public static long[] crcTable;
    private Image[] cachedImages;
    public volatile boolean playerEnded;

    private static long startTime;
    public static int eventCounter;
    private static WorldObject lastCt;
    public static int selection;
    public static boolean redrawPending;
    public static int score;
    public static byte mode;
    public static int ticks;
    public static int offsetX;
    public static int offsetY;
    public static boolean flagActive;
    public static int level;
    public static int stage;
    public static int lives;
    public static int bonus;
    public static int bestScore;
    public static boolean finished;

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
                    int len = in.readUnsignedShort();
	            byte[] temp = new byte[len];
                    readFully(in, temp, 0, len);
                    
                    int len2 = in.readUnsignedShort();
		    byte[] temp2 = new byte[len2 * 2];

                    readFully(in, temp2, 0, len2 * 2);
                        
                    imageChunks[index] = new byte[2 + len + 2 + len2 * 2];
                    imageChunks[index][0] = (byte)(len >> 8);
                    imageChunks[index][1] = (byte)len;
                    System.arraycopy(temp, 0, imageChunks[index], 2, len);
                    imageChunks[index][2 + len] = (byte)(len2 >> 8);
                    imageChunks[index][2 + len + 1] = (byte)len2;
                    System.arraycopy(temp2, 0, imageChunks[index], 2 + len + 2, len2 * 2);
                }
                
                readPaletteTable(in);

                
                loadRecords(in);
                
            in.close();
        } catch (Exception e) {
        }
    }

    
    private static final void readPaletteTable(DataInputStream in) throws Exception {
        cursorX = in.readUnsignedShort();
        
        altSpriteData = new byte[cursorX][];
        
        for (int i = 0; i < cursorX; i++) {
            int len = in.readUnsignedShort();
            
            byte[] temp = new byte[len * 3];
            readFully(in, temp, 0, len * 3);
            
            altSpriteData[i] = temp;
        }
    }
    
    
    private static final void loadRecords(DataInputStream in) throws Exception {        

        buildingCount = in.readUnsignedShort();
        
        frameHeaders = new byte[buildingCount][];
        
        imageFlags = new byte[buildingCount];
        
        images = new Image[buildingCount];
        
        for (int i = 0; i < buildingCount; i++) {
            byte[] temp = new byte[5];
            readFully(in, temp, 0, 5);

            frameHeaders[i] = temp;
        }
    }
    
    
    private static int getFrameDuration(int num2) {
        return ((frameHeaders[num2][3] & 0xff) << 8) + (frameHeaders[num2][4] & 0xff);
    }
    
    
    
    private static int getFrameCount(int index) 
    {
        int num1 = ((imageChunks[index][0] & 0xff) << 8) + (imageChunks[index][1] & 0xff);
        int num2 = ((imageChunks[index][num1 + 2] & 0xff) << 8) + (imageChunks[index][num1 + 3] & 0xff);
        
        return num2;
    }

    
    private static int getFrameIndex(int index, int num2) {
        int num1 = ((imageChunks[index][0] & 0xff) << 8) + (imageChunks[index][1] & 0xff);
        
        return ((imageChunks[index][num1 + 4 + (num2 * 2)] & 0xff) << 8) + (imageChunks[index][num1 + 5 + (num2 * 2)] & 0xff);
    }
    

    
    private static int readFrameSkip() throws Exception {
        foodAmount = dataStream.readUnsignedByte();
        if (foodAmount == 2) {
            imageWidth = dataStream.readUnsignedShort();
            imageHeight = dataStream.readUnsignedShort();
            
            return imageWidth * imageHeight;
        }
        else {
            return dataStream.readUnsignedShort();
        }
    }
    
    private static Image loadFrameImage(boolean nonSkip) throws Exception {
        if (!nonSkip) {
            foodAmount = dataStream.readUnsignedByte();
        }
        
        Image image = null;
       
        if (foodAmount == 2) {
            image = loadSprite(nonSkip);
        }
        if (image == null) {
            image = readRawImage(nonSkip);
        }
        
        colorTable[1]++;
        
        return image;
    }
    

    
    private static final Image loadSprite(boolean nonSkip) throws Exception {
        
        int num17 = ((frameHeaders[currentFrame][0] & 0xff) << 8) + (frameHeaders[currentFrame][1] & 0xff);
        
        int num20 = frameHeaders[currentFrame][2] & 0xff;
        
        if (!nonSkip) {
            imageWidth = dataStream.readUnsignedShort();
            imageHeight = dataStream.readUnsignedShort();
            
            dataBuffer = new byte[imageWidth * imageHeight];
            bufferReady = true;
            
            readFully(dataStream, dataBuffer, 0, imageWidth * imageHeight);
        }
        
        byte[] data = altSpriteData[num17];
        
        int num21 = encodePng(imageData, dataBuffer, imageWidth, imageHeight, data, num20, true);

        return createImageFromBytes(imageData, num21);
    }
    

    
    private static final Image readRawImage(boolean nonSkip) throws Exception {
        if (!nonSkip) {
            phase = dataStream.readUnsignedShort();
            
            readFully(dataStream, imageData, 0, phase);
            
            bufferReady = true;
            dataBuffer = null;
        }
        
        return createImageFromBytes(imageData, phase);
    }

    private static final void drawSprite(Graphics g, int num15, byte[] data, int i, int j2, int num160) {
        int num10 = i + data[4];
        int num11 = j2 + data[5];
        int num12 = data[6] & 0xff;
        int num13 = data[7] & 0xff;
        int num14 = data[2];
        
        int num9 = data[8] & 0xff;
        if (num9 == 0) {
            drawMenuIcon(g, num15, num10, num11, num12, num160);
            return;
        }
        
        int num8 = data[3];
        
        // high bit set means the delay is stored in tens
        int num18 = (num8 & 128) != 0 ? (num8 & 127) * 10 : num8 & 127;
        
        num9 = num18 > 0 ? num160 / num18 % num9 : 0;
        
        int num7 = 0;
        if (((data[0] & 255) << 8) + (data[1] & 255) != 7) {
            int num22 = 9 + num9 * 4;
            num7 = data[1 + num22] & -241;
            num10 += data[2 + num22];
            num11 += data[3 + num22];
            num9 = data[0 + num22];
        }
        
        if (num12 == 0) {
            Image image = getImage(num15, num9);
                
            if (num7 == 0) {
                g.drawImage(image, num10, num11, num14);
            } else {
                drawImage(g, image, num10, num11, num7);
            }
            
            return;
        }
        
        if ((num14 & 8) > 0) {
            num10 -= num12;
        } else if ((num14 & 1) > 0) {
            num10 -= num12 / 2;
        }
        
        if ((num14 & 32) > 0) {
            num11 -= num13;
        } else if ((num14 & 2) > 0) {
            num11 -= num13 / 2;
        }
        
        if (num7 % 2 == 1) {
            int i3 = num12;
            num12 = num13;
            num13 = i3;
        }

        Image image = getImage(num15, 0);
        
        if (image == null) {
            drawMenuIcon(g, num15, num10, num11, num12, num160);
            return;
        }

        drawImageFrame(g, num10, num11, num12, num13, image, num9, num7);
    }

    private static final int getSpriteFrameTotal(byte[] num5, Image image, int i) {
        int n = ((num5[0] & 255) << 8) + (num5[1] & 255);
        if (n != 7) {
            return (n - 7) / 4;
        }
        int i1 = num5[6] & 255;
        int j1 = num5[7] & 255;
        if (i1 == 0) {
            return i;
        }
        return (image.getWidth() / i1) * (image.getHeight() / j1);
    }

    
    public static final void initFonts() {
        
        loadFontData();

        
        createFonts();
    }
    
    public static final Font createDefaultFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public static final char charAt2(Object source, int pos) {
        if (source instanceof String) {
            return ((String)source).charAt(pos);
        }
        return ((char[])source)[pos];
    }

    public static final int drawString(int id, String text, int x, int y, int layout) {
        return drawText(id, graphics, text, x, y, layout);
    }
    
    public static final int drawObjectText(int id, Graphics g, Object text, int textStart, int charsToDraw, int x, int y, int layout) {
        int fontType = getFontType(id);
        
        if (fontType == 1) {
            return drawChars(id, g, text, textStart, charsToDraw, x, y, layout);
        }
        return instance.drawWith(id, g, text, textStart, charsToDraw, x, y, layout);
    }

    public static final int drawText(int id, Graphics g, String text, int x, int y, int layout) {
        return drawObjectText(id, g, (Object)text, 0, text.length(), x, y, layout);
    }

    
    public static final int getCharAdvance(int id, char c) {
        int fontType = getFontType(id);
        
        if (fontType == 1) {
            return getGlyphWidth(chunks[id], c);
        }
        byte[] nm = chunks[id];
        
        switch (nm[1]) {
        case 0:
            return getCharAdvance(nm[2], c);
        case 1:
            return nm[5];
        default:
            return instance.getCharWidthOf(id, c);
        }
    }
    
    public static final int countChar(int id, char c) {
        int fontType = getFontType(id);
        
        if (fontType == 1) {
            return getGlyphSpacing(chunks[id], c);
        }
        byte[] nm = chunks[id];
        
        switch (nm[1]) {
        case 0:
            return countChar(nm[2], c);
        default:
            return 0;
        }
    }

    public static final int countOccurrences(int id, Object obj) {
        if (obj instanceof String) {
            return measureChars(id, obj, 0, ((String)obj).length());
        }
        return measureChars(id, obj, 0, ((char[])obj).length);
    }

    
    public static final int measureChars(int id, Object text, int start, int count) {
        int fontType = getFontType(id);
        
        if (fontType == 1) {
            return measureCharsRange(id, text, start, count);
        }
        byte[] nm = chunks[id];
        
        switch (nm[1]) {
        case 0:
            return measureChars(nm[2], text, start, count);
        case 1:
            return getLineOffset(id, count);
        default:
            return instance.measureWith(id, text, start, count);
        }
    }

   
    public static final int getFontAscent(int id) {
        int fontType = getFontType(id);
        
        if (fontType == 1) {
            return getFontBaseline(id);
        }
        byte[] nm = chunks[id];
        
        switch (nm[1]) {
        case 0:
            return getFontAscent(nm[2]);
        default:
            return nm[4];
        }
    }
    
    public static final int getFontDescent(int id) {
        int fontType = getFontType(id);
        
        if (fontType == 1) {
            return getFontHeight(id);
        }
        byte[] nm = chunks[id];
        
        switch (nm[1]) {
        case 0:
            return getFontDescent(nm[2]);
        default:
            return nm[3];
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
        
        byte[] nm = chunks[id];
        
        boolean useString = text instanceof String;
        
        int num = y + nm[3];
        
        int imageIndex = nm[7];
        
        int imageIndex2 = nm[9];
        
        boolean flag = nm[8] != 0;
        
        int num3 = getFontHeight(id);
        
        int num4 = getImageWidth(imageIndex);
        
        int num5 = nm[6];
        
        if ((layout & 8) > 0) {
            
            x -= measureCharsRange(id, text, textStart, charsToDraw);
        }
        else if ((layout & 1) > 0) {
            
            x -= measureCharsRange(id, text, textStart, charsToDraw) / 2;
        }
        
        if ((layout & 32) > 0) {
            num -= num3;
        }
        else if ((layout & 2) > 0) {
            num -= num3 / 2;
        }
        else if ((layout & 64) > 0) {
            num -= num3 - nm[4];
        }
        
        int num6 = 0;
        int num9 = x;
        
        for (int j = textStart; j < textStart + charsToDraw; j++) {
           
            int num7 = x + num6;
            
            char ch = useString ? ((String)text).charAt(j) : ((char[])text)[j];
            
            int imageID = getCharGlyph(id, ch);
            
            num6 = getGlyphSpacing(nm, ch);
            
            // -2 marks a glyph missing from the font, drawn as a red box
            if (imageID == -2) {
                g.setColor(0xff0000);
                g.fillRect(num7, num, num4, num3);
            }
            else if (imageID != -1) {
                drawImageIndex(g, imageIndex, num7, num, imageID);

                if (flag) {
                    
                    imageID = getCharColor(id, ch);
                    
                    if (imageID != -1) {
                        drawImageIndex(g, imageIndex2, num7, num + num5, imageID);
                    }
                }
            }
            
            x = num7 + getGlyphWidth(nm, ch);
        }

        return charsToDraw == 0 ? 0 : x - num9;
    }

    private static final int getCharGlyph(int id, char character) {
        if (character < 0x21 || character > 0xff) {
            return -1;
        }
        return chunks[id][11 + (character - 0x21)];
    }

    private static final int getCharColor(int id, char character) {
        if (character < 0x21 || character > 0xff) {
            return -1;
        }
        return chunks[id][234 + (character - 0x21)];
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
        byte[] nm = chunks[id];
        
        if (charsToDraw == 0) return 0;
        
        int num3 = 0;
        String text2 = null;
        char[] text3 = null;
        
        if (text instanceof String) {
            text2 = (String)text;
        }
        else {
            text3 = (char[])text;
        }
        
        for (int i = charsToDraw - 1; i >= 0; i--) {
            char ch = text2 != null ? text2.charAt(textStart + i) : text3[textStart + i];
            
            num3 += getGlyphWidth(nm, ch);
            
            if (i < charsToDraw - 1) {
                num3 += getGlyphSpacing(nm, ch);
            }
        }
        return num3;
    }

    private static final int getFontHeight(int id) {
        byte[] nm = chunks[id];
        
        return nm[3] + nm[4] +
                getImageHeight(nm[7]);
    }
    
    private static final int getFontBaseline(int id) {
        byte[] nm = chunks[id];
        
        return nm[3] + chunks[id][5] +
                getImageHeight(nm[7]);
    }

    private static final int getLineOffset(int id, int lines) {
        byte[] nm = chunks[id];
        
        if (lines == 0) return 0;
        
        return nm[5] + ((lines - 1) * nm[6]);
    }
    
    public static final int getFontType(int id) {
        return chunks[id][0];
    }

    private static final Font createFont(int flags) {
        // flags hold face, style and size bits in one value
        return Font.getFont(flags & 0x60, flags & 7, flags & 0x18);
    }
    
    private static final void loadFontData() {
        readResource("");

        int pos = 3;

        int fontCount = Main.imageData[pos++];

        for (int i = 0; i < fontCount; i++) {
            int len = ((Main.imageData[pos++] & 0xff) << 8) | (Main.imageData[pos++] & 0xff);
            
            chunks[i] = new byte[len];
            
            System.arraycopy(Main.imageData, pos, chunks[i], 0, len);

            pos += len;
        }
    }
    
    private static final void createFonts() {
        for (int i = 0; i < 3; i++) {
            int type = getFontType(i);
            
            if (type == 0) {
                fonts[i] = createFont(chunks[i][1]);
            }
        }
    }

    public final int drawWith(int id, Graphics g, Object text, int start, int count, int x, int y, int anchor) {
        switch (id) {
        case 2:
            return drawSystemText(g, text, start, count, x, y, anchor);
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
        if (isPressed(1)) {
            return 1;
        }
        else if (isPressed(6)) {
            return 4;
        }
        else if (isPressed(2)) {
            return 8;
        }
        else if (isPressed(5)) {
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
        if ((Main.lastActionTime & (1L << key)) > 0L) {
            return true;
        }
        return false;
    }

    public static final void clearPressed(int key) {
        
        Main.lastActionTime &= ~(1L << key);
    }

    public static final void clearAllPressed() {
        Main.lastActionTime = 0L;
    }

    public static final void clearHeld() {
        Main.heldKeys = 0L;
        Main.heldKeysNeg = 0L;
    }

    public static final int getPressTime() {
        return counter;
    }

    public static final int getReleaseTime() {
        return cursorCellY;
    }

    public static final long adjustedTime(long action, int key) {
        int temp = getTickCount();
        
        int temp2 = getPressTime();
        
        int temp3 = getReleaseTime();
        
        if (action == temp2 && (temp2 < temp3 || temp - temp2 < key)) {
            return -temp2;
        }

        return temp2;
    }

    public static final void clearPendingKeys() {
        Main.lastActionTime &= ~Main.pendingPressed;
        Main.pendingPressed = 0L;

        Main.heldKeys &= ~Main.lastTick2;
        Main.lastTick2 = 0L;

        Main.heldKeysNeg &= ~Main.releasedKeysNeg;
        Main.releasedKeysNeg = 0L;
    }

    public static void pressKey(int key) {
        synchronized (lock) {
            lastEventCount = eventCounter;
            if (key == 0) {
                return;
            }
            Main main = Main.instance;
            counter = getTickCount();
            if (key >= 0 && key <= 63) {
                heldKeys |= 1L << key;
                lastTick2 &= ~(1L << key);
            } else if (key < 0 && key >= -63) {
                heldKeysNeg |= 1L << -key;
                releasedKeysNeg &= ~(1L << -key);
            }
            if (handleGlobalKey(key)) {
                return;
            }
            if (!main.playerEnded && main.handleMenuKey(key)) {
                return;
            }
            int action = actionForKey(key);
            if (action != 0) {
                lastActionTime |= 1L << action;
                pendingPressed &= ~(1L << action);
            }
            recordKey(key);
            if (consumeKeyEvent()) {
                return;
            }
            if (action != 0 && handleAction(action)) {
                return;
            }
            triggerAction(25);
            return;
        }
    }

    public static void releaseKey(int key) {
        synchronized (lock) {
            if (key == 0) {
                return;
            }
            cursorCellY = getTickCount();
            // a key released in the same tick it was pressed stays set until the pending keys are cleared
            if (eventCounter > lastEventCount) {
                if (key >= 0 && key <= 63) {
                    heldKeys &= ~(1L << key);
                } else if (key < 0 && key >= -63) {
                    heldKeysNeg &= ~(1L << -key);
                }
            } else if (key >= 0 && key <= 63) {
                lastTick2 |= 1L << key;
            } else if (key < 0 && key >= -63) {
                releasedKeysNeg |= 1L << -key;
            }
            int action = actionForKey(key);
            if (action != 0) {
                if (eventCounter > lastEventCount) {
                    lastActionTime &= ~(1L << action);
                } else {
                    pendingPressed |= 1L << action;
                }
            }
            return;
        }
    }

}
