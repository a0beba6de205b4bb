/*
 * Runs a VPN control screen. onCreate binds the views and wires click handlers, then, if the SDK
 * reports that initialisation is done, calls vpnInitComplete. That method registers this activity
 * as the SDK's receiver, sets up the optional service selector and the region list, and paints the
 * connection and toolbox state. Later connection changes arrive through the onVPN callbacks, which
 * only restyle the status icon, button label and background. Region and service taps go into the
 * SDK and are read back out by updateSelectedRegion and updateServiceUI, which load images with
 * Picasso. Ad-block state lives in TinyDB under "adblock_state" and is re-applied on every resume.
 */
package com.obroria.torbrowser;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.weltadex.actsdk.ActSDK;
import com.weltadex.actsdk.ActVPNInterface;
import com.weltadex.actsdk.Logger;
import com.weltadex.common.util.TinyDB;
import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.squareup.picasso.Picasso;

public class VPNActivity extends NoResizeActivity implements ActVPNInterface {

    private static final String TAG = "VPNActivity";
    ConstraintLayout root;
    ImageView vpnStatusIcon;
    Button mainVPNButton;
    ListView regionsList;
    RegionListAdapter regionListAdapter;
    ImageView imgRegionImage;
    TextView txtRegionLabel;
    /**
     * Mirrors the SDK's current region. updateSelectedRegion overwrites it from
     * actSDK.getCurrentRegion() each time, and region taps compare against it case-insensitively
     * to spot a re-selection.
     */
    String currentRegionName;
    ConstraintLayout regionsSheet;
    BottomSheetBehavior regionsSheetBehavior;
    CardView regionsCard;
    Button altIPButton;
    ImageView closeRegionsBtn;

    ConstraintLayout servicesSheet;
    BottomSheetBehavior servicesSheetBehavior;
    ListView servicesList;
    ServiceListAdapter serviceListAdapter;
    ImageView imgServiceImage;
    TextView txtServiceLabel;
    /**
     * Selected service name, falling back to "General" when the SDK returns null; it drives the
     * service label, its image and the list highlight.
     */
    String currentServiceName;
    ImageView closeServicesBtn;
    CardView servicesCard;
    /**
     * Filled from actSDK.getServices() only when the selector is enabled. The service click
     * handler indexes it by row position, so it must be the same array handed to the adapter.
     */
    String[] serviceList;
    /**
     * Set by vpnInitComplete when the service selector is on and the service list is not empty.
     */
    private static boolean isServicesInit;

    /**
     * Shared SDK instance. VPN, acceleration and region state is read back from it on demand
     * rather than cached here.
     */
    ActSDK actSDK;

    // Tools
    ImageView toolAccelerate;
    ImageView toolAdblock;
    /**
     * In-memory copy of the persisted ad-block flag; formatAdblockArea reloads it from TinyDB so
     * the two agree after each resume.
     */
    boolean isAdblockEnabled;
    TinyDB tinyDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpnactivity);
        // Built before any listener that reads or writes "adblock_state" can run.
        tinyDB = new TinyDB(getApplicationContext());
        actSDK = ActSDK.getInstance();

        root = findViewById(R.id.root);
        vpnStatusIcon = findViewById(R.id.vpn_status_icon);
        mainVPNButton = findViewById(R.id.vpn_button);
        ImageView backIcon = findViewById(R.id.back_icon);
        ImageView menuIcon = findViewById(R.id.menu_icon);

        // Initialise tool view references.
        toolAccelerate = findViewById(R.id.tool_accelerate);
        toolAdblock = findViewById(R.id.tool_adblock);

        toolAdblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the flag, pushes it to ActAPI, swaps the icon, then persists it so
                // formatAdblockArea restores the same value on the next resume.
                isAdblockEnabled = !isAdblockEnabled;
                ActAPI.actSetAdBlock(isAdblockEnabled);
                String message;
                if (isAdblockEnabled) {
                    toolAdblock.setImageResource(R.drawable.ic_adblock_on);
                    message = "Global Ad Block On";
                } else {
                    toolAdblock.setImageResource(R.drawable.ic_adblock_off);
                    message = "Global Ad Block Off";
                }
                tinyDB.putBoolean("adblock_state", isAdblockEnabled);
                UtilMethods.showToast(getApplicationContext(), message);
            }
        });

        toolAccelerate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acceleration is not cached here: the toggle reads the SDK's live value and sets
                // its inverse, so the icon follows the SDK even if the state changed elsewhere.
                boolean isOn = !actSDK.isAccelerationOn();
                actSDK.setAcceleration(isOn);
                String message;
                if (isOn) {
                    toolAccelerate.setImageResource(R.drawable.ic_accelerate_on);
                    message = "Boost Speed On";
                } else {
                    toolAccelerate.setImageResource(R.drawable.ic_accelerate_off);
                    message = "Boost Speed Off";
                }
                UtilMethods.showToast(getApplicationContext(), message);
            }
        });

        regionsCard = findViewById(R.id.regions_card);
        imgRegionImage = findViewById(R.id.img_region_flag);
        txtRegionLabel = findViewById(R.id.txt_region_name);
        regionsSheet = findViewById(R.id.sheet_regions);
        regionsSheetBehavior = BottomSheetBehavior.from(regionsSheet);
        // Both sheets are neither draggable nor hideable, so they only move between expanded and
        // collapsed through this class's own setState calls. Collapsed serves as the closed state
        // throughout.
        regionsSheetBehavior.setDraggable(false);
        regionsSheetBehavior.setHideable(false);
        regionsList =  regionsSheet.findViewById(R.id.regions_list);

        altIPButton = regionsSheet.findViewById(R.id.altip_button);
        closeRegionsBtn = regionsSheet.findViewById(R.id.close_regions);

        closeRegionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                regionsSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        altIPButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet collapses and the toast appears straight after the request, without
                // waiting on any result from the SDK.
                actSDK.tryAlternateServer();
                regionsSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                Toast.makeText(getApplicationContext(), "Alternate Server Found", Toast.LENGTH_SHORT).show();
            }
        });

        regionsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                regionsSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        regionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Row position i indexes a fresh actSDK.getRegions() call, so the SDK's order must
                // match the array the adapter was built from. Tapping the region already in use
                // just closes the sheet.
                if (actSDK.getRegions()[i].equalsIgnoreCase(currentRegionName)) {
                    closeRegionsSheet();
                    return;
                }
                currentRegionName = actSDK.getRegions()[i];
                actSDK.changeRegion(currentRegionName);
                // updateSelectedRegion rereads the SDK's current region and overwrites
                // currentRegionName, so the label and highlight show what the SDK reports after
                // changeRegion.
                updateSelectedRegion();
                regionListAdapter.updateSelectedRegion(currentRegionName);
                regionListAdapter.notifyDataSetChanged();
                closeRegionsSheet();
                UtilMethods.showToast(getApplicationContext(), "Region Changed");
            }
        });

        servicesCard = findViewById(R.id.services_card);
        imgServiceImage = findViewById(R.id.img_service_flag);
        txtServiceLabel = findViewById(R.id.txt_service_name);
        servicesSheet = findViewById(R.id.sheet_services);
        servicesSheetBehavior = BottomSheetBehavior.from(servicesSheet);
        servicesSheetBehavior.setDraggable(false);
        servicesSheetBehavior.setHideable(false);
        servicesList = servicesSheet.findViewById(R.id.services_list);

        closeServicesBtn = servicesSheet.findViewById(R.id.close_services);

        closeServicesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                servicesSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        servicesCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                servicesSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });


        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent menuActivity = new Intent(getApplicationContext(), MenuActivity.class);
                startActivity(menuActivity);
            }
        });

        mainVPNButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Chooses by the SDK's live connection state. The button text only changes later,
                // when the SDK calls one of the onVPN callbacks.
                if (actSDK.isVpnConnected()){
                    actSDK.disconnectVPN();
                } else {
                    actSDK.connectVPN();
                }
            }
        });

        // Lists and toolbox state are filled in only when the SDK is ready; otherwise a toast is
        // shown and the views keep their layout defaults.
        if (actSDK.isInitComplete()) {
            vpnInitComplete();
        } else {
            UtilMethods.showToast(getApplicationContext(), "Error starting VPN Services");
        }
    }


    private void updateServiceUI() {
        txtServiceLabel.setText(currentServiceName);
        // The comparison ignores case, so "general" also gets the local default icon. Any other
        // name builds an image path from UtilMethods.getServiceImgName plus ".png" and loads it,
        // with flag_default shown while loading and on error.
        if (currentServiceName.equalsIgnoreCase(getDefaultService())) {
            imgServiceImage.setImageResource(R.drawable.ic_service_default);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String imgUrl = "https://content.weltadex.com/services/" +
                        UtilMethods.getServiceImgName(currentServiceName) + ".png";
                    Picasso.get()
                            .load(imgUrl)
                            .placeholder(R.drawable.flag_default)
                            .error(R.drawable.flag_default)
                            .into(imgServiceImage);
                }
            });
        }
    }

    private String getDefaultService() {
        return "General";
    }

    /**
     * Must run after serviceList is filled. It builds the adapter with the current name
     * pre-selected and installs the tap handler that changes service.
     */
    private void prepareServicesList() {
        // get the currently selected service, falling back to the default one
        currentServiceName = this.actSDK.getSelectedService();
        if (currentServiceName == null) {
            currentServiceName = getDefaultService();
        }
        updateServiceUI();

        serviceListAdapter = new ServiceListAdapter(serviceList,
                getApplicationContext(), currentServiceName);

        servicesList.setAdapter(serviceListAdapter);
        servicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Re-selecting the current service returns at once and leaves the sheet as it is.
                if (serviceList[i].equalsIgnoreCase(currentServiceName)) return;

                currentServiceName = serviceList[i];
                Log.d(TAG, "setting service to " + currentServiceName);
                actSDK.setService(currentServiceName);

                updateServiceUI();
                if (servicesSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    servicesSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }

                serviceListAdapter.updateSelectedService(currentServiceName);
                serviceListAdapter.notifyDataSetChanged();

                // Update the list of regions as well
                prepareRegionsList();
                UtilMethods.showToast(getApplicationContext(), "Service Changed");
            }
        });
    }

    private void prepareRegionsList() {
        // Runs first so currentRegionName holds the SDK's region before the adapter is created
        // with it as the selected row.
        updateSelectedRegion();
        regionListAdapter = new RegionListAdapter(actSDK.getRegions(), getApplicationContext(),
                currentRegionName);

        regionsList.setAdapter(regionListAdapter);

        // Show the flag now
        if (imgRegionImage.getVisibility() == View.GONE) {
            imgRegionImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the main region dash card with the current region.
     */
    private void updateSelectedRegion() {
        currentRegionName = actSDK.getCurrentRegion();

        txtRegionLabel.setText(currentRegionName);

        // The flag path ends in the raw region name, so region "Germany" loads Germany.png. The
        // ellipsis placeholder shows while loading and flag_default on failure.
        String url = "https://content.weltadex.com/Flags/" + currentRegionName + ".png";

        Picasso.get()
                .load(url)
                .placeholder(R.drawable.ic_ellipsis)
                .error(R.drawable.flag_default)
                .into(imgRegionImage);

        // Keeps the alternate-IP button label in step with the region shown on the card.
        altIPButton.setText("Alternate IP in " + currentRegionName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Connect once the VPN consent request comes back granted
        if (requestCode == ActSDK.VPN_PREPARED && resultCode == RESULT_OK) {
            // The request code constant comes from ActSDK; super is still called afterwards for
            // every result.
            actSDK.connectVPN();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void vpnInitComplete() {
        Log.d(TAG, "vpnInitComplete");
        // Registers this activity so the onVPN callbacks reach it.
        actSDK.updateReceiver(this);

        // Reset on every call, so a later call with the selector off or an empty list hides the
        // services card again.
        isServicesInit = false;
        // The config key defaults to 0, so the selector stays off unless the value is exactly 1.
        if (AppConfig.getInt("show_service_selector", 0) == 1) {
            Log.d(TAG, "servicesConfigEnabled");
            // services support configured.
            // check whether any services are available.
            serviceList = actSDK.getServices();
            if (serviceList.length > 0) {
                Log.d(TAG, "servicesListFound");
                isServicesInit = true;
                servicesCard.setVisibility(View.VISIBLE);
                prepareServicesList();
            }
        }

        if (!isServicesInit) {
            // No services configured. ensure we set to default service
            if (actSDK.getSelectedService() == null
                    || !actSDK.getSelectedService().equalsIgnoreCase(getDefaultService())) {
                actSDK.setService(getDefaultService());
            }
            servicesCard.setVisibility(View.GONE);

        }

        // Built after the service is settled, matching the order used when a service is picked
        // from the list.
        prepareRegionsList();
        // Initialize UI
        if (actSDK.isVpnConnected()) {
            onVPNConnected();
        } else {
            onVPNDisconnected();
        }

        // Initialize Toolbox state
        if (actSDK.isAccelerationOn()) {
            // Only the on image is set here; when acceleration is off the icon keeps whatever
            // image it already has.
            toolAccelerate.setImageResource(R.drawable.ic_accelerate_on);
        }

        // Restores the saved ad-block setting and re-sends it to ActAPI.
        formatAdblockArea();
    }

    @Override
    public void onVPNConnected() {
        Log.d(TAG, "vpnConnected");
        vpnStatusIcon.setImageResource(R.drawable.vpn_status_connected);
        mainVPNButton.setText("Disconnect VPN");
        // Connected and disconnected each set all three of icon, label and background.
        root.setBackgroundResource(R.drawable.connected_bg);
    }

    @Override
    public void onVPNDisconnected() {
        Log.d(TAG, "vpnDisconnected");
        vpnStatusIcon.setImageResource(R.drawable.vpn_status_disconnected);
        mainVPNButton.setText("Connect VPN");
        root.setBackgroundResource(R.drawable.disconnected_bg);
    }

    @Override
    public void onVPNConnecting() {
        Log.d(TAG, "vpnConnecting");
        vpnStatusIcon.setImageResource(R.drawable.vpn_status_connecting);
        // Connecting leaves the background as it was; retrying and failed both use the
        // disconnected background.
        mainVPNButton.setText("Connecting ...");
    }

    @Override
    public void onVPNFailed() {
        Log.d(TAG, "vpnFailed");
        vpnStatusIcon.setImageResource(R.drawable.vpn_status_disconnected);
        mainVPNButton.setText("VPN Failed");
        root.setBackgroundResource(R.drawable.disconnected_bg);
    }

    @Override
    public void onVPNRetrying() {
        Log.d(TAG, "vpnRetrying");
        vpnStatusIcon.setImageResource(R.drawable.vpn_status_connecting);
        mainVPNButton.setText("Retrying VPN");
        root.setBackgroundResource(R.drawable.disconnected_bg);
    }

    @Override
    public void onSDKTokenError() {
    }

    @Override
    public void onBackPressed() {
        // An expanded sheet is collapsed first, with regions checked before services. Only when
        // neither is expanded does back navigate; super is not called, so this path does not
        // finish the activity.
        if (regionsSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            closeRegionsSheet();
            return;
        }
        if (servicesSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            closeServicesSheet();
            return;
        }
        goBack();
    }

    private void goBack() {
        Intent mainActivity = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity instance forward instead of stacking a
        // new one, and SINGLE_TOP avoids a new instance when it is already on top.
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mainActivity);
    }

    private void closeRegionsSheet() {
        regionsSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void closeServicesSheet() {
        servicesSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    @Override
    protected void onResume() {
        // Re-registers this activity as the receiver on each return to the foreground, but only
        // once the SDK is initialised; the null check covers the field not being set.
        if (actSDK != null && actSDK.isInitComplete()) {
            actSDK.updateReceiver(this);
            Logger.debug("updating vpn result receiver");
        }
        // Runs before super.onResume, so the ad-block flag and icon are reloaded from TinyDB on
        // every resume.
        formatAdblockArea();
        super.onResume();
    }

    private void formatAdblockArea() {
        // Initialize Adblock and its state
        isAdblockEnabled = tinyDB.getBoolean("adblock_state");
        // Pushes the stored value to ActAPI on every call, so the ad-block engine matches the
        // saved setting whenever the screen is set up or resumed.
        ActAPI.actSetAdBlock(isAdblockEnabled);
        if (isAdblockEnabled) {
            toolAdblock.setImageResource(R.drawable.ic_adblock_on);
        } else {
            toolAdblock.setImageResource(R.drawable.ic_adblock_off);
        }
    }
}
