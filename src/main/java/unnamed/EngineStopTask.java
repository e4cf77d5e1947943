/*
 * Sends a stop or a main-gone report to the Python engine, chosen by a code. Both calls run only
 * after Python has started, and a failure is only logged.
 */
package unnamed;

import android.util.Log;

import com.chaquo.python.Python;

public final class EngineStopTask implements Runnable
{
    public static final int STOP = 0;
    public static final int REPORT_MAIN_GONE = 1;

    public final int mode;

    public EngineStopTask(int mode)
    {
        this.mode = mode;
    }

    @Override public final void run()
    {
        switch(mode)
        {
        case STOP:
            // Nothing to stop when Python never started; getInstance() would throw then.
            if(Python.isStarted()) try { Python.getInstance().getModule("engine_boot").callAttr("stop"); }
                                   catch(RuntimeException e) { Log.w("GalbevexEngine", "the engine did not stop cleanly", e); }
            break;
        default:  // REPORT_MAIN_GONE
            // As with a stop, this call is skipped when Python never started, and a failure here
            // is only logged.
            if(Python.isStarted())  try { Python.getInstance().getModule("engine_boot").callAttr("lan_report_main_gone"); }  catch(RuntimeException e) { Log.w("GalbevexEngine", "main-gone report failed", e); }
    }
    }
}
