/*
 * Stores app state in a local SQLite database: the default server per network SSID, the last
 * browsed folder per server, the playback position and last play date per content, and one
 * preferences row. A PIN is kept separately, encrypted, in a file on external storage. Every
 * public accessor is synchronized and opens the database, runs one query or write, then closes it
 * in a finally block, so mDb is non-null only during a call. Setters first read through the
 * matching getter or a row count to choose between insert and update. SQLiteException is rethrown
 * as DlnaServiceException.
 */
package jp.co.gartalin.fsdlna.logic.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.gartalin.fsdlna.logic.DlnaServiceException;

/**
 * 基本データベースアクセス
 *
 */
public class BasicDbAdapter extends SQLiteOpenHelper {

    private static final String DB_NAME ="DlnaApp.db";
    /**
     * onUpgrade only logs, so raising this number leaves existing tables as they are.
     */
    private static final int DB_VERSION = 1;

    private static final String TABLE_PLAYED_CONTENTS = "contents_info";
    private static final String TABLE_LAST_FOLDER = "last_folder_info";
    private static final String TABLE_DEFAULT_SERVER = "last_server_info";
    private static final String TABLE_PREFERENCES = "preferences_info";

    private static final String COL_SSID = "ssid";
    private static final String COL_FOLDER_URI = "folder";
    private static final String COL_SERVER_URI = "server";
    private static final String COL_CONTENT_URI = "content";
    private static final String COL_SEEK_POS = "seek_time";
    private static final String COL_LAST_PLAY_DATE = "play_date";

    private static final String COL_RATING_CTRL = "rate_ctrl";
    private static final String COL_RATING_AGE = "rate_age";
    private static final String COL_NEED_EULA = "need_eula";

    /**
     * Used both to format and to parse play dates, so both sides must keep the same pattern or
     * parseDate returns null.
     */
    private static final String DATE_PATTERN = "yyyy/MM/dd HH:mm:ss";

    private Context mAndroidContext = null;
    /**
     * Set by openDb and cleared by closeDb; select, insert, update and getRecordCount use it and
     * must run between those two calls.
     */
    protected SQLiteDatabase mDb = null;

    private static final String EXTERNAL_FILE_NAME = "info.dat";
    private static final String EXTERNAL_FOLDER_PREFIX = "info";
    /**
     * Built from the external storage root, "/Android/data/", the package name and ".info", so
     * package "a.b" gives <root>/Android/data/a.b.info.
     */
    private String mExternalFolderPath = null;

    public BasicDbAdapter(Context androidContext){
        super(androidContext, DB_NAME, null, DB_VERSION);
        mAndroidContext = androidContext;
        mExternalFolderPath = Environment.getExternalStorageDirectory() + "/Android/data/"
        + mAndroidContext.getPackageName() + "." + EXTERNAL_FOLDER_PREFIX;

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // This table has no key; setDefaultServer inserts only when it is empty and otherwise
        // updates every row, so through this class it holds at most one row.
        db.execSQL("create table " + TABLE_DEFAULT_SERVER
                + " ("
                + COL_SSID + " text not null " + ","
                + COL_SERVER_URI + " text not null "
                + ")");
        // The primary key allows one remembered folder per server.
        db.execSQL("create table " + TABLE_LAST_FOLDER
                + "("
                + COL_SERVER_URI + " text primary key not null" + ","
                + COL_FOLDER_URI + " text not null"
                + ")");
        // The composite key allows one row per (server, content) pair; seek_time may be null, but
        // play_date may not.
        db.execSQL("create table " + TABLE_PLAYED_CONTENTS
                + "("
                + COL_SERVER_URI + " text not null" + ","
                + COL_CONTENT_URI + " text not null" + ","
                + COL_SEEK_POS + " integer" + ","
                + COL_LAST_PLAY_DATE + " text not null"
                + ",primary key(" + COL_SERVER_URI + "," + COL_CONTENT_URI + ")"
                + ")");

        db.execSQL("create table " + TABLE_PREFERENCES
                + "("
                + COL_RATING_CTRL + " integer" + ","
                + COL_RATING_AGE + " integer" + ","
                + COL_NEED_EULA + " integer"
                + ")");

        // 設定テーブルに初期データを追加する
        db.execSQL("insert into " + TABLE_PREFERENCES + " ("
                                   + COL_RATING_CTRL +","
                                   + COL_RATING_AGE +","
                                   + COL_NEED_EULA + ") values ( 1, 17, 1 );" );

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logs.info(this, "%s => %s", oldVersion, newVersion);

    }

    protected void openDb(){
        // On the first call this may create the database file and run onCreate.
        mDb = this.getWritableDatabase();
    }

    protected void closeDb(){
        close();
        mDb = null;
    }

    /**
     * Returns the server stored for the given SSID, or null when no row matches.
     */
    public synchronized String getDefaultServer(String ssid) throws DlnaServiceException {
        String ret = null;
        String[] columns = { COL_SERVER_URI };
        String where = COL_SSID + " = ?";
        String[] whereArgs = { ssid };

        try {
            try {
                openDb();

                Cursor c = select(TABLE_DEFAULT_SERVER, columns, where, whereArgs);
                if(c.moveToFirst()){
                    ret = c.getString(c.getColumnIndex(COL_SERVER_URI));
                }
                c.close();

            } finally {
                closeDb();
            }
        } catch (SQLiteException err) {
            throw new DlnaServiceException(err);
        }

        return ret;
    }

    /**
     * Keeps a single row: inserts when the table is empty, otherwise rewrites every row. For
     * example, stored ("A","s1") followed by a call with ("B","s2") leaves ("B","s2"), so
     * getDefaultServer("A") then returns null.
     */
    public synchronized void setDefaultServer(String ssid, String serverUri) throws DlnaServiceException {
        ContentValues values = new ContentValues();
        // The count opens and closes the database on its own, before insert or update opens it
        // again.
        long recordCount = getRecordCount(TABLE_DEFAULT_SERVER);
        values.put(COL_SSID, ssid);
        values.put(COL_SERVER_URI, serverUri);
        if(recordCount == 0){
            insert(TABLE_DEFAULT_SERVER, values);
        }else{
            update(TABLE_DEFAULT_SERVER, values);
        }
    }

    public synchronized String getLastFolder(String serverUri) throws DlnaServiceException {
        String ret = null;
        String[] columns = { COL_FOLDER_URI };
        String where = COL_SERVER_URI + " = ?";
        String[] whereArgs = { serverUri };

        try {
            try {
                openDb();

                Cursor c = select(TABLE_LAST_FOLDER, columns, where, whereArgs);
                if(c.moveToFirst()){
                    ret = c.getString(c.getColumnIndex(COL_FOLDER_URI));
                }
                c.close();

            } finally {
                closeDb();
            }
        } catch (SQLiteException err) {
            throw new DlnaServiceException(err);
        }

        return ret;
    }

    /**
     * Because the folder column is not null, a null from getLastFolder means no row exists for
     * this server. Inserting over an existing key would fail in insertOrThrow and surface as
     * DlnaServiceException.
     */
    public synchronized void setLastFolder(String serverUri, String folderUri) throws DlnaServiceException {
        ContentValues values = new ContentValues();
        String lastFolder = getLastFolder(serverUri);

        values.put(COL_SERVER_URI, serverUri);
        values.put(COL_FOLDER_URI, folderUri);

        if(lastFolder == null){
            insert(TABLE_LAST_FOLDER, values);
        }else{
            String where = COL_SERVER_URI + " = ?";
            String[] whereArgs = { serverUri };
            update(TABLE_LAST_FOLDER, values, where, whereArgs);
        }

    }

    /**
     * Returns -1 when no row exists for the pair; setSeekPos and isNew use that value to detect a
     * missing row.
     */
    public synchronized long getSeekPos(String serverUri, String contentUri)
            throws DlnaServiceException {
        long ret = -1;
        String[] columns = { COL_SEEK_POS };
        String where = COL_SERVER_URI + " = ?";
        String whereSub = COL_CONTENT_URI + " = ?";
        String[] whereArgs = { serverUri, contentUri };

        try {
            try {
                openDb();

                Cursor c = select(TABLE_PLAYED_CONTENTS, columns,
                        where + " and " + whereSub, whereArgs);
                if( c.moveToFirst() ) {
                	int index = c.getColumnIndex(COL_SEEK_POS);
                    ret = c.getInt( index );
                }
                c.close();

            } finally {
                closeDb();
            }
        }catch (SQLiteException err) {
            throw new DlnaServiceException(err);
        }catch (IllegalArgumentException err) {
			throw new DlnaServiceException(err);
		}

        return ret;
    }

    /**
     * Each call stores the position and stamps the row with the current time, so the last play
     * date also moves forward on updates.
     */
    public synchronized void setSeekPos(String serverUri, String contentUri,
            long pos) throws DlnaServiceException {
        ContentValues values = new ContentValues();

        values.put(COL_SERVER_URI, serverUri);
        values.put(COL_CONTENT_URI, contentUri);
        values.put(COL_SEEK_POS, pos);
        values.put(COL_LAST_PLAY_DATE, getDate());

        // 再生ポイントの記録は、ない場合はinsert、あった場合はupdateする
        if(getSeekPos(serverUri, contentUri) == -1){
            insert(TABLE_PLAYED_CONTENTS, values);
        }else{
            String where = COL_SERVER_URI + " = ?";
            String whereSub = COL_CONTENT_URI + " = ?";
            String[] whereArgs = { serverUri, contentUri };
            update(TABLE_PLAYED_CONTENTS, values,
                    where + " and " + whereSub, whereArgs);
        }
    }

    /**
     * Returns null when no row exists or when the stored text does not match DATE_PATTERN.
     */
    public synchronized Date getLastPlayDate(String serverUri, String contentUri)
            throws DlnaServiceException {
        Date date = null;
        String[] columns = { COL_LAST_PLAY_DATE };
        String where = COL_SERVER_URI + " = ?";
        String whereSub = COL_CONTENT_URI + " = ?";
        String[] whereArgs = { serverUri, contentUri };

        try {
            try {
                openDb();

                Cursor c = select(TABLE_PLAYED_CONTENTS, columns,
                        where + " and " + whereSub, whereArgs);
                if( c.moveToFirst() ) {
                	String strDate = c.getString( c.getColumnIndex(COL_LAST_PLAY_DATE) );
                    date = parseDate( strDate );
                }
                c.close();

            } finally {
                closeDb();
            }
        } catch (SQLiteException err) {
            throw new DlnaServiceException(err);
        }

        return date;
    }

    /**
     * True when no played-content row exists for the pair, judged by the -1 from getSeekPos.
     */
    public synchronized boolean isNew(String serverUri, String contentUri)
            throws DlnaServiceException {
        boolean ret = false;
        if( getSeekPos(serverUri, contentUri) == -1 ) {
            ret = true;
        }
        return ret;
    }

    /**
     * Reads the rating and EULA values from the table, then fills the PIN from the external file.
     * If the file exists and holds a numeric PIN, that PIN is used and first-setting is 0. If the
     * PIN is not numeric, the read fails, or the file is absent, the default PIN is used and
     * first-setting is 1. A table error is thrown before the file is checked.
     */
    public synchronized BasicPreferenceInfo getPreferences() throws DlnaServiceException {
        String   pinCode = "0000";
        String[] columns = { COL_RATING_CTRL, COL_RATING_AGE, COL_NEED_EULA };
        BasicPreferenceInfo pi = new BasicPreferenceInfo();

        try {
            try {
                openDb();

                // Has no where clause, and only the first row is read.
                Cursor c = select(TABLE_PREFERENCES, columns);

                // クエリの実行結果よりカーソルインスタンスには0か1の値が必ずセットされて来る
                if(c.moveToFirst()){
                    pi.setRatingCtrl(c.getInt(c.getColumnIndex(COL_RATING_CTRL)));
                    pi.setRatingAge(c.getInt(c.getColumnIndex(COL_RATING_AGE)));
                    pi.setNeedEula(c.getInt(c.getColumnIndex(COL_NEED_EULA)));
                }
                c.close();
            } finally {
                closeDb();
            }
        } catch (SQLiteException err) {
            throw new DlnaServiceException(err);
        }
        if(existsExternalFile() == true){
            try {
                pinCode = getPinCodeFromExternalStorage();
                // PINコードが数値であることを確認する
                Integer.parseInt(pinCode);
                pi.setPinCode(pinCode);
                pi.setFirstSetting(0); //falseに該当
            } catch (NumberFormatException err) {
                // pinに数値以外が設定されていたための例外
                Logs.debug(this, "PIN code isn't numeric. Force firstSetting.");
                pinCode = "0000";
                pi.setPinCode(pinCode);
                pi.setFirstSetting(1); //trueに該当
            } catch (DlnaServiceException err) {
                // PINコードの読み出しに失敗した場合は初期PINを設定する
                Logs.debug(this, "DlnaServiceException caused. Force firstSetting.");
                pinCode = "0000";
                pi.setPinCode(pinCode);
                pi.setFirstSetting(1); //trueに該当
            }
        } else {
            // pin情報の外部ストレージへの保存について
            // 外部ファイルが存在しない場合のみ内部ストレージのpin情報を初期化する

            Logs.debug(this, "this is firstSetting");
            pinCode = "0000";
            pi.setPinCode(pinCode);
            pi.setFirstSetting(1); //trueに該当
        }
        return pi;
    }

    public synchronized void setPreferences(BasicPreferenceInfo preference)
            throws DlnaServiceException {

        ContentValues values = new ContentValues();

        values.put(COL_RATING_CTRL,  preference.getRatingCtrl());
        values.put(COL_RATING_AGE,   preference.getRatingAge());
        values.put(COL_NEED_EULA,    preference.getNeedEula());

        // pin情報は外部ストレージへも保存する
        BasicPreferenceInfo pi = getPreferences();
        if(pi == null){
            insert(TABLE_PREFERENCES, values);
        }else{
            // An update without a where clause rewrites every preferences row, and update throws
            // when no row is changed, that is, when the table is empty.
            update(TABLE_PREFERENCES, values);
        }

        // The PIN file is written only after the table update succeeds.
        setPinCodeToExternalStorage(preference.getPinCode());
    }

    /**
     * JLAB仕様モードかどうかの取得
     * @return 常にfalse
     * @throws DlnaServiceException
     */
    public synchronized boolean isJlabSpecMode() throws DlnaServiceException{
        //このフォルダを作るためだけのコール
        mkDirIfDirNotExist(mExternalFolderPath);

        // The folder is still created first, so a failure to create it surfaces as
        // DlnaServiceException even though the result is constant.
        return false;
    }

    /**
     * count(*) yields exactly one row, which moveToLast positions on; the count stays 0 only if no
     * row comes back.
     */
    protected long getRecordCount(String table) throws DlnaServiceException {
    	long count = 0;

        String sql = "select count(*) from " + table;
        try {
            try {
                openDb();

                Cursor c = mDb.rawQuery(sql, null);
                if(c.moveToLast()){
                    count = c.getLong(0);
                }
                c.close();
            } finally {
                closeDb();
            }
        } catch (SQLiteException err) {
            throw new DlnaServiceException(err);
        }

        return count;
    }

    /**
     * Formats the current time with DATE_PATTERN and a fixed locale, so stored dates do not depend
     * on the device locale.
     */
    private static String getDate(){
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN, Locale.JAPAN);

        return sdf.format(date);
    }

    /**
     * Logs a ParseException and returns null instead of throwing.
     */
    private Date parseDate(String strDate) {
        Date date = null;
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN, Locale.JAPAN);
        try {
            date = sdf.parse(strDate);
        } catch (ParseException e) {
            Logs.error(this, e);
        }
        return date;
    }

    private void insert(String table, ContentValues values)
            throws DlnaServiceException{
        try {
            try {
                openDb();
                // insertOrThrow turns constraint violations into an SQLiteException, which the
                // catch below rewraps.
                mDb.insertOrThrow(table, null, values);

            } finally {
                closeDb();
            }
        } catch (SQLiteException err) {
            throw new DlnaServiceException(err);
        }
    }

    private void update(String table, ContentValues values)
            throws DlnaServiceException {

        update(table, values, null, null);
    }

    private void update(String table, ContentValues values, String where,
            String[] whereArgs) throws DlnaServiceException{
        try {
            try {
                openDb();
                // Zero affected rows counts as a failure, for example when the where clause
                // matches nothing.
                int retCount = mDb.update(table, values, where, whereArgs);
                 if(retCount == 0){
                     throw new DlnaServiceException("sql update() failed");
                }
            } finally {
                closeDb();
            }
        } catch (SQLiteException err) {
            throw new DlnaServiceException(err);
        }
    }

    private Cursor select(String table, String[] columns)
            throws DlnaServiceException{

        return select(table, columns, null, null);
    }

    /**
     * Returns an open cursor that the caller must close; openDb must have been called first. A
     * null cursor becomes an SQLiteException so that callers' existing catch blocks wrap it.
     */
    private Cursor select(String table, String[] columns, String where,
            String[] whereArgs){

        Cursor c = mDb.query(table, columns, where, whereArgs, null, null, null);

        if (c == null){
            throw new SQLiteException("sql.query Cursor is null");
        }

        return c;
    }

    // ================================================================================
    protected synchronized boolean existsExternalFile()throws DlnaServiceException{
        File file =new File(mExternalFolderPath, EXTERNAL_FILE_NAME);
        return file.exists();
    }

    /**
     * mkdir creates only the last path segment, so the parent directory must already exist, or
     * creation fails and throws. As a static synchronized method it locks on the class, not on an
     * adapter instance.
     */
    protected static synchronized void mkDirIfDirNotExist(String folderPath)throws DlnaServiceException{
        File file = new File(folderPath);

        try{
            if (!file.exists()) {
                boolean created = file.mkdir();
                if(created == false){
                    throw new DlnaServiceException();
                }
            }
        }catch(SecurityException err){
            throw new DlnaServiceException(err);
        }
    }

    /**
     * Creates the folder first, then returns the default PIN when the file is absent. Otherwise it
     * reads a 16-byte block and passes it, with Build.SERIAL, to DlnaCrypt.decrypt.
     */
    protected synchronized String getPinCodeFromExternalStorage() throws DlnaServiceException {
        String pinCode = "0000";
        byte[] buffer = new byte[16];

        mkDirIfDirNotExist(mExternalFolderPath);
        File file = new File(mExternalFolderPath, EXTERNAL_FILE_NAME);

        if (file.exists()) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
            } catch (FileNotFoundException err) {
                throw new DlnaServiceException(err);
            }
            try {
                int count = inputStream.read(buffer);
                // A single read that fills fewer than 16 bytes, including an empty file, is
                // treated as a failure; bytes past the 16th are ignored.
                if (count != buffer.length){
                    throw new DlnaServiceException();
                }
                pinCode = DlnaCrypt.decrypt(Build.SERIAL, buffer);
            } catch (IOException err) {
                throw new DlnaServiceException(err);
            }catch (DlnaCrypt.DlnaCryptException err) {
                throw new DlnaServiceException(err);
            } finally {
                try {
                    inputStream.close();
                } catch (IOException err) {
                    Logs.error(this, err);
                }
            }

        }
        Logs.debug(this, "pinCode File %s", mExternalFolderPath+"/"+EXTERNAL_FILE_NAME);
        return pinCode;
    }

    /**
     * Encrypts the PIN with DlnaCrypt using Build.SERIAL and writes the result to the file. The
     * reader accepts the file only when its first read fills 16 bytes.
     */
    protected synchronized void setPinCodeToExternalStorage(String pinCode) throws DlnaServiceException {
        Logs.debug(this, "pinCode File %s", mExternalFolderPath+"/"+EXTERNAL_FILE_NAME);

        mkDirIfDirNotExist(mExternalFolderPath);
        File file = new File(mExternalFolderPath, EXTERNAL_FILE_NAME);

        FileOutputStream outputStream = null;
        try {
            // FileOutputStream truncates any existing file, so the previous PIN is replaced and
            // not appended to.
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException err) {
            throw new DlnaServiceException(err);
        }
        try {
            byte[] buffer = DlnaCrypt.encrypt(Build.SERIAL, pinCode);
            outputStream.write(buffer);
        } catch (IOException err) {
            throw new DlnaServiceException(err);
        } catch (DlnaCrypt.DlnaCryptException err) {
            throw new DlnaServiceException(err);
        }finally {
            try {
                outputStream.close();
            } catch (IOException err) {
                Logs.error(this, err);
            }
        }
    }
}
