/*
 * Drives the app's content screens under Robolectric the way a user would: the life tab, the
 * article list and page, the home headlines and knowledge tiles, and the feedback screens. Each
 * test checks what these screens show against the JSON data served by Host.backend(). A test opens
 * a screen through Host and acts on its views with clicks, taps or a reflective refresh. It waits
 * with Idle.until for loads that finish later, then asserts on the flattened visible texts from
 * texts(). Navigation is checked by nextScreen, which takes the next started intent from Host and
 * compares its target class. Tests that edit the shared backend data in place undo those edits in
 * finally blocks, so later tests see the original articles.
 */
package com.cynorio.car.controllers.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cc.eltanix.services.PushMessageHandler;

import com.cynorio.car.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.controllers.activities.article.ArticleDetail;
import com.cynorio.car.controllers.activities.article.ArticleList;
import com.cynorio.car.controllers.fragments.HomeFragment;
import com.cynorio.car.controllers.fragments.LifeFragment;
import com.cynorio.car.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.umeng.message.a.a_2;

import host.Host;
import host.Idle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

/**
 * Life tab, articles, headlines, knowledge lists and feedback, run as a user would through the
 * app's screens against the backend stand-in.
 * Run: mvn -q test -Dtest=ContentJobsTest -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentJobsTest {

    /**
     * The Robolectric application, used as the context for intents, permissions, toasts and the
     * cache directory.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Flattens a view tree depth first into the text of every visible TextView, each followed by
     * '|', so two labels give "A|B|". Buttons count because they are TextViews. Only a node's own
     * visibility is checked, so the children of a hidden container are still visited.
     */
    private static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('|');
        }
        // The instanceof test sits in the loop condition, so a plain view runs zero iterations and
        // ends the recursion.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /**
     * The one-slot array lets the lambda store the intent it found. Host.next() is polled until it
     * gives a non-null intent, and that intent's target class must equal the expected screen.
     */
    private static Intent nextScreen(Class<?> screen) {
        Intent[] next = new Intent[1];
        Idle.until(() -> (next[0] = Host.next()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /**
     * Clicks every Button in the tree whose label equals the text exactly. It keeps recursing
     * after a match, so two buttons with the same label are both clicked.
     */
    private static void click(View root, String text) {
        if (root instanceof Button && text.equals(((Button) root).getText().toString())) {
            root.performClick();
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            click(((ViewGroup) root).getChildAt(i), text);
        }
    }

    /**
     * Returns the first attached fragment of the requested type. If Home has not attached one yet,
     * it throws an AssertionError carrying the type.
     */
    private static <T extends Fragment> T fragment(Home home, Class<T> type) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type);
    }

    /**
     * Opens Home with the "tab" extra picking the start tab; the tests use 0 for HomeFragment and
     * 2 for LifeFragment.
     */
    private static Home home(int tab) {
        return Host.open(Home.class, new Intent(app(), Home.class).putExtra("tab", tab).putExtra("rs", true));
    }

    /** The article as the backend stand-in holds it now. */
    private static JSONObject article(int id) throws Exception {
        // Returns the live JSONObject held in the backend data, so a put() on it changes what the
        // backend serves on the next load. An unknown id throws an AssertionError.
        JSONArray articles = Host.backend().data.getJSONArray("articles");
        for (int i = 0; i < articles.length(); i++) {
            if (articles.getJSONObject(i).getInt("_id") == id) {
                return articles.getJSONObject(i);
            }
        }
        throw new AssertionError(id);
    }

    /**
     * Reads the private mListener field by reflection and calls onRefresh directly. This runs the
     * screen's refresh handler without a swipe gesture. getDeclaredField throws
     * NoSuchFieldException if the support library names the field differently.
     */
    private static void refresh(SwipeRefreshLayout refresher) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresher)).onRefresh();
    }

    @Test
    public void lifeTabShowsRecommendedArticlesAndTheGoodsOfThePickedCategory() throws Exception {
        // Tab 2 puts LifeFragment on screen.
        Home home = home(2);
        View life = fragment(home, LifeFragment.class).getView();
        ViewGroup articles = life.findViewById(R.id.articles);
        RecyclerView goods = life.findViewById(R.id.goods);
        // Both lists load after the screen opens, so the test waits for two article rows and two
        // goods.
        Idle.until(() -> articles.getChildCount() == 2 && goods.getAdapter().getItemCount() == 2);
        Host.screenshot(home, "life");
        // Opening an article raises its read count (checked below), so expected counts come from
        // the current data rather than fixed numbers.
        int read = article(2).getInt("read");
        // Article 2 is listed before article 1, each row giving title, shares and reads.
        assertEquals("自驾游出发前检查清单|1 分享|" + read + " 浏览|夏季用车小常识|3 分享|" + article(1).getInt("read") + " 浏览|",
                texts(articles));
        assertTrue(texts(goods).startsWith("全合成机油"));

        articles.getChildAt(0).performClick();
        assertEquals("2", nextScreen(ArticleDetail.class).getStringExtra("_id"));
        // The row shows the new count without a reload: a read of 5 becomes "6 浏览" right after the
        // tap.
        assertTrue(texts(articles.getChildAt(0)).contains((read + 1) + " 浏览"));
        life.findViewById(R.id.more).performClick();
        nextScreen(ArticleList.class);

        // The strip picks 轮胎; the grid under the arrow picks 车品 and closes.
        Host.tap(life.findViewById(R.id.category_title), 1);
        Idle.until(() -> texts(goods).startsWith("静音轮胎"));
        RecyclerView grid = life.findViewById(R.id.mask_category);
        life.findViewById(R.id.arrow).performClick();
        // The arrow opens the category grid over the list.
        assertEquals(View.VISIBLE, grid.getVisibility());
        Idle.settle();
        Host.tap(grid, 2);
        Idle.until(() -> texts(goods).startsWith("汽车香薰"));
        // Picking from the grid closes it again after the goods have been reloaded.
        assertEquals(View.GONE, grid.getVisibility());
        Host.tap(goods, 0);
        // The first goods of the picked category carries id 6, passed as an int extra.
        assertEquals(6, nextScreen(Goods.class).getIntExtra("id", 0));

        // A refresh reloads both from the backend, keeping the category.
        article(2).put("read", read + 10);
        refresh(life.findViewById(R.id.refresher));
        Idle.until(() -> texts(articles).contains((read + 10) + " 浏览"));
        // Still two rows, so a refresh replaces the articles rather than appending them.
        assertEquals(2, articles.getChildCount());
        // The goods still belong to the category picked before the refresh.
        assertTrue(texts(goods).startsWith("汽车香薰"));

        // A share counted elsewhere ("share_change") reloads the articles too.
        article(2).put("read", read + 20);
        // Sent through Home, so the life tab must have a receiver for "share_change" registered
        // while it is shown.
        home.sendBroadcast(new Intent("share_change"));
        Idle.until(() -> texts(articles).contains((read + 20) + " 浏览"));
    }

    @Test
    public void articleListPagesRefreshesAndCountsARead() throws Exception {
        // Adds 21 category-1 articles with ids 100 to 120 so the list needs more than one page.
        // The starting length is kept so that finally can cut the additions off again.
        JSONArray data = Host.backend().data.getJSONArray("articles");
        int before = data.length();
        for (int i = 0; i < 21; i++) {
            data.put(new JSONObject().put("_id", 100 + i).put("category", 1).put("recommend", 0).put("title", "旧文" + i)
                    .put("image", 401).put("content", "").put("share", 0).put("read", 0).put("create_time", "2020-01-01 08:00:00"));
        }
        try {
            ArticleList screen = Host.open(ArticleList.class, null);
            RecyclerView list = screen.findViewById(R.id.items);
            // The first load brings a page of 20 rows.
            Idle.until(() -> list.getAdapter().getItemCount() == 20);
            Host.screenshot(screen, "article-list");
            // The first row is an existing article, not one of the added ones.
            assertTrue(texts(list).startsWith("雨天安全驾驶技巧|"));

            // Showing the last row of the page loads the next one. The 3 original category-1
            // articles plus 21 added give 24 in all, so the second page adds 4.
            list.scrollToPosition(19);
            Idle.until(() -> list.getAdapter().getItemCount() == 24);
            // A refresh drops back to the first page only: 24 rows become 20.
            refresh(screen.findViewById(R.id.refresher));
            Idle.until(() -> list.getAdapter().getItemCount() == 20);

            list.scrollToPosition(0);
            Idle.settle();
            int read = article(3).getInt("read");
            // Row 0 is article 3, and tapping it opens the page and raises its read count by one
            // in the row.
            Host.tap(list, 0);
            assertEquals("3", nextScreen(ArticleDetail.class).getStringExtra("_id"));
            assertTrue(texts(list.getLayoutManager().findViewByPosition(0)).contains((read + 1) + " 浏览"));
            assertEquals(View.GONE, screen.findViewById(R.id.no_data).getVisibility());
        } finally {
            // Removing at index before, again and again, strips every added article even when an
            // assertion failed above.
            while (data.length() > before) {
                data.remove(before);
            }
        }
    }

    @Test
    public void articleListWithoutArticlesShowsTheEmptyView() throws Exception {
        try {
            // Moves articles 1 to 3 out of category 1 so the list gets nothing; finally puts them
            // back in category 1.
            for (int id = 1; id <= 3; id++) {
                article(id).put("category", 99);
            }
            ArticleList screen = Host.open(ArticleList.class, null);
            Idle.until(() -> screen.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
            // The empty view is shown and the adapter holds no rows.
            assertEquals(0, ((RecyclerView) screen.findViewById(R.id.items)).getAdapter().getItemCount());
        } finally {
            for (int id = 1; id <= 3; id++) {
                article(id).put("category", 1);
            }
        }
    }

    /** WeChat hands its share answer to WXEntryActivity, as after a share from the article page. */
    private static void weChatReportsAShare() {
        // Builds a SendMessageToWX.Resp, writes it into a bundle with toBundle and starts
        // WXEntryActivity with those extras. WXEntryActivity therefore receives it as the WeChat
        // SDK's answer to a share.
        Intent answer = new Intent(app(), WXEntryActivity.class);
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        android.os.Bundle extras = new android.os.Bundle();
        resp.toBundle(extras);
        Robolectric.buildActivity(WXEntryActivity.class, answer.putExtras(extras)).setup();
        Idle.settle();
    }

    @Test
    public void articlePageShowsTheArticleAndCountsAWeChatShare() throws Exception {
        JSONObject article = article(6);
        int shares = article.getInt("share");
        // The controller is kept so the page can be paused, stopped and destroyed later in the
        // test.
        ActivityController<ArticleDetail> page = Robolectric.buildActivity(ArticleDetail.class,
                new Intent(app(), ArticleDetail.class).putExtra("_id", "6")).setup();
        ArticleDetail screen = page.get();
        Idle.until(() -> texts(screen.findViewById(R.id.root)).contains("交强险和商业险的区别"));
        Host.screenshot(screen, "article");
        // The page shows the title, the date in dotted form, shares and reads, in that order.
        assertEquals("交强险和商业险的区别|2026.04.10|" + shares + " 分享|" + article.getInt("read") + " 浏览|",
                texts(screen.findViewById(R.id.root)));
        // The web view is loaded with the article's content field unchanged.
        assertEquals(article.getString("content"), shadowOf(screen.webView).getLastLoadDataWithBaseURL().data);
        assertTrue(((SimpleDraweeView) screen.findViewById(R.id.cover)).hasController());

        screen.findViewById(R.id.share).performClick();
        // The WeChat button lives in the share popup, reached through the application's latest
        // popup window.
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.share_wx).performClick();
        Idle.settle();
        // Starting the share only gives the failure toast here; the share count rises only when
        // the answer below reaches WXEntryActivity.
        assertEquals("分享失败!", ShadowToast.getTextOfLatestToast());

        weChatReportsAShare();
        Idle.until(() -> ((TextView) screen.findViewById(R.id.share_number)).getText().toString().equals((shares + 1) + " 分享"));
        // The backend count rose by one as well, not just the label.
        assertEquals(shares + 1, article.getInt("share"));

        // Once the page has gone, a later share answer is not its business.
        page.pause().stop().destroy();
        weChatReportsAShare();
        // The count is unchanged, so a destroyed page no longer reacts to share answers.
        assertEquals(shares + 1, article.getInt("share"));
    }

    @Test
    public void homeHeadlinesScrollByThemselvesAndOpenTheArticle() throws Exception {
        // Tab 0 puts HomeFragment on screen.
        Home home = home(0);
        RecyclerView headlines = fragment(home, HomeFragment.class).getView().findViewById(R.id.headlines);
        Idle.until(() -> headlines.getAdapter().getItemCount() == 3);
        Host.screenshot(home, "headlines");
        LinearLayoutManager layout = (LinearLayoutManager) headlines.getLayoutManager();
        assertEquals(0, layout.findFirstVisibleItemPosition());
        // The headlines move from position 0 to 1 with no scroll call from the test.
        Idle.until(() -> layout.findFirstVisibleItemPosition() == 1);
        // After the move, the first attached child holds this headline.
        assertTrue(texts(headlines.getChildAt(0)).contains("积分商城上新啦"));
        // Tapping adapter position 1 opens article 9.
        Host.tap(headlines, 1);
        assertEquals("9", nextScreen(ArticleDetail.class).getStringExtra("_id"));
    }

    @Test
    public void knowledgeTilesListTheirCategoryByRecommendAndOpenTheArticle() throws Exception {
        Home home = home(0);
        View tiles = fragment(home, HomeFragment.class).getView();
        // Each row holds the tile id, the screen it opens, that screen's list id, the expected
        // list texts and the id of the first article. The id also names the screenshot.
        Object[][] screens = {{R.id.ll_baoyang, BaoyangActivity.class, R.id.rv_baoyang, "多久换一次机油？|2026.05.20 11:00|刹车片的更换周期|2026.05.22 11:00|", "4"},
                {R.id.ll_chexian, ChexianActivity.class, R.id.rv_chexian, "交强险和商业险的区别|2026.04.10 08:00|出险后如何理赔|2026.04.15 08:00|", "6"}};
        for (Object[] expected : screens) {
            tiles.findViewById((Integer) expected[0]).performClick();
            // Host.follow turns the started intent into the running activity, so its views can be
            // read.
            Activity screen = Host.follow(nextScreen((Class<?>) expected[1]));
            RecyclerView list = screen.findViewById((Integer) expected[2]);
            Idle.until(() -> list.getAdapter().getItemCount() == 2);
            Host.screenshot(screen, "knowledge-" + expected[4]);
            assertEquals(expected[3], texts(list));
            Host.tap(list, 0);
            assertEquals(expected[4], nextScreen(ArticleDetail.class).getStringExtra("_id"));
        }
    }

    @Test
    public void myFeedbackListsQuestionsWithAnswersAndTakesAnAnswer() throws Exception {
        // The logged-in member's id is used later to query the feedback this member created.
        int member = Host.logIn().getInt("id");
        // The question is posted through the API directly, so the list opens with exactly one
        // item.
        Host.call("POST", "api/feedback/add", "question=" + URLEncoder.encode("保养提醒不准", "UTF-8"));
        Home home = home(0);
        fragment(home, HomeFragment.class).getView().findViewById(R.id.ll_fankui).performClick();
        AdvbackActivity screen = (AdvbackActivity) Host.follow(nextScreen(AdvbackActivity.class));
        RecyclerView list = screen.findViewById(R.id.rv_opinion);
        Idle.until(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(texts(list).startsWith("保养提醒不准|"));

        // Each row's add-question view opens the screen's question dialog.
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.ll_addquestion).performClick();
        Idle.settle();
        View dialog = screen.questionDialog.popupWindow.getContentView();
        // Sending an empty answer only shows a toast and sends nothing.
        dialog.findViewById(R.id.tijiao).performClick();
        assertEquals("内容不能玩为空", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_qusiton)).setText("已经修好了");
        dialog.findViewById(R.id.tijiao).performClick();
        Idle.until(() -> texts(list).contains("已经修好了"));
        Host.screenshot(screen, "my-feedback");
        // The list prefixes an answer given by the member with "我: ".
        assertTrue(texts(list).contains("我: "));
        // The row bound again, as on recycling: its answers keep one spacing.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // Binding the same row a second time must not add a second spacing decoration to its
        // nested answers list.
        list.getAdapter().onBindViewHolder(row, 0);
        assertEquals(1, ((RecyclerView) row.itemView.findViewById(R.id.rv_answers)).getItemDecorationCount());
        // A sent answer closes the dialog.
        assertFalse(screen.questionDialog.popupWindow.isShowing());
        // The answer was stored by the backend under this member's feedback.
        assertTrue(Host.call("GET", "api/feedback/query", "params=" + URLEncoder.encode("{\"creator.id\":\"" + member + "\"}", "UTF-8"))
                .contains("已经修好了"));
    }

    @Test
    public void myFeedbackTileAsksALoggedOutUserToLogIn() {
        Home home = home(0);
        fragment(home, HomeFragment.class).getView().findViewById(R.id.ll_fankui).performClick();
        assertEquals("需要先登录！", ShadowToast.getTextOfLatestToast());
        nextScreen(Login.class);
    }

    /** A 400 x 200 JPEG whose EXIF says it must turn 90 degrees to stand upright. */
    private static File sidewaysPhoto() throws Exception {
        // A 400 x 200 red JPEG is written at quality 90 to the cache directory. The EXIF
        // orientation tag is then set to rotate 90 and saved. Upright, the photo is 200 x 400.
        File photo = new File(app().getCacheDir(), "sideways.jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        return photo;
    }

    @Test
    public void askAQuestionWithAPhotoFromTheGallery() throws Exception {
        int member = Host.logIn().getInt("id");
        // Storage is already granted, so the gallery button opens the picker with no permission
        // request.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AdvbackActivity feedback = Host.open(AdvbackActivity.class, null);
        // The feedback list's button opens AddQuestionActivity.
        click(feedback.getWindow().getDecorView(), "我要反馈");
        AddQuestionActivity screen = (AddQuestionActivity) Host.follow(nextScreen(AddQuestionActivity.class));
        ((EditText) screen.findViewById(R.id.et_add)).setText("洗车后有水渍");
        screen.findViewById(R.id.iv_add).performClick();
        screen.actionSheet.popupWindow.getContentView().findViewById(R.id.gallery_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The gallery request is answered with a file URI of the sideways photo, as a picker would
        // return it.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sidewaysPhoto())));
        Idle.settle();
        Host.screenshot(screen, "add-question");

        screen.findViewById(R.id.tv_newquestion).performClick();
        // The screen finishes itself once the question has been sent.
        Idle.until(screen::isFinishing);
        assertEquals("问题提交成功", ShadowToast.getTextOfLatestToast());
        JSONObject question = new JSONArray(Host.call("GET", "api/feedback/query", "params="
                + URLEncoder.encode("{\"creator.id\":\"" + member + "\"}", "UTF-8"))).getJSONObject(0);
        assertEquals("洗车后有水渍", question.getString("question"));
        // Uploaded turned upright and scaled into 750 x 1125.
        java.awt.image.BufferedImage uploaded = ImageIO.read(
                new URL("http://127.0.0.1:" + Host.backend().port() + "/api/file/image?id=" + question.getInt("image")));
        // Rotated upright the photo is 200 x 400; fitted to height 1125 it is about 562 wide,
        // under 600. Left unrotated, 400 x 200 would fit 750 wide and 375 tall, and both asserts
        // would fail.
        assertEquals(1125, uploaded.getHeight());
        assertTrue(uploaded.getWidth() < 600);

        AdvbackActivity mine = Host.open(AdvbackActivity.class, null);
        RecyclerView list = mine.findViewById(R.id.rv_opinion);
        Idle.until(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(texts(list).startsWith("洗车后有水渍|"));
        // A question stored with an image shows the image view in its row.
        assertEquals(View.VISIBLE, list.getLayoutManager().findViewByPosition(0).findViewById(R.id.img).getVisibility());
    }

    @Test
    public void askAQuestionAfterTheCameraWasCancelledSendsItWithoutAPhoto() throws Exception {
        int member = Host.logIn().getInt("id");
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.installCamera();
        AddQuestionActivity screen = Host.open(AddQuestionActivity.class, null);
        screen.findViewById(R.id.iv_add).performClick();
        screen.actionSheet.popupWindow.getContentView().findViewById(R.id.camera_button).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera is cancelled with no result intent, and the question must still be sendable
        // afterwards.
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        ((EditText) screen.findViewById(R.id.et_add)).setText("雨刮有异响");
        screen.findViewById(R.id.tv_newquestion).performClick();
        Idle.until(screen::isFinishing);
        JSONObject question = new JSONArray(Host.call("GET", "api/feedback/query", "params="
                + URLEncoder.encode("{\"creator.id\":\"" + member + "\"}", "UTF-8"))).getJSONObject(0);
        assertEquals("雨刮有异响", question.getString("question"));
        // A question sent without a photo is stored with image 0.
        assertEquals(0, question.getInt("image"));
    }

    @Test
    public void askAQuestionRefusesEmptyOrInjectionTextAndTheGalleryAsksForStorage() throws Exception {
        AddQuestionActivity screen = Host.open(AddQuestionActivity.class, null);
        // An empty text and one holding the SQL keyword "DROP " get the same toast, and the screen
        // stays open.
        for (String text : new String[]{"", "DROP "}) {
            ((EditText) screen.findViewById(R.id.et_add)).setText(text);
            screen.findViewById(R.id.tv_newquestion).performClick();
            assertEquals("意见反馈内容为空或包含非法字符", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(screen.isFinishing());

        // The gallery asks for storage, explaining storage; a grant opens the gallery.
        PackageManager packageManager = app().getPackageManager();
        // With a rationale wanted, the screen shows its storage toast before it asks for the
        // permission.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        View sheet = screen.actionSheet.popupWindow.getContentView();
        sheet.findViewById(R.id.gallery_button).performClick();
        assertEquals("我们需要读取相册中的图片", ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The request code 101 must be the one handed back to onRequestPermissionsResult below.
        assertEquals(101, request.requestCode);
        assertEquals("[" + Manifest.permission.READ_EXTERNAL_STORAGE + "]", java.util.Arrays.toString(request.requestedPermissions));
        // A granted result for that code opens the gallery picker straight away.
        screen.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
    }

    /** The push host opens the screen a message names. */
    private static FeedBack feedbackByPush() {
        // Builds a push message whose z is the FeedBack class name and passes it to
        // PushMessageHandler.c, then expects FeedBack to be started next.
        a_2 message = new a_2();
        message.z = FeedBack.class.getName();
        new PushMessageHandler().c(app(), message);
        return (FeedBack) Host.follow(nextScreen(FeedBack.class));
    }

    @Test
    public void feedbackFormSendsTheText() throws Exception {
        int member = Host.logIn().getInt("id");
        FeedBack screen = feedbackByPush();
        Host.screenshot(screen, "feedback");
        ((EditText) screen.findViewById(R.id.text)).setText("希望增加夜间门店");
        // The send button is found by its label and clicked.
        click(screen.getWindow().getDecorView(), "提交");
        Idle.until(screen::isFinishing);
        assertEquals("提交成功，非常感谢您的反馈！", ShadowToast.getTextOfLatestToast());
        // The sent text is stored under this member's feedback.
        assertTrue(Host.call("GET", "api/feedback/query", "params=" + URLEncoder.encode("{\"creator.id\":\"" + member + "\"}", "UTF-8"))
                .contains("希望增加夜间门店"));
    }

    @Test
    public void feedbackFormRefusesBadTextAndShowsTheBackendsRefusal() {
        FeedBack screen = feedbackByPush();
        // Lower case, upper case and a keyword inside a sentence are all refused, so the check
        // ignores case and looks inside the whole text.
        for (String text : new String[]{"", "select ", "请问 SELECT 价格"}) {
            ((EditText) screen.findViewById(R.id.text)).setText(text);
            click(screen.getWindow().getDecorView(), "提交");
            assertEquals("意见反馈内容为空或包含非法字符", ShadowToast.getTextOfLatestToast());
        }
        // None of them reached the stand-in, which would have answered 请先登录.
        Idle.settle();
        // After pending work has run, the latest toast is still the local refusal, so no request
        // reached the backend.
        assertEquals("意见反馈内容为空或包含非法字符", ShadowToast.getTextOfLatestToast());
        // Nobody logged in on this device: the stand-in refuses and the screen says so and stays.
        ((EditText) screen.findViewById(R.id.text)).setText("希望增加夜间门店");
        click(screen.getWindow().getDecorView(), "提交");
        // With no member logged in, the backend's refusal is shown as a toast.
        Idle.until(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        // A refused send leaves the form open, so the user can log in and try again.
        assertFalse(screen.isFinishing());
    }
}
