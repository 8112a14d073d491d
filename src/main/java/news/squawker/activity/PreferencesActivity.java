/*
 * Lets the user pick up to three occupations from a classification hierarchy shown as a chain of
 * spinners, then uploads the chosen codes together with location and device fields. After a
 * successful upload it stores the choices in shared preferences, and onCreate restores them from
 * there. onCreate builds parallel per-slot lists of labels, codes and checkboxes, plus one spinner
 * per hierarchy level. The inner listener fills each next spinner from a code range derived from
 * the parent selection. Static flags let other screens read whether this screen is shown and
 * whether the last upload succeeded.
 */
package news.squawker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import news.squawker.R;
import news.squawker.common.Constants;
import news.squawker.common.Helper;
import news.squawker.common.Toaster;
import news.squawker.database.ClassifDAO;
import news.squawker.database.ClassifTableBuilder;

import org.apache.http.Header;

public class PreferencesActivity extends Activity {
	
	private SharedPreferences sharedPref;
	
	/**
	 * Set true in onCreate and onStart and false in onStop, so it tracks whether the screen is
	 * started.
	 */
	public static boolean active = false;
	/**
	 * Set true only in onSuccess and false only in onFailure; nothing else in this class resets
	 * it.
	 */
	public static boolean preferencesSuccess = false;
	
	/**
	 * Indexed by slot 0..2, in step with occupationCodes and checkBoxes; a slot's label, code and
	 * checkbox share one index.
	 */
	private ArrayList<TextView> occupations;
	private ArrayList<String> occupationCodes;
	private ArrayList<CheckBox> checkBoxes;
	private ArrayList<Spinner> classifSpinners;
	
	/**
	 * One prompt per spinner level; each is inserted as the first entry of that level's title
	 * list.
	 */
	private ArrayList<String> prompts;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		active = true;
		setContentView(R.layout.preferences);
		Helper.setScreenLayout(this);
		Helper.setHeaderImage((LinearLayout) findViewById(R.id.header), this);
		Helper.setFooterImage((LinearLayout)findViewById(R.id.footer), "Job Classification", this);
		
		sharedPref = getSharedPreferences(
		      getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
		
		FancyButton btnSave = (FancyButton) findViewById(R.id.btnSave);
		
		prompts = new ArrayList<>();
		prompts.add("Select Major Group");
		prompts.add("Select Sub-Major Group");
		prompts.add("Select Minor Group");
		prompts.add("Select Unit Group");
		prompts.add("Select Occupation");
		
		occupations = new ArrayList<>();
		occupations.add((TextView) findViewById(R.id.occup0));
		occupations.add((TextView) findViewById(R.id.occup1));
		occupations.add((TextView) findViewById(R.id.occup2));
		
		occupationCodes = new ArrayList<>();
		// An empty code marks a slot as free; the save logic clears a checked slot whose code is
		// still empty.
		occupationCodes.add("");
		occupationCodes.add("");
		occupationCodes.add("");
		
		checkBoxes = new ArrayList<>();
		checkBoxes.add((CheckBox) findViewById(R.id.check_occup0));
		checkBoxes.add((CheckBox) findViewById(R.id.check_occup1));
		checkBoxes.add((CheckBox) findViewById(R.id.check_occup2));
		
		classifSpinners = new ArrayList<>();
		classifSpinners.add((Spinner) findViewById(R.id.classif0));
		classifSpinners.add((Spinner) findViewById(R.id.classif1));
		classifSpinners.add((Spinner) findViewById(R.id.classif2));
		classifSpinners.add((Spinner) findViewById(R.id.classif3));
		classifSpinners.add((Spinner) findViewById(R.id.classif4));
		
		// Must run before the first spinner is filled, because addItemsToSpinner reads
		// classification rows from the DAO.
		new ClassifTableBuilder().ensureClassifTablePopulated(this);
		CustomOnItemSelectedListener listener = new CustomOnItemSelectedListener();
		
		// The tag holds the spinner's level, which onItemSelected reads back to know which spinner
		// fired.
		classifSpinners.get(0).setTag(0);
		// The listener's selection starts as "0", so getRange yields 1..10 and the first spinner
		// gets the top-level entries.
		listener.addItemsToSpinner(0, 1);
		classifSpinners.get(0).setOnItemSelectedListener(listener);
		
		classifSpinners.get(1).setTag(1);
		classifSpinners.get(1).setOnItemSelectedListener(listener);
		classifSpinners.get(2).setTag(2);
		classifSpinners.get(2).setOnItemSelectedListener(listener);
		// Deeper spinners stay hidden until a parent choice fills them; addItemsToSpinner makes a
		// spinner visible.
		classifSpinners.get(2).setVisibility(View.INVISIBLE);
		classifSpinners.get(3).setTag(3);
		classifSpinners.get(3).setOnItemSelectedListener(listener);
		classifSpinners.get(3).setVisibility(View.INVISIBLE);
		classifSpinners.get(4).setTag(4);
		classifSpinners.get(4).setOnItemSelectedListener(listener);
		classifSpinners.get(4).setVisibility(View.INVISIBLE);
		
		
		if (sharedPref != null)
		{
			for (int i = 0; i < occupations.size(); i++)
			{
				// Keys are a resource string plus the slot index, so each slot has its own name
				// and code entries.
				String occup = sharedPref.getString(getString(R.string.occup) + i, "");
				String occupCode = sharedPref.getString(getString(R.string.occup_code) + i, "");
				// Restored slots are checked, which keeps later spinner picks from overwriting
				// them.
				if (!occup.isEmpty())
				{
					checkBoxes.get(i).setChecked(true);
					occupations.get(i).setText(occup);
					occupationCodes.set(i, occupCode);
				}
			}
		}
		
		btnSave.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Helper.hideKeyboard(PreferencesActivity.this);
				
				RequestParams uploadParams = new RequestParams();
				uploadParams.put("UPLOAD_TYPE", "PREFERENCES");
				uploadParams.put("lat", Double.toString(MainActivity.lat));
				uploadParams.put("log", Double.toString(MainActivity.log));
				uploadParams.put("acc", Double.toString(MainActivity.acc));
				uploadParams.put("prov", MainActivity.prov);
				uploadParams.put("mac", MainActivity.deviceId);
				
				// Every slot sends a field, and unchecked slots send an empty code so the server
				// sees three values.
				for (int i = 0; i < checkBoxes.size(); i++)
				{
					if (checkBoxes.get(i).isChecked() == true)
					{
						uploadParams.put("occup_code_" + i, occupationCodes.get(i));
					}
					else
					{
						uploadParams.put("occup_code_" + i, "");
					}
				}
				
				AsyncHttpClient client = new AsyncHttpClient();
				
				// The handler's callbacks run later, so local preferences change only after a
				// response; onRetry shows a warning on each retry.
				client.post(Constants.WEB_UPLOAD_ADDRESS, uploadParams, new AsyncHttpResponseHandler()
				{
					
					@Override
					public void onStart()
					{
						
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response)
					{
						// Checked slots with a code are saved; all others are written as empty
						// strings, so old entries are cleared rather than kept.
						SharedPreferences.Editor editor = sharedPref.edit();
						for (int i = 0; i < occupations.size(); i++)
						{
							CheckBox     cb = checkBoxes.get(i);
							String   occup = occupations.get(i).getText().toString();
							String occupCode = occupationCodes.get(i);
							
							if ((cb.isChecked()) && (!occupCode.isEmpty()))
							{
								editor.putString(getString(R.string.occup) + i, occup);
								editor.putString(getString(R.string.occup_code) + i, occupCode);
							}
							else
							{
								editor.putString(getString(R.string.occup) + i, "");
								editor.putString(getString(R.string.occup_code) + i, "");
							}
						}
						// commit writes synchronously before the success flag and toast.
						editor.commit();
						
						preferencesSuccess = true;
						Toaster.displayMessage(PreferencesActivity.this, "SUCCESS: Preferences uploaded!", Toast.LENGTH_SHORT);
					}
					
					@Override
					public void onRetry(int retryNo)
					{
						Toaster.displayMessage(PreferencesActivity.this, "WARNING: Preferences not uploaded. Retrying.", Toast.LENGTH_SHORT);
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
					{
						preferencesSuccess = false;
						Toaster.displayMessage(PreferencesActivity.this, "ERROR: Preferences not uploaded.", Toast.LENGTH_SHORT);
					}
				});
			}
		});
	}
	
	
	@Override
	public void onBackPressed()
	{
		finish();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Set again here because onStop clears it when the screen returns from the background.
		active = true;
		Helper.finishIfNotificationReceived(this);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		active = false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	
	
	
	private class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener
	{
		/**
		 * Code of the current parent selection as a string; getRange parses it, so it must always
		 * hold digits.
		 */
		public String selection = "0";
		private List<Integer> classifCodes = null;
		/**
		 * Chosen code per level, created on first use with six empty entries; each level's entry
		 * becomes the parent code for the next level.
		 */
		private List<String> selections = null;
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			if (selections == null)
			{
				selections = new ArrayList<>();
				while (selections.size() < 6)
					selections.add("");
			}
			
			Integer level = ((Integer) parent.getTag());
			
			// Position 0 is the prompt row, whose code is 0 and whose ArrayAdapter id is 0, so
			// choosing it hides every deeper spinner.
			if (id == 0L)
			{
				for (int x = level + 1; x < 5; x++)
					classifSpinners.get(x).setVisibility(View.INVISIBLE);
			}
			else
			{
				Helper.logDebug("SQUAWKER", "CustomOnItemSelectedListener, onItemSelected() start: id = " + id + ", level = " + level + ", selection = " + selection);
				
				// This call first resets selection to the parent's code, so the range and the code
				// list match what this spinner was filled with.
				List<Integer> classifCodes = getClassificationCodesForCurrentLevel(level);
				
				// Index by id works because the code list has a 0 at position 0, matching the
				// prompt at title position 0.
				selection = (classifCodes.get((int) id)) + "";
				
				selections.set(level, selection);
				
				Helper.logDebug("SQUAWKER", "CustomOnItemSelectedListener, onItemSelected() end: id = " + id + ", level = " + level + ", selection = " + selection);
				
				// A level-2 pick fills the first unchecked slot with its title and code. If all
				// three slots are checked, the pick is ignored.
				if (level == 2)
				{
					for (int i = 0; i < 3; i++)
					{
						if (!checkBoxes.get(i).isChecked())
						{
							occupations.get(i).setText(parent.getSelectedItem().toString());
							occupationCodes.set(i, selection);
							break;
						}
					}
				}
				else
				{
					// Fills the next level from the selection just set; the id argument is only
					// logged there.
					addItemsToSpinner(level + 1, (int) id);
				}
			}
		}
		
		
		
		
		/**
		 * Relies on selection already holding the parent code for the target level, as set in
		 * onItemSelected or as the initial "0".
		 */
		public void addItemsToSpinner(int level, int id)
		{
			Helper.logDebug("SQUAWKER", "CustomOnItemSelectedListener, addItemsToSpinner() start: id = " + id + ",  level = " + level + ", selection = " + selection);
			
			List<String> classifTitles = getClassificationTitlesForCurrentLevel(level);
			
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(PreferencesActivity.this, android.R.layout.simple_spinner_item, classifTitles);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner spinner = classifSpinners.get(level);
			spinner.setAdapter(dataAdapter);
			
			spinner.setVisibility(View.VISIBLE);
			
			Helper.logDebug("SQUAWKER", "CustomOnItemSelectedListener, addItemsToSpinner() end: id = " + id + ",  level = " + level + ", selection = " + selection);
		}
		
		
		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			
		}
		
		
		private List<String> getClassificationTitlesForCurrentLevel(int level)
		{
			Range r = getRange();
			Helper.logDebug ("SQUAWKER", "CustomOnItemSelectedListener, getClassificationTitlesForCurrentLevel(): startRange = " + r.startRange + ",  endRange = " + r.endRange);
			
			ClassifDAO classifDAO = new ClassifDAO(PreferencesActivity.this);
			classifDAO.open();
			List<String> classifTitles = classifDAO.getClassifTitlesInRange(r.startRange, r.endRange);
			// Prepending the prompt keeps title positions aligned with the code list, which gets a
			// 0 prepended.
			classifTitles.add(0, prompts.get(level));
			classifDAO.close();
			return classifTitles;
		}
		
		private List<Integer> getClassificationCodesForCurrentLevel(int level)
		{
			// Level 0's parent is the root "0"; other levels use the code chosen one level up.
			if (level == 0)
				selection = "0";
			else
				selection = selections.get(level - 1);
			
			Range r = getRange();
			Helper.logDebug ("SQUAWKER", "CustomOnItemSelectedListener, getClassificationCodesForCurrentLevel(): startRange = " + r.startRange + ",  endRange = " + r.endRange);
			
			ClassifDAO classifDAO = new ClassifDAO(PreferencesActivity.this);
			classifDAO.open();
			classifCodes = classifDAO.getClassifCodesInRange(r.startRange, r.endRange);
			classifCodes.add(0, 0);
			classifDAO.close();
			return classifCodes;
		}
		
		// Code range of the child classifications below the current selection
		public Range getRange()
		{
			// Worked examples: "0" gives 1..10. "3" is one digit, not "0", so it gives 311..400.
			// "31" keeps the default, 311..320. "311" is three digits, so it gives 311111..312000.
			int selectedInt = Integer.parseInt(selection);
			int startRange  = selectedInt * 10 + 1;
			int endRange    = ((selectedInt + 1) * 10);
			
			if (selection.length() == 1 && !selection.equals("0"))
			{
				startRange = selectedInt * 100 + 11;
				endRange   = ((selectedInt + 1) * 100);
			}
			if (selection.length() == 3){
				startRange = selectedInt * 1000 + 111;
				endRange   = ((selectedInt + 1) * 1000);
			}
			
			return new Range(startRange, endRange);
		}
		
		/**
		 * Immutable pair of bounds passed unchanged to the DAO range queries.
		 */
		private class Range
		{
			public final Integer startRange;
			public final Integer endRange;
			
			public Range(Integer startRange, Integer endRange)
			{
				this.startRange = startRange;
				this.endRange = endRange;
			}
		}
	}
}
