package com.melnoria.superbudilnik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.CursorAdapter;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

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

    /** Runs work on the app's database, opened as the app opens it. */
    static <T> T withDb(Function<SQLiteDatabase, T> work) {
        DB db = new DB(app());
        try {
            return work.apply(db.openOldAlarm());
        } finally {
            db.close();
        }
    }

    /** The row of alarm id, or null when there is none. */
    static ContentValues row(long id) {
        return withDb(db -> {
            try (Cursor cursor = db.query("alarm", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
                if (!cursor.moveToFirst()) return null;
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                return values;
            }
        });
    }

    static long count() {
        return withDb(db -> DatabaseUtils.queryNumEntries(db, "alarm"));
    }

    /** Sets columns of alarm id: name, value, name, value... */
    static void set(long id, Object... columns) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columns.length; i += 2) {
            values.put((String) columns[i], String.valueOf(columns[i + 1]));
        }
        withDb(db -> db.update("alarm", values, "_id = ?", new String[]{String.valueOf(id)}));
    }

    static int onOff(long id) {
        return row(id).getAsInteger("on_off");
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("alarm", Context.MODE_PRIVATE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the looper's clock run on, with the timers that fall due. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Application servicesOwner;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** The running instance of a service, or null. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running().get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** The running AlarmService's player, or null when it is not ringing. */
    static MediaPlayer player() {
        return ReflectionHelpers.getField(service(AlarmService.class), "mediaPlayer");
    }

    private static Map<String, ServiceController<? extends Service>> running() {
        if (servicesOwner != app()) {
            services.clear();
            servicesOwner = app();
        }
        return services;
    }

    /**
     * Runs what the app stopped and started since the last call, as the system would: a stopped
     * service is destroyed, a started one created if it isn't running and given the command.
     */
    static void runServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = running().remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running().get(name);
            if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                controller = null;
            }
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                running().put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    /** A photo of a QR code reading text, as the camera app returns it. */
    static Bitmap qrPicture(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120);
            Bitmap picture = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    picture.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return picture;
        } catch (WriterException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the screen that caller started for a result. */
    static <T extends Activity> T open(Activity caller, Class<T> screen) {
        Intent intent = shadowOf(caller).peekNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the result that screen finished with back to caller, which started it. */
    static void giveResult(Activity caller, Activity screen) {
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Fires alarm id as AlarmManager does, runs AlarmService and opens the screen it starts. */
    static Alarm ring(long id) {
        app().sendBroadcast(new Intent(app(), AlarmReceiver.class).putExtra("nomerBud", id));
        idle();
        runServices();
        Intent screen = shadowOf(app()).getNextStartedActivity();
        return Robolectric.buildActivity(Alarm.class, screen).setup().get();
    }
}
