/*
 * Shows colour swatches in a dialog. newInstance stores the title, colours, selected colour,
 * column count and spacing in the fragment arguments, and onCreateDialog builds a GridLayout of
 * round swatches from them. A tap reports the swatch's colour through the listener, when one is
 * set with setListener, then dismisses the dialog.
 */
package com.lorverex.billsapp.views.colorpicker;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorverex.billsapp.views.colorpicker.ColorPickerCallbacks.ColorPickerCallback;

/**
 * A grid of colour swatches; tapping one reports its colour to the listener and closes the dialog.
 * The selected colour is drawn with a dark ring.
 */
public class ColorPickerDialog extends DialogFragment {

    /**
     * Kept only in this field, not in the arguments; a null listener makes taps just close the
     * dialog.
     */
    private ColorPickerCallback listener;

    /**
     * @param columns swatches per row
     * @param size    space around each swatch, in dp
     */
    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        // The settings go in the arguments Bundle, which onCreateDialog reads back with
        // requireArguments.
        Bundle args = new Bundle();
        args.putInt("title_id", titleResId);
        args.putIntArray("colors", colors);
        args.putInt("selected_color", selectedColor);
        args.putInt("columns", columns);
        args.putInt("size", size);
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(ColorPickerCallback listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int[] colors = args.getIntArray("colors");
        int selected = args.getInt("selected_color");
        float density = getResources().getDisplayMetrics().density;
        // dp to px: size 4 at density 2 gives an 8 px margin. It is used both as the grid padding
        // and as each swatch's margin on all sides.
        int margin = (int) (args.getInt("size") * density);
        // Each swatch is 48 dp square, for example 96 px at density 2.
        int swatchSize = (int) (48 * density);
        GridLayout grid = new GridLayout(requireContext());
        grid.setColumnCount(args.getInt("columns"));
        grid.setPadding(margin, margin, margin, margin);
        for (final int color : colors) {
            View swatch = new View(requireContext());
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color);
            // The selected colour gets a 4 dp dark grey ring and the others a 1 dp light grey one.
            // Every swatch equal to selectedColor is ringed, so duplicates in colors are all
            // marked.
            circle.setStroke((int) ((color == selected ? 4 : 1) * density), color == selected ? Color.DKGRAY : Color.LTGRAY);
            swatch.setBackground(circle);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = swatchSize;
            params.height = swatchSize;
            params.setMargins(margin, margin, margin, margin);
            swatch.setLayoutParams(params);
            // Each listener keeps its own loop colour, so a tap reports that swatch's value.
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onColorSelected(color);
                    }
                    dismiss();
                }
            });
            grid.addView(swatch);
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getInt("title_id"))
                .setView(grid)
                .create();
    }
}
