/**
 * A text scroller that runs as a timed credits-style roll when autoScroll is set, and otherwise as
 * a key-driven line scroller.
 */
public final class TimedTextScroller extends TextScroller {
	/**
	 * Looping counts a partly visible last line, and ignoring markers lets the text roll without
	 * page breaks.
	 */
	public TimedTextScroller() {
		looping = true; 
		breakOnMarker = false; 
	}
	
	public final void tick() {
		if(autoScroll) {
			long now = Main.clockTime();
			int pixels;
			
			if(TextScroller.isRunning()) {
				// One pixel per 30 ms elapsed, at least 1; e.g. 95 ms gives 3. The remaining
				// pixelOffset is used up first, then scrollY.
				pixels = (int)((now - TextScroller.lastTickTime) / 30);
				pixels = Main.max(pixels, 1);
				
				TextScroller.lastTickTime = now;
				
				if(TextScroller.pixelOffset > 0) 
					TextScroller.pixelOffset -= pixels;
				else {
					TextScroller.scrollY -= pixels;
					pixels = 0;
					pixels += Main.getFontDescent(Main.chooseLineFont(-1, TextScroller.text, TextScroller.textPos, this.headingFont, this.bodyFont));
					
					// Once the top line has scrolled wholly above the area, it is dropped and
					// scrollY is moved down by its height.
					if(TextScroller.scrollY + pixels < 0) {
						TextScroller.topLine++;
						TextScroller.scrollY += pixels;
					}
				}
				
				layoutLines();
				
				Main.markDirty(true);
			}
		} else 
			handleKeys();
	}
	
	/**
	 * Moves one pixel per key press. Scrolling up is allowed only while text remains. Scrolling
	 * down past 0 brings back the previous line with scrollY shifted up by its height, or holds at
	 * -1 on the first line.
	 */
	private void handleKeys() {
		int direction = Main.getDirectionMask();
		int oldSelection = TextScroller.scrollY;
		int font, fontHeight;
		int lineHeight;
		
		lineHeight = 0; 
		fontHeight = 0; 
		font = Main.chooseLineFont(-1, TextScroller.text, TextScroller.textPos, this.headingFont, this.bodyFont);
		
		fontHeight += Main.getFontDescent(font);
		lineHeight += fontHeight;
		
		if(direction == 1) 
			++TextScroller.scrollY;
		else if(direction == 4) 
			--TextScroller.scrollY;

		if(TextScroller.scrollY != oldSelection) {
			if(TextScroller.scrollY < oldSelection) {
				if(TextScroller.isRunning()) {
					if(TextScroller.scrollY + lineHeight < 0) {
						TextScroller.topLine++; 
						TextScroller.scrollY += lineHeight;
					}
				} else 
					TextScroller.scrollY = oldSelection;
			} else if(TextScroller.scrollY >= 0) {
				if(TextScroller.topLine > 0) {
					--TextScroller.topLine; 
					TextScroller.recomputeTextPos();
					font = Main.chooseLineFont(-1, TextScroller.text, TextScroller.textPos, this.headingFont, this.bodyFont);
					lineHeight = 0;
					lineHeight += Main.getFontDescent(font);
					
					TextScroller.scrollY += -lineHeight;
				} else
					TextScroller.scrollY = -1;
			}
				
			if(TextScroller.scrollY != oldSelection) {
				layoutLines();
				Main.markDirty(true);
			}
		}
	}
}
