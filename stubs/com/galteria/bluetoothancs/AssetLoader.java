/*
 * Stand-in for the companion app's AssetLoader (another program on the watch), which installs the
 * looks: the current-look row (Model1_Steel, Auto, ANALOG) and the look's text attributes. Its
 * images are the placeholder files ImageProvider serves.
 */
package com.galteria.bluetoothancs;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.galteria.looks.LooksContract.CurrentLook;
import com.galteria.looks.LooksContract.Looks;

public final class AssetLoader {

    private static final String LOOK = "Model1_Steel";

    private AssetLoader() {
    }

    public static void install(ContentResolver resolver) {
        CurrentLook.insert(resolver, LOOK, "Auto", "ANALOG");
        // Text sizes in px for the 320 px screen; the accents keep their colour in typeFace.
        insert(resolver, Looks.STOPWATCH, 44, "Olio-Book-Monospace.otf");
        insert(resolver, Looks.TIMER, 44, "Olio-Book-Monospace.otf");
        insert(resolver, Looks.WEATHER, 22, "Olio-Regular.ttf");
        insert(resolver, Looks.SCHEDULE, 28, "Olio-Bold.ttf");
        insert(resolver, Looks.DAY_ACCENT_COLOR, -1, "#F39C12");
        insert(resolver, Looks.NIGHT_ACCENT_COLOR, -1, "#C0392B");
        insert(resolver, Looks.DIGITAL_CLOCK_HHMM, 52, "OlioLight-Regular.ttf");
        insert(resolver, Looks.DIGITAL_CLOCK_SS, 36, "Olio-Regular.ttf");
    }

    private static void insert(ContentResolver resolver, String attribute, int textSize, String typeFace) {
        ContentValues values = new ContentValues();
        values.put(Looks.COLUMN_NAME_LOOK_NAME, LOOK);
        values.put(Looks.COLUMN_NAME_ATTR_NAME, attribute);
        values.put(Looks.COLUMN_NAME_TEXT_SIZE, textSize);
        values.put(Looks.COLUMN_NAME_FONT_TYPEFACE, typeFace);
        resolver.insert(Looks.CONTENT_URI, values);
    }
}
