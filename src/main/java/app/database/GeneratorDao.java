/*
 * Keeps generator rows, each a url, name and version, in the shared database from DatabaseHelper,
 * so that a feed can reference one by _ID. The queries look a generator up by id, name or url and
 * return live cursors. Those cursors leave the connection counted as open until the caller passes
 * them to releaseCursor. insert, update and delete each borrow the connection and release it with
 * releaseDatabase before returning.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class GeneratorDao {
    @SuppressWarnings("unused")
    private static final String TAG = GeneratorDao.class.getSimpleName();

    public static String getCreateTableSql() {
        return "CREATE TABLE generator (" +
                "_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "url TEXT," +
                "name TEXT," +
                "version TEXT" +
                ");";
    }

    private DatabaseHelper dbHelper;

    public GeneratorDao(Context context) {
        this.dbHelper = DatabaseHelper.getInstance(context);
    }

    private ContentValues buildValues(String url, String name, String version) {
        ContentValues values = new ContentValues();

        values.put("url", url);
        values.put("name", name);
        values.put("version", version);

        return values;
    }

    /**
     * A null id returns every generator instead of one row.
     */
    public Cursor queryById(Long id) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        if (id != null) {
            return db.query("generator", null, "_ID=?", new String[]{id.toString()}, null, null, null);
        }
        return db.query("generator", null, null, null, null, null, null);
    }

    /**
     * name is bound as an argument and matched exactly. Nothing in the schema makes it unique, so
     * the cursor may hold several rows.
     */
    public Cursor queryByName(String name) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        return db.query("generator", null, "name=?", new String[]{ name }, null, null, null);
    }

    /**
     * Same exact matching as queryByName, but on the url column. Several rows may share one url.
     */
    public Cursor queryByUrl(String url) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        return db.query("generator", null, "url=?", new String[]{ url }, null, null, null);
    }

    public long insert(String url, String name, String version) {
        ContentValues values = buildValues(url, name, version);
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // All three columns are always put, so the url null-column hack is never used. Returns the
        // new _ID, or -1 on failure.
        long rowId = db.insert("generator", "url", values);
        this.dbHelper.releaseDatabase(db);
        return rowId;
    }

    /**
     * Rewrites all three columns, so a null argument clears that column. id must be non-null, and
     * false means no generator had that _ID.
     */
    public boolean update(Long id, String url, String name, String version) {
        ContentValues values = buildValues(url, name, version);
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int rowsAffected = db.update("generator", values, "_ID=?", new String[]{id.toString()});
        this.dbHelper.releaseDatabase(db);
        return rowsAffected > 0;
    }

    public boolean delete(Long id) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int rowsAffected = db.delete("generator", "_ID=?", new String[]{id.toString()});
        this.dbHelper.releaseDatabase(db);
        return rowsAffected > 0;
    }
}
