package com.lorverex.billsapp.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.devices.ImageFileCamera;

/** The scanner reads the barcode in the picture the camera stand-in shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeScanTest {

    @After
    public void noCamera() {
        System.clearProperty(ImageFileCamera.IMAGE_SETTING);
    }

    @Test
    public void reportsTheBarcodeInTheCameraImage() throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode("4006381333931", BarcodeFormat.EAN_13, 400, 160);
        Bitmap image = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File png = File.createTempFile("camera", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(ImageFileCamera.IMAGE_SETTING, png.getPath());

        List<String> seen = new ArrayList<>();
        BarcodeCameraSource source = new BarcodeCameraSource(RuntimeEnvironment.getApplication(), null);
        source.setProcessor(new BarcodeScanProcessor(barcode -> seen.add(barcode.getValue())));
        source.start();
        for (int i = 0; i < 100 && seen.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        source.release();
        assertEquals("4006381333931", seen.get(0));
    }

    @Test
    public void withoutACameraStartFails() {
        try {
            new BarcodeCameraSource(RuntimeEnvironment.getApplication(), null).start();
            fail();
        } catch (IOException expected) {
            assertEquals("No camera", expected.getMessage());
        }
    }
}
