package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;

import cc.eltanix.core.PrefStore;
import cc.eltanix.request.TokenManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Plays the app's host under Robolectric: starts the backend stand-in, opens activities the way
 * the system would, follows the intents they start, and reads what a screen shows.
 */
public class Host {

    /**
     * Seeds the phone suffix for logIn. It starts at a random value below 50,000,000 and counts
     * up, so numbers differ within a run and a clash with an earlier run's numbers is unlikely.
     */
    private static int phones = new Random().nextInt(50000000);

    public static Backend backend() {
        try {
            return Backend.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        backend();
        // FileProvider keeps the folders it shares in a static cache, while each test has folders of its own.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // A null intent becomes an explicit one for the screen class. A followed intent is passed
        // on whole, so its extras reach the activity.
        ActivityController<T> controller = Robolectric.buildActivity(screen,
                intent == null ? new Intent(RuntimeEnvironment.getApplication(), screen) : intent);
        // setup() takes the activity through create, start, post-create, resume and visible before
        // it is returned.
        T activity = controller.setup().get();
        // Work the screen posted while starting, such as loopj answers, runs only once the paused
        // main looper is driven.
        Idle.settle();
        return activity;
    }

    /** A camera app on the device, for the screens' 拍照. */
    public static void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Without this entry no activity resolves for an image-capture intent, so a screen that
        // looks for a camera would find none.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** The next activity the app asked the system to start, or null. */
    public static Intent next() {
        // Each call removes the intent it returns, so the following call yields the one started
        // after it; with nothing started it gives null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the activity the last one started, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Intent intent) {
        try {
            // The intent must name a component class; an implicit or null intent gives a
            // NullPointerException here, and a class that cannot be loaded fails the test.
            return open((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the visible text views of a screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Walks depth first, parent before children, and a view that is INVISIBLE or GONE cuts off its
     * whole subtree; a layout holding a title "A" and a GONE group with "B" yields [A].
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and entered text are listed;
        // empty texts are dropped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen into a PNG (needs Robolectric's native graphics mode). */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Fixed sizes, so every shot is 1080 by 1920 whatever display Robolectric emulates.
        int width = 1080, height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; a later shot with the same name replaces the earlier
        // one.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }

    /** The list's row at this adapter position, laid out as on the screenshot's screen. */
    public static View row(RecyclerView list, int position) {
        // Scrolling first makes the layout manager place the wanted position among the rows it
        // lays out.
        list.scrollToPosition(position);
        // Same width as the screenshot; the height follows the content up to 1920, so a row beyond
        // that may not be laid out and then fails below.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
        View row = list.getLayoutManager().findViewByPosition(position);
        if (row == null) {
            throw new AssertionError("no row " + position);
        }
        return row;
    }

    /** A finger tap on the list row at this adapter position, as the rows' touch listeners read it. */
    public static void tap(RecyclerView list, int position) {
        // A second tap soon after the first would read as a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View row = row(list, position);
        // Centre of the row in the list's coordinates, since the events go to the list; a row 1080
        // wide at top 200 and 100 high is tapped at (540, 250).
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Both events share one down time and the up comes 50 ms later by event time, well short
        // of a long press, so the rows read a single short tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Idle.settle();
    }

    /** A new member signed up and logged in through the stand-in with this device's token, stored as Login stores it. */
    public static JSONObject logIn() {
        try {
            Backend backend = backend();
            // A counter of 1234567 gives 13701234567, eleven digits; the counter then moves on, so
            // the next logIn signs up another number.
            String mobile = String.format("137%08d", phones++);
            String token = TokenManager.getToken(RuntimeEnvironment.getApplication());
            call("GET", "api/member/captcha", "");
            call("GET", "api/member/code", "register=0&mobile=" + mobile + "&captcha=" + backend.captcha(token));
            call("POST", "api/member/register", "username=" + mobile + "&password=secret1&code=" + backend.smsCode(mobile));
            JSONObject member = new JSONObject(call("POST", "api/member/login", "username=" + mobile + "&password=secret1"));
            // Stored under "member", so screens opened afterwards find this member signed in.
            new PrefStore(RuntimeEnvironment.getApplication()).putJson("member", member);
            return member;
        } catch (Exception e) {
            // A failed step, a rejected status or a login answer that is not a JSON object fails
            // the test.
            throw new AssertionError(e);
        }
    }

    /** One call to the stand-in with this device's token, for what another screen or a member does; the answer's body. */
    public static String call(String method, String path, String form) throws Exception {
        // GET sends the form as a query string, appended only when non-empty; every other method
        // sends it as a url-encoded body. The form goes out as given, so callers encode values
        // themselves.
        boolean query = method.equals("GET");
        URL url = new URL("http://127.0.0.1:" + backend().port() + "/" + path + (query && !form.isEmpty() ? "?" + form : ""));
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        http.setRequestMethod(method);
        // The token the app itself uses, so the call counts as coming from this device.
        http.setRequestProperty("token", TokenManager.getToken(RuntimeEnvironment.getApplication()));
        if (!query) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = http.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // 423: settled by coin, as the callers read it.
        int status = http.getResponseCode();
        // Below 300 the body is the answer; 423 is returned too, read from the error stream; any
        // other status from 300 up fails with, for example, "api/member/login answered 500".
        if (status >= 300 && status != 423) {
            throw new AssertionError(path + " answered " + status);
        }
        try (InputStream in = status < 300 ? http.getInputStream() : http.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
