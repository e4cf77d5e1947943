/*
 * Holds the settings for loading an asset: the executor, the event sink, the asset name and a
 * file. It chooses a profile byte array for the running API level. Events reach the sink through
 * postResult, which wraps them in a DispatchTask of kind 2 on the given executor, so onEvent runs
 * on that executor. openAssetStream can call onReady on the calling thread instead.
 */
package unnamed;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class AssetLoader {
    public boolean skipped;
    public final Executor executor;
    public final EventSink callback;
    public final String name;
    public final File file;
    public final byte[] sdkProfile;
    public byte[] profileBytes;
    public ProfileRecord[] profileEntries;

    public AssetLoader(AssetManager assetManager, Executor executor, EventSink callback, String name, File file) {
        this.skipped = false;
        this.executor = executor;
        this.callback = callback;
        this.name = name;
        this.file = file;
        // API levels 26 through 33 each map to one of four profile constants; every other level,
        // and anything above 33, gets null.
        this.sdkProfile = Build.VERSION.SDK_INT <= 33 ? switch (Build.VERSION.SDK_INT) {
            case 26:
                yield CasStrategy.PROFILE_API26;
            case 27:
                yield CasStrategy.PROFILE_API27;
            case 28, 29, 30:
                yield CasStrategy.PROFILE_API28_30;
            case 31, 32, 33:
                yield CasStrategy.PROFILE_API31_33;
            default:
                yield null;
        } : null;
    }

    /**
     * Returns null instead of throwing when the asset cannot be opened as a file descriptor. When
     * the error message mentions "compressed", the callback's onReady is called before the null is
     * returned.
     */
    public final FileInputStream openAssetStream(AssetManager assetManager, String assetName) throws IOException {
        try {
            return assetManager.openFd(assetName).createInputStream();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            if (message != null && message.contains("compressed")) {
                callback.onReady();
                return null;
            }
            return null;
        }
    }

    public final void postResult(int eventType, Serializable data) {
        executor.execute(new DispatchTask(this, eventType, data, 2));
    }
}
