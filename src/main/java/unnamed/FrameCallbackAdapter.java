/*
 * Lets a Runnable be posted as a Choreographer frame callback; the frame time is ignored.
 */
package unnamed;

import android.view.Choreographer;

/** Choreographer frame callback that simply runs the wrapped Runnable. */
public final class FrameCallbackAdapter implements Choreographer.FrameCallback {
    public final Runnable callback;
    public FrameCallbackAdapter(Runnable cb) { this.callback = cb; }
    @Override public final void doFrame(long frameTimeNanos) {
        callback.run();
    }
}
