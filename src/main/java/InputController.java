public final class InputController extends TextScroller {
  public InputController() {
    breakOnMarker = false;
  }

  public final void tick() {
    // A negative value means 800 ms have not passed since the last accepted scroll.
    long now = Main.adjustedTime(lastTickTime, 800);
    if (now < 0) return;
    int key = Main.getDirectionMask();
    int lastOffset = scrollOffset;
    if (key == 1) {
      if (breakOnMarker) scrollBack(); else scrollOffset--;
    } else if (key == 4) {
      scrollOffset += breakOnMarker ? visibleLines : 1;
    }
    if (scrollOffset < 0) {
      scrollOffset = 0;
    } else if (scrollOffset > lastOffset && !isRunning()) {
      scrollOffset = lastOffset;
    }
    if (scrollOffset != lastOffset) {
      layoutLines();
      Main.markDirty(true);
      // The delay restarts only after a scroll that actually moved.
      lastTickTime = now;
    }
  }
}
