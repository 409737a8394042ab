/*
 * Fills the list with AlarmModel's day options and renders each one as a non-clickable toggle
 * button whose pressed state mirrors the current alarm model. Replacing the model through
 * setAlarmModel refreshes every row.
 */
package com.galteria.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.galteria.data.object.alarm.AlarmModel;
import com.galteria.fragmentutils.ButtonState;
import com.galteria.fragmentutils.ToggleableButton;

/**
 * An adapter listing the alarm day options as buttons, each shown pressed when that day is selected
 * in the alarm model.
 */
public class AlarmListSelectionAdapter extends ArrayAdapter<String> {

    private final int mTextViewResourceId;
    private int mIndexOfToggleAllButton = -1;
    private AlarmModel mAlarmModel;

    public AlarmListSelectionAdapter(Context context, int resource,
                                     int textViewResourceId) {
        super(context, resource, textViewResourceId);
        this.mTextViewResourceId = textViewResourceId;
        // Starts with a fresh model so that getView has one to query before setAlarmModel is first
        // called.
        mAlarmModel = new AlarmModel();
        addAll(AlarmModel.DAY_OPTIONS);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        final String item = this.getItem(position);

        final int day = AlarmModel.toDay(item);

        final ToggleableButton button = ((ToggleableButton) view.findViewById(mTextViewResourceId));
        button.setText(item);
        // no visual delay on state change
        button.setDoNotTimeoutVisualToggle(true);
        // disable click
        button.setClickable(false);

        // Day 0 is also shown pressed when the model is a one-time alarm, even if isRepeatingDay
        // returns false for it.
        if (mAlarmModel.isRepeatingDay(day)
                || (day == 0 && mAlarmModel.isOnce())) {

            button.setState(ButtonState.PRESSED);

        } else {

            button.setState(ButtonState.UNPRESSED);
        }
        button.resetBackground();

        return view;
    }

    public AlarmModel getAlarmModel() {
        return mAlarmModel;
    }

    public void setAlarmModel(AlarmModel alarmModel) {
        this.mAlarmModel = alarmModel;
        // notifyDataSetChanged makes the list call getView again, so each button reflects the new
        // model.
        notifyDataSetChanged();
    }


}
