/*
 * Builds a repeatable device identifier string from the Android ID and the hardware serial, read
 * through the activity given at construction. Two CRC32 checksums over both values, one in each
 * order, fill the 64-bit halves of a UUID, so the same inputs give the same string. A random UUID
 * is used only when both values are empty.
 */
package org.example.ScriptBridge;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.zip.CRC32;

public class HelperMyClass {

    private Activity mActivity = null;

    public HelperMyClass(Activity currentActivity) {
        Log.i("HelperMyClass", "Constructor called with currentActivity = " + currentActivity);
        mActivity = currentActivity;
    }

    public String GetDeviceUUID() {

        // Concatenation turns a null result into the text "null", so this string is never null.
        String androidID = "" + Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

        String SNum = "";
        // On old releases the serial is read from the SystemProperties class by reflection, and
        // any failure leaves it empty.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                SNum = (String) get.invoke(c, "ro.serialno");
            } catch (Exception e) {
                SNum = "";
            }
        } else {
            SNum = "" + Build.SERIAL;
        }

        UUID uuid = null;

        if ("".equals(androidID) && "".equals(SNum)) {
            uuid = UUID.randomUUID();
        } else {
            // CRC32 keeps running across updates: in mostSigBits the low half is crc(id), the high
            // half is crc(id + serial); leastSigBits mirrors this with serial first.
            CRC32 crc = new CRC32();
            crc.update(androidID.getBytes());
            long mostSigBits = crc.getValue();
            crc.update(SNum.getBytes());
            // getValue is below 2^32, so the shift puts the second checksum in the upper 32 bits
            // without overlapping the first.
            mostSigBits |= crc.getValue() << 32;
            // Reset so that the second half starts from the serial alone instead of continuing the
            // first run.
            crc.reset();
            crc.update(SNum.getBytes());
            long leastSigBits = crc.getValue();
            crc.update(androidID.getBytes());
            leastSigBits |= crc.getValue() << 32;
            uuid = new UUID(mostSigBits, leastSigBits);
        }
        return uuid == null ? null : uuid.toString();
    }
}
