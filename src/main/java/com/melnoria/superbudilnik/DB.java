/*
 * Defines the SQLite schema for the alarm table and wraps opening the database, reading all rows
 * and deleting a row. Callers construct DB with a Context and call one of the open methods. That
 * method builds a DBHelper and keeps its writable database in mDB; callers then use getAllData or
 * delRec and finally close. On first open, DBHelper creates the table with two disabled 06:00
 * rows. When the stored schema version is older than DB_VERSION, it adds the columns that later
 * versions introduced. The column constants are public, so other classes query and update rows by
 * these same names.
 */
package com.melnoria.superbudilnik;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

public class DB {

    /**
     * DB_TABLE and DB_NAME hold the same text, so the table name and the database file name
     * coincide. openOldAlarm passes DB_TABLE as the file name and so opens the same file as open
     * and openForSave.
     */
    public static final String DB_TABLE = "alarm";
    public static final String DB_NAME = "alarm";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers. onUpgrade
     * only handles the exact pairs it lists, so a new version needs a branch for every older
     * version still in use, plus matching columns in DB_CREATE.
     */
    public static final int DB_VERSION = 4;

    // описание таблицы
    public static final String COLUMN_ID = "_id";
    /**
     * The string values, not the constant names, are the stored column names. onUpgrade only adds
     * columns, so changing a string would leave existing databases without that column. time_houre
     * is the actual stored name of the hour column.
     */
    public static final String COLUMN_TIME_LONG = "time_long";
    public static final String COLUMN_TIME_HOUR = "time_houre";
    public static final String COLUMN_TIME_MINUTE = "time_minute";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ON_OFF = "on_off";
    public static final String COLUMN_PER_ZAP = "per_zap";
    public static final String COLUMN_OST_OTKLAD = "ost_otklad";
    public static final String COLUMN_JOB_AUTOOTKLAD = "job_autootklad";
    public static final String COLUMN_JOB_AUTOOTKL = "job_autootkl";
    //Дни недели
    public static final String COLUMN_PON = "pon";
    public static final String COLUMN_VTO = "vto";
    public static final String COLUMN_SRE = "sre";
    public static final String COLUMN_CHE = "che";
    public static final String COLUMN_PYT = "pyt";
    public static final String COLUMN_SUB = "sub";
    public static final String COLUMN_VOS = "vos";
    public static final String COLUMN_TONE = "tone";
    public static final String COLUMN_VIBRO = "vibro";
    public static final String COLUMN_MAXVOL = "maxVol";
    public static final String COLUMN_NAROST = "narost";
    public static final String COLUMN_TIMEMAXVOL = "timeMaxVol";
    public static final String COLUMN_BEZZVUKA = "bezZvuka";

    public static final String COLUMN_OTKLADPO = "otkladPo";

    public static final String COLUMN_COLTEXTOTKLAD = "colTextOtklad";
    public static final String COLUMN_COLPRIMOTKLAD = "colPrimOtklad";
    public static final String COLUMN_COLTEXTOTKL = "colTextOtkl";
    public static final String COLUMN_COLPRIMOTKL = "colPrimOtkl";
    public static final String COLUMN_AUTOOTKLAD = "autoOtklad";
    public static final String COLUMN_INTERMEGOTKLAD = "interMegOtklad";
    public static final String COLUMN_SOCROTKLAD = "socrOtklad";
    public static final String COLUMN_MAXOTKLAD = "maxOtklad";
    public static final String COLUMN_OTKLPO = "otklPo";
    public static final String COLUMN_AUTOOTKL = "autoOtkl";

    /**
     * onUpgrade adds the five columns from frazaOtklad to qrCodOtkl when leaving version 1. It
     * adds fonAlarm when leaving version 1 or 2, and the three colour value columns when leaving
     * versions 1 to 3.
     */
    public static final String COLUMN_FRAZAOTKLAD = "frazaOtklad";
    public static final String COLUMN_COLFRAZAOTKLAD = "colFrazaOtklad";
    public static final String COLUMN_FRAZAOTKL = "frazaOtkl";
    public static final String COLUMN_COLFRAZAOTKL = "colFrazaOtkl";
    public static final String COLUMN_QRCODOTKL = "qrCodOtkl";
    public static final String COLUMN_FONALARM = "fonAlarm";

    public static final String COLUMN_REDVALUE = "redValue";
    public static final String COLUMN_GREENVALUE = "greenValue";
    public static final String COLUMN_BLUEVALUE = "blueValue";


    /**
     * This is the full version 4 schema, used for fresh files. It must list every column onUpgrade
     * can add, so that new and upgraded files match. SQLite gives the LONG type NUMERIC affinity,
     * which still stores whole millisecond values as integers. _id uses AUTOINCREMENT, so ids of
     * deleted rows are not handed out again.
     */
    private static final String DB_CREATE =
            "create table " + DB_TABLE + "(" +
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_TIME_LONG + " LONG, " +
                    COLUMN_TIME_HOUR + " TEXT, " +
                    COLUMN_TIME_MINUTE + " TEXT, " +
                    COLUMN_NAME + " TEXT, " +
                    COLUMN_ON_OFF + " INTEGER, " +
                    COLUMN_PER_ZAP + " INTEGER, " +
                    COLUMN_OST_OTKLAD + " INTEGER, " +
                    COLUMN_JOB_AUTOOTKLAD + " INTEGER, " +
                    COLUMN_JOB_AUTOOTKL + " INTEGER, " +

                    COLUMN_PON + " INTEGER, " +
                    COLUMN_VTO + " INTEGER, " +
                    COLUMN_SRE + " INTEGER, " +
                    COLUMN_CHE + " INTEGER, " +
                    COLUMN_PYT + " INTEGER, " +
                    COLUMN_SUB + " INTEGER, " +
                    COLUMN_VOS + " INTEGER, " +

                    COLUMN_TONE + " TEXT, " +
                    COLUMN_VIBRO + " INTEGER, " +
                    COLUMN_MAXVOL + " INTEGER, " +
                    COLUMN_NAROST + " INTEGER, " +
                    COLUMN_TIMEMAXVOL + " INTEGER, " +
                    COLUMN_BEZZVUKA + " INTEGER, " +
                    COLUMN_OTKLADPO + " INTEGER, " +

                    COLUMN_COLTEXTOTKLAD + " INTEGER, " +
                    COLUMN_COLPRIMOTKLAD + " INTEGER, " +
                    COLUMN_COLTEXTOTKL + " INTEGER, " +
                    COLUMN_COLPRIMOTKL + " INTEGER, " +

                    COLUMN_AUTOOTKLAD + " INTEGER, " +
                    COLUMN_INTERMEGOTKLAD + " INTEGER, " +
                    COLUMN_SOCROTKLAD + " INTEGER, " +
                    COLUMN_MAXOTKLAD + " INTEGER, " +
                    COLUMN_OTKLPO + " INTEGER, " +
                    COLUMN_AUTOOTKL + " INTEGER, " +

                    COLUMN_FRAZAOTKLAD + " TEXT, " +
                    COLUMN_COLFRAZAOTKLAD + " INTEGER, " +
                    COLUMN_FRAZAOTKL + " TEXT, " +
                    COLUMN_COLFRAZAOTKL + " INTEGER, " +
                    COLUMN_QRCODOTKL + " TEXT, " +
                    COLUMN_FONALARM + " TEXT, "+

                    COLUMN_REDVALUE + " INTEGER, " +
                    COLUMN_GREENVALUE + " INTEGER, "+
                    COLUMN_BLUEVALUE + " INTEGER);";

    private final Context mCtx;

    /**
     * Both stay null until an open method runs. getAllData and delRec use mDB directly, so calling
     * them before an open throws a NullPointerException.
     */
    private DBHelper mDBHelper;
    private SQLiteDatabase mDB;

    public DB(Context ctx) {
        mCtx = ctx;
    }

    // открыть подключение
    public void open() {
        // Each open builds a new helper and asks for a writable database. On the first use of a
        // new or older file, this is what triggers onCreate or onUpgrade.
        mDBHelper = new DBHelper(mCtx, DB_NAME, null, DB_VERSION);
        mDB = mDBHelper.getWritableDatabase();
    }
    // открыть подключение и вернуть базу
    public SQLiteDatabase openOldAlarm() {
        mDBHelper = new DBHelper(mCtx, DB_TABLE, null, DB_VERSION);
        mDB = mDBHelper.getWritableDatabase();
        return mDB;
    }
    /**
     * Same as open, but also returns the database, for callers that query and update it
     * themselves.
     */
    public SQLiteDatabase openForSave() {
        mDBHelper = new DBHelper(mCtx, DB_NAME, null, DB_VERSION);
        mDB = mDBHelper.getWritableDatabase();
        return mDB;
    }


    // закрыть подключение
    public void close() {
        // Closing the helper closes the database it handed out; with no earlier open, nothing
        // happens. mDB keeps its reference afterwards.
        if (mDBHelper!=null) mDBHelper.close();
    }

    // получить все данные из таблицы DB_TABLE
    public Cursor getAllData() {
        // Every column of every row with no ORDER BY, so row order is whatever SQLite returns. The
        // caller owns the cursor and must close it.
        return mDB.query(DB_TABLE, null, null, null, null, null, null);
    }

    public void delRec(long id) {
        // id is a long, so the concatenated clause only ever holds a number. An id with no
        // matching row deletes nothing.
        mDB.delete(DB_TABLE, COLUMN_ID + " = " + id, null);
    }

    /**
     * SQLiteOpenHelper calls onCreate when the file has no schema yet. It calls onUpgrade when the
     * file's stored version is below the requested one, in both cases inside the transaction that
     * getWritableDatabase opens.
     */
    class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context, String name,
                        SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DB_CREATE);

            ContentValues cv = new ContentValues();
            // Today's date at 06:00:00. MILLISECOND is not reset, so time_long keeps the current
            // millisecond fraction, for example 06:00:00.437.
            Calendar calendar = Calendar.getInstance(); //Системная дата

            //создадим для таблицы DB_TABLE две строки
            //заполним их данными и вставим в бд
            calendar.set(Calendar.HOUR_OF_DAY, 6);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            cv.put(COLUMN_TIME_LONG, calendar.getTimeInMillis());
            cv.put(COLUMN_TIME_HOUR, "06");
            cv.put(COLUMN_TIME_MINUTE, "00");
            // With on_off 0, both seeded rows fall outside the on_off >= 1 query used when alarms
            // are rescheduled.
            cv.put(COLUMN_ON_OFF, 0);
            cv.put(COLUMN_PER_ZAP, 1);
            cv.put(COLUMN_JOB_AUTOOTKLAD, 1);
            cv.put(COLUMN_JOB_AUTOOTKL, 1);
            cv.put(COLUMN_PON, 0);
            cv.put(COLUMN_VTO, 0);
            cv.put(COLUMN_SRE, 0);
            cv.put(COLUMN_CHE, 0);
            cv.put(COLUMN_PYT, 0);
            cv.put(COLUMN_SUB, 0);
            cv.put(COLUMN_VOS, 0);
            cv.put(COLUMN_TONE, "content://settings/system/ringtone");
            cv.put(COLUMN_VIBRO, 0);
            cv.put(COLUMN_MAXVOL, 100);
            cv.put(COLUMN_NAROST, 0);
            cv.put(COLUMN_TIMEMAXVOL, 15);
            cv.put(COLUMN_BEZZVUKA, 1);
            cv.put(COLUMN_OTKLADPO, 0);

            cv.put(COLUMN_COLTEXTOTKLAD, 1);
            cv.put(COLUMN_COLPRIMOTKLAD, 1);
            cv.put(COLUMN_COLTEXTOTKL, 2);
            cv.put(COLUMN_COLPRIMOTKL, 2);

            cv.put(COLUMN_AUTOOTKLAD, 30);
            cv.put(COLUMN_INTERMEGOTKLAD, 5);
            cv.put(COLUMN_SOCROTKLAD, 0);
            cv.put(COLUMN_MAXOTKLAD, 3);
            cv.put(COLUMN_OTKLPO, 2);
            // Columns never put in either row stay NULL after insert. These include name,
            // ost_otklad, the phrase and QR columns, fonAlarm and the three colour values.
            cv.put(COLUMN_AUTOOTKL, 60);


            // вставляем запись
            db.insert(DB_TABLE, null, cv);


            // The same cv is reused, and every key from the first row is put again, so the second
            // row differs only in its day flags. SECOND is already 0 from the first row.
            calendar.set(Calendar.HOUR_OF_DAY, 6);
            calendar.set(Calendar.MINUTE, 0);
            cv.put(COLUMN_TIME_LONG, calendar.getTimeInMillis());
            cv.put(COLUMN_TIME_HOUR, "06");
            cv.put(COLUMN_TIME_MINUTE, "00");
            cv.put(COLUMN_ON_OFF, 0);
            cv.put(COLUMN_PER_ZAP, 1);
            cv.put(COLUMN_JOB_AUTOOTKLAD, 1);
            cv.put(COLUMN_JOB_AUTOOTKL, 1);
            cv.put(COLUMN_PON, 1);
            cv.put(COLUMN_VTO, 1);
            cv.put(COLUMN_SRE, 1);
            cv.put(COLUMN_CHE, 1);
            cv.put(COLUMN_PYT, 1);
            cv.put(COLUMN_SUB, 0);
            cv.put(COLUMN_VOS, 0);
            cv.put(COLUMN_TONE, "content://settings/system/ringtone");
            cv.put(COLUMN_VIBRO, 0);
            cv.put(COLUMN_MAXVOL, 100);
            cv.put(COLUMN_NAROST, 0);
            cv.put(COLUMN_TIMEMAXVOL, 15);
            cv.put(COLUMN_BEZZVUKA, 1);
            cv.put(COLUMN_OTKLADPO, 0);

            cv.put(COLUMN_COLTEXTOTKLAD, 1);
            cv.put(COLUMN_COLPRIMOTKLAD, 1);
            cv.put(COLUMN_COLTEXTOTKL, 2);
            cv.put(COLUMN_COLPRIMOTKL, 2);

            cv.put(COLUMN_AUTOOTKLAD, 30);
            cv.put(COLUMN_INTERMEGOTKLAD, 5);
            cv.put(COLUMN_SOCROTKLAD, 0);
            cv.put(COLUMN_MAXOTKLAD, 3);
            cv.put(COLUMN_OTKLPO, 2);
            cv.put(COLUMN_AUTOOTKL, 60);
            // вставляем запись
            db.insert(DB_TABLE, null, cv);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each branch matches one exact (old, new) pair, and its columns equal the single
            // steps combined. For example, 2 to 4 adds fonAlarm plus the three colour columns, the
            // same as 2 to 3 followed by 3 to 4. Existing rows get NULL in every added column. A
            // pair not listed runs no statement.
            if (oldVersion == 1 && newVersion == 2){
                db.execSQL("ALTER TABLE alarm ADD COLUMN frazaOtklad TEXT;");
                db.execSQL("ALTER TABLE alarm ADD COLUMN colFrazaOtklad INTEGER;");
                db.execSQL("ALTER TABLE alarm ADD COLUMN frazaOtkl TEXT;");
                db.execSQL("ALTER TABLE alarm ADD COLUMN colFrazaOtkl INTEGER;");
                db.execSQL("ALTER TABLE alarm ADD COLUMN qrCodOtkl TEXT;");
            }
            if (oldVersion == 1 && newVersion == 3){
                db.execSQL("ALTER TABLE alarm ADD COLUMN frazaOtklad TEXT;");
                db.execSQL("ALTER TABLE alarm ADD COLUMN colFrazaOtklad INTEGER;");
                db.execSQL("ALTER TABLE alarm ADD COLUMN frazaOtkl TEXT;");
                db.execSQL("ALTER TABLE alarm ADD COLUMN colFrazaOtkl INTEGER;");
                db.execSQL("ALTER TABLE alarm ADD COLUMN qrCodOtkl TEXT;");
                db.execSQL("ALTER TABLE alarm ADD COLUMN fonAlarm TEXT;");
            }
            if (oldVersion == 1 && newVersion == 4){
                db.execSQL("ALTER TABLE alarm ADD COLUMN frazaOtklad TEXT;");
                db.execSQL("ALTER TABLE alarm ADD COLUMN colFrazaOtklad INTEGER;");
                db.execSQL("ALTER TABLE alarm ADD COLUMN frazaOtkl TEXT;");
                db.execSQL("ALTER TABLE alarm ADD COLUMN colFrazaOtkl INTEGER;");
                db.execSQL("ALTER TABLE alarm ADD COLUMN qrCodOtkl TEXT;");
                db.execSQL("ALTER TABLE alarm ADD COLUMN fonAlarm TEXT;");
                db.execSQL("ALTER TABLE alarm ADD COLUMN redValue INTEGER;");
                db.execSQL("ALTER TABLE alarm ADD COLUMN greenValue INTEGER;");
                db.execSQL("ALTER TABLE alarm ADD COLUMN blueValue INTEGER;");
            }
            if (oldVersion == 2 && newVersion == 3){
                db.execSQL("ALTER TABLE alarm ADD COLUMN fonAlarm TEXT;");
            }
            if (oldVersion == 2 && newVersion == 4){
                db.execSQL("ALTER TABLE alarm ADD COLUMN fonAlarm TEXT;");
                db.execSQL("ALTER TABLE alarm ADD COLUMN redValue INTEGER;");
                db.execSQL("ALTER TABLE alarm ADD COLUMN greenValue INTEGER;");
                db.execSQL("ALTER TABLE alarm ADD COLUMN blueValue INTEGER;");
            }
            if (oldVersion == 3 && newVersion == 4){
                db.execSQL("ALTER TABLE alarm ADD COLUMN redValue INTEGER;");
                db.execSQL("ALTER TABLE alarm ADD COLUMN greenValue INTEGER;");
                db.execSQL("ALTER TABLE alarm ADD COLUMN blueValue INTEGER;");
            }
        }
    }
}
