/*
 * Inflates the force-update layout, finds its toggleable button and routes every click on the root
 * view to that button, so the whole screen acts as one large button.
 */
package com.galteria.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galteria.fragmentutils.ButtonState;
import com.galteria.fragmentutils.LooksFragment;
import com.galteria.fragmentutils.OnStateChangeListener;
import com.galteria.fragmentutils.ToggleableButton;

/**
 * A placeholder screen whose button has no back-end functionality.
 */

public class UpdateFragment extends LooksFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_force_update, container, false);

        final ToggleableButton button = (ToggleableButton) rootView.findViewById(R.id.button);

        // The state listener is empty, so changes to the button's state trigger nothing further.
        button.setOnStateChangedListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(ButtonState newState) {

            }
        });

        // callOnClick runs the button's own click listener, so taps outside the button still press
        // it.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button.callOnClick();
            }
        });

        return rootView;
    }
}
