/*
 * Checks Timer against real sleeps of 60 ms over a 40 ms duration: a running timer expires, tick
 * restarts the count, and a stopped one does not report expiry.
 */
package core.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimerTest {
    @Test
    public void expiresAfterItsDurationUntilStoppedAndTickRestartsIt() throws Exception {
        Timer timer = new Timer(40);
        assertTrue(timer.isRunning());
        assertFalse(timer.isExpired());
        assertTrue(timer.hasDuration(40));
        Thread.sleep(60);
        assertTrue(timer.isExpired());
        assertFalse(timer.hasDuration(40));
        timer.tick();
        assertFalse(timer.isExpired());
        timer.stop();
        Thread.sleep(60);
        assertFalse(timer.isExpired());
        assertTrue(timer.isStopped());
    }
}
