/*
 * Stores feed entries with their read and pruned flags, and provides the schema and upgrade step
 * that DatabaseHelper runs for the item table. insert and update turn the Boolean flags into 0 or
 * 1 through buildValues. The queries filter on those stored values and return live cursors that
 * keep the shared connection counted as open until the caller passes them to releaseCursor.
 * setReadForFeed changes the read flag of a whole feed in one statement, and every write releases
 * the connection before returning.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ItemDao {
    @SuppressWarnings("unused")
    private static final String TAG = ItemDao.class.getSimpleName();

    /**
     * Fresh databases get pruned from this statement. Databases created before version 3 gain it
     * through migrate instead.
     */
    public static String getCreateTableSql() {
        return "CREATE TABLE item ("
                + "_ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "custom_id TEXT,"
                + "feed_id INTEGER NOT NULL,"
                + "title TEXT,"
                + "link TEXT,"
                + "description TEXT,"
                + "author INTEGER,"
                + "updated TEXT,"
                + "published TEXT,"
                + "read INTEGER,"
                + "pruned INTEGER,"
                + "FOREIGN KEY(author) REFERENCES person(_ID),"
                + "FOREIGN KEY(feed_id) REFERENCES feed(_ID)"
                + ");";
    }

    /**
     * DatabaseHelper.onUpgrade calls this. Upgrading from version 1 or 2 adds pruned with default
     * 0, so existing items count as not pruned; from version 3 nothing runs. For example, going
     * from 2 to 3 runs the ALTER once. newVersion is not consulted.
     */
    public static void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion <= 2) {
            db.execSQL("ALTER TABLE item ADD COLUMN pruned INTEGER DEFAULT 0");
        }
    }

    private DatabaseHelper dbHelper;

    public ItemDao(Context context) {
        this.dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * read and pruned arrive already converted to 1 or 0. Every key is put even when null, so an
     * update clears any column passed as null.
     */
    private ContentValues buildValues(Long feedId, String customId, String title,
            String link, String description,
            Long author, String updated, String published, Long read, Long pruned) {

        ContentValues values = new ContentValues();

        values.put("custom_id", customId);
        values.put("feed_id", feedId);
        values.put("title", title);
        values.put("link", link);
        values.put("description", description);
        values.put("author", author);
        values.put("updated", updated);
        values.put("published", published);
        values.put("read", read);
        values.put("pruned", pruned);

        return values;
    }

    /**
     * read and pruned must be non-null, since unboxing a null Boolean throws. They are stored as 1
     * for true and 0 for false, the values that the read=0 and pruned=0 filters below compare
     * against.
     */
    public long insert(Long feedId, String customId, String title,
            String link, String description, Long author,
            String updated, String published, Boolean read, Boolean pruned) {

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = buildValues(feedId, customId, title, link, description, author, updated, published,
                (long) (read ? 1 : 0), (long) (pruned ? 1 : 0));
        // All ten columns are always present, so the title null-column hack never applies. Returns
        // the new _ID, or -1 on failure.
        long rowId = db.insert("item", "title", values);
        this.dbHelper.releaseDatabase(db);
        return rowId;
    }

    public boolean update(Long id, Long feedId, String customId, String title,
            String link, String description, Long author,
            String updated, String published, Boolean read, Boolean pruned) {

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = buildValues(feedId, customId, title, link, description, author, updated, published,
                (long) (read ? 1 : 0), (long) (pruned ? 1 : 0));
        // true when the item with that _ID was rewritten. id must be non-null.
        int rowsAffected = db.update("item", values, "_ID=?", new String[]{id.toString()});
        this.dbHelper.releaseDatabase(db);
        return rowsAffected > 0;
    }

    public boolean delete(Long id) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int rowsAffected = db.delete("item", "_ID=?", new String[]{id.toString()});
        this.dbHelper.releaseDatabase(db);
        return rowsAffected > 0;
    }

    /**
     * showPruned must be non-null. When it is false the filter adds pruned=0, so feed 5 gives
     * feed_id=5 AND pruned=0; when it is true, pruned items are returned as well.
     */
    public Cursor queryByFeed(Long feedId, Boolean showPruned) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String where = "feed_id=?";
        if (!showPruned)
                where += " AND pruned=0";
        return db.query("item", null, where, new String[]{feedId.toString()},  null, null, null);
    }

    /**
     * Returns only items that are both unread and not pruned, so pruned unread items never show up
     * here.
     */
    public Cursor queryUnreadByFeed(Long feedId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        return db.query("item", null, "feed_id=? AND read=0 AND pruned=0", new String[]{feedId.toString()},
                null, null, null);
    }

    /**
     * Sets read on every item of the feed, pruned ones included, in a single UPDATE. The number of
     * rows changed is not reported.
     */
    public void setReadForFeed(Long feedId, boolean isRead) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("read", (long)(isRead ? 1 : 0));
        db.update("item", values, "feed_id=?", new String[]{feedId.toString()});
        this.dbHelper.releaseDatabase(db);
    }
}
