package com.lorverex.billsapp.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.barcode.BarcodeCameraSource;
import com.lorverex.billsapp.barcode.BarcodeScanProcessor;
import com.lorverex.billsapp.barcode.CameraSourcePreview;
import com.lorverex.billsapp.barcode.GraphicOverlay;

import java.io.IOException;

import base.BaseActivity;
import vision.Barcode2;

/**
 * Scans one barcode with the camera and returns its value as extra "barcode" with RESULT_OK.
 * Without camera permission the screen closes with no result.
 */
public class BarcodeScanActivity extends BaseActivity {

    private CameraSourcePreview preview;
    private GraphicOverlay overlay;
    private BarcodeCameraSource cameraSource;
    private boolean detected = false;

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void returnBarcode(String value) {
        Intent data = new Intent();
        data.putExtra("barcode", value);
        setResult(RESULT_OK, data);
        finish();
    }

    private void startPreview() {
        try {
            preview.start(cameraSource, overlay);
        } catch (IOException e) {
            Log.e("BarcodeScanActivity", "Unable to start camera source.", e);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scan);
        preview = findViewById(R.id.barcode_preview);
        overlay = findViewById(R.id.barcode_overlay);
        cameraSource = new BarcodeCameraSource(this, overlay);
        cameraSource.setProcessor(new BarcodeScanProcessor(new BarcodeScanProcessor.BarcodeResultListener() {
            @Override
            public void onBarcodeDetected(final Barcode2 barcode) {
                final String value = barcode.getValue();
                // Only the first code read is returned.
                if (value != null && !detected) {
                    detected = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            returnBarcode(value);
                        }
                    });
                }
            }
        }));
        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPreview();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasCameraPermission()) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        preview.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraSource.release();
    }
}
