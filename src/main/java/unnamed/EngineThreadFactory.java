/*
 * Creates threads with a fixed name chosen by kind, and every thread is a daemon.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

// Named daemon threads for the engine control, LAN watch and download executors.
public final class EngineThreadFactory implements ThreadFactory
{
    public static final int CONTROL = 0;
    public static final int LAN_WATCH = 1;
    public static final int DOWNLOAD = 2;

    public final int kind;

    public EngineThreadFactory(int kind)
    {
        this.kind = kind;
    }

    @Override public final Thread newThread(Runnable r)
    {
        switch(kind)
        {
        case CONTROL:
            {  Thread t = new Thread(r, "galbevex-engine-control");
                // Daemon threads do not keep the JVM alive on their own.
                t.setDaemon(true);  return t;  }
        case LAN_WATCH:
            {  Thread t = new Thread(r, "galbevex-lan-watch");
                t.setDaemon(true);  return t;  }
        // Any unknown kind falls through to the download thread name.
        case DOWNLOAD:
        default:
            {  Thread t = new Thread(r, "galbevex-download");
                t.setDaemon(true);  return t;  }
        }
    }
}
