/*
 * Shows the phone page, where ActionAdapter builds three pages with the call info in the middle.
 * Once the activity exists, a RecordLoader watches the phone call status table. Each loaded status
 * goes to the call info fragment and sets the side pages' actions, and any state but 4 stops
 * ringing and clears them. wakeupAndRing needs the vibrator helper that onActivityCreated makes.
 */
package com.galteria.phone;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galteria.data.object.phone.PhoneCallStatus;
import com.galteria.fragmentutils.ActionAdapter;
import com.galteria.fragmentutils.ActionListFragment;
import com.galteria.fragmentutils.MultiPageTransformer;
import com.galteria.fragmentutils.PhoneCallActionListFragment;
import com.galteria.fragmentutils.StreamViewPager;
import com.galteria.fragmentutils.TopLevelLooksFragment;
import com.galteria.fragmentutils.TranslateTransition;
import com.galteria.fragmentutils.VibratorHelper;
import com.galteria.fragmentutils.ViewPagerTransitionManager;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;
import com.galteria.olios.model.loaders.RecordLoader;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.util.ALog;

import java.util.Collections;

/**
 * The phone page: the call's info between the actions the phone offers (left) and declining the
 * call (right), fed from the phone call status; an incoming call rings.
 */
public class PhoneFragment extends TopLevelLooksFragment implements CallInfoFragment.CallInfoFragmentListener {

    /**
     * A fixed id lets initLoader on a recreated fragment reuse the running loader and its last
     * status instead of starting another.
     */
    private static final int PHONE_CALL_LOADER_ID = 0xCA11;

    private StreamViewPager mViewPager;
    private ActionAdapter mAdapter;
    private CallInfoFragment mCallInfoFragment;
    private VibratorHelper mVibratorHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_phone, container, false);
        mViewPager = (StreamViewPager) rootView.findViewById(R.id.phone_view_pager);

        // A new call info fragment is made each time the view is made, and it reports its button
        // clicks back to this page.
        mCallInfoFragment = new CallInfoFragment();
        mCallInfoFragment.setListener(this);
        mAdapter = new ActionAdapter(getFragmentManager(), mViewPager,
                new ActionAdapter.ActionListFragmentFactory() {
                    @Override
                    public ActionListFragment create() {
                        return new PhoneCallActionListFragment();
                    }
                });
        mAdapter.setMiddleFragment(mCallInfoFragment);
        mViewPager.setAdapter(mAdapter);
        // Starts on the middle page so the call info shows first.
        mViewPager.setCurrentItem(ActionAdapter.PAGE_MIDDLE);
        mViewPager.setEnabled(false);
        mViewPager.setPageTransformer(true, new MultiPageTransformer(
                new ViewPagerTransitionManager(mViewPager, TranslateTransition.Orientation.HORIZONTAL)));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mVibratorHelper = new VibratorHelper(getActivity(), true);
        getLoaderManager().initLoader(PHONE_CALL_LOADER_ID, null, new LoaderManager.LoaderCallbacks<PhoneCallStatus>() {
            @Override
            public Loader<PhoneCallStatus> onCreateLoader(int id, Bundle args) {
                // The loader watches the status table's URI, taken from a record the factory
                // makes, and reloads through phoneCallStatus on each change while started.
                return new RecordLoader<PhoneCallStatus>(getActivity(),
                        DatabaseRecordMixins.baseUriForTable(PhoneCallStatus.staticFactory())) {
                    @Override
                    protected PhoneCallStatus load() {
                        return PhoneCallStatus.phoneCallStatus(getContext().getContentResolver());
                    }
                };
            }

            @Override
            public void onLoadFinished(Loader<PhoneCallStatus> loader, PhoneCallStatus status) {
                ALog.d("PhoneCall=UPDATE, State=%d", status.getCallState());
                mCallInfoFragment.setPhoneCallStatus(status);
                // Only an incoming call offers the phone's actions and declining.
                if (status.getCallState() == 4) {
                    // For state 4, the left page gets the phone's action messages and the right
                    // page the single hangup action.
                    mAdapter.setActions(status.getActionsMessages(),
                            Collections.singletonList(PhoneCallStatus.getHangupAction()));
                } else {
                    // Any other state ends the ringing started by wakeupAndRing and empties both
                    // side pages.
                    mVibratorHelper.cancel();
                    mAdapter.setActions(null, null);
                }
            }

            @Override
            public void onLoaderReset(Loader<PhoneCallStatus> loader) {
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper exists only once onActivityCreated has run, so this check covers a fragment
        // destroyed before that; cancelling stops any ringing still going.
        if (mVibratorHelper != null) {
            mVibratorHelper.cancel();
        }
    }

    /** Wakes the screen and rings (vibrates) until the call stops being incoming. */
    public void wakeupAndRing() {
        mVibratorHelper.vibrate(true);
    }

    @Override
    public void onLeftButtonClicked() {
        // The call info's left button slides the pager to the actions page, and true animates the
        // scroll.
        mViewPager.setCurrentItem(ActionAdapter.PAGE_LEFT, true);
    }

    @Override
    public void onRightButtonClicked() {
        // The right button slides the pager to the decline page.
        mViewPager.setCurrentItem(ActionAdapter.PAGE_RIGHT, true);
    }

    @Override
    public String getTitle() {
        return "PHONE";
    }

    @Override
    public void onAssetUpdated(LooksContext context, LookAsset asset) {
    }

    @Override
    public String[] getAssetNames() {
        // An empty array means the page asks for no look images, so onAssetUpdated has nothing to
        // handle.
        return new String[0];
    }
}
