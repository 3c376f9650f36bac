// Stand-in for the native QR decoder, which can't be had here: QRScanPlugin's _QrScan as a
// Robolectric shadow, decoding with ZXing.
package io.flutter.plugins;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(QRScanPlugin.class)
public class ShadowQRScanPlugin {

    /** Decodes the w x h luma bytes as a QR code: its text, or null where there is none. */
    @Implementation
    protected String _QrScan(byte[] yuv, int w, int h) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, w, h, 0, 0, w, h, false);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
