/*
 * Static helpers that show a short toast, either of given text or of an integer converted to its
 * decimal text.
 */
package cc.eltanix.bridge;

import android.content.Context;
import android.widget.Toast;

public class Toaster {

    public static void showToast(String text, Context context) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int number, Context context) {
        Toast.makeText(context, "" + number, Toast.LENGTH_SHORT).show();
    }
}
