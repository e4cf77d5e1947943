/*
 * A download that the WebView asked for, as DownloadStartListener hands it to the activity.
 */
package unnamed;

public final class DownloadRequest
{
    public final Object url;
    public final Object userAgent;
    public final Object contentDisposition;
    public final Object mimeType;

    public DownloadRequest(Object url, Object userAgent, Object contentDisposition, Object mimeType)
    {
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
    }
}
