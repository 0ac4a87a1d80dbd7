/*
 * Checks that GetDeviceUUID builds its value from ANDROID_ID and the device serial.
 */
package org.example.ScriptBridge;

import android.app.Activity;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HelperMyClassTest {

    @Test
    public void deviceUuidComesFromAndroidIdAndSerial() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Fixing ANDROID_ID makes the expected UUID constant.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // CRC32s of "a1b2c3" and Robolectric's serial "unknown", worked out apart from the code.
        assertEquals("69c5d388-a9eb-bb6e-33f8-e835ad26a7c7", new HelperMyClass(activity).GetDeviceUUID());
    }
}
