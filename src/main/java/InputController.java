public final class InputController extends TextScroller {
  public InputController() {
    breakOnMarker = false;
  }

  public final void tick() {
    // A negative value means 800 ms have not passed since the last accepted scroll.
    long pressTime = Main.adjustedTime(lastTickTime, 800);
    if (pressTime < 0) return;
    int direction = Main.getDirectionMask();
    int oldOffset = scrollOffset;
    if (direction == 1) {
      if (breakOnMarker) scrollBack(); else scrollOffset--;
    } else if (direction == 4) {
      scrollOffset += breakOnMarker ? visibleLines : 1;
    }
    if (scrollOffset < 0) {
      scrollOffset = 0;
    } else if (scrollOffset > oldOffset && !isRunning()) {
      scrollOffset = oldOffset;
    }
    if (scrollOffset != oldOffset) {
      layoutLines();
      Main.markDirty(true);
      // The delay restarts only after a scroll that actually moved.
      lastTickTime = pressTime;
    }
  }
}
