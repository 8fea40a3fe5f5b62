/**
 * A text scroller that runs as a timed credits-style roll when skipBlank is set, and otherwise as
 * a key-driven line scroller.
 */
public final class TimedTextScroller extends TextScroller {
	public TimedTextScroller() {
		looping = true; 
		breakOnMarker = false; 
	}
	
	public final void tick() {
		if(skipBlank) {
			long time = Main.clockTime();
			int baseline;
			
			if(TextScroller.isRunning()) {
				// Elapsed time becomes pixels at one pixel per 30 ms, at least one pixel per tick,
				// so the scroll never stalls.
				baseline = (int)((time - TextScroller.lastTickTime) / 30);
				baseline = Main.max(baseline, 1);
				
				TextScroller.lastTickTime = time;
				
				// Any initial blank offset is consumed before the text itself starts to move.
				if(TextScroller.pixelOffset > 0) 
					TextScroller.pixelOffset -= baseline;
				else {
					TextScroller.selection -= baseline;
					baseline = 0;
					baseline += Main.getFontDescent(Main.chooseCharColor(-1, TextScroller.text, TextScroller.textPos, this.fontFace, this.fontSize));
					
					// Once the top line has scrolled fully off, the scroller advances one line and
					// its height is added back, so the move stays continuous.
					if(TextScroller.selection + baseline < 0) {
						TextScroller.scrollOffset++;
						TextScroller.selection += baseline;
					}
				}
				
				layoutLines();
				
				Main.markDirty(true);
			}
		} else 
			handleKeys();
	}
	
	private void handleKeys() {
		int kc = Main.getDirectionMask();
		int i = TextScroller.selection;
		int currentChar, lineHeight;
		int baseline;
		
		baseline = 0; 
		lineHeight = 0; 
		currentChar = Main.chooseCharColor(-1, TextScroller.text, TextScroller.textPos, this.fontFace, this.fontSize);
		
		lineHeight += Main.getFontDescent(currentChar);
		baseline += lineHeight;
		
		if(kc == 1) 
			++TextScroller.selection;
		else if(kc == 4) 
			--TextScroller.selection;

		if(TextScroller.selection != i) {
			if(TextScroller.selection < i) {
				if(TextScroller.isRunning()) {
					if(TextScroller.selection + baseline < 0) {
						TextScroller.scrollOffset++; 
						TextScroller.selection += baseline;
					}
				} else 
					TextScroller.selection = i;
			} else if(TextScroller.selection >= 0) {
				if(TextScroller.scrollOffset > 0) {
					--TextScroller.scrollOffset; 
					TextScroller.recomputeOffset();
					currentChar = Main.chooseCharColor(-1, TextScroller.text, TextScroller.textPos, this.fontFace, this.fontSize);
					baseline = 0;
					baseline += Main.getFontDescent(currentChar);
					
					TextScroller.selection += -baseline;
				} else
					TextScroller.selection = -1;
			}
				
			if(TextScroller.selection != i) {
				layoutLines();
				Main.markDirty(true);
			}
		}
	}
}
