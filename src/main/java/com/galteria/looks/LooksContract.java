/*
 * Defines the content-provider contract for two tables, looks and currentlook: authorities, URIs,
 * MIME types, column names and CREATE TABLE statements. It also holds static helpers that insert,
 * query, convert and delete rows through a ContentResolver. Each read helper projects its columns
 * in a fixed order, and contentValuesFromCursor then reads cursor columns by position, so the
 * projection and the converter must change together. Most query helpers catch exceptions, log them
 * and return whatever they had collected; the single-value getters of CurrentLook do not catch.
 */
package com.galteria.looks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.galteria.util.ALog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Codifies the contract for looks in the database
 */
public final class LooksContract
{
    /**
     * Only static members are used, so the class cannot be instantiated.
     */
    private LooksContract(){}

    /*
     * Table LOOKS to store every look
     */
    public static final class Looks implements BaseColumns
    {
        /**
         * Forms the host part of every Looks URI below.
         */
        public static final String AUTHORITY = "com.galteria.provider.Looks";

        private static final String SCHEME = "content://";
        private static final String PATH_LOOK = "/looks";
        private static final String PATH_LOOK_ID = "/looks/";

        public static final int LOOK_ID_PATH_POSITION = 1;
        /**
         * The item type describes a single row and the dir type describes a set of rows; both use
         * the vnd.olio.look subtype.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/vnd.olio.look";
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.olio.look";
        public static final Uri CONTENT_URI =  Uri.parse(SCHEME + AUTHORITY + PATH_LOOK);
        public static final Uri CONTENT_ID_URI_BASE
                = Uri.parse(SCHEME + AUTHORITY + PATH_LOOK_ID);
        public static final Uri CONTENT_ID_URI_PATTERN
                = Uri.parse(SCHEME + AUTHORITY + PATH_LOOK_ID + "/#");
        /**
         * Orders rows by ascending row id.
         */
        public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

        public static final String TABLE_NAME = "looks";

        public static final String COLUMN_NAME_LOOK_NAME = "name";
        /**
         * getValuesForLook groups rows by this column.
         */
        public static final String COLUMN_NAME_ATTR_NAME = "attrName";
        // name of text size
        public static final String COLUMN_NAME_TEXT_SIZE = "textSize";
        public static final String COLUMN_NAME_FONT_TYPEFACE = "typeFace";

        public static final String STOPWATCH = "stopwatch";
        public static final String TIMER = "timer";
        public static final String WEATHER = "weather";
        public static final String SCHEDULE = "schedule";

        // Accents
        public static final String DAY_ACCENT_COLOR = "day_accent_color";
        public static final String NIGHT_ACCENT_COLOR = "night_accent_color";

        // Digital clock attributes
        public static final String DIGITAL_CLOCK_HHMM = "digital_clock_hh_mm";
        public static final String DIGITAL_CLOCK_SS = "digital_clock_ss";

        /**
         * _ID is an autoincrementing integer key. The four data columns follow in the same order
         * as getColumnsForExtraction.
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_NAME_LOOK_NAME + " TEXT, "
                + COLUMN_NAME_ATTR_NAME + " TEXT, "
                + COLUMN_NAME_TEXT_SIZE + " INTEGER, "
                + COLUMN_NAME_FONT_TYPEFACE + " TEXT)";

        private Looks(){}

        /**
         * Exceptions from the insert propagate to the caller, unlike delete. The log line runs
         * only after a successful insert.
         */
        public static final void insert(ContentResolver cr, Look look)
        {
            cr.insert(CONTENT_URI, getLookContentValues(look));
            ALog.d("Inserted new looks: %s", look.getName());
        }

        public static final String[] getColumnsForExtraction()
        {
            // This order fixes the cursor positions 0 to 3 that contentValuesFromCursor reads. A
            // new array is built on each call.
            return new String[] {
                    COLUMN_NAME_LOOK_NAME, COLUMN_NAME_ATTR_NAME, COLUMN_NAME_TEXT_SIZE,
                    COLUMN_NAME_FONT_TYPEFACE };
        }

        /**
         * Reads by position: 0 name, 1 attrName, 2 textSize as an int, 3 typeface. The cursor must
         * come from the projection above, or values land under the wrong keys.
         */
        public static final ContentValues contentValuesFromCursor(Cursor lookRow)
        {
            ContentValues values = new ContentValues();

            values.put(COLUMN_NAME_LOOK_NAME, lookRow.getString(0));
            values.put(COLUMN_NAME_ATTR_NAME, lookRow.getString(1));
            values.put(COLUMN_NAME_TEXT_SIZE, lookRow.getInt(2));
            values.put(COLUMN_NAME_FONT_TYPEFACE, lookRow.getString(3));

            return values;
        }

        /**
         * Collects every row the URI addresses, in cursor order. The list is never null: it is
         * empty when the cursor is null, and partial if an exception stops the loop.
         */
        public static List<ContentValues> contentValuesForURI(ContentResolver contentResolver,
                Uri uri)
        {
            Cursor lookCursor = null;
            final String[] PROJECTION = getColumnsForExtraction();

            List<ContentValues> values = new LinkedList<ContentValues>();

            try{
                // With no selection, arguments or sort order, every row the URI covers comes back
                // in the provider's default order.
                lookCursor = contentResolver.query(uri, PROJECTION, null, null, null);
                if(lookCursor!=null){
                    while(lookCursor.moveToNext()){
                        values.add(contentValuesFromCursor(lookCursor));
                    }
                }
            }catch(Exception e){
                ALog.e("Could not extract looks from the database. Uri %s", uri.toString());
            }finally{
                // Closing in finally releases the cursor even after a failed read.
                if(lookCursor!=null){
                    lookCursor.close();
                }
            }
            return values;

        }

        /**
         * This method is used to get the column values for a given look.
         * @param out Container of the output look values.
         * @param contentResolver The content resolver.
         * @param uri The URI.
         */
        public static void getValuesForLook(Map<String, ContentValues> out, ContentResolver contentResolver,
                                    Uri uri)
        {
            Cursor lookCursor = null;
            final String[] PROJECTION = getColumnsForExtraction();

            try
            {
                // Rows are added to the caller's map without clearing it first, so earlier
                // contents stay unless overwritten.
                lookCursor = contentResolver.query(uri, PROJECTION, null, null, null);
                if (lookCursor != null)
                {
                    while (lookCursor.moveToNext())
                    {
                        ContentValues content = contentValuesFromCursor(lookCursor);
                        // Keyed by attrName, so a later row with the same attrName replaces an
                        // earlier one.
                        out.put(content.getAsString(COLUMN_NAME_ATTR_NAME), content);
                    }
                }
            } catch (Exception e)
            {
                ALog.e("Could not extract looks from the database. Uri %s", uri.toString());
            } finally
            {
                if (lookCursor != null)
                {
                    lookCursor.close();
                }
            }
        }

        /**
         * Dumps the whole looks table keyed by look name. Rows that share a name overwrite one
         * another, and the last row in sort order wins. For two rows named "sport", only the later
         * one remains. On an exception it logs and returns what was read so far.
         */
        public static Map<String, ContentValues> databaseDump(ContentResolver contentResolver, String order)
        {
            Cursor valuesCursor = null;
            final String[] PROJECTION = getColumnsForExtraction();
            Map<String, ContentValues> values = new HashMap<>();

            try
            {
                // order is passed as the sort order, so the caller decides which duplicate ends up
                // last.
                valuesCursor = contentResolver.query(CONTENT_URI, PROJECTION, null, null, order);
                while (valuesCursor.moveToNext())
                {
                    ContentValues cv = contentValuesFromCursor(valuesCursor);
                    values.put(cv.getAsString(COLUMN_NAME_LOOK_NAME), cv);
                }
            } catch (Exception e)
            {
                ALog.e("Exception in getting the database dump.", e);
            } finally
            {
                if (valuesCursor != null)
                {
                    valuesCursor.close();
                }
            }
            return values;
        }

        /**
         * Sets three of the four data columns; attrName is not put here.
         */
        public static final ContentValues getLookContentValues(Look look)
        {
            ContentValues lookValues = new ContentValues();
            lookValues.put(COLUMN_NAME_LOOK_NAME, look.getName());
            lookValues.put(COLUMN_NAME_TEXT_SIZE, look.getTextSize());
            lookValues.put(COLUMN_NAME_FONT_TYPEFACE, look.getBackgroundColor());
            return lookValues;
        }

        public static final void delete(ContentResolver cr, String lookName)
        {
            try{
                // The name is bound as a selection argument rather than concatenated, so quotes in
                // it do not alter the statement. Every row with that name is removed, and a
                // failure is logged, not thrown.
                cr.delete(CONTENT_URI, COLUMN_NAME_LOOK_NAME + " = ?", new String[]{lookName});
            }catch(Exception e){
                ALog.e("Look: %s could not be deleted.", lookName);
            }
        }

    }//End of Looks


    /**
     * Table CURRENTLOOK to store current look for the system.
     * This table should have only one row.
     */
    public static final class CurrentLook implements BaseColumns
    {
        /**
         * A separate authority from Looks, so current-look URIs reach a different provider path.
         */
        public static final String AUTHORITY = "com.galteria.provider.CurrentLook";
        public static final int CURRENTLOOK_ID_PATH_POSITION = 1;
        public static final String TABLE_NAME = "currentlook";

        private static final String SCHEME = "content://";
        private static final String PATH_LOOK = "/currentlook";
        private static final String PATH_LOOK_ID = "/currentlook/";

        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_MODE = "mode";
        public static final String COLUMN_NAME_FORMAT = "format";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/vnd.olio.currentlook";
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.olio.currentlook";
        public static final Uri CONTENT_URI =  Uri.parse(SCHEME + AUTHORITY + PATH_LOOK);
        public static final Uri CONTENT_ID_URI_BASE
                = Uri.parse(SCHEME + AUTHORITY + PATH_LOOK_ID);
        public static final Uri CONTENT_ID_URI_PATTERN
                = Uri.parse(SCHEME + AUTHORITY + PATH_LOOK_ID + "/#");
        public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

        /**
         * Three text data columns after the autoincrement key, in the order the projection uses.
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_NAME_NAME + " TEXT, "
                + COLUMN_NAME_MODE + " TEXT, "
                + COLUMN_NAME_FORMAT + " TEXT)";

        private CurrentLook(){
            //empty constructor
        }

        public static final void insert(ContentResolver cr,
                                        String currentLookName,
                                        String currentMode,
                                        String currentFormat)
        {
            // Adds a row without removing existing ones. Keeping a single row therefore depends on
            // callers deleting first; otherwise the getters below read only one of several rows.
            cr.insert(
                    CONTENT_URI,
                    getCurrentLookContentValues(currentLookName, currentMode, currentFormat));
            ALog.d("Inserted new looks: %s (mode %s)", currentLookName, currentMode);
        }

        public static final String[] getColumnsForExtraction()
        {
            // Fixes positions 0 to 2 for contentValuesFromCursor.
            return new String[] {
                    COLUMN_NAME_NAME,
                    COLUMN_NAME_MODE,
                    COLUMN_NAME_FORMAT
            };
        }

        public static final ContentValues contentValuesFromCursor(Cursor currentLookRow)
        {
            ContentValues values = new ContentValues();

            // Reads by position: 0 name, 1 mode, 2 format.
            values.put(COLUMN_NAME_NAME, currentLookRow.getString(0));
            values.put(COLUMN_NAME_MODE, currentLookRow.getString(1));
            values.put(COLUMN_NAME_FORMAT, currentLookRow.getString(2));

            return values;
        }

        public static List<ContentValues> contentValuesForURI(
                ContentResolver contentResolver,
                Uri uri)
        {
            Cursor lookCursor = null;
            // Built inline but in the same order as getColumnsForExtraction, which
            // contentValuesFromCursor depends on.
            final String[] PROJECTION = new String[] {
                    COLUMN_NAME_NAME,
                    COLUMN_NAME_MODE,
                    COLUMN_NAME_FORMAT,
            };

            List<ContentValues> values = new LinkedList<ContentValues>();

            try
            {
                lookCursor = contentResolver.query(uri, PROJECTION, null, null, null);
                if(lookCursor!=null){
                    while(lookCursor.moveToNext()){
                        values.add(contentValuesFromCursor(lookCursor));
                    }
                }
            }
            catch(Exception e)
            {
                ALog.e("Could not extract looks from the database. Uri %s", uri.toString());
            }
            finally
            {
                if(lookCursor!=null){
                    lookCursor.close();
                }
            }
            // Never null: empty when the cursor is null or the query throws before any row is
            // read.
            return values;
        }

        /**
         * Each row is stored under three keys: its name, its mode and its format. A row
         * ("classic", "day", "24h") therefore appears under "classic", "day" and "24h", all
         * pointing to the same values. A later row sharing any of those strings replaces the
         * earlier one under that key.
         */
        public static Map<String, ContentValues> databaseDump(ContentResolver contentResolver,
                                                              String order)
        {
            Cursor valuesCursor = null;
            final String[] PROJECTION = getColumnsForExtraction();
            Map<String, ContentValues> values = new HashMap<>();
            try
            {
                valuesCursor = contentResolver.query(CONTENT_URI, PROJECTION, null, null, order);
                while (valuesCursor.moveToNext())
                {
                    ContentValues cv = contentValuesFromCursor(valuesCursor);
                    values.put(cv.getAsString(COLUMN_NAME_NAME), cv);
                    values.put(cv.getAsString(COLUMN_NAME_MODE), cv);
                    values.put(cv.getAsString(COLUMN_NAME_FORMAT), cv);
                }
            }
            catch (Exception e)
            {
                ALog.e("Exception in getting the database dump.", e);
            }
            finally
            {
                if (valuesCursor != null)
                {
                    valuesCursor.close();
                }
            }
            return values;
        }

        public static final ContentValues getCurrentLookContentValues(String currentLookName,
                                                                      String currentMode,
                                                                      String currentFormat)
        {
            ContentValues lookValues = new ContentValues();
            lookValues.put(COLUMN_NAME_NAME, currentLookName);
            lookValues.put(COLUMN_NAME_MODE, currentMode);
            lookValues.put(COLUMN_NAME_FORMAT, currentFormat);
            return lookValues;
        }

        public static final String getCurrentLookName(ContentResolver cr)
        {
            // LIMIT 1 is appended to the sort-order argument to ask for a single row. With several
            // rows, the name that sorts first ascending is the one returned.
            Cursor cursor = cr.query(
                    CONTENT_URI,
                    new String[]{COLUMN_NAME_NAME},
                    null,
                    null,
                    COLUMN_NAME_NAME + " LIMIT 1");

            // Stays the empty string when the table has no rows.
            String currentLook = "";
            if (cursor.moveToNext())
            {
                currentLook = cursor
                        .getString(cursor.getColumnIndex(COLUMN_NAME_NAME));
            }
            // The cursor is closed only on the normal path, because no try/finally surrounds this
            // read.
            cursor.close();
            return currentLook;
        }

        public static final String getCurrentMode(ContentResolver cr)
        {
            // Same single-row pattern, sorted by mode, so the smallest mode value ascending is
            // returned when several rows exist.
            Cursor cursor = cr.query(
                    CONTENT_URI,
                    new String[]{COLUMN_NAME_MODE},
                    null,
                    null,
                    COLUMN_NAME_MODE + " LIMIT 1");

            String currentMode = "";
            if (cursor.moveToNext())
            {
                currentMode = cursor
                        .getString(cursor.getColumnIndex(COLUMN_NAME_MODE));
            }
            cursor.close();
            return currentMode;
        }

        public static final String getCurrentFormat(ContentResolver cr)
        {
            // Same pattern, sorted by format. An empty table gives the empty string.
            Cursor cursor = cr.query(
                    CONTENT_URI,
                    new String[]{COLUMN_NAME_FORMAT},
                    null,
                    null,
                    COLUMN_NAME_FORMAT + " LIMIT 1");

            String currentFormat = "";
            if (cursor.moveToNext())
            {
                currentFormat = cursor
                        .getString(cursor.getColumnIndex(COLUMN_NAME_FORMAT));
            }
            cursor.close();
            return currentFormat;
        }

        public static final void delete(ContentResolver cr, String currentLookName)
        {
            try
            {
                // Removes every current-look row with that name. Errors are logged and swallowed,
                // so callers get no signal of failure.
                cr.delete(CONTENT_URI, COLUMN_NAME_NAME + " = ?", new String[]{currentLookName});
            }
            catch(Exception e)
            {
                ALog.e("Current Look: %s could not be deleted.", currentLookName);
            }
        }
    }
}
