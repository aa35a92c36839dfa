/*
 * Stand-in for the Tencent WeChat SDK's BaseResp: not the real SDK; an answer handed to the app.
 * toBundle writes it into intent extras and fromBundle reads it back, which is how the stand-in
 * IWXAPI carries it to the app's activities (a test can build such an intent the same way).
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    /** Extras key of the answer's type, read by handleIntent to rebuild the right answer. */
    public static final String EXTRA_TYPE = "wxapi_resp_type";
    private static final String EXTRA_ERR_CODE = "wxapi_resp_err_code";
    private static final String EXTRA_ERR_STR = "wxapi_resp_err_str";

    public int errCode;
    /** The payment app's words on a failure, or null. */
    public String errStr;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(EXTRA_TYPE, getType());
        bundle.putInt(EXTRA_ERR_CODE, errCode);
        bundle.putString(EXTRA_ERR_STR, errStr);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt(EXTRA_ERR_CODE);
        errStr = bundle.getString(EXTRA_ERR_STR);
    }
}
