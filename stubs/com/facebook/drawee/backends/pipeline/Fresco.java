package com.facebook.drawee.backends.pipeline;

/*
 * Stand-in for Fresco, whose image pipeline can't run here (it needs native libraries built for
 * Android): its entry point, holding the one image pipeline.
 */

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipeline;

public final class Fresco {

    private static ImagePipeline imagePipeline;

    public static synchronized void initialize(Context context) {
        imagePipeline = new ImagePipeline(context.getApplicationContext());
    }

    public static synchronized ImagePipeline getImagePipeline() {
        if (imagePipeline == null) throw new NullPointerException("Fresco.initialize() was not called");
        return imagePipeline;
    }
}
