/*
 * Backs a list of calendar checkboxes with the shared ApplicationSession.allCalendarsList, whose
 * first entry acts as a select-all row. getView binds each row. On a click, it writes the new
 * state into the list and calls checkAndRefreshViews. That method keeps the first row in step with
 * the others, rebuilds ApplicationSession.calendarIds and saves the selection under the
 * checkedCalendars preference. It enables the OK button, and the cancel button if there is one,
 * only when something is selected. The adapter keeps no copy of the data and reads the shared list
 * directly.
 */
package com.gp.syncroid.lite;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;

public class CalendarsListAdapter extends BaseAdapter {

    LayoutInflater inflater;
    Context context;
    /**
     * Selects the tutorial cell layout in getView.
     */
    boolean isTutorial;
    ImageButton okBtn, cancelBtn;

    /**
     * cancelButton may be null; checkAndRefreshViews skips it in that case.
     */
    public CalendarsListAdapter(Context context, ImageButton okButton, ImageButton cancelButton, boolean isTutorial) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.isTutorial = isTutorial;
        okBtn = okButton;
        cancelBtn = cancelButton;
    }

    @Override
    public int getCount() {
        return ApplicationSession.allCalendarsList.size();
    }

    @Override
    public CalendarModel getItem(int position) {
        return ApplicationSession.allCalendarsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ApplicationSession.allCalendarsList.get(position).id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Recycled rows reuse the Holder stored in their tag, so findViewById runs only once per
        // newly inflated row.
        if (convertView == null) {
            if (isTutorial)
                convertView = inflater.inflate(R.layout.calendars_list_cell_tutorial, null);
            else
                convertView = inflater.inflate(R.layout.calendars_list_cell, null);
            holder = new Holder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.calendarsList_checkBox);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.checkBox.setChecked(ApplicationSession.allCalendarsList.get(position).isChecked);
        holder.checkBox.setText(ApplicationSession.allCalendarsList.get(position).calendarName);
        final Holder holder1 = holder;
        // A new listener is attached on every bind and replaces the one from the row's previous
        // position, so a recycled view always writes to its current position.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ApplicationSession.allCalendarsList.get(position).isChecked = holder1.checkBox.isChecked();

                checkAndRefreshViews(position);
            }
        });
        return convertView;
    }

    class Holder {
        CheckBox checkBox;
    }

    /**
     * checks and unchecks first option, and refresh listview
     */
    private void checkAndRefreshViews(int position) {

        // Rebuilt from scratch on every click; only the ids of rows after the first are ever
        // added.
        ApplicationSession.calendarIds.clear();

        Log.d("listview position", position + "");

        String calendarsString = "";

        // user checked 1st column
        if (position == 0) {
            // Select-all row clicked, so every other row takes its state. Example: with rows [all,
            // 5, 7] and "all" checked, rows 5 and 7 become checked, calendarIds becomes ["5","7"]
            // and the saved string is "all".
            if (ApplicationSession.allCalendarsList.get(position).isChecked)
                calendarsString = "all";
            for (int i = 1; i < getCount(); i++) {
                ApplicationSession.allCalendarsList.get(i).isChecked = ApplicationSession.allCalendarsList.get(position).isChecked;
                if (ApplicationSession.allCalendarsList.get(i).isChecked)
                    ApplicationSession.calendarIds.add("" + ApplicationSession.allCalendarsList.get(i).id);
            }
        }
        // user checked other option than 1st
        else {

            // The first row ends up checked only if every other row is, because the & folds their
            // states together. Example: [all, 5 on, 7 off] leaves the first row unchecked.
            ApplicationSession.allCalendarsList.get(0).isChecked = true;// initializing
            // first
            // column as
            // checked

            // checking if others are checked

            for (int i = 1; i < getCount(); i++) {

                ApplicationSession.allCalendarsList.get(0).isChecked = ApplicationSession.allCalendarsList.get(0).isChecked
                        & ApplicationSession.allCalendarsList.get(i).isChecked;

                if (ApplicationSession.allCalendarsList.get(i).isChecked)
                    ApplicationSession.calendarIds.add("" + ApplicationSession.allCalendarsList.get(i).id);
            }

            // if first option is checked
            if (ApplicationSession.allCalendarsList.get(0).isChecked)
                calendarsString = "all";
            // if other option is checked
            else {
                // Builds a comma-terminated id list; for example, rows 5 and 7 checked gives
                // "5,7,".
                for (int i = 1; i < getCount(); i++) {

                    if (ApplicationSession.allCalendarsList.get(i).isChecked)
                        calendarsString += ApplicationSession.allCalendarsList.get(i).id + ",";

                }
            }

        }

        // An empty string means nothing is selected, so confirming is blocked.
        if (calendarsString.equals(""))
            okBtn.setEnabled(false);
        else
            okBtn.setEnabled(true);
        if (cancelBtn != null) {
            if (calendarsString.equals(""))
                cancelBtn.setEnabled(false);
            else
                cancelBtn.setEnabled(true);

        }
        preferences.setString(context, "checkedCalendars", calendarsString);

        // Redraws every row, since clicking one row can change the checkboxes of others.
        notifyDataSetChanged();

    }
}
