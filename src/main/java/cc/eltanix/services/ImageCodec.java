/*
 * Converts Base64 image text either into a decoded Bitmap or into a data URI wrapped as a Uri.
 */
package cc.eltanix.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

public class ImageCodec {

    /**
     * Returns null when the bytes are not a decodable image.
     */
    public static Bitmap decodeBitmap(String buffer) {
        byte[] img = Base64.decode(buffer, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(img, 0, img.length);
    }

    /**
     * base64编码的图片解为Uri对象
     * @param buffer base64
     * @return Uri data
     */
    public static Uri toDataUri(String buffer) {
        return Uri.parse("data:mime/type;base64," + buffer);
    }
    
}
