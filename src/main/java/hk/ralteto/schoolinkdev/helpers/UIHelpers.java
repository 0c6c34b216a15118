/*
 * Static dialog, toast and view helpers. Dialogs are built with AlertDialog and report back
 * through callback interfaces. Plain confirmation calls run, and password confirmation hands back
 * the field. The message tab password dialog checks the entry with the server and loops until it
 * is accepted or cancelled. The tag helpers walk a view tree and show or hide every view that
 * carries a given tag.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonElement;

import java.util.WeakHashMap;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.models.User;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class UIHelpers {
    /**
     * showConfirmDialog calls only run and showPasswordConfirmDialog calls only onConfirm, so an
     * implementer can leave the other one empty.
     */
    public interface ConfirmPasswordInterface extends Runnable {
        void onConfirm(EditText passwordField);
    }

    /**
     * run means the password was accepted. onResult gets every parsed server answer, right or
     * wrong. onCancel gets the dialog that was cancelled.
     */
    public interface MessageListTabInputPasswordInterface extends Runnable {
        void onResult(JsonElement json);

        void onCancel(Dialog dialog);
    }

    public static void setButtonStyle(Button button, Context context) {
        button.setBackgroundColor(context.getColor(R.color.send_button));
        button.setTextColor(Color.WHITE);
    }

    // Sets the visibility of every view from here down whose tag equals
    private static void setVisibilityByTag(View view, String tag, int visibility) {
        // The tag is the receiver of equals, so a view with no tag simply does not match; the tag
        // argument itself must not be null.
        if (tag.equals(view.getTag())) {
            view.setVisibility(visibility);
        }
        // Children are visited even when their parent matched, so nested tagged views change too.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setVisibilityByTag(group.getChildAt(i), tag, visibility);
            }
        }
    }

    public static void showViewsByTag(View root, String tag) {
        setVisibilityByTag(root, tag, View.VISIBLE);
    }

    public static void hideViewsByTag(View root, String tag) {
        // GONE, not INVISIBLE, so hidden views take no layout space.
        setVisibilityByTag(root, tag, View.GONE);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    // Called from network threads too
    public static void showMessageDialog(final Activity activity, final int title, final int message, final DialogInterface.OnDismissListener listener) {
        // Posted to the UI thread so that network callbacks can call this directly.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                        .setPositiveButton(android.R.string.ok, null).setOnDismissListener(listener).show();
            }
        });
    }

    private static EditText passwordField(Activity activity) {
        EditText passwordField = new EditText(activity);
        // Masks the typed characters.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return passwordField;
    }

    public static void showConfirmDialog(Activity activity, int title, int message, final ConfirmPasswordInterface callback) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK runs the callback; Cancel only closes the dialog.
                        callback.run();
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    public static void showPasswordConfirmDialog(Activity activity, int title, int message, final ConfirmPasswordInterface callback) {
        final EditText passwordField = passwordField(activity);
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setView(passwordField)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Gets the field itself, so the caller reads the entered text.
                        callback.onConfirm(passwordField);
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    // Asks for the message-tab password until the server accepts it; Cancel or back calls onCancel
    public static void showMessageListTabPasswordInputDialog(final Activity activity, final MessageListTabInputPasswordInterface callback) {
        // A new field for every dialog, so each retry starts empty.
        final EditText passwordField = passwordField(activity);
        new AlertDialog.Builder(activity).setTitle(R.string.message_list_password_title).setView(passwordField)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog has already closed on OK; a failed check opens a new one.
                        checkMessageListTabPassword(activity, callback, passwordField.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel goes through cancel() so that it reaches the same
                        // OnCancelListener as the back key.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onCancel((Dialog) dialog);
                    }
                }).show();
    }

    // A wrong password, or no answer, toasts and asks again
    private static void checkMessageListTabPassword(final Activity activity, final MessageListTabInputPasswordInterface callback, String password) {
        WeakHashMap<String, String> params = new WeakHashMap<String, String>();
        params.put("userID", Integer.toString(User.current.userID));
        params.put("password", APIHelper.encodePassword(password));
        APIHttpClient.post("/api/checkPassword", params, new APIHttpClient.FutureCallback() {
            @Override
            public void onException(int code, Exception e) {
                // A failure is passed on as a null answer so that one path handles both cases;
                // onResult is then skipped.
                onGetData(code, null);
            }

            @Override
            public void onGetData(int status, final Object res) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (res != null) {
                            // Called before the success check, so wrong answers reach it too.
                            callback.onResult((JsonElement) res);
                        }
                        if (res != null && ((JsonElement) res).getAsJsonObject().get("success").getAsBoolean()) {
                            callback.run();
                        } else {
                            // A null answer means the request failed, so the network error message
                            // is shown instead of the wrong password one.
                            showToast(activity, activity.getString(res == null ? R.string.network_error_message : R.string.wrong_password));
                            // Shows a fresh dialog, which repeats until the server accepts or the
                            // user cancels.
                            showMessageListTabPasswordInputDialog(activity, callback);
                        }
                    }
                });
            }
        });
    }
}
