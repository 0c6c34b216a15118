/*
 * Shared base for message detail screens. Once the activity exists, it copies the current user and
 * settings statics and looks up the message by the messageID argument and that user's ID. It then
 * asks the subclass to build its views, and asks for a password when the user has
 * messageListPassword set. rootView is kept from onViewCreated so that completeViewSetup and
 * subclasses can find child views. It also offers a progress dialog and two ways to replace the
 * content view.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.models.GlobalSettings;
import hk.ralteto.schoolinkdev.models.Settings;
import hk.ralteto.schoolinkdev.models.User;
import hk.ralteto.schoolinkdev.models.message.Messages;

public abstract class BaseMessageDetailFragment extends Fragment implements View.OnClickListener {
    public Messages message;
    public User user;
    public Settings settings;
    public GlobalSettings globalSettings;
    public View rootView;
    private ProgressDialog progressDialog;

    public abstract void setupMessageViews();

    public abstract void onGetImage(String fileName);

    public abstract void showPasswordInputDialog();

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before onActivityCreated runs, so setupMessageViews can already use it.
        rootView = view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        user = User.current;
        settings = Settings.current;
        globalSettings = GlobalSettings.current;
        // Null when no message with this pair of IDs was saved; the store key needs both IDs.
        message = Messages.findMessage(getArguments().getInt("messageID"), user.userID);
        setupMessageViews();
        if (user.messageListPassword) {
            // Asked after the views are built, so the screen is already filled behind the dialog.
            showPasswordInputDialog();
        }
    }

    public void completeViewSetup() {
        ((TextView) rootView.findViewById(R.id.title)).setText(message.title);
        ((TextView) rootView.findViewById(R.id.content)).setText(message.content);
    }

    public void showProgress() {
        progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
    }

    /**
     * Dismisses the dialog from the last showProgress, which must have been called first.
     */
    public void hideProgress() {
        progressDialog.dismiss();
    }

    public void runOnUiThread(Runnable runnable) {
        getActivity().runOnUiThread(runnable);
    }

    public void pushFragment(Fragment fragment) {
        // Adds to the back stack so Back returns here; switchFragment below replaces the screen
        // without that.
        getParentFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit();
    }

    public void switchFragment(Fragment fragment) {
        getParentFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public void onClick(View v) {
    }
}
