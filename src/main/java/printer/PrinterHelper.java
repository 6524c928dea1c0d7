/*
 * Prints a bill as plain text on a receipt printer: the bill is rendered to a string, then written
 * after an init command and a print-mode command chosen from the text size, and followed by the
 * feed-and-cut bytes. The printer stream is opened lazily on the first print and kept open for
 * later bills until release() closes it. A write failure also releases it, so the next print
 * reconnects. print() repeats printBill at normal size for each copy.
 */
package printer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.model.Bill;
import app.util.ReceiptRenderer;
import stubs.devices.FilePrinter;

/** Prints bills on the receipt printer as ESC/POS text rendered by ReceiptRenderer. */
public class PrinterHelper {
    private static final byte[] INIT = {0x1b, 0x40};
    private static final byte[] FEED_AND_CUT = {'\n', '\n', '\n', 0x1d, 0x56, 0x01};

    private final Context context;
    private final Activity activity;
    private OutputStream printer;

    public PrinterHelper(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /** paperSize: characters per line; textSize: 1 normal, 2 double height, 3 or more double size. */
    public void printBill(Bill bill, int paperSize, int textSize) {
        // For example, a textSize of 0 or 1 gives 0x00, 2 gives 0x10, and 5 gives 0x30.
        byte mode = (byte) (textSize <= 1 ? 0x00 : textSize == 2 ? 0x10 : 0x30);
        String text = new ReceiptRenderer(bill, paperSize, context).buildReceiptText();
        try {
            // Reuses the stream left open by an earlier bill; connect runs only when none is open.
            if (printer == null) {
                printer = FilePrinter.connect();
            }
            printer.write(INIT);
            printer.write(new byte[]{0x1b, 0x21, mode});
            printer.write(text.getBytes(StandardCharsets.UTF_8));
            printer.write(FEED_AND_CUT);
            printer.flush();
        } catch (IOException e) {
            Log.e("PrinterHelper", "Print failed", e);
            // Dropping the stream here makes the next printBill reconnect, and it also stops
            // print() from trying further copies.
            release();
            Toast.makeText(activity != null ? activity : context, "Printer not connected", Toast.LENGTH_LONG).show();
        }
    }

    /** template: characters per line of the receipt template; prints copies receipts. */
    public void print(Bill bill, int template, int copies) {
        // The first copy is always attempted; later copies run only while the stream is still
        // open, so the loop ends after a failed copy. A copies value of 0 or less prints nothing.
        for (int i = 0; i < copies && (i == 0 || printer != null); i++) {
            printBill(bill, template, 1);
        }
    }

    public void release() {
        if (printer != null) {
            try {
                printer.close();
            } catch (IOException e) {
                Log.e("PrinterHelper", "Close failed", e);
            }
            printer = null;
        }
    }
}
