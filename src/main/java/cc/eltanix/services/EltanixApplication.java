/*
 * Application subclass that sets up third-party SDKs in onCreate and keeps lists of open
 * activities, so exitApp can finish them all and end the process. Activities register through
 * trackActivity, which also drops any that are already finishing. The static instance is assigned
 * in onCreate; before that, getInstance constructs a separate object.
 */
package cc.eltanix.services;

import android.app.Activity;
import android.app.Application;
import android.support.v7.app.AppCompatActivity;

import com.baidu.mapapi.SDKInitializer;
import com.umeng.message.PushAgent;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EltanixApplication extends Application {

    /**
     * There are two lists because the overload is chosen by static type: an AppCompatActivity
     * passed as an Activity lands in the second list.
     */
    private List<AppCompatActivity> appCompatActivities = new LinkedList<>();
    private List<Activity> activities = new LinkedList<>();

    private static EltanixApplication instance;

    public PushAgent pushAgent;

    /**
     * Runs when the system instantiates the application, before onCreate.
     */
    public EltanixApplication() {
        // 第三方登录账号设置
        // 微信
        PlatformConfig.setWeixin("", "");
        // 新浪微博
        PlatformConfig.setSinaWeibo("", "");
        // QQ空间
        PlatformConfig.setQQZone("", "");

    }

    public static EltanixApplication getInstance() {
        if (null == instance) {
            instance = new EltanixApplication();
        }
        return instance;
    }

    public void trackActivity(AppCompatActivity activity) {
        for (Iterator<AppCompatActivity> it = appCompatActivities.iterator(); it.hasNext(); ) {
            if (it.next().isFinishing()) it.remove();
        }
        appCompatActivities.add(activity);
    }

    public void trackActivity(Activity activity) {
        for (Iterator<Activity> it = activities.iterator(); it.hasNext(); ) {
            if (it.next().isFinishing()) it.remove();
        }
        activities.add(activity);
    }

    /**
     * Finishes every tracked activity, then System.exit(0) terminates the process.
     */
    public void exitApp() {
        for (AppCompatActivity activity : appCompatActivities) {
            activity.finish();
        }
        for (Activity activity : activities) {
            activity.finish();
        }
        System.exit(0);
    }

    /**
     * Initializes the social-share SDK, the map SDK and the Fresco image pipeline before any
     * activity uses them, then sets up push messaging with a PushMessageHandler.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Config.REDIRECT_URL = "";
        UMShareAPI.get(this);
        SDKInitializer.initialize(getApplicationContext());
        com.facebook.drawee.backends.pipeline.Fresco.initialize(this);

        pushAgent = PushAgent.a(this);
        pushAgent.a(false);
        PushMessageHandler pushMessageHandler = new PushMessageHandler();
        pushAgent.b(pushMessageHandler);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
