/**
 * A text scroller that runs as a timed credits-style roll when autoScroll is set, and otherwise as
 * a key-driven line scroller.
 */
public final class TimedTextScroller extends TextScroller {
	public TimedTextScroller() {
		looping = true; 
		breakOnMarker = false; 
	}
	
	public final void tick() {
		if(autoScroll) {
			long now = Main.clockTime();
			int pixels;
			
			if(TextScroller.isRunning()) {
				// Elapsed time becomes pixels at one pixel per 30 ms, at least one pixel per tick,
				// so the scroll never stalls.
				pixels = (int)((now - TextScroller.lastTickTime) / 30);
				pixels = Main.max(pixels, 1);
				
				TextScroller.lastTickTime = now;
				
				// Any initial blank offset is consumed before the text itself starts to move.
				if(TextScroller.pixelOffset > 0) 
					TextScroller.pixelOffset -= pixels;
				else {
					TextScroller.selection -= pixels;
					pixels = 0;
					pixels += Main.getFontDescent(Main.chooseLineFont(-1, TextScroller.text, TextScroller.textPos, this.fontFace, this.fontSize));
					
					// Once the top line has scrolled fully off, the scroller advances one line and
					// its height is added back, so the move stays continuous.
					if(TextScroller.selection + pixels < 0) {
						TextScroller.topLine++;
						TextScroller.selection += pixels;
					}
				}
				
				layoutLines();
				
				Main.markDirty(true);
			}
		} else 
			handleKeys();
	}
	
	private void handleKeys() {
		int direction = Main.getDirectionMask();
		int oldSelection = TextScroller.selection;
		int font, fontHeight;
		int lineHeight;
		
		lineHeight = 0; 
		fontHeight = 0; 
		font = Main.chooseLineFont(-1, TextScroller.text, TextScroller.textPos, this.fontFace, this.fontSize);
		
		fontHeight += Main.getFontDescent(font);
		lineHeight += fontHeight;
		
		if(direction == 1) 
			++TextScroller.selection;
		else if(direction == 4) 
			--TextScroller.selection;

		if(TextScroller.selection != oldSelection) {
			if(TextScroller.selection < oldSelection) {
				if(TextScroller.isRunning()) {
					if(TextScroller.selection + lineHeight < 0) {
						TextScroller.topLine++; 
						TextScroller.selection += lineHeight;
					}
				} else 
					TextScroller.selection = oldSelection;
			} else if(TextScroller.selection >= 0) {
				if(TextScroller.topLine > 0) {
					--TextScroller.topLine; 
					TextScroller.recomputeTextPos();
					font = Main.chooseLineFont(-1, TextScroller.text, TextScroller.textPos, this.fontFace, this.fontSize);
					lineHeight = 0;
					lineHeight += Main.getFontDescent(font);
					
					TextScroller.selection += -lineHeight;
				} else
					TextScroller.selection = -1;
			}
				
			if(TextScroller.selection != oldSelection) {
				layoutLines();
				Main.markDirty(true);
			}
		}
	}
}
