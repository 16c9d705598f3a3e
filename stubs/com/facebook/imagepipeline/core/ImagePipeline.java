package com.facebook.imagepipeline.core;

/*
 * Stand-in for Fresco, whose image pipeline can't run here (it needs native libraries built for
 * Android): the pipeline. It fetches an image's URI on a background thread
 * (http and https over the network, other schemes through the ContentResolver), decodes it with
 * BitmapFactory, scales it down to the request's resize options, and hands it to the data source.
 */

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImagePipeline {

    private final Context context;
    private final ExecutorService fetchExecutor = Executors.newFixedThreadPool(2);

    public ImagePipeline(Context context) {
        this.context = context;
    }

    /**
     * Every call fetches and decodes again, and callerContext is ignored. Fresco's pipeline keeps
     * memory and disk caches; this stub keeps none.
     */
    public DataSource<CloseableReference<CloseableImage>> fetchDecodedImage(final ImageRequest request, Object callerContext) {
        final FetchDataSource dataSource = new FetchDataSource();
        fetchExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    dataSource.finish(decode(request), null);
                } catch (Throwable e) {
                    dataSource.finish(null, e);
                }
            }
        });
        return dataSource;
    }

    private Bitmap decode(ImageRequest request) throws IOException {
        final Uri uri = request.getSourceUri();
        final String scheme = uri.getScheme();
        final InputStream in;
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            final HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() / 100 != 2)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            in = connection.getInputStream();
        } else {
            in = context.getContentResolver().openInputStream(uri);
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (bitmap == null) throw new IOException("Not an image: " + uri);
        final ResizeOptions resize = request.getResizeOptions();
        if (resize != null && (bitmap.getWidth() > resize.width || bitmap.getHeight() > resize.height)) {
            final float scale = Math.min((float) resize.width / bitmap.getWidth(), (float) resize.height / bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return bitmap;
    }

    private static final class FetchDataSource implements DataSource<CloseableReference<CloseableImage>> {

        private CloseableReference<CloseableImage> result;
        private Throwable failure;
        private boolean finished, closed;
        private DataSubscriber<CloseableReference<CloseableImage>> subscriber;
        private Executor executor;

        synchronized void finish(Bitmap bitmap, Throwable failure) {
            if (closed) return;
            if (bitmap != null) result = CloseableReference.of(new CloseableImage(bitmap));
            this.failure = failure;
            finished = true;
            notifySubscriber();
        }

        @Override
        public synchronized void subscribe(DataSubscriber<CloseableReference<CloseableImage>> subscriber, Executor executor) {
            this.subscriber = subscriber;
            this.executor = executor;
            if (finished) notifySubscriber();
        }

        private void notifySubscriber() {
            final DataSubscriber<CloseableReference<CloseableImage>> target = subscriber;
            if (target == null) return;
            subscriber = null;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (hasFailed()) target.onFailure(FetchDataSource.this);
                    else target.onNewResult(FetchDataSource.this);
                }
            });
        }

        @Override
        public synchronized boolean isFinished() {
            return finished;
        }

        @Override
        public synchronized boolean hasFailed() {
            return failure != null;
        }

        @Override
        public synchronized Throwable getFailureCause() {
            return failure;
        }

        @Override
        public synchronized CloseableReference<CloseableImage> getResult() {
            return result != null && !closed ? result.clone() : null;
        }

        @Override
        public synchronized boolean close() {
            if (closed) return false;
            closed = true;
            subscriber = null;
            if (result != null) result.close();
            return true;
        }
    }
}
