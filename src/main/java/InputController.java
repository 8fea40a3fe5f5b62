/**
 * Scrolls text by the direction mask once Main.adjustedTime gives a non-negative time: 1 scrolls
 * back, 4 forward by a page or a line; topLine never drops below zero, forward moves need
 * isRunning(), and any change relays out and redraws.
 */
public final class InputController extends TextScroller {
  public InputController() {
    breakOnMarker = false;
  }

  public final void tick() {
    long pressTime = Main.adjustedTime(lastTickTime, 800);
    if (pressTime < 0) return;
    int direction = Main.getDirectionMask();
    int oldOffset = topLine;
    if (direction == 1) {
      if (breakOnMarker) scrollBack(); else topLine--;
    } else if (direction == 4) {
      topLine += breakOnMarker ? visibleLines : 1;
    }
    if (topLine < 0) {
      topLine = 0;
    } else if (topLine > oldOffset && !isRunning()) {
      topLine = oldOffset;
    }
    if (topLine != oldOffset) {
      layoutLines();
      Main.markDirty(true);
      lastTickTime = pressTime;
    }
  }
}
