/*
 * Keeps category rows, each a term with a label and a scheme, in the shared database obtained from
 * DatabaseHelper, and finds them by id or by term. Each write borrows the connection and releases
 * it with releaseDatabase before returning. Both queries leave the connection counted as open and
 * return a live cursor that the caller must pass to releaseCursor.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class CategoryDao {
    @SuppressWarnings("unused")
    private static final String TAG = CategoryDao.class.getSimpleName();

    public static String getCreateTableSql() {
        return "CREATE TABLE category (" +
                "_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "term TEXT," +
                "label TEXT," +
                "scheme TEXT" +
                ");";
    }

    private DatabaseHelper dbHelper;

    public CategoryDao(Context context) {
        this.dbHelper = DatabaseHelper.getInstance(context);
    }

    private ContentValues buildValues(String term, String label, String scheme) {
        ContentValues values = new ContentValues();

        values.put("term", term);
        values.put("label", label);
        values.put("scheme", scheme);

        return values;
    }

    /**
     * A null id returns every category row instead of one, so a caller that passes null gets the
     * whole table.
     */
    public Cursor queryById(Long id) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        if (id != null) {
            return db.query("category", null, "_ID=?", new String[]{id.toString()}, null, null, null);
        }
        return db.query("category", null, null, null, null, null, null);
    }

    /**
     * term is bound as a selection argument, so it must match exactly. Several rows may share a
     * term, because the schema has no unique constraint on it.
     */
    public Cursor queryByTerm(String term) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        return db.query("category", null, "term=?", new String[]{ term }, null, null, null);
    }

    public long insert(String term, String label, String scheme) {
        ContentValues values = buildValues(term, label, scheme);
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // buildValues always supplies all three columns, so the term null-column hack is never
        // used. The result is the new _ID, or -1 on failure.
        long rowId = db.insert("category", "term", values);
        this.dbHelper.releaseDatabase(db);
        return rowId;
    }

    /**
     * All three columns are overwritten, so passing null for one clears it. id must be non-null,
     * and false means no row had that _ID.
     */
    public boolean update(Long id, String term, String label, String scheme) {
        ContentValues values = buildValues(term, label, scheme);
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int rowsAffected = db.update("category", values, "_ID=?", new String[]{id.toString()});
        this.dbHelper.releaseDatabase(db);
        return rowsAffected > 0;
    }

    public boolean delete(Long id) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int rowsAffected = db.delete("category", "_ID=?", new String[]{id.toString()});
        this.dbHelper.releaseDatabase(db);
        return rowsAffected > 0;
    }
}
