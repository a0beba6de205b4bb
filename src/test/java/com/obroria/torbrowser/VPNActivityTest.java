/*
 * Exercises the VPN screen under Robolectric: MainActivity starts the SDK, its open_vpn button
 * launches VPNActivity, and tests click views and check button text, drawables, bottom-sheet
 * states, toasts and ActAPI values. setUp resets the SDK's static state through
 * SdkTestSupport.resetSdk so each test starts as at process start. Most tests then store a
 * validated product code before opening the screen, which lets the SDK initialise. Service states
 * are fed in by starting SDKVPNService by hand and by sending result codes to a static
 * ResultReceiver reached by reflection.
 */
package com.obroria.torbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.squareup.picasso.PicassoProvider;
import com.weltadex.actsdk.SDKVPNService;
import com.weltadex.common.util.TinyDB;
import com.weltadex.dash.actclient.ActAPI;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VPNActivityTest {

    @Before
    public void setUp() throws Exception {
        // Registered before any activity is built so Picasso's provider exists when the screens
        // load images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The SDK singleton, its proxy flags and VPNActivity.isServicesInit are static and would
        // otherwise carry one test's engine state into the next in the same JVM.
        SdkTestSupport.resetSdk();
    }

    /** MainActivity starts the SDK as the launcher does, then its button opens the VPN screen. */
    private VPNActivity openVpnScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // awaitInit polls the stored update time for up to ten seconds, so the VPN screen is only
        // opened once the SDK finished starting.
        SdkTestSupport.awaitInit();
        main.findViewById(R.id.open_vpn).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(VPNActivity.class.getName(), next.getComponent().getClassName());
        // The screen is built from the very intent MainActivity started, so whatever that intent
        // carries reaches VPNActivity as in a real launch.
        return Robolectric.buildActivity(VPNActivity.class, next).setup().get();
    }

    /**
     * Returns the drawable resource an ImageView was created from, used to tell status and tool
     * icons apart.
     */
    private static int resOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startRefusesPlaceholderTokenThenRunsBehindStoredCode() throws Exception {
        // This first pass skips storeValidatedProductCode and awaitInit, so starting the services
        // fails with an error toast and the SDK stays uninitialised.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.open_vpn).performClick();
        Robolectric.buildActivity(VPNActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertEquals("Error starting VPN Services", ShadowToast.getTextOfLatestToast());
        assertFalse(ActAPI.actIsInited());

        // With the code stored, the same path succeeds and the screen starts at "Connect VPN" with
        // the "Fastest" region.
        SdkTestSupport.storeValidatedProductCode();
        VPNActivity vpn = openVpnScreen();
        assertTrue(ActAPI.actIsInited());
        assertEquals("Connect VPN", ((Button) vpn.findViewById(R.id.vpn_button)).getText().toString());
        assertEquals("Fastest", ((TextView) vpn.findViewById(R.id.txt_region_name)).getText().toString());
    }

    @Test
    public void vpnButtonFollowsServiceStates() throws Exception {
        SdkTestSupport.storeValidatedProductCode();
        VPNActivity vpn = openVpnScreen();
        Button button = vpn.findViewById(R.id.vpn_button);
        ImageView icon = vpn.findViewById(R.id.vpn_status_icon);

        // No consent yet: the system dialog is asked for with request 101.
        button.performClick();
        // With no consent yet, the click asks for the system VPN dialog with request code 101.
        ShadowActivity.IntentForResult consent = shadowOf(vpn).getNextStartedActivityForResult();
        assertEquals(101, consent.requestCode);

        // A null prepare result makes VpnService.prepare report consent as already granted.
        ShadowVpnService.setPrepareResult(null);
        // Delivering RESULT_OK for request 101 makes the activity start SDKVPNService, read back
        // from the application's started services.
        shadowOf(vpn).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent service = shadowOf(vpn.getApplication()).getNextStartedService();
        assertEquals(SDKVPNService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run started services, so the service is created and its start
        // command called here (flags 0, start id 1); only then does the screen show the connected
        // text, icon and background.
        Robolectric.buildService(SDKVPNService.class, service).create().startCommand(0, 1);
        assertEquals("Disconnect VPN", button.getText().toString());
        assertEquals(R.drawable.vpn_status_connected, resOf(icon));
        assertEquals(R.drawable.connected_bg, shadowOf(vpn.findViewById(R.id.root).getBackground()).getCreatedFromResId());

        // Clicking while connected disconnects and restores the disconnected icon.
        button.performClick();
        assertEquals("Connect VPN", button.getText().toString());
        assertEquals(R.drawable.vpn_status_disconnected, resOf(icon));
        assertFalse(ActAPI.isVpnConnected());

        // States a real engine also reports on its way.
        Field field = Class.forName("com.weltadex.dash.actclient.ActVpnService").getDeclaredField("sReceiver");
        // The static receiver is read by reflection so the test can send states the engine reports
        // without a running engine.
        field.setAccessible(true);
        ResultReceiver receiver = (ResultReceiver) field.get(null);
        Bundle state = new Bundle();
        state.putString("state", "connecting");
        // The same bundle goes with every send, so the screen follows the result code alone: 1
        // shows connecting, 2 retrying and -1 failed.
        receiver.send(1, state);
        assertEquals("Connecting ...", button.getText().toString());
        assertEquals(R.drawable.vpn_status_connecting, resOf(icon));
        receiver.send(2, state);
        assertEquals("Retrying VPN", button.getText().toString());
        receiver.send(-1, state);
        assertEquals("VPN Failed", button.getText().toString());
        assertEquals(R.drawable.vpn_status_disconnected, resOf(icon));
    }

    @Test
    public void regionsSheetListsMarksAndChangesRegion() throws Exception {
        SdkTestSupport.storeValidatedProductCode();
        VPNActivity vpn = openVpnScreen();
        View sheet = vpn.findViewById(R.id.sheet_regions);
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);

        vpn.findViewById(R.id.regions_card).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.getState());

        ListView list = vpn.findViewById(R.id.regions_list);
        assertEquals(ActAPI.getAcceleratorLabels().length, list.getAdapter().getCount());
        // Row 0 is the default "Fastest" region and carries the check mark; row 2 is unselected.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.row_check).getVisibility());
        assertEquals(View.INVISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.row_check).getVisibility());

        // Choosing position 2 selects "Canada", collapses the sheet, moves the check to row 2 and
        // renames the alternate-IP button.
        list.performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Canada", ((TextView) vpn.findViewById(R.id.txt_region_name)).getText().toString());
        assertEquals("Region Changed", ShadowToast.getTextOfLatestToast());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.getState());
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.row_check).getVisibility());
        assertEquals("Alternate IP in Canada", ((Button) vpn.findViewById(R.id.altip_button)).getText().toString());

        vpn.findViewById(R.id.regions_card).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The back press and, below, the close button each collapse the sheet; it is reopened
        // first so each close path is checked from the expanded state.
        vpn.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.getState());
        vpn.findViewById(R.id.regions_card).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        vpn.findViewById(R.id.close_regions).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.getState());
    }

    @Test
    public void alternateServerClosesSheet() throws Exception {
        SdkTestSupport.storeValidatedProductCode();
        VPNActivity vpn = openVpnScreen();
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(vpn.findViewById(R.id.sheet_regions));
        vpn.findViewById(R.id.regions_card).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Asking for an alternate server collapses the open regions sheet and reports success by
        // toast.
        vpn.findViewById(R.id.altip_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.getState());
        assertEquals("Alternate Server Found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void servicesCardFollowsConfig() throws Exception {
        SdkTestSupport.storeValidatedProductCode();
        VPNActivity vpn = openVpnScreen();
        // Without a config flag the services card stays hidden and the selected service is
        // "General".
        assertEquals(View.GONE, vpn.findViewById(R.id.services_card).getVisibility());
        assertEquals("General", ActAPI.getSelectedService());

        // The SDK is reset before the new config is written, so the next open reinitialises it and
        // reads show_service_selector.
        SdkTestSupport.resetSdk();
        SdkTestSupport.writeAppConfig("{\"show_service_selector\":1}");
        vpn = openVpnScreen();
        assertEquals(View.VISIBLE, vpn.findViewById(R.id.services_card).getVisibility());
        ListView list = vpn.findViewById(R.id.services_list);
        // The row index is looked up in ActAPI.getServices rather than fixed, so the test follows
        // the list's order.
        int netflix = java.util.Arrays.asList(ActAPI.getServices()).indexOf("Netflix");
        list.performItemClick(null, netflix, netflix);
        assertEquals("Netflix", ((TextView) vpn.findViewById(R.id.txt_service_name)).getText().toString());
        assertEquals("Netflix", ActAPI.getSelectedService());
        assertEquals("Service Changed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, list.getAdapter().getView(netflix, null, list).findViewById(R.id.row_check).getVisibility());
    }

    @Test
    public void boostSpeedToggles() throws Exception {
        SdkTestSupport.storeValidatedProductCode();
        VPNActivity vpn = openVpnScreen();
        ImageView tool = vpn.findViewById(R.id.tool_accelerate);
        // Reading the current flag first lets the test hold whatever the initial value is; two
        // clicks return to it, so with before false the last toast is "Boost Speed Off" and the
        // icon ic_accelerate_off.
        boolean before = ActAPI.getAcceleration();
        tool.performClick();
        assertEquals(!before, ActAPI.getAcceleration());
        tool.performClick();
        assertEquals(before, ActAPI.getAcceleration());
        assertEquals(before ? "Boost Speed On" : "Boost Speed Off", ShadowToast.getTextOfLatestToast());
        assertEquals(before ? R.drawable.ic_accelerate_on : R.drawable.ic_accelerate_off, resOf(tool));
    }

    @Test
    public void adBlockIsKeptAndAppliedOnResume() throws Exception {
        SdkTestSupport.storeValidatedProductCode();
        VPNActivity vpn = openVpnScreen();
        ImageView tool = vpn.findViewById(R.id.tool_adblock);
        // Ad block starts off; one click turns it on and updates the icon and toast.
        assertEquals(R.drawable.ic_adblock_off, resOf(tool));
        tool.performClick();
        assertEquals("Global Ad Block On", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_adblock_on, resOf(tool));

        // A second activity built without an intent still shows ad block on, so the state outlives
        // the first activity.
        VPNActivity again = Robolectric.buildActivity(VPNActivity.class).setup().get();
        assertEquals(R.drawable.ic_adblock_on, resOf((ImageView) again.findViewById(R.id.tool_adblock)));

        // Writing false straight to the "adblock_state" key and then calling onResume shows that
        // resume reapplies the stored value to the first activity's icon.
        new TinyDB(vpn.getApplicationContext()).putBoolean("adblock_state", false);
        Robolectric.buildActivity(VPNActivity.class).setup().pause().resume();
        vpn.onResume();
        assertEquals(R.drawable.ic_adblock_off, resOf(tool));
    }

    @Test
    public void backAndMenuIcons() throws Exception {
        SdkTestSupport.storeValidatedProductCode();
        VPNActivity vpn = openVpnScreen();
        vpn.findViewById(R.id.back_icon).performClick();
        Intent back = shadowOf(vpn).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The back icon returns to MainActivity with FLAG_ACTIVITY_REORDER_TO_FRONT set.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        // The menu icon opens MenuActivity.
        vpn.findViewById(R.id.menu_icon).performClick();
        assertEquals(MenuActivity.class.getName(), shadowOf(vpn).getNextStartedActivity().getComponent().getClassName());
    }
}
