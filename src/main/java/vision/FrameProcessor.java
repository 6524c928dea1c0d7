package vision;

import com.lorverex.billsapp.barcode.FrameMetadata;
import com.lorverex.billsapp.barcode.GraphicOverlay;

import java.nio.ByteBuffer;

/** Receives each camera frame (NV21) with its size and rotation. */
public interface FrameProcessor {
    void process(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay);
}
