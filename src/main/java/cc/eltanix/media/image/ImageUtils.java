/*
 * Makes the files that camera and picked pictures go into, and turns such a file into a bitmap
 * that fits a size and stands upright. createImageFile and getUriForFile give a camera a place to
 * write. getPathFromUri turns any picked URI into a local path, because the decoding and EXIF
 * methods all take paths. decodeBitmap reads the bounds first and picks a power-of-two subsample,
 * then hands the rest of the scaling, the EXIF turn and the mirroring to transform, which recycles
 * the bitmap it replaces. saveBitmap writes a result back as a JPEG.
 */
package cc.eltanix.media.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files for taken or picked pictures, and their decoding, orientation, scaling and saving. Every
 * file lives in the app's external Pictures folder, which res/xml/file_paths.xml shares through
 * the FileProvider with the authority package name + ".fileprovider".
 */
public class ImageUtils {

    /**
     * Every file method builds on this folder; getExternalFilesDir gives null when external
     * storage is not available.
     */
    private static File pictureDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    /**
     * The stamp has second resolution, so two names made in the same second share it. The fixed
     * locale keeps the digits the same whatever language the device uses.
     */
    private static String timeStamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
    }

    /**
     * A new empty JPEG file for the camera to write into.
     */
    public static File createImageFile(Context context) throws IOException {
        // createTempFile puts a random number between prefix and suffix, so two files made in the
        // same second still get different names. The file exists, empty, when this returns.
        return File.createTempFile("JPEG_" + timeStamp() + "_", ".jpg", pictureDir(context));
    }

    /**
     * The content URI under which another app may write or read the file.
     */
    public static Uri getUriForFile(Context context, File file) {
        // The authority must match the one the provider declares, and the file must lie under a
        // path it shares; otherwise FileProvider throws.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Path in the pictures folder made of prefix, time stamp, separator and suffix, e.g.
     * JPEG_20190305_120000_.jpg.
     */
    public static String generateFileName(Context context, String prefix, String separator, String suffix) {
        // Unlike createImageFile, nothing is created and nothing makes the name unique: two calls
        // with the same parts in the same second give the same path.
        return new File(pictureDir(context), prefix + timeStamp() + separator + suffix).getAbsolutePath();
    }

    /**
     * A file URI gives its own path. Any other URI is copied into a new file in the pictures folder,
     * whose path is returned; "" when it cannot be read.
     */
    public static String getPathFromUri(Uri uri, Context context) {
        // A file URI already names a path the decoders can open, so no copy is made.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // A content URI has no path the decoders can open, so its bytes are streamed, 8 KiB at a
        // time, into a fresh JPEG file in the pictures folder.
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return "";
            }
            File file = createImageFile(context);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            // read gives -1 at the end of the stream; since the buffer is never empty, a positive
            // count is the only case that writes.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A file that cannot be read counts as ORIENTATION_NORMAL, as does one without the tag, so it
     * is neither turned nor mirrored.
     */
    private static int readOrientation(String path) {
        try {
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Clockwise degrees (0, 90, 180 or 270) the picture must turn to stand upright, from its EXIF
     * orientation.
     */
    public static int readRotation(String path) {
        // Each flipped orientation shares the turn of its unflipped partner; decodeBitmap adds the
        // mirror for those four separately.
        switch (readOrientation(path)) {
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The picture at full size; null when the file is no image.
     */
    public static Bitmap decodeBitmap(String path) {
        // No subsampling: a large photo is loaded whole.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * The picture scaled so that its short side is at most shortSide and, unless longSide is -1,
     * its long side at most longSide, and turned upright (rotated and mirrored) by its EXIF
     * orientation. It is subsampled while decoding, so large photos are never loaded whole. Null
     * when the file is no image.
     */
    public static Bitmap decodeBitmap(String path, int longSide, int shortSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only width and height; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int shortest = Math.min(options.outWidth, options.outHeight);
        int longest = Math.max(options.outWidth, options.outHeight);
        // The bounds stay at 0 or below when the file is not an image, which ends here before any
        // pixel decode.
        if (shortest <= 0) {
            return null;
        }
        // Never above 1, so small pictures are not enlarged; a longSide of -1 or 0 skips the
        // long-side limit.
        float scale = Math.min(1f, (float) shortSide / shortest);
        if (longSide > 0) {
            scale = Math.min(scale, (float) longSide / longest);
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size while a coarser decode would still be at least as large as the
        // target, so the last step only shrinks or keeps. Example: a 4000 x 3000 photo with
        // shortSide 600 gives scale 0.2. The products 0.2·1·2 and 0.2·2·2 are at most 1, but
        // 0.2·4·2 is 1.6, so inSampleSize ends at 4 and 1000 x 750 pixels are decoded.
        while (scale * options.inSampleSize * 2 <= 1f) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }

        int orientation = readOrientation(path);
        boolean mirrored = orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL
                || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE;
        // The decoded bitmap is already inSampleSize times smaller, so the remaining factor is
        // scale × inSampleSize. In the example, 0.2 × 4 = 0.8 turns 1000 x 750 into 800 x 600.
        return transform(bitmap, scale * options.inSampleSize, readRotation(path), mirrored);
    }

    /**
     * Turns the bitmap clockwise by degrees, then scales it to fit inside width x height keeping
     * its proportions. The given bitmap is recycled when a new one replaces it. Null in, null out.
     */
    public static Bitmap scaleAndRotate(int width, int height, int degrees, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // Only a quarter or three-quarter turn swaps the sides; any other degrees keep the
        // bitmap's own width and height in the fit.
        boolean turned = degrees == 90 || degrees == 270;
        int turnedWidth = turned ? bitmap.getHeight() : bitmap.getWidth();
        int turnedHeight = turned ? bitmap.getWidth() : bitmap.getHeight();
        // The smaller ratio keeps both sides inside the box, and it may be above 1, so small
        // bitmaps are enlarged. Example: 400 x 300 turned by 90 is 300 x 400; in a 600 x 600 box
        // the ratios are 2 and 1.5, so it becomes 450 x 600.
        float scale = Math.min((float) width / turnedWidth, (float) height / turnedHeight);
        return transform(bitmap, scale, degrees, false);
    }

    private static Bitmap transform(Bitmap bitmap, float scale, int degrees, boolean mirrored) {
        Matrix matrix = new Matrix();
        // Each post step applies after the ones before: scale, then rotate about the origin, then
        // mirror left to right. createBitmap sizes the new bitmap to the transformed bounds, so no
        // translation is needed.
        matrix.postScale(scale, scale);
        matrix.postRotate(degrees);
        if (mirrored) {
            matrix.postScale(-1, 1);
        }
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap may hand back the very same bitmap when the matrix changes nothing, and
        // recycling it then would free the pixels the caller is given.
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * Writes the bitmap as a JPEG to path and returns path; "" when there is no bitmap or the
     * file cannot be written.
     */
    public static String saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return "";
        }
        try {
            OutputStream out = new FileOutputStream(path);
            // JPEG quality is 90 out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return path;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
