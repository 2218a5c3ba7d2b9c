package core.util;

/**
 * Counts milliseconds from start(duration); expired once the duration has passed, until stopped
 * or started again.
 */
public class Timer {
    private long startTime;
    private int duration;
    private boolean running;

    public Timer() {
    }

    public Timer(int duration) {
        start(duration);
    }

    public void start(int duration) {
        this.duration = duration;
        this.startTime = System.currentTimeMillis();
        this.running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isStopped() {
        return !running;
    }

    public boolean isExpired() {
        return running && elapsed() >= duration;
    }

    public boolean hasDuration(int duration) {
        return running && !isExpired() && this.duration == duration;
    }

    public int elapsed() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    public int getRemaining() {
        return Math.max(0, duration - elapsed());
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Starts the next cycle once this one has expired, so a repeating effect loops.
     */
    public void tick() {
        if (isExpired()) {
            start(duration);
        }
    }
}
