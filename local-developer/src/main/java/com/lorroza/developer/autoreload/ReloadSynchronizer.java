/*
 * Counts reload signals and lets threads block until the next one, accepting at most one signal
 * per throttle window of about a second.
 */
package com.lorroza.developer.autoreload;

import javax.inject.Singleton;

@Singleton
public class ReloadSynchronizer {

  private static long WAIT_INTERVAL_MS = 1000;
  private static long THROTTLE_MS = 1000;

  private long reloadCount = 0;
  private long lastReload = 0;

  /**
   * Returns true only if reloadCount changed after entry. For example, seconds=5 waits up to about
   * 5 s, in 1 s slices, and returns false on timeout or interrupt.
   */
  public synchronized boolean waitForReload(long seconds) {
    long lastCount = reloadCount;
    long timeout = System.currentTimeMillis() + 1000 * seconds;
    try {
      while (lastCount == reloadCount && System.currentTimeMillis() < timeout) {
        wait(WAIT_INTERVAL_MS);
      }
    } catch (InterruptedException e) {
      return false;
    }

    return lastCount < reloadCount;
  }

  public synchronized boolean reload() {
    // lastReload starts at 0, so the first call always succeeds.
    if (System.currentTimeMillis() > lastReload + THROTTLE_MS) {
      reloadCount++;
      notifyAll();
      lastReload = System.currentTimeMillis();
      return true;
    } else {
      return false;
    }
  }
}
