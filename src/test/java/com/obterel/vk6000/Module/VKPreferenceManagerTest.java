/*
 * Checks the protection VKPreferenceManager gives its entries through SharedPreferences. Values go
 * in through putPreference and come out through getPreference. The default SharedPreferences are
 * read or overwritten directly, keyed by the index's decimal string. This shows what is really
 * stored and fakes values changed outside the manager. A value that fails the CRC over the checked
 * entries, or fails to decrypt, makes getPreference throw FileIntegrityException.
 */
package com.obterel.vk6000.Module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Preferences are stored encrypted (SecurityUtil), read back decrypted, and guarded by the CRC
 * over the stored values.
 */
@RunWith(RobolectricTestRunner.class)
public class VKPreferenceManagerTest {
    /**
     * This is the same store the manager writes to, so edits made here reach the next
     * getPreference.
     */
    private static SharedPreferences stored() {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext());
    }

    @Test
    public void storedEncrypted_readBackDecrypted() throws Exception {
        VKPreferenceManager pref = VKPreferenceManager.getInstance();
        pref.putPreference(VKPreferenceManager.PWD_IDX, "1234");
        pref.putPreference(VKPreferenceManager.MODE_IDX, "controlMode");

        // The stored value sits under the index as a decimal string, for example
        // Integer.toString(PWD_IDX).
        String raw = stored().getString(Integer.toString(VKPreferenceManager.PWD_IDX), "");
        assertNotEquals("", raw);
        // An indexOf of -1 shows the plain value does not appear anywhere in the stored text.
        assertEquals(-1, raw.indexOf("1234"));
        assertEquals("1234", pref.getPreference(VKPreferenceManager.PWD_IDX));
        assertEquals("controlMode", pref.getPreference(VKPreferenceManager.MODE_IDX));
        // An index that was never written reads back as an empty string, not null and not an
        // error.
        assertEquals("", pref.getPreference(VKPreferenceManager.CMS_IDX));
    }

    @Test
    public void changedStoredValue_isAnIntegrityError() throws Exception {
        VKPreferenceManager pref = VKPreferenceManager.getInstance();
        pref.putPreference(VKPreferenceManager.PWD_IDX, "1234");
        // Keeps the valid encrypted form of "1234" so that it can be put back after the CRC has
        // been updated for "5678".
        String other = stored().getString(Integer.toString(VKPreferenceManager.PWD_IDX), "");
        pref.putPreference(VKPreferenceManager.PWD_IDX, "5678");

        // a value of a checked entry swapped behind the app's back: the CRC no longer matches
        stored().edit().putString(Integer.toString(VKPreferenceManager.PWD_IDX), other).commit();
        // Reaching the empty catch is the pass; returning normally fails the test.
        try {
            pref.getPreference(VKPreferenceManager.PWD_IDX);
            fail("checksum mismatch not detected");
        } catch (FileIntegrityException expected) {
        }
    }

    @Test
    public void valueNotEncryptedWithTheAppKey_isAnIntegrityError() throws Exception {
        // entry 6 is outside the CRC, so only the decryption can notice it
        stored().edit().putString(Integer.toString(VKPreferenceManager.PREF_LONG_PRESS_TIME_IDX), "bm90IGVuY3J5cHRlZCBhdCBhbGw=").commit();
        try {
            VKPreferenceManager.getInstance().getPreference(VKPreferenceManager.PREF_LONG_PRESS_TIME_IDX);
            fail("foreign value not detected");
        } catch (FileIntegrityException expected) {
        }
    }
}
