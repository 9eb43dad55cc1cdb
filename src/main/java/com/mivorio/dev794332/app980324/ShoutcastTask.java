/*
 * Downloads Shoutcast status for the first URL given and hands the listener either the parsed info
 * or the failure's message and code. The error field carries the failure from doInBackground over
 * to onPostExecute.
 */
package com.mivorio.dev794332.app980324;

/** Looks up a live stream's status on its Shoutcast server. */
public class ShoutcastTask extends InfoLoadTask<String, ShoutcastInfo> {

    private final ShoutcastInfoDownloader.DownloadListener listener;
    /**
     * Set only when the download throws, and read by onPostExecute when the result is null.
     */
    private ShoutcastInfoDownloader.DownloadException error;

    public ShoutcastTask(ShoutcastInfoDownloader.DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        try {
            // Only urls[0] is used; any further URLs are ignored.
            return ShoutcastInfoDownloader.download(urls[0]);
        } catch (ShoutcastInfoDownloader.DownloadException e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onInfoDownloaded(info);
        } else {
            listener.onDownloadError(error.getMessage(), error.code);
        }
    }
}
