/*
 * Links items to categories through the items_categories join table, one row per pairing, in the
 * shared database from DatabaseHelper. insert and delete borrow the connection and release it
 * around one statement. The queries return live cursors and keep the connection counted as open
 * until the caller hands the cursor to releaseCursor. The same pair can be stored more than once,
 * so queryByItemAndCategory lets a caller check for an existing link before inserting.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ItemCategoryDao {
    @SuppressWarnings("unused")
    private static final String TAG = ItemCategoryDao.class.getSimpleName();

    public static String getCreateTableSql() {
        return "CREATE TABLE items_categories ("
                + "_ID LONG PRIMARY KEY,"
                + "item_id INTEGER NOT NULL,"
                + "category_id INTEGER NOT NULL,"
                + "FOREIGN KEY(item_id) REFERENCES item(_ID),"
                + "FOREIGN KEY(category_id) REFERENCES category(_ID)"
                + ");";
    }

    private DatabaseHelper dbHelper;

    public ItemCategoryDao(Context context) {
        this.dbHelper = DatabaseHelper.getInstance(context);
    }

    private ContentValues buildValues(Long itemId, Long categoryId) {
        ContentValues values = new ContentValues();
        values.put("item_id", itemId);
        values.put("category_id", categoryId);
        return values;
    }

    /**
     * Returns the new row id, or -1 when the insert fails, for example when a null id is rejected
     * by a NOT NULL column.
     */
    public long insert(Long itemId, Long categoryId) {
        ContentValues values = buildValues(itemId, categoryId);
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        long rowId = db.insert("items_categories", "item_id", values);
        this.dbHelper.releaseDatabase(db);
        return rowId;
    }

    /**
     * Deletes every row for the pair, repeats included. true means at least one row went.
     */
    public boolean delete(Long itemId, Long categoryId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int rowsAffected = db.delete("items_categories", "item_id=? AND category_id=?",
                new String[]{itemId.toString(), categoryId.toString()});
        this.dbHelper.releaseDatabase(db);
        return rowsAffected > 0;
    }

    public Cursor queryByItemAndCategory(Long itemId, Long categoryId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        return db.query("items_categories", null,
                "item_id=? AND category_id=?", new String[]{itemId.toString(),
                        categoryId.toString()}, null, null, null);
    }

    /**
     * Lists all category links of one item. itemId must be non-null.
     */
    public Cursor queryByItem(Long itemId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        return db.query("items_categories", null, "item_id=?", new String[]{itemId.toString()},
                null, null, null);
    }

}
