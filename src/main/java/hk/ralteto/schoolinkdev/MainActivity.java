/*
 * Starts the app by posting the userID extra to the getMessages endpoint. The answer fills the
 * shared User, Settings and GlobalSettings statics and the Messages store before any screen is
 * shown. Only once that data is in place does showFirstFragment put either a message detail screen
 * or the home screen into the content view. Fragments can therefore read the statics as soon as
 * they start.
 */
package hk.ralteto.schoolinkdev;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.WeakHashMap;

import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageDetailFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.GlobalSettings;
import hk.ralteto.schoolinkdev.models.Settings;
import hk.ralteto.schoolinkdev.models.User;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

// The start: the extra userID stands in for sign-in; shows the message messageID or the home screen
public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the post, since APIHttpClient builds every URL from this base.
        APIHttpClient.baseURL = getString(R.string.api_url);

        WeakHashMap<String, String> params = new WeakHashMap<String, String>();
        // With no userID extra, the server is sent "0".
        params.put("userID", Integer.toString(getIntent().getIntExtra("userID", 0)));
        APIHttpClient.post("/api/getMessages", params, new APIHttpClient.FutureCallback() {
            @Override
            public void onException(int code, Exception e) {
                UIHelpers.showMessageDialog(MainActivity.this, R.string.network_error_title, R.string.network_error_message, null);
            }

            @Override
            public void onGetData(int status, Object res) {
                JsonObject json = (JsonObject) res;
                Gson gson = new Gson();
                // Runs on the network thread. The detail fragment reads these statics later, so
                // they are set here before that fragment is created below.
                User.current = gson.fromJson(json.get("user"), User.class);
                Settings.current = gson.fromJson(json.get("settings"), Settings.class);
                GlobalSettings.current = gson.fromJson(json.get("globalSettings"), GlobalSettings.class);
                for (JsonElement message : json.getAsJsonArray("messages")) {
                    gson.fromJson(message, Messages.class).save();
                }
                // Fragment transactions belong on the UI thread, not on the network thread this
                // callback runs on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFirstFragment();
                    }
                });
            }
        });
    }

    private void showFirstFragment() {
        Fragment fragment = new MainFragment();
        // Only the presence of the extra matters here, so a messageID of 0 still opens the detail
        // screen.
        if (getIntent().hasExtra("messageID")) {
            fragment = new MessageDetailFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("messageID", getIntent().getIntExtra("messageID", 0));
            fragment.setArguments(arguments);
        }
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
