/*
 * Robolectric tests of DeviceIdProvider through the content resolver at one id Uri. A query
 * returns a cursor whose ID column holds the app's device id when one was set, and otherwise the
 * Android ID. An insert stores a customer id only when it parses as a UUID. Update and delete
 * change nothing.
 */
package com.brilabex.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdProviderTest {
    private static final Uri ID = Uri.parse("content://com.brilabex.fleet.provider/id");
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    private String queryId() {
        // try-with-resources closes the cursor, and the first row holds the id.
        try (Cursor cursor = resolver.query(ID, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow("ID"));
        }
    }

    @Test
    public void queryGivesTheAppDeviceIdElseTheAndroidId() {
        // With no app id set, the query falls back to the secure Android ID.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "android-7");
        assertEquals("android-7", queryId());
        DeviceIdProvider.setAppId("app-9", app);
        assertEquals("app-9", queryId());
        // Any other path gives no cursor at all, rather than an empty one.
        assertNull(resolver.query(Uri.parse("content://com.brilabex.fleet.provider/other"), null, null, null, null));
    }

    @Test
    public void insertStoresOnlyAUuidAndTheRestIsRefused() {
        ContentValues values = new ContentValues();
        // An empty insert and a value that is not a UUID both return null and store nothing.
        assertNull(resolver.insert(ID, values));
        values.put("id", "not-a-uuid");
        assertNull(resolver.insert(ID, values));
        assertNull(DeviceIdProvider.getCustomerId(app));

        String uuid = UUID.randomUUID().toString();
        values.put("id", uuid);
        // A successful insert returns the same id Uri.
        assertEquals(ID, resolver.insert(ID, values));
        assertEquals(uuid, DeviceIdProvider.getCustomerId(app));

        assertEquals("vnd.android.cursor.item/vnd.com.brilabex.aura.provider.id", resolver.getType(ID));
        // Update and delete report zero rows, and the stored UUID stays.
        assertEquals(0, resolver.update(ID, values, null, null));
        assertEquals(0, resolver.delete(ID, null, null));
        assertEquals(uuid, DeviceIdProvider.getCustomerId(app));
    }
}
