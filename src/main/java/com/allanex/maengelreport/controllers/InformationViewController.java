/*
 * Shows the app's information menu and turns each row into an action. Rows open a criteria or
 * imprint page in WebViewController, or start a prefilled recommend or contact mail. Which page
 * opens depends on the language code of the default locale.
 */
package com.allanex.maengelreport.controllers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.allanex.maengelreport.R;
import com.allanex.maengelreport.helpers.ArrayAdapter;
import com.allanex.maengelreport.helpers.ViewHelper;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class InformationViewController extends Activity implements AdapterView.OnItemClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.information_view);
		
		ViewHelper.setTitle(this, getResources().getString(R.string.information_view_title), R.id.title_view);
        // Places the list 5 units below the header before the list is filled.
        ViewHelper.moveViewBelowHeader(this, R.id.list_view, R.id.header_view, 5f);
		
		configureListView();
	}
	
	/**
	 * Rows come from information_view_infos_array, and their order must match the positions
	 * handled in onItemClick.
	 */
	private void configureListView() {
		ListView listView = (ListView)findViewById(R.id.list_view);
		listView.setDivider(null);
		
    String[] entryArray = getResources().getStringArray(R.array.information_view_infos_array);
    ListAdapter listAdapter = new ArrayAdapter(this, entryArray);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
	}
	
	/**
	 * Both language branches map positions the same way: 0 criteria, 1 recommend mail, 2 contact
	 * mail, 3 imprint. Any other position does nothing.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    String language = Locale.getDefault().getLanguage();
    if (language.equalsIgnoreCase("de")) {
			switch (position) {
				case 0:
					startCriteriaIntent();
					break;
		
				case 1:
					startMailIntent(true);
					break;
		
				case 2:
					startMailIntent(false);
					break;
		
				case 3:
					startImprintIntent();
					break;
			}
		} else {
			switch (position) {
				case 0:
					startCriteriaIntent();
					break;
		
				case 1:
					startMailIntent(true);
					break;
		
				case 2:
					startMailIntent(false);
					break;
		
				case 3:
					startImprintIntent();
					break;
			}
		}
	}
	
	/**
	 * Passes a localized title and a bundled HTML asset to WebViewController. de, fr, it, pl and
	 * sv have their own page, and every other language gets the English one.
	 */
	private void startCriteriaIntent() {
		Intent intent = new Intent(this, WebViewController.class);
		intent.putExtra("title", getResources().getString(R.string.criteria_view_title));
		
    String language = Locale.getDefault().getLanguage();
    if (language.equalsIgnoreCase("de")) {
			intent.putExtra("url", "file:///android_asset/CriteriaDE.html");
    } else if (language.equalsIgnoreCase("fr")) {
			intent.putExtra("url", "file:///android_asset/CriteriaFR.html");
    } else if (language.equalsIgnoreCase("it")) {
			intent.putExtra("url", "file:///android_asset/CriteriaIT.html");
    } else if (language.equalsIgnoreCase("pl")) {
			intent.putExtra("url", "file:///android_asset/CriteriaPL.html");
    } else if (language.equalsIgnoreCase("sv")) {
			intent.putExtra("url", "file:///android_asset/CriteriaSV.html");
		} else {
			intent.putExtra("url", "file:///android_asset/CriteriaEN.html");
		}
		
		startActivity(intent);
	}
	
	/**
	 * recommend chooses between the recommend and contact texts. The body's placeholders are
	 * filled with the app's version name ("unknown" if the package lookup fails), the upper-cased
	 * manufacturer plus model, and the OS release. Only the contact mail gets a fixed recipient.
	 */
	private void startMailIntent(boolean recommend) {
		String emailSubject = getResources().getString(recommend ? R.string.recommend_view_subject : R.string.information_view_contact_mail_subject);
		String emailBody = getResources().getString(recommend ? R.string.recommend_view_body : R.string.information_view_contact_mail_body);
    
    try {
      emailBody = emailBody.replace("$VERSION$", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
    } catch (PackageManager.NameNotFoundException e) {
      emailBody = emailBody.replace("$VERSION$", "unknown");
    }
    emailBody = emailBody.replace("$DEVICE$", Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL);
    emailBody = emailBody.replace("$OS_VERSION$", Build.VERSION.RELEASE);

		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/message");
		
		if (!recommend)
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"contact@vendor.example"});
		
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);

		// If no app handles the intent, the exception is swallowed and nothing is shown.
		try {
		    startActivity(emailIntent);
		} catch (ActivityNotFoundException ex) {
		}	
	}
	
	/**
	 * Only it, fr, pl, sv and en have named imprint pages. Every other language, German included,
	 * opens Imprint.html.
	 */
	private void startImprintIntent() {
		Intent intent = new Intent(this, WebViewController.class);
		intent.putExtra("title", getResources().getString(R.string.imprint_view_title));
		
    String language = Locale.getDefault().getLanguage();
    if (language.equalsIgnoreCase("it")) {
			intent.putExtra("url", "file:///android_asset/ImprintIT.html");
    } else if (language.equalsIgnoreCase("fr")) {
			intent.putExtra("url", "file:///android_asset/ImprintFR.html");
    } else if (language.equalsIgnoreCase("pl")) {
			intent.putExtra("url", "file:///android_asset/ImprintPL.html");		
    } else if (language.equalsIgnoreCase("sv")) {
			intent.putExtra("url", "file:///android_asset/ImprintSV.html");
    } else if (language.equalsIgnoreCase("en")) {
			intent.putExtra("url", "file:///android_asset/ImprintEN.html");		
    } else {
			intent.putExtra("url", "file:///android_asset/Imprint.html");
		}
		
		startActivity(intent);
	}
}
