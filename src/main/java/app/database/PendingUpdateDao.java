/*
 * Queues feed URLs in the pending_updates table of the shared database, each with a flag saying
 * whether the entry is a deletion. Rows are added with insert, read back with queryAll, and
 * removed per URL or all at once. Each write borrows the connection and releases it, while
 * queryAll leaves it counted as open until the caller passes the cursor to releaseCursor.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PendingUpdateDao {
    private static final String TAG = PendingUpdateDao.class.getSimpleName();

    public static String getCreateTableSql() {
        return "CREATE TABLE pending_updates ("
                + "_ID LONG PRIMARY KEY,"
                + "feed_url STRING NOT NULL,"
                + "is_delete INTEGER NOT NULL"
                + ");";
    }

    private DatabaseHelper dbHelper;

    public PendingUpdateDao(Context context) {
        this.dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * isDelete is stored as 1 or 0 because the column is an INTEGER.
     */
    private ContentValues buildValues(String feedUrl, boolean isDelete) {
        ContentValues values = new ContentValues();
        values.put("feed_url", feedUrl);
        values.put("is_delete", isDelete ? 1 : 0);
        return values;
    }

    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    public long insert(String feedUrl, boolean isDelete) {
        ContentValues values = buildValues(feedUrl, isDelete);
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        long rowId = db.insert("pending_updates", "feed_url", values);
        this.dbHelper.releaseDatabase(db);
        return rowId;
    }

    /**
     * Removes every queued row for the URL, so a deletion entry and a non-deletion entry for the
     * same feed both go.
     */
    public boolean delete(String feedUrl) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int rowsAffected = db.delete("pending_updates", "feed_url=?", new String[]{feedUrl});
        this.dbHelper.releaseDatabase(db);
        return rowsAffected > 0;
    }

    /**
     * Empties the whole queue. Returns false when it was already empty.
     */
    public boolean deleteAll() {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int rowsAffected = db.delete("pending_updates", null, null);
        this.dbHelper.releaseDatabase(db);
        return rowsAffected > 0;
    }

    public Cursor queryAll() {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        return db.query("pending_updates", null, null, null, null, null, null);
    }
}
