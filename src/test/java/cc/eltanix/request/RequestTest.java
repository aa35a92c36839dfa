/*
 * Runs Request against a local Backend that is started once for the class. Each test adds a route,
 * sends one request and polls with Idle.until until the Recorder callback has run. The tests check
 * three things: a POST carries its params and the stored token, an error status reaches parseError
 * with its message, and paging headers turn into Pager fields.
 */
package cc.eltanix.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;
import host.Idle;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    /**
     * done is set on either path, so Idle.until ends on success and on failure alike; failed is
     * set only by parseError.
     */
    static class Recorder extends ApiResponse {
        boolean done, failed;

        @Override
        public ApiResponse parse() {
            done = true;
            return this;
        }

        @Override
        public ApiResponse parseError() {
            done = failed = true;
            return this;
        }
    }

    @Test
    public void callCarriesTokenAndParamsAndCallbackSeesBody() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Backend.Call> seen = new ArrayList<>();
        backend.route("POST", "test/echo", call -> {
            seen.add(call);
            return Backend.Answer.of(new JSONObject().put("name", call.get("name")));
        });
        RequestParams params = new RequestParams();
        // A non-ASCII value, which must come back unchanged in the echoed body.
        params.put("name", "张三");
        Recorder recorder = new Recorder();
        new Request(context).setPath("test/echo").setMethod(Request.METHOD_POST).setParams(params)
                .setCallback(recorder).execute();
        Idle.until(() -> recorder.done);

        assertEquals(200, recorder.getStatusCode());
        assertEquals("张三", recorder.getJsonObject().getString("name"));
        // The token the backend saw on the call must be the one TokenManager keeps for this
        // context.
        assertEquals(TokenManager.getToken(context), seen.get(0).token);
    }

    @Test
    public void failureReachesParseErrorWithDecodedMessage() throws Exception {
        // The request below has no setMethod, and this route is registered for GET.
        backend.route("GET", "test/refuse", call -> Backend.Answer.error(403, "请先登录"));
        Recorder recorder = new Recorder();
        new Request(RuntimeEnvironment.getApplication()).setPath("test/refuse")
                .setCallback(recorder).execute();
        Idle.until(() -> recorder.done);

        assertTrue(recorder.failed);
        assertEquals(403, recorder.getStatusCode());
        assertEquals("请先登录", recorder.getMessage());
    }

    @Test
    public void pagingHeadersReachThePager() throws Exception {
        backend.route("GET", "test/rows", call -> {
            List<Integer> rows = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                rows.add(i);
            }
            // Backend.page cuts the rows to the requested page and writes the paging headers.
            return Backend.page(call, rows);
        });
        RequestParams params = new RequestParams();
        params.put("size", 2);
        params.put("page", 1);
        Recorder recorder = new Recorder();
        new Request(RuntimeEnvironment.getApplication()).setPath("test/rows").setParams(params)
                .setCallback(recorder).execute();
        Idle.until(() -> recorder.done);
        Pager pager = new Pager();
        pager.updateFrom(recorder);

        // With size 2, page 1 covers rows 2 and 3 out of rows 0 to 4. After updateFrom the pager
        // points at page 2, which still holds row 4, so hasMore is true.
        assertEquals(new JSONArray("[2,3]").toString(), recorder.getJsonArray().toString());
        assertEquals(5, pager.total);
        assertEquals(2, pager.size);
        assertEquals(2, pager.page);
        assertTrue(pager.hasMore());
    }
}
