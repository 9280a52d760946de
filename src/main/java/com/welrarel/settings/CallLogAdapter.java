package com.welrarel.settings;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.welrarel.androiddialer.R;
import com.welrarel.util.DialerUtils;

import java.util.Date;
import java.util.List;

/**
 * The rows of a call log: name, number, time and duration; in selection mode each row has a check
 * box for its entry.
 */
public class CallLogAdapter extends ArrayAdapter<CallLogEntry> {
    private boolean selectionMode;

    public CallLogAdapter(Context context, int resource, ListView listView) {
        super(context, R.layout.call_log_item);
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setEntries(List<CallLogEntry> entries) {
        clear();
        addAll(entries);
    }

    public void addEntries(List<CallLogEntry> entries) {
        addAll(entries);
    }

    public void selectAll(boolean checked) {
        setAllChecked(checked);
    }

    public void setAllChecked(boolean checked) {
        for (int i = 0; i < getCount(); i++) {
            getItem(i).setChecked(checked);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.call_log_item, parent, false);
        final CallLogEntry entry = getItem(position);
        ((TextView) row.findViewById(R.id.log_name)).setText(entry.getName());
        ((TextView) row.findViewById(R.id.log_number)).setText(entry.getNumber());
        Date time = new Date(Long.parseLong(entry.getTimestamp()));
        ((TextView) row.findViewById(R.id.log_time)).setText(DateFormat.getDateFormat(getContext()).format(time)
                + " " + DateFormat.getTimeFormat(getContext()).format(time));
        ((TextView) row.findViewById(R.id.log_duration)).setText(DialerUtils.formatDuration(entry.getDuration()));
        CheckBox check = (CheckBox) row.findViewById(R.id.log_check);
        check.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        check.setChecked(entry.isChecked());
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                entry.setChecked(((CheckBox) v).isChecked());
            }
        });
        return row;
    }
}
