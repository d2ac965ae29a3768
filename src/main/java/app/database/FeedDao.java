/*
 * Stores one row per subscribed feed, holding its channel-level metadata; the generator, webmaster
 * and author columns hold row ids from the generator and person tables. insert and update share
 * buildValues, borrow the shared connection from DatabaseHelper and release it before returning.
 * delete also releases it when the statement throws. queryOrdered returns a live cursor over all
 * feeds, which the caller must pass to releaseCursor so the cursor is closed and the open count
 * drops.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class FeedDao {
    @SuppressWarnings("unused")
    private static final String TAG = FeedDao.class.getSimpleName();
    /**
     * DatabaseHelper.onCreate runs this schema. Dates such as published and build are TEXT
     * columns, so they are kept exactly as the caller formats them, and ttl is stored as an
     * integer.
     */
    public static String getCreateTableSql() {
        return "CREATE TABLE feed (" +
                "_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "custom_id TEXT," +
                "title TEXT," +
                "link TEXT," +
                "subtitle TEXT," +
                "copyright TEXT," +
                "generator INTEGER," +
                "image TEXT," +
                "icon TEXT," +
                "language TEXT," +
                "build TEXT," +
                "webmaster INTEGER," +
                "author INTEGER," +
                "published TEXT," +
                "docs TEXT," +
                "skip_days TEXT," +
                "skip_hours TEXT," +
                "ttl INTEGER," +
                "FOREIGN KEY(generator) REFERENCES generator(_ID)," +
                "FOREIGN KEY(webmaster) REFERENCES person(_ID)," +
                "FOREIGN KEY(author) REFERENCES person(_ID)" +
                ");";
    }

    private DatabaseHelper dbHelper;

    public FeedDao(Context context) {
        this.dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Maps each parameter to the column of the same name, except that description is written into
     * the subtitle column. The parameter order puts link before title, while the schema lists
     * title first, so callers must follow this signature. Every key is put even when null, so an
     * update clears any column passed as null.
     */
    private ContentValues buildValues(String customId, String link, String title,
            String description, String copyright, Long generator, String image, String icon, String language,
            String build, String published, Long webmaster, Long author, String docs, String skipDays, String skipHours, Long ttl) {

        ContentValues values = new ContentValues();

        values.put("custom_id", customId);
        values.put("title", title);
        values.put("link", link);
        values.put("subtitle", description);
        values.put("copyright", copyright);
        values.put("generator", generator);
        values.put("image", image);
        values.put("icon", icon);
        values.put("language", language);
        values.put("build", build);
        values.put("webmaster", webmaster);
        values.put("author", author);
        values.put("published", published);
        values.put("docs", docs);
        values.put("skip_days", skipDays);
        values.put("skip_hours", skipHours);
        values.put("ttl", ttl);

        return values;
    }

    public long insert(String customId, String link, String title,
            String description, String copyright, Long generator, String image, String icon, String language,
            String build, String published, Long webmaster, Long author, String docs, String skipDays, String skipHours, Long ttl) {

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = buildValues(customId, link, title, description,
     copyright, generator, image, icon, language, build, published, webmaster, author,
     docs, skipDays, skipHours, ttl);
        // buildValues always fills all seventeen columns, so the image null-column hack never
        // applies. The result is the new _ID, or -1 on failure.
        long rowId = db.insert("feed", "image", values);
        this.dbHelper.releaseDatabase(db);
        return rowId;
    }

    public boolean update(Long id, String customId, String link, String title,
            String description, String copyright, Long generator, String image, String icon, String language,
            String build, String published, Long webmaster, Long author, String docs, String skipDays, String skipHours, Long ttl) {

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = buildValues(customId, link, title, description,
                copyright, generator, image, icon, language, build, published, webmaster, author,
                docs, skipDays, skipHours, ttl);
        // id must be non-null. The result is true when the feed with that _ID was rewritten.
        int rowsAffected = db.update("feed", values, "_ID=?", new String[]{id.toString()});
        this.dbHelper.releaseDatabase(db);
        return rowsAffected > 0;
    }

    /**
     * Removes only the feed row; items and join rows that reference it are left for the caller to
     * remove.
     */
    public boolean delete(Long id) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        // Any exception inside the try, including the one a null id raises in id.toString(), is
        // logged at verbose level and reported as false. The connection is released on both paths,
        // so the open count stays balanced.
        try {
            int rowsAffected = db.delete("feed", "_ID=?", new String[]{id.toString()});
            this.dbHelper.releaseDatabase(db);
            return rowsAffected > 0;

        } catch (Exception e) {
            Log.v("FeedAdapter", "Cannot delete a feed", e);
            this.dbHelper.releaseDatabase(db);
            return false;
        }
    }

    /**
     * Orders by _ID, which AUTOINCREMENT makes grow with each insert. descending=true therefore
     * lists the most recently added feeds first.
     */
    public Cursor queryOrdered(boolean descending) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        return db.query("feed", null, null, null, null, null, "_ID" + (descending ? " DESC" : " ASC"));
    }
}
