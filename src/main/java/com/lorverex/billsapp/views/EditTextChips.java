/*
 * Shows the words of a plain text field as Material chips. After every edit, the watcher has
 * showChips drop all ImageSpans and rebuild one chip span over each word that has a space after
 * it. Spans change no characters, so the text and its length stay as typed.
 */
package com.lorverex.billsapp.views;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.chip.ChipDrawable;

/**
 * A text field of space-separated words; each word followed by a space is drawn as a chip. The
 * text itself stays plain, so getText().toString() gives the words as typed.
 */
public class EditTextChips extends AppCompatEditText {

    public EditTextChips(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showChips(s);
            }
        });
    }

    private void showChips(Editable text) {
        // Removes every ImageSpan, whatever set it, so each pass starts from bare text.
        for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
            text.removeSpan(span);
        }
        // Start of the current word: just after the last space seen.
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ') {
                // Skips empty words, so runs of spaces make no chips. Example: "ab  cd" gets a
                // chip over 0–2 only, because "cd" has no space after it yet.
                if (i > start) {
                    ChipDrawable chip = ChipDrawable.createFromAttributes(getContext(), null, 0,
                            com.google.android.material.R.style.Widget_MaterialComponents_Chip_Action);
                    chip.setText(text.subSequence(start, i).toString());
                    chip.setBounds(0, 0, chip.getIntrinsicWidth(), chip.getIntrinsicHeight());
                    // The span covers the word but not its space; EXCLUSIVE_EXCLUSIVE keeps text
                    // typed at either edge outside the chip.
                    text.setSpan(new ImageSpan(chip), start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                start = i + 1;
            }
        }
    }
}
