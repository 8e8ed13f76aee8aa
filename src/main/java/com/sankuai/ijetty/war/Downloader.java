/*
 * Downloads a webapp from a url into the Jetty tmp directory and installs it. startDownload works
 * on its own thread: it derives the file name from the url, prepares the file and calls
 * doDownload. doDownload starts an HttpClient limited to one connection per address and sends a
 * ContentExchange from a further thread. The exchange streams response bytes into the file and,
 * when the response completes with status 200, installs the file and calls onFinish; every failure
 * path calls onError. The callbacks therefore run on background threads, never on the caller's.
 */
package com.sankuai.ijetty.war;

import com.sankuai.ijetty.IJettyApplication;
import com.sankuai.ijetty.util.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.jetty.client.ContentExchange;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.io.Buffer;

/**
 * Higher-level interface for downloading webapps.
 */
public class Downloader {

    public static void startDownload(final String url, final InstalledCallbacks installedCallbacks) {
        Thread downloadThread = new Thread() {

            public void run() {

                File tmpFolder = new File(IJettyApplication.JETTY_DIR + "/" + DeployManager.TMP_DIR);

                if (!tmpFolder.exists())
                    tmpFolder.mkdirs();

                String filename = getWarFileName(url);

                File file = new File(tmpFolder, filename);
                try {
                    if (!file.createNewFile()) {
                        // File already exists.
                        Installer.clean(file);
                        doDownload(url, file, installedCallbacks);
                    } else {
                        doDownload(url, file, installedCallbacks);
                    }
                } catch (Exception e) {
                    L.e("Error creating file " + filename, e);
                    installedCallbacks.onError();
                }
            }
        };
        downloadThread.start();
    }

    private static void doDownload(final String url, final File warFile, final InstalledCallbacks installedCallbacks) {

        // Each download builds, starts and later stops its own client; if the client cannot start,
        // onError is reported and nothing is sent.
        final HttpClient client;
        try {
            client = new HttpClient();
            client.setConnectorType(HttpClient.CONNECTOR_SOCKET);
            client.setMaxConnectionsPerAddress(1);
            client.setUseDirectBuffers(false);
            if (!client.isRunning()) {
                client.start();
            }
        } catch (Exception e) {
            L.e("Error starting client", e);
            installedCallbacks.onError();
            return;
        }

        final ContentExchange exchange = new ContentExchange() {

            // The stream is opened lazily by the first content chunk, so a response with no body
            // never opens the file and leaves it as it was before the download.
            private OutputStream _out;

            protected void onResponseComplete() throws IOException {
                closeOutputStream();

                final int status = getResponseStatus();
                // Only status 200 counts as success; a redirect or any other status leaves the
                // file uninstalled.
                if (status == 200) {
                    Installer.install(warFile);
                    installedCallbacks.onFinish();
                } else {
                    L.e("Bad status: " + status);
                    installedCallbacks.onError();
                }
            }

            protected void onConnectionFailed(Throwable ex) {
                closeOutputStream();
                L.e("Connection fail", ex);
                installedCallbacks.onError();
                super.onConnectionFailed(ex);
            }

            protected void onException(Throwable ex) {
                closeOutputStream();
                installedCallbacks.onError();
                L.e("Error on download", ex);
                super.onException(ex);
            }

            protected void onExpire() {
                closeOutputStream();
                installedCallbacks.onError();
                L.e("Expired: " + url);
                super.onExpire();
            }

            // Synchronized so that content chunks are written to the stream one at a time.
            protected synchronized void onResponseContent(Buffer content) throws IOException {

                try {
                    content.writeTo(getOutputStream());
                } catch (Exception e) {
                    L.e("Error reading content", e);
                    // The exchange then fails through onException, so the partial file is not installed.
                    throw e;
                }
            }

            private OutputStream getOutputStream() throws IOException {
                if (_out == null) {
                    _out = new FileOutputStream(warFile);
                }
                return _out;
            }

            private void closeOutputStream() {
                try {
                    if (_out != null) {
                        _out.close();
                    }
                } catch (IOException e) {
                    L.e("Error closing stream", e);
                }
            }
        };

        exchange.setURL(url);

        try {
            L.i("Downloading " + url);
            // Sending, waiting and stopping run on a separate thread, so doDownload returns at
            // once. An IOException there reports onError, while other failures, including those
            // from stop, are only logged.
            Thread sendThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        client.send(exchange);
                        // The client serves this one download, so it stops once the exchange is done.
                        exchange.waitForDone();
                        client.stop();
                    } catch (IOException ex) {
                        installedCallbacks.onError();
                    } catch (Exception ex) {
                        L.e("Error stopping client", ex);
                    }
                }
            });
            sendThread.start();
        } catch (Exception e) {
            installedCallbacks.onError();
            L.e("Download failed for " + url);
        }
    }

    /**
     * Given a url, return the filename to use to store it locally.
     * Takes the last part of the path as the name, without the query and a trailing slash.
     */
    public static String getWarFileName(String url) {
        if (url == null) return null;
        try {
            String path = url.split("[?#]")[0].replaceAll("/+$", "");
            int i = path.lastIndexOf('/');
            if (i >= 0)
                return path.substring(i + 1);
            else
                return path;
        } catch (Exception e) {
            L.e("Bad url " + url);
        }
        return null;
    }

    /**
     * Receives the outcome of startDownload; both methods are called from background threads.
     */
    public interface InstalledCallbacks {
        void onFinish();

        void onError();
    }
}
