package com.lorverex.billsapp.barcode;

import android.graphics.ImageFormat;

import com.google.android.gms.tasks.Task;

import d1.f_2;

import vision.FrameProcessor;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract base class for {@link FrameProcessor} implementations
 * @param <T> The type of the detected feature.
 */
public abstract class FrameProcessorBase<T> implements FrameProcessor {

  /**
   * True while one detection is pending. Frames that arrive meanwhile are dropped, not queued.
   */
  private final AtomicBoolean busy = new AtomicBoolean(false);

  @Override
  public void process(
          ByteBuffer data, final FrameMetadata frameMetadata, final GraphicOverlay graphicOverlay) {
    // Skip this frame while the previous one is still being detected.
    if (busy.get()) {
      return;
    }

    // Wraps the raw buffer as NV21 with the frame's width, height and rotation. The metadata must
    // describe this buffer.
    A2.a_2 image =
            A2.a_2.a(
                    data,
                    new A2.b_2.a_2()
                            .b(ImageFormat.NV21)
                            .e(frameMetadata.getWidth())
                            .c(frameMetadata.getHeight())
                            .d(frameMetadata.getRotation())
                            .a());

    Task<T> task = detectInImage(image);
    task
            .g(
                    new f_2<T>() {
                      @Override
                      public void a(T results) {
                        // Clear the flag before handing off results so the next frame is accepted.
                        busy.set(false);
                        FrameProcessorBase.this.onSuccess(results, frameMetadata, graphicOverlay);
                      }
                    })
            .e(
                    new d1.e_2() {
                      @Override
                      public void e(Exception e) {
                        // A failure also clears the flag; otherwise every later frame would be
                        // skipped.
                        busy.set(false);
                        FrameProcessorBase.this.onFailure(e);
                      }
                    });

    busy.set(true);
  }

  protected abstract Task<T> detectInImage(A2.a_2 image);

  protected abstract void onSuccess(
          T results,
          FrameMetadata frameMetadata,
          GraphicOverlay graphicOverlay);

  protected abstract void onFailure(Exception e);
}
