/*
 * Identifies an image format from the first bytes of a stream and pairs each format with a MIME
 * type. detect reads up to MAX_HEADER_LENGTH bytes into a buffer. It then tests signatures in a
 * fixed order: JPEG, PNG, GIF, BMP, ICO, WebP and lastly HEIF. The signature arrays and
 * byte-matching helpers exist for those tests. Each test first checks that enough bytes were read,
 * so zeros left in the buffer by a short stream are not read as header data.
 */
package jp.co.gallarix.hybridapp.appbase;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

public enum ImageFormat {
    UNKNOWN("image/unknown"),

    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    BMP("image/bmp"),
    ICO("image/x-icon"),

    /**
     * Five WebP constants share one MIME type, and the HEIF constants share types in pairs. So
     * mimeType alone cannot tell which constant was detected.
     */
    WEBP_SIMPLE("image/webp"),
    WEBP_LOSSLESS("image/webp"),
    WEBP_ANIMATED("image/webp"),
    WEBP_EXTENDED_WITH_ALPHA("image/webp"),
    WEBP_EXTENDED("image/webp"),

    HEIF_HEIC("image/heic"),
    HEIF_HEIX("image/heic"),
    HEIF_HEVC("image/heic-sequence"),
    HEIF_HEVX("image/heic-sequence"),
    HEIF_MIF1("image/heif"),
    HEIF_MSF1("image/heif");

    private ImageFormat(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * The MIME type of the image format.
     */
    public final String mimeType;

    /**
     * Returns UNKNOWN when nothing matches, including streams shorter than every signature. A
     * RIFF/WEBP header with an unrecognized chunk tag returns UNKNOWN at once, without trying
     * HEIF.
     */
    public static ImageFormat detect(InputStream is) throws IOException {
        ImageFormat result = UNKNOWN;

        // MAX_HEADER_LENGTH evaluates to 21, the largest listed size, which reaches the VP8X flag
        // byte at index 20.
        byte[] head = new byte[MAX_HEADER_LENGTH];
        int read;
        // With mark support, the header bytes are read and the stream is reset, so the caller can
        // still read the image from its start. Without it, the bytes read here are consumed.
        if (is.markSupported()) {
            is.mark(head.length);
            try {
                read = readFully(is, head, 0, head.length);
            } finally {
                is.reset();
            }
        } else {
            read = readFully(is, head, 0, head.length);
        }

        // JPEG
        final boolean isJpeg = read >= JPEG_SIGNATURE.length && startsWith(head, JPEG_SIGNATURE);
        if (isJpeg) {
            return JPEG;
        }

        // PNG
        final boolean isPng = read >= PNG_SIGNATURE.length && startsWith(head, PNG_SIGNATURE);
        if (isPng) {
            return PNG;
        }

        // GIF
        final boolean isGif =
                GIF87_SIGNATURE.length <= read &&
                        (startsWith(head, GIF87_SIGNATURE) || startsWith(head, GIF89_SIGNATURE));
        if (isGif) {
            return GIF;
        }

        // BMP
        final boolean isBmp = BMP_SIGNATURE_LENGTH <= read && startsWith(head, BMP_SIGNATURE);
        if (isBmp) {
            return BMP;
        }

        // ICO
        final boolean isIco = ICO_SIGNATURE_LENGTH <= read && startsWith(head, ICO_SIGNATURE);
        if (isIco) {
            return ICO;
        }

        // WebP
        final boolean isWebP = 20 <= read &&
                matchesAt(head, 0, RIFF_SIGNATURE) &&
                matchesAt(head, 8, WEBP_SIGNATURE);
        // A WebP header needs RIFF at offset 0 and WEBP at offset 8. The four-byte chunk tag at
        // offset 12 then selects the variant.
        if (isWebP) {
            final boolean isSimple = matchesAt(head, 12, VP8_CHUNK);
            if (isSimple) {
                return WEBP_SIMPLE;
            }

            final boolean isLossless = matchesAt(head, 12, VP8L_CHUNK);
            if (isLossless) {
                return WEBP_LOSSLESS;
            }

            // VP8X needs 21 bytes because its flag byte is index 20. Animation is tested before
            // alpha; e.g. flags 0x12 has bit 0x02 set and returns WEBP_ANIMATED.
            final boolean hasVp8xChunk = 21 <= read && matchesAt(head, 12, VP8X_CHUNK);
            if (hasVp8xChunk) {
                final boolean isAnim = matchesAt(head, 12, VP8X_CHUNK) && (head[20] & 2) == 2;
                if (isAnim) {
                    return WEBP_ANIMATED;
                }

                final boolean hasAlpha =
                        matchesAt(head, 12, VP8X_CHUNK) && (head[20] & 0x10) == 0x10;
                if (hasAlpha) {
                    return WEBP_EXTENDED_WITH_ALPHA;
                }

                return WEBP_EXTENDED;
            }
            return result;
        }

        // HEIF
        boolean isHeif = false;
        // HEIF requires at least 12 bytes, byte 3 of at least 8, ftyp at offset 4 and one of
        // HEIF_BRANDS at offset 8.
        if (12 <= read && head[3] >= 8) {
            if (matchesPrefixAt(head, FTYP_SIGNATURE, 4)) {
                for (byte[] brand : HEIF_BRANDS) {
                    if (matchesPrefixAt(head, brand, 8)) {
                        isHeif = true;
                        break;
                    }
                }
            }
        }
        // The brand is matched again to pick the constant. The chain covers all six entries of
        // HEIF_BRANDS, so a detected HEIF header always returns inside it.
        if (isHeif) {
            if (matchesPrefixAt(head, HEIC_BRAND, 8)) {
                return HEIF_HEIC;
            } else if (matchesPrefixAt(head, HEIX_BRAND, 8)) {
                return HEIF_HEIX;
            } else if (matchesPrefixAt(head, HEVC_BRAND, 8)) {
                return HEIF_HEVC;
            } else if (matchesPrefixAt(head, HEVX_BRAND, 8)) {
                return HEIF_HEVX;
            } else if (matchesPrefixAt(head, MIF1_BRAND, 8)) {
                return HEIF_MIF1;
            } else if (matchesPrefixAt(head, MSF1_BRAND, 8)) {
                return HEIF_MSF1;
            }
        }

        return result;
    }

    /**
     * Encodes the text as US-ASCII, one byte per character, to build the text signatures below.
     */
    public static byte[] asciiBytes(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Returns false rather than throwing when the prefix would run past the buffer. For example, a
     * 4-byte prefix at offset 18 in a 21-byte buffer needs 22 bytes and fails.
     */
    public static boolean matchesPrefixAt(byte[] buffer, byte[] prefix, int offset) {
        if (prefix.length + offset > buffer.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (buffer[offset + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Performs the same test as matchesPrefixAt, with the offset given before the prefix.
     */
    public static boolean matchesAt(byte[] buffer, int offset, byte[] prefix) {
        if (prefix.length + offset > buffer.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (buffer[offset + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * A single read may return fewer bytes than asked, so this loops until len bytes arrive or the
     * stream ends. The count returned is below len only at end of stream.
     */
    public static int readFully(InputStream stream, byte[] buffer, int offset, int len)
            throws IOException {
        if (len < 0) {
            throw new IndexOutOfBoundsException("|len| is negative");
        }

        int result = 0;
        while (result < len) {
            int read = stream.read(buffer, offset + result, len - result);
            if (read < 0) {
                return result;
            }
            result += read;
        }
        return result;
    }

    public static boolean startsWith(byte[] buffer, byte[] prefix) {
        return matchesPrefixAt(buffer, prefix, 0);
    }

    public static final byte[] JPEG_SIGNATURE = new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};

    public static final byte[] PNG_SIGNATURE = new byte[]{
            (byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47,
            (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A
    };

    public static final byte[] GIF87_SIGNATURE = asciiBytes("GIF87a");
    public static final byte[] GIF89_SIGNATURE = asciiBytes("GIF89a");

    public static final byte[] BMP_SIGNATURE = asciiBytes("BM");
    public static final int BMP_SIGNATURE_LENGTH = BMP_SIGNATURE.length;

    public static final byte[] ICO_SIGNATURE = { 0, 0, 1, 0 };
    public static final int ICO_SIGNATURE_LENGTH = 4;

    public static final byte[] RIFF_SIGNATURE = asciiBytes("RIFF");
    public static final byte[] WEBP_SIGNATURE = asciiBytes("WEBP");
    public static final byte[] VP8_CHUNK = asciiBytes("VP8 ");
    public static final byte[] VP8L_CHUNK = asciiBytes("VP8L");
    public static final byte[] VP8X_CHUNK = asciiBytes("VP8X");

    public static final byte[] FTYP_SIGNATURE = asciiBytes("ftyp");
    public static final byte[] HEIC_BRAND = asciiBytes("heic");
    public static final byte[] HEIX_BRAND = asciiBytes("heix");
    public static final byte[] HEVC_BRAND = asciiBytes("hevc");
    public static final byte[] HEVX_BRAND = asciiBytes("hevx");
    public static final byte[] MIF1_BRAND = asciiBytes("mif1");
    public static final byte[] MSF1_BRAND = asciiBytes("msf1");
    /**
     * detect stops at the first brand found, so order here does not change the result.
     */
    public static final byte[][] HEIF_BRANDS = new byte[][]{
            HEIC_BRAND, HEIX_BRAND, HEVC_BRAND, HEVX_BRAND, MIF1_BRAND, MSF1_BRAND
    };

    // Number of header bytes needed by the longest check above.
    public static final int MAX_HEADER_LENGTH =
            Collections.max(Arrays.asList(
                    21,
                    20,
                    3,
                    8,
                    6,
                    BMP_SIGNATURE_LENGTH,
                    ICO_SIGNATURE_LENGTH,
                    12
            ));
}
