package com.lorverex.billsapp.barcode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** View drawn over the camera preview; the scanner hands it to each frame it processes. */
public class GraphicOverlay extends View {
    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
