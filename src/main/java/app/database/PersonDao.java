/*
 * Reads and writes rows of the person table, which holds an email, a name and a url keyed by an
 * autoincrement _ID. Each write method builds its values with buildValues, opens the writable
 * database from DatabaseHelper, runs one statement and hands the database back through
 * releaseDatabase before returning. The two query methods return an open Cursor to the caller
 * instead. getCreateTableSql supplies the schema, and the column names used here must match it.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PersonDao {

    /**
     * Helper from DatabaseHelper.getInstance; it both opens the database and takes it back through
     * releaseDatabase.
     */
    private DatabaseHelper dbHelper;
    private static final String TAG = PersonDao.class.getSimpleName();

    public PersonDao(Context context) {
        this.dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Keys must match the columns in getCreateTableSql; a null argument is stored as SQL NULL
     * rather than skipped, so an update with a null clears that column.
     */
    private ContentValues buildValues(String email,String name,String url) {
        ContentValues values = new ContentValues();
        values.put("email", email);
        values.put("name", name);
        values.put("url", url);
        return values;
    }

    public long insertPerson(String email,String name,String url) {
        ContentValues values = buildValues(email, name, url);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // "email" is the null-column hack that lets SQLite insert even an empty row; the result is
        // the new _ID, or -1 if the insert failed.
        long ret = db.insert("person", "email", values);
        dbHelper.releaseDatabase(db);
        return ret;
    }

    public boolean updatePerson(Long id,String email,String name,String url) {
        ContentValues values = buildValues(email, name, url);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The id is bound as a string to the _ID placeholder; true means at least one row matched,
        // so an unknown id gives false.
        boolean ret = db.update("person", values,
                "_ID=?",
                new String[]{id.toString()}) > 0;
        dbHelper.releaseDatabase(db);
        return ret;
    }

    public boolean deletePerson(Long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean ret = db.delete("person",
                "_ID=?",
                new String[]{id.toString()}) > 0;
        dbHelper.releaseDatabase(db);
        return ret;
    }

    public Cursor queryPerson(Long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null id selects every row, otherwise only the row with that _ID; the caller must close
        // the returned Cursor.
        return id != null ? db.query("person", null,
                "_ID=?",
                new String[]{id.toString()}, null, null, null) :
                db.query("person", null,
                        null, null,
                        null, null, null);
    }

    public Cursor queryByEmail(String email) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Matching is plain SQL equality on a TEXT column, so an email differing only in letter
        // case gives an empty Cursor.
        return db.query("person", null,
                "email=?",
                new String[]{email}, null, null, null);
    }

    /**
     * AUTOINCREMENT means an _ID once returned by insertPerson is never given to a later row, even
     * after a delete.
     */
    public static String getCreateTableSql() {
        return
                "CREATE TABLE person" +
                        " (" +
                        "_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "email TEXT," +
                        "name TEXT," +
                        "url TEXT);";
    }

}
