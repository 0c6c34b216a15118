/*
 * Builds a list screen that posts the messageID argument to getApiPath and fills the list from the
 * "users" array of the answer. The list view is returned at once, still empty. It gets its adapter
 * later on the UI thread. Subclasses change only the endpoint.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.WeakHashMap;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

// Lists the users who replied to the message, one row a user: "name: reply, reply"
public class ViewResultFragment extends Fragment {
    /**
     * Overridden by ViewNonReplyFragment; the rest of the screen is shared.
     */
    public String getApiPath() {
        return "/api/viewResult";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ListView listView = new ListView(getActivity());
        WeakHashMap<String, String> params = new WeakHashMap<String, String>();
        params.put("messageID", Integer.toString(getArguments().getInt("messageID")));
        APIHttpClient.post(getApiPath(), params, new APIHttpClient.FutureCallback() {
            @Override
            public void onException(int code, Exception e) {
                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
            }

            @Override
            public void onGetData(int status, Object res) {
                final ArrayList<String> rows = new ArrayList<String>();
                for (JsonElement element : ((JsonObject) res).getAsJsonArray("users")) {
                    JsonObject user = element.getAsJsonObject();
                    StringBuilder row = new StringBuilder(user.get("name").getAsString());
                    // A user with no replies array shows only the name.
                    if (user.has("replies")) {
                        String separator = ": ";
                        for (JsonElement reply : user.getAsJsonArray("replies")) {
                            // Empty replies are skipped, and the colon goes only before the first
                            // reply shown. Replies "Yes", "", "Maybe" for Parent A give "Parent A:
                            // Yes, Maybe", while "", "" give just "Parent A".
                            if (!reply.getAsString().isEmpty()) {
                                row.append(separator).append(reply.getAsString());
                                separator = ", ";
                            }
                        }
                    }
                    rows.add(row.toString());
                }
                // The callback runs on the network thread, so the adapter is set on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listView.setAdapter(new ArrayAdapter<String>(listView.getContext(), android.R.layout.simple_list_item_1, rows));
                    }
                });
            }
        });
        return listView;
    }
}
