/*
 * The download executor: one daemon thread, galbevex-download, so downloads run one at a time.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class DownloadClient
{
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new EngineThreadFactory(EngineThreadFactory.DOWNLOAD));
}
