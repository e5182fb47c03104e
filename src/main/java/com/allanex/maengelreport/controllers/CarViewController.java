/*
 * Shows one car's test report from the content provider and lets the user compare it with a second
 * car. loadView drives the setup. loadCar queries the row into cursor and moves to its first row,
 * loadReferenceCar may query the car named by the static referenceCarId, and the configure methods
 * then read columns by index from those cursors. Every column read depends on the order of the
 * columns array, so an index such as 26 for _id must change with it. The dialogs, the recommend
 * mail and the symbol toggle all read that same first row, which onResume restores through
 * checkCursors.
 */
package com.allanex.maengelreport.controllers;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.allanex.maengelreport.R;
import com.allanex.maengelreport.helpers.CarResultAdapter;
import com.allanex.maengelreport.helpers.ImageRunner;
import com.allanex.maengelreport.helpers.NewcomerResultAdapter;
import com.allanex.maengelreport.helpers.ViewHelper;
import com.allanex.maengelreport.models.Car;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class CarViewController extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Ids passed to showDialog and handled in onCreateDialog; most help ids take their title from
	 * a fixed row of the result adapter.
	 */
	private static final int DIALOG_DESCRIPTION = 0;
	private static final int DIALOG_INDEX = 1;
	private static final int DIALOG_RESULTS_NO = 2;
	private static final int DIALOG_RESULTS_MEDIUM = 3;
	private static final int DIALOG_RESULTS_LARGE = 4;
	private static final int DIALOG_GROUPS_CHASSIS = 5;
	private static final int DIALOG_GROUPS_ENGINE = 6;
	private static final int DIALOG_GROUPS_BODY = 7;
	private static final int DIALOG_RESULTS_BRAKE = 8;
	private static final int DIALOG_RESULTS_ELECTRICS = 9;
	
	/**
	 * Request code for the car picker started in onClickCompare, matched again in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_COMPARE = 0;
	
	/**
	 * Bundle key under which isShowingSymbols survives recreation of the activity.
	 */
	public static final String KEY_SHOW_SYMBOLS = "kShowSymbols";
  
	/** Reference car when comparing two cars. */
	public static String referenceCarId = null;
	/**
	 * Row of the car named by referenceCarId, kept on its first row; null when no comparison is
	 * shown.
	 */
	private Cursor referenceCursor;
	/**
	 * Taken from the "isWinner" extra, or forced true for name lookups and compare results.
	 * onClickCompare opens the car picker only when it is true and closes the activity otherwise.
	 */
	private boolean isWinner = false;
 
	/**
	 * Display mode handed to CarResultAdapter.toggleView; flipped by list taps and saved in
	 * onSaveInstanceState.
	 */
	private boolean isShowingSymbols = true;
	private ListView listView;
	
	/**
	 * Row of the shown car, obtained through managedQuery so the activity manages it.
	 */
	private Cursor cursor;
	/**
	 * Projection for every car query. Code reads by position (0 class type, 1 mileage type, 2 long
	 * name, 3 model, 4 image, 26 _id, 27-38 French, Polish and Swedish texts), so entries must not
	 * be reordered or removed.
	 */
	private static final String[] columns = {
		// car				
		"class_type",
		"mileage_type",
		"long_name",
		"model",
		"image_name",
		"description_german",
		"description_english",
		"description_italian",
		"fault0_english",
		"fault1_english",
		"fault2_english",
		"fault0_german",
		"fault1_german",
		"fault2_german",
		"fault0_italian",
		"fault1_italian",
		"fault2_italian",
		//index
		"index_type",
		"total0_value",
		"total1_value",
		"total2_value",
		//results
		"chassis_value",
		"engine_value",
		"body_value",
		"brake_value",
		"eletronics_value",
		
		"_id",
		"description_french",
		"fault0_french",
		"fault1_french",
		"fault2_french",
		"description_polish",
		"fault0_polish",
		"fault1_polish",
		"fault2_polish",
		"description_swedish",
		"fault0_swedish",
		"fault1_swedish",
		"fault2_swedish",
		// ratings
		"chassis_rating",
		"engine_rating",
		"body_rating",
		"brake_rating",
		"electronics_rating",
	};
	
	/**
	 * Last comparison toast, kept so a new one can cancel it instead of queueing behind it.
	 */
	private Toast toast;
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.car_view);
	
		// A non-empty bundle that lacks the key yields false here, not the field's default of
		// true.
		if (savedInstanceState != null && !savedInstanceState.isEmpty())
			isShowingSymbols = savedInstanceState.getBoolean(KEY_SHOW_SYMBOLS, false);
 
		// Fill up view
		loadView(true);
	} 
  
	/**
	 * Runs after the car is loaded. For Swedish the recommend label is shrunk to size 11. Newcomer
	 * cars (column 0) hide the compare and comment buttons, and INVISIBLE keeps their space in the
	 * layout.
	 */
	private void configButtons() {
		
		String language = Locale.getDefault().getLanguage();
		if (language.equalsIgnoreCase("sv")) {
			Button recommend = (Button) findViewById(R.id.button_recommend);
			recommend.setTextSize(11);
		}
		
		int classType = cursor.getInt(0);
		if (classType==Car.CLASS_TYPE_NEWCOMER) {
			View v = findViewById(R.id.compare_button);
			v.setVisibility(View.INVISIBLE);
			v = findViewById(R.id.comment_button);
			v.setVisibility(View.INVISIBLE);
		}	  
	}
	
	/**
	 * Builds the screen only if the car exists. The order matters: every configure step reads
	 * cursor, and configureListView also needs referenceCursor. scroll is false on reloads from
	 * onActivityResult, which skips repositioning the list.
	 */
	private void loadView(boolean scroll) {
		if (loadCar()) {
			loadReferenceCar();
			configureImageView();
			configureLabels();
			configureListView(scroll);
			configButtons();
		}
	}
  
	/**
	 * Puts both cursors back on their first row before the screen is used again.
	 */
	public void onResume() {
		super.onResume();
		checkCursors();
 	} 

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	
		outState.putBoolean(KEY_SHOW_SYMBOLS, 
				isShowingSymbols);
	}  
	
	/**
	 * Fills the title, model and mileage labels from columns 2, 3 and 1.
	 */
	private void configureLabels() {
		((TextView)findViewById(R.id.title_view)).setText(cursor.getString(2));
		((TextView)findViewById(R.id.model_view)).setText(cursor.getString(3));
		((TextView)findViewById(R.id.mileage_view)).setText(stringForMileageType(cursor.getInt(1)));
	}
 
	/**
	 * Clears the old picture, then hands the view and the image name from column 4 to ImageRunner.
	 */
	private void configureImageView() {
		ImageView iv = (ImageView)findViewById(R.id.image_view);
		iv.setImageDrawable(null);
    	String imageName = cursor.getString(4);
    	
    	ImageRunner ir = new ImageRunner(this);
    	ir.execute(iv, imageName);
	}
  
	/**
	 * Maps the mileage type from column 1 to a label. For example, 5 gives "50 - 100.000 km", and
	 * any value other than 4, 5 or 6 gives an empty string.
	 */
	private String stringForMileageType(int type) {
		String result;
		switch (type) {
			case 4:
				result = "0 - 50.000 km";
				break;			
			case 5:
				result = "50 - 100.000 km";
				break;
			case 6:
				result = "100 - 150.000 km";
				break;
			default:
				result = "";
		}
		
		return result;
	}
 
	/**
	 * Newcomer cars get NewcomerResultAdapter and no click handling. Other cars get
	 * CarResultAdapter with the result labels, this car and referenceCursor, which is null when no
	 * comparison is active.
	 */
	private void configureListView(boolean scroll) {
		if (scroll)
			ViewHelper.moveViewBelowOrBesideHeader(this, R.id.list_view, R.id.header_view, 23f);
		listView = (ListView) findViewById(R.id.list_view);
		listView.setDivider(null);
		ListAdapter adapter;
		
		int classType = cursor.getInt(0);
		if (classType==Car.CLASS_TYPE_NEWCOMER) 
			adapter = new NewcomerResultAdapter(this, cursor);
		else		
			adapter = new CarResultAdapter(this,
																		 getResources().getStringArray(R.array.car_view_results_array),
																		 cursor,
																		 referenceCursor);
	
		listView.setAdapter(adapter);
		
		// Only CarResultAdapter has the symbol toggle, so the cast and the tap listener apply to
		// non-newcomer cars alone.
		if (classType!=Car.CLASS_TYPE_NEWCOMER) {
			((CarResultAdapter) adapter).toggleView(this.isShowingSymbols);
			listView.setOnItemClickListener(this);
		}		
 	}
 
	/** Doubles single quotes so the value can be used inside a quoted SQL literal. */
	private static String quote(String value) {
		return value == null ? null : value.replace("'", "''");
	}
 
	/**
	 * Chooses the query from the extras. An "id" extra loads that row by URI and reads isWinner
	 * from the intent. Otherwise the car is matched on the "longName" and "model" extras and
	 * isWinner is forced true. With no rows, a toast is shown, the activity finishes and false
	 * stops loadView.
	 */
	private boolean loadCar() {
		if (getIntent().getStringExtra("id")!=null) {
			Uri uri = Uri.parse("content://com.allanex.maengelreport.provider/cars/" +
					getIntent().getStringExtra("id"));
				cursor = managedQuery(uri, CarViewController.columns, null, null, null);
				isWinner = getIntent().getBooleanExtra("isWinner", false);
		} else {
			Uri uri = Uri.parse("content://com.allanex.maengelreport.provider/cars");
		
			// Both values pass through quote before entering the SQL literal; for example, a model
			// it's becomes it''s.
			String select = "long_name='" + quote(getIntent().getStringExtra("longName")) + 
			"' AND model='" + quote(getIntent().getStringExtra("model")) + "'";
	 
			cursor = managedQuery(uri, CarViewController.columns, select, null, null);
			isWinner = true;
		}
		
		boolean result;
		// A new cursor sits before the first row, so moveToFirst is needed before any column read.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			result = true;
		}
		else {
			Toast.makeText(this, R.string.car_view_car_not_found_error, Toast.LENGTH_LONG).show();
			finish();
			result = false;
		}
		
	    return result;
	}
 
	/**
	 * The query runs only when a reference is set and differs from the shown car's _id (column
	 * 26); when the ids match, referenceCursor is left as it was. If no reference row is
	 * available, the static id is cleared and the button offers compare. Otherwise it shows the
	 * average style, and a toast names the reference car from column 2.
	 */
	private void loadReferenceCar() {
		if (referenceCarId != null && !referenceCarId.equals(cursor.getString(26))) {	
			Uri uri = Uri.parse("content://com.allanex.maengelreport.provider/cars/" +
													referenceCarId);
			referenceCursor = managedQuery(uri, CarViewController.columns, null, null, null);
		}
	 
		Button compareButton = (Button)findViewById(R.id.compare_button);
	 
		if (referenceCursor != null && referenceCursor.getCount() > 0) {
			referenceCursor.moveToFirst();
			compareButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.button_average));
			compareButton.setText(R.string.car_view_average_button);
			
			  
			// Cancels the previous toast so repeated loads do not stack messages.
			if (toast!=null) {
			  toast.cancel();
			  toast = null;
			}
			  
		    toast = Toast.makeText(this, getResources().getString(R.string.car_select_view_compare_with_message) + " " + referenceCursor.getString(2), Toast.LENGTH_LONG);
		    toast.show();
		}
		else {
			referenceCarId = null;
			referenceCursor = null;
			compareButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.button_mark));
			compareButton.setText(R.string.car_view_compare_button);
		}	 
	}
 
	/**
	 * Every column read uses the current row, so both cursors go back to row 0; null or empty
	 * cursors are left alone.
	 */
	private void checkCursors() {
		if (cursor!=null && cursor.getCount() > 0)
			cursor.moveToFirst();
	 
		if (referenceCursor != null && referenceCursor.getCount() > 0)
				referenceCursor.moveToFirst();
	 
	}
 
	/**
	 * removeDialog drops the cached dialog, so onCreateDialog rebuilds it from the current car
	 * each time.
	 */
	public void onClickDescription(View v) {
		removeDialog(DIALOG_DESCRIPTION);
		showDialog(DIALOG_DESCRIPTION);
	}
 
	/**
	 * Builds a dialog for the given id. Help titles come from fixed adapter rows: the three result
	 * dialogs use items 3 to 5, and the group, brake and electrics dialogs use items 7 to 11 with
	 * one shared help text. Unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
			
		ListView listView = (ListView)findViewById(R.id.list_view);
		CarResultAdapter adapter = (CarResultAdapter)listView.getAdapter();
	 
		switch (id) {
			case DIALOG_DESCRIPTION:
				dialog = createDescriptionDialog();
				break;
			case DIALOG_INDEX:
				dialog = createHelpDialog(R.string.car_view_index_help_title,
																	R.string.car_view_index_help_text);
				
				break;
			case DIALOG_RESULTS_NO:
				dialog = createHelpDialog((String)adapter.getItem(3),
																	R.string.car_view_results_no_help_text);
				break;
		 
			case DIALOG_RESULTS_MEDIUM:
				dialog = createHelpDialog((String)adapter.getItem(4),
																	R.string.car_view_results_medium_help_text);
				break;
		 
			case DIALOG_RESULTS_LARGE:
				dialog = createHelpDialog((String)adapter.getItem(5),
																	R.string.car_view_results_large_help_text);
				break;
		 
			case DIALOG_GROUPS_CHASSIS:
				dialog = createHelpDialog((String)adapter.getItem(7),
																	R.string.car_view_groups_help_text);
				break;
		 
			case DIALOG_GROUPS_ENGINE:
				dialog = createHelpDialog((String)adapter.getItem(8),
																	R.string.car_view_groups_help_text);
				break;
		 
			case DIALOG_GROUPS_BODY:
				dialog = createHelpDialog((String)adapter.getItem(9),
																	R.string.car_view_groups_help_text);
				break;
		  
			case DIALOG_RESULTS_BRAKE:
				dialog = createHelpDialog((String)adapter.getItem(10),
																	R.string.car_view_groups_help_text);
				break;
								
			case DIALOG_RESULTS_ELECTRICS:
				dialog = createHelpDialog((String)adapter.getItem(11),
																	R.string.car_view_groups_help_text);
				break;
								
			default:            
		}
	 
		return dialog;
	 }
 			    
	/**
	 * The window title bar is removed, so the title is shown in the layout's own title view
	 * instead.
	 */
	private Dialog createHelpDialog(String title, int text) {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);		    
	
		dialog.setContentView(R.layout.result_info_view);
		dialog.setTitle(title);
		
		((TextView)dialog.findViewById(R.id.title)).setText(title);
		((TextView)dialog.findViewById(R.id.text)).setText(text);
		
		return dialog;
	}
	
	/**
	 * Resolves the title from a string resource and delegates to the String overload.
	 */
	private Dialog createHelpDialog(int title, int text) {
		String localizedTitle = getResources().getString(title);
		return createHelpDialog(localizedTitle , text);
	}
 
	/**
	 * Fills the comment dialog in the device language. de reads columns 5 and 11-13, it reads 7
	 * and 14-16, fr 27-30, pl 31-34 and sv 35-38. Any other language gets the English columns 6
	 * and 8-10.
	 */
	private Dialog createDescriptionDialog() {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		dialog.setContentView(R.layout.description_view);
		dialog.setTitle(R.string.car_view_comment_label);
  
    String language = Locale.getDefault().getLanguage();
	
		if (language.equalsIgnoreCase("de")) {
			((TextView)dialog.findViewById(R.id.text)).setText(cursor.getString(5));
			((TextView)dialog.findViewById(R.id.fault0)).setText(cursor.getString(11));
			((TextView)dialog.findViewById(R.id.fault1)).setText(cursor.getString(12));
			((TextView)dialog.findViewById(R.id.fault2)).setText(cursor.getString(13));
		} else if (language.equalsIgnoreCase("it")) {
			((TextView)dialog.findViewById(R.id.text)).setText(cursor.getString(7));
			((TextView)dialog.findViewById(R.id.fault0)).setText(cursor.getString(14));
			((TextView)dialog.findViewById(R.id.fault1)).setText(cursor.getString(15));
			((TextView)dialog.findViewById(R.id.fault2)).setText(cursor.getString(16));		
    } else if (language.equalsIgnoreCase("fr")) {	
			((TextView)dialog.findViewById(R.id.text)).setText(cursor.getString(27));
			((TextView)dialog.findViewById(R.id.fault0)).setText(cursor.getString(28));
			((TextView)dialog.findViewById(R.id.fault1)).setText(cursor.getString(29));
			((TextView)dialog.findViewById(R.id.fault2)).setText(cursor.getString(30));
    } else if (language.equalsIgnoreCase("pl")) {
			((TextView)dialog.findViewById(R.id.text)).setText(cursor.getString(31));
			((TextView)dialog.findViewById(R.id.fault0)).setText(cursor.getString(32));
			((TextView)dialog.findViewById(R.id.fault1)).setText(cursor.getString(33));
			((TextView)dialog.findViewById(R.id.fault2)).setText(cursor.getString(34));    
    } else if (language.equalsIgnoreCase("sv")) {
			((TextView)dialog.findViewById(R.id.text)).setText(cursor.getString(35));
			((TextView)dialog.findViewById(R.id.fault0)).setText(cursor.getString(36));
			((TextView)dialog.findViewById(R.id.fault1)).setText(cursor.getString(37));
			((TextView)dialog.findViewById(R.id.fault2)).setText(cursor.getString(38));    
    } else {
			((TextView)dialog.findViewById(R.id.text)).setText(cursor.getString(6));
			((TextView)dialog.findViewById(R.id.fault0)).setText(cursor.getString(8));
			((TextView)dialog.findViewById(R.id.fault1)).setText(cursor.getString(9));
			((TextView)dialog.findViewById(R.id.fault2)).setText(cursor.getString(10));    
		}
		
		// Fault columns that hold null also leave their view empty, so a car without faults in
		// this language hides the fault heading.
		if (((TextView)dialog.findViewById(R.id.fault0)).getText().length() == 0 &&
		    ((TextView)dialog.findViewById(R.id.fault1)).getText().length() == 0 &&
		    ((TextView)dialog.findViewById(R.id.fault2)).getText().length() == 0)
		{
			dialog.findViewById(R.id.fault_title).setVisibility(View.GONE);
		}
		
		return dialog;
	}
 
	/**
	 * Cancelled results are ignored. A compare pick writes the chosen id into this activity's
	 * intent, so loadCar takes the id path, then the screen reloads without moving the list.
	 * loadReferenceCar then pairs the new car with the one stored in referenceCarId.
	 */
	public void onActivityResult(int requestCode,
			                         int resultCode,
			                         Intent returnIntent)
	{
		switch (resultCode)
		{
			case RESULT_CANCELED:
				break;
  
			default:
				switch (requestCode)
				{
					case REQUEST_CODE_COMPARE:
						getIntent().putExtra("id", returnIntent.getStringExtra("id"));
						getIntent().putExtra("isWinner", true);
						loadView(false);	  
						break;
				}
				break;
		}
	}
 
	/**
	 * The first press stores this car's _id as the static reference and shows a hint. With
	 * isWinner set, a picker limited to this class type (column 0) returns a car through
	 * REQUEST_CODE_COMPARE; otherwise the activity closes. A press while comparing clears the
	 * reference and rebuilds the list for this car alone.
	 */
	public void onClickCompare(View v) {
		ListView listView;
		Button compareButton;
   
		if (referenceCarId == null) {
			referenceCarId = cursor.getString(26);
	  
			toast = Toast.makeText(this, R.string.car_view_compare_message, Toast.LENGTH_LONG);
			toast.show();
	  
			if (isWinner) {
				Intent intent = new Intent(this, CarSelectViewController.class);
				intent.putExtra("classType", Integer.parseInt(cursor.getString(0)));
				intent.putExtra("returnResult", true);
	   
				startActivityForResult(intent, REQUEST_CODE_COMPARE);
			}
			else {
				finish();
			}
		}
		else {
			referenceCarId = null;
			referenceCursor = null;
			listView = (ListView)findViewById(R.id.list_view);
			
			listView.setAdapter(new CarResultAdapter(this,
					   getResources().getStringArray(R.array.car_view_results_array),
					   cursor,
					   null));
	 
			compareButton = (Button)findViewById(R.id.compare_button);
			compareButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.button_mark));
			compareButton.setText(R.string.car_view_compare_button);
		}
	}
 
	public void onClickRecommend(View v) {
		startMailIntent();
	}
 
	/**
	 * Replaces $LONG_NAME$ and $MODEL$ in the localized subject and body with columns 2 and 3. The
	 * message/rfc822 type targets mail apps, and a missing handler is caught and reported with a
	 * short toast.
	 */
	private void startMailIntent() {
		String emailSubject = getResources().getString(R.string.car_view_mail_subject);
		String emailBody = getResources().getString(R.string.car_view_mail_body);
        
    emailSubject = emailSubject.replace("$LONG_NAME$", cursor.getString(2));
    emailBody = emailBody.replace("$LONG_NAME$", cursor.getString(2));
    emailBody = emailBody.replace("$MODEL$", cursor.getString(3));
   
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");   
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
   
		try {
			startActivity(emailIntent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(CarViewController.this,
										 "There are no email clients installed.",
										 Toast.LENGTH_SHORT).show();
		}
	} 
 
	/**
	 * A tap on any row flips the display mode for the whole list and redraws it;
	 * onSaveInstanceState keeps the new mode across recreation.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		isShowingSymbols = !isShowingSymbols;
     
		CarResultAdapter adapter = (CarResultAdapter)listView.getAdapter();
		adapter.toggleView(isShowingSymbols);
		adapter.notifyDataSetChanged();
	}
}
