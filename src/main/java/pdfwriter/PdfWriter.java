/*
 * Writes PDF 1.4 in one pass. beginPage resets the page buffers; drawImage writes each image
 * XObject at once and queues its draw operator; endPage writes the content stream and page object;
 * close writes the page tree, the catalog, the xref table and the trailer. offsets holds the byte
 * offset of object i+1 at index i, and written counts every byte sent.
 */
package pdfwriter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pdf.PdfDocument;
import pdf.PdfImage;

/** Writes a PdfDocument to a stream as PDF 1.4: each page's images as JPEG (DCTDecode) objects. */
public class PdfWriter {
    private final OutputStream out;
    /**
     * Indexes 0 and 1 are reserved for the catalog (object 1) and the page tree (object 2), and
     * close fills them in.
     */
    private final List<Long> offsets = new ArrayList<>();
    /**
     * Page object ids in order, listed as Kids of the page tree.
     */
    private final List<Integer> pageIds = new ArrayList<>();
    private StringBuilder content;
    private StringBuilder resources;
    private float pageWidth;
    private float pageHeight;
    private long written;

    private PdfWriter(OutputStream out) throws IOException {
        this.out = out;
        offsets.add(0L);
        offsets.add(0L);
        // Written first, so every later offset counts these header bytes.
        write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Attaches a writer for the stream to the document; the PDF is complete when the document closes. */
    public static PdfWriter writeDocument(PdfDocument document, OutputStream out) throws IOException {
        PdfWriter writer = new PdfWriter(out);
        document.setWriter(writer);
        return writer;
    }

    public void beginPage(float width, float height) {
        pageWidth = width;
        pageHeight = height;
        content = new StringBuilder();
        resources = new StringBuilder();
    }

    public void drawImage(PdfImage image, float x, float y, float width, float height) throws IOException {
        byte[] jpeg = image.getJpeg();
        // Numbering continues after the two reserved ids: in a new file the first image is object
        // 3, its page's content stream 4 and the page 5.
        int id = startObject();
        write(("<< /Type /XObject /Subtype /Image /Width " + image.getWidth() + " /Height " + image.getHeight()
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.length
                + " >>\nstream\n").getBytes(StandardCharsets.ISO_8859_1));
        write(jpeg);
        write("\nendstream\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));
        // Each image is named /Im plus its object id, so names stay unique within the page
        // resources.
        resources.append(" /Im").append(id).append(' ').append(id).append(" 0 R");
        // The cm matrix scales the unit image square to width by height and moves it to (x, y); q
        // and Q keep that transform to this image.
        content.append(String.format(Locale.US, "q %.2f 0 0 %.2f %.2f %.2f cm /Im%d Do Q\n", width, height, x, y, id));
    }

    public void endPage() throws IOException {
        byte[] ops = content.toString().getBytes(StandardCharsets.ISO_8859_1);
        int contentId = startObject();
        write(("<< /Length " + ops.length + " >>\nstream\n").getBytes(StandardCharsets.ISO_8859_1));
        write(ops);
        write("endstream\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));
        int pageId = startObject();
        // Each page points at object 2 as its parent, which is the page tree close writes with
        // that number.
        writeText(String.format(Locale.US, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %.2f %.2f]"
                + " /Resources << /XObject <<%s >> >> /Contents %d 0 R >>\nendobj\n",
                pageWidth, pageHeight, resources, contentId));
        pageIds.add(pageId);
    }

    public void close() throws IOException {
        StringBuilder kids = new StringBuilder();
        for (int id : pageIds) {
            kids.append(id).append(" 0 R ");
        }
        // Object 2 is written here, so its offset is recorded before writing.
        offsets.set(1, written);
        writeText("2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + pageIds.size() + " >>\nendobj\n");
        offsets.set(0, written);
        writeText("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        long xref = written;
        // The count is one free entry plus one per object, and the table starts at object 0.
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (long offset : offsets) {
            // Each entry is 10 offset digits, a 5-digit generation and n, making the fixed 20
            // bytes per line that xref entries take.
            table.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        writeText(table.toString());
        // Closes the caller's stream, so writing ends here.
        out.close();
    }

    private int startObject() throws IOException {
        offsets.add(written);
        int id = offsets.size();
        // Records the offset before the object header, so the xref points at "id 0 obj".
        writeText(id + " 0 obj\n");
        return id;
    }

    private void writeText(String text) throws IOException {
        write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private void write(byte[] bytes) throws IOException {
        out.write(bytes);
        // Counts bytes as they go, which gives the offsets and the startxref value.
        written += bytes.length;
    }
}
