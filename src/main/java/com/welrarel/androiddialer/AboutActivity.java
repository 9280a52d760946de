/*
 * Shows the about screen and offers ways to reach the configured contact number. onCreate fills
 * the about text by substituting the installed version and app name, and turns two labels into
 * underlined links that open a skype: URI through a system chooser. onShareClick builds a custom
 * dialog listing this app first and then every other activity that handles a tel: view of
 * contactNumber. onItemClick reads the adapter and dialog that onShareClick stored, so it depends
 * on that method having run first.
 */
package com.welrarel.androiddialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

@SuppressLint("InflateParams")
public class AboutActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Filled from the package manager in onCreate; stays null if the package lookup fails.
	 */
	private String appVersion;
	private TextView aboutText;
	/**
	 * Loaded from resources in onCreate; passed unprefixed as result data to the caller, but
	 * prefixed with "tel:" when another app is launched.
	 */
	private String contactNumber = "";
	/**
	 * Both are rebuilt on each onShareClick call, so the list never carries entries over from an
	 * earlier dialog.
	 */
	private AppListAdapter chooserAdapter;
	private AlertDialog chooserDialog;
	
	private class AppEntry {
        public Drawable icon;
        public String label;
        public String packageName;
    }
	
	/**
	 * Binds each AppEntry to one row of the given layout, showing its label and icon.
	 */
	private class AppListAdapter extends ArrayAdapter<AppEntry> {
        private int layoutResId;
        private class ViewHolder {
            TextView labelView;
            ImageView iconView;
        }
        
        public AppListAdapter(Context context, int layoutResId) {
            super(context, layoutResId);
            this.layoutResId = layoutResId;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when the ListView has no recycled view to reuse. The two
            // child lookups are cached in a ViewHolder stored as the view's tag, so reused rows
            // skip findViewById.
            if (convertView == null) {
                // Inflates with a null parent, which is the reason for the InflateParams
                // suppression on the class.
                convertView = getLayoutInflater().inflate(layoutResId, null);
                holder = new ViewHolder();
                holder.iconView = (ImageView)convertView.findViewById(R.id.icon);
                holder.labelView = (TextView)convertView.findViewById(R.id.label);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            holder.labelView.setText(getItem(position).label);
            holder.iconView.setImageDrawable(getItem(position).icon);
            return convertView;
        }
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		Intent intent, chooser;
		switch (v.getId()) {
		case R.id.t_skype:
			// The address is read back from the label, so it is whatever text onCreate put there.
			TextView skypeId = (TextView) findViewById(R.id.t_skype);
			String skypeName = skypeId.getText().toString();
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("skype:" + skypeName));
			chooser = Intent.createChooser(intent, "skype");
			// The check is made on the plain intent rather than the chooser. With no handler
			// installed the click is ignored, so startActivity cannot throw
			// ActivityNotFoundException.
			if (intent.resolveActivity(this.getPackageManager()) == null) {
				return;
			}
			startActivity(chooser);
			break;
		case R.id.sales_skype:
			// Same steps as the case above, applied to the second label.
			skypeId = (TextView) findViewById(R.id.sales_skype);
			skypeName = skypeId.getText().toString();
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("skype:" + skypeName));
			chooser = Intent.createChooser(intent, "skype");
			if (intent.resolveActivity(this.getPackageManager()) == null) {
				return;
			}
			startActivity(chooser);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		try {
			appVersion = this.getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String appName = getString(R.string.app_name);
		contactNumber = getString(R.string.contact_number);
		// about_page must contain the literal text "1.0.0" and "WelrarelDialer". They are swapped
		// for the installed versionName and the app_name string.
		String aboutText = getString(R.string.about_page).replace("1.0.0",
				appVersion).replace(
				"WelrarelDialer",
				appName);

		this.aboutText = (TextView) findViewById(R.id.about_text);
		this.aboutText.setText(aboutText);

		String noc = "noc@company.example";
		SpannableString underlined = new SpannableString(noc);
		underlined.setSpan(new UnderlineSpan(), 0, underlined.length(), 0);
		// Any exception here is swallowed. If either label is missing from the layout, the rest of
		// the link setup is skipped and nothing is reported.
		try {
			TextView skypeId = (TextView) findViewById(R.id.t_skype);
			skypeId.setOnClickListener(this);
			skypeId.setText(underlined);
			noc = "sales@company.example";
			underlined = new SpannableString(noc);
			underlined.setSpan(new UnderlineSpan(), 0, underlined.length(), 0);
			skypeId = (TextView) findViewById(R.id.sales_skype);
			skypeId.setOnClickListener(this);
			skypeId.setText(underlined);
		} catch (Exception e) {
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The dialog is closed before acting, so it does not stay on screen behind a launched app
		// or a finishing activity.
		if (null != chooserDialog && chooserDialog.isShowing())
			chooserDialog.dismiss();
		
    	AppEntry appEntry = chooserAdapter.getItem(position);
    	
    	// Choosing this app returns the number to the caller as RESULT_OK data and closes the
    	// screen, instead of starting a call.
    	if (appEntry.packageName.equals(getPackageName())) {
    		Intent intent = new Intent();
        	intent.setData(Uri.parse(contactNumber));
    		setResult(RESULT_OK, intent);
    		finish();
    	} else {
    		Intent intent = new Intent();
    		intent.setAction(Intent.ACTION_VIEW);
    		// setPackage limits resolution to the chosen app, so the system does not show another
    		// chooser.
    		intent.setPackage(appEntry.packageName);
    		intent.setData(Uri.parse("tel:"+contactNumber));
    		startActivity(intent);
    	}
	}
	
	public void onShareClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View chooserView = getLayoutInflater().inflate(R.layout.app_chooser_layout, null);
		builder.setView(chooserView);
		builder.setTitle("Complete action using");
		ListView appList = (ListView) chooserView.findViewById(R.id.list);
		chooserAdapter = new AppListAdapter(this, R.layout.app_chooser_item);
		PackageManager pm = getPackageManager();
		// This is the same tel: view intent that onItemClick later sends to the chosen package, so
		// only apps that can handle it are listed.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("tel:"+contactNumber));
		List<ResolveInfo> launchables = pm.queryIntentActivities(i, 0);
		
		// This app is always offered first, followed by the other handlers
		AppEntry entry;
		entry = new AppEntry();
		entry.icon = getResources().getDrawable(R.drawable.ic_launcher);
		entry.packageName = getPackageName();
		entry.label = getString(R.string.app_name);
		chooserAdapter.add(entry);
		// This app is already at position 0, so a returned handler starts at position 1.
		for (int j = 0; j < launchables.size(); j++) {
			ResolveInfo ri = launchables.get(j);
			// Handlers are skipped by an exact match on the label "Contacts"; any other label,
			// including a translated one, is kept.
			if (ri.loadLabel(pm).toString().equals("Contacts")) {
				continue;
			}
			
			entry = new AppEntry();
			entry.icon = ri.loadIcon(pm);
			entry.packageName = ri.activityInfo.packageName;
			entry.label = ri.loadLabel(pm).toString();
			chooserAdapter.add(entry);
		}
		
		appList.setAdapter(chooserAdapter);
		appList.setOnItemClickListener(this);
		
		builder.setCancelable(true);
		chooserDialog = builder.create();
		chooserDialog.show();
	}
}
