/*
 * Stores feed items, favourites, likes and per-user account tokens in one local SQLite database.
 * Most public methods fetch the shared writable handle with open(), run a single query, insert,
 * update or delete, and then close it with onClose(). Items go into the collect table, which also
 * records a local image path, or into the cache table, which is trimmed to 50 rows and paged by
 * id. Content text is URL-encoded when written and decoded when read back. The inner helper
 * creates four tables, and on upgrade it rebuilds only the weibo table.
 */
package com.dormetro.xiaohua.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dormetro.xiaohua.util.CollectObject;
import com.dormetro.xiaohua.util.SisterUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 嘿客数据管理类，实现了对于数据的增、删、改、查、
 */
public class CollectDB {
    /**
     * Passed to the helper; raising it makes SQLiteOpenHelper call onUpgrade, which rebuilds only
     * the weibo table.
     */
    private static final int DATABASE_VERSION = 3;
    String db_name = "db";
    // 收藏表
    String table_collect = "collectTable";
    // 数据缓存表
    String table_cache = "cacheTable";
    // 精彩表
    String table_beautiful = "beautiful";
    // 微博绑定token验证过期时间
    String table_weibo = "weibo";
    // 喜欢表
    String table_love = "love";
    /**
     * Shared handle that each open() replaces. It stays null until the first open(), so calling
     * onClose() before any open() throws a NullPointerException.
     */
    SQLiteDatabase db;
    MySQLite mysql;
    Context context;
    /**
     * Directory prefix for the local image path that addCollect stores in the image column; it is
     * computed once for each instance.
     */
    private String ALBUM_PATH = Environment.getExternalStorageDirectory()
            .toString() + "/xiaohua";

    public CollectDB(Context con) {
        this.context = con;
        mysql = new MySQLite(con, db_name, null, DATABASE_VERSION);
    }

    /**
     * 打开数据库
     */
    public void open() {
        // Every public method but isWeiboExist opens and closes around its own work, so a nested
        // call (such as contentIsExist inside insert) closes the handle the caller opened; the
        // caller must call open() again before using db.
        db = mysql.getWritableDatabase();
    }

    /**
     * 关闭数据库
     */
    public void onClose() {
        // After this, any use of db needs a fresh open(). Several methods call this more than once
        // in one flow, as insert does through contentIsExist and deleteExcessCache.
        db.close();
    }

    /**
     * 更新收藏表中的喜欢数
     * @param wid
     * @param number
     */
    public void updateLove(String wid, int number) {
        ContentValues c = new ContentValues();
        c.put("love", number);
        open();
        // Changes every collect row with this wid, and changes nothing if none match.
        // String.valueOf turns a null wid into the text "null", which is then matched literally.
        db.update(table_collect, c, "wid= ?", new String[]{String.valueOf(wid)});
        onClose();
    }

    /**
     * 添加新的喜欢的数据
     * @param id
     */
    public void addLove(String id) {
        ContentValues cv = new ContentValues();
        cv.put("data_id", id);
        open();
        // No duplicate check is made, so adding the same id twice stores two rows; loveIsExist
        // still reports true either way.
        db.insert(table_love, null, cv);
        onClose();
    }

    /**
     * 判断是否在喜欢里面
     * @param wid
     * @return
     */
    public boolean loveIsExist(String wid) {
        boolean flag = false;

        open();
        Cursor c = db.query(table_love, new String[]{"id"},
                "data_id = ?", new String[]{String.valueOf(wid)}, null, null, null);
        // True as soon as at least one matching row exists, so duplicate rows do not change the
        // result.
        if (c != null && c.moveToFirst()) {
            flag = true;
        }
        c.close();
        onClose();
        return flag;
    }

    /**
     * 添加收藏
     * @param js 收藏的对象
     * @param weibo 类型
     */
    public void addCollect(CollectObject js, String weibo) {
        open();
        String[] col = new String[]{"id"};
        // The formatted URL is used both for the neturl column and for the file name in the image
        // column.
        String neturl = SisterUtil.formatStr(js.getImgUrl());
        Cursor c = db.query(table_collect, col, "wid = ?", new String[]{js.getWid()},
                null, null, null);
        // A row is inserted only when no collect row has this wid yet, so favouriting an item
        // twice keeps the first copy.
        if (c.getCount() == 0) {
            ContentValues cv = new ContentValues();
            try {
                cv.put("wid", js.getWid());
                cv.put("name", js.getName());
                cv.put("weibo", js.getWerbo());
                cv.put("addtime", js.getAddtime());
                cv.put("comment", js.getComment());
                // Content is stored URL-encoded; query decodes it once. If encode throws (for
                // example on null content), the columns after it stay unset but the row is still
                // inserted below.
                cv.put("content", URLEncoder.encode(js.getContent(), "utf-8"));
                cv.put("repost", js.getRepost());
                cv.put("love", js.getLove());
                cv.put("neturl", neturl);
                cv.put("type", weibo);

                // The path is the album directory plus the URL text after its last slash; for
                // example, ".../pic/b.jpg" becomes ALBUM_PATH + "/b.jpg". A URL without a slash
                // gives lastIndexOf -1, so the whole string is used.
                cv.put("image", ALBUM_PATH + "/"
                        + neturl.substring(neturl.lastIndexOf("/") + 1));
                cv.put("width", js.getWidth());
                cv.put("height", js.getHeight());
                cv.put("mid", js.getMid());
                cv.put("is_gif", js.getIs_gif());
            } catch (Exception e) {
                Log.e("Database", " add collect failed " + e.getMessage());
            }
            open();
            db.insert(table_collect, null, cv);
        }
        c.close();
        onClose();
    }

    /**
     * 判断数据是否存在
     */
    public boolean contentIsExist(String table_name, String wid) {
        boolean flag = false;
        open();
        // The table name is joined straight into the query, so the table must have both id and wid
        // columns, as the collect and cache tables do.
        Cursor c = db.query(table_name, new String[]{"id"},
                "wid = ?", new String[]{String.valueOf(wid)}, null, null, null);
        if (c != null && c.moveToFirst()) {
            flag = true;
        }
        c.close();
        onClose();
        return flag;
    }

    /**
     * 插入数据，缓存到数据库
     * @param list 数据list集合
     * @param tablename 表名
     */
    public void insert(ArrayList<CollectObject> list, String tablename) {
        open();
        // One ContentValues is reused for every item. Each pass overwrites the same keys, so each
        // insert carries only the current item's values.
        ContentValues cv = new ContentValues();
        // The list is walked from its end, so the last element gets the lowest id. For example,
        // [A,B,C] is stored as C=1, B=2, A=3, and reading "id desc" returns A, B, C in list order
        // again.
        for (int i = list.size() - 1; i >= 0; i--) {
            CollectObject js = list.get(i);
            try {
                cv.put("wid", js.getWid());
                cv.put("name", js.getName());
                cv.put("weibo", js.getWerbo());
                cv.put("addtime", js.getAddtime());
                cv.put("comment", js.getComment());
                cv.put("content", URLEncoder.encode(js.getContent(), "utf-8"));
                cv.put("repost", js.getRepost());
                cv.put("love", js.getLove());
                cv.put("neturl", js.getImgUrl());
                cv.put("type", js.getType());
                cv.put("width", js.getWidth());
                cv.put("height", js.getHeight());
                cv.put("mid", js.getMid());
                cv.put("is_gif", js.getIs_gif());
            } catch (Exception e) {
                // If any put or the encoding throws, that item is skipped without being inserted;
                // a null content makes URLEncoder throw.
                continue;
            }
            // contentIsExist closes the database, so reopen before inserting
            if (!contentIsExist(tablename, js.getWid())) {
                open();
                db.insert(tablename, null, cv);
            }
        }
        // The 50-row limit is checked against the cache table whatever tablename was passed in.
        int cacheSize = queryCacheSize();
        if (cacheSize > 50)
            deleteExcessCache(cacheSize);
        onClose();
    }

    /**
     * 取出缓存的数据个数
     * @return
     */
    private int queryCacheSize() {
        int count = 0;
        open();
        // Counts every cache row. The handle is left open for the caller, which either trims or
        // closes it.
        Cursor c = db.query(table_cache, new String[]{"id"}, null, null, null,
                null, null);
        if (c != null) {
            c.moveToFirst();
            count = c.getCount();
            c.close();
        }
        return count;
    }

    /**
     * 删除缓存表超出50条数据之外的
     * @param currSize
     */
    private void deleteExcessCache(int currSize) {
        open();
        // Example: 57 cached rows give deleteSize 7, so the query returns the seven rows with the
        // smallest addtime. That column is varchar, so the values are ordered as text.
        int deleteSize = currSize - 50;
        Cursor c = db.query(table_cache, new String[]{"id"}, null, null,
                null, null, "addtime asc", deleteSize + "");
        if (c != null) {
            while (c.moveToNext()) {
                int id = c.getInt(c.getColumnIndex("id"));
                // Rows are removed one at a time by their numeric id, taken from the limited query
                // above.
                db.delete(table_cache, "id=" + id, null);
            }
            c.close();
        }
        onClose();
    }

    /**
     * 分页查询缓存表数据
     * @param page
     * @return
     */
    public ArrayList<CollectObject> queryMoreData(int page) {
        ArrayList<CollectObject> list = new ArrayList<CollectObject>();
        String[] col = new String[]{"id", "wid", "name", "weibo", "image",
                "neturl", "addtime", "comment", "content", "repost", "love",
                "type", "width", "height", "mid", "is_gif"};
        open();
        // page is an id cutoff, not a page number. The query returns up to ten rows with a smaller
        // id, newest first; for example, page=31 gives ids 30 down to 21 where they exist. Passing
        // the smallest id of the previous batch yields the next ten.
        Cursor c = db.query(table_cache, col, "id<" + page, null, null, null,
                "id desc", 10 + "");
        // An empty result returns an empty list.
        if (c.getCount() != 0) {
            int idColumn = c.getColumnIndex("id");
            int widColumn = c.getColumnIndex("wid");
            int nameColumn = c.getColumnIndex("name");
            int weiboColumn = c.getColumnIndex("weibo");
            int addtimeColumn = c.getColumnIndex("addtime");
            int commentsColumn = c.getColumnIndex("comment");
            int contentColumn = c.getColumnIndex("content");
            int repostColumn = c.getColumnIndex("repost");
            int loveColumn = c.getColumnIndex("love");
            int typeColumn = c.getColumnIndex("type");
            int pathColumn = c.getColumnIndex("image");
            int neturlColumn = c.getColumnIndex("neturl");
            int widthColumn = c.getColumnIndex("width");
            int heightColumn = c.getColumnIndex("height");
            int midColumn = c.getColumnIndex("mid");
            int isgifColumn = c.getColumnIndex("is_gif");
            // A fresh cursor sits before the first row, so moveToNext starts at row one.
            while (c.moveToNext()) {
                CollectObject collect = new CollectObject();
                try {
                    collect.setImgUrl(c.getString(neturlColumn));
                    collect.setWid(c.getString(widColumn));
                    collect.setName(c.getString(nameColumn));
                    collect.setWerbo(c.getString(weiboColumn));
                    collect.setAddtime(c.getString(addtimeColumn));
                    collect.setComment(c.getString(commentsColumn));
                    collect.setRepost(c.getString(repostColumn));
                    int love = 0;
                    try {
                        // A null love column gives parseInt a null string, which throws
                        // NumberFormatException, so love stays 0.
                        love = Integer.parseInt(c.getString(loveColumn));
                    } catch (NumberFormatException e) {
                    }
                    collect.setLove(love);
                    collect.setType(c.getString(typeColumn));
                    collect.setId(c.getInt(idColumn));
                    // Reverses the encoding applied in insert and addCollect. If decoding throws
                    // UnsupportedEncodingException, the whole row is left out of the list.
                    collect.setContent(URLDecoder.decode(c
                            .getString(contentColumn), "utf-8"));
                    collect.setWidth(c.getInt(widthColumn));
                    collect.setHeight(c.getInt(heightColumn));
                    collect.setMid(c.getString(midColumn));
                    collect.setImgPath(c.getString(pathColumn));
                    collect.setIs_gif(c.getString(isgifColumn));
                    list.add(collect);
                } catch (UnsupportedEncodingException e) {

                }
            }
        }
        c.close();
        onClose();
        return list;
    }

    /**
     * 删除缓存
     */
    public void deleteCache() {
        open();
        // A null where-clause removes every row in the cache table.
        db.delete(table_cache, null, null);
        onClose();

    }

    /**
     * 删除收藏信息
     * @param id
     * @return
     */
    public int deleteCollectInfo(String id) {
        open();
        // Returns the number of rows removed, 0 when no row matches. Unlike delete(), it leaves
        // the saved image file on disk.
        int deletedRows = db.delete(table_collect, "wid = ?", new String[]{String.valueOf(id)});

        onClose();

        return deletedRows;
    }

    /**
     * 更新了评论数
     *
     * @param wid
     * @param comments
     */
    public void updateCollect(String wid, String comments) {
        ContentValues c = new ContentValues();
        c.put("comment", comments);
        open();
        // Stores the comment count as text on every collect row with this wid.
        db.update(table_collect, c, "wid= ?", new String[]{String.valueOf(wid)});
        onClose();
    }

    /**
     * 更新了转发数
     * @param wid
     * @param repost
     */
    public void updateRepost(String wid, String repost) {
        ContentValues c = new ContentValues();
        c.put("repost", repost);
        open();
        // Stores the repost count as text on every collect row with this wid.
        db.update(table_collect, c, "wid= ?", new String[]{String.valueOf(wid)});
        onClose();
    }

    /**
     * 从表中查询数据
     * @param table 数据库表名
     * @param isConnect 是否连网
     * @param fieldName 查询时的排序字段
     * @return
     */
    public ArrayList<CollectObject> query(String table, boolean isConnect,
                                          String fieldName) {
        ArrayList<CollectObject> list = new ArrayList<CollectObject>();
        String[] col = new String[]{"id", "wid", "name", "weibo", "image",
                "neturl", "addtime", "comment", "content", "repost", "love",
                "type", "width", "height", "mid", "is_gif"};
        open();
        Cursor c = null;
        // Favourites are returned in full, while any other table is capped at ten rows. fieldName
        // becomes the ORDER BY clause, and a null value leaves the order to SQLite.
        if (table.equals(table_collect)) {
            c = db.query(table, col, null, null, null, null, fieldName);
        } else {
            c = db.query(table, col, null, null, null, null, fieldName, 10 + "");
        }
        if (c.getCount() != 0) {
            int idColumn = c.getColumnIndex("id");
            int widColumn = c.getColumnIndex("wid");
            int nameColumn = c.getColumnIndex("name");
            int weiboColumn = c.getColumnIndex("weibo");
            int addtimeColumn = c.getColumnIndex("addtime");
            int commentsColumn = c.getColumnIndex("comment");
            int contentColumn = c.getColumnIndex("content");
            int repostColumn = c.getColumnIndex("repost");
            int loveColumn = c.getColumnIndex("love");
            int typeColumn = c.getColumnIndex("type");
            int pathColumn = c.getColumnIndex("image");
            int neturlColumn = c.getColumnIndex("neturl");
            int widthColumn = c.getColumnIndex("width");
            int heightColumn = c.getColumnIndex("height");
            int midColumn = c.getColumnIndex("mid");
            int isgifColumn = c.getColumnIndex("is_gif");
            while (c.moveToNext()) {
                CollectObject collect = new CollectObject();
                try {
                    if (table.equals(table_collect)) {
                        // When offline, a favourite shows its saved local image. If that file is
                        // missing, the favourite is removed and left out of the result.
                        if (!isConnect) {
                            String imgpath = c.getString(pathColumn);
                            File file = new File(imgpath);
                            if (file.exists()) {
                                collect.setImgUrl(imgpath);
                            } else {
                                // 本地图片不存在则删除该收藏
                                delete(table_collect, c.getString(widColumn));
                                continue;
                            }
                        } else {
                            collect.setImgUrl(c.getString(neturlColumn));
                        }
                    } else {
                        // Other tables always use the network URL, whatever isConnect says.
                        collect.setImgUrl(c.getString(neturlColumn));
                    }
                    collect.setWid(c.getString(widColumn));
                    collect.setName(c.getString(nameColumn));
                    collect.setWerbo(c.getString(weiboColumn));
                    collect.setAddtime(c.getString(addtimeColumn));
                    collect.setComment(c.getString(commentsColumn));
                    collect.setRepost(c.getString(repostColumn));
                    int love = 0;
                    try {
                        love = Integer.parseInt(c.getString(loveColumn));
                    } catch (NumberFormatException e) {
                    }
                    collect.setLove(love);
                    collect.setType(c.getString(typeColumn));
                    collect.setId(c.getInt(idColumn));
                    collect.setContent(URLDecoder.decode(c
                            .getString(contentColumn), "utf-8"));
                    collect.setWidth(c.getInt(widthColumn));
                    collect.setHeight(c.getInt(heightColumn));
                    collect.setMid(c.getString(midColumn));
                    collect.setImgPath(c.getString(pathColumn));
                    collect.setIs_gif(c.getString(isgifColumn));
                    list.add(collect);
                } catch (UnsupportedEncodingException e) {

                }
            }
        }
        c.close();
        onClose();
        return list;
    }

    /**
     * 删除数据库中的表数据
     * @param table_name 数据库表名
     * @param wid
     */
    public void delete(String table_name, String wid) {
        open();
        // For the cache table, wid is ignored and every row is removed.
        if (table_name.equals(table_cache)) {
            db.delete(table_name, null, null);
        } else {
            // The image path is read before the row is deleted so that the file can be removed
            // afterwards.
            Cursor c = db.query(table_name, new String[]{"image"}, " wid= ?",
                    new String[]{String.valueOf(wid)}, null, null, null);

            String path = "";
            // If several rows share this wid, all of them are deleted but only the first row's
            // image file is removed.
            if (c.moveToFirst()) {
                path = c.getString(c.getColumnIndex("image"));
            }
            c.close();
            db.delete(table_name, "wid=?", new String[]{String.valueOf(wid)});
            // 删除该图片
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                file.delete();
            }
        }
        onClose();
    }

    /**
     * 查询微博token是否有效
     * @param uid
     * @return
     */
    public String queryWeiboExep(String uid) {
        // Returns "" for an empty uid or when no row exists. It returns "0" when a row exists but
        // data1 is null; otherwise it returns the stored value, such as the long written by
        // updateSinaTokenValidity, read back as text.
        String result = "";
        if (TextUtils.isEmpty(uid))
            return result;
        open();
        Cursor c = db.query(table_weibo, new String[]{"data1"}, "uid=?",
                new String[]{uid}, null, null, null);
        if (c.moveToFirst()) {
            result = c.getString(c.getColumnIndex("data1"));
            if (result == null)
                result = "0";
        }
        c.close();
        onClose();
        return result;
    }

    /**
     * 查询微博
     * @param uid
     * @return
     */
    public String queryWeibo(String uid) {
        StringBuffer sbf = new StringBuffer();
        if (TextUtils.isEmpty(uid))
            return sbf.toString();
        open();
        // The result is the two token columns joined with ";". A null column is appended as the
        // text "null"; for example, sina "x" with no tenct gives "x;null".
        Cursor c = db.query(table_weibo, new String[]{"sina", "tenct"},
                "uid=?", new String[]{uid}, null, null, null);
        if (c.moveToFirst()) {
            String result = c.getString(0);
            sbf.append(result).append(";");
            sbf.append(c.getString(1));
        }
        c.close();
        onClose();
        return sbf.toString();
    }

    /**
     * 对Sina的token有效期更新
     * @param uid
     * @param longTime
     */
    public void updateSinaTokenValidity(String uid, long longTime) {
        // This works as an upsert keyed by uid. isWeiboExist leaves the handle open, and the
        // open() below reopens it before writing. Unlike addWeibo, it does not reject an empty
        // uid.
        boolean isExist = isWeiboExist(uid);
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("data1", longTime);
        open();
        if (isExist)
            db.update(table_weibo, cv, "uid=?", new String[]{String.valueOf(uid)});
        else
            db.insert(table_weibo, null, cv);
        onClose();
    }

    /**
     * 添加微博accessToken
     *
     * @param uid
     * @param token
     * @param type
     */
    public void addWeibo(String uid, String token, String type) {
        if (TextUtils.isEmpty(uid))
            return;
        boolean isExist = isWeiboExist(uid);
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        // Any type other than these two stores only the uid. On update that leaves the existing
        // tokens unchanged; on insert it creates a row with no token.
        if ("tenct".equals(type)) {
            cv.put("tenct", token);
        } else if ("sina".equals(type)) {
            cv.put("sina", token);
        }
        open();
        // The update writes only the column that was put, so a stored token of the other type is
        // kept.
        if (isExist)
            db.update(table_weibo, cv, "uid=?", new String[]{uid});
        else
            db.insert(table_weibo, null, cv);
        onClose();
    }

    /**
     * 是否存在于微博中
     *
     * @param uid
     * @return
     */
    public boolean isWeiboExist(String uid) {
        boolean flag = false;
        open();
        Cursor c = db.query(table_weibo, new String[]{"id"}, "uid=?",
                new String[]{String.valueOf(uid)}, null, null, null);
        if (c.moveToFirst())
            flag = true;
        c.close();
        // Returns without calling onClose; the callers here follow it with their own open() and
        // onClose().
        return flag;
    }

    /**
     * 清除微博token
     */
    public void clearWeibo(String uid) {
        open();
        // Removes every weibo row for this uid, including both tokens and the stored expiry value.
        db.delete(table_weibo, "uid=?", new String[]{String.valueOf(uid)});
        onClose();
    }

    /**
     * Helper that creates and upgrades the schema, reading the table names from the enclosing
     * instance.
     */
    class MySQLite extends SQLiteOpenHelper {
        public MySQLite(Context context, String name,
                        SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The collect and cache tables have identical columns, so query and queryMoreData can
            // read either one with the same column list.
            String sql = "create table " + table_collect + "(";
            // An integer primary key is SQLite's row id, so new rows get increasing ids;
            // queryMoreData's id cutoff and insert's reverse order depend on this.
            sql += "id  integer primary key not null, ";
            sql += "wid varchar(20), ";
            sql += "name varchar(50), ";
            sql += "image varchar(100), ";
            sql += "neturl varchar(100), ";
            sql += "addtime varchar(20), ";
            sql += "comment varchar(50), ";
            sql += "content varchar(200), ";
            sql += "repost varchar(50), ";
            sql += "love integer, ";
            sql += "weibo varchar(50), ";
            sql += "type varchar(50), ";
            sql += "width integer, ";
            sql += "height integer, ";
            sql += "mid varchar(50),";
            sql += "is_gif varchar(50)";
            sql += ")";

            String sql1 = "create table " + table_cache + "(";
            sql1 += "id  integer primary key not null, ";
            sql1 += "wid varchar(20), ";
            sql1 += "name varchar(50), ";
            sql1 += "image varchar(100), ";
            sql1 += "neturl varchar(100), ";
            sql1 += "addtime varchar(20), ";
            sql1 += "comment varchar(50), ";
            sql1 += "content varchar(200), ";
            sql1 += "repost varchar(50), ";
            sql1 += "love integer, ";
            sql1 += "weibo varchar(50), ";
            sql1 += "type varchar(50), ";
            sql1 += "width integer, ";
            sql1 += "height integer, ";
            sql1 += "mid varchar(50),";
            sql1 += "is_gif varchar(50)";
            sql1 += ")";

            String sql2 = "create table " + table_love + "(";
            sql2 += "id  integer primary key not null, ";
            sql2 += "data_id varchar(50), ";
            sql2 += "data1 varchar(100), ";
            sql2 += "data2 varchar(100), ";
            sql2 += "data3 varchar(100), ";
            sql2 += "data4 varchar(100)";
            sql2 += ")";

            db.execSQL(sql);
            db.execSQL(sql1);
            db.execSQL(sql2);
            // The weibo table is built in its own method so that onUpgrade can rebuild it alone.
            createWeiboTable(db);
        }

        private void createWeiboTable(SQLiteDatabase db) {
            String sql3 = "create table " + table_weibo + "(";
            sql3 += "id  integer primary key not null, ";
            sql3 += "uid varchar(50), ";
            sql3 += "result text, ";
            sql3 += "data1 varchar(100), ";
            sql3 += "data2 varchar(100), ";
            sql3 += "data3 varchar(100), ";
            sql3 += "data4 varchar(100), ";
            sql3 += "data5 varchar(100), ";
            sql3 += "sina varchar(100), ";
            sql3 += "tenct varchar(100), ";
            sql3 += "kongjian varchar(100), ";
            sql3 += "kaixin varchar(100), ";
            sql3 += "renren varchar(100))";
            db.execSQL(sql3);
        }

        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }

        /*
         * 更新数据库的时候用到的 不删除其他数据，只重建微博表
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The helper calls this only when the stored version differs from DATABASE_VERSION, so
            // the branch runs on each upgrade. Stored tokens and expiry values are lost, while the
            // collect, cache and love tables keep their rows.
            if (oldVersion != DATABASE_VERSION) {
                Log.w("Database", "Destroying all old data.");
                db.execSQL("DROP TABLE IF EXISTS " + table_weibo);
                createWeiboTable(db);
            }
        }
    }

}
