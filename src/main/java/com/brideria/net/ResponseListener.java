package com.brideria.net;

import org.apache.http.HttpResponse;

/**
 * Callbacks of a {@link DownloadTask}: the response, then each chunk of its body, then the end of
 * the load; an error instead of the body where the request fails.
 */
public interface ResponseListener {

    void onReceiveResponse(HttpResponse response);

    /**
     * The buffer is reused for the next chunk: copy the first {@code size} bytes before returning.
     */
    void onReceiveData(byte[] bytes, int size);

    void onFinishLoading();

    void onFailWithError(Throwable throwable);
}
