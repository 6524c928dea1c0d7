/*
 * Adapts a barhopper Barcode to the f_2 interface: a returns the Rect from the Barcode's a(), b
 * the raw value, c the value format and d the format.
 */
package com.google.firebase.ml.vision.barcode;

import android.graphics.Rect;

import com.google.android.libraries.barhopper.Barcode;

import y2.f_2;

final class b_2 implements f_2 {
  private final Barcode barcode;

  @Override
  public final Rect a() {
    return this.barcode.a();
  }

  @Override
  public final String b() {
    return this.barcode.rawValue;
  }

  @Override
  public final int c() {
    return this.barcode.valueFormat;
  }

  @Override
  public final int d() {
    return this.barcode.format;
  }

  b_2(Barcode barcode) {
    this.barcode = barcode;
  }
}
