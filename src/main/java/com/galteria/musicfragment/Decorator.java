/*
 * Keeps a process-wide map of string display settings that is persisted as a properties file. The
 * first getInstance call builds the single instance, and its constructor loads the file straight
 * away. set writes one value and immediately rewrites the whole file from the map. The typed
 * getters read only the in-memory map and fall back to a caller default when a key is absent or
 * unparsable. Calling loadNewSettings replaces the map with the file's current contents.
 */
package com.galteria.musicfragment;

import android.graphics.Color;
import android.os.Environment;

import com.galteria.util.ALog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Decorator {
    public static final String FONT_COLOR = "font_color";
    public static final String CUSTOM_FONT = "custom_font";
    public static final String DEFAULT_BACKGROUND_COLOR = "default_background_color";
    public static final String DEFAULT_BACKGROUND_IMAGE = "default_background_image";
    public static final String DEFAULT_BORDER_COLOR = "default_border_color";
    public static final String WATCH_STYLE = "watch_style";
    
    /**
     * Holds every setting as text; values from set are stored through toString.
     */
    private Map<String, String> mData;
    
    private static Decorator INSTANCE = null;
    
    /**
     * Starts with an empty map so that getters still work if the file is missing or unreadable.
     */
    private Decorator() {
        mData = new HashMap<String, String>();
        loadNewSettings();
    }
    
    public static Decorator getInstance() {
        if (Decorator.INSTANCE == null) {
            Decorator.INSTANCE = new Decorator();
        }
        return Decorator.INSTANCE;
    }
    
    public File getDecoratorSettingsFile() {
        // The folder is created on every call, so callers can open the returned file without
        // checking whether it exists.
        File towerDirectory = new File(Environment.getExternalStorageDirectory()
                + File.separator + "olio" + File.separator);
        towerDirectory.mkdirs();
        return new File(towerDirectory, "decorator.txt");
    }

    private void saveToFile() {
        Properties prop = new Properties();
        // Writes the full map, not just the changed key, so the file always mirrors memory after a
        // set.
        prop.putAll(mData);
        try (FileOutputStream out = new FileOutputStream(getDecoratorSettingsFile())) {
            prop.store(out, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void loadFromFile() {
        ALog.d("Loading new decorator settings");
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream(getDecoratorSettingsFile())) {
            prop.load(in);
            // The map is replaced only after a successful load, so a failed read keeps the
            // previous settings.
            mData = new HashMap<String, String>((Map) prop);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    

    /**
     * Re-load the decorator settings from the settings file.
     */
    public void loadNewSettings() {
        loadFromFile();
    }
    
    public void set(String key, Object val) {
        // A null val throws here before anything is stored or saved.
        mData.put(key, val.toString());
        saveToFile();
    }
    
    public String get(String key) {
        return mData.get(key);
    }
    
    public int getInt(String key, int defaultVal) {
        try {
            String res = get(key);
            // An absent key returns defaultVal without logging; a value such as "12px" logs a
            // warning and also returns defaultVal.
            if (res != null)
                return Integer.parseInt(res);
        } catch (NumberFormatException e) {
            ALog.w("Could not parse int from decorator string");
        }
        return defaultVal;
    }
    
    public int getColor(String key, int defaultColor) {
        String colorString = getString(key, null);
        if (colorString != null) {
            try {
                // Android accepts forms like "#FF0000" (opaque red) or "#80FF0000"; any other text
                // logs an error and yields defaultColor.
                return Color.parseColor(colorString);
            } catch (IllegalArgumentException e) {
                ALog.e("Illegal color format.");
            }
        }
        return defaultColor;
    }
    
    public String getString(String key, String defaultString) {
        String res = get(key);
        if (res == null) {
            res = defaultString;
        }
        return res;
    }
}
