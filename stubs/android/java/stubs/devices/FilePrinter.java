// Stand-in for the Bluetooth/serial receipt printer: the bytes sent to it are appended to the file
// that the system property billsapp.printer.file names. Unset means no printer is connected.
package stubs.devices;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class FilePrinter {
    public static final String FILE_SETTING = "billsapp.printer.file";

    private FilePrinter() {
    }

    public static OutputStream connect() throws IOException {
        String path = System.getProperty(FILE_SETTING, "");
        if (path.isEmpty()) {
            throw new IOException("No printer connected");
        }
        return new FileOutputStream(path, true);
    }
}
