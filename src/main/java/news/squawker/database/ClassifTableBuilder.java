/*
 * Fills the classification table from a bundled JSON asset when it does not yet look populated.
 * ensureClassifTablePopulated treats the presence of a row with code 1 as the sign that the table
 * is populated. When that row is missing, the first line of classifications.json is parsed and its
 * "classifications" array replaces the table contents. The public array overload can also be
 * called directly to replace the table. Each step opens and closes its own ClassifDAO.
 */
package news.squawker.database;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import news.squawker.common.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassifTableBuilder {

    /**
     * Only code 1 is checked, so a table that holds code 1 but little else is left alone, while
     * any table lacking code 1 is wiped and rebuilt.
     */
    public void ensureClassifTablePopulated(Context context) {

        if (!checkClassifTablePopulated(context)) {
            populateClassifTable(context);
        }
    }

    private void populateClassifTable(Context context) {
        String jsonClassifications = getClassificationsJson(context);

        try {
            // If the text does not parse or lacks a "classifications" array, the stack trace is
            // printed and the table is left unchanged, because no DAO has been opened yet.
            JSONObject obj = new JSONObject(jsonClassifications);
            populateClassifTable(context, obj.getJSONArray("classifications"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the classif table with the classifications given.
     */
    public void populateClassifTable(Context context, JSONArray classifArray) {
            ClassifDAO classifDAO = new ClassifDAO(context);
            classifDAO.open();

            // Clearing first means the table ends up holding only the entries given here; entries
            // already in the table that are not in the array are lost.
            int rowsDeleted = classifDAO.deleteAllClassif();
            Helper.logDebug("SQUAWKER", "populateClassifTable() - rows deleted = " + rowsDeleted);

            for (int i = 0; i < classifArray.length(); i++) {
                try {
                    // If an element lacks an integer "code" or a string "title", that element
                    // alone is skipped, and the remaining elements are still inserted.
                    JSONObject jsonClassif = classifArray.getJSONObject(i);
                    classifDAO.insertClassif(new Classif(jsonClassif.getInt("code"), jsonClassif.getString("title")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Helper.logDebug("SQUAWKER", "populateClassifTable() - rows inserted = " + classifArray.length());

            classifDAO.close();
    }

    private boolean checkClassifTablePopulated(Context context) {

        ClassifDAO classifDAO = new ClassifDAO(context);
        classifDAO.open();

        // Finds a row only if code 1 is present; the DAO is closed before the result is examined.
        Classif classif = classifDAO.getClassifByCode(1);

        classifDAO.close();

        if (classif != null)
            return true;
        else
            return false;
    }

    private String getClassificationsJson(Context context) {

        String line = null;

        try {

            InputStream is = context.getResources().getAssets().open("classifications.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            // Only the first line is read, so the asset's JSON must sit on a single line. If the
            // asset cannot be opened or read, the message is printed and null is returned.
            line = reader.readLine();

            reader.close();

        } catch (FileNotFoundException e) {
            System.out.println("Unable to open classifications.json");

        } catch (IOException e) {
            System.out.println("Error reading classifications.json");
        }

        return line;
    }
}
