/*
 * Activity that shows ad-block statistics from ActAPI.actGetAdBlockStats as two lists, blocked and
 * passed hosts with their counts, plus a total for each. The content layout comes from the
 * "layout" extra, and every view is found by resource name through getView, so that layout must
 * define each name used in onCreate. onCreate wires the close and more-info buttons and then fills
 * the lists once; nothing refreshes them afterwards.
 */
package com.weltadex.adblock;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.weltadex.common.util.UtilMethods;
import com.weltadex.common.util.WebViewController;
import com.weltadex.dash.actclient.ActAPI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class AdBlockStats extends AppCompatActivity {

    private static final String TAG = "ActAdBlockStats";
    CardView adblockMoreInfo;
    TextView totalBlockedCount;
    TextView totalPassedCount;
    ListView adblockPassedListView;
    ListView adblockBlockedListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The starting Intent must carry extras with a "layout" id, since getExtras is used
        // without a null check.
        final Bundle extras = getIntent().getExtras();

        setContentView(extras.getInt("layout"));

        // The action bar is hidden only when "hide_toolbar" is true and a support action bar
        // exists.
        if (extras.getBoolean("hide_toolbar",false))
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }

        totalBlockedCount = (TextView) getView("total_blocked_count");
        totalPassedCount = (TextView) getView("total_passed_count");
        adblockMoreInfo = (CardView) getView("global_adblock_more_info");

        adblockBlockedListView = (ListView) getView("ad_block_list");
        adblockPassedListView = (ListView) getView("ad_pass_list");

        // Close
        ((ImageView) getView("action_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        adblockMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The web view screen takes its own layout from the "webview_layout" extra. Its
                // URL comes from the string resource named "adblock_website", looked up by name in
                // this package.
                Intent intent = new Intent(getApplicationContext(), WebViewController.class);
                intent.putExtra("layout", extras.getInt("webview_layout"));
                intent.putExtra("title", "About Global Ad Block");
                intent.putExtra("url", getString(UtilMethods.getStringId(getApplicationContext(), "adblock_website", getPackageName())));
                startActivity(intent);
            }
        });


        updateAdBlockStatsJSON();

    }

    /**
     * Each section is a JSON object that maps a host to its count as a string. Each entry is shown
     * as "key (value)" and the values are summed. For example,
     * {"adblock_blocked":{"a":"3","b":"5"}} lists "a (3)" and "b (5)" and sets "(8 blocked)". A
     * missing section hides its list and shows a total of 0.
     */
    private void updateAdBlockStatsJSON() {

        long blockedCount = 0, passedCount = 0;

        // One try block covers both sections. Any exception, such as invalid JSON or a count that
        // does not parse as a long, skips everything after it. A failure in the blocked section
        // therefore leaves the passed list and both totals untouched.
        try {
            JSONObject stats = new JSONObject(ActAPI.actGetAdBlockStats());

            Log.d(TAG, stats.toString());
            // INFO: Blocked matches
            if (stats.has("adblock_blocked")) {
                JSONObject adblocked = stats.getJSONObject("adblock_blocked");

                List<String> listSite = new ArrayList<>();

                Iterator<String> iter = adblocked.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = adblocked.getString(key);
                    blockedCount += Long.parseLong(value);
                    listSite.add(key + " (" + value + ")");
                }

                // Both lists use the item layout from the "adlist_item" extra, defaulting to
                // simple_list_item_1. That layout must contain a TextView with id
                // android.R.id.text1.
                ArrayAdapter<String> li_adapter = new ArrayAdapter<>(
                        getApplicationContext(),
                        getIntent().getIntExtra("adlist_item", android.R.layout.simple_list_item_1),
                        android.R.id.text1,
                        listSite.toArray(new String[0]));

                adblockBlockedListView.setVisibility(View.VISIBLE);
                adblockBlockedListView.setAdapter(li_adapter);

                // Set list height based on content
                UtilMethods.setListViewHeightBasedOnChildren(adblockBlockedListView);
            } else {
                adblockBlockedListView.setVisibility(View.GONE);
            }


            totalBlockedCount.setText("(" + blockedCount + " blocked)");

            // INFO: Passed matches
            if (stats.has("adblock_passed")) {
                JSONObject adblockpass = stats.getJSONObject("adblock_passed");
                List<String> listSite = new ArrayList<>();

                Iterator<String> iter = adblockpass.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = adblockpass.getString(key);
                    listSite.add(key + " (" + value + ")");
                    passedCount += Long.parseLong(value);
                }

                ArrayAdapter<String> li2_adapter = new ArrayAdapter<>(
                        getApplicationContext(),
                        getIntent().getIntExtra("adlist_item", android.R.layout.simple_list_item_1),
                        android.R.id.text1,
                        listSite.toArray(new String[0]));

                adblockPassedListView.setVisibility(View.VISIBLE);
                adblockPassedListView.setAdapter(li2_adapter);

                // Set list height based on content
                UtilMethods.setListViewHeightBasedOnChildren(adblockPassedListView);
            } else {
                adblockPassedListView.setVisibility(View.GONE);
            }
            totalPassedCount.setText("(" + passedCount + " passed)");
        } catch (Exception e) {
            Log.e(TAG, "Error opening stats");
            Log.e(TAG, e.toString());
        }
    }


    /**
     * Resolves the id by resource name through UtilMethods.getResId in the running app's package,
     * then searches the current content layout for it.
     */
    private View getView(String resource_name) {
        return findViewById(UtilMethods.getResId(getApplicationContext(), resource_name, getPackageName()));
    }

}
