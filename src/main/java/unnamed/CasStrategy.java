/*
 * Base of the compare-and-set strategies on QueueState and Waiter, and holder of shared constants:
 * SortedArrayMap's empty arrays, the ART profile format version of each API range, and the
 * profile install handed on to androidx ProfileInstaller.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import androidx.profileinstaller.ProfileInstaller;

import java.util.concurrent.Executor;

public abstract class CasStrategy
{
    public static final int[] EMPTY_HASHES = new int[0];
    public static final Object[] EMPTY_KEY_VALUES = new Object[0];

    /** ART profile format versions: "005" on API 26, "009" on 27, "010" on 28 to 30, "015" on 31 to 33. */
    public static final byte[] PROFILE_API26 = {'0', '0', '5', 0};
    public static final byte[] PROFILE_API27 = {'0', '0', '9', 0};
    public static final byte[] PROFILE_API28_30 = {'0', '1', '0', 0};
    public static final byte[] PROFILE_API31_33 = {'0', '1', '5', 0};

    /** Diagnostics of a profile install: each code is written to the log. */
    public static final ProfileInstaller.DiagnosticsCallback INSTALL_DIAGNOSTICS = new ProfileInstaller.DiagnosticsCallback()
    {
        @Override public void onDiagnosticReceived(int code, Object data)  {  Log.d("ProfileInstaller", "diagnostic " + code);  }
        @Override public void onResultReceived(int code, Object data)  {  Log.d("ProfileInstaller", "result " + code);  }
    };

    /**
     * Writes the app's baseline profile through ProfileInstaller. Its public call never forces a
     * write over one already made for this install, so only false is taken for force.
     */
    public static void installProfile(Context context, Executor executor,
                                      ProfileInstaller.DiagnosticsCallback diagnostics, boolean force)
    {
        ProfileInstaller.writeProfile(context, executor, diagnostics);
    }

    public abstract boolean compareAndSetState(QueueState queueState, NodeState expected);

    public abstract boolean compareAndSetValue(QueueState queueState, Object expected, Object value);

    public abstract boolean compareAndSetHead(QueueState queueState, Waiter expected, Waiter waiter);

    public abstract void lazySetNext(Waiter waiter, Waiter next);

    public abstract void lazySetThread(Waiter waiter, Thread thread);
}
