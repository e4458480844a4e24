// Stand-in for ML Kit barcode scanning, which Maven Central does not serve: only what the app calls.
// Decoding is handed to ZXing (com.google.zxing:core); see README "Stand-ins".
package com.google.mlkit.vision.common;

import android.media.Image;

/** An image to detect in: a camera frame (YUV_420_888 in this stand-in) with its rotation. */
public class InputImage {
    private final Image mediaImage;
    private final int width;
    private final int height;
    private final int rotationDegrees;

    private InputImage(Image mediaImage, int width, int height, int rotationDegrees) {
        if (rotationDegrees != 0 && rotationDegrees != 90 && rotationDegrees != 180 && rotationDegrees != 270) {
            throw new IllegalArgumentException("Invalid rotation. Only 0, 90, 180, 270 are supported currently.");
        }
        this.mediaImage = mediaImage;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }

    /** A camera frame; it must stay open until its detection completes. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        // Only YUV_420_888 frames pass this check, unlike ML Kit, whose fromMediaImage also
        // accepts JPEG images.
        if (image.getFormat() != android.graphics.ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("This stand-in takes YUV_420_888 media images only");
        }
        return new InputImage(image, image.getWidth(), image.getHeight(), rotationDegrees);
    }

    public Image getMediaImage() {
        return mediaImage;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
