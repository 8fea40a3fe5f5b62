public final class StepController extends TextScroller {
  public StepController() {
    resetOnEnd = true;
  }

  public final boolean hasMore() {
    return lineIndex == scrollOffset + visibleLines - 1 &
      highlightWidth >= lineWidths[lineIndex];
  }

  public final void tick() {
    // Key 4 advances the page only while running or before the page is fully shown.
    if ((isRunning() || !hasMore()) && Main.getDirectionMask() == 4) {
      Main.reloadLevel();
      pageDown();
    } else if (!hasMore()) {
      resetLineWidths();
    }
  }

  private void resetLineWidths() {
    boolean hasMore = highlightWidth >= lineWidths[lineIndex];
    if (hasMore) {
      highlightWidth = 0;
      // Advance highlight
      int linePlusOne = Main.chooseCharColor(-1, text, scrolledPixels, fontFace, fontSize);
      highlightY += Main.getFontDescent(linePlusOne);
      // Advance lineindex
      scrolledPixels += lineWidths[lineIndex];
      lineIndex++;
    } else {
      long timestamp = Main.clockTime();
      // Elapsed milliseconds become highlight pixels at one per 30 ms, so 95 ms since the last
      // tick reveals 3 pixels.
      int t = (int) ((timestamp - lastTickTime) / 30);
      highlightWidth = Main.min(
        highlightWidth + t,
        lineWidths[lineIndex]);
      // Leaving lastTickTime alone while t is 0 lets sub-30 ms remainders build up instead of
      // being dropped each tick.
      if (t > 0) lastTickTime = timestamp;
    }

    // Update hasMore
    hasMore = hasMore();

    // hasMore is true only once the last visible line is fully highlighted.
    if (hasMore) {
      Main.reloadLevel();
    }
    Main.markDirty(hasMore);
  }
}
