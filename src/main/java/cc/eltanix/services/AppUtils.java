/*
 * Static helpers over an Android Context: a random per-install identifier, display metrics,
 * package version and installed-package checks. It also does Base64-then-URL decoding of
 * parameters, bitmap scaling and hex MD5 digests. Each method stands alone, and failures mostly
 * come back as empty strings or null rather than exceptions.
 */
package cc.eltanix.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AppUtils {
    /**
     * 获取 用户设备的 唯一标识码
     *
     * @return Android Device UUID
     */
    public static String getUuid(Context context) {
        // Generates a random UUID on the first call and keeps it in a separate preferences file,
        // so later calls on the same install return the same value; clearing app data produces a
        // new one. The commit after apply writes synchronously, so the value is on disk before the
        // method returns.
        SharedPreferences sharedPreferences = context.getSharedPreferences("uuid", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (sharedPreferences.getString("uuid", null) == null) {
            editor.putString("uuid", UUID.randomUUID().toString());
            editor.apply();
            editor.commit();
        }
        return sharedPreferences.getString("uuid", "");
    }

    /**
     * @return density
     */
    public static float getDensity(Context context) {
        return getDisplayMetrics(context).density;
    }

    /**
     * @return getWidthPixels of Device
     */
    public static float getWidthPixels(Context context) {
        // widthPixels is an int, widened to float on return; the same holds for heightPixels.
        return getDisplayMetrics(context).widthPixels;
    }

    /**
     * @return getHeightPixels of Device
     */
    public static float getHeightPixels(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Null gives an empty string; invalid Base64 throws IllegalArgumentException, and decoded
     * bytes become text in the platform default charset.
     */
    private static String base64Decode(String str) {
        return null == str ? "" : new String(Base64.decode(str, Base64.DEFAULT));
    }

    /**
     * URL参数解码
     */
    public static String decodeParam(String param) {
        // Reverses Base64 and then URL encoding: "YSUyMGI=" decodes to "a%20b" and then to "a b".
        // Null or empty input returns an empty string.
        String ret = "";
        if (null == param || param.length() < 1) {
            return ret;
        }
        param = base64Decode(param);
        try {
            ret = URLDecoder.decode(param, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return ret;
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    /**
     * Returns null when the lookup fails, so getVersionName and getVersionCode then throw
     * NullPointerException.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * 缩放位图
     * @param bitmap 原始图
     * @param w width
     * @param h height
     * @return 返回大小为 w*h 的 原图缩放图
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int w, int h) {
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * 计算文本摘要，返回十六进制字符串
     */
    public static String toHexDigest(String text) {
        // Hashes the UTF-8 bytes with MD5 and writes two lowercase hex digits per byte, giving 32
        // characters. The & 255 treats each byte as unsigned, and the zero pad turns 0x0A into
        // "0a" rather than "a". Null or empty text returns an empty string.
        String ret = "";
        if (null == text || text.length() < 1) {
            return ret;
        }
        byte[] digest;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            digest = messageDigest.digest(text.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return ret;
        }
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte item : digest) {
            if ((item & 255) < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(item & 255));
        }
        return sb.toString();
    }

    /**
     * Lists all installed packages and looks for an exact package-name match; a null list yields
     * false.
     */
    public static boolean isInstalled(Context context, String pkgName) {
        List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);
        List<String> pName = new ArrayList<>();
        if(pinfo != null){
            for(int i = 0; i < pinfo.size(); i++){
                pName.add(pinfo.get(i).packageName);
            }
        }
        return pName.contains(pkgName);
    }
}
