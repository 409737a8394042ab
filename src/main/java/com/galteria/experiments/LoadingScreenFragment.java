/*
 * A fragment that shows a loading screen with a message: newInstance stores the message in the
 * argument bundle, and onCreateView inflates the loading layout and copies that message into its
 * text view.
 */
package com.galteria.experiments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galteria.custom.CustomTextView;

public class LoadingScreenFragment extends Fragment {
	private static final String ARG_MESSAGE = "arg_message";

	public static LoadingScreenFragment newInstance(String message)
	{
		LoadingScreenFragment fragment = new LoadingScreenFragment();

		Bundle args = new Bundle();
		args.putString(ARG_MESSAGE, message);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contents = inflater.inflate(R.layout.loading_screen, container, false);

		CustomTextView text = (CustomTextView) contents.findViewById(R.id.text);
		// This assumes the fragment was created through newInstance; without arguments,
		// getArguments() returns null and this line throws.
		text.setText(getArguments().getString(ARG_MESSAGE));

		return contents;
	}
	
}
