/*
 * Checks the record loaders against the content provider. A user record loader delivers a
 * time-zone record and delivers it again after an update, and a unit loader delivers null for a
 * key with no row. The static pairing and call-status readers fall back to defaults, and the
 * pairing progress loader delivers a newly inserted row. Each test writes through the activity's
 * content resolver, then idles the main looper so change notifications and deliveries run before
 * asserting. Callbacks append to mDelivered, and its order is what the tests compare.
 */
package com.galteria.olios.model.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Loader;
import android.os.Looper;

import com.galteria.StandIns;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.data.object.bluetooth_status.PairingProgressLoader;
import com.galteria.data.object.phone.PhoneCallStatus;
import com.galteria.data.object.unit.ui.TimeZones;
import com.galteria.olios.model.record.DataRecords;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.state.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordLoadersTest {

    private Activity mActivity;
    private ContentResolver mResolver;
    /**
     * Filled by callbacks in delivery order; JUnit makes a new test instance per test, so it
     * starts empty each time.
     */
    private final List<Object> mDelivered = new ArrayList<>();

    @Before
    public void setUp() {
        StandIns.register();
        // A plain activity taken through setup gives the loaders a LoaderManager and a content
        // resolver.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mResolver = mActivity.getContentResolver();
    }

    private void storeTimeZones(String olsonId) {
        ContentValues values = new ContentValues();
        values.put(DataRecords.COLUMN_NAME_TYPE, "time-zones");
        values.put(DataRecords.COLUMN_NAME_DATA,
                "{\"timeZones\":[{\"olsonId\":\"" + olsonId + "\",\"displayName\":\"City\",\"enabled\":true}]}");
        // Updates the existing time-zones row, or inserts one when no row was updated, so two
        // calls leave one row holding the newer zone.
        if (mResolver.update(DataRecords.USER_CONTENT_URI, values, "type='time-zones'", null) == 0) {
            mResolver.insert(DataRecords.USER_CONTENT_URI, values);
        }
        // Idles so the content change reaches any registered loader before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userRecordIsDeliveredAndDeliveredAgainAfterItChanges() {
        storeTimeZones("Europe/London");
        final List<Loader<TimeZones>> changes = new ArrayList<>();
        LoaderManager.LoaderCallbacks<TimeZones> callbacks = new UserLoaderConfig<>()
                .activity(mActivity)
                .loaderId(7)
                .type("time-zones")
                .updater(new OnUpdate<TimeZones>() {
                    @Override
                    public void onUpdate(TimeZones data) {
                        // Records only the first zone's id, the one storeTimeZones wrote.
                        mDelivered.add(data.getTimeZones().get(0).getOlsonId());
                    }
                })
                .runWhenChange(new AlwaysRun<TimeZones>() {
                    @Override
                    public void run(Loader<TimeZones> loader) {
                        // Collects each loader this hook runs with; the test expects one call
                        // across both deliveries.
                        changes.add(loader);
                    }
                })
                .createLoader();
        // The id passed here, 7, matches the one given to the config.
        mActivity.getLoaderManager().restartLoader(7, null, callbacks);
        shadowOf(Looper.getMainLooper()).idle();

        storeTimeZones("Asia/Hong_Kong");

        // London comes from the first load, then Hong Kong after the update.
        assertEquals(List.of("Europe/London", "Asia/Hong_Kong"), mDelivered);
        assertEquals(1, changes.size());
    }

    @Test
    public void missingRecordsGiveNullWhereCheckedAndADefaultWhereUsedAtOnce() {
        ContentValues otherUnit = new ContentValues();
        // The unit row uses a different key, so the loader's key this-unit matches no row.
        otherUnit.put(DataRecords.COLUMN_NAME_TYPE, Unit.TYPE_NAME);
        otherUnit.put(DataRecords.COLUMN_NAME_KEY, "another-unit");
        otherUnit.put(DataRecords.COLUMN_NAME_DATA, "{\"unitId\":\"another-unit\"}");
        mResolver.insert(DataRecords.UNIT_CONTENT_URI, otherUnit);
        new UnitLoaderConfig<>().activity(mActivity).loaderId(1).type(Unit.TYPE_NAME).key("this-unit")
                .updater(new OnUpdate<Unit>() {
                    @Override
                    public void onUpdate(Unit unit) {
                        mDelivered.add(unit);
                    }
                }).register();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, mDelivered.size());
        // With its keyed row missing, the loader still delivers once, with null.
        assertNull(mDelivered.get(0));
        // With no rows, the static readers give defaults: pairing status 0 and call state 6.
        assertEquals(0, PairingProgress.pairingProgress(mResolver).getPairingStatus());
        assertEquals(6, PhoneCallStatus.phoneCallStatus(mResolver).getCallState());
    }

    @Test
    public void pairingProgressLoaderDeliversANewStatus() {
        PairingProgressLoader loader = new PairingProgressLoader(mActivity);
        // Listener id 0; the callback records each delivered status.
        loader.registerListener(0, new Loader.OnLoadCompleteListener<PairingProgress>() {
            @Override
            public void onLoadComplete(Loader<PairingProgress> loader, PairingProgress data) {
                mDelivered.add(data.getPairingStatus());
            }
        });
        loader.startLoading();
        shadowOf(Looper.getMainLooper()).idle();

        ContentValues values = new ContentValues();
        // Inserts a pairing row with status 5 under the table's base URI, which the loader must
        // notice.
        values.put(PairingProgress.COLUMN_NAME_PAIRING_STATUS, 5);
        mResolver.insert(DatabaseRecordMixins.baseUriForTable(PairingProgress.TABLE_NAME), values);
        shadowOf(Looper.getMainLooper()).idle();

        // Status 0 before any row exists, then 5 after the insert.
        assertEquals(List.of(0, 5), mDelivered);
    }
}
