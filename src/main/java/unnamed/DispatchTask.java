/*
 * Defers one of two actions to whatever thread runs it. Kinds 0 and 1 both call
 * DownloadUtil.runIfCurrent with a MainActivity, an int and a MainActivityTask. Any other kind,
 * such as the 2 from AssetLoader.postResult, sends arg and payload to the loader's
 * EventSink.onEvent. The casts in run throw ClassCastException if target or payload does not match
 * the kind.
 */
package unnamed;

import com.galbevex.fnb.tablet.MainActivity;

/** Deferred call whose target and action are picked by {@code kind}. */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int arg;
    public final Object payload;
    public DispatchTask(Object target, int arg, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.payload = payload;
    }
    @Override public final void run() {
        switch (this.kind) {
            case 0: {
                DownloadUtil.runIfCurrent((MainActivity)this.target, this.arg, (MainActivityTask)this.payload);
                break;
            }
            case 1: {
                DownloadUtil.runIfCurrent((MainActivity)this.target, this.arg, (MainActivityTask)this.payload);
                break;
            }
            default: {
                AssetLoader loader = (AssetLoader)this.target;
                loader.callback.onEvent(this.arg, this.payload);
            }
        }
    }
}
