/*
 * Runs barcode recognition on one image with a BarhopperV2 engine and returns the results wrapped
 * for the caller. start creates the engine and stop closes and clears it; Z also creates it on
 * demand, logging a warning, when start was skipped. Z picks one of two engine calls depending on
 * whether the unwrapped image's a() is non-null. When both corner points and a Matrix are present,
 * Z rewrites each barcode's corner points in place, and it wraps every result in b_2.
 */
package com.google.firebase.ml.vision.barcode;

import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;

import com.google.android.gms.internal.firebase_ml.y3_2;
import com.google.android.libraries.barhopper.Barcode;
import com.google.android.libraries.barhopper.BarhopperV2;
import com.google.android.libraries.barhopper.RecognitionOptions;

import java.util.ArrayList;
import java.util.List;

final class a_2 extends y2.b_2.a_2 {
  private final RecognitionOptions options;
  private BarhopperV2 detector;

  /**
   * The recognition options are built once here from the config and reused by every Z call.
   */
  a_2(y2.a_2 detectorConfig) {
    this.options = new RecognitionOptions();
    this.options.a(detectorConfig.a);
  }

  @Override
  public final J0.a_2 Z(J0.a_2 wrappedImage, y3_2 metadata) {
    // A null detector means start was never called or stop has run since, so the engine is built
    // here instead of failing.
    if (this.detector == null) {
      Log.w(
          "BarcodeDetectorImpl",
          "Start method should be called first before detection.");
      this.detector = new BarhopperV2();
      this.detector.a();
    }
    e1.b_2 image =
        (e1.b_2) J0.b_2.u0(wrappedImage);
    Barcode[] barcodeInfos;
    if (image.a() != null) {
      barcodeInfos = this.detector.c(image.a(), this.options);
    } else {
      barcodeInfos =
          this.detector.b(
              metadata.a, metadata.b, image.b().array(), this.options);
    }
    List barcodes = new ArrayList();
    Matrix matrix = metadata.X();
    for (Barcode barcodeInfo : barcodeInfos) {
      if (barcodeInfo.cornerPoints != null && matrix != null) {
        // Map the corner points through the frame transform, then store them rotated by the frame rotation.
        float[] corners = new float[8];
        for (int j = 0; j < barcodeInfo.cornerPoints.length; j++) {
          corners[2 * j] = barcodeInfo.cornerPoints[j].x;
          corners[2 * j + 1] = barcodeInfo.cornerPoints[j].y;
        }
        matrix.mapPoints(corners);

        int rotation = metadata.q;
        // Mapped corner j is written into point (j + rotation) mod count. With four corners and
        // rotation 1, point 1 gets mapped corner 0 and point 0 gets mapped corner 3. The (int)
        // casts drop the fraction, so 10.7 becomes 10.
        for (int j = 0; j < barcodeInfo.cornerPoints.length; j++) {
          Point point = barcodeInfo.cornerPoints[(j + rotation) % barcodeInfo.cornerPoints.length];
          point.x = (int) corners[2 * j];
          point.y = (int) corners[2 * j + 1];
        }
      }
      barcodes.add(new b_2(barcodeInfo));
    }
    return J0.b_2.v0(barcodes);
  }

  @Override
  public final void start() {
    // Calling start twice only logs a warning and keeps the running engine.
    if (this.detector != null) {
      Log.w(
          "BarcodeDetectorImpl",
          "Barcode engine has been started already.");
      return;
    }
    this.detector = new BarhopperV2();
    this.detector.a();
  }

  @Override
  public final void stop() {
    // Nulling the field after close lets a later start or Z build a fresh engine.
    if (this.detector != null) {
      this.detector.close();
      this.detector = null;
    }
  }
}
