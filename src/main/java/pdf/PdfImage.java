package pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** An image for a PdfDocument page, kept as JPEG, with its scale and alignment (0 left, 1 centre, 2 right). */
public class PdfImage {
    private final byte[] jpeg;
    private final int width;
    private final int height;
    private float scalePercent = 100f;
    private int alignment;

    private PdfImage(byte[] jpeg, int width, int height) {
        this.jpeg = jpeg;
        this.width = width;
        this.height = height;
    }

    public static PdfImage fromPath(String path) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("Cannot read image " + path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return new PdfImage(out.toByteArray(), bitmap.getWidth(), bitmap.getHeight());
    }

    public void setScalePercent(float scalePercent) {
        this.scalePercent = scalePercent;
    }

    /** Alignment flags: the low two bits place it (0 left, 1 centre, 2 right); text wrap bits are ignored. */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public byte[] getJpeg() {
        return jpeg;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getScaledWidth() {
        return width * scalePercent / 100f;
    }

    public float getScaledHeight() {
        return height * scalePercent / 100f;
    }

    public int getAlignment() {
        return alignment & 3;
    }
}
