package so.plotline.insights.Tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * When run, posts its runnable to the main thread after the given delay in seconds.
 */
public class DelayedTask implements Runnable {

    private final Runnable runnable;
    private final int seconds;

    public DelayedTask(Runnable runnable, int seconds) {
        this.runnable = runnable;
        this.seconds = seconds;
    }

    @Override
    public void run() {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, seconds * 1000L);
    }
}
