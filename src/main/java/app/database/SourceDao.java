/*
 * Stores sources, each a url and title tied to one item row through item_id. Each write method
 * builds its values, takes a writable database from DatabaseHelper, runs a single insert, update
 * or delete and then releases the database. querySourcesByItemId instead returns an open Cursor
 * over all sources of one item. The schema from getCreateTableSql declares item_id NOT NULL and
 * links it to item(_ID).
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SourceDao {
    private DatabaseHelper dbHelper;

    private static final String TAG = SourceDao.class.getSimpleName();

    public SourceDao(Context context) {
        this.dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * A null itemId breaks the NOT NULL rule on item_id, which makes insertSource return -1.
     */
    private ContentValues buildValues(String url, Long itemId, String title) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("item_id", itemId);
        values.put("title", title);
        return values;
    }


    public long insertSource(String url, Long itemId, String title) {
        ContentValues values = buildValues(url, itemId, title);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // "url" is the null-column hack; the result is the new _ID, or -1 on failure.
        long ret = db.insert("source", "url", values);
        dbHelper.releaseDatabase(db);
        return ret;
    }

    public boolean updateSource(Long id, String url, Long itemId, String title) {
        ContentValues values = buildValues(url, itemId, title);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All three columns are rewritten, nulls included; true only when a row with this _ID
        // existed.
        boolean ret = db.update("source", values,
                "_ID=?",
                new String[]{id.toString()}) > 0;
        dbHelper.releaseDatabase(db);
        return ret;
    }

    public boolean deleteSource(Long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean ret = db.delete("source",
                "_ID=?",
                new String[]{id.toString()}) > 0;
        dbHelper.releaseDatabase(db);
        return ret;
    }

    public Cursor querySourcesByItemId(Long itemId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // itemId is bound as its decimal string, and SQLite converts it for comparison with the
        // INTEGER item_id column; the caller closes the Cursor.
        return db.query("source", null,
                "item_id=?",
                new String[]{itemId.toString()}, null, null, null);
    }

    /**
     * The foreign key is only enforced when the connection has SQLite foreign key support switched
     * on, and it needs an item table with an _ID column.
     */
    public static String getCreateTableSql() {
        return
                "CREATE TABLE source" +
                        " (" +
                        "_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "url TEXT," +
                        "item_id INTEGER NOT NULL," +
                        "title TEXT," +
                        "FOREIGN KEY(item_id) REFERENCES " +
                        "item(_ID)" +
                        ");";
    }

}
