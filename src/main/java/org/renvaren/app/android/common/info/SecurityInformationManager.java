/*
 * Builds a device identifier list by trying, in order, the telephony IMEIs, the hardware serial
 * number and the Settings.Secure Android ID. The IMEI and serial lookups run only on Android 9 (P)
 * and below and give empty results on later releases, so there the Android ID is what remains.
 * isUsingAndroidId repeats the same order of checks to report whether the Android ID was the
 * source used. The permission helpers cover READ_PHONE_STATE, which isPermissionNeeded reports as
 * needed only up to that same release.
 */
package org.renvaren.app.android.common.info;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.common.InformationManager;
import org.renvaren.app.android.common.PermissionManager;
import org.renvaren.app.lib.common.utils.AndroidPermission;
import org.renvaren.app.lib.common.utils.StringUtils;

public class SecurityInformationManager extends InformationManager {

    public SecurityInformationManager(Context context) {
        super(context);
    }

    public List<String> getDeviceId() {
        List<String> retValue=null;
        // Prefer the IMEIs, then the serial number, then the Android ID
        List<String> imeiList = getDeviceImei();
        if(!imeiList.isEmpty()){
            retValue = imeiList;
        }
        else {
            String serialNumber = getSerialNumber();
            if(StringUtils.isNotBlank(serialNumber)){
                retValue = new ArrayList<>();
                retValue.add(serialNumber);
            }
        }
        // Reached when there are no valid IMEIs and the serial is blank. The Android ID is added
        // as it is, even if it is null or blank, so the returned list is never null or empty.
        if(retValue==null){
            String pseudoUniqueId = getAndroidId();
            retValue = new ArrayList<>();
            retValue.add(pseudoUniqueId);
        }
        return retValue;
    }

    /**
     * Follows the same order as getDeviceId and returns true only when no valid IMEI is found, the
     * serial is blank and the Android ID is not blank.
     */
    public boolean isUsingAndroidId(){
        boolean result=false;
        List<String> imeiList = getDeviceImei();
        if(imeiList.isEmpty()){
            String serialNumber = getSerialNumber();
            if(StringUtils.isBlank(serialNumber)) {
                String pseudoUniqueId = getAndroidId();
                if(StringUtils.isNotBlank(pseudoUniqueId))
                    result=true;
            }
        }
        return result;
    }

    @SuppressLint("HardwareIds")
    private String getAndroidId() {
        ContentResolver resolver = getContext().getContentResolver();
        return  Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
    }

    public boolean hasDeviceId() {

        List<String> deviceId = getDeviceId();
        if (deviceId == null) {
            return false;
        }
        return !deviceId.isEmpty();
    }

    @SuppressLint({"NewApi","MissingPermission","HardwareIds"})
    public List<String> getDeviceImei() {
        String imei;
        List<String> retValue = new ArrayList<>();
        // Above Android 9 no telephony lookup is made and the empty list is returned, which makes
        // getDeviceId fall through to the serial and then the Android ID.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            TelephonyManager mngr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (mngr == null)
                return retValue; // no telephony service available

            // From O each phone slot is read with getImei, from M up to N with getDeviceId and a
            // slot index, and earlier releases expose only a single getDeviceId. A dual-SIM device
            // with two valid values yields a two-element list of trimmed strings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int simCount = mngr.getPhoneCount();
                for (int count = 0; count < simCount; count++) {
                    imei = mngr.getImei(count);
                    if(isValidImei(imei))
                        retValue.add(imei.trim());
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int simCount = mngr.getPhoneCount();
                for (int count = 0; count < simCount; count++) {
                    imei = mngr.getDeviceId(count);
                    if(isValidImei(imei))
                        retValue.add(imei.trim());
                }
            } else {
                imei = mngr.getDeviceId();
                if(isValidImei(imei))
                    retValue.add(imei.trim());
            }
        }
        return retValue;
    }

    private boolean isValidImei(String s) {
        boolean retVal = false;
        if(StringUtils.isNotBlank(s)){
            s = s.trim();
            // Accepts a value only if its trimmed length is at least 15 and it is not all zeros.
            // For example, "000000000000000" is rejected, and so is any 14-character value.
            if((s.length()>=15) && !s.matches("^[0]+$"))
                retVal=true;
        }

        return retVal;
    }

    @SuppressLint({ "NewApi", "MissingPermission","HardwareIds" })
    public String getSerialNumber() {
        // Above Android 9 the serial is not read, and the empty string returned here is the same
        // value used for a blank or "unknown" serial.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return "";
        }

        String serial;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            serial = Build.getSerial();
        else
            serial = Build.SERIAL;

        // Build.SERIAL reports "unknown" when no serial is available, so mapping that to empty
        // lets callers test with isBlank alone.
        if(StringUtils.isBlank(serial) || serial.equalsIgnoreCase("unknown")) {
            serial = "";
        }
        return serial;
    }

    /**
     * Uses the same release gate as getDeviceImei and getSerialNumber: later releases never read
     * those values, so no permission is asked for.
     */
    public boolean isPermissionNeeded() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return false;
        }
        return true;
    }

    public boolean checkPermission(PermissionManager pm) {
        return pm.checkPermission(AndroidPermission.READ_PHONE_STATE);
    }

    public void requestPermission(PermissionManager pm) {
        // 200 is the request code handed to PermissionManager together with READ_PHONE_STATE.
        pm.requestPermission(AndroidPermission.READ_PHONE_STATE, 200);
    }
}
