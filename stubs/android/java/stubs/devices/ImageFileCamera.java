// Stand-in for the device camera: every frame is the image file that the system property
// billsapp.camera.image names, as NV21 bytes. Unset means the device has no camera.
package stubs.devices;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.util.Arrays;

public final class ImageFileCamera {
    public static final String IMAGE_SETTING = "billsapp.camera.image";

    private final int width;
    private final int height;
    private final byte[] frame;

    private ImageFileCamera(int width, int height, byte[] frame) {
        this.width = width;
        this.height = height;
        this.frame = frame;
    }

    public static ImageFileCamera open() throws IOException {
        String path = System.getProperty(IMAGE_SETTING, "");
        if (path.isEmpty()) {
            throw new IOException("No camera");
        }
        Bitmap image = BitmapFactory.decodeFile(path);
        if (image == null) {
            throw new IOException("Cannot read camera image " + path);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        // NV21: a luminance plane, then interleaved chroma (grey here)
        byte[] frame = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        for (int i = 0; i < pixels.length; i++) {
            int r = (pixels[i] >> 16) & 0xff, g = (pixels[i] >> 8) & 0xff, b = pixels[i] & 0xff;
            frame[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
        }
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return new ImageFileCamera(width, height, frame);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] takeFrame() {
        return frame.clone();
    }
}
