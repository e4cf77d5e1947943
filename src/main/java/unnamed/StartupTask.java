/*
 * Chains three steps through the kind field. Kind 0 posts kind 1 on the main looper after 5000 to
 * 5999 ms. Kind 1 starts a one-thread executor and runs kind 2 on it. Kind 2 calls
 * CasStrategy.installProfile with a DirectExecutor. Each step builds the next StartupTask with
 * the same context, so only the first task comes from the initializer constructor.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstallerInitializer;

import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Startup work for profile installation: a delayed post on the main looper, a hop to a
 * background executor, then the profile write.
 */
public final class StartupTask implements Runnable {
    public final int kind;
    public final Context context;

    /**
     * The initializer is not stored; this constructor always starts the chain at kind 0.
     */
    public StartupTask(ProfileInstallerInitializer initializer, Context context) {
        this.kind = 0;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Handler handler;
                // On API 28 and later the handler comes from HandlerApi28.createAsync; older
                // levels use a plain Handler on the main looper.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    handler = HandlerApi28.createAsync(Looper.getMainLooper());
                } else {
                    handler = new Handler(Looper.getMainLooper());
                }
                // nextInt(1000) gives a random delay of 0 to 999 ms, added to the 5000 ms base.
                int jitter = new Random().nextInt(1000);
                handler.postDelayed(new StartupTask(context, 1), jitter + 5000);
                return;
            }
            case 1: {
                LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
                // Core size 0, maximum 1 and a keep-alive of 0 give at most one worker, which ends
                // once the queue is empty, so the pool does not outlive the single install task.
                ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, queue);
                executor.execute(new StartupTask(context, 2));
                return;
            }
            default: {
                CasStrategy.installProfile(context, new DirectExecutor(), CasStrategy.INSTALL_DIAGNOSTICS, false);
                return;
            }
        }
    }

    public StartupTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }
}
