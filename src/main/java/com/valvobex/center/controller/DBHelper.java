/*
 * Keeps user accounts in a local SQLite table and turns its rows into UserBean objects and back.
 * One shared instance comes from getInstance; init must run before any query, since it builds the
 * DBOpenHelper every method reaches through mHolder, and destroy closes it and drops the shared
 * instance. Removal is soft: deleteUser blanks a row and its token, and getAllUsers and
 * getLastLoginUser skip rows whose token is the empty string. Columns are addressed by index into
 * UserBean.USER_COLUMNS, with the same index-to-field mapping in every read, every write and the
 * table definition.
 */
package com.valvobex.center.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.valvobex.center.bean.UserBean;
import com.valvobex.utils.SDKLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DBHelper {
    private static final String TAG = DBHelper.class.getSimpleName();
    private static final String DB_DIR_NAME = "S3SDK";
    private static final String DB_FILE_NAME = "YXC.db";

    /**
     * Set by init and cleared by destroy; every query and write goes through it, and while it is
     * null each call ends in its catch block and returns null or 0.
     */
    private DBOpenHelper mHolder;

    /**
     * Shared instance created lazily by getInstance; destroy sets it back to null.
     */
    private static DBHelper mHelper;

    /**
     * synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized DBHelper getInstance(){
        if(mHelper == null)
            mHelper = new DBHelper();
        return mHelper;
    }

    /**
     * Creates the S3SDK folder under the app's files directory when missing and hands the full
     * path of YXC.db to DBOpenHelper, so the database lives there rather than in the default
     * databases folder. The file is opened or created only on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public void init(Context ctx){
        File dbDir = new File(ctx.getFilesDir(), DB_DIR_NAME);
        if (!dbDir.exists()) {
            dbDir.mkdirs();
        }
        File dbFile = new File(dbDir, DB_FILE_NAME);
        SDKLogger.d(TAG, "goto app files openOrCreateDatabase ");
        mHolder = new DBOpenHelper(ctx, dbFile.getAbsolutePath());
    }

    /**
     * 查询全部用户
     *
     * @return
     */
    public List<UserBean> getAllUsers(){
        Cursor cursor = null;
        List<UserBean> users = null;
        try{
            // Selects every row whose token is not the empty string, newest last-login time first.
            // IS NOT also matches NULL, so only rows blanked by deleteUser are left out.
            String sql = "SELECT * FROM " + DBOpenHelper.TABLE_USERS_NAME
                    + " WHERE " + UserBean.USER_COLUMNS[1] + " IS NOT '' "
                    + "ORDER BY " + UserBean.USER_COLUMNS[9] + " DESC";
            cursor = mHolder.getReadableDatabase().rawQuery(sql,null);
            // users stays null when no row matches, so callers get null rather than an empty list
            // when there are no accounts; the same null comes back after any exception.
            if(cursor != null && cursor.getCount() > 0){
                users = new ArrayList<>();
                // Walks the cursor from the first row until isAfterLast, building one UserBean per
                // row; column 8 is stored as 0 or 1 and read back as a boolean by comparing with
                // 1.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    UserBean userBean = new UserBean();
                    userBean.setUId(cursor.getLong(cursor.getColumnIndex(UserBean.USER_COLUMNS[0])));
                    userBean.setToken(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[1])));
                    userBean.setUName(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[2])));
                    userBean.setPwd(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[3])));
                    userBean.setNickName(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[4])));
                    userBean.setPhone(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[5])));
                    userBean.setAge(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[6])));
                    userBean.setImageUrl(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[7])));
                    userBean.setThird(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[8])) == 1);
                    userBean.setLastLoginTime(cursor.getLong(cursor.getColumnIndex(UserBean.USER_COLUMNS[9])));
                    userBean.setLoginedTime(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[10])));
                    userBean.setUserType(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[11])));
                    users.add(userBean);
                    cursor.moveToNext();
                }
            }
        }catch (Exception e){
            SDKLogger.e(TAG, "getAllUsers exception: " + e.getLocalizedMessage());
            e.printStackTrace();
            users = null;
        }finally {
            // The cursor is closed on every path, including after an exception.
            if(cursor != null)
                cursor.close();
        }
        return users;
    }

    /**
     * 根据用户id查询用户
     * @param UId
     * @return
     */
    public UserBean getUserById(long UId){
        Cursor cursor = null;
        UserBean user = null;
        try{
            // Looks up the row whose column 0 equals the id, passed as a bound argument; that
            // column is the primary key, so at most one row matches. No token filter applies here,
            // so a row blanked by deleteUser is still returned, with its empty fields.
            cursor = mHolder.getReadableDatabase().query(DBOpenHelper.TABLE_USERS_NAME,
                    UserBean.USER_COLUMNS,
                    UserBean.USER_COLUMNS[0] + "=?",
                    new String[]{Long.toString(UId)}, null, null, null);
            // Returns null when no row has this id or when the query throws.
            if(cursor != null && cursor.getCount() > 0){
                cursor.moveToFirst();
                user = new UserBean();
                user.setUId(cursor.getLong(cursor.getColumnIndex(UserBean.USER_COLUMNS[0])));
                user.setToken(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[1])));
                user.setUName(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[2])));
                user.setPwd(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[3])));
                user.setNickName(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[4])));
                user.setPhone(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[5])));
                user.setAge(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[6])));
                user.setImageUrl(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[7])));
                user.setThird(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[8])) == 1);
                user.setLastLoginTime(cursor.getLong(cursor.getColumnIndex(UserBean.USER_COLUMNS[9])));
                user.setLoginedTime(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[10])));
                user.setUserType(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[11])));
            }
        }catch (Exception e){
            SDKLogger.e(TAG, "getUserById exception: " + e.getLocalizedMessage());
            e.printStackTrace();
            user = null;
        }finally {
            if(cursor != null)
                cursor.close();
        }
        return user; 
    }

    /**
     * 获取游客
     * @return
     */
    public UserBean getVisitor(){
        Cursor cursor = null;
        UserBean user = null;
        try{
            // Takes the first row whose column 11 equals 1; with no ORDER BY, which row comes
            // first among several matches is left to SQLite. deleteUser writes 0 there, so a
            // blanked row is never returned.
            cursor = mHolder.getReadableDatabase().query(DBOpenHelper.TABLE_USERS_NAME,
                    UserBean.USER_COLUMNS,
                    UserBean.USER_COLUMNS[11] + "=?",
                    new String[]{"1"}, null, null, null);
            if(cursor != null && cursor.getCount() > 0){
                cursor.moveToFirst();
                user = new UserBean();
                user.setUId(cursor.getLong(cursor.getColumnIndex(UserBean.USER_COLUMNS[0])));
                user.setToken(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[1])));
                user.setUName(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[2])));
                user.setPwd(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[3])));
                user.setNickName(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[4])));
                user.setPhone(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[5])));
                user.setAge(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[6])));
                user.setImageUrl(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[7])));
                user.setThird(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[8])) == 1);
                user.setLastLoginTime(cursor.getLong(cursor.getColumnIndex(UserBean.USER_COLUMNS[9])));
                user.setLoginedTime(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[10])));
                user.setUserType(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[11])));
            }
        }catch (Exception e){
            SDKLogger.e(TAG, "getUserById exception: " + e.getLocalizedMessage());
            e.printStackTrace();
            user = null;
        }finally {
            if(cursor != null)
                cursor.close();
        }
        return user;
    }
    /**
     * 存储用户信息
     * @param user
     * @return
     */
    public long saveUser(UserBean user){
        // Returns 0 for a null user, or when an exception is thrown before any write.
        long result = 0;
        if(user == null)
            return result;
        Cursor cursor = null;
        try{
            // Checks first whether a row with this id exists; that decides between a partial
            // update and a full insert.
            cursor = mHolder.getReadableDatabase().query(DBOpenHelper.TABLE_USERS_NAME,
                    new String[]{UserBean.USER_COLUMNS[0]},
                    UserBean.USER_COLUMNS[0] + "=?",
                    new String[]{Long.toString(user.getUId())}, null, null, null);
            ContentValues contentValues = new ContentValues();

            // Update path: only fields that carry a value are written, so blanks in the bean leave
            // stored data untouched. Example: a bean with id 42, an empty token, age -1 and
            // last-login time 0 writes the id, the column 8 flag and whichever other strings are
            // set, but keeps the stored token, age and last-login time. Columns 10 and 11 are
            // never changed here.
            if(cursor != null && cursor.getCount() > 0){
                if(user.getUId() > 0){
                    contentValues.put(UserBean.USER_COLUMNS[0], user.getUId());
                }
                if(!TextUtils.isEmpty(user.getToken())){
                    contentValues.put(UserBean.USER_COLUMNS[1], user.getToken());
                }
                if(user.getUName() != null){
                    contentValues.put(UserBean.USER_COLUMNS[2], user.getUName());
                }
                if(!TextUtils.isEmpty(user.getPwd())){
                    contentValues.put(UserBean.USER_COLUMNS[3], user.getPwd());
                }
                if(user.getNickName() != null){
                    contentValues.put(UserBean.USER_COLUMNS[4], user.getNickName());
                }
                if(user.getPhone() != null){
                    contentValues.put(UserBean.USER_COLUMNS[5], user.getPhone());
                }
                if(user.getAge() >= 0){
                    contentValues.put(UserBean.USER_COLUMNS[6], user.getAge());
                }
                if(user.getImageUrl() != null){
                    contentValues.put(UserBean.USER_COLUMNS[7], user.getImageUrl());
                }
                // Column 8 is written on every update, as 1 or 0, so the stored flag always
                // follows the bean even when other fields are skipped.
                if(user.isThird()){
                    contentValues.put(UserBean.USER_COLUMNS[8], 1);
                }else {
                    contentValues.put(UserBean.USER_COLUMNS[8], 0);
                }
                if(user.getLastLoginTime() > 0){
                    contentValues.put(UserBean.USER_COLUMNS[9], user.getLastLoginTime());
                }
                // result here is the number of rows changed, 1 when the id matched.
                result = mHolder.getWritableDatabase().update(DBOpenHelper.TABLE_USERS_NAME,
                        contentValues, UserBean.USER_COLUMNS[0] + "=?",
                        new String[]{Long.toString(user.getUId())});
                SDKLogger.d(TAG, user.toString() + " update result: " + result);
            }else {
                // Insert path writes every column as the bean holds it, including empty or null
                // strings and the login count and user type that the update path leaves alone.
                // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
                ContentValues values = new ContentValues();
                values.put(UserBean.USER_COLUMNS[0], user.getUId());
                values.put(UserBean.USER_COLUMNS[1], user.getToken());
                values.put(UserBean.USER_COLUMNS[2], user.getUName());
                values.put(UserBean.USER_COLUMNS[3], user.getPwd());
                values.put(UserBean.USER_COLUMNS[4], user.getNickName());
                values.put(UserBean.USER_COLUMNS[5], user.getPhone());
                values.put(UserBean.USER_COLUMNS[6], user.getAge());
                values.put(UserBean.USER_COLUMNS[7], user.getImageUrl());
                values.put(UserBean.USER_COLUMNS[8], user.isThird() ? 1 : 0);
                values.put(UserBean.USER_COLUMNS[9], user.getLastLoginTime());
                values.put(UserBean.USER_COLUMNS[10], user.getLoginedTime());
                values.put(UserBean.USER_COLUMNS[11], user.getUserType());
                result = mHolder.getWritableDatabase().insert(
                        DBOpenHelper.TABLE_USERS_NAME, null, values);
                SDKLogger.d(TAG, user.toString() + " insert result: " + result);
            }
        }catch (Exception e){
            SDKLogger.e(TAG, "saveUser exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }finally {
            if(cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * 更新登录次数
     * @param user
     * @return
     */
    public int updateLoginedTime(UserBean user){
        // Writes only column 10, taken from the bean, for the row with the bean's id; the count
        // must already be set on the bean, since nothing is read or incremented here. Returns the
        // rows changed: 0 for a null user, an unknown id or an exception.
        int result = 0;
        if(user != null){
            try{
                ContentValues contentValues = new ContentValues();
                contentValues.put(UserBean.USER_COLUMNS[10], user.getLoginedTime());
                result = mHolder.getWritableDatabase().update(DBOpenHelper.TABLE_USERS_NAME,
                        contentValues, UserBean.USER_COLUMNS[0] + "=?",
                        new String[]{Long.toString(user.getUId())});

                SDKLogger.d(TAG, "updateLoginedTime " + user.getLoginedTime() + " result: " + result);
            }catch (Exception e){
                SDKLogger.e(TAG, "updateLoginedTime exception: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 删除用户數據
     * @param user
     * @return
     */
    public int deleteUser(UserBean user){
        // Soft delete: the row stays under the same id with its strings emptied and numbers
        // zeroed, while last-login time and login count are copied from the bean. The empty token
        // hides the row from getAllUsers and getLastLoginUser, and 0 in column 11 keeps it out of
        // getVisitor; getUserById still finds it. Returns the rows changed, 0 for a null user or
        // on error.
        int result = 0;
        if(user != null){
            try{
                ContentValues contentValues = new ContentValues();
                contentValues.put(UserBean.USER_COLUMNS[0], user.getUId());
                contentValues.put(UserBean.USER_COLUMNS[1], "");
                contentValues.put(UserBean.USER_COLUMNS[2], "");
                contentValues.put(UserBean.USER_COLUMNS[3], "");
                contentValues.put(UserBean.USER_COLUMNS[4], "");
                contentValues.put(UserBean.USER_COLUMNS[5], "");
                contentValues.put(UserBean.USER_COLUMNS[6], 0);
                contentValues.put(UserBean.USER_COLUMNS[7], "");
                contentValues.put(UserBean.USER_COLUMNS[8], 0);
                contentValues.put(UserBean.USER_COLUMNS[9], user.getLastLoginTime());
                contentValues.put(UserBean.USER_COLUMNS[10], user.getLoginedTime());
                contentValues.put(UserBean.USER_COLUMNS[11], 0);
                result = mHolder.getWritableDatabase().update(DBOpenHelper.TABLE_USERS_NAME,
                        contentValues, UserBean.USER_COLUMNS[0] + "=?",
                        new String[]{Long.toString(user.getUId())});

                SDKLogger.d(TAG, "deleteUser result: " + result);
            }catch (Exception e){
                SDKLogger.e(TAG, "deleteUser exception: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            SDKLogger.d(TAG, user.toString() + " deleteUser result: " + result);
        }
        return result;
    }

    /**
     * 获取最后一个登录成功的账号
     * @return
     */
    public UserBean getLastLoginUser(){
        Cursor cursor = null;
        UserBean user = null;
        try{
            // Same filter and order as getAllUsers, cut to one row, so the result is the account
            // with the largest last-login time among rows that still have a token.
            String sql = "SELECT * FROM " + DBOpenHelper.TABLE_USERS_NAME
                    + " WHERE " + UserBean.USER_COLUMNS[1] + " IS NOT '' "
                    + "ORDER BY " + UserBean.USER_COLUMNS[9]
                    + " DESC LIMIT 1";
            cursor = mHolder.getReadableDatabase().rawQuery(sql,null);
            // Returns null when no row qualifies or on an exception.
            if(cursor != null && cursor.getCount() > 0){
                user = new UserBean();
                if (cursor.moveToFirst()){
                    user.setUId(cursor.getLong(cursor.getColumnIndex(UserBean.USER_COLUMNS[0])));
                    user.setToken(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[1])));
                    user.setUName(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[2])));
                    user.setPwd(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[3])));
                    user.setNickName(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[4])));
                    user.setPhone(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[5])));
                    user.setAge(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[6])));
                    user.setImageUrl(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[7])));
                    user.setThird(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[8])) == 1);
                    user.setLastLoginTime(cursor.getLong(cursor.getColumnIndex(UserBean.USER_COLUMNS[9])));
                    user.setLoginedTime(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[10])));
                    user.setUserType(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[11])));
                }
            }
        }catch (Exception e){
            SDKLogger.e(TAG, "getLastLoginUser exception: " + e.getLocalizedMessage());
            e.printStackTrace();
            user = null;
        }finally {
            if(cursor != null)
                cursor.close();
        }
        return user;
    }

    /**
     * 释放资源
     */
    public void destroy(){
        // After destroy, mHolder and the shared instance are null; a later getInstance returns a
        // fresh object that needs init before use.
        if(mHolder != null){
            mHolder.close();
        }
        mHolder = null;
        mHelper = null;
    }

    /**
     * Owns the schema: onCreate builds the full table for a new database at version 2, and
     * onUpgrade brings a version 1 database up by adding column 11. TABLE_USERS_NAME is also used
     * by the outer class's queries.
     */
    class DBOpenHelper extends SQLiteOpenHelper{
        private static final String TABLE_USERS_NAME = "user";
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next
         * open; onUpgrade changes only a stored version of 1.
         */
        private static final int DB_VERSION = 2;

        public DBOpenHelper(Context context, String name){
            super(context, name, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            onCreateTable(db);
        }

        private void onCreateTable(SQLiteDatabase db){
            //user
            StringBuilder appStr = new StringBuilder();
            // "if not exists" keeps a repeated call from failing on an existing table. Column 0 is
            // the primary key, which the update and lookup methods rely on to match one row per
            // id.
            appStr.append("create table if not exists ").append(TABLE_USERS_NAME).append(" (");
            appStr.append(UserBean.USER_COLUMNS[0]).append(" Long primary key").append(", ");
            appStr.append(UserBean.USER_COLUMNS[1]).append(" varchar(100)").append(", ");
            appStr.append(UserBean.USER_COLUMNS[2]).append(" varchar(100)").append(", ");
            appStr.append(UserBean.USER_COLUMNS[3]).append(" varchar(100)").append(", ");
            appStr.append(UserBean.USER_COLUMNS[4]).append(" varchar(100)").append(", ");
            appStr.append(UserBean.USER_COLUMNS[5]).append(" varchar(100)").append(", ");
            appStr.append(UserBean.USER_COLUMNS[6]).append(" integer").append(", ");
            appStr.append(UserBean.USER_COLUMNS[7]).append(" text").append(", ");
            appStr.append(UserBean.USER_COLUMNS[8]).append(" integer").append(", ");
            appStr.append(UserBean.USER_COLUMNS[9]).append(" Long").append(", ");
            appStr.append(UserBean.USER_COLUMNS[10]).append(" integer").append(", ");
            appStr.append(UserBean.USER_COLUMNS[11]).append(" integer").append(")");
            db.execSQL(appStr.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only a version 1 database is changed: it gains column 11 with default 0, so rows
            // saved before the upgrade read back user type 0 and are not picked by getVisitor.
            // onCreate does not run on upgrade, so this is the only place an older table gets that
            // column.
            if (oldVersion == 1) {
                db.beginTransaction();
                String sql = "Alter table " + TABLE_USERS_NAME +
                        " add column " + UserBean.USER_COLUMNS[11] +
                        " interger default 0" ;
                db.execSQL(sql);
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }
}
