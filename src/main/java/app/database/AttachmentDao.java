/*
 * Stores attachment rows, each tied by item_id to a row of the item table, in the one database
 * shared through DatabaseHelper. Each write borrows the shared connection with
 * getWritableDatabase, runs one statement and hands it back with releaseDatabase, so the helper's
 * open count ends where it started. queryByItemId borrows the connection but returns a live
 * cursor, so the caller must later pass that cursor to releaseCursor to close it and lower the
 * count.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class AttachmentDao {
    @SuppressWarnings("unused")
    private static final String TAG = AttachmentDao.class.getSimpleName();
    /**
     * DatabaseHelper.onCreate runs this schema. item_id is NOT NULL, so an insert with a null
     * itemId is rejected and insert returns -1.
     */
    public static String getCreateTableSql() {
        return "CREATE TABLE attachment ("
                + "_ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "url TEXT,"
                + "length INTEGER,"
                + "type TEXT,"
                + "content TEXT,"
                + "item_id INTEGER NOT NULL,"
                + "FOREIGN KEY(item_id) REFERENCES item(_ID)"
                + ");";
    }

    private DatabaseHelper dbHelper;

    public AttachmentDao(Context context) {
        this.dbHelper = DatabaseHelper.getInstance(context);
    }
    /**
     * Every key is put even when its value is null, so an update clears any column passed as null.
     */
    private ContentValues buildValues(Long itemId, String url, int length, String content, String type) {
        ContentValues values = new ContentValues();
        values.put("item_id", itemId);
        values.put("url", url);
        values.put("length", length);
        values.put("content", content);
        values.put("type", type);
        return values;
    }

    public long insert(Long itemId, String url, int length, String content, String type) {
        ContentValues values = buildValues(itemId, url, length, content, type);
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // buildValues always fills all five columns, so the url null-column hack never takes
        // effect. The result is the new _ID, or -1 when the insert fails.
        long rowId = db.insert("attachment", "url", values);
        this.dbHelper.releaseDatabase(db);
        return rowId;
    }

    public boolean update(Long id, Long itemId, String url, int length, String content, String type) {
        ContentValues values = buildValues(itemId, url, length, content, type);
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // id must be non-null. The result is true when at least one row with that _ID was
        // rewritten.
        int rowsAffected = db.update("attachment", values, "_ID=?", new String[]{id.toString()});
        this.dbHelper.releaseDatabase(db);
        return rowsAffected > 0;
    }

    public boolean delete(Long id) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int rowsAffected = db.delete("attachment", "_ID=?", new String[]{id.toString()});
        this.dbHelper.releaseDatabase(db);
        return rowsAffected > 0;
    }

    /**
     * Returns every attachment of the item, and an empty cursor when it has none.
     */
    public Cursor queryByItemId(Long itemId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        return db.query("attachment", null, "item_id=?", new String[]{itemId.toString()}, null, null, null);
    }
}
