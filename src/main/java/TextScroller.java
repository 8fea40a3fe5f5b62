/*
 * Lays out and draws text inside a packed rectangle, paging or scrolling through it. Line lengths
 * are measured lazily into a static cache where -1 means unmeasured, and the scroll and reveal
 * fields are static, so every instance shares one text position. init sets size and fonts, and
 * setText clears the cache, resets and lays out. tick and pageDown move topLine and call
 * layoutLines, which counts the visibleLines that fit, updates running, and lets paint draw from
 * the cache. When breakOnMarker is set, a "{p}" marker ends a page.
 */
import javax.microedition.lcdui.Graphics;

public class TextScroller {	
    /**
     * Size of the line cache; layoutLines stops adding lines at this count.
     */
    private static final int MAX_LINES = 70;
    private int areaWidth;

    private int areaHeight;

    private int priority;

    private boolean centered = false;
    
    public long bounds;
    
    /**
     * When set, a last line that only partly fits still counts as visible, and pageDown starts the
     * next page one line back.
     */
    public boolean looping = false;
    
    public boolean revealByChar = false; 
    
    public boolean autoScroll = false; 
    
    public boolean breakOnMarker = true;

    public int bodyFont; 
    
    public int headingFont;	
    /**
     * True while text remains below the visible lines; each change triggers Main.refreshQueue.
     */
    private static boolean running; 
	public static String text; 
	public static int  topLine; 
	public static int  textPos;
	public static short lineLengths[] = new short[MAX_LINES];	
	public static int  visibleLines; 
		
	public static long lastTickTime;
	/**
	 * Pixel offset of the first line; layoutLines puts the first baseline at scrollY + 1, so -1
	 * after reset starts it at 0.
	 */
	public static int  scrollY; 
	public static int  pixelOffset;
	public static int  revealedChars; 
	public static int  revealLine; 
	public static int  revealLineStart; 
	public static int  highlightY;
	
	/**
	 * The clip pushed here is popped at the end, so both must stay paired. In this class hasMore
	 * always returns true, so the reveal branch needs an override of hasMore.
	 */
	public final void paint(Graphics g, int x, int y) {
		Main.pushPackedRect(bounds, x, y);
		int anchor = (centered? (Graphics.TOP | Graphics.HCENTER) : (Graphics.TOP | Graphics.LEFT));
		
		if(this.revealByChar && !hasMore()) {
			if(Main.needsClear())
				Main.drawTextLines(g, 0, 0, TextScroller.text, TextScroller.topLine > 0? TextScroller.textPos : TextScroller.textPos, TextScroller.lineLengths, TextScroller.topLine, TextScroller.revealLine - TextScroller.topLine, headingFont, bodyFont, anchor);
		
			short savedLength = TextScroller.lineLengths[TextScroller.revealLine];
			
			// Briefly shortens the reveal line to the revealed count so only that part is drawn;
			// restoring it afterwards keeps layout using the full length.
			TextScroller.lineLengths[TextScroller.revealLine] = (short) TextScroller.revealedChars;
			Main.drawTextLines(g, 0, TextScroller.highlightY, TextScroller.text, TextScroller.revealLineStart, TextScroller.lineLengths, TextScroller.revealLine, 1, headingFont, bodyFont, anchor);
			TextScroller.lineLengths[TextScroller.revealLine] = savedLength;
		} else 
			Main.drawTextLines(g, 0, TextScroller.scrollY + TextScroller.pixelOffset + 1, TextScroller.text, TextScroller.textPos, TextScroller.lineLengths, TextScroller.topLine, TextScroller.visibleLines, headingFont, bodyFont, anchor);
		
		Main.popClip();
	}
	
	/**
	 * Advances a page. With autoScroll and a pending pixelOffset, it first just snaps the offset
	 * to 0. Timing restarts afterwards so auto-scroll does not jump.
	 */
	public final void pageDown() {
		if(!hasMore()) {
			// Without more text, the highlight jumps to the last visible line, summing the skipped
			// line lengths into revealLineStart.
			for(int i = TextScroller.revealLine; i < TextScroller.topLine + TextScroller.visibleLines - 1; ++i)
				TextScroller.revealLineStart += TextScroller.lineLengths[i];
			
			TextScroller.revealLine = TextScroller.topLine + TextScroller.visibleLines - 1;
			TextScroller.revealedChars = TextScroller.lineLengths[TextScroller.revealLine];
		} else {
			if(autoScroll && TextScroller.pixelOffset > 0) 
				TextScroller.pixelOffset = 0;
			else {
				TextScroller.topLine += TextScroller.visibleLines;
				
				if(revealByChar) {
					TextScroller.revealedChars= 0; 
					
					for(int i = TextScroller.revealLine; i < TextScroller.topLine; ++i)
						TextScroller.revealLineStart += TextScroller.lineLengths[i];
					
					TextScroller.revealLine = TextScroller.topLine;
					TextScroller.highlightY = 0;
				}
				
				if(looping) {
					TextScroller.scrollY = -1;
					// Shows the partly visible last line again at the top of the new page.
					TextScroller.topLine--;
				}
			}
			
			layoutLines();
		}
		
		TextScroller.lastTickTime = Main.clockTime();
		Main.markDirty(true);
	}
	
	public boolean hasMore() {
		return true;
	}
	
	public static boolean isRunning() {
		return running; 
	}
	
	/**
	 * Walks from textPos, measuring uncached lines and adding one font descent per line until the
	 * baseline reaches areaHeight. Example: height 40, descent 12 and scrollY -1 give baselines
	 * 12, 24, 36 and 48; three lines count, plus a fourth when looping, though its characters are
	 * not consumed.
	 */
	public final void layoutLines() {
		int baseline,
			currentPosition,
			bottom;
		int font = -1;
		int lineStart,
			markerPos;
		
		baseline = TextScroller.scrollY + 1;
		TextScroller.visibleLines = 0; 
		
		TextScroller.recomputeTextPos(); 
		
		bottom = areaHeight;
		
		currentPosition = TextScroller.textPos;
		
		while(currentPosition < TextScroller.text.length() && baseline < bottom) {
			if(TextScroller.topLine + TextScroller.visibleLines >= MAX_LINES) 
				break; 
			
			font = Main.chooseLineFont(font, TextScroller.text, currentPosition, this.headingFont, this.bodyFont);
			
			if(TextScroller.lineLengths[TextScroller.topLine + TextScroller.visibleLines] < 0) {
				TextScroller.lineLengths[TextScroller.topLine + TextScroller.visibleLines] = (short) Main.measureLine(font, areaWidth, TextScroller.text, currentPosition); 
			}
			
			baseline += 0;
			baseline += Main.getFontDescent(font);
			
			if(looping? baseline < bottom : baseline <= bottom) {
				currentPosition += TextScroller.lineLengths[TextScroller.topLine + TextScroller.visibleLines];
				
				if(!looping)
					++TextScroller.visibleLines;
			}
			
			if(looping)
				++TextScroller.visibleLines;
				
			// Start of the last counted line, so a marker inside it ends the page.
			lineStart = currentPosition - TextScroller.lineLengths[TextScroller.topLine + TextScroller.visibleLines - 1];
			
			if(((markerPos = TextScroller.text.indexOf("{p}", lineStart)) >= lineStart && markerPos < currentPosition) && breakOnMarker)
				break; 
		}

		// Also stays running in an auto-scrolling loop until textPos reaches the end of the text.
		setRunning(currentPosition < TextScroller.text.length() && TextScroller.topLine + TextScroller.visibleLines < MAX_LINES || (looping && autoScroll && TextScroller.textPos < TextScroller.text.length()));
	}
	
	public final int getPriority() {
		return !isRunning() && hasMore()? -0x80 : priority;
	}
	
	/**
	 * textPos is the character offset of the first visible line: the sum of the cached lengths
	 * before topLine.
	 */
	public static void recomputeTextPos() {
		// Relies on every entry before topLine having already been measured by layoutLines.
		TextScroller.textPos = 0;
		
		for (int i = 0; i < TextScroller.topLine; ++i)
			TextScroller.textPos += TextScroller.lineLengths[i];
	}
	
	/**
	 * Steps topLine back while the summed line heights fit areaHeight, stopping at the second
	 * "{p}" found so the earlier page begins after a marker. textPos is left for layoutLines to
	 * recompute.
	 */
	public final void scrollBack() {
		int lineStart,
		 	height,
		 	markerPos,
		 	lineHeight, 
		 	pos,
		 	foundFirst;
		
		height = 0;

		pos = TextScroller.textPos;
		lineHeight = 0;
		lineHeight += Main.getFontDescent(Main.chooseLineFont(-1, TextScroller.text, pos, headingFont, bodyFont));
		
		height += lineHeight;
		height += 0;
		
		foundFirst = 0; 
		
		while(height <= areaHeight && TextScroller.topLine > 0) {
			lineStart = pos - TextScroller.lineLengths[TextScroller.topLine - 1];
			
			// if we start a line at a marker, then go one further!
			if(((markerPos = TextScroller.text.indexOf("{p}", lineStart)) >= lineStart && markerPos < pos) && breakOnMarker) {
				if(foundFirst != 0) 
					break; 
				
				foundFirst = 1; 
			}
			
			
			--TextScroller.topLine; 
			pos = lineStart;
			
			lineHeight = 0;
			lineHeight += Main.getFontDescent(Main.chooseLineFont(-1, TextScroller.text, pos, headingFont, bodyFont));
			
			height += lineHeight;
			height += 0;
		}
	}
	
	/**
	 * Leaves scrollY and the reveal fields alone; setText resets those.
	 */
	public final void init(long packedPosition, int fontSize, int fontFace, int priority) {
		this.bounds = packedPosition; 

		areaWidth = Main.rectWidth(packedPosition);	
		areaHeight = Main.rectHeight(packedPosition);	
		
		this.bodyFont = fontSize; 
		this.headingFont = fontFace; 
		
		TextScroller.topLine = 0;
		TextScroller.textPos = 0; 
		
		TextScroller.running = true;
		this.priority = priority;
		
		resetLineLengths();
	}
	
	public final void setText(String text) {
		TextScroller.text = text;
		
		// The cache is cleared before layout so lengths measured on the old text are never reused.
		resetLineLengths();
		reset();

		layoutLines();
	}
	
	public static void clearText() {
		TextScroller.text = null; 
	}
	
	/**
	 * Direction 1 pages back and 4 pages forward; a forward move is undone when no more text
	 * remains.
	 */
	public void tick() {
		int direction = Main.getDirectionMask();
		int oldOffset = TextScroller.topLine;

		if(direction == 1) 
			scrollBack();
		else if(direction == 4) 
			TextScroller.topLine += TextScroller.visibleLines;
		
		if(TextScroller.topLine < 0) 
			TextScroller.topLine = 0;
		else if(TextScroller.topLine > oldOffset && !isRunning())
			TextScroller.topLine = oldOffset;

		if(TextScroller.topLine != oldOffset) {
			layoutLines();
			
			Main.markDirty(true);
			Main.refreshQueue();
		}
	}
	
	private static void setRunning(boolean value) {
		if(value != running) {
			running = value;
			
			Main.refreshQueue(); 
		}
	}
	
	private static void resetLineLengths() {
		for (int i = 0; i < MAX_LINES; ++i)
			TextScroller.lineLengths[i] = -1;
	}
	
	private void reset() {
		TextScroller.topLine = 0;
		TextScroller.textPos = 0;
		
		TextScroller.running = true;
		
		TextScroller.scrollY = 		-1;
		// In autoScroll mode the text starts a full area height below the top, so it scrolls in
		// from the bottom.
		TextScroller.pixelOffset = 	this.autoScroll? this.areaHeight : 0;
		TextScroller.revealedChars = 0; 
		TextScroller.revealLine = 0; 
		TextScroller.revealLineStart = 0; 
		TextScroller.highlightY = 	0;
		
		TextScroller.lastTickTime = Main.clockTime();
	}
}
