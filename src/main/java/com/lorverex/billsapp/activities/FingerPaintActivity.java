/*
 * Lets the user draw on a DrawView and, when the signature switch is on, keep the drawing as
 * signature.png in the app's private files directory. The switch state is stored in
 * PreferenceStore and restored in onCreate. Turning the switch on reveals the signature card and
 * reloads any saved file into the canvas. The pick-image button starts a gallery picker with
 * request code 100, and onActivityResult decodes the chosen image into the same canvas. Saving and
 * cancelling both close the activity.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.views.DrawView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import base.BaseActivity;
import app.storage.PreferenceStore;

public class FingerPaintActivity extends BaseActivity {

    private Button saveButton, cancelButton;
    private TextView clearButton, pickImageButton;
    private DrawView drawView;
    private PreferenceStore prefs;
    private Switch signatureSwitch;
    private CardView signatureCard;

    /**
     * Loads the saved signature into the canvas when the file exists and decodes; otherwise the
     * canvas is left as it is. It uses the same file name and directory that the save button
     * writes to, so the two must stay in step.
     */
    public void loadSavedSignature() {
        File path = this.getFilesDir();
        File file = new File(path, "signature.png");
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null)
                drawView.setBitmap(bitmap);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code the pick-image button passes to startActivityForResult, so only
        // picker results reach this branch; a cancelled pick (result not OK) is ignored.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getData() != null) {
                    Uri imageUri = data.getData();
                    if (imageUri != null) {
                        InputStream imageStream = null;
                        try {
                            // The picked image is read through the content resolver because the
                            // picker returns a content URI rather than a file path; an image that
                            // cannot be decoded leaves the canvas unchanged.
                            imageStream = this.getContentResolver().openInputStream(imageUri);
                            Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                            if (bitmap != null)
                                drawView.setBitmap(bitmap);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } finally {
                            // The stream is closed in finally so it is released whether decoding
                            // succeeded or failed.
                            if (imageStream != null) {
                                try {
                                    imageStream.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, "Failed to pick image", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_paint);

        clearButton = findViewById(R.id.clearCanvas);
        drawView = findViewById(R.id.drawView);
        saveButton = findViewById(R.id.savePainting);
        cancelButton = findViewById(R.id.cancelPainting);
        pickImageButton = findViewById(R.id.pickImage);
        signatureSwitch = findViewById(R.id.signatureSwitch);
        signatureCard = findViewById(R.id.signatureCard);
        prefs = PreferenceStore.getInstance(this);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.clear();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving touches signature.png only while the signature switch is on; with the
                // switch off the button just closes the activity and any existing file stays.
                if(signatureSwitch.isChecked()) {
                    Bitmap bitmap = drawView.getBitmap();
                    if(bitmap != null) {
                        FileOutputStream fileOutputStream = null;
                        try {
                            fileOutputStream = openFileOutput("signature.png",
                                    Context.MODE_PRIVATE);
                            // PNG is lossless, so the quality argument of 100 has no effect here.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                            Toast.makeText(FingerPaintActivity.this, "Signature saved successfully",
                                    Toast.LENGTH_SHORT).show();
                        } catch(Exception e) {
                            Toast.makeText(FingerPaintActivity.this, "Unable to save signature",
                                    Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        } finally {
                            if (fileOutputStream != null) {
                                try {
                                    fileOutputStream.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }
                    } else {
                        // With no drawing to store, the stored signature file is removed so a
                        // later loadSavedSignature finds nothing.
                        File path = FingerPaintActivity.this.getFilesDir();
                        File file = new File(path, "signature.png");
                        if(file.exists()) {
                            file.delete();
                        }
                    }
                }
                // Reached after every path above, including a failed write, so the activity always
                // closes on save.
                finish();
            }
        });

        pickImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the external image store first and falls back to the internal one only if
                // no app handles the first intent; both intents use request code 100.
                try {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 100);
                } catch (ActivityNotFoundException e) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 100);
                    } catch (ActivityNotFoundException inE) {
                        Toast.makeText(FingerPaintActivity.this, getString(R.string.doesnt_support),
                                Toast.LENGTH_SHORT).show();
                        if (AppUtils.debugMode)
                            inE.printStackTrace();
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        signatureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The choice is persisted on every change, so the next onCreate restores it.
                prefs.putBoolean(getString(R.string.pap_use_signature), isChecked);
                if(isChecked) {
                    signatureCard.setVisibility(View.VISIBLE);
                    loadSavedSignature();
                } else {
                    signatureCard.setVisibility(View.GONE);
                }
            }
        });
        // Runs after the listener is attached, so when the stored value differs from the switch's
        // current state the listener fires and applies the card visibility and signature load; if
        // they already match, the listener is not called.
        signatureSwitch.setChecked(prefs.getBoolean(getString(R.string.pap_use_signature), false));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button behaves like back.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
