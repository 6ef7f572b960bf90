/*
 * Checks ReloadSynchronizer's timing: reload returns true at most once within a second, and
 * waitForReload blocks until a reload or until its timeout in seconds passes, returning true or
 * false accordingly.
 */
package com.lorroza.developer.autoreload;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ReloadSynchronizerTest {

    @Test
    public void reloadsAreThrottledToOnePerSecond() throws Exception {
        ReloadSynchronizer synchronizer = new ReloadSynchronizer();
        assertTrue(synchronizer.reload());
        assertFalse(synchronizer.reload());
        Thread.sleep(1100);
        assertTrue(synchronizer.reload());
    }

    @Test
    public void waitersAreWokenByReloadOrTimeOut() throws Exception {
        ReloadSynchronizer synchronizer = new ReloadSynchronizer();
        FutureTask<Boolean> waiter = new FutureTask<>(() -> synchronizer.waitForReload(5));
        Thread thread = new Thread(waiter);
        long start = System.currentTimeMillis();
        thread.start();
        // Spins until the waiter is parked in its timed wait, so the reload below cannot happen
        // before the wait begins and be missed.
        while (thread.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(5);
        }
        assertTrue(synchronizer.reload());
        assertTrue(waiter.get(3, TimeUnit.SECONDS));
        assertTrue(System.currentTimeMillis() - start < 3000);

        start = System.currentTimeMillis();
        assertFalse(synchronizer.waitForReload(1));
        long waited = System.currentTimeMillis() - start;
        // A 1-second timeout with no reload; the 900 to 2500 ms bounds leave room for timer slack
        // and a slow machine.
        assertTrue("waited " + waited + " ms", waited >= 900 && waited < 2500);
    }
}
