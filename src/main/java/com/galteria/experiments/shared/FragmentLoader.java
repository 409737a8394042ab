package com.galteria.experiments.shared;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.galteria.fragmentinterface.ExternallyAccessableFragment;

import dalvik.system.DexClassLoader;

import java.io.File;

public class FragmentLoader {

	/**
	 * Returns the fragment from the named class, which must implement
	 * ExternallyAccessableFragment. It throws RuntimeException if the package or class is missing,
	 * the class is only in a package not signed as this app, the instance cannot be created, or
	 * getFragment() returns null.
	 */
	public static Fragment loadFragment(Context context, String packageName, String fragmentFullPath) {
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
			String apkPath = appInfo.sourceDir;

			File dexOutputDir = context.getCacheDir();
			Class<?> fragKlass = null;
			boolean loadedByDefaultLoader = true;
			try {
				// A class already on the app's own class path is used directly. The other
				// package's APK is loaded only when this fails, and only if it is signed as this app.
				fragKlass = Class.forName(fragmentFullPath);
			} catch (ClassNotFoundException ex) {
				loadedByDefaultLoader = false;
			}

			if (!loadedByDefaultLoader
					&& pm.checkSignatures(context.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH) {
				// The app loader is the parent, so ExternallyAccessableFragment resolves to the
				// same class in both loaders and the cast below matches.
				DexClassLoader cl = new DexClassLoader(apkPath, dexOutputDir.getAbsolutePath(), null, context.getApplicationContext().getClassLoader());
				fragKlass = cl.loadClass(fragmentFullPath);
			}
			if (fragKlass != null) {
				// A class that does not implement the interface throws ClassCastException, which
				// is not caught here.
				ExternallyAccessableFragment holder = ExternallyAccessableFragment.class.cast(fragKlass.newInstance());
				if (holder != null) {
					Fragment result = holder.getFragment();
					if (result != null) {
						return result;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		throw new RuntimeException("Unable to load " + fragmentFullPath);
	}
}
