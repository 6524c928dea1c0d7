/*
 * Lays images top down on A4 pages (595 by 842 pt) with 36 pt margins, passing each page and image
 * to the PdfWriter set by PdfWriter.writeDocument. top tracks the lowest placed edge in PDF units
 * measured up from the page bottom. When an image will not fit, addImage ends the page and starts
 * another. close ends the open page and finishes the file.
 */
package pdf;

import java.io.IOException;

import pdfwriter.PdfWriter;

/** A PDF document of A4 pages with 36 pt margins: images are laid out top down, one page after another. */
public class PdfDocument {
    /** Width and height of a page in points. */
    public static class PageSize {
        private final float width;
        private final float height;

        PageSize(float width, float height) {
            this.width = width;
            this.height = height;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }
    }

    private static final float MARGIN = 36f;

    private final PageSize pageSize = new PageSize(595f, 842f);
    private PdfWriter writer;
    private boolean pageOpen;
    /**
     * The bottom of the last image placed, or 806 (842 − 36) on a fresh page.
     */
    private float top;

    public void setWriter(PdfWriter writer) {
        this.writer = writer;
    }

    public void open() throws IOException {
        startPage();
    }

    private void startPage() throws IOException {
        writer.beginPage(pageSize.getWidth(), pageSize.getHeight());
        pageOpen = true;
        top = pageSize.getHeight() - MARGIN;
    }

    public void addImage(PdfImage image) throws IOException {
        if (!pageOpen) {
            startPage();
        }
        float width = image.getScaledWidth();
        float height = image.getScaledHeight();
        float x = MARGIN;
        if (image.getAlignment() == 1) {
            // The image is centred on the full page width, ignoring margins: 300 pt wide gives x =
            // 147.5.
            x = (pageSize.getWidth() - width) / 2;
        } else if (image.getAlignment() == 2) {
            x = pageSize.getWidth() - MARGIN - width;
        }
        // Example: top is 306 and the image is 400 high. 306 − 400 = −94 is below 36, so a new
        // page starts and the image is drawn at 806 − 400 = 406. On a fresh page top is 806, so an
        // image taller than 770 is drawn there anyway rather than opening page after page.
        if (top - height < MARGIN && top < pageSize.getHeight() - MARGIN) {
            newPage();
            startPage();
        }
        top -= height;
        // y is the image's bottom edge, because PDF measures from the bottom.
        writer.drawImage(image, x, top, width, height);
    }

    public void newPage() throws IOException {
        // The page is ended here, and the next addImage or startPage opens another.
        writer.endPage();
        pageOpen = false;
    }

    public void close() throws IOException {
        if (pageOpen) {
            writer.endPage();
            pageOpen = false;
        }
        writer.close();
    }

    public PageSize getPageSize() {
        return pageSize;
    }

    public float getMarginLeft() {
        return MARGIN;
    }

    public float getMarginRight() {
        return MARGIN;
    }
}
