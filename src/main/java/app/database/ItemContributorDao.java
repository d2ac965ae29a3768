/*
 * Links items to person rows through the items_contributors join table, one row per pairing, in
 * the shared database from DatabaseHelper. insert and delete each borrow the connection and
 * release it around one statement. Both queries return live cursors that keep the connection
 * counted as open until the caller passes them to releaseCursor. Nothing stops the same pairing
 * from being stored twice, so queryByItemAndPerson serves as an existence check.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ItemContributorDao {
    @SuppressWarnings("unused")
    private static final String TAG = ItemContributorDao.class.getSimpleName();

    public static String getCreateTableSql() {
        return "CREATE TABLE items_contributors ("
                + "_ID LONG PRIMARY KEY,"
                + "item_id INTEGER NOT NULL,"
                + "person_id INTEGER NOT NULL,"
                + "FOREIGN KEY(item_id) REFERENCES item(_ID),"
                + "FOREIGN KEY(person_id) REFERENCES person(_ID)"
                + ");";
    }

    private DatabaseHelper dbHelper;

    public ItemContributorDao(Context context) {
        this.dbHelper = DatabaseHelper.getInstance(context);
    }

    private ContentValues buildValues(Long itemId, Long personId) {
        ContentValues values = new ContentValues();
        values.put("item_id", itemId);
        values.put("person_id", personId);
        return values;
    }

    /**
     * Returns the new row id, or -1 when the insert fails, for example when a null id hits a NOT
     * NULL column.
     */
    public long insert(Long itemId, Long personId) {
        ContentValues values = buildValues(itemId, personId);
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        long rowId = db.insert("items_contributors", "item_id", values);
        this.dbHelper.releaseDatabase(db);
        return rowId;
    }

    /**
     * Removes every row for the pair, including repeats. true means at least one was removed.
     */
    public boolean delete(Long itemId, Long personId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int rowsAffected = db.delete("items_contributors", "item_id=? AND person_id=?",
                new String[]{itemId.toString(), personId.toString()});
        this.dbHelper.releaseDatabase(db);
        return rowsAffected > 0;
    }

    public Cursor queryByItemAndPerson(Long itemId, Long personId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        return db.query("items_contributors", null, "item_id=? AND person_id=?",
                new String[]{itemId.toString(), personId.toString()}, null, null, null);
    }

    /**
     * Lists all contributor links of one item. itemId must be non-null.
     */
    public Cursor queryByItem(Long itemId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        return db.query("items_contributors", null, "item_id=?",
                new String[]{itemId.toString()}, null, null, null);
    }
}
