/*
 * Holds the source, file name and MIME type that a deferred save needs, fixed at construction. The
 * constructor checks nothing, so any of them may be null.
 */
package app.webview;

/** A download or blob save that waits for the storage permission. */
public final class DownloadRequest {
    public final String source;
    public final String name;
    public final String mimeType;

    public DownloadRequest(String source, String name, String mimeType) {
        this.source = source;
        this.name = name;
        this.mimeType = mimeType;
    }
}
