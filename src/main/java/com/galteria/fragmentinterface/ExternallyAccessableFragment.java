/*
 * Lets an object hand out the Fragment it stands for.
 */
package com.galteria.fragmentinterface;

import android.app.Fragment;

public interface ExternallyAccessableFragment {
    public Fragment getFragment();
}
