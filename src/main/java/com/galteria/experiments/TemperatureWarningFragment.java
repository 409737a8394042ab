/*
 * A looks-driven fragment that shows the temperature warning layout. It requests one icon asset by
 * name, and when that asset arrives in onAssetUpdated it sets the decoded bitmap on the icon view
 * found in onCreateView.
 */
package com.galteria.experiments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galteria.fragmentutils.LooksFragment;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;

public class TemperatureWarningFragment extends LooksFragment {

	private ImageView mIcon;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.temp_warn_fragment, container, false);

		mIcon = (ImageView) root.findViewById(R.id.icon);

		return root;
	}

	@Override
	public void onAssetUpdated(LooksContext context, LookAsset asset) {
		// Any other asset name is ignored. mIcon must already have been set by onCreateView when
		// an update arrives, or this line throws.
		switch (asset.name) {
			case "icon_setting_temperature.png":
				mIcon.setImageBitmap(asset.asBitmap());
				break;
			default:
				break;
		}
	}

	@Override
	public String[] getAssetNames() {
		return new String[] {
				"icon_setting_temperature.png"
		};
	}


}
