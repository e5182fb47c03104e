/*
 * Shows cars from the app's content provider in a scrolling gallery, picked by a typed search, a
 * make prefix or a class type, and lets the user pick one. loadCars queries the provider and
 * passes the cursor to filterCars, which folds rows with the same name and model into one list
 * entry chosen by the current mileage type. The gallery and the mileage spinner share
 * onItemSelected: gallery moves refresh the labels and the five index icons, and spinner changes
 * refilter the same cursor. A tap either returns the car id to the caller or opens
 * CarViewController. A search is entered through onEditorAction, which can also be run at start-up
 * to replay a restored term.
 */
package com.allanex.maengelreport.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.allanex.maengelreport.R;
import com.allanex.maengelreport.helpers.CarSelectAdapter;
import com.allanex.maengelreport.helpers.HistoryHelper;
import com.allanex.maengelreport.helpers.ViewHelper;
import com.allanex.maengelreport.models.Car;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CarSelectViewController extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, View.OnFocusChangeListener, TextView.OnEditorActionListener
{
	private static final int DIALOG_MILEAGE = 0;
	/**
	 * filterCars reads these columns by position (0 to 7), so their order must match the indexes
	 * used there.
	 */
	private static final String[] columns = {"_id", "mileage_type", "long_name", "model", "image_name", "index_type", "modelYear", "class_type"};
	
	/**
	 * Each map is one gallery entry; gallery positions may run past the list size, so every lookup
	 * takes position % cars.size().
	 */
	private ArrayList<HashMap<String, String>>	cars;
	private Cursor								cursor;
	private EditText							searchText;
	
	private boolean		search		= false;
	private int			classType	= 1;
	private int			mileageType	= 4;
	private String		make		= null;
	private String		searchTerm	= null;
	
	private boolean		created		= true;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.car_select_view);

		// Defaults when the extras are absent: class type 1, mileage type 4, no search.
		this.classType = getIntent().getIntExtra("classType", 1);
		this.make = getIntent().getStringExtra("make");
		this.mileageType = getIntent().getIntExtra("mileageType", 4);
		this.search = getIntent().getBooleanExtra("search", false);
		this.searchTerm = getIntent().getStringExtra("searchTerm");

		// A saved term overrides the intent's term, so text typed before the activity was rebuilt
		// is searched again.
		if (savedInstanceState != null)
			this.searchTerm = savedInstanceState.getString("searchTerm");
		
		// The cars list must exist before the configure steps below, since each of them reads it.
		this.loadCars();
		
		this.configureEditText();
		this.configureTitle();
		this.configureGalleryView();
		this.configureContentView();
		
		// Keeps the soft keyboard up when the screen opens in search mode; onFocusChange hides it
		// again once the field loses focus.
		if (this.search && this.created)
		{
			// make sure keyboard is not hidden
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			this.created = false;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle data)
	{
		super.onSaveInstanceState(data);
		data.putString("searchTerm", this.searchTerm);
	}
	
	private void loadCars()
	{
		Uri uri = Uri.parse("content://com.allanex.maengelreport.provider/cars");

		if (search)
		{
			if (searchTerm != null)
			{
				// Two patterns let a term with spaces also match hyphenated names, e.g. "a b"
				// matches both "%a b%" and "%a-b%". No sort order is passed, and filterCars only
				// merges duplicates that come out next to each other.
				cursor = managedQuery(uri, columns, "long_name LIKE ? OR long_name LIKE ?", new String[] {
						"%" + this.searchTerm + "%",
						"%" + this.searchTerm.replaceAll(" ", "-") + "%" },
					null);
			}
			else
			{
				// With no term there is no cursor, and filterCars shows the empty state.
				this.cursor = null;
			}
		}
		else if (make != null)
		{
			// The make matches as a name prefix, e.g. "X" finds "X 100" but not "Y X".
			cursor = managedQuery(uri, columns, "long_name LIKE ?",
				new String[] { make + "%" }, null);
		}
		else
		{
			cursor = managedQuery(uri, columns, "class_type = " + classType, null, null);
		}

		this.filterCars();
	}
	
	private void filterCars()
	{

		this.cars = new ArrayList<HashMap<String, String>>();
		
		if (cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			
			String lastName = "";
			String lastModel = "";
			
			do
			{
				HashMap<String, String> car = new HashMap<String, String>();
				car.put("id", cursor.getString(0));
				car.put("mileageType", cursor.getString(1));
				car.put("longName", cursor.getString(2));
				car.put("model", cursor.getString(3));
				car.put("imageName", cursor.getString(4));
				car.put("indexType", cursor.getString(5));
				car.put("modelYear", cursor.getString(6));
				car.put("classType", cursor.getString(7));
				
				// A row is a duplicate when its name and model equal the previous row's, ignoring
				// case; the first row is compared against empty strings.
				boolean skip =	lastName.equalsIgnoreCase(cursor.getString(2))
									&&
								lastModel.equalsIgnoreCase(cursor.getString(3));
				
				if ( !skip)
					this.cars.add(car);
				
				// A duplicate replaces the last kept entry while its mileage_type is at most the
				// selected one. Example with selected type 4 and rows of types 3, 4, 5: 3 is
				// added, 4 replaces it, 5 is ignored, so type 4 is shown. If every row is above
				// the selection, the first row stays and later shows the disclaimer.
				if	(
						skip
							&&
						cursor.getInt(1) <= mileageType
					)
					this.cars.set(cars.size() - 1, car);
				
				// Updated for skipped rows too, so a whole run of equal rows is compared against
				// its neighbour.
				lastName = cursor.getString(2);
				lastModel = cursor.getString(3);
			}
			while (cursor.moveToNext());

			((TextView) this.findViewById(R.id.error_label)).setText("");
			this.findViewById(R.id.gallery_view).setVisibility(View.VISIBLE);
		}
		else
		{
			// Empty result: the gallery is hidden and the error text appears only when a non-empty
			// term found nothing.
			this.findViewById(R.id.gallery_view).setVisibility(View.INVISIBLE);
			((TextView) this.findViewById(R.id.name_view)).setText("");
			((TextView) this.findViewById(R.id.model_view)).setText("");

			if (searchTerm != null && searchTerm.length() != 0)
				((TextView) this.findViewById(R.id.error_label)).setText(R.string.car_select_view_error_label);
			else
				((TextView) this.findViewById(R.id.error_label)).setText("");

			// -1 sets all five index icons to their unlit drawables.
			this.setIndexResult(-1);
		}
	}
	
	private void configureTitle()
	{
		if (this.search)
		{
			((TextView) this.findViewById(R.id.title_view)).setText("");
			this.findViewById(R.id.search_text).setVisibility(View.VISIBLE);
		}
		else if (this.make != null)
		{
			((TextView) this.findViewById(R.id.title_view)).setText(make);
			this.findViewById(R.id.search_text).setVisibility(View.INVISIBLE);
		}
		else
		{
			// Title lookup: newcomer uses entry 10, oldtimer entry 11, any other class its value
			// minus one, e.g. class 1 reads entry 0.
			int position;
			switch (classType) {
			case Car.CLASS_TYPE_NEWCOMER:
				position = 10;
				break;
				
			case Car.CLASS_TYPE_OLDTIMER:
				position = 11;
				break;
				
			default:
				position = classType - 1;
			}
			((TextView) this.findViewById(R.id.title_view)).setText(getResources().getStringArray(R.array.car_select_view_class_types)[position]);
			this.findViewById(R.id.search_text).setVisibility(View.INVISIBLE);
		}
	}
	
	private void configureEditText()
	{
		this.searchText = (EditText) findViewById(R.id.search_text);
		
		this.searchText.setOnFocusChangeListener(this);
		this.searchText.setOnEditorActionListener(this);
		
		// A restored term is replayed as a fake Enter key: actionId 0 matches neither Done nor
		// Search, so onEditorAction accepts it through the key-code check and reloads the cars.
		if (this.searchTerm != null && this.searchTerm.length() > 0)
		{
			this.searchText.setText(this.searchTerm);
			this.onEditorAction(this.searchText, 0,
							new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)
								);
		}
	}
	
	private void configureGalleryView(int position)
	{
		CarSelectAdapter adapter = new CarSelectAdapter(this, this.cars, mileageType);
		
		Gallery gallery = (Gallery) findViewById(R.id.gallery_view);

		gallery.setSelection(position + 1, false);
		
		gallery.invalidate();
		
		gallery.setAdapter(adapter);
		gallery.setOnItemClickListener(this);
		gallery.setOnItemSelectedListener(this);
		gallery.setSelection(position, false);
		
		// Called directly so the labels and icons match the new position at once instead of
		// waiting for the gallery's own callback.
		this.onItemSelected(gallery, null, position, 0);
	}
	
	private void configureGalleryView()
	{
		// start far into the wrapped list so the gallery can scroll in both directions
		int position = 0;
		// The start is a multiple of the list size near the middle of the int range, so it points
		// at the first car. Example with 3 cars: MAX_VALUE / 6 = 357913941, times 3 = 1073741823,
		// and 1073741823 % 3 = 0. Lists of two or fewer start at 0.
		if (cars.size() > 2)
			position = cars.size() * (Integer.MAX_VALUE / (cars.size() * 2)); 
		
		configureGalleryView(position);
	}
	
	private void configureContentView()
	{
		ViewHelper.moveViewBelowOrBesideHeader(this, R.id.content_view, R.id.header_view, 5.0f);
		
		String[] mileageTypes = getResources().getStringArray(R.array.car_select_view_mileage_types);
		
		Spinner spinner = (Spinner) findViewById(R.id.spinner);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		// Oldtimers drop the first mileage label, which is why their spinner offset is 5 instead
		// of 4.
		adapter.addAll(	classType == Car.CLASS_TYPE_OLDTIMER 
								? Arrays.copyOfRange(mileageTypes, 1, mileageTypes.length)
								: mileageTypes	);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
		// For class 15 the first mileage label is dropped, so index 0 stands for mileageType 5.
		spinner.setSelection(this.mileageType - (classType == Car.CLASS_TYPE_OLDTIMER ? 5 : 4));
		
		// Newcomers have no index or mileage controls; onItemSelected also sets this per car.
		if (classType == Car.CLASS_TYPE_NEWCOMER)
		{
			this.findViewById(R.id.index_label).setVisibility(View.GONE);
			this.findViewById(R.id.mileage_view).setVisibility(View.GONE);
			this.findViewById(R.id.index_view).setVisibility(View.GONE);
			spinner.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		// Only DIALOG_MILEAGE builds a dialog; any other id returns null.
		switch (id)
		{
			case DIALOG_MILEAGE:
				dialog = this.createMileageDialog();
			break;
		}
		
		return dialog;
	}
	
	private Dialog createMileageDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.car_select_view_mileage_title);
		builder.setMessage(R.string.car_select_view_mileage_text);
		builder.setPositiveButton(R.string.car_select_view_view_button,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Gallery gallery = (Gallery) findViewById(R.id.gallery_view);
					int selected = gallery.getSelectedItemPosition();

					// Opens the selected car even though its data is for another mileage type; the
					// user accepted this in the dialog.
					showCarView(cars.get(selected % cars.size()));
				}
			});
		builder.setNegativeButton(R.string.car_select_view_cancel_button,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
		
		return builder.create();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (parent instanceof Gallery)
		{
			HashMap<String, String> car = cars.get(position % cars.size());
			// A car whose folded row has a different mileage type than the selection needs
			// confirmation first.
			if (Integer.parseInt(car.get("mileageType")) != this.mileageType)
				this.showDialog(DIALOG_MILEAGE);
			else
				this.showCarView(car);
		}
	}
	
	private void showCarView(HashMap<String, String> car)
	{
		// When the caller asked for a result, the car id is returned and this screen closes;
		// otherwise the detail screen opens on top.
		if (this.getIntent().getBooleanExtra("returnResult", false))
		{
			Intent data = new Intent();
			data.putExtra("id", car.get("id"));
			setResult(RESULT_OK, data);
			
			this.finish();
		}
		else
		{
			Intent intent = new Intent(this, CarViewController.class);
			intent.putExtra("id", car.get("id"));
			startActivity(intent);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// The gallery and the spinner both report here, told apart by the parent's type.
		if (parent instanceof Gallery)
		{
			View disclaimerView = this.findViewById(R.id.disclaimer_view);

			if (this.cars != null && this.cars.size() != 0)
			{
				HashMap<String, String> car = cars.get(position % cars.size());

				((TextView) this.findViewById(R.id.model_view)).setText(
								this.getString(R.string.car_select_view_model_year_label)
									+ " " +
									car.get("modelYear")
											);
				// A car from another mileage type shows the disclaimer and unlit icons instead of
				// its index.
				if (Integer.parseInt(car.get("mileageType")) != this.mileageType)
				{
					((TextView) this.findViewById(R.id.name_view)).setText(car.get("longName"));
					disclaimerView.setVisibility(View.VISIBLE);
					this.setIndexResult(-1);
				}
				else
				{
					((TextView) this.findViewById(R.id.name_view)).setText(car.get("longName"));
					disclaimerView.setVisibility(View.INVISIBLE);
					// The raw gallery position is passed; setIndexResult reduces it modulo the
					// list size.
					this.setIndexResult(position);
				}

				int visibility = Integer.parseInt(car.get("classType")) == Car.CLASS_TYPE_NEWCOMER ? View.GONE : View.VISIBLE;
				findViewById(R.id.index_label).setVisibility(visibility);
				findViewById(R.id.index_view).setVisibility(visibility);
				findViewById(R.id.spinner).setVisibility(visibility);
				findViewById(R.id.mileage_view).setVisibility(visibility);
			}
			else
			{
				((TextView) this.findViewById(R.id.model_view)).setText("");
				((TextView) this.findViewById(R.id.name_view)).setText("");
				disclaimerView.setVisibility(View.INVISIBLE);
				
				this.setIndexResult(-1);
			}
		}
		else
		{
			// spinner
			if (position + (classType == Car.CLASS_TYPE_OLDTIMER ? 5 : 4) != this.mileageType)
			{
				// The spinner index maps to mileageType as index + 4 (+ 5 for class 15). Storing it
				// in the intent lets onCreate read it again when the activity is rebuilt.
				this.mileageType = position + (classType == Car.CLASS_TYPE_OLDTIMER ? 5 : 4);
				getIntent().putExtra("mileageType", this.mileageType);
				
				Gallery gallery = (Gallery) findViewById(R.id.gallery_view);
				// The current gallery position is kept so the view stays on the same place after
				// the list is rebuilt from the existing cursor.
				int selected = gallery.getSelectedItemPosition();
				
				this.filterCars();
				this.configureGalleryView(selected);
			}
		}
	}

	private void setIndexResult(int position)
	{
		ViewGroup view = (ViewGroup) this.findViewById(R.id.index_view);
		
		for (int i = 0; i < 5; i++)
		{
			int id = 0;
			
			switch (i)
			{
				case 0:
					id = R.id.icon_view0;
				break;

				case 1:
					id = R.id.icon_view1;
				break;
				
				case 2:
					id = R.id.icon_view2;
				break;
			
				case 3:
					id = R.id.icon_view3;
				break;
			
				case 4:
					id = R.id.icon_view4;
				break;
			}
			
			ImageView imageView = (ImageView) view.findViewById(id);
			
			// With -1 the index type is empty, so no slot matches and all five icons are unlit.
			setIndexColor(imageView, i, position >= 0 ? cars.get(position % cars.size()).get("indexType") : "");
		}
	}
	
	/**
	 * Each of the five slots is lit ("up") only when the index type equals its code: slot 0 "--",
	 * 1 "-", 2 "+-", 3 "+", 4 "++". This lights at most one slot; slots 0 and 1 are red, 2 gray,
	 * and 3 and 4 green. Any other position keeps the gray unlit drawable.
	 */
	public void setIndexColor(ImageView imageView, int position, String indexType)
	{
		int id = R.drawable.background_gray_down;
		
		switch (position)
		{
			case 0:
				if ( indexType.equalsIgnoreCase("--") )
					id = R.drawable.background_red_up;
				else
					id = R.drawable.background_red_down;
			break;
			
			case 1:
				if ( indexType.equalsIgnoreCase("-") )
					id = R.drawable.background_red_up;
				else
					id = R.drawable.background_red_down;
			break;
			
			case 2:
				if ( indexType.equalsIgnoreCase("+-") )
					id = R.drawable.background_gray_up;
				else
					id = R.drawable.background_gray_down;
			break;
			
			case 3:
				if ( indexType.equalsIgnoreCase("+") )
					id = R.drawable.background_green_up;
				else
					id = R.drawable.background_green_down;
			break;
			
			case 4:
				if ( indexType.equalsIgnoreCase("++") )
					id = R.drawable.background_green_up;
				else
					id = R.drawable.background_green_down;
			break;
		};
		
		imageView.setBackgroundDrawable(this.getResources().getDrawable(id));
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// Only the search field in search mode hides the keyboard when it loses focus.
		if (v.getId() == this.searchText.getId() && this.search && !hasFocus)
		{
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		boolean consumed = false;
		
		// Clearing focus first runs onFocusChange, which hides the keyboard in search mode.
		this.searchText.clearFocus();
		
		if (actionId == EditorInfo.IME_ACTION_DONE
						||
			actionId == EditorInfo.IME_ACTION_SEARCH
						||
			(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) )
		{
			this.searchTerm = v.getText().toString();
			
			// Non-blank terms go into history with an "S:" prefix, except one equal (ignoring
			// case) to the term the screen was opened with, so a replayed start term is not stored
			// twice.
			if (this.searchTerm.trim().length() > 0 && !this.searchTerm.equalsIgnoreCase(this.getIntent().getStringExtra("searchTerm")))
				HistoryHelper.putValue(this, "S:" + this.searchTerm);
			
			this.loadCars();
			
			// With no results the gallery is left as filterCars set it (hidden, with error text)
			// and the keyboard stays open for another try.
			if (this.cars.size() > 0)
			{
				configureGalleryView();
				
				//Hide the Keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			
			// Done, Search and Enter are reported as handled even when nothing was found.
			consumed = true;
		}
		
		return consumed;
	}
}
