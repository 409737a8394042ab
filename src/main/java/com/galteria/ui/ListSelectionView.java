/*
 * Inflates a list and a set button into this layout, exposes hooks for the list's adapter and item
 * clicks, and forwards taps on a bottom area to the set button. While a finger is down it stops
 * its parent from intercepting touches, so the whole gesture stays inside this view.
 */
package com.galteria.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.galteria.clockfragment.R;
import com.galteria.fragmentutils.ToggleableButton;

public class ListSelectionView extends RelativeLayout {

    private ListView mListView;
    private ToggleableButton mSetButton;

    public ListSelectionView(Context context) {
        // The shorter constructors chain to the three-argument one with null attributes and a
        // default style of 0, so init runs exactly once.
        this(context, null);
    }

    public ListSelectionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListSelectionView(
            Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        View.inflate(context, R.layout.view_selection_list, this);
        setClickable(true);
        mListView = (ListView) findViewById(R.id.toggleable_list);
        mSetButton = (ToggleableButton) findViewById(R.id.set_button);

        View bottomClickArea = findViewById(R.id.bottom_click_area);
        bottomClickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // callOnClick runs the set button's click listener, so the bottom area acts as an
                // enlarged set button.
                mSetButton.callOnClick();
            }
        });
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        mListView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // ACTION_DOWN asks the parent not to intercept the rest of the gesture, and UP or
            // CANCEL lifts that request so the parent handles later gestures normally.
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }

        return super.dispatchTouchEvent(ev);
    }

    public ToggleableButton getSetButton() {
        return mSetButton;
    }

    public void setAdapter(ListAdapter adapter) {
        mListView.setAdapter(adapter);
    }

}
