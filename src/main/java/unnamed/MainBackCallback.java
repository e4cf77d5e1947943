/*
 * Forwards the platform's back-invoked callback to the activity's handleBack method and keeps no
 * state of its own.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

import com.galbevex.fnb.tablet.MainActivity;

public final class MainBackCallback implements OnBackInvokedCallback
{
    public final MainActivity activity;

    public MainBackCallback(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked()
    {
        activity.handleBack();
    }
}
