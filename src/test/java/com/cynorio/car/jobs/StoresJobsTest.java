/*
 * Drives the app's store screens in Robolectric with native graphics: the map tab, the list tab,
 * the store page, comments, the store location map and hand-off to a navigation app. Each test
 * places the user at one fixed point, opens a screen through Host, taps views and waits with Idle
 * until the asynchronous requests have filled the screen. The helpers share that point through
 * system properties and PrefStore keys. They also talk to the backend directly through send, to
 * seed data or check results. Tests that add stores to Host.backend().list("stores") remove them
 * again in finally blocks, so later tests still see exactly three stores.
 */
package com.cynorio.car.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.PrefStore;
import cc.eltanix.request.Request;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.map.Marker;
import com.cynorio.car.R;
import com.cynorio.car.controllers.Welcome;
import com.cynorio.car.controllers.activities.Car.Maintenance;
import com.cynorio.car.controllers.activities.Home;
import com.cynorio.car.controllers.activities.Login;
import com.cynorio.car.controllers.activities.Map;
import com.cynorio.car.controllers.activities.MerchantPickActivity;
import com.cynorio.car.controllers.activities.Profile.Phone;
import com.cynorio.car.controllers.activities.Store.Comment;
import com.cynorio.car.controllers.activities.Store.Merchant;
import com.cynorio.car.controllers.fragments.ShopListFragment;
import com.cynorio.car.controllers.fragments.StoreMapFragment;
import com.loopj.android.http.RequestParams;
import com.synnapps.carouselview.CarouselView;

import host.Host;
import host.Idle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 8, the stores: map tab, list tab, store page, comments, store location and navigation,
 * run through the app's screens against the backend stand-in, located in Chengdu at store 1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoresJobsTest {

    /**
     * Kept as strings because they are used both as system properties and as PrefStore and request
     * values. Throughout, x carries the longitude and y the latitude.
     */
    private static final String LATITUDE = "30.6571", LONGITUDE = "104.0817";

    /**
     * Runs before every test. The permission test later expects preferences x and y to end up
     * equal to these properties, and it denies some of these permissions explicitly, so every
     * other test starts with all four granted.
     */
    @Before
    public void locateInChengdu() {
        System.setProperty("location.latitude", LATITUDE);
        System.setProperty("location.longitude", LONGITUDE);
        System.setProperty("location.city", "成都市");
        System.setProperty("location.citycode", "75");
        // Granting these up front keeps Home and the map tab from stopping at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * System properties live for the whole JVM, so they are cleared here to keep one test's place
     * from leaking into the next.
     */
    @After
    public void clearLocation() {
        for (String key : new String[]{"latitude", "longitude", "city", "citycode"}) {
            System.clearProperty("location." + key);
        }
    }

    // ---- helpers ----

    static class Answer extends ApiResponse {
        /**
         * Set by either callback, so a wait on it ends whether the backend answers with data or
         * with an error.
         */
        boolean done;

        @Override
        public ApiResponse parse() {
            done = true;
            return this;
        }

        @Override
        public ApiResponse parseError() {
            done = true;
            return this;
        }
    }

    /**
     * Sends one request straight to the backend and blocks until either parse or parseError has
     * run. Its pairs are flat key, value, key, value; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Answer send(String path, int method, String... pairs) throws Exception {
        Host.backend();
        RequestParams params = new RequestParams();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        Answer answer = new Answer();
        new Request(RuntimeEnvironment.getApplication()).setPath(path).setMethod(method).setParams(params)
                .setCallback(answer).execute();
        // Without this wait the caller would read the answer before the callback had filled it.
        Idle.until(() -> answer.done);
        return answer;
    }

    /** The list row of a store as api/store/index answers it from the located point. */
    private static String storeRow(int id) throws Exception {
        // Asks for the list around the located point with the same x and y the app stores, so the
        // row carries the same fields a real list row would. The id is then matched on the nested
        // store object.
        JSONArray rows = send("api/store/index", Request.METHOD_GET, "x", LONGITUDE, "y", LATITUDE).getJsonArray();
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getJSONObject("store").getInt("id") == id) {
                return rows.getJSONObject(i).toString();
            }
        }
        // Fails the test rather than returning null, so a missing seed shows up here and not as a
        // later NullPointerException.
        throw new AssertionError("no store " + id);
    }

    /**
     * Opens the store page the way a list row does, with the row JSON in the "store" extra. The
     * place is stored first because the page shows the distance from it; store 1 reads "0m".
     */
    private static Merchant storePage(int id) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        new PrefStore(app).putString("x", LONGITUDE).putString("y", LATITUDE).putString("city_name", "成都市");
        Merchant page = Host.open(Merchant.class, new Intent(app, Merchant.class).putExtra("store", storeRow(id)));
        // The page is ready only once storeDetail exists and its WebView has been given HTML
        // through loadDataWithBaseURL. Checks on the description read that last load.
        Idle.until(() -> page.storeDetail != null && shadowOf(page.storeDetail).getLastLoadDataWithBaseURL() != null);
        return page;
    }

    /** Home as README's start opens it: the splash screen locates the user and follows to Home. */
    private static Home homeFromStart() {
        // The one-element array lets the lambda store the intent it found, since a lambda can't
        // assign a local variable. Host.next() is polled until Welcome starts something, and that
        // intent is then followed to open Home.
        Host.open(Welcome.class, null);
        Intent[] next = new Intent[1];
        Idle.until(() -> (next[0] = Host.next()) != null);
        return (Home) Host.follow(next[0]);
    }

    /** Home with the place Welcome saves (x, y, city) already stored. */
    private static Home home() {
        // Writes the same keys Welcome would save, so Home can be opened directly without the
        // splash screen and its wait.
        Context app = RuntimeEnvironment.getApplication();
        new PrefStore(app).putString("x", LONGITUDE).putString("y", LATITUDE).putString("city_id", "33008")
                .putString("city_name", "成都市");
        return Host.open(Home.class, new Intent(app, Home.class).putExtra("rs", true));
    }

    /**
     * Returns the first attached fragment of the given type. It throws an AssertionError when
     * there is none, so a tab that failed to switch fails right here.
     */
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static StoreMapFragment mapTab(Home home) {
        // The bottom tab is found by its view tag, and tag "2" is the one that brings up
        // StoreMapFragment. settle lets the fragment transaction run before the lookup.
        home.getWindow().getDecorView().findViewWithTag("2").performClick();
        Idle.settle();
        return fragment(home, StoreMapFragment.class);
    }

    private static ShopListFragment listTab(Home home) {
        // The list is reached through the map tab, because map_block on that screen switches to
        // ShopListFragment.
        mapTab(home);
        home.findViewById(R.id.map_block).performClick();
        Idle.settle();
        ShopListFragment list = fragment(home, ShopListFragment.class);
        // The wait for rows comes before the layout. Laying out an empty RecyclerView creates no
        // view holders, and row() would then find nothing.
        Idle.until(() -> list.storeAdapter.getItemCount() > 0);
        layOut(list.shopList);
        return list;
    }

    private static BaiduMap baiduMap(View root) {
        return ((MapView) root.findViewById(R.id.map)).getMap();
    }

    /**
     * Gives the view an exact 1080 by 1700 frame, so the RecyclerView binds its visible rows and
     * paging listeners see a real scroll position. settle then runs any loads this triggers.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1700, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1700);
        Idle.settle();
    }

    private static List<String> names(ShopListFragment list) throws Exception {
        List<String> names = new ArrayList<>();
        // Reads names from the adapter's JSON rows, not from views, so rows that are scrolled off
        // screen are counted too.
        for (JSONObject row : list.storeAdapter.getItems()) {
            names.add(row.getJSONObject("store").getString("name"));
        }
        return names;
    }

    /** The row view of the list at this adapter position. */
    private static View row(RecyclerView list, int position) {
        // A position outside the laid-out frame has no view holder, and .itemView then throws
        // NullPointerException. Tests only use positions 0 to 2, which fit in 1700 pixels.
        layOut(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Opens the dropdown behind one filter block and taps the option whose first text equals item.
     * The list then reloads asynchronously, so callers wait on the item count or order afterwards.
     */
    private static ShopListFragment choose(ShopListFragment list, int block, String item) throws Exception {
        list.getView().findViewById(block).performClick();
        Idle.settle();
        // The options live in the dropdown's popup window, not in the fragment's view tree, so
        // they are looked up through popupWindow.
        RecyclerView options = (RecyclerView) list.dropdown.popupWindow.getContentView().findViewById(R.id.dropdown_list);
        layOut(options);
        for (int i = 0; i < options.getAdapter().getItemCount(); i++) {
            TextView text = firstText(row(options, i));
            if (text != null && item.equals(text.getText().toString())) {
                Host.tap(options, i);
                Idle.settle();
                return list;
            }
        }
        // Reached when no option's text matches. Option texts must match exactly, including any
        // spaces.
        throw new AssertionError("no option " + item);
    }

    /**
     * Depth-first and in child order, so for a row it returns the first TextView in the layout, or
     * null when there is none.
     */
    private static TextView firstText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = firstText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Registers a package named com.baidu.BaiduMap with the shadow package manager. The navigation
     * tests use it to switch between prompting for a map app and handing the route to it.
     */
    private static void installMapApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.baidu.BaiduMap";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Takes the next started activity off the queue, so each call consumes one intent. It asserts
     * by class name, which is why callers pass getName().
     */
    private static Intent started(String className) {
        Intent next = Host.next();
        assertTrue("nothing started", next != null);
        assertEquals(className, next.getComponent().getClassName());
        return next;
    }

    // ---- job 1: stores on the map ----

    @Test
    public void mapTabShowsStoresByDistanceAsMarkersWhoseCardsOpenTheStore() throws Exception {
        // Uses homeFromStart so the place reaches preferences through Welcome itself, not through
        // the home() shortcut.
        Home home = homeFromStart();
        StoreMapFragment map = mapTab(home);
        BaiduMap baiduMap = baiduMap(map.getView());
        Idle.until(() -> baiduMap.getMarkers().size() == 3);

        PrefStore prefs = new PrefStore(home);
        assertEquals(LONGITUDE, prefs.getString("x"));
        assertEquals(LATITUDE, prefs.getString("y"));
        // Nearest first: store 1 stands at the user's place, store 3 is in Mianyang.
        assertEquals(30.6571, baiduMap.getMarkers().get(0).getPosition().latitude, 1e-6);
        // Store 2 is the second nearest. 2.72Km below matches the straight-line distance from the
        // located point to its point (30.6741, 104.0612): about 1.89 km north and 1.96 km east.
        assertEquals(104.0612, baiduMap.getMarkers().get(1).getPosition().longitude, 1e-6);
        assertEquals(31.464, baiduMap.getMarkers().get(2).getPosition().latitude, 1e-6);

        // Moving the map asks again around the new centre, without adding a store twice.
        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(
                new MapStatus.Builder().target(new LatLng(31.4, 104.7)).zoom(15).build()));
        Idle.settle();
        // The new centre at 31.4, 104.7 lies near store 3, so the second answer returns stores
        // already on the map. Three markers means they were merged, not added again.
        assertEquals(3, baiduMap.getMarkers().size());

        // Marker 1 is store 2 by the distance order checked above, so the card shows its name, its
        // 4.80 rating and the 2.72 km distance.
        baiduMap.performMarkerClick(baiduMap.getMarkers().get(1));
        Idle.settle();
        View card = map.getView().findViewById(R.id.store_detail);
        assertEquals(View.VISIBLE, card.getVisibility());
        List<String> texts = Host.texts(home);
        assertTrue(texts.toString(), texts.contains("青羊快修店") && texts.contains("4.80分") && texts.contains("2.72Km"));
        Host.screenshot(home, "stores-map-card");

        card.findViewById(R.id.store_block).performClick();
        Intent merchant = started(Merchant.class.getName());
        assertEquals(2, new JSONObject(merchant.getStringExtra("store")).getJSONObject("store").getInt("id"));
        // Nobody is logged in in this test, so booking from the card is expected to go to Login,
        // not to Maintenance.
        card.findViewById(R.id.go_service).performClick();
        started(Login.class.getName());

        // Re-centre on the located point.
        map.getView().findViewById(R.id.focus_location).performClick();
        // The tolerance is 1e-4, looser than elsewhere, leaving room for float rounding in the map
        // status.
        assertEquals(30.6571, baiduMap.getMapStatus().target.latitude, 1e-4);
        assertEquals(104.0817, baiduMap.getMapStatus().target.longitude, 1e-4);
    }

    @Test
    public void mapTabLocatesTheUserOnceTheAskedPermissionsAreGranted() throws Exception {
        // Denies three of the permissions granted in setup, so opening the map tab has to ask for
        // them.
        android.app.Application app = RuntimeEnvironment.getApplication();
        String[] missing = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(app).denyPermissions(missing);
        // Welcome without a fix leaves the place at 0.0, 0.0.
        new PrefStore(app).putString("x", "0.0").putString("y", "0.0").putString("city_id", "33008");
        Home home = Host.open(Home.class, new Intent(app, Home.class).putExtra("rs", false));
        mapTab(home);
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(missing)));
        // Nothing is located while the request is still open.
        assertEquals("0.0", new PrefStore(app).getString("x"));

        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED for every
        // permission, so this replays the user accepting them all.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        // Locating runs asynchronously after the grant, so the test polls until x holds the
        // system-property longitude.
        Idle.until(() -> LONGITUDE.equals(new PrefStore(app).getString("x")));
        assertEquals(LATITUDE, new PrefStore(app).getString("y"));
    }

    @Test
    public void bookingFromTheMapCardAndAListRowNeedsLoginAndCarriesTheStore() throws Exception {
        Home home = home();
        StoreMapFragment map = mapTab(home);
        BaiduMap baiduMap = baiduMap(map.getView());
        Idle.until(() -> baiduMap.getMarkers().size() == 3);
        // Marker 2 is store 3, the farthest one. Logging in before the tap makes booking start
        // Maintenance with the store id as a string extra.
        baiduMap.performMarkerClick(baiduMap.getMarkers().get(2));
        View card = map.getView().findViewById(R.id.store_detail);
        Host.logIn();
        card.findViewById(R.id.go_service).performClick();
        assertEquals("3", started(Maintenance.class.getName()).getStringExtra("store"));

        ShopListFragment list = listTab(home);
        // Row 1 in the distance-ordered list is store 2, which matches the "2" expected.
        row(list.shopList, 1).findViewById(R.id.go_service).performClick();
        assertEquals("2", started(Maintenance.class.getName()).getStringExtra("store"));
        // Removing "member" is enough to count as logged out, so the same tap now goes to Login.
        new PrefStore(home).remove("member");
        row(list.shopList, 1).findViewById(R.id.go_service).performClick();
        started(Login.class.getName());
    }

    // ---- job 2: stores in a list ----

    @Test
    public void listTabFiltersByDistrictSortsByRatingAndOpensTheStore() throws Exception {
        Home home = homeFromStart();
        ShopListFragment list = listTab(home);
        // Default order is by distance: store 1 at the located point, then store 2, then store 3
        // in Mianyang.
        assertEquals(Arrays.asList("锦江汽车服务中心", "青羊快修店", "涪城汽车养护站"), names(list));
        Host.screenshot(home, "stores-list");

        // The district filter keeps only the store in that district, and choosing the unlimited
        // option brings all three back.
        choose(list, R.id.select_area_block, "青羊区");
        Idle.until(() -> list.storeAdapter.getItemCount() == 1);
        assertEquals(Arrays.asList("青羊快修店"), names(list));
        choose(list, R.id.select_area_block, "不限区域");
        Idle.until(() -> list.storeAdapter.getItemCount() == 3);
        choose(list, R.id.select_sort_block, "评分最高");
        // The wait has to be on the order, since sorting keeps the count at 3. names throws
        // checked exceptions, so the lambda rethrows them as AssertionError.
        Idle.until(() -> {
            try {
                return names(list).get(0).equals("青羊快修店");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Store 2 rates 4.80 and store 1 rates 4.5, so they swap places while store 3 stays last.
        assertEquals(Arrays.asList("青羊快修店", "锦江汽车服务中心", "涪城汽车养护站"), names(list));
        Host.screenshot(home, "stores-list-rating");

        // After the rating sort, row 1 is store 1, so the page opens with id 1 and not 2.
        row(list.shopList, 1).findViewById(R.id.store_block).performClick();
        Intent merchant = started(Merchant.class.getName());
        assertEquals(1, new JSONObject(merchant.getStringExtra("store")).getJSONObject("store").getInt("id"));
    }

    @Test
    public void listLoadsTheNextPageAtItsEnd() throws Exception {
        // The list is changed in place and restored by length in finally, so a failed assertion
        // can't leave extra stores behind for other tests.
        JSONArray stores = Host.backend().list("stores");
        int before = stores.length();
        try {
            for (int i = 0; i < 22; i++) {
                // Each copy sits 0.001 degrees of longitude further east, about 0.1 km per step up
                // to 2.1 km. That keeps all 22 nearer than store 2 at 2.72 km, so store 3 stays
                // the farthest of the 25.
                stores.put(new JSONObject(stores.getJSONObject(0).toString()).put("id", 900 + i)
                        .put("name", "分店" + i).put("x", 104.0817 + 0.001 * (i + 1)));
            }
            ShopListFragment list = listTab(home());
            // The first page holds 20 of the 25 stores. Scrolling to index 19, the last loaded
            // row, must fetch the remaining 5.
            assertEquals(20, list.storeAdapter.getItemCount());
            list.shopList.scrollToPosition(19);
            layOut(list.shopList);
            Idle.until(() -> list.storeAdapter.getItemCount() == 25);
            // With the order by distance, index 24 is store 3, which proves the second page was
            // appended rather than replacing the first.
            assertEquals("涪城汽车养护站", names(list).get(24));
        } finally {
            while (stores.length() > before) {
                stores.remove(stores.length() - 1);
            }
        }
    }

    @Test
    public void pickModeReturnsTheTappedStoreToBooking() throws Exception {
        new PrefStore(RuntimeEnvironment.getApplication()).putString("x", LONGITUDE).putString("y", LATITUDE)
                .putString("city_id", "33008");
        // In pick mode the same list fragment is hosted by MerchantPickActivity. Tapping a store
        // here returns a result instead of opening the store page.
        MerchantPickActivity pick = Host.open(MerchantPickActivity.class, null);
        ShopListFragment list = fragment(pick, ShopListFragment.class);
        Idle.until(() -> list.storeAdapter.getItemCount() == 3);
        row(list.shopList, 1).findViewById(R.id.store_block).performClick();
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals("2", shadowOf(pick).getResultIntent().getStringExtra("store"));
        // Nothing is started: the activity only finishes with the store id, 2 for row 1, as its
        // result.
        assertNull(Host.next());
    }

    // ---- job 3: the store page ----

    private static View withText(Activity activity, String text) {
        // found.get(0) throws IndexOutOfBoundsException when no view has the text, so a missing
        // label fails the test there.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static List<String> dialogTexts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        // A dialog has its own window, so its texts aren't part of the activity's decor view and
        // are collected separately.
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Hidden TextViews are skipped, so an unused title or message slot adds no empty or stale
        // entries. Children are still walked whatever the parent's visibility.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void storePageShowsTheStoreAndOpensMapCallAndBooking() throws Exception {
        Merchant page = storePage(1);
        List<String> texts = Host.texts(page);
        for (String text : new String[]{"锦江汽车服务中心", "08:30—18:00", "锦江区东大街100号", "0m", "4.5分", "已有120人保养"}) {
            assertTrue(text + " in " + texts, texts.contains(text));
        }
        CarouselView banners = (CarouselView) page.findViewById(R.id.banners);
        // CarouselView's first child is its ViewPager, and the adapter count is the number of
        // banner images, here 2.
        assertEquals(2, ((ViewPager) banners.getChildAt(0)).getAdapter().getCount());
        assertTrue(shadowOf(page.storeDetail).getLastLoadDataWithBaseURL().data.contains("专业保养"));
        Host.screenshot(page, "store-page");

        page.findViewById(R.id.address_block).performClick();
        Intent map = started(Map.class.getName());
        // The Map screen gets the store's point as double extras, with x the longitude and y the
        // latitude, as in preferences.
        assertEquals(104.0817, map.getDoubleExtra("x", 0), 1e-9);
        assertEquals(30.6571, map.getDoubleExtra("y", 0), 1e-9);

        page.findViewById(R.id.call).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Tapping call only opens a confirmation; no dial intent is started until the positive
        // button is pressed.
        assertNull(Host.next());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.settle();
        Intent dial = Host.next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:028-80000001", dial.getDataString());

        withText(page, "预约保养").performClick();
        // This runs before Host.logIn, and the store page's booking button is expected to go
        // straight to Maintenance with store id "1".
        assertEquals("1", started(Maintenance.class.getName()).getStringExtra("store"));

        Host.logIn();
        page.findViewById(R.id.collect_button).performClick();
        Idle.until(() -> "门店收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        // type "1" asks the backend for favourite stores. The count goes from 1 to 0 across the
        // two taps, so the same button adds a favourite and then removes it.
        assertEquals(1, send("api/favourite/list", Request.METHOD_GET, "type", "1").getJsonArray().length());
        page.findViewById(R.id.collect_button).performClick();
        Idle.until(() -> "门店收藏取消成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, send("api/favourite/list", Request.METHOD_GET, "type", "1").getJsonArray().length());
    }

    @Test
    public void favouriteNeedsABoundPhoneAndShowsTheBackendsRefusal() throws Exception {
        Merchant page = storePage(2);
        page.findViewById(R.id.collect_button).performClick();
        // Without a member the toast and the Phone screen come right away, with no request, so no
        // wait is needed.
        assertEquals("必须绑定手机!", ShadowToast.getTextOfLatestToast());
        started(Phone.class.getName());

        PrefStore prefs = new PrefStore(page);
        // A member with id 0 is still treated as having no bound phone.
        prefs.putJson("member", new JSONObject().put("id", 0).put("name", "微信用户"));
        page.findViewById(R.id.collect_button).performClick();
        started(Phone.class.getName());

        // A member the backend no longer knows (no session for this device) is sent to Login.
        prefs.putJson("member", new JSONObject().put("id", 7).put("name", "张三"));
        page.findViewById(R.id.collect_button).performClick();
        // This refusal comes from a request, so the Login start is asynchronous and the test polls
        // for it.
        Idle.until(() -> shadowOf(page).peekNextStartedActivity() != null);
        started(Login.class.getName());

        // Another refusal shows the backend's message: the store closed while its page was open.
        Host.logIn();
        JSONArray stores = Host.backend().list("stores");
        stores.put(new JSONObject(stores.getJSONObject(0).toString()).put("id", 951).put("name", "旧店"));
        Merchant closed;
        try {
            closed = storePage(951);
        } finally {
            // The store is removed right after its page has loaded, so the favourite request below
            // asks about a store the backend no longer has, and its refusal message is shown as a
            // toast.
            stores.remove(stores.length() - 1);
        }
        closed.findViewById(R.id.collect_button).performClick();
        Idle.until(() -> "门店不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- job 4: the store's comments ----

    @Test
    public void commentsOpenFromTheStorePageNewestFirstAndPaged() throws Exception {
        Host.logIn();
        for (int i = 0; i < 21; i++) {
            // Posts 21 comments for store 3 while logged in, one more than a page holds, numbered
            // 0 to 20 in the order they were added.
            send("api/comment/add", Request.METHOD_POST, "anonymous", "0", "brief", "评论" + i, "store_id", "3",
                    "maintain_order", "0", "level", "4");
        }
        Merchant page = storePage(3);
        page.findViewById(R.id.see_comments).performClick();
        Intent open = started(Comment.class.getName());
        assertEquals(3, open.getIntExtra("id", 0));
        Comment comments = (Comment) Host.follow(open);
        // The first page is 20. Newest first means comment 20 leads.
        Idle.until(() -> comments.adapter.getItemCount() == 20);
        assertEquals("评论20", comments.adapter.getItems().get(0).getString("brief"));
        layOut(comments.recyclerView);
        Host.screenshot(comments, "store-comments");
        comments.recyclerView.scrollToPosition(19);
        layOut(comments.recyclerView);
        // Exactly 21 after paging, so these are store 3's only comments, and the oldest, comment
        // 0, ends the list at index 20.
        Idle.until(() -> comments.adapter.getItemCount() == 21);
        assertEquals("评论0", comments.adapter.getItems().get(20).getString("brief"));
    }

    @Test
    public void aStoreWithoutCommentsOpensNoCommentList() throws Exception {
        JSONArray stores = Host.backend().list("stores");
        // A copy of store 1's row under a new id, so it has no comments of its own.
        stores.put(new JSONObject(stores.getJSONObject(0).toString()).put("id", 950).put("name", "新店"));
        try {
            Merchant page = storePage(950);
            page.findViewById(R.id.see_comments).performClick();
            // With no comments, tapping see_comments starts nothing at all, not even an empty
            // list.
            assertNull(Host.next());
        } finally {
            stores.remove(stores.length() - 1);
        }
    }

    // ---- job 5: the store's location ----

    @Test
    public void mapShowsTheStoresPointAsAMarker() throws Exception {
        Merchant page = storePage(2);
        page.findViewById(R.id.address_block).performClick();
        // Follows the intent from address_block into the Map activity itself, checking what it
        // draws, not just its extras.
        Map map = (Map) Host.follow(Host.next());
        List<Marker> markers = map.baiduMap.getMarkers();
        assertEquals(1, markers.size());
        assertEquals(30.6741, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(104.0612, markers.get(0).getPosition().longitude, 1e-9);
        // The map is centred on the store's point as well as marking it.
        assertEquals(30.6741, map.baiduMap.getMapStatus().target.latitude, 1e-9);
        assertTrue(Host.texts(map).contains("门店位置"));
        Host.screenshot(map, "store-location");
    }

    // ---- job 6: navigation ----

    @Test
    public void navigationFromTheMapCardHandsBothPointsToTheMapApp() throws Exception {
        installMapApp();
        StoreMapFragment map = mapTab(home());
        BaiduMap baiduMap = baiduMap(map.getView());
        Idle.until(() -> baiduMap.getMarkers().size() == 3);
        baiduMap.performMarkerClick(baiduMap.getMarkers().get(1));
        // Marker 1 is store 2 again. The guide button builds a direction URI for the installed app
        // with the located point as origin.
        map.getView().findViewById(R.id.guider_button).performClick();
        Intent directions = Host.next();
        assertEquals("com.baidu.BaiduMap", directions.getPackage());
        String uri = directions.getDataString();
        assertTrue(uri, uri.startsWith("bdapp://map/direction?origin=latlng:30.6571,104.0817|name:我的位置"
                + "&destination=latlng:30.6741,104.0612|name:青羊快修店"));
        // The origin region is the city name stored by home().
        assertTrue(uri, uri.contains("origin_region=成都市"));
    }

    @Test
    public void listAndStorePageNavigateOrPromptForTheMapApp() throws Exception {
        ShopListFragment list = listTab(home());
        // Row 2 is store 3. No map app is installed yet, so a prompt appears instead of an intent.
        row(list.shopList, 2).findViewById(R.id.guider_button).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(dialogTexts(prompt).toString(), dialogTexts(prompt).contains("没有找到导航应用"));
        // The prompt's positive button carries empty text, and no activity is started.
        assertEquals("", ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertNull(Host.next());
        prompt.dismiss();

        Merchant page = storePage(3);
        page.findViewById(R.id.guider_button).performClick();
        // The store page shows its own prompt, a dialog other than the list's one.
        assertTrue(ShadowDialog.getLatestDialog() != prompt && ShadowDialog.getLatestDialog().isShowing());
        assertNull(Host.next());

        installMapApp();
        page.findViewById(R.id.guider_button).performClick();
        // Once the package exists, both the store page and the list row hand store 3's point to
        // the app; the list row is reused from before the install.
        assertTrue(Host.next().getDataString().contains("destination=latlng:31.464,104.7417|name:涪城汽车养护站"));
        row(list.shopList, 2).findViewById(R.id.guider_button).performClick();
        assertTrue(Host.next().getDataString().contains("destination=latlng:31.464,104.7417|name:涪城汽车养护站"));
    }
}
