/*
 * Builds a Dialog whose body is an inflated layout. The Builder collects a context, a layout, a
 * title, two button texts, view ids for a message text and two buttons, and one shared click
 * listener. create() looks up each id in the inflated view, fills in its text, and wires each
 * button to call that listener with the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE. The context
 * must be set before setContentView, because inflation uses it. A layout must be set before
 * create() whenever any id is above zero.
 */
package cc.eltanix.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CustomDialog extends Dialog {
    public CustomDialog(Context context) {
        super(context);
    }

    public CustomDialog(Context context, int style) {
        super(context, style);
    }

    public CustomDialog(Context context, boolean cancel, OnCancelListener cancelListener) {
        super(context, cancel, cancelListener);
    }

    public static class Builder {

        private String title;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener clickListener;
        /**
         * Holds the layout inflated by setContentView; create() searches it for the ids and makes
         * it the dialog body.
         */
        private View contentView;
        private Context context;
        private int messageId;
        private int positiveButtonId;
        private int negativeButtonId;

        public Context getContext() {
            return context;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public String getTitle() {
            return title;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPositiveText(String text) {
            this.positiveText = text;
            return this;
        }

        public Builder setNegativeText(String text) {
            this.negativeText = text;
            return this;
        }

        public View getContentView() {
            return contentView;
        }

        public View findViewById(int viewId) {
            // Gives null when no layout has been inflated, so callers can reach views in the
            // layout before create() is called.
            return contentView != null ? getContentView().findViewById(viewId) : null;
        }

        public Builder setContentView(int layoutId) {
            // Inflation needs a context; without one the content view is reset to null, dropping
            // any layout inflated earlier.
            if (getContext() != null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // No parent is passed, so the view stays detached until create() hands it to the
                // dialog.
                contentView = inflater.inflate(layoutId, null);
            } else
                contentView = null;
            return this;
        }

        public DialogInterface.OnClickListener getClickListener() {
            return clickListener;
        }

        public Builder setClickListener(DialogInterface.OnClickListener clickListener) {
            this.clickListener = clickListener;
            return this;
        }

        public Builder(Context context) {
            this.context = context;
            // Zero marks an id as unset, because create() only looks up ids greater than zero.
            messageId = 0;
            positiveButtonId = 0;
            negativeButtonId = 0;
        }

        public Builder setMessageId(int viewId) {
            messageId = viewId;
            return this;
        }

        public Builder setPositiveButtonId(int positiveButtonId) {
            this.positiveButtonId = positiveButtonId;
            return this;
        }

        public Builder setNegativeButtonId(int negativeButtonId) {
            this.negativeButtonId = negativeButtonId;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            View view = getContentView();
            // The message view gets the title string, so the same text shows both here and as the
            // dialog's own title set further down.
            if (messageId > 0) {
                TextView tv = (TextView) view.findViewById(messageId);
                if (tv != null) {
                    tv.setText(getTitle());
                }
            }
            if (positiveButtonId > 0) {
                Button button = (Button) view.findViewById(positiveButtonId);
                if (button != null) {
                    button.setText(positiveText);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener is read when the click happens, not when create() runs,
                            // so a later setClickListener still takes effect for this dialog.
                            getClickListener().onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            }

            if (negativeButtonId > 0) {
                Button button = (Button) view.findViewById(negativeButtonId);
                if (button != null) {
                    button.setText(negativeText);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both buttons share one listener and are told apart only by the
                            // BUTTON_POSITIVE or BUTTON_NEGATIVE code.
                            getClickListener().onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            }

            dialog.setTitle(title);
            // The whole inflated layout becomes the dialog body, with the texts and click handlers
            // already applied above.
            dialog.setContentView(view);
            return dialog;
        }
    }
}
