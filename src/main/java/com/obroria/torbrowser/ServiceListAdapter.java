package com.obroria.torbrowser;

import android.content.Context;

/**
 * One row a service name; the selected service is marked as in the regions list.
 */
public class ServiceListAdapter extends RegionListAdapter {

    public ServiceListAdapter(String[] names, Context context, String selected) {
        super(names, context, selected);
    }

    public void updateSelectedService(String selected) {
        updateSelectedRegion(selected);
    }
}
