/*
 * Reads and writes the classification table, where each row holds an id, a code and a title,
 * through a SQLiteDatabase obtained from DatabaseHelper. Callers must call open() before any other
 * method, because the database field stays null until then, and should call close() when finished.
 * Every read funnels into getClassifs, which runs the query and turns each cursor row into a
 * Classif with cursorToClassif. The lookup-by-code and code-range methods only build selection
 * strings and then reshape that list.
 */
package news.squawker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ClassifDAO {
    private SQLiteDatabase database = null;
    private DatabaseHelper dbHelper = null;
    /**
     * The order of these columns is relied on by cursorToClassif, which reads positions 0, 1 and
     * 2, so any reordering here must be mirrored there.
     */
    private String[] allColumns = {DatabaseHelper.CLASSIF_ID, DatabaseHelper.CLASSIF_CODE, DatabaseHelper.CLASSIF_TITLE};

    public ClassifDAO(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Must run before any query, insert or delete; until it does, the database field is null and
     * those calls throw NullPointerException.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * The database field is not cleared, so open() must be called again before further use.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * The id column is not written, so SQLite assigns it; the returned value is that new row id,
     * or -1 if the insert failed.
     */
    public long insertClassif(Classif classif) {
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.CLASSIF_CODE, classif.getCode());
        values.put(DatabaseHelper.CLASSIF_TITLE, classif.getTitle());
        return database.insert(DatabaseHelper.TABLE_CLASSIF, null, values);
    }

    public int deleteClassifById(long id) {
        // Returns the number of rows removed, which is 0 when no row has that id.
        return database.delete(DatabaseHelper.TABLE_CLASSIF, DatabaseHelper.CLASSIF_ID + " = " + id, null);
    }

    public int deleteAllClassif() {
        // A null where clause makes SQLite delete every row; the return value is how many rows
        // were removed.
        return database.delete(DatabaseHelper.TABLE_CLASSIF, null, null);
    }

    /**
     * Returns null when no row has the code. If several rows share it, which one comes back is not
     * fixed, because no order is given.
     */
    public Classif getClassifByCode(int code) {
        return getOneClassif(DatabaseHelper.CLASSIF_CODE + "=" + code, null, null, null, null);
    }

    public Classif getOneClassif(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {

        List<Classif> classifs = getClassifs(selection, selectionArgs, groupBy, having, orderBy);

        // getClassifs never returns null, so in practice only the empty case leads to null here.
        if (classifs != null && !classifs.isEmpty())
            return classifs.get(0);
        else
            return null;
    }

    /**
     * Uses a half-open range sorted by code: startCode is included and endCode is excluded. For
     * example, 100 and 200 match codes 100 to 199, and startCode >= endCode yields an empty list.
     */
    public List<Classif> getClassifsInRange(int startCode, int endCode) {

        return getClassifs(DatabaseHelper.CLASSIF_CODE + " >= " + startCode + " and " + DatabaseHelper.CLASSIF_CODE + " < " + endCode,
                null, null, null, DatabaseHelper.CLASSIF_CODE);
    }

    /**
     * Uses the same half-open range and code order as getClassifsInRange, but keeps only each
     * title, in the same position.
     */
    public List<String> getClassifTitlesInRange(int startCode, int endCode) {

        List<Classif> classifs = getClassifs(DatabaseHelper.CLASSIF_CODE + " >= " + startCode + " and " + DatabaseHelper.CLASSIF_CODE + " < " + endCode ,
                null, null, null, DatabaseHelper.CLASSIF_CODE);

        List<String> list = new ArrayList<String>();

        for (Classif classif : classifs) {
            list.add(classif.getTitle());
        }

        return list;
    }

    /**
     * Returns codes in ascending order for the same half-open range, so index i here lines up with
     * index i from getClassifTitlesInRange for identical bounds.
     */
    public List<Integer> getClassifCodesInRange(int startCode, int endCode) {

        List<Classif> classifs = getClassifs(DatabaseHelper.CLASSIF_CODE + " >= " + startCode + " and " + DatabaseHelper.CLASSIF_CODE + " < " + endCode ,
                null, null, null, DatabaseHelper.CLASSIF_CODE);

        List<Integer> list = new ArrayList<Integer>();

        for (Classif classif : classifs) {
            list.add(classif.getCode());
        }

        return list;
    }

    public List<Classif> getClassifs(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        List<Classif> classifs = new ArrayList<>();

        Cursor cursor = database.query(DatabaseHelper.TABLE_CLASSIF,
                allColumns, selection, selectionArgs, groupBy, having, orderBy);

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned. The cursor is closed only after every row has
        // been copied out.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Classif classif = cursorToClassif(cursor);
            classifs.add(classif);
            cursor.moveToNext();
        }
        cursor.close();
        return classifs;
    }

    /**
     * Reads by position, so this relies on the query using allColumns in id, code, title order.
     */
    private Classif cursorToClassif(Cursor cursor) {
        Classif classif = new Classif();
        classif.setId(cursor.getLong(0));
        classif.setCode(cursor.getInt(1));
        classif.setTitle(cursor.getString(2));
        return classif;
    }
}
