import java.util.Random;

public final class Stopwatch {
  public int elapsed;
  // 0 = reset, 1 = running, 2 = paused
  private int state = 0;
  private Stopwatch parent;
  private long startTime;
  private long pauseStart;
  private long pausedTotal;

  public static Random random = new Random();
  public Stopwatch(Stopwatch parent) {
    this.parent = parent;
  }
  public static final int nextRandomInt() {
    return random.nextInt();
  }
  public final void start() {
    // Update startTime if reset
    long now = currentTime();
    switch (state) {
      case 0:
        startTime = now;
        break;
      case 2:
        // Resuming adds the length of the pause to pausedTotal, so paused time is left out of
        // elapsed.
        pausedTotal += now - pauseStart;
        break;
    }
    this.state = 1;
    updateElapsed();
  }
  public final void pause() {
    // Only a running watch pauses: a reset one stays reset, and a paused one keeps its pause start.
    if (state != 1) return;
    updateElapsed();
    this.pauseStart = currentTime();
    this.state = 2;
  }
  public final void reset() {
    startTime = pauseStart = pausedTotal = elapsed = 0;
    state = 0;
  }
  public final void updateElapsed() {
    if (state == 1) {
      // elapsed changes only while running, so a paused watch keeps its last reading.
      elapsed = (int) (currentTime() - startTime - pausedTotal);
    }
  }
  private long currentTime() {
    // With a parent, time follows the parent's elapsed count, so pausing the parent also stops
    // this watch.
    return parent == null ? System.currentTimeMillis() : parent.elapsed;
  }
}
