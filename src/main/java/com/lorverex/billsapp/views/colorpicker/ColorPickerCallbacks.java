package com.lorverex.billsapp.views.colorpicker;

/**
 * Callbacks of the colour picker.
 */
public class ColorPickerCallbacks {

    public interface ColorPickerCallback {
        void onColorSelected(int color);
    }
}
