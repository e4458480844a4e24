// Stand-in for CameraX (camera-core), which Maven Central does not serve; the camera is a device.
// Only what the app calls; see README "Stand-ins".
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * The stand-in camera's frame: a picture file as a YUV_420_888 image (as camera frames are),
 * upright (rotation 0). Not a CameraX class.
 */
final class PictureFrame implements ImageProxy, ImageInfo {

    /** A picture read from a file (any format ImageIO reads) as Y, U and V planes. */
    static final class Picture {
        final int width;
        final int height;
        final byte[][] planes;

        private Picture(int width, int height, byte[][] planes) {
            this.width = width;
            this.height = height;
            this.planes = planes;
        }

        /** The picture, or null when there is no file or it is not a picture. */
        static Picture read(String path) {
            BufferedImage image;
            try {
                image = path == null ? null : ImageIO.read(new File(path));
            } catch (IOException e) {
                image = null;
            }
            if (image == null) {
                return null;
            }
            // 4:2:0 chroma takes one sample per 2x2 pixels, so the sides are made even.
            final int width = image.getWidth() & ~1;
            final int height = image.getHeight() & ~1;
            final byte[] y = new byte[width * height];
            final byte[] u = new byte[width * height / 4];
            final byte[] v = new byte[width * height / 4];
            for (int row = 0; row < height; ++row) {
                for (int col = 0; col < width; ++col) {
                    final int rgb = image.getRGB(col, row);
                    final int r = (rgb >> 16) & 0xff;
                    final int g = (rgb >> 8) & 0xff;
                    final int b = rgb & 0xff;
                    // Integer BT.601 weights scaled by 256. White (255, 255, 255) gives Y = (256 *
                    // 255) >> 8 = 255 and U = V = 0 + 128, the neutral chroma.
                    y[row * width + col] = (byte) ((77 * r + 150 * g + 29 * b) >> 8);
                    if ((row & 1) == 0 && (col & 1) == 0) {
                        // The top-left pixel of each 2x2 block gives the sample. With width 8,
                        // pixel (row 2, col 4) fills chroma index 1 * 4 + 2 = 6.
                        final int chroma = (row / 2) * (width / 2) + col / 2;
                        u[chroma] = (byte) (((-43 * r - 85 * g + 128 * b) >> 8) + 128);
                        v[chroma] = (byte) (((128 * r - 107 * g - 21 * b) >> 8) + 128);
                    }
                }
            }
            return new Picture(width, height, new byte[][] { y, u, v });
        }
    }

    private final Picture picture;
    private final Image image;
    private boolean closed;

    PictureFrame(Picture picture) {
        this.picture = picture;
        this.image = new PlanarImage();
    }

    @Override
    public Image getImage() {
        return image;
    }

    @Override
    public ImageInfo getImageInfo() {
        return this;
    }

    @Override
    public int getRotationDegrees() {
        return 0;
    }

    @Override
    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    synchronized void awaitClose() throws InterruptedException {
        while (!closed) {
            wait();
        }
    }

    private final class PlanarImage extends Image {
        private final long timestamp = System.nanoTime();
        private final Plane[] planes = {
            new PicturePlane(picture.planes[0], picture.width),
            new PicturePlane(picture.planes[1], picture.width / 2),
            new PicturePlane(picture.planes[2], picture.width / 2),
        };

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return picture.width;
        }

        @Override
        public int getHeight() {
            return picture.height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }

    private static final class PicturePlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;

        PicturePlane(byte[] data, int rowStride) {
            this.buffer = ByteBuffer.wrap(data).asReadOnlyBuffer();
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
