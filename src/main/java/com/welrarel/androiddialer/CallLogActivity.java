/*
 * Lists the saved call log and lets the user pick an entry or delete entries. Entries are loaded
 * from CallLogStore on a low-priority background thread and handed to the adapter on the UI
 * thread. Tapping an entry returns its log data to the caller as the activity result. A long press
 * turns on selection mode and shows the delete button, and Back leaves that mode. The menu offers
 * one item whose label, "Select all" or "Uncheck all", follows the current selection.
 */
package com.welrarel.androiddialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welrarel.settings.CallLogAdapter;
import com.welrarel.settings.CallLogEntry;
import com.welrarel.settings.CallLogStore;

import java.util.List;

/**
 * The Activity for the Log
 */
public class CallLogActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	private ListView listView;
	private CallLogAdapter callLogAdapter;
	private ImageButton deleteButton;
	private boolean selectionMode;
	private String selectAllLabel = "Select all";
	private CallLogStore callLogStore;

	public void onBackPressed() {
		if (callLogAdapter != null) {
			if (selectionMode) {
				deleteButton.setVisibility(View.INVISIBLE);
				selectionMode = false;
				callLogAdapter.setSelectionMode(false);
				callLogAdapter.notifyDataSetChanged();
				return;
			}
		}
		super.onBackPressed();
	}

	public void onClick(View v) {
		if (v == deleteButton) {
			if (callLogAdapter != null) {
				// Removing an entry shifts the later ones down by one, so i is stepped back to
				// look at the same index again. For example, if entries 0 and 1 are both selected,
				// the first is removed, i goes back to 0, and the former entry 1 is checked and
				// removed next. Each entry is deleted from the store by id as well as from the
				// adapter.
				for (int i = 0; i < callLogAdapter.getCount(); i++) {
					CallLogEntry entry = callLogAdapter.getItem(i);
					if (entry.isSelected()) {
						callLogStore.deleteEntry(entry.getId());
						callLogAdapter.remove(entry);
						i--;
					}
				}
			}
		}
	}


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_log_layout);
		listView = (ListView) findViewById(R.id.call_log_list);
		listView.setOnItemClickListener(this);

        // The adapter starts empty, so the "No Call Log Found" view shows until the background
        // load fills it, and stays if no entries exist.
        callLogAdapter = new CallLogAdapter(this, 0, listView);
		listView.setOnItemLongClickListener(this);
		deleteButton = (ImageButton) findViewById(R.id.delete);
		callLogStore = new CallLogStore(this);

		TextView emptyView = new TextView(this);
		emptyView.setText("No Call Log Found");
		emptyView.setTextSize(18);
		emptyView.setGravity(Gravity.CENTER);
		addContentView(emptyView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		listView.setEmptyView(emptyView);
		listView.setAdapter(callLogAdapter);
		deleteButton.setOnClickListener(this);
		// The Handler is created on the main thread, so the loaded list is set on the adapter from
		// the UI thread.
		final Handler handler = new Handler();

		new Thread() {
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
				CallLogStore recentCallsStore = new CallLogStore(CallLogActivity.this);
				final List<CallLogEntry> entries = recentCallsStore.loadEntries();
				handler.post(new Runnable() {
					public void run() {
						callLogAdapter.setEntries(entries);
					}
				});
			}
		}.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(selectAllLabel);
		return super.onCreateOptionsMenu(menu);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// Returns the selected entry's log data under "log-data" with RESULT_OK, then closes the
		// list.
		intent.putExtra("log-data", callLogAdapter.getItem(position).getLogData());
		setResult(RESULT_OK, intent);
		finish();
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (callLogAdapter != null) {

			deleteButton.setVisibility(View.VISIBLE);
			callLogAdapter.setSelectionMode(true);
			selectionMode = true;
			callLogAdapter.notifyDataSetChanged();

			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key is consumed outside selection mode, so the options menu opens only
			// while selecting entries.
			return selectionMode == true ?
					super.onKeyUp(keyCode, event) :
					true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (callLogAdapter != null) {
			// Any menu item toggles the selection, and the decision is based on the current label.
			if (selectAllLabel.equals("Select all")) {
				callLogAdapter.selectAll(true);
				selectAllLabel = "Uncheck all";
			} else {
				callLogAdapter.selectAll(false);
				selectAllLabel = "Select all";
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if (callLogAdapter != null) {
			// The label is rebuilt from the real selection each time the menu opens. It reads
			// "Uncheck all" only when every entry is selected, which includes an empty list.
			boolean allChecked = true;
			for (int i = 0; i < callLogAdapter.getCount(); i++) {
				if (!callLogAdapter.getItem(i).isSelected()) {
					selectAllLabel = "Select all";
					allChecked = false;
					break;
				}
			}
			if (allChecked) {
				selectAllLabel = "Uncheck all";
			}
		}
		menu.add(selectAllLabel);
		return super.onPrepareOptionsMenu(menu);
	}
}
