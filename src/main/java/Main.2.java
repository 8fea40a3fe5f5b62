import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class - Entry point for the game application.
 */
public class Main extends MIDlet implements PlayerListener, Runnable {

	public static int frameRate = 60;
	public static Main instance;
	private static final int[] indexBuffer = new int[16];
	public static int status;
	private static final byte[] keyBuffer = new byte[16];

	// ========== STRING RESOURCES ==========
	private static final String[] messages = new String[89];
	// Position of each string's length field inside the string resource
	private static final int[] stringOffsets = new int[89];
	private static DataInputStream resourceStream;
	private static int stringStreamPos = 0;
	private static int stringMask = 0;
	private static int stringIndex = -1;
	private static String resourcePath;
	private static String checkResult;

	// ========== LOADING STATE ==========
	private static boolean stringsDone;
	private static boolean imagesDone;
	private static boolean fontsDone;
	private static boolean soundsDone;
	private static int cacheKey;
	public static int rangeStart;
	public static int rangeEnd;
	private static long loadStartMillis;
	public static int[] loadProgress;

	public static final byte[] resourceBuffer = new byte[22120];

	// ========== IMAGES ==========
	private static byte[][] imageChunks = new byte[73][];
	private static byte[][] frameHeaders;
	private static byte[][] altSpriteData;
	private static Image[] images;
	private static DataInputStream imageStream;
	private static int imageMask;
	private static byte[] imageFlags;
	private static int imageCount;
	private static int nextImage;
	private static boolean needsSeek;
	private static byte[] imageBytes;
	private static boolean bufferReady;

	// ========== FONTS ==========
	private static byte[][] chunks = new byte[3][];
	private static Font[] fonts = new Font[3];

	public static int[][] tileTable;
	public static int[] tileTableWidths;

	public String appName;

	// ========== CHUNK CONSTANTS ==========
	private static byte[] pngBuffer;
	private static byte[] firstChunkTag = toBytes("");
	private static byte[] secondChunkTag = toBytes("");
	private static byte[] thirdChunkTag = toBytes("");
	private static byte[] endChunkTag = toBytes("IEND");
	private static byte[] fourthChunkTag = toBytes("");

	public static boolean enabled;
	private static int[] valueTable;
	public static int currentValue;
	public static byte currentByte;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int originX;
	public static int originY;
	public static int spacing;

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
			if ((tileTable[5][tileTableWidths[5] * stringIndex] & stringMask) != 0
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

			for (int k = 0; k < size; k++) {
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
		updateNeededStrings(-1);
		openStringStream();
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

		updateNeededStrings(savedMask);
		openStringStream();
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
		if (containsInvalidChars(text, fontId)) {
			return false;
		}
		if (wrap) {
			return fitsWordWrapped(text, maxWidth, fontId);
		}
		if (textWidth(fontId, text) > maxWidth) {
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
		while (pos < length && (count = fitChars(fontId, maxWidth, text, pos)) != 0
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
		return ((value = Rng.nextInt()) < 0 ? -value : value) % range;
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
		for (int i = 0; i < buffer.length() - 1; i++) {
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
		for (int start = 0; start < length - 1; start = end + 1) {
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
					return atan(ratio(absY, absX));
				}
				return 90 - atan(ratio(absX, absY));
			}
			if (absX > absY) {
				return 360 - atan(ratio(absY, absX));
			}
			return 270 + atan(ratio(absX, absY));
		}
		if (y > 0) {
			if (absX > absY) {
				return 180 - atan(ratio(absY, absX));
			}
			return 90 + atan(ratio(absX, absY));
		}
		if (absX > absY) {
			return 180 + atan(ratio(absY, absX));
		}
		return 270 - atan(ratio(absX, absY));
	}

	/**
	 * Starts or continues loading the resources for the given key and range.
	 * 
	 * @return true once everything is loaded.
	 */
	public static final boolean loadResources(int key, int start, int end,
			boolean wait, boolean collectGarbage) {
		long now = System.currentTimeMillis();

		if (key == cacheKey && start == rangeStart && end == rangeEnd) {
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

		cacheKey = key;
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

	public static final int getCacheKey() {
		return cacheKey;
	}

	/**
	 * Reads a whole resource into resourceBuffer.
	 * 
	 * @return number of bytes read
	 */
	public static final int readResourceCount(String path) {
		int ret;
		if ((ret = cachedResourceSize()) == 0) {
			try {
				DataInputStream stream = new DataInputStream(instance.getClass()
						.getResourceAsStream(path));
				ret = readIntoBuffer(stream, 22120);
				stream.close();
			} catch (Exception exception) {
			}
		}
		return ret;
	}

	/**
	 * Reads the entry with the given index of a resource made of
	 * length-prefixed entries into resourceBuffer.
	 * 
	 * @return length of the entry
	 */
	public static final int readIndexedCount(String path, int index,
			boolean skipHeader) {
		// The built key is not used
		new StringBuffer().append(path).append(index).toString();
		int ret;
		if ((ret = cachedResourceSize()) == 0) {
			try {
				DataInputStream stream = new DataInputStream(instance.getClass()
						.getResourceAsStream(path));

				if (skipHeader) {
					stream.skipBytes(3);
				}
				int len;
				ret = len = stream.readUnsignedShort();
				int idx = 0;
				while (len > 0) {
					if (idx == index) {
						readIntoBuffer(stream, len);
						break;
					}
					stream.skipBytes(len);
					ret = len = stream.readUnsignedShort();
					idx++;
				}
				stream.close();
				return ret;
			} catch (Exception exception) {
			}
		}
		return ret;
	}

	public static final void initStats() {
		loadProgress = new int[2];
	}

	/**
	 * Reads up to count bytes from stream.
	 * 
	 * @return number of bytes read
	 */
	public static final int readFully(DataInputStream stream, byte b[],
			int offset, int count) throws Exception {
		int i1 = 0;
		int i2 = 0;
		do {
			i1 += i2;
			i2 = stream.read(b, offset + i1, count - i1);
		} while (i1 < count && i2 > 0);
		return i1;
	}

	/**
	 * Updates the done flags and returns the number of items still to load.
	 */
	private static int countMissing() {
		int missingImages;
		imagesDone = (missingImages = updateLoadedImages(cacheKey)) == 0;
		int missingFonts;
		fontsDone = (missingFonts = updateNeededFonts(cacheKey)) == 0;
		int missingSounds;
		soundsDone = (missingSounds = countMissingSounds()) == 0;
		int missingStrings;
		stringsDone = (missingStrings = updateNeededStrings(cacheKey)) == 0;
		return missingImages + missingFonts + missingSounds + missingStrings;
	}

	private static boolean allDone() {
		if (stringsDone && imagesDone && fontsDone && soundsDone) {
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
		if (!fontsDone) {
			openFontStream();
			fontsDone = loadFonts();
			return true;
		}
		if (!stringsDone) {
			openStringStream();
			stringsDone = loadStrings();
			return true;
		}
		if (!soundsDone) {
			soundsDone = loadSounds();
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

	// ========== IMAGE ACCESSORS ==========

	/**
	 * Renders the given image index.
	 */
	public static final void drawImageIndex(Graphics g, int index, int x,
			int y, int anchor) {
		drawSprite(g, index, imageChunks[index], x, y, anchor);
	}

	/**
	 * Returns whether this image exists.
	 */
	public static final boolean hasImage(int index) {
		if (imageChunks[index] != null) {
			return true;
		}
		return false;
	}

	public static final int getSpriteInfo(int index) {
		return imageChunks[index][8] & 0xFF;
	}

	/**
	 * Returns the width of the image, or of its first frame if not set.
	 */
	public static final int getImageWidth(int index) {
		int ret;
		if ((ret = imageChunks[index][6] & 0xFF) == 0) {
			return getImage(index, 0).getWidth();
		}
		return ret;
	}

	/**
	 * Returns the height of the image, or of its first frame if not set.
	 */
	public static final int getImageHeight(int index) {
		int ret;
		if ((ret = imageChunks[index][7] & 0xFF) == 0) {
			return getImage(index, 0).getHeight();
		}
		return ret;
	}

	public static final int getImageOffsetY(int index) {
		return imageChunks[index][5] & 0xFF;
	}

	public static final Image getImage(int index, int frame) {
		int i = getFrameIndex(index, frame);
		return images[i];
	}

	public static final void loadOutfits() {
		loadResource("/outfits");
	}

	/**
	 * Marks the images needed by the given mask.
	 * 
	 * @return number of needed images not yet loaded
	 */
	public static final int updateLoadedImages(int mask) {
		imageMask = mask;
		int ret = 0;

		for (int i = 0; i < imageCount; i++) {
			imageFlags[i] = 0;
		}

		for (int i = 0; i < 73; i++) {
			if (isImageNeeded(i)) {
				int len = getFrameCount(i);
				for (int j = 0; j < len; j++) {
					int frame = getFrameIndex(i, j);
					imageFlags[frame] = 1;
				}
			}
		}

		for (int i = 0; i < imageCount; i++) {
			if (imageFlags[i] == 0) {
				images[i] = null;
			} else if (images[i] == null) {
				ret++;
			}
		}

		nextImage = 0;
		needsSeek = true;
		return ret;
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
				bufferReady = false;
				if (needsSeek) {
					int skip = readFrameSkip();
					imageStream.skipBytes(skip);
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
		if ((tileTable[6][tileTableWidths[6] * index] & imageMask) == 0
				&& (rangeStart > index || index > rangeEnd)
				|| !hasImage(index)) {
			return false;
		}
		return true;
	}

	private static boolean canReuseImage(int group, int index) {
		if (bufferReady && index > 0 && group == getImageGroup(index - 1)) {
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
			int len;
			if (isImageNeeded(i) && (len = getFrameCount(i)) > 0) {
				Image image = images[getFrameIndex(i, 0)];
				imageChunks[i][8] = (byte) getSpriteFrameTotal(imageChunks[i],
						image, len);
			}
		}
	}
}
