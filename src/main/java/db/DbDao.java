/*
 * Reads and writes the recycle bin and settings tables through the helper that DbHelper's
 * constructor registers. A DbHelper must therefore be built before any DbDao, or the static lookup
 * yields null and the first query fails. Every method opens the database, runs one query or
 * change, and closes it before returning; the database field only holds the handle for that call.
 * Bin listings leave out the content column, so only getFileBinById returns a record with its
 * stored bytes.
 */
package db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import bean.RecordRecycleBin;

import java.util.ArrayList;

public class DbDao {

    private static DbHelper dbHelper = null;
    private SQLiteDatabase database = null;

    public DbDao() {
        dbHelper = DbHelper.getDbHelperInstance();
    }

    /**
     * Newest deletions come first; an empty table gives an empty list, never null.
     */
    public ArrayList<RecordRecycleBin> getAllBinFiles() {
        ArrayList<RecordRecycleBin> listRecords = new ArrayList<RecordRecycleBin>();
        this.database = this.dbHelper.getWritableDatabase();
        Cursor cursor = this.database.rawQuery("select _id,path,type,contentlength,datedeleted from recyclebin order by datedeleted desc", null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            if (cursor.moveToFirst()) {
                do {
                    // Records built here keep a null content, since the query does not select the
                    // blob.
                    RecordRecycleBin record = new RecordRecycleBin();
                    record.setId(cursor.getInt(0));
                    record.setPath(cursor.getString(1));
                    record.setType(cursor.getString(2));
                    record.setContentlength(cursor.getLong(3));
                    record.setDatedeleted(cursor.getLong(4));
                    listRecords.add(record);
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        this.database.close();
        return listRecords;
    }

    /**
     * Returns null when no row has the given id; the id is passed as a bound argument.
     */
    public RecordRecycleBin getFileBinById(long id) {
        RecordRecycleBin record = null;
        this.database = this.dbHelper.getWritableDatabase();
        Cursor cursor = this.database.rawQuery("select _id,path,type,contentlength,content,datedeleted from recyclebin where _id = ?", new String[]{String.valueOf(id)});
        if ((cursor != null) && (cursor.getCount() > 0)) {
            if (cursor.moveToFirst()) {
                record = new RecordRecycleBin();
                record.setId(cursor.getInt(0));
                record.setPath(cursor.getString(1));
                record.setType(cursor.getString(2));
                record.setContentlength(cursor.getLong(3));
                // Comes back null for rows stored without content, such as directories or files
                // above the size limit.
                record.setContent(cursor.getBlob(4));
                record.setDatedeleted(cursor.getLong(5));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        this.database.close();
        return record;
    }

    /**
     * Counts all rows, folders and files alike.
     */
    public long countFileBin() {
        this.database = this.dbHelper.getWritableDatabase();
        SQLiteStatement stmt = this.database.compileStatement("select count(*) from recyclebin");
        long result = stmt.simpleQueryForLong();
        stmt.close();
        this.database.close();
        return result;
    }

    public long totBytesFilesBin() {
        this.database = this.dbHelper.getWritableDatabase();
        // Sums the recorded lengths, including those of rows saved without content, so the total
        // can exceed the bytes actually stored.
        SQLiteStatement stmt = this.database.compileStatement("select sum(contentlength) from recyclebin");
        long result = stmt.simpleQueryForLong();
        stmt.close();
        this.database.close();
        return result;
    }

    public void deleteAllBinFiles() {
        this.database = this.dbHelper.getWritableDatabase();
        // A null where clause removes every row.
        this.database.delete("recyclebin", null, null);
        this.database.close();
    }

    public void deleteFileBinById(long id) {
        this.database = this.dbHelper.getWritableDatabase();
        this.database.delete("recyclebin", "_id=?", new String[]{String.valueOf(id)});
        this.database.close();
    }

    public void insertFileBin(RecordRecycleBin record) {
        this.database = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("path", record.getPath());
        values.put("type", record.getType());
        values.put("contentlength", record.getContentlength());
        values.put("content", record.getContent());
        // The stored time is the insert time, not the record's own datedeleted; the row id comes
        // from autoincrement, so the record's id is not used.
        values.put("datedeleted", System.currentTimeMillis());
        this.database.insert("recyclebin", null, values);
        this.database.close();
    }

    public String getSettingValue(String key) {
        // Returned unchanged when no row has the key.
        String valore = "";
        this.database = this.dbHelper.getWritableDatabase();
        Cursor cursor = this.database.rawQuery("select valore from settings where chiave = ?", new String[]{key});
        if ((cursor != null) && (cursor.getCount() > 0)) {
            if (cursor.moveToFirst()) {
                valore = cursor.getString(0);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        this.database.close();
        return valore;
    }

    public void updateSettingValue(String key, String value) {
        this.database = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("valore", value);
        // Changes only rows already present; a key with no row is not added.
        this.database.update("settings", values, "chiave=?", new String[]{String.valueOf(key)});
        this.database.close();
    }

}
