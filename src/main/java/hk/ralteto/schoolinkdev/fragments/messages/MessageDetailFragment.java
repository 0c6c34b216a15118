/*
 * Shows one message in full and lets the user answer up to five reply fields, each a
 * multiple-choice list, a number range or free text, then sends the answers to the server.
 * onViewCreated binds the views, and setupMessageViews builds each reply slot with setupReplyField
 * before updateReplyState fills in and locks any slot that can no longer be answered. Pressing
 * send validates every present slot with readReply, asks for confirmation (optionally with a
 * password), and posts the answers to /api/replyMessage. On success the answers are saved into the
 * stored message and the same locking is applied again. The inherited message, user, settings and
 * rootView are shared by all of these steps, and message is replaced after a successful reply.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.WeakHashMap;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class MessageDetailFragment extends BaseMessageDetailFragment implements View.OnClickListener {
    /**
     * Containers for reply slots 1 to 5 of the message, in that order; each one holds its own
     * replyTitle, replyRadioGroup and replyField views, plus views tagged "reply_text" and
     * "reply_radio".
     */
    public LinearLayout replyContainer1, replyContainer2, replyContainer3, replyContainer4, replyContainer5;
    public TextView expiryDateView;

    public Button viewResultButton, viewNonReplyButton, sendReplyButton;

    /**
     * Builds one full-width radio button from the activity context; readReply later finds the
     * checked button in the group by its id.
     */
    public void addRadioOption(RadioGroup radioGroup, String title) {
        RadioButton radioButton = new RadioButton(getActivity());
        radioButton.setText(title);
        radioButton.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
        radioGroup.addView(radioButton);
    }

    /**
     * Shows a reply already given by ticking the option whose text matches userReply, or by
     * filling the text field, and then disables the inputs. Number replies are matched as decimal
     * text, so a stored "3" ticks the button created for 3. When nothing matches, every option
     * stays unticked but is still disabled. A type other than the three known ones is left
     * untouched.
     */
    public void restoreReply(LinearLayout container, final String replyType, String userReply) {
        if (replyType.equals("multipleChoice") || replyType.equals("number")) {
            RadioGroup radioGroup = container.findViewById(R.id.replyRadioGroup);
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                RadioButton radioOption = (RadioButton) radioGroup.getChildAt(i);
                // Each option is disabled, not just the matching one, so the choice cannot be
                // changed afterwards.
                radioOption.setEnabled(false);
                if (radioOption.getText().toString().equals(userReply)) {
                    radioOption.setChecked(true);
                }
            }
        } else if (replyType.equals("freeText")) {
            EditText replyField = container.findViewById(R.id.replyField);
            replyField.setText(userReply);
            replyField.setEnabled(false);
        }
    }

    /**
     * Inflating with a null parent means the root's layout parameters from XML are not applied;
     * the annotation silences the lint warning about this.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        return inflater.inflate(R.layout.fragment_detail, null);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        // The base class runs first, so anything it sets up is ready before this fragment binds
        // its own views.
        super.onViewCreated(view, savedInstanceState);

        replyContainer1 = view.findViewById(R.id.replyContainer1);
        replyContainer2 = view.findViewById(R.id.replyContainer2);
        replyContainer3 = view.findViewById(R.id.replyContainer3);
        replyContainer4 = view.findViewById(R.id.replyContainer4);
        replyContainer5 = view.findViewById(R.id.replyContainer5);
        expiryDateView = view.findViewById(R.id.expiryDate);

        viewResultButton = view.findViewById(R.id.viewResultButton);
        viewNonReplyButton = view.findViewById(R.id.viewNonReplyButton);
        sendReplyButton = view.findViewById(R.id.sendReplyButton);

        // Only the send button gets the shared button styling; the two status buttons keep their
        // layout style.
        UIHelpers.setButtonStyle(sendReplyButton, getContext());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Only delegates to the base class; no extra work is done at this stage.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setupMessageViews() {
        viewResultButton.setOnClickListener(this);
        viewNonReplyButton.setOnClickListener(this);

        // Homework messages show the expiry row; when there is no expiry date, only the date text
        // is hidden.
        if (message.isHomework) {
            UIHelpers.showViewsByTag(rootView, "expiry");

            String expiryDate = message.expiryDate;
            if (expiryDate != null && !expiryDate.isEmpty()) {
                expiryDateView.setText(getString(R.string.message_expiry_date) + " " + message.getExpiryDate(getString(R.string.expiry_date_format)));
            } else {
                expiryDateView.setVisibility(View.GONE);
            }
        }

        // Messages with reply fields show the expiry row as well, so a non-homework message with
        // replies still shows its deadline. When reply fields are turned off in settings, or the
        // message has none, the whole reply area is hidden.
        if (settings.replyField && message.hasReplyFields()) {
            UIHelpers.showViewsByTag(rootView, "expiry");
            UIHelpers.showViewsByTag(rootView, "reply");
            String expiryDate = message.expiryDate;
            if (expiryDate != null && !expiryDate.isEmpty()) {
                expiryDateView.setText(getString(R.string.message_expiry_date) + " " + message.getExpiryDate(getString(R.string.expiry_date_format)));
            } else {
                expiryDateView.setVisibility(View.GONE);
            }
            // Each slot is checked separately, so slot 3 can be shown while slot 2 is hidden;
            // slots that are not present are hidden.
            if (message.hasReplyField1()) {
                setupReplyField(replyContainer1, message.replyTitle, message.replyType, message.replyNumberStart, message.replyNumberEnd, message.replyOption1, message.replyOption2, message.replyOption3, message.replyOption4, message.replyOption5);
            } else {
                replyContainer1.setVisibility(View.GONE);
            }

            if (message.hasReplyField2()) {
                setupReplyField(replyContainer2, message.reply2Title, message.reply2Type, message.reply2NumberStart, message.reply2NumberEnd, message.reply2Option1, message.reply2Option2, message.reply2Option3, message.reply2Option4, message.reply2Option5);
            } else {
                replyContainer2.setVisibility(View.GONE);
            }

            if (message.hasReplyField3()) {
                setupReplyField(replyContainer3, message.reply3Title, message.reply3Type, message.reply3NumberStart, message.reply3NumberEnd, message.reply3Option1, message.reply3Option2, message.reply3Option3, message.reply3Option4, message.reply3Option5);
            } else {
                replyContainer3.setVisibility(View.GONE);
            }

            if (message.hasReplyField4()) {
                setupReplyField(replyContainer4, message.reply4Title, message.reply4Type, message.reply4NumberStart, message.reply4NumberEnd, message.reply4Option1, message.reply4Option2, message.reply4Option3, message.reply4Option4, message.reply4Option5);
            } else {
                replyContainer4.setVisibility(View.GONE);
            }

            if (message.hasReplyField5()) {
                setupReplyField(replyContainer5, message.reply5Title, message.reply5Type, message.reply5NumberStart, message.reply5NumberEnd, message.reply5Option1, message.reply5Option2, message.reply5Option3, message.reply5Option4, message.reply5Option5);
            } else {
                replyContainer5.setVisibility(View.GONE);
            }
        } else {
            UIHelpers.hideViewsByTag(rootView, "reply");
        }

        // Locking runs after the fields are built, because restoreReply needs the radio options
        // that setupReplyField has just created.
        updateReplyState();
        completeViewSetup();
    }

    /**
     * Locks the reply area when any of three things is true: the user has already replied, the
     * message has expired, or the user's role cannot reply to this message type. For example, an
     * expired message with no reply from a user who may reply shows disabled fields and a greyed,
     * disabled button labelled as expired. The same message after a reply hides the button
     * instead. This runs both on setup and after a successful send.
     */
    public void updateReplyState() {
        // Once the message can no longer be replied, show the user's replies and lock the fields
        if (settings.replyField && message.hasReplyFields()) {
            if (message.hasUserReplies() || message.isExpired() || !user.canReplyMessage(message.messageTypeID)) {
                if (message.hasReplyField1()) {
                    restoreReply(replyContainer1, message.replyType, message.userReply);
                }

                if (message.hasReplyField2()) {
                    restoreReply(replyContainer2, message.reply2Type, message.userReply2);
                }

                if (message.hasReplyField3()) {
                    restoreReply(replyContainer3, message.reply3Type, message.userReply3);
                }

                if (message.hasReplyField4()) {
                    restoreReply(replyContainer4, message.reply4Type, message.userReply4);
                }

                if (message.hasReplyField5()) {
                    restoreReply(replyContainer5, message.reply5Type, message.userReply5);
                }

                // Removing the listener as well as disabling the button stops any further send
                // through this view.
                sendReplyButton.setOnClickListener(null);
                sendReplyButton.setEnabled(false);

                if (message.isExpired()) {
                    sendReplyButton.setText(R.string.message_expired);
                    sendReplyButton.setBackgroundColor(0xffe1e1e1);
                }

                // The button stays visible only when the lock comes from expiry alone, so the
                // expired label can be seen.
                if (message.hasUserReplies() || !user.canReplyMessage(message.messageTypeID)) {
                    sendReplyButton.setVisibility(View.GONE);
                }
            }

            // The result and non-reply buttons are only ever made visible here, never hidden; they
            // do not depend on whether the fields are locked.
            if (user.canViewStatus(message.messageTypeID)) {
                viewResultButton.setVisibility(View.VISIBLE);
                viewNonReplyButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills one reply slot for its type and attaches the send listener; calling it for several
     * slots attaches the same listener again each time. Options that are empty strings are
     * skipped, so a question with three filled options gets three buttons. A number slot gets one
     * button per value from numberStart to numberEnd inclusive: 1 to 5 gives "1" to "5", and a
     * start greater than the end gives no buttons. The group is cleared first, so building it
     * again does not repeat options.
     */
    public void setupReplyField(LinearLayout container, String title, String replyType, int numberStart, int numberEnd, String replyOption1, String replyOption2, String replyOption3, String replyOption4, String replyOption5) {
        TextView replyTitle = container.findViewById(R.id.replyTitle);
        RadioGroup radioGroup;
        replyTitle.setText(title);
        sendReplyButton.setOnClickListener(this);
        if (replyType.equals("multipleChoice")) {
            // Multiple-choice and number slots hide the free-text views and use the radio group.
            UIHelpers.hideViewsByTag(container, "reply_text");

            radioGroup = container.findViewById(R.id.replyRadioGroup);
            radioGroup.removeAllViews();
            if (!replyOption1.equals("")) {
                addRadioOption(radioGroup, replyOption1);
            }
            if (!replyOption2.equals("")) {
                addRadioOption(radioGroup, replyOption2);
            }
            if (!replyOption3.equals("")) {
                addRadioOption(radioGroup, replyOption3);
            }
            if (!replyOption4.equals("")) {
                addRadioOption(radioGroup, replyOption4);
            }
            if (!replyOption5.equals("")) {
                addRadioOption(radioGroup, replyOption5);
            }
        } else if (replyType.equals("freeText")) {
            // Free-text slots hide the radio views and keep the text field.
            UIHelpers.hideViewsByTag(container, "reply_radio");
        } else if (replyType.equals("number")) {
            UIHelpers.hideViewsByTag(container, "reply_text");

            radioGroup = container.findViewById(R.id.replyRadioGroup);
            radioGroup.removeAllViews();
            for (int i = numberStart; i <= numberEnd; i++) {
                addRadioOption(radioGroup, Integer.toString(i));
            }
        }
    }

    /**
     * Returns the answer text for one slot. If the slot has no answer, it returns null after
     * showing a toast that names the slot's title (for choices) or an error on the field (for free
     * text). The caller treats null as a reason to stop sending.
     */
    public String readReply(LinearLayout container, String replyType, String title) {
        if (replyType.equals("multipleChoice") || replyType.equals("number")) {
            RadioGroup radioGroup = container.findViewById(R.id.replyRadioGroup);
            // When nothing is checked, the group reports -1 (View.NO_ID), and looking up that id
            // gives null, which leads to the toast.
            RadioButton radioButton = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
            if (radioButton != null) {
                return radioButton.getText().toString();
            } else {
                UIHelpers.showToast(getActivity(), getActivity().getString(R.string.message_detail_select_options) + " " + title);
            }
        } else if (replyType.equals("freeText")) {
            EditText replyField = container.findViewById(R.id.replyField);
            if (replyField.getText().length() > 0) {
                return replyField.getText().toString();
            } else {
                replyField.setError(getString(R.string.message_detail_required_field));
            }
        }

        return null;
    }

    // OnClick
    @Override
    public void onClick(View v) {
        // The base class gets the click first; the branches below only handle this fragment's
        // three buttons.
        super.onClick(v);
        Fragment newFragment;
        Bundle bundle;
        int id = v.getId();

        // Both status screens get only the message id through their arguments.
        if (id == R.id.viewResultButton) {
            newFragment = new ViewResultFragment();
            bundle = new Bundle();
            bundle.putInt("messageID", message.messageID);
            newFragment.setArguments(bundle);
            pushFragment(newFragment);
        }
        else if (id == R.id.sendReplyButton) {
            // Slots are read in order from 1 to 5, and the first missing answer stops the send, so
            // only one problem is reported per press. Slots that are not present are sent as empty
            // strings rather than left out.
            final String reply1 = message.hasReplyField1() ? readReply(replyContainer1, message.replyType, message.replyTitle) : "";
            if (reply1 == null) return;

            final String reply2 = message.hasReplyField2() ? readReply(replyContainer2, message.reply2Type, message.reply2Title) : "";
            if (reply2 == null) return;

            final String reply3 = message.hasReplyField3() ? readReply(replyContainer3, message.reply3Type, message.reply3Title) : "";
            if (reply3 == null) return;

            final String reply4 = message.hasReplyField4() ? readReply(replyContainer4, message.reply4Type, message.reply4Title) : "";
            if (reply4 == null) return;

            final String reply5 = message.hasReplyField5() ? readReply(replyContainer5, message.reply5Type, message.reply5Title) : "";
            if (reply5 == null) return;

            // One callback serves both confirmation styles. The password dialog passes its field
            // to onConfirm, while run() passes null, so no password parameter is added.
            UIHelpers.ConfirmPasswordInterface callback = new UIHelpers.ConfirmPasswordInterface() {
                @Override
                public void onConfirm(EditText passwordField) {
                    showProgress();

                    WeakHashMap<String, String> params = new WeakHashMap<String, String>();
                    params.put("statusID", Integer.toString(message.statusID));
                    params.put("messageID", Integer.toString(message.messageID));
                    params.put("userID", Integer.toString(user.userID));
                    params.put("userReply", reply1);
                    params.put("userReply2", reply2);
                    params.put("userReply3", reply3);
                    params.put("userReply4", reply4);
                    params.put("userReply5", reply5);

                    // With a password, it is encoded by APIHelper before being added, and the
                    // keyboard is closed before the request starts.
                    if (passwordField != null) {
                        params.put("password", APIHelper.encodePassword(passwordField.getText().toString()));
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                    }

                    APIHttpClient.post("/api/replyMessage", params, new APIHttpClient.FutureCallback() {
                        @Override
                        public void onException(final int code, Exception e) {
                            // The progress indicator is hidden on the UI thread in every failure
                            // case, even when no exception is given.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                }
                            });

                            // A dialog is shown only when an exception is present. A 403 shows the
                            // reply-error message, a 400 shows the missing-answer message, and any
                            // other code shows the general network error.
                            if (null != e) {
                                if (code == 403) {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
                                } else if (code == 400) {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_missing_answer_title, R.string.message_reply_missing_answer_message, null);
                                } else {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                                }
                                e.printStackTrace();
                            }
                        }

                        @Override
                        // On Internet response received
                        public void onGetData(int status, Object res) {
                            // The response is cast to a JSON object before the status is checked.
                            JsonObject json = (JsonObject) res;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                }
                            });

                            // A non-200 status shows the network error. A 200 whose "success" flag
                            // is false shows the reply-error dialog instead.
                            if (status != 200) {
                                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                            } else if (json.get("success").getAsBoolean()) {
                                // Get the latest message object again and update it
                                Messages updatedMessage = Messages.findMessage(message.messageID, message.userID);
                                // The stored copy is fetched again by message id and user id,
                                // updated with the answers just sent and saved. The fragment's
                                // field is then replaced so that hasUserReplies sees the new
                                // answers. If no stored copy is found, the fragment keeps its old
                                // message object.
                                if (updatedMessage != null) {
                                    updatedMessage.userReply = reply1;
                                    updatedMessage.userReply2 = reply2;
                                    updatedMessage.userReply3 = reply3;
                                    updatedMessage.userReply4 = reply4;
                                    updatedMessage.userReply5 = reply5;
                                    updatedMessage.save();

                                    // Update the message object local object as well
                                    message = updatedMessage;
                                }

                                // Show reply success message
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Locking runs only when the success dialog is dismissed,
                                        // so the fields change after the user has acknowledged the
                                        // result.
                                        UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_success_title, R.string.message_reply_success_message, new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                updateReplyState();
                                            }
                                        });
                                    }
                                });
                            } else {
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
                            }
                        }
                    });
                }

                @Override
                public void run() {
                    onConfirm(null);
                }
            };
            // A password is asked for only when both the global reply-confirm setting and the
            // user's own flag are on; otherwise a plain yes/no confirmation is shown.
            if (globalSettings.replyMessageConfirm && user.isReplyConfirm()) {
                UIHelpers.showPasswordConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_password_confirm_message, callback);
            } else {
                UIHelpers.showConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_confirm_message, callback);
            }
        }
        else if (id == R.id.viewNonReplyButton) {
            // Opens the non-reply list for this message the same way the result screen is opened,
            // passing only the message id.
            newFragment = new ViewNonReplyFragment();
            bundle = new Bundle();
            bundle.putInt("messageID", message.messageID);
            newFragment.setArguments(bundle);
            pushFragment(newFragment);
        }
    }

    /**
     * Image callbacks from the base class are ignored on this screen.
     */
    @Override
    public void onGetImage(String fileName) {
    }

    // Show password input dialog
    @Override
    public void showPasswordInputDialog() {
        // Only cancelling has an effect: it closes the dialog and switches to a new MainFragment.
        // The run and onResult callbacks do nothing.
        UIHelpers.MessageListTabInputPasswordInterface callback = new UIHelpers.MessageListTabInputPasswordInterface() {
            @Override
            public void run() {
            }

            @Override
            public void onResult(JsonElement json) {
            }

            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
                MainFragment newFragment = new MainFragment();
                switchFragment(newFragment);
            }
        };
        UIHelpers.showMessageListTabPasswordInputDialog(getActivity(), callback);
    }
}
