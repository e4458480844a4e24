// Stand-in for ML Kit barcode scanning, which Maven Central does not serve: only what the app calls.
// Decoding is handed to ZXing (com.google.zxing:core); see README "Stand-ins".
package com.google.mlkit.vision.barcode;

import android.graphics.Point;
import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** The scanner: ZXing decodes the image's luminance on a background thread. Not an ML Kit class. */
final class ZxingBarcodeScanner implements BarcodeScanner {
    private static final Executor DECODER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "barcode decoder");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public Task<List<Barcode>> process(InputImage image) {
        return Tasks.call(DECODER, () -> decode(image));
    }

    private static List<Barcode> decode(InputImage image) throws NotFoundException {
        int width = image.getWidth();
        int height = image.getHeight();
        // Reads only a media Image's Y plane, where ML Kit also decodes InputImages made from
        // bitmaps and byte arrays.
        byte[] luminance = luminance(image.getMediaImage());
        // Turned upright, as detection reports its coordinates.
        final int rotation = image.getRotationDegrees();
        if (rotation != 0) {
            final byte[] upright = new byte[luminance.length];
            final int uprightWidth = rotation == 180 ? width : height;
            for (int y = 0; y < height; ++y) {
                for (int x = 0; x < width; ++x) {
                    final int ux = rotation == 90 ? height - 1 - y : rotation == 180 ? width - 1 - x : y;
                    final int uy = rotation == 90 ? x : rotation == 180 ? height - 1 - y : width - 1 - x;
                    upright[uy * uprightWidth + ux] = luminance[y * width + x];
                }
            }
            luminance = upright;
            height = rotation == 180 ? height : width;
            width = uprightWidth;
        }
        final BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)));
        final Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap);
        } catch (NotFoundException e) {
            return new ArrayList<>();
        }
        final List<Barcode> barcodes = new ArrayList<>();
        for (Result result : results) {
            // ZXing's result points are not corners: a QR code gives its finder-pattern centres
            // and a linear code two points on its scan line, where ML Kit reports four corners
            // clockwise from the top left.
            final ResultPoint[] resultPoints = result.getResultPoints();
            final Point[] corners = new Point[resultPoints == null ? 0 : resultPoints.length];
            for (int i = 0; i < corners.length; ++i) {
                corners[i] = new Point(Math.round(resultPoints[i].getX()), Math.round(resultPoints[i].getY()));
            }
            barcodes.add(new Barcode(result.getText(), format(result.getBarcodeFormat()), corners));
        }
        return barcodes;
    }

    /** The Y plane, row by row. */
    private static byte[] luminance(Image image) {
        final Image.Plane plane = image.getPlanes()[0];
        final ByteBuffer buffer = plane.getBuffer().duplicate();
        final int width = image.getWidth();
        final byte[] out = new byte[width * image.getHeight()];
        for (int y = 0; y < image.getHeight(); ++y) {
            for (int x = 0; x < width; ++x) {
                out[y * width + x] = buffer.get(y * plane.getRowStride() + x * plane.getPixelStride());
            }
        }
        return out;
    }

    /** ML Kit's format bit for a ZXing format. */
    private static int format(com.google.zxing.BarcodeFormat format) {
        switch (format) {
            case CODE_128: return Barcode.FORMAT_CODE_128;
            case CODE_39: return Barcode.FORMAT_CODE_39;
            case CODE_93: return Barcode.FORMAT_CODE_93;
            case CODABAR: return Barcode.FORMAT_CODABAR;
            case DATA_MATRIX: return Barcode.FORMAT_DATA_MATRIX;
            case EAN_13: return Barcode.FORMAT_EAN_13;
            case EAN_8: return Barcode.FORMAT_EAN_8;
            case ITF: return Barcode.FORMAT_ITF;
            case QR_CODE: return Barcode.FORMAT_QR_CODE;
            case UPC_A: return Barcode.FORMAT_UPC_A;
            case UPC_E: return Barcode.FORMAT_UPC_E;
            case PDF_417: return Barcode.FORMAT_PDF417;
            case AZTEC: return Barcode.FORMAT_AZTEC;
            default: return Barcode.FORMAT_UNKNOWN;
        }
    }
}
