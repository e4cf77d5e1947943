/*
 * Listens for clicks and only asks the activity to start the engine and load the page; the clicked
 * view is ignored.
 */
package unnamed;

import android.view.View;

import com.galbevex.fnb.tablet.MainActivity;

public final class MainClickListener implements View.OnClickListener
{
    public final MainActivity activity;

    public MainClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View button)
    {
        activity.startEngineAndLoad();
    }
}
