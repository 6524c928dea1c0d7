/*
 * Feeds camera frames to a FrameProcessor. start opens an ImageFileCamera and launches a worker
 * thread that, while running is set, wraps each frame in a ByteBuffer and hands it with fixed NV21
 * metadata and the overlay to the current processor, then sleeps. stop ends the worker, and
 * release also drops the processor.
 */
package com.lorverex.billsapp.barcode;

import android.content.Context;
import android.graphics.ImageFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

import stubs.devices.ImageFileCamera;
import vision.FrameProcessor;

/** Camera source for barcode scanning: hands each camera frame to the processor on a worker thread. */
public class BarcodeCameraSource {
    /**
     * Pause after each frame, so at most ten frames per second reach the processor, and fewer when
     * processing is slow.
     */
    private static final long FRAME_INTERVAL_MS = 100;

    private final Context context;
    private final GraphicOverlay overlay;
    /**
     * Read once per loop pass, so setProcessor can swap or clear it while the worker runs; while
     * it is null, frames are skipped and the loop keeps going.
     */
    private volatile FrameProcessor processor;
    private volatile boolean running;
    private Thread worker;

    public BarcodeCameraSource(Context context, GraphicOverlay overlay) {
        this.context = context;
        this.overlay = overlay;
    }

    public void setProcessor(FrameProcessor processor) {
        this.processor = processor;
    }

    public synchronized void start() throws IOException {
        // A second start while running returns without opening another camera.
        if (running) {
            return;
        }
        final ImageFileCamera camera = ImageFileCamera.open();
        final FrameMetadata metadata = new FrameMetadata.Builder().setWidth(camera.getWidth())
                .setHeight(camera.getHeight()).setRotation(0).setFormat(ImageFormat.NV21).build();
        running = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    FrameProcessor current = processor;
                    if (current != null) {
                        current.process(ByteBuffer.wrap(camera.takeFrame()), metadata, overlay);
                    }
                    try {
                        Thread.sleep(FRAME_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "barcode-camera");
        worker.start();
    }

    public synchronized void stop() {
        running = false;
        if (worker != null) {
            // The interrupt breaks the sleep, so the worker ends at once rather than after up to
            // 100 ms.
            worker.interrupt();
            worker = null;
        }
    }

    public void release() {
        stop();
        processor = null;
    }
}
