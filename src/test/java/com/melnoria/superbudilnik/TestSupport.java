package com.melnoria.superbudilnik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.CursorAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the tests share: the host's ringtone, the main screen's list and the alarm rows. */
final class TestSupport {
    static final Uri RINGTONE = Uri.parse("content://settings/system/ringtone");

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the host a playable tone at this Uri, as a device has. */
    static void registerTone(Uri uri) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), uri), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForList(activity, null);
        return activity;
    }

    /** The list loads on a background thread: waits until it shows a cursor other than old. */
    static CursorAdapter waitForList(MainActivity activity, Cursor old) {
        ListView list = (ListView) activity.findViewById(R.id.lv_main);
        CursorAdapter adapter = (CursorAdapter) list.getAdapter();
        for (int i = 0; i < 500 && (adapter.getCursor() == null || adapter.getCursor() == old); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return adapter;
    }

    static SQLiteDatabase db() {
        return new DB(app()).openOldAlarm();
    }

    /** The row of alarm id, or null when there is none. */
    static ContentValues row(long id) {
        Cursor cursor = db().query("alarm", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            if (!cursor.moveToFirst()) return null;
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        } finally {
            cursor.close();
        }
    }

    static long count() {
        return DatabaseUtils.queryNumEntries(db(), "alarm");
    }
}
