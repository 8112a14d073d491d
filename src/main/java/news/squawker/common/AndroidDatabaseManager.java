/*
 * Lets the user browse the app's SQLite database. A spinner lists each table named in
 * sqlite_master, and choosing one shows all of its rows; a button runs whatever query has been
 * typed. Both paths go through showQuery. It asks DatabaseHelper.getData for a list whose first
 * cursor holds the result rows and whose second holds a message, then draws a header line and one
 * text line per row.
 */
package news.squawker.common;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import news.squawker.R;
import news.squawker.database.DatabaseHelper;

/**
 * The database screen: lists the tables and shows a chosen table's rows, or a typed query's.
 */
public class AndroidDatabaseManager extends Activity {

	private DatabaseHelper databaseHelper;
	private TextView messageText;
	private LinearLayout rowsLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.database_manager);
		Helper.setScreenLayout(this);
		Helper.setHeaderImage((LinearLayout) findViewById(R.id.header), this);
		Helper.setFooterImage((LinearLayout) findViewById(R.id.footer), "database", this);

		databaseHelper = new DatabaseHelper(this);
		messageText = (TextView) findViewById(R.id.db_message);
		rowsLayout = (LinearLayout) findViewById(R.id.db_rows);
		final EditText queryText = (EditText) findViewById(R.id.query);

		final List<String> tableNames = new ArrayList<>();
		// The do-while reads a row before moving, so a non-null cursor from getData must already
		// sit on its first row; a null cursor leaves the spinner empty.
		Cursor tables = databaseHelper.getData("SELECT name FROM sqlite_master WHERE type = 'table'").get(0);
		if (tables != null) {
			do {
				tableNames.add(tables.getString(0));
			} while (tables.moveToNext());
			tables.close();
		}
		Spinner tableList = (Spinner) findViewById(R.id.table_list);
		CustomDropDownArrayAdapter adapter = new CustomDropDownArrayAdapter(this, android.R.layout.simple_spinner_item, tableNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tableList.setAdapter(adapter);
		tableList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Android fires this once when the adapter is set, so the first table is shown as
				// soon as the screen opens.
				showQuery("SELECT * FROM " + tableNames.get(pos));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		Helper.configureButton(this, R.id.btn_run_query, null, -1, new String[] {"250"})
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						showQuery(queryText.getText().toString());
					}
				});
	}

	/**
	 * Shows the query's message and, when it returned rows, its column names and rows.
	 */
	private void showQuery(String query) {
		// Cleared first so that a new query replaces the previous rows instead of adding to them.
		rowsLayout.removeAllViews();
		ArrayList<Cursor> result = databaseHelper.getData(query);
		Cursor message = result.get(1);
		message.moveToLast();
		messageText.setText(message.getString(0));

		Cursor rows = result.get(0);
		if (rows != null) {
			// The header line joins the column names, e.g. "_id | name".
			addRow(TextUtils.join(" | ", rows.getColumnNames()));
			do {
				String[] values = new String[rows.getColumnCount()];
				for (int i = 0; i < values.length; i++) {
					values[i] = rows.getString(i);
				}
				addRow(TextUtils.join(" | ", values));
			} while (rows.moveToNext());
			// The row count is appended to the message, so a message M becomes "M: 3 rows".
			messageText.append(": " + rows.getCount() + " rows");
			rows.close();
		}
	}

	private void addRow(String text) {
		TextView row = new TextView(this);
		row.setText(text);
		rowsLayout.addView(row);
	}
}
