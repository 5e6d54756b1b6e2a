/*
 * Robolectric tests that pin how SecurityInformationManager picks device identifiers and handles
 * the phone-state permission across Android versions. Each test rewrites Build.VERSION.SDK_INT by
 * reflection to choose the branch under test, and the After hook restores it, so every test starts
 * at the configured Robolectric level. Telephony, serial and Android ID values are fed in through
 * Robolectric shadows and the secure settings provider.
 */
package org.renvaren.app.android.common.info;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.PermissionManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SecurityInformationManagerTest {

    private static final String PHONE_STATE = "android.permission.READ_PHONE_STATE";
    private static final String IMEI = "490154203237518";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SecurityInformationManager manager = new SecurityInformationManager(app);
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() {
        // Granted before each test so permission checks pass by default; the permission test later
        // denies it to cover the failing case.
        shadowOf(app).grantPermissions(PHONE_STATE);
        telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    }

    @After
    public void restoreSdk() {
        // SDK_INT is a static field, so without this reset a level set in one test would leak into
        // the tests that run after it.
        setSdk(RuntimeEnvironment.getApiLevel());
    }

    private static void setSdk(int sdk) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private void setAndroidId(String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void deviceIdFallsBackFromImeisToSerialToAndroidId() {
        setSdk(Build.VERSION_CODES.P);
        telephony.setPhoneCount(1);
        telephony.setImei(0, IMEI);
        ShadowBuild.setSerial("SER123");
        setAndroidId("a1b2c3");
        // With a usable IMEI, the serial and Android ID are ignored and the Android ID flag stays
        // false.
        assertEquals(List.of(IMEI), manager.getDeviceId());
        assertFalse(manager.isUsingAndroidId());

        // An all-zero IMEI is expected to be rejected, so the result drops through to the serial.
        telephony.setImei(0, "000000000000000");
        assertEquals(List.of("SER123"), manager.getDeviceId());
        assertFalse(manager.isUsingAndroidId());

        // A whitespace-only serial counts as missing, so the Android ID is used and flagged.
        ShadowBuild.setSerial(" ");
        assertEquals(List.of("a1b2c3"), manager.getDeviceId());
        assertTrue(manager.isUsingAndroidId());

        // With every source gone, the list still holds one null entry, hasDeviceId still reports
        // true, and the Android ID flag turns false.
        setAndroidId(null);
        assertEquals(Collections.singletonList(null), manager.getDeviceId());
        assertTrue(manager.hasDeviceId());
        assertFalse(manager.isUsingAndroidId());
    }

    @Test
    public void imeisAreReadPerSlotByVersion() {
        telephony.setPhoneCount(2);
        telephony.setImei(0, " " + IMEI + " ");
        telephony.setImei(1, "   ");
        telephony.setDeviceId(0, "49015420323751");
        telephony.setDeviceId(1, "4901542032375180");
        telephony.setDeviceId("357805023984942");

        // No IMEIs are expected at the configured default level, even though both slots are
        // populated.
        assertEquals(List.of(), manager.getDeviceImei());
        // At P, slot 0's IMEI comes back trimmed and the blank slot 1 is dropped, leaving one
        // entry.
        setSdk(Build.VERSION_CODES.P);
        assertEquals(List.of(IMEI), manager.getDeviceImei());
        // At N the per-slot device IDs are read, and only slot 1's value is expected back.
        setSdk(Build.VERSION_CODES.N);
        assertEquals(List.of("4901542032375180"), manager.getDeviceImei());
        // At LOLLIPOP_MR1 only the device ID without a slot index is used.
        setSdk(Build.VERSION_CODES.LOLLIPOP_MR1);
        assertEquals(List.of("357805023984942"), manager.getDeviceImei());
    }

    @Test
    public void serialIsReadUpToPAndUnknownIsBlank() {
        ShadowBuild.setSerial("SER123");
        // The default level yields an empty serial; at P the value set through ShadowBuild is
        // returned, and at N the Build.SERIAL field.
        assertEquals("", manager.getSerialNumber());
        setSdk(Build.VERSION_CODES.P);
        assertEquals("SER123", manager.getSerialNumber());
        setSdk(Build.VERSION_CODES.N);
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "OLD456");
        assertEquals("OLD456", manager.getSerialNumber());
        // The UNKNOWN placeholder is expected to map to an empty string.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "UNKNOWN");
        assertEquals("", manager.getSerialNumber());
    }

    @Test
    public void phoneStatePermissionIsCheckedAndRequested() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionManager pm = new PermissionManager(activity);
        // No permission is needed at the default level, but one is at P.
        assertFalse(manager.isPermissionNeeded());
        setSdk(Build.VERSION_CODES.P);
        assertTrue(manager.isPermissionNeeded());
        // Passes because setUp granted the permission.
        assertTrue(manager.checkPermission(pm));

        // Once it is denied, the check fails and a request is issued through the Activity.
        shadowOf(app).denyPermissions(PHONE_STATE);
        assertFalse(manager.checkPermission(pm));
        manager.requestPermission(pm);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request is expected to carry code 200 and exactly the one phone-state permission.
        assertEquals(200, request.requestCode);
        assertArrayEquals(new String[]{PHONE_STATE}, request.requestedPermissions);
    }
}
