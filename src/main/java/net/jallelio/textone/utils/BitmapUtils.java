/*
 * Converts Android bitmaps to and from encoded bytes and shrinks images so they fit a byte budget
 * once base64 encoded. Decoding takes two passes over the source: a bounds-only decode that reads
 * the pixel size and picks a power-of-two sample size, then a real decode at that sample size; the
 * byte-array and Uri overloads open a fresh stream for each pass because a decode consumes its
 * stream. compressToSize combines these with rotation, a discard-only counting stream that
 * measures JPEG output size, and a base64 length estimate to choose a resolution and quality. The
 * preview helpers scale to cover a target box and center-crop the excess.
 */
package net.jallelio.textone.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtils {

    /**
     * JPEG quality tried first in compressToSize; a lower quality is tried only if it stays at or
     * above the minimum below.
     */
    private static final int IMAGE_COMPRESSION_QUALITY = 80;
    private static final int MINIMUM_IMAGE_COMPRESSION_QUALITY = 50;
    /**
     * The do-while in compressToSize runs while its count, starting at 1, is below this value, so
     * it decodes at most three sample sizes.
     */
    private static final int NUMBER_OF_RESIZE_ATTEMPTS = 4;

    /**
     * Output sink that keeps no bytes and only totals how many were written, so an encoded size
     * can be measured without holding the encoded data.
     */
    private static final class CountingOutputStream extends OutputStream {
        public int count = 0;

        @Override
        public void write(final int oneByte) throws IOException {
            this.count++;
        }

        @Override
        public void write(final byte[] buffer) throws IOException {
            this.count += buffer.length;
        }

        @Override
        public void write(final byte[] buffer, final int offset,
                final int count) throws IOException {
            this.count += count;
        }
    }

    /**
     * Runs a full compression into the counter and returns the encoded length; the work costs the
     * same as a real compression, and only the output is dropped.
     */
    private static int predictJPEGBytes(final Bitmap bitmap,
            final Bitmap.CompressFormat format, final int quality) {
        final CountingOutputStream cos = new CountingOutputStream();
        bitmap.compress(format, quality, cos);
        return cos.count;
    }

    /**
     * Estimates the length after base64 encoding with line breaks: 4/3 of the size, plus pad bytes
     * up to a multiple of 3, plus two bytes per 72 characters and two more. For 100 bytes: 133 + 2
     * + (135 * 2 / 72 = 3) + 2 = 140; compressToSize compares this total against its budget.
     */
    private static int predictBase64Overhead(final int inputSize) {
        final int codeSize = inputSize * 4 / 3;
        final int padding = (inputSize % 3 > 0) ? 3 - inputSize % 3 : 0;
        final int crlfs = (codeSize + padding) * 2 / 72 + 2;
        return codeSize + padding + crlfs;
    }

    /**
     * Lossless PNG encoding, with quality 100 passed through to compress.
     */
    public static byte[] toByteArray(final Bitmap bitmap) {
        return toByteArray(bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    public static byte[] toByteArray(final Bitmap bitmap,
            final Bitmap.CompressFormat format, final int quality) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(format, quality, baos);
        return baos.toByteArray();
    }

    /**
     * Returns null when the bytes cannot be decoded or when decoding throws, including for a null
     * array; errors are logged, not rethrown.
     */
    public static Bitmap toBitmap(final byte[] bytes) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (final Throwable ex) {
            Log.e("TextOne", "Unable to convert to bitmap", ex);
        }
        return bitmap;
    }

    /**
     * Doubles the sample size from 1 while both width and height would still exceed their limits,
     * so it stops at the first power of two where at least one side fits. For 4000x3000 with
     * limits 640x480, the values 1, 2 and 4 leave both sides too large, and 8 gives 500x375, so 8
     * is returned.
     */
    private static int getMaximumSampleSize(final InputStream is,
            final int maximumWidth, final int maximumHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decode: only outWidth and outHeight are filled and no pixels are allocated,
        // but the stream is still consumed, so a new one is needed to decode the pixels.
        options.inJustDecodeBounds = true;
        final Bitmap unsampled = BitmapFactory.decodeStream(is, null, options);
        if (unsampled != null) {
            unsampled.recycle();
        }
        final int rawWidth = options.outWidth;
        final int rawHeight = options.outHeight;
        int sampleSize = 1;
        while (rawWidth / sampleSize > maximumWidth
                && rawHeight / sampleSize > maximumHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static int getMaximumSampleSize(final byte[] bytes,
            final int maximumWidth, final int maximumHeight) {
        return getMaximumSampleSize(new ByteArrayInputStream(bytes),
                maximumWidth, maximumHeight);
    }

    /**
     * The stream is closed on every path, with close errors ignored; a content Uri that cannot be
     * opened surfaces to the caller as FileNotFoundException.
     */
    private static int getMaximumSampleSize(final Context context,
            final Uri uri, final int maximumWidth, final int maximumHeight)
            throws FileNotFoundException {
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            return getMaximumSampleSize(is, maximumWidth, maximumHeight);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException e) {
                    // quash
                }
            }
        }
    }

    private static Bitmap decodeResampled(final InputStream is,
            final int sampleSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoder subsamples by this factor; inScaled false stops density-based rescaling, so
        // the output size depends only on the sample size, and pixels are decoded as 32-bit ARGB.
        options.inSampleSize = sampleSize;
        options.inScaled = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeStream(is, null, options);
    }

    private static Bitmap decodeResampled(final byte[] bytes,
            final int sampleSize) {
        return decodeResampled(new ByteArrayInputStream(bytes), sampleSize);
    }

    private static Bitmap decodeResampled(final Context context,
            final Uri uri, final int sampleSize) throws FileNotFoundException {
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            return decodeResampled(is, sampleSize);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException e) {
                    // quash
                }
            }
        }
    }

    /**
     * Reads only the header dimensions into the Point; no pixel memory is allocated, and the
     * stream is left consumed.
     */
    public static Point getImageSize(final InputStream is) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap unsampled = BitmapFactory.decodeStream(is, null, options);
        if (unsampled != null) {
            unsampled.recycle();
        }
        return new Point(options.outWidth, options.outHeight);
    }

    public static Point getImageSize(final byte[] bytes) {
        return getImageSize(new ByteArrayInputStream(bytes));
    }

    public static Point getImageSize(final Context context, final Uri uri)
            throws FileNotFoundException {
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            return getImageSize(is);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException e) {
                    // quash
                }
            }
        }
    }

    /**
     * Scales uniformly so the image covers width by height, then center-crops the overflow. For
     * 400x300 into 100x100 the factor is max(0.25, 0.333), so the scaled image is 133x100, and
     * crop keeps 100 columns starting at x 16. The input bitmap is left for the caller to recycle;
     * any failure is logged and null returned.
     */
    public static Bitmap createPreview(final Bitmap bitmap, final int width,
            final int height) {
        Bitmap preview = null;
        try {
            final Bitmap scaled = scale(bitmap, width, height, true);
            preview = crop(scaled, width, height);
            // crop hands back scaled itself when it is already the asked size.
            if (scaled != preview) {
                scaled.recycle();
            }
        } catch (final Throwable ex) {
            Log.e("TextOne", "Unable to create preview", ex);
        }
        return preview;
    }

    /**
     * Decodes at a sample size picked for the preview box, so the full-size image need not be held
     * in memory, then builds the preview and frees the intermediate bitmap unless it is the one
     * returned.
     */
    public static Bitmap createPreview(final byte[] bytes, final int width,
            final int height) {
        Bitmap preview = null;
        try {
            final int sampleSize = getMaximumSampleSize(bytes, width, height);
            final Bitmap sampled = decodeResampled(bytes, sampleSize);
            preview = createPreview(sampled, width, height);
            if (sampled != preview) {
                sampled.recycle();
            }
        } catch (final Throwable ex) {
            Log.e("TextOne", "Unable to create preview", ex);
        }
        return preview;
    }

    /**
     * Center crop: a side larger than the target is cut to the target and a smaller side is kept
     * whole, so the result can be smaller than width by height. With an odd number of spare pixels
     * the extra one falls on the right or bottom, since the offset is rounded down.
     */
    public static Bitmap crop(final Bitmap bitmap, final int width,
            final int height) {
        final int originalWidth = bitmap.getWidth();
        final int originalHeight = bitmap.getHeight();
        int x = 0;
        int y = 0;
        int w = originalWidth;
        int h = originalHeight;
        if (originalWidth > width) {
            x = (originalWidth - width) / 2;
            w = width;
        }
        if (originalHeight > height) {
            y = (originalHeight - height) / 2;
            h = height;
        }
        return Bitmap.createBitmap(bitmap, x, y, w, h, null, true);
    }

    // Scale image to specific size (not maintain aspect ratio)
    public static Bitmap scale(final Bitmap image, final int width,
            final int height) {
        return scale(image, width, height, false);
    }

    // Scale image to specific size
    // If fill = true image is scaled uniformly to fill size and will need
    // to be cropped to fit size
    // If fill = false image is stretched to exactly the given size
    private static Bitmap scale(final Bitmap image, final int width,
            final int height, final boolean fill) {
        Bitmap scaled = null;
        if (!fill) {
            scaled = Bitmap.createScaledBitmap(image, width, height, true);
        } else {
            final int originalWidth = image.getWidth();
            final int originalHeight = image.getHeight();
            // Taking the larger of the two ratios makes both scaled sides reach the target, up to
            // truncation by the int casts, so only one side overflows and crop trims it.
            final float scale = Math.max((float) width / originalWidth,
                    (float) height / originalHeight);
            final int scaleWidth = (int) (originalWidth * scale);
            final int scaleHeight = (int) (originalHeight * scale);
            scaled = Bitmap.createScaledBitmap(image, scaleWidth, scaleHeight,
                    true);
        }
        return scaled;
    }

    /**
     * Returns JPEG bytes whose estimated base64 length is at most predictedOverhead, or null when
     * the image cannot be decoded, no attempt fits or any error is thrown. orientation is passed
     * to rotate as degrees and applied after decoding, before the size is measured.
     */
    public static byte[] compressToSize(final byte[] previewBytes,
            final int predictedOverhead, final int orientation,
            int maximumWidth, int maximumHeight) {
        try {
            final Point size = getImageSize(previewBytes);
            // Swaps the limits so their longer side matches the image's longer side, measured
            // before rotation; a 4000x3000 image with limits 480x640 is sampled against 640x480.
            // Square images keep the limits as given.
            if (size.x > size.y && maximumWidth < maximumHeight
                    || size.x < size.y && maximumHeight < maximumWidth) {
                final int temp = maximumHeight;
                maximumHeight = maximumWidth;
                maximumWidth = temp;
            }
            // Each pass decodes at sampleSize, rotates, tries quality 80 and then a reduced
            // quality, and only then halves the resolution by doubling sampleSize.
            int sampleSize = BitmapUtils.getMaximumSampleSize(previewBytes,
                    maximumWidth, maximumHeight);
            int attemptCount = 1;
            do {
                Bitmap bitmap = BitmapUtils.decodeResampled(previewBytes,
                        sampleSize);
                if (bitmap == null) {
                    return null;
                }
                if (orientation != 0) {
                    final Bitmap rotated = BitmapUtils.rotate(bitmap,
                            orientation);
                    if (rotated != null) {
                        bitmap.recycle();
                        bitmap = rotated;
                    }
                }
                // The estimate is checked against the budget before any bytes are kept, so a real
                // compression is done only for the setting that fits.
                int predictedSize = predictBase64Overhead(predictJPEGBytes(
                        bitmap, Bitmap.CompressFormat.JPEG,
                        IMAGE_COMPRESSION_QUALITY));
                if (predictedSize <= predictedOverhead) {
                    return BitmapUtils.toByteArray(bitmap,
                            Bitmap.CompressFormat.JPEG,
                            IMAGE_COMPRESSION_QUALITY);
                }
                // Assumes size falls roughly in proportion to quality: a budget of 30000 with
                // 40000 predicted gives 30000 * 80 / 40000 = 60, which is then measured; a result
                // below 50 skips straight to a smaller resolution.
                final int lastQuality = predictedOverhead
                        * IMAGE_COMPRESSION_QUALITY / predictedSize;
                if (lastQuality >= MINIMUM_IMAGE_COMPRESSION_QUALITY) {
                    predictedSize = predictBase64Overhead(predictJPEGBytes(
                            bitmap, Bitmap.CompressFormat.JPEG, lastQuality));
                    if (predictedSize <= predictedOverhead) {
                        return BitmapUtils.toByteArray(bitmap,
                                Bitmap.CompressFormat.JPEG, lastQuality);
                    }
                }
                // Frees this pass's pixels before the next decode at half the resolution.
                bitmap.recycle();
                sampleSize *= 2;
                attemptCount++;
            } while (attemptCount < NUMBER_OF_RESIZE_ATTEMPTS);
        } catch (final Throwable ex) {
            Log.e("TextOne", "Unable to compress image", ex);
        }
        return null;
    }

    /**
     * Same search as the byte-array version, but the Uri is opened through the content resolver
     * again for the size, for the sample size and for each decode, since every pass consumes its
     * stream.
     */
    public static byte[] compressToSize(final Context context, final Uri uri,
            final int predictedOverhead, final int orientation,
            int maximumWidth, int maximumHeight) {
        try {
            final Point size = getImageSize(context, uri);
            if (size.x > size.y && maximumWidth < maximumHeight
                    || size.x < size.y && maximumHeight < maximumWidth) {
                final int temp = maximumHeight;
                maximumHeight = maximumWidth;
                maximumWidth = temp;
            }
            int sampleSize = BitmapUtils.getMaximumSampleSize(context, uri,
                    maximumWidth, maximumHeight);
            int attemptCount = 1;
            do {
                Bitmap bitmap = BitmapUtils.decodeResampled(context, uri,
                        sampleSize);
                if (bitmap == null) {
                    return null;
                }
                if (orientation != 0) {
                    final Bitmap rotated = BitmapUtils.rotate(bitmap,
                            orientation);
                    if (rotated != null) {
                        bitmap.recycle();
                        bitmap = rotated;
                    }
                }
                int predictedSize = predictBase64Overhead(predictJPEGBytes(
                        bitmap, Bitmap.CompressFormat.JPEG,
                        IMAGE_COMPRESSION_QUALITY));
                if (predictedSize <= predictedOverhead) {
                    return BitmapUtils.toByteArray(bitmap,
                            Bitmap.CompressFormat.JPEG,
                            IMAGE_COMPRESSION_QUALITY);
                }
                final int lastQuality = predictedOverhead
                        * IMAGE_COMPRESSION_QUALITY / predictedSize;
                if (lastQuality >= MINIMUM_IMAGE_COMPRESSION_QUALITY) {
                    predictedSize = predictBase64Overhead(predictJPEGBytes(
                            bitmap, Bitmap.CompressFormat.JPEG, lastQuality));
                    if (predictedSize <= predictedOverhead) {
                        return BitmapUtils.toByteArray(bitmap,
                                Bitmap.CompressFormat.JPEG, lastQuality);
                    }
                }
                bitmap.recycle();
                sampleSize *= 2;
                attemptCount++;
            } while (attemptCount < NUMBER_OF_RESIZE_ATTEMPTS);
        } catch (final Throwable ex) {
            Log.e("TextOne", "Unable to compress image", ex);
        }
        return null;
    }

    /**
     * Returns a rotated copy through a matrix with filtering on; a 90 or 270 degree value swaps
     * width and height in the result.
     */
    public static Bitmap rotate(final Bitmap bitmap, final int orientation) {
        final Matrix mtx = new Matrix();
        mtx.postRotate(orientation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), mtx, true);
    }
}
