/*
 * A download that the WebView asked for, as DownloadStartListener hands it to the activity.
 */
package unnamed;

public final class DownloadRequest
{
    public final String url;
    public final String userAgent;
    public final String contentDisposition;
    public final String mimeType;

    public DownloadRequest(String url, String userAgent, String contentDisposition, String mimeType)
    {
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
    }
}
