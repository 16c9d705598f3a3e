/*
 * Runs one HTTP GET on a background thread and streams the result to a ResponseListener.
 * doInBackground hands the URLs to fetch, which builds a client with the set connection timeout,
 * sends a no-cache header and an optional User-Agent, reports the response, then passes the body
 * in 4096-byte chunks. Caught errors go to onFailWithError. Once fetch returns, onPostExecute
 * calls onFinishLoading on the UI thread. Call setTimeout and setUserAgent before execute.
 */
package com.brideria.net;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class DownloadTask extends AsyncTask<URL, Void, Void> {
    private ResponseListener listener = null;
    /**
     * Connection timeout in milliseconds, 30 seconds unless setTimeout is called before execute;
     * it bounds only connecting, not waiting for data.
     */
    private int timeoutMillis = 30000;
    private String userAgent;

    public DownloadTask(ResponseListener listener) {
        this.listener = listener;
    }

    public void setTimeout(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    protected Void fetch(URL... urls) {
        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, this.timeoutMillis);
        HttpClient client = new DefaultHttpClient(httpParameters);
        try {
            // Only the first URL is fetched; any extra URLs are ignored.
            HttpGet request = new HttpGet(urls[0].toURI());
            request.addHeader("Cache-Control", "no-cache");
            if (this.userAgent != null) {
                request.addHeader("User-Agent", this.userAgent);
            }
            HttpResponse response = client.execute(request);
            // The listener sees the response, with its status and headers, before any body bytes.
            this.listener.onReceiveResponse(response);
            InputStream is = response.getEntity().getContent();
            byte[] buffer = new byte[4096];
            while (true) {
                int read = is.read(buffer);
                if (read != -1) {
                    // The same buffer is refilled by the next read, so the listener must use or
                    // copy the first size bytes before returning.
                    this.listener.onReceiveData(buffer, read);
                } else {
                    // End of stream; the finally block still shuts the client down before the
                    // method returns.
                    return null;
                }
            }
        } catch (URISyntaxException e) {
            this.listener.onFailWithError(e);
        } catch (ClientProtocolException e2) {
            this.listener.onFailWithError(e2);
        } catch (IOException e3) {
            this.listener.onFailWithError(e3);
        } finally {
            // Shuts the connection down, and with it the response stream.
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    protected void finishLoading(Void unused) {
        this.listener.onFinishLoading();
    }

    @Override
    protected Void doInBackground(URL... urls) {
        return fetch(urls);
    }

    @Override
    protected void onPostExecute(Void unused) {
        finishLoading(unused);
    }
}
