/*
 * Robolectric tests that drive MainActivity end to end against a node server script. Each test
 * opens the activity with userID and messageID extras. It waits for the network load by sleeping
 * and idling the main looper. Then it checks the shown fragment's views, dialogs by title, toasts
 * and the Messages store. The expected texts and permissions come from the server's answers for
 * users 1 to 3 and messages 1 to 3.
 */
package hk.ralteto.schoolinkdev;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageDetailFragment;
import hk.ralteto.schoolinkdev.models.message.Messages;

// Each test starts the app against a fresh stand-in server
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Process server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new ProcessBuilder("node", "stubs/server.js").start();
        server.getInputStream().read(); // it prints once it listens
    }

    @After
    public void stopServer() throws Exception {
        // Waits for the process to end, so the next test starts its own server.
        server.destroy();
        server.waitFor();
    }

    private static void waitUntil(BooleanSupplier done) throws Exception {
        // Up to 250 rounds of 20 ms, about 5 seconds. Each round idles the main looper so that
        // runnables posted by network threads get to run.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // Fails the test when the condition never became true.
        assertTrue(done.getAsBoolean());
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private View open(int userID, int messageID) throws Exception {
        Intent intent = new Intent().putExtra("userID", userID);
        // A messageID of 0 or less sends no extra, so the home screen opens.
        activity = Robolectric.buildActivity(MainActivity.class, messageID > 0 ? intent.putExtra("messageID", messageID) : intent).setup().get();
        // The fragment only appears after the load request answers.
        waitUntil(() -> shown() != null && shown().getView() != null);
        return shown().getView();
    }

    private AlertDialog dialog(int title) throws Exception {
        // Matching the title skips older dialogs that getLatestAlertDialog may still return.
        waitUntil(() -> getLatestAlertDialog() != null && getLatestAlertDialog().isShowing()
                && shadowOf(getLatestAlertDialog()).getTitle().equals(activity.getString(title)));
        return getLatestAlertDialog();
    }

    private static void enterPassword(AlertDialog dialog, String password) {
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(BUTTON_POSITIVE).performClick();
        // Runs whatever OK posted to the main thread.
        shadowOf(getMainLooper()).idle();
    }

    private static RadioGroup options(View root, int container) {
        return root.findViewById(container).findViewById(R.id.replyRadioGroup);
    }

    private static EditText textField(View root) {
        return root.findViewById(R.id.replyContainer2).findViewById(R.id.replyField);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shows(View root, int id) {
        return root.findViewById(id).isShown();
    }

    /**
     * Answers all three fields of message 1: the second option of field 1, the text field, and the
     * third option of field 3.
     */
    private static void answerAll(View root) {
        options(root, R.id.replyContainer1).getChildAt(1).performClick();
        textField(root).setText("Sam");
        options(root, R.id.replyContainer3).getChildAt(2).performClick();
    }

    @Test
    public void opensHomeworkMessageWithItsReplyFields() throws Exception {
        View root = open(1, 1);
        assertEquals("Project", text(root, R.id.title));
        assertEquals("Pick a topic.", text(root, R.id.content));
        // The expiry is shown as day/month/year hours:minutes.
        assertEquals("Expires: 31/12/2099 23:59", text(root, R.id.expiryDate));
        assertEquals(2, options(root, R.id.replyContainer1).getChildCount());
        assertTrue(textField(root).isShown());
        assertFalse(options(root, R.id.replyContainer2).isShown());
        assertEquals(5, options(root, R.id.replyContainer3).getChildCount());
        assertFalse(shows(root, R.id.replyContainer4));
        assertTrue(shows(root, R.id.sendReplyButton));
    }

    @Test
    public void noticeShowsNoDateOrReplyAndHomeScreenOpensWithoutMessage() throws Exception {
        View root = open(1, 3);
        assertFalse(shows(root, R.id.expiryDate));
        assertFalse(shows(root, R.id.sendReplyButton));
        // Opening again without a messageID shows the home screen.
        open(1, 0);
        assertTrue(shown() instanceof MainFragment);
    }

    @Test
    public void sendsReplyOnceEveryFieldIsAnsweredThenLocks() throws Exception {
        View root = open(1, 1);
        View send = root.findViewById(R.id.sendReplyButton);
        send.performClick();
        // An unanswered option field is reported by a toast before the text field is checked.
        assertEquals("Please choose an option for Topic", ShadowToast.getTextOfLatestToast());
        options(root, R.id.replyContainer1).getChildAt(1).performClick();
        send.performClick();
        assertEquals("This field is required", textField(root).getError().toString());
        // Invalid input never reaches the confirm dialog.
        assertNull(getLatestAlertDialog());

        answerAll(root);
        send.performClick();
        dialog(R.string.message_detail_confirm_title).getButton(BUTTON_POSITIVE).performClick();
        AlertDialog success = dialog(R.string.message_reply_success_title);
        Messages stored = Messages.findMessage(1, 1);
        // The stored message now holds the sent answers: option value, text, option value.
        assertEquals("Stars Sam 3", stored.userReply + " " + stored.userReply2 + " " + stored.userReply3);

        success.dismiss();
        shadowOf(getMainLooper()).idle();
        // Once the success dialog closes, the reply is locked: no send button, a disabled field,
        // and the chosen option kept.
        assertFalse(send.isShown());
        assertFalse(textField(root).isEnabled());
        assertTrue(((RadioButton) options(root, R.id.replyContainer3).getChildAt(2)).isChecked());
    }

    @Test
    public void wrongReplyPasswordIsRefusedAndNoServerIsANetworkError() throws Exception {
        View root = open(2, 1);
        // User 2 has messageListPassword set, so opening a message asks for the password first.
        enterPassword(dialog(R.string.message_list_password_title), "b2");
        answerAll(root);
        root.findViewById(R.id.sendReplyButton).performClick();
        enterPassword(dialog(R.string.message_detail_confirm_title), "wrong");
        dialog(R.string.message_reply_error_title).dismiss();

        // With the server stopped, the same send fails with a network error instead of a password
        // error.
        stopServer();
        root.findViewById(R.id.sendReplyButton).performClick();
        enterPassword(dialog(R.string.message_detail_confirm_title), "b2");
        dialog(R.string.network_error_title);
    }

    @Test
    public void repliedExpiredOrNotAllowedMessagesOpenLocked() throws Exception {
        // User 1 has already replied to message 2, so the answer shows checked and disabled.
        View root = open(1, 2);
        RadioButton yes = (RadioButton) options(root, R.id.replyContainer1).getChildAt(0);
        assertTrue(yes.isChecked() && !yes.isEnabled());
        assertFalse(shows(root, R.id.sendReplyButton) || shows(root, R.id.viewResultButton));

        // For user 2, message 2 is expired: the send button stays visible but disabled, labelled
        // Expired.
        root = open(2, 2);
        assertTrue(shows(root, R.id.sendReplyButton) && !root.findViewById(R.id.sendReplyButton).isEnabled());
        assertEquals("Expired", text(root, R.id.sendReplyButton));

        // User 3 may not reply to message 1 but may view its status.
        root = open(3, 1);
        assertFalse(shows(root, R.id.sendReplyButton));
        assertTrue(shows(root, R.id.viewResultButton));
    }

    private String onlyRow() throws Exception {
        // The list screen sets its adapter only after its own request answers.
        waitUntil(() -> shown().getView() instanceof ListView && ((ListView) shown().getView()).getAdapter() != null);
        ListView list = (ListView) shown().getView();
        assertEquals(1, list.getAdapter().getCount());
        return (String) list.getAdapter().getItem(0);
    }

    @Test
    public void teacherSeesResultAndNonReplyLists() throws Exception {
        open(3, 2).findViewById(R.id.viewResultButton).performClick();
        assertEquals("Parent A: Yes", onlyRow());
        // Back returns to the detail screen, which was on the back stack under the result list.
        activity.getSupportFragmentManager().popBackStackImmediate();
        shown().getView().findViewById(R.id.viewNonReplyButton).performClick();
        assertEquals("Parent B", onlyRow());
    }

    @Test
    public void messageTabPasswordIsAskedUntilRightAndCancelGoesHome() throws Exception {
        open(2, 3);
        enterPassword(dialog(R.string.message_list_password_title), "nope");
        AlertDialog again = dialog(R.string.message_list_password_title);
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        enterPassword(again, "b2");
        // Gives the password check time to answer before the looper is idled.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertFalse(getLatestAlertDialog().isShowing());
        assertTrue(shown() instanceof MessageDetailFragment);

        open(2, 3);
        // Cancel leads to onCancel, which must end on the home screen.
        dialog(R.string.message_list_password_title).getButton(BUTTON_NEGATIVE).performClick();
        waitUntil(() -> shown() instanceof MainFragment);
    }
}
