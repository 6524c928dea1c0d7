package pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pdfwriter.PdfWriter;

/** Two image slices on two pages make a well-formed PDF file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfDocumentTest {

    @Test
    public void writesOnePagePerSlice() throws Exception {
        Bitmap slice = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        slice.eraseColor(Color.BLUE);
        File png = File.createTempFile("slice", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            slice.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File file = File.createTempFile("bill", ".pdf");
        PdfDocument doc = new PdfDocument();
        PdfWriter.writeDocument(doc, new FileOutputStream(file));
        doc.open();
        for (int i = 0; i < 2; i++) {
            PdfImage image = PdfImage.fromPath(png.getPath());
            image.setScalePercent((doc.getPageSize().getWidth() - doc.getMarginLeft() - doc.getMarginRight()) / 300 * 100);
            image.setAlignment(5);
            doc.addImage(image);
            if (i == 0) {
                doc.newPage();
            }
        }
        doc.close();

        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-1.4"));
        assertTrue(pdf.contains("/Type /Pages /Kids [5 0 R 8 0 R ] /Count 2"));
        assertTrue(pdf.contains("/Filter /DCTDecode"));
        assertTrue(pdf.contains("q 523.00 0 0 697.33 36.00 108.67 cm /Im3 Do Q"));
        int xref = pdf.lastIndexOf("\nxref\n") + 1;
        assertEquals(xref, Integer.parseInt(pdf.substring(pdf.lastIndexOf("startxref\n") + 10).split("\n")[0]));
        assertTrue(pdf.endsWith("%%EOF\n"));
    }
}
