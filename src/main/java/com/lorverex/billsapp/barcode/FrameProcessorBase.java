/*
 * Runs one frame at a time through an asynchronous detector. process wraps the raw buffer as an
 * NV21 image, hands it to the subclass's detectInImage, and routes the task's outcome to the
 * subclass's onSuccess or onFailure. onSuccess also receives the frame's metadata and overlay. The
 * busy flag is shared across calls, so any frame that arrives while a detection is still pending
 * is dropped.
 */
package com.lorverex.billsapp.barcode;

import android.graphics.ImageFormat;

import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import vision.FrameProcessor;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract base class for {@link FrameProcessor} implementations
 * @param <T> The type of the detected feature.
 */
public abstract class FrameProcessorBase<T> implements FrameProcessor {

  private final AtomicBoolean busy = new AtomicBoolean(false);

  @Override
  public void process(
          ByteBuffer data, final FrameMetadata frameMetadata, final GraphicOverlay graphicOverlay) {
    // Atomically claims the processor. If the previous task has not finished yet, this frame is
    // skipped rather than queued.
    if (!busy.compareAndSet(false, true)) {
      return;
    }

    // The format is fixed to NV21 here; frameMetadata supplies only the size and rotation.
    FirebaseVisionImage image =
            FirebaseVisionImage.fromByteBuffer(
                    data,
                    new FirebaseVisionImageMetadata.Builder()
                            .setFormat(ImageFormat.NV21)
                            .setWidth(frameMetadata.getWidth())
                            .setHeight(frameMetadata.getHeight())
                            .setRotation(frameMetadata.getRotation())
                            .build());

    Task<T> task = detectInImage(image);
    task
            .addOnSuccessListener(
                    new OnSuccessListener<T>() {
                      @Override
                      public void onSuccess(T results) {
                        // Both listeners clear the flag before the subclass handler runs, so the
                        // next frame can be accepted even while the handler is still working.
                        busy.set(false);
                        FrameProcessorBase.this.onSuccess(results, frameMetadata, graphicOverlay);
                      }
                    })
            .addOnFailureListener(
                    new OnFailureListener() {
                      @Override
                      public void onFailure(Exception e) {
                        busy.set(false);
                        FrameProcessorBase.this.onFailure(e);
                      }
                    });
  }

  protected abstract Task<T> detectInImage(FirebaseVisionImage image);

  protected abstract void onSuccess(
          T results,
          FrameMetadata frameMetadata,
          GraphicOverlay graphicOverlay);

  protected abstract void onFailure(Exception e);
}
