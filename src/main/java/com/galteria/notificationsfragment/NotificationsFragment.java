/*
 * Builds one side of a notifications screen whose side, left or right, comes from the fragment
 * arguments and decides the pager id, which navigation arrow is hidden, and how the embedded
 * StreamFragment queries and sorts its items. onCreateView wires that StreamFragment into an
 * ActionAdapter as its middle fragment, installs the adapter on a StreamViewPager, and keeps the
 * pager on item 1, which onResume and center() also return to. Detail-pane calls are forwarded to
 * the StreamFragment, so they need onCreateView to have run first. The arrow images come from the
 * looks assets: getAssetNames asks for one image per side, and onAssetUpdated puts it on the arrow
 * that side keeps.
 */
package com.galteria.notificationsfragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.fragmentutils.ActionAdapter;
import com.galteria.fragmentutils.ActionListFragment;
import com.galteria.fragmentutils.LooksFragment;
import com.galteria.fragmentutils.MultiPageTransformer;
import com.galteria.fragmentutils.NotificationsActionListFragment;
import com.galteria.fragmentutils.StreamViewPager;
import com.galteria.fragmentutils.TranslateTransition;
import com.galteria.fragmentutils.ViewPagerTransitionManager;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;

public class NotificationsFragment extends LooksFragment {

    /**
     * onCreateView and getAssetNames treat any value other than SIDE_LEFT as the right side, but
     * onAssetUpdated checks for SIDE_RIGHT exactly.
     */
    public static final int SIDE_LEFT = 0;
    public static final int SIDE_RIGHT = 1;
    private static final String ARG_SIDE = "side";


    private StreamViewPager mViewPager;
    private StreamFragment mStreamFragment;

    /**
     * Declared with no members or retention, so it only marks side ints and adds no check of its
     * own.
     */
    public @interface Side {}

    private @Side int mSide;
    private ImageView mLeftArrow;
    private ImageView mRightArrow;
    private ActionAdapter mAdapter;


    public NotificationsFragment() {
        // Required empty public constructor
    }

    /**
     * Create the fragment through this method, since onCreate reads the side back out of the
     * arguments bundle it sets.
     */
    public static NotificationsFragment newInstance(@Side int side) {
        NotificationsFragment fragment = new NotificationsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SIDE, side);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSide = getArguments().getInt(ARG_SIDE);
    }

    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.fragment_expandable_listview, container, false);
        mViewPager = (StreamViewPager)rootView.findViewById(R.id.view_pager);
        mLeftArrow  = (ImageView) rootView.findViewById(R.id.left_arrow);
        mRightArrow  = (ImageView) rootView.findViewById(R.id.right_arrow);

        // Both sides inflate the same layout, so each side gives its pager its own id. Each side
        // also hides the arrow on its own edge. Left builds a StreamFragment sorted by date, right
        // one sorted by priority.
        if (mSide == SIDE_LEFT) {
            mViewPager.setId(R.id.earlier_view_pager);
            mLeftArrow.setVisibility(View.GONE);
            mStreamFragment = StreamFragment.newInstance(SIDE_LEFT, StreamFragment.LABEL_LEFT, StreamFragment.QUERY_SELECTION_LEFT,
                    StreamFragment.QUERY_SORT_NOTIFICATIONS_DATE, false, true);
        } else {
            mViewPager.setId(R.id.later_view_pager);
            mRightArrow.setVisibility(View.GONE);
            mStreamFragment = StreamFragment.newInstance(SIDE_RIGHT, StreamFragment.LABEL_RIGHT, StreamFragment.QUERY_SELECTION_RIGHT,
                    StreamFragment.QUERY_SORT_NOTIFICATIONS_PRIORITY, false, false);
        }

        // The factory makes a NotificationsActionListFragment whenever the adapter needs an action
        // page. The StreamFragment and the adapter are then linked both ways.
        mAdapter = new ActionAdapter(getFragmentManager(), mViewPager,
                new ActionAdapter.ActionListFragmentFactory() {
                    @Override
                    public ActionListFragment create() {
                        return new NotificationsActionListFragment();
                    }
                });
        mStreamFragment.setActionAdapter(mAdapter);
        mAdapter.setMiddleFragment(mStreamFragment);
        // Clicks reported by the adapter close the detail pane.
        mAdapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDetailPage();
            }
        });

        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(1);
        mViewPager.setEnabled(false);

        // The transformer drives page movement through a horizontal transition manager; the true
        // argument asks the pager to draw pages in reverse order.
        ViewPagerTransitionManager manager =
                new ViewPagerTransitionManager(mViewPager, TranslateTransition.Orientation.HORIZONTAL);
        mViewPager.setPageTransformer(true, new MultiPageTransformer(manager));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume goes back to item 1, so a page left open before pausing is not kept.
        mViewPager.setCurrentItem(1);
    }

    /**
     * Only acts while resumed; otherwise the next onResume centers the pager anyway.
     */
    public void center() {
        if (isResumed()) {
            mViewPager.setCurrentItem(1);
        }
    }

    public void closeDetailPage() {
        // Hides the detail pane only while the StreamFragment is resumed; at other times the call
        // does nothing.
        if (mStreamFragment.isResumed()) {
            mStreamFragment.setDetailModeVisible(false);
        }
    }

    public void showDetailPage(StreamItem item) {
        // The pane is filled before it is made visible, so it never shows the previous item's
        // content.
        mStreamFragment.populateDetailPane(item);
        mStreamFragment.setDetailModeVisible(true);
    }

    public boolean inDetailMode() {
        return mStreamFragment.inDetailMode();
    }

    @Override
    public void onAssetUpdated(LooksContext context, LookAsset asset) {
        switch (asset.name) {
            case "navigation_arrow_left.png":
                if (mRightArrow != null && mSide == SIDE_LEFT) {
                    mRightArrow.setImageBitmap(asset.asBitmap());
                }
                break;
            case "navigation_arrow_right.png":
                if (mLeftArrow != null && mSide == SIDE_RIGHT) {
                    mLeftArrow.setImageBitmap(asset.asBitmap());
                }
                break;
        }
    }

    @Override
    public String[] getAssetNames() {
        return mSide == SIDE_LEFT ?
                new String[]{"navigation_arrow_left.png"} :
                new String[]{"navigation_arrow_right.png"};
    }

}// NotificationsFragment
