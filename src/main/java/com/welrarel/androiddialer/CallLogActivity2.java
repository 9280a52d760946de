/*
 * Lists stored call log entries, filtered by a spinner, and returns the tapped entry's log data to
 * the caller as the activity result. A long press turns on selection mode, which shows the delete
 * button and switches the adapter into its selection display. While selection mode is on, back
 * leaves selection mode instead of leaving the screen. The options menu holds one item whose
 * label, kept in selectAllLabel, toggles between checking and unchecking every entry. The delete
 * button removes checked entries from both the store and the adapter.
 */
package com.welrarel.androiddialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welrarel.settings.CallLogAdapter;
import com.welrarel.settings.CallLogEntry;
import com.welrarel.settings.CallLogStore;

public class CallLogActivity2 extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener {
	private ListView callLogList;
	private CallLogStore callLogStore;
	private CallLogAdapter adapter;
	private ImageButton deleteButton;
	private Spinner typeSpinner;
	/**
	 * Current menu label: onPrepareOptionsMenu recomputes it from the entries, and
	 * onOptionsItemSelected reads it to choose between checking and unchecking.
	 */
	private String selectAllLabel = "Select all";
	/**
	 * True from a long press until the next back press; onKeyUp also reads it to decide how the
	 * menu key is handled.
	 */
	private boolean selectionMode;
	
	@Override
	public void onBackPressed() {
        // The first back press in selection mode only hides the delete button and leaves selection
        // mode; a later press finishes the screen with the exit animation.
        if (adapter != null && selectionMode) {
        	deleteButton.setVisibility(View.INVISIBLE);
    		selectionMode = false;
    		adapter.setSelectionMode(false);
    		adapter.notifyDataSetChanged();
        } else {
        	super.onBackPressed();
            overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
        }
	}

	@Override
	public void onClick(View v) {
		if (v == deleteButton && adapter != null) {
			// Walks by index while removing: after a removal the next entry shifts into slot i, so
			// i is stepped back to check that slot again. With A (checked), B (checked) and C,
			// index 0 removes A, stays at 0, removes B, then reaches C and keeps it.
			for (int i = 0; i < adapter.getCount(); i++) {
				CallLogEntry entry = adapter.getItem(i);
				if (entry.isChecked()) {					
					// Deletes from the store by id first, then drops the row from the list.
					callLogStore.deleteEntry(entry.getId());
					adapter.remove(entry);
					i--;
				} 
			}
		}
		
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.call_log_layout2);
            
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
        
        callLogList = (ListView) findViewById(R.id.call_log_list);
    	callLogList.setOnItemClickListener(this); 
    	
        adapter = new CallLogAdapter(this, 0, callLogList);
        callLogList.setOnItemLongClickListener(this);
        deleteButton = (ImageButton) findViewById(R.id.delete);
        
        typeSpinner = (Spinner) findViewById(R.id.call_type);
   	 
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> callTypeAdapter = ArrayAdapter.createFromResource(this,
                R.array.call_type, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        callTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        typeSpinner.setAdapter(callTypeAdapter);
        typeSpinner.setOnItemSelectedListener(this);        

        callLogStore = new CallLogStore(this);
        
        
        // Built in code and laid over the whole content; the list shows it only while the adapter
        // has no entries.
        TextView emptyView = new TextView(this);
        emptyView.setText("No Call Log Found");
        emptyView.setTextSize(18);
        emptyView.setGravity(Gravity.CENTER);
        addContentView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        callLogList.setEmptyView(emptyView);
    	
    	callLogList.setAdapter(adapter);
    	deleteButton.setOnClickListener(this);
    	// call log types: 1 = all, 2 = VoIP, 3 = regular
    	adapter.addEntries(new CallLogStore(this).getCallLog(1));
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(selectAllLabel);
    	
    	return super.onCreateOptionsMenu(menu);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Hands the tapped entry's log data back under the "log-data" extra with RESULT_OK, then
		// closes.
		Intent intent = new Intent();
		intent.putExtra("log-data", adapter.getItem(position).getLogData());
        setResult(Activity.RESULT_OK, intent);
		finish();		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		// Returning true consumes the long press, so it is not also handled as a tap.
		if (adapter != null) {
			deleteButton.setVisibility(View.VISIBLE);
			adapter.setSelectionMode(true);
			selectionMode = true; 
			adapter.notifyDataSetChanged();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Maps the spinner text by prefix to a store type (All, Voip, Regular); text matching none
		// leaves the list unchanged. Each match clears the list and reloads it from a new store
		// instance.
		if (typeSpinner.getSelectedItem() == null) {
			return;
		}
		
		final String selectedItem = String.valueOf(typeSpinner.getSelectedItem());
		if (selectedItem.startsWith("All")) {
			adapter.clear();
			adapter.addEntries(new CallLogStore(this).getCallLog(1));
			adapter.notifyDataSetChanged();
		}
		else if (selectedItem.startsWith("Voip")) {
			adapter.clear();
			adapter.addEntries(new CallLogStore(this).getCallLog(2));
			adapter.notifyDataSetChanged();
		}
		else if (selectedItem.startsWith("Regular")) {
			adapter.clear();
			adapter.addEntries(new CallLogStore(this).getCallLog(3));
			adapter.notifyDataSetChanged();
		}
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		// For the menu key outside selection mode, returning true without calling super keeps the
		// key from the default handling; in selection mode it passes through.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (!selectionMode) {				
				return true;
			} else {
				return super.onKeyUp(keyCode, event);
			}
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt on every prepare so the single item always shows the current label.
		menu.clear();
		
		if (adapter != null) {
			// Starts true and flips at the first unchecked entry: three checked entries give
			// "Uncheck all", one unchecked gives "Select all", and no entries at all also give
			// "Uncheck all".
			boolean allSelected = true;
			for (int i = 0; i < adapter.getCount(); i++) {
				if (!adapter.getItem(i).isChecked()) {
					allSelected = false;
					selectAllLabel = "Select all";
					break;
				} 
			}
			
			if (allSelected) {
				selectAllLabel = "Uncheck all";
			}
		}
		
		menu.add(selectAllLabel);
		return super.onPrepareOptionsMenu(menu);

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (adapter == null) {
			return super.onOptionsItemSelected(item);
		} 
		
		// Any item triggers the toggle, since the menu holds only this one; the label flips to
		// match the new state so the next press does the opposite.
		if (selectAllLabel.equals("Select all")) {
			adapter.setAllChecked(true);
			selectAllLabel = "Uncheck all";
		} else {
			adapter.setAllChecked(false);
			selectAllLabel = "Select all";
		}
		
		
		return super.onOptionsItemSelected(item);
	}
}
