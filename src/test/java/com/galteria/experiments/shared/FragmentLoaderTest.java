package com.galteria.experiments.shared;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.galteria.fragmentinterface.ExternallyAccessableFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FragmentLoaderTest {

    static final Fragment FRAGMENT = new Fragment();

    /** A class that makes its fragment accessible to other packages. */
    public static class Holder implements ExternallyAccessableFragment {
        @Override
        public Fragment getFragment() {
            return FRAGMENT;
        }
    }

    @Test
    public void loadsTheFragmentOfAnAccessibleClassAndFailsForAMissingPackageOrClass() {
        final Application app = RuntimeEnvironment.getApplication();
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "com.galteria.plugin";
        plugin.applicationInfo = new ApplicationInfo();
        plugin.applicationInfo.packageName = plugin.packageName;
        plugin.applicationInfo.sourceDir = "/data/app/com.galteria.plugin/base.apk";
        shadowOf(app.getPackageManager()).installPackage(plugin);

        assertSame(FRAGMENT, FragmentLoader.loadFragment(app, "com.galteria.plugin", Holder.class.getName()));

        assertThrows(RuntimeException.class,
                () -> FragmentLoader.loadFragment(app, "com.galteria.absent", Holder.class.getName()));
        // A class only in the other package's APK is looked for there through a DexClassLoader (on
        // this host, the JVM, no dex code can be defined, so that path ends here too).
        assertThrows(RuntimeException.class,
                () -> FragmentLoader.loadFragment(app, "com.galteria.plugin", "com.galteria.plugin.PluginFragment"));
    }
}
