package com.weltadex.common.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Helpers shared by the SDK screens: toasts, resource lookup by name, list sizing and plan names.
 */
public class UtilMethods {

    // Plans in the order getWhichPlan counts them: weekly, monthly, yearly.
    private static final String[] PLAN_NAMES = {"weekly", "monthly", "yearly"};
    private static final String[] PLAN_DURATIONS = {"Week", "Month", "Year"};

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Image name of a service, e.g. "BBC iPlayer" gives "bbc_iplayer".
     */
    public static String getServiceImgName(String serviceName) {
        return serviceName.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "_");
    }

    /**
     * Returns 0 when the package has no string of that name.
     */
    public static int getStringId(Context context, String name, String packageName) {
        return context.getResources().getIdentifier(name, "string", packageName);
    }

    /**
     * Returns 0 when the package has no view id of that name.
     */
    public static int getResId(Context context, String name, String packageName) {
        return context.getResources().getIdentifier(name, "id", packageName);
    }

    /**
     * Sizes a ListView to show all its rows, for lists placed inside a scrolling parent.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /**
     * Index of the plan the SKU names (0 weekly, 1 monthly, 2 yearly), or -1 for none.
     */
    public static int getWhichPlan(String sku) {
        if (sku == null) {
            return -1;
        }
        String lower = sku.toLowerCase(Locale.US);
        for (int i = 0; i < PLAN_NAMES.length; i++) {
            if (lower.contains(PLAN_NAMES[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * "Week", "Month" or "Year" for the SKU's plan, "" for none.
     */
    public static String getPlanDuration(String sku) {
        int plan = getWhichPlan(sku);
        return plan < 0 ? "" : PLAN_DURATIONS[plan];
    }
}
