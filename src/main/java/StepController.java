public final class StepController extends TextScroller {
  public StepController() {
    revealByChar = true;
  }

  public final boolean hasMore() {
    return revealLine == topLine + visibleLines - 1 &
      revealedChars >= lineLengths[revealLine];
  }

  public final void tick() {
    // Key 4 advances the page only while running or before the page is fully shown.
    if ((isRunning() || !hasMore()) && Main.getDirectionMask() == 4) {
      Main.refreshQueue();
      pageDown();
    } else if (!hasMore()) {
      advanceReveal();
    }
  }

  private void advanceReveal() {
    boolean revealed = revealedChars >= lineLengths[revealLine];
    if (revealed) {
      revealedChars = 0;
      // Advance highlight
      int font = Main.chooseLineFont(-1, text, revealLineStart, headingFont, bodyFont);
      highlightY += Main.getFontDescent(font);
      // Advance lineindex
      revealLineStart += lineLengths[revealLine];
      revealLine++;
    } else {
      long now = Main.clockTime();
      // Elapsed milliseconds become revealed characters at one per 30 ms, so 95 ms since the last
      // tick reveals 3 characters.
      int chars = (int) ((now - lastTickTime) / 30);
      revealedChars = Main.min(
        revealedChars + chars,
        lineLengths[revealLine]);
      // Leaving lastTickTime alone while chars is 0 lets sub-30 ms remainders build up instead of
      // being dropped each tick.
      if (chars > 0) lastTickTime = now;
    }

    // From here revealed tells whether the whole page is shown
    revealed = hasMore();

    // hasMore() is true only once the last visible line is fully highlighted.
    if (revealed) {
      Main.refreshQueue();
    }
    Main.markDirty(revealed);
  }
}
