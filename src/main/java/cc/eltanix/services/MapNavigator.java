/*
 * Starts driving directions in an installed map app, or offers to download one. navigateToMap
 * walks mapPackages in order and launches the first installed app with an intent built by
 * buildNavigationUri. The three arrays are parallel and indexed the same way. If no listed app is
 * installed, promptInstall shows a dialog whose positive button opens the first download URL with
 * ACTION_VIEW.
 */
package cc.eltanix.services;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import java.net.URISyntaxException;
import java.util.Locale;

public class MapNavigator {
    public static final String[] mapPackages = {
            "com.baidu.BaiduMap"
    };
    public static final String[] mapAppNames = {
            ""
    };

    public static final String[] downloadUrls = {
            "http://mobile.baidu.com/item?docid=9831351"
    };

    /**
     * Takes longitude before latitude for both points, and buildNavigationUri reorders them. Once
     * an installed package is found the loop stops, even if the intent could not be built.
     */
    public static void navigateToMap(Context context,
                                     double sLng, double sLat, double dLng, double dLat,
                                     String dName, String city)
    {
        boolean installed = false;
        for (String pkg: MapNavigator.mapPackages) {
            if (AppUtils.isInstalled(context, pkg)) {
                installed = true;
                Intent intent = null;
                try {
                    intent = Intent.getIntent(buildNavigationUri(sLng, sLat, dLng, dLat, dName, city));
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (intent != null) {
                    context.startActivity(intent);
                }
                break;
            }
        }
        if (!installed) {
            promptInstall(context, mapAppNames[0], downloadUrls[0]);
        }
    }

    /**
     * Emits latitude,longitude pairs in bd09ll coordinates, so a start of (116.4, 39.9) becomes
     * latlng:39.9,116.4. dName and city are inserted as given, without URL encoding.
     */
    public static String buildNavigationUri(double sLng, double sLat, double dLng, double dLat, String dName,
                                            String city)
    {
        return String.format(Locale.CHINA, "intent://map/direction?origin=latlng:%s|name:我的位置&destination=latlng:%s|name:%s&coord_type=bd09ll&mode=driving&origin_region=%s&src=示例公司|示例应用#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end",
                sLat + "," + sLng, dLat + "," + dLng, dName, city);
    }

    /**
     * The context must be able to show a dialog, such as an Activity; both buttons dismiss the
     * dialog first.
     */
    public static void promptInstall(final Context context, String mapName, final String downloadUrl) {
        new AlertDialog.Builder(context).setTitle("没有找到导航应用")
                .setMessage("" + mapName + "才能继续，是否安装？")
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                        context.startActivity(launch);
                    }
                }).setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }
}
