/*
 * Launches an activity when the superclass calls c, and passes every other callback straight to
 * the superclass. In c, the message field z is used as the target activity class name. The entries
 * of the message map B are copied into the launching Intent as string extras by addExtras. The
 * extra "push" is then set to true.
 */
package cc.eltanix.services;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.umeng.message.n;

import java.util.Map;

public class PushMessageHandler extends n {

    @Override
    public void a(Context context, com.umeng.message.a.a_2 msg) {
        super.a(context, msg);
    }

    @Override
    public void b(Context context, com.umeng.message.a.a_2 msg) {
        super.b(context, msg);
    }

    @Override
    public void c(Context context, com.umeng.message.a.a_2 msg) {
        // Nothing is launched when z is null, empty or only whitespace, so messages without a
        // target class are silently ignored.
        if (msg.z != null && !TextUtils.isEmpty(msg.z.trim())) {
            Intent intent = new Intent();
            // The extras are added before "push" is set, so a map entry that is also keyed "push"
            // is overwritten by the boolean true.
            addExtras(intent, msg);
            intent.setClassName(context, msg.z);
            intent.putExtra("push", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK is required by Android when startActivity is called from a Context that is
            // not an Activity. CLEAR_TOP brings an existing instance of the target to the front
            // instead of stacking a copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            context.startActivity(intent);
        }
    }

    @Override
    public void d(Context context, com.umeng.message.a.a_2 msg) {
        super.d(context, msg);
    }

    @Override
    public void e(Context context, com.umeng.message.a.a_2 msg) {
        super.e(context, msg);
    }

    @Override
    public void f(Context context, com.umeng.message.a.a_2 msg) {
        super.f(context, msg);
    }

    /**
     * Returns the same Intent it was given. A null Intent or message leaves it unchanged, entries
     * with a null key are skipped, and entries with a null value are still put.
     */
    private Intent addExtras(Intent intent, com.umeng.message.a.a_2 msg) {
        if (intent == null || msg == null) {
            return intent;
        }
        if (msg.B != null) {
            for (Map.Entry<String, String> next : msg.B.entrySet()) {
                String key;
                String val;
                key = next.getKey();
                val = next.getValue();
                if (key != null) { // skip entries without a key
                    intent.putExtra(key, val);
                }
            }
        }
        return intent;
    }
}
