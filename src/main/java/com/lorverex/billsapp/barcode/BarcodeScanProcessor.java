/*
 * Decodes one barcode per camera frame with a zxing MultiFormatReader and posts each decoded text,
 * wrapped in a Barcode2, to the listener on the main thread. process is called on the camera
 * worker thread, so only the posted callback touches the UI.
 */
package com.lorverex.billsapp.barcode;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;

import vision.Barcode2;
import vision.FrameProcessor;

/** Decodes barcodes in camera frames with zxing and reports each one on the main thread. */
public class BarcodeScanProcessor implements FrameProcessor {
    public interface BarcodeResultListener {
        void onBarcodeDetected(Barcode2 barcode);
    }

    private final BarcodeResultListener listener;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BarcodeScanProcessor(BarcodeResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void process(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
        // Copies the bytes left in the buffer, which moves its position to the end.
        byte[] frame = new byte[data.remaining()];
        data.get(frame);
        int width = frameMetadata.getWidth();
        int height = frameMetadata.getHeight();
        try {
            // The luminance source reads the first width*height bytes as grey levels; in NV21 that
            // is the Y plane, so the colour bytes after it are ignored. Example: 640x480 gives
            // 307200 luminance bytes.
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false))));
            final Barcode2 barcode = new Barcode2(result.getText());
            // The listener runs on the main thread. A barcode held in view is reported once for
            // every frame it decodes in.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onBarcodeDetected(barcode);
                }
            });
        } catch (ReaderException e) {
            // no barcode in this frame
        } finally {
            // Clears the reader's decoding state after every frame, found or not.
            reader.reset();
        }
    }
}
