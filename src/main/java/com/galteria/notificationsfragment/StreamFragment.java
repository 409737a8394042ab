/*
 * Shows one side of a notification stream (earlier or later items) as a snapping list, with a
 * detail pane that opens over it for the centred item. Two loaders are chained: a grouped count
 * query finds which categories have items on this side, and its result restarts a second query
 * that fetches only those categories' rows. Each row's blob is decoded on a private background
 * thread, and the main thread then attaches icons and hands the list to the adapter. Scroll-state
 * tracking recentres the list after a user drag, and the item under the centre probe becomes the
 * action adapter's current notification. Look assets supply the category icons, the focus lens and
 * the dismiss-all button images.
 */
package com.galteria.notificationsfragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galteria.communication.actions.Action;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.NotificationContract;
import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.fragmentutils.ActionAdapter;
import com.galteria.fragmentutils.GlobalTapListener;
import com.galteria.fragmentutils.LooksFragment;
import com.galteria.fragmentutils.Transition;
import com.galteria.fragmentutils.Transitionable;
import com.galteria.fragmentutils.TranslateTransition;
import com.galteria.listview.CalendarExtractor;
import com.galteria.listview.DetailContentsAdapter;
import com.galteria.listview.NotificationsAdapter;
import com.galteria.listview.SimpleTextExtractor;
import com.galteria.listview.WeatherExtractor;
import com.galteria.looks.AssetDependency;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;
import com.galteria.server.RequestManager;
import com.galteria.util.ALog;
import com.tonicartos.superslim.LayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Fragment for one stream side; it takes part in view transitions and receives taps that are
 * routed to it globally rather than through its own views.
 */
public class StreamFragment extends LooksFragment implements Transitionable, GlobalTapListener {

    /**
     * Public text constants for the two sides' labels; they are not read anywhere in this class.
     */
    public static final String LABEL_LEFT = "Earlier";
    public static final String LABEL_RIGHT = "Later";
    private static final String ARG_QUERY = "query";
    private static final String ARG_SORT = "sort";
    private static final String ARG_ENABLE_SECTIONS = "enable_sections";
    private static final String ARG_ENABLE_DISMISS_ALL = "enable_dismiss_all";
    private static final String ARG_LABEL = "label";
    private static final String ARG_SIDE = "side";

    /**
     * Bundle key for the quoted category list that the count loader passes to the notification
     * loader.
     */
    private static final String CATEGORY_SETS = "category_sets";

    /**
     * Maps look asset file names to Category.toString() values, so an arriving asset can be filed
     * under its category in mCategoryIconMap.
     */
    private static final ArrayMap<String, String> sIconToCategoryMap = new ArrayMap<>();

    /**
     * Every asset name this fragment requests from the look, without duplicates; built once in the
     * static block below.
     */
    private static final String[] sImageNames;

    static {
        // Map tags to categories to get images for the corresponding categories.
        sIconToCategoryMap.put("icon_notification_incoming_call.png", NotificationFilters.Category.INCOMING_CALL.toString());
        sIconToCategoryMap.put("icon_notification_missed_call.png", NotificationFilters.Category.MISSED_CALL.toString());
        sIconToCategoryMap.put("icon_notification_voicemail.png", NotificationFilters.Category.VOICEMAIL.toString());
        sIconToCategoryMap.put("icon_notification_social.png", NotificationFilters.Category.SOCIAL.toString());
        sIconToCategoryMap.put("icon_notification_calendar.png", NotificationFilters.Category.CALENDAR.toString());
        sIconToCategoryMap.put("icon_notification_schedule.png", NotificationFilters.Category.SCHEDULE.toString());
        sIconToCategoryMap.put("icon_notification_email.png", NotificationFilters.Category.EMAIL.toString());
        sIconToCategoryMap.put("icon_notification_news.png", NotificationFilters.Category.NEWS.toString());
        sIconToCategoryMap.put("icon_notification_health.png", NotificationFilters.Category.HEALTH_FITNESS.toString());
        sIconToCategoryMap.put("icon_notification_finance.png", NotificationFilters.Category.BUSINESS_FINANCE.toString());
        sIconToCategoryMap.put("icon_notification_location.png", NotificationFilters.Category.LOCATION.toString());
        sIconToCategoryMap.put("icon_notification_entertainment.png", NotificationFilters.Category.ENTERTAINMENT.toString());
        sIconToCategoryMap.put("icon_notification_messaging.png", NotificationFilters.Category.MESSAGING.toString());
        sIconToCategoryMap.put("icon_notification_olio.png", NotificationFilters.Category.OLIO_ASSIST.toString());
        sIconToCategoryMap.put("icon_notification_sun_cloud.png", NotificationFilters.Category.WEATHER.toString());
        sIconToCategoryMap.put("icon_notification_timer.png", NotificationFilters.Category.TIMER.toString());
        sIconToCategoryMap.put("icon_notification_alarm.png", NotificationFilters.Category.ALARM.toString());
        sIconToCategoryMap.put("icon_notification_stopwatch.png", NotificationFilters.Category.STOPWATCH.toString());
        sIconToCategoryMap.put("icon_notification_reminder.png", NotificationFilters.Category.REMINDER.toString());
        sIconToCategoryMap.put("icon_notification_other.png", NotificationFilters.Category.OTHER.toString());

        // Weather icons are requested with the category icons so that WeatherExtractor can pick
        // one per weather card.
        String[] weatherIcons = WeatherExtractor.iconsToRequest();

        // Three names are added by hand after the loops (focus lens, button off, button on); the
        // count only sizes the set.
        final int extraImageCount = 3;
        final int catsize = sIconToCategoryMap.size();

        // A set is used because a weather icon name may also be a category icon name, and each
        // name should be requested once.
        HashSet<String> duplicatesRemoval = new HashSet<>(catsize + weatherIcons.length + extraImageCount);
        for (int i = 0; i < catsize; ++i) {
            duplicatesRemoval.add(sIconToCategoryMap.keyAt(i));
        }
        Collections.addAll(duplicatesRemoval, weatherIcons);

        duplicatesRemoval.add("overview_focus_lens.png");
        duplicatesRemoval.add("button5_off.9.png");
        duplicatesRemoval.add("button5_on.9.png");

        // The order of sImageNames follows HashSet iteration, so nothing may depend on an index
        // into it.
        sImageNames = duplicatesRemoval.toArray(new String[duplicatesRemoval.size()]);
    }

    /**
     * The selection ends with ') GROUP BY (functionality ', so it only becomes valid SQL when
     * whatever builds the query wraps it in parentheses; the result is one row per functionality,
     * matching the count(*) column of QUERY_PROJECTION_COUNT.
     */
    public static final String QUERY_SELECTION_LEFT =
            String.format(
                    "%s NOT NULL AND %s == '%s' AND %s != '%s' AND %s == '%s') GROUP BY (%s ",
                    "functionality",
                    "type",
                    StreamItem.class.getSimpleName(),
                    "displayType",
                    StreamItem.DisplayType.NONE,
                    "stream",
                    StreamItem.StreamType.EARLIER.toString(),
                    "functionality"
            );

    /**
     * Same grouped count for the later stream; it filters on stream and displayType only, with no
     * type condition.
     */
    public static final String QUERY_SELECTION_RIGHT =
            String.format(
                    "%s NOT NULL AND %s != '%s' AND %s == '%s') GROUP BY (%s ",
                    "functionality",
                    "displayType",
                    StreamItem.DisplayType.NONE,
                    "stream",
                    StreamItem.StreamType.LATER.toString(),
                    "functionality"
            );

    /**
     * Columns of the grouped count query; onCount reads functionality and count(*) by name.
     */
    private static final String[] QUERY_PROJECTION_COUNT = {
            "_id",
            "functionality",
            "count(*)",
    };

    /**
     * Columns read by onNotificationLoad; the names are looked up with getColumnIndex, so they
     * must match the names used there exactly.
     */
    private static final String[] QUERY_PROJECTION_NOTIFICATIONS = {
            "_id",
            "notificationID",
            "created",
            "priority",
            "functionality",
            "overviewTopText",
            "overviewBottomTest",
            "data",
    };

    // The %s will be filled with the categories that have a count > 0 in the Categories query;
    // the argument is the side's stream, as in the Categories query.
    private static final String QUERY_SELECTION_NOTIFICATIONS =
            String.format(
                    "%s = '%s' AND %s != '%s' AND %s = ? AND %s IN (%s)",
                    "type",
                    StreamItem.class.getSimpleName(),
                    "displayType",
                    StreamItem.DisplayType.NONE.toString(),
                    "stream",
                    "functionality",
                    "%s"
            );

    /**
     * Used when sections are on, so rows arrive grouped by category and newest first inside each
     * group.
     */
    public static final String QUERY_SORT_NOTIFICATIONS_GROUPS = String.format("%s ASC, %s DESC",
            "functionality", "created");

    public static final String QUERY_SORT_NOTIFICATIONS_PRIORITY = String.format("%s ASC",
            "priority");

    public static final String QUERY_SORT_NOTIFICATIONS_DATE = String.format("%s DESC",
            "created");

    /**
     * Loader ids; the count loader's result triggers a restart of the notification loader.
     */
    private static final int LOADER_CATEGORIES = 1;
    private static final int LOADER_NOTIFICATIONS = 2;

    NotificationsAdapter mListAdapter;

    ActionAdapter mActionAdapter;

    /**
     * Set from newInstance; it adds a dismiss-all click action to the list and extra footer height
     * when the list has items.
     */
    private boolean mCanDismissAll;

    /**
     * When true, the notification query sorts by QUERY_SORT_NOTIFICATIONS_GROUPS instead of
     * mSortOrder.
     */
    private boolean mEnableSections;
    private int mItemHalfHeight;
    private int mItemHeight;

    private String mLabel;
    private int mSide;
    /**
     * Pixel offset of the list's focus point from its vertical middle, used by the header, footer
     * and recentring arithmetic.
     */
    private int mCenterOffset;
    /**
     * Selection for the count loader, passed in through newInstance; it is expected to be one of
     * the grouped selections above.
     */
    private String mQuerySelection;
    private String mSortOrder;

    private DetailContentsAdapter mDetailAdapter;
    private WeatherExtractor mWeatherExtractor;
    RecyclerView mListView;
    private RecyclerView mDetailPane;
    /**
     * The list from the most recent load; a decode result is applied only if it is still this
     * exact instance, and dismissAll works from it.
     */
    private ArrayList<NotificationsAdapter.NotificationItem> mCurrentNotifications;
    /**
     * mMainHandler posts back to the UI thread; mBackgroundHandler runs blob decoding on
     * mHandlerThread, which lives from onCreate to onDestroy.
     */
    private Handler mMainHandler;
    private Handler mBackgroundHandler;
    private HandlerThread mHandlerThread;
    private ImageView mOverviewFocusLens;
    /**
     * True while the list settles after a fling or a programmatic scroll; taps are ignored then so
     * they do not act on an item that is still moving.
     */
    boolean mScrolling;

    /**
     * Callbacks for the second query, which the count loader restarts with a fresh category list
     * each time counts change.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mNotificationLoaderCallback
            = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Fills the remaining %s with the quoted list, such as 'A','B', giving functionality
            // IN ('A','B'); the bound ? argument is the side's stream type.
            String selection = String.format(QUERY_SELECTION_NOTIFICATIONS, args.getString(CATEGORY_SETS));

            // Sectioned lists need rows grouped by category, so the caller's sort order is only
            // used when sections are off.
            String sortOrder = mEnableSections ? QUERY_SORT_NOTIFICATIONS_GROUPS : mSortOrder;

            CursorLoader cl = new CursorLoader(
                    getActivity(),
                    NotificationContract.Notifications.CONTENT_URI,
                    QUERY_PROJECTION_NOTIFICATIONS,
                    selection,
                    new String[]{(mSide == NotificationsFragment.SIDE_LEFT ?
                            StreamItem.StreamType.EARLIER : StreamItem.StreamType.LATER).toString()},
                    sortOrder
            );
            // AsyncTaskLoader's throttle keeps at least one second between reloads when the
            // notifications content changes rapidly.
            cl.setUpdateThrottle(1000L);
            return cl;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            try {
                int id = loader.getId();
                // A null cursor throws here, before onNotificationLoad, and the catch below logs
                // it instead of crashing.
                int count = data.getCount();
                ALog.d("onLoadFinished for id: %d, count: %d", id, count);
                onNotificationLoad(data);
            } catch (NullPointerException e) {
                ALog.w("Could not set the cursor.", e);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            int id = loader.getId();
            ALog.d("onLoaderReset for id: %d", id);
            // When the cursor goes away, the open detail pane may show a notification that no
            // longer has a row, so it is faded out.
            if (inDetailMode()) {
                setDetailModeVisible(false);
            }
        }
    };

    /**
     * Builds the fragment with all configuration in the arguments Bundle so it can be restored by
     * the framework; onCreate reads the values back.
     */
    public static StreamFragment newInstance(
            @NotificationsFragment.Side int side,
            String label,
            String query,
            String sort,
            boolean enableSections,
            boolean canDismissAll) {
        StreamFragment fragment = new StreamFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SIDE, side);
        args.putString(ARG_LABEL, label);
        args.putString(ARG_QUERY, query);
        args.putString(ARG_SORT, sort);
        // Booleans are stored as 1 or 0 ints and read back in onCreate with != 0.
        args.putInt(ARG_ENABLE_SECTIONS, enableSections ? 1 : 0);
        args.putInt(ARG_ENABLE_DISMISS_ALL, canDismissAll ? 1 : 0);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mQuerySelection = getArguments().getString(ARG_QUERY);
        mSortOrder = getArguments().getString(ARG_SORT);
        mEnableSections = getArguments().getInt(ARG_ENABLE_SECTIONS) != 0;
        mCanDismissAll = getArguments().getInt(ARG_ENABLE_DISMISS_ALL) != 0;
        mLabel = getArguments().getString(ARG_LABEL);
        mSide = getArguments().getInt(ARG_SIDE);

        // mMainHandler targets the main looper so decode results can be posted back from the
        // background thread.
        mMainHandler = new Handler(Looper.getMainLooper());
        mHandlerThread = new HandlerThread("StreamFragmentBackgroundThread");
        mHandlerThread.start();
        // The handler must be created after start(), because getLooper() waits until the thread
        // has a looper.
        mBackgroundHandler = new Handler(mHandlerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The background thread started in onCreate ends with the fragment.
        mHandlerThread.quit();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.stream_view, container, false);

        mOverviewFocusLens = (ImageView) rootView.findViewById(R.id.overview_focus_lens);

        // Stays null unless dismiss-all is enabled, in which case the adapter gets a click action
        // that calls dismissAll.
        View.OnClickListener action = null;

        if (mCanDismissAll) {
            action = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAll();
                }
            };
        }
        // The list is built before the detail pane, but both must exist before any loader result
        // or asset arrives, since those callbacks use mListAdapter and mDetailAdapter.
        setupNotificationList(rootView, action);

        setupDetailPane(rootView);
        return rootView;
    }

    public void setActionAdapter(ActionAdapter adapter) {
        mActionAdapter = adapter;
    }

    /**
     * Visibility stays VISIBLE during the fade-out, so this still reports detail mode until the
     * hide animation ends.
     */
    public boolean inDetailMode() {
        return mDetailPane != null && mDetailPane.getVisibility() == View.VISIBLE;
    }

    public void setDetailModeVisible(boolean visible) {
        setDetailModeVisible(visible, true);
    }

    /**
     * With smooth set, hiding fades out and showing fades in; without it the change is immediate.
     * Requests that match the current state do nothing.
     */
    public void setDetailModeVisible(boolean visible, boolean smooth) {
        if (!visible) {
            if (mDetailPane.getVisibility() == View.VISIBLE) {
                if (smooth) {
                    // The listener runs only when the fade ends; clearing the adapter and picking
                    // the centred item are deferred until the pane is actually gone.
                    mDetailPane.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mDetailPane.setVisibility(View.GONE);
                            mDetailAdapter.clear();
                            // Once the pane closes, the action adapter follows the list again, so
                            // it is pointed at whatever item sits under the centre probe.
                            updateCurrentNotification(getCurrentElement());
                        }
                    }).start();
                } else {
                    mDetailPane.setVisibility(View.GONE);
                    mDetailAdapter.clear();
                    updateCurrentNotification(getCurrentElement());
                }
            }
        } else if (mDetailPane.getVisibility() != View.VISIBLE) {
            if (smooth) {
                // Starting at alpha 0 before making it visible avoids a frame of the fully opaque
                // pane before the fade begins.
                mDetailPane.setAlpha(0);
                mDetailPane.setVisibility(View.VISIBLE);
                // Each opening starts at the top of the new notification's contents rather than
                // where the previous one was left.
                mDetailPane.scrollToPosition(0);
                // The view's property animator keeps its last listener, so it is cleared here;
                // otherwise a pending hide listener would fire after this fade-in and set the pane
                // GONE.
                mDetailPane.animate().alpha(1).setListener(null).start();
            } else {
                mDetailPane.setAlpha(1);
                mDetailPane.setVisibility(View.VISIBLE);
                mDetailPane.scrollToPosition(0);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The count loader is only initialised when it does not exist yet or is stopped, so
        // returning to the fragment reuses a running loader and its callbacks.
        Loader loader = getLoaderManager().getLoader(LOADER_CATEGORIES);
        if (loader == null || !loader.isStarted()) {
            getLoaderManager().initLoader(LOADER_CATEGORIES, null, new LoaderManager.LoaderCallbacks<Cursor>() {
                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    CursorLoader cl = new CursorLoader(
                            getActivity(),
                            NotificationContract.Notifications.CONTENT_URI,
                            QUERY_PROJECTION_COUNT,
                            mQuerySelection,
                            null,
                            null
                    );
                    // Same one-second throttle as the notification loader, limiting how often the
                    // chain of two queries reruns.
                    cl.setUpdateThrottle(1000L);
                    return cl;
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                    try {
                        // A null cursor throws at getCount and is only logged, leaving the list as
                        // it was.
                        int count = data.getCount();
                        onCount(data, count);
                    } catch (NullPointerException e) {
                        ALog.w("Could not set the cursor.", e);
                    }
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                }
            });
        }
    }

    /**
     * The action adapter and detail pane are given the same notification, so actions match the
     * contents being shown.
     */
    protected void populateDetailPane(StreamItem notification) {
        mActionAdapter.updateCurrentNotification(notification);
        mDetailAdapter.setNotification(notification);
    }

    /**
     * Returns the child under the list's focus point: horizontally centred, vertically at half of
     * the height minus the centre offset; for a height of 800 and an offset of 20 this probes y =
     * 390.
     */
    private View getCurrentView() {
        int offset = getResources().getDimensionPixelOffset(R.dimen.stream_list_center_offset);
        int x = mListView.getMeasuredWidth() / 2;
        int y = (mListView.getMeasuredHeight() - offset) / 2;
        return mListView.findChildViewUnder(x, y);
    }

    /**
     * Returns null for a null view, a view with no adapter position (for example one being
     * removed) or a position beyond the adapter's current count.
     */
    private NotificationsAdapter.NotificationElement getElementWithView(View view) {
        NotificationsAdapter.NotificationElement current = null;
        if (view != null) {
            int position = mListView.getChildAdapterPosition(view);
            if (position != RecyclerView.NO_POSITION && position < mListAdapter.getItemCount()) {
                current = mListAdapter.getNotification(position);
            }
        }
        return current;
    }

    private NotificationsAdapter.NotificationElement getCurrentElement() {
        View view = getCurrentView();
        if (view == null) {
            return null;
        }
        return getElementWithView(view);
    }

    /**
     * Does nothing in detail mode, so the pane's notification stays current until it closes. An
     * item not yet decoded leaves the previous selection in place, while a section, footer or null
     * clears it.
     */
    private void updateCurrentNotification(NotificationsAdapter.NotificationElement element) {
        if (!inDetailMode()) {
            if (element != null && element.getViewType() == NotificationsAdapter.NotificationElement.ITEM) {
                NotificationsAdapter.NotificationItem item = (NotificationsAdapter.NotificationItem) element;
                if (item.getNotification() != null) {
                    ALog.d("Updating current element to: %s", item.getNotification().getOverviewTopText());
                    mActionAdapter.updateCurrentNotification(item.getNotification());
                }
            } else {
                ALog.d("Updating current element to: none");
                mActionAdapter.updateCurrentNotification(null);
            }
        }
    }

    @Override
    public Map<View, List<Transition>> getViewTransitions() {
        Map<View, List<Transition>> map = new HashMap<>();

        // One horizontal translate list is shared by all three views, so they slide together
        // during a transition.
        List<Transition> rootTransitions = Transition.createList(TranslateTransition.STANDARD_HORIZONTAL);
        map.put(mOverviewFocusLens, rootTransitions);
        map.put(mDetailPane, rootTransitions);
        map.put(mListView, rootTransitions);
        return map;
    }

    @Override
    public AnimatorSet getViewPostTransitionAnimatorSet() {
        return new AnimatorSet();
    }

    /**
     * A tap first closes an open detail pane; only with the pane closed and the list not settling
     * does it act on the centred element.
     */
    @Override
    public void onGlobalTap() {
        if (inDetailMode()) {
            setDetailModeVisible(false);
        } else {
            if (!mScrolling) {
                NotificationsAdapter.NotificationElement element = getCurrentElement();
                if (element != null) {
                    onTapElement(element);
                }
            }
        }
    }

    /**
     * An ITEM opens the detail pane for its notification, or closes it when the item has not been
     * decoded yet. A SECTION smooth-scrolls to whatever child sits under the probe point.
     */
    private void onTapElement(@NonNull NotificationsAdapter.NotificationElement element) {
        if (element.getViewType() == NotificationsAdapter.NotificationElement.ITEM) {
            NotificationsAdapter.NotificationItem item = (NotificationsAdapter.NotificationItem) element;
            if (item.getNotification() != null) {
                populateDetailPane(item.getNotification());
                setDetailModeVisible(true);
            } else {
                setDetailModeVisible(false);
            }
        } else if (element.getViewType() == NotificationsAdapter.NotificationElement.SECTION) {
            // Same probe point as getCurrentView, so the scroll targets the child under the focus
            // line.
            int offset = getResources().getDimensionPixelOffset(R.dimen.stream_list_center_offset);
            int x = mListView.getMeasuredWidth() / 2;
            int y = (mListView.getMeasuredHeight() - offset) / 2;
            View view = mListView.findChildViewUnder(x, y);
            if (view != null) {
                int position = mListView.getChildAdapterPosition(view);
                if (position >= 0) {
                    mListView.smoothScrollToPosition(position);
                }
            }
        }
    }

    /**
     * Category icons keyed by Category.toString(), filled as assets arrive; the fallback text
     * extractor gets the same map instance, so it sees icons added later.
     */
    final ArrayMap<String, Drawable> mCategoryIconMap = new ArrayMap<>();

    /**
     * Called per asset as it loads: category icons are stored, the focus lens image is set when
     * its view exists, and every asset is offered to the detail adapter.
     */
    @Override
    public void onAssetUpdated(LooksContext context, LookAsset asset) {
        String name = asset.name;
        String category = sIconToCategoryMap.get(name);
        if (category != null) {
            mCategoryIconMap.put(category, asset.asBitmapDrawable(getResources()));
        } else if ("overview_focus_lens.png".equals(name) && mOverviewFocusLens != null) {
            mOverviewFocusLens.setImageDrawable(asset.asBitmapDrawable(getResources()));
        }

        mDetailAdapter.imageReceived(asset, getResources());
        mDetailAdapter.notifyDataSetChanged();
    }

    /**
     * After all assets are in, icons are applied to the items already in the list, and the dismiss
     * footer gets its button drawable.
     */
    @Override
    public void onAssetsFullyLoaded(LooksContext context, AssetDependency dependency) {
        super.onAssetsFullyLoaded(context, dependency);

        // Items loaded before their icons arrived got null or fallback icons; this pass gives them
        // the final ones.
        for (int i = 0; i < mListAdapter.getItemCount(); ++i) {
            NotificationsAdapter.NotificationElement notification = mListAdapter.getNotification(i);
            if (notification instanceof NotificationsAdapter.NotificationItem) {
                StreamItem streamItem = ((NotificationsAdapter.NotificationItem) notification).getNotification();
                // getIcon reads the decoded notification, so this relies on the item's blob having
                // been decoded already.
                Drawable icon = getIcon(streamItem);
                ((NotificationsAdapter.NotificationItem) notification).setIcon(icon);
            } else if (notification instanceof NotificationsAdapter.NotificationDismissFooter) {
                // StateListDrawable uses the first state set that matches, so selected and pressed
                // map to the on image, and the normal set only matches when neither state is
                // present.
                StateListDrawable drawable = new StateListDrawable();

                final int[] focused = {android.R.attr.state_selected};
                final int[] pressed = {android.R.attr.state_pressed};
                // Negative attribute ids mean the state must be absent.
                final int[] normal = {-android.R.attr.state_selected, -android.R.attr.state_pressed};

                // Both button names are in sImageNames, so the fully loaded dependency is expected
                // to hold them.
                LookAsset on = dependency.get("button5_on.9.png");
                LookAsset off = dependency.get("button5_off.9.png");

                assert on != null;
                assert off != null;

                NinePatchDrawable onDrawable = on.asNinepatch(getResources());
                drawable.addState(focused, onDrawable);
                drawable.addState(pressed, onDrawable);
                // Only the off image is used for the normal state; the on drawable instance is
                // shared by the selected and pressed states.
                drawable.addState(normal, off.asNinepatch(getResources()));

                NotificationsAdapter.NotificationDismissFooter item = (NotificationsAdapter.NotificationDismissFooter) notification;
                item.drawable = drawable;
            }
        }

        // One full refresh after all items are updated, rather than one per item.
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public String[] getAssetNames() {
        return sImageNames;
    }

    /**
     * Turns the grouped count cursor into a category-to-count map, pushes it to the adapter, then
     * either empties the list or restarts the notification query limited to categories with items.
     */
    private void onCount(Cursor data, int count) {
        final ArrayMap<NotificationFilters.Category, Integer> categories = new ArrayMap<>(count);
        for (int i = 0; i < count; i++) {
            data.moveToPosition(i);
            // Column indexes are looked up by name on each row; count(*) is the literal column
            // name produced by the projection.
            int functionalityColumn = data.getColumnIndex("functionality");
            int countColumn = data.getColumnIndex("count(*)");

            String functionality = data.getString(functionalityColumn);
            // valueOf throws IllegalArgumentException for a name that is not an enum constant, so
            // stored functionality values must match Category names exactly.
            NotificationFilters.Category category = NotificationFilters.Category.valueOf(functionality);

            int categoryCount = data.getInt(countColumn);

            categories.put(category, categoryCount);
        }

        // LoaderManager delivers results on the main thread, and runOnUiThread runs the action
        // immediately when already on it, so the counts are applied before the branch below.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListAdapter.updateCategoriesCount(categories);
            }
        });

        // With no categories the notification query is not run; the list is emptied and the footer
        // loses the dismiss-all height.
        if (categories.isEmpty()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListAdapter.updateNotifications(Collections.<NotificationsAdapter.NotificationItem>emptyList());
                    mListAdapter.notifyDataSetChanged();
                    setupHeaderAndFooterHeight(0);
                }
            });
        } else {
            // Walking Category.values() keeps the IN list in enum declaration order and skips any
            // category whose count is not above zero.
            NotificationFilters.Category[] cats = NotificationFilters.Category.values();
            StringBuilder categoryList = new StringBuilder();
            for (NotificationFilters.Category cat : cats) {
                Integer c = categories.get(cat);
                if (c != null && c > 0) {
                    String catName = cat.toString();
                    categoryList.append(String.format("'%s',", catName));
                }
            }
            // Drops the trailing comma: 'A','B', becomes 'A','B'.
            categoryList.setLength(categoryList.length() - 1);

            Bundle b = new Bundle(1);
            b.putString(CATEGORY_SETS, categoryList.toString());

            // restartLoader discards the previous notification query so a new category set always
            // produces a fresh cursor.
            getLoaderManager().restartLoader(LOADER_NOTIFICATIONS, b, mNotificationLoaderCallback);
        }
    }

    /**
     * Adapter position of the last centred element; it starts at 1, is set by centerElement and is
     * clamped after each load.
     */
    private int mPosition = 1;

    /**
     * Weather cards get a per-notification icon from the extractor, calendar cards the calendar
     * icon, and all others their category icon, falling back to OTHER for a null category or a
     * category with no loaded icon. The result can still be null if that icon has not arrived.
     */
    private Drawable getIcon(StreamItem notification) {
        Drawable icon;
        // Constant-first equals means a notification with a null id goes to the category branch
        // instead of throwing.
        if (WeatherExtractor.WEATHER_CARD_NOTIFICATION_ID.equals(notification.getNotificationId())) {
            icon = mWeatherExtractor.getIconForNotification(notification);
        } else if (CalendarExtractor.CALENDAR_CARD_NOTIFICATION_ID.equals(notification.getNotificationId())) {
            icon = mCategoryIconMap.get(NotificationFilters.Category.CALENDAR.toString());
        } else {
            NotificationFilters.Category category = notification.getNotificationCategory();
            // Notifications without a category are drawn with the OTHER icon.
            if (category == null) {
                category = NotificationFilters.Category.OTHER;
            }
            icon = mCategoryIconMap.get(category.toString());
            if (icon == null) {
                icon = mCategoryIconMap.get(NotificationFilters.Category.OTHER.toString());
            }
        }
        return icon;
    }

    /**
     * Builds items from the cursor on the main thread, decodes their blobs on the background
     * thread, then applies them back on the main thread only if no newer load has replaced them.
     */
    private void onNotificationLoad(Cursor data) {
        // Clears the action adapter's current notification while the new list is being prepared;
        // detail mode keeps its own.
        updateCurrentNotification(null);

        // A null cursor is treated as empty, giving an empty list.
        final int count = data == null ? 0 : data.getCount();

        final ArrayList<NotificationsAdapter.NotificationItem> notifications = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            try {
                data.moveToPosition(i);

                // The row id is stored as the item's numeric id; notificationID is a separate
                // string id used for weather, calendar and dismiss matching.
                int notificationId = data.getInt(data.getColumnIndex("_id"));
                String categoryName = data.getString(data.getColumnIndex("functionality"));
                String overviewTopText = data.getString(data.getColumnIndex("overviewTopText"));
                String overviewBottomText = data.getString(data.getColumnIndex("overviewBottomTest"));
                String notificationStringId = data.getString(data.getColumnIndex("notificationID"));
                long dateCreated = data.getLong(data.getColumnIndex("created"));
                // Throws IllegalArgumentException for a functionality value that is not a Category
                // name.
                NotificationFilters.Category category = NotificationFilters.Category.valueOf(categoryName);
                int blobIndex = data.getColumnIndex("data");
                byte[] bytes = data.getBlob(blobIndex);

                NotificationsAdapter.NotificationItem item = new NotificationsAdapter.NotificationItem(
                        notificationId,
                        notificationStringId,
                        category,
                        overviewTopText,
                        overviewBottomText,
                        dateCreated,
                        bytes
                );
                notifications.add(item);
            } catch (StaleDataException e) {
                // If the cursor goes stale mid-read, the whole load is dropped and the list keeps
                // its previous contents; a newer cursor is expected to follow.
                return;
            }
        }

        // Recording the new list before posting lets the main-thread step below detect that a
        // later load has superseded it.
        mCurrentNotifications = notifications;

        // Decoding the blobs runs on the background thread, so the UI thread does not wait for it.
        // The icons are picked on the UI thread, where the look's icons arrive.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Decoding runs serially on the single background thread, so decodes from
                // successive loads run in order.
                for (NotificationsAdapter.NotificationItem notificationItem : notifications) {
                    StreamItem notification = (StreamItem) MessagePayload.decode(notificationItem.notificationBlob);
                    notificationItem.setNotification(notification);
                }

                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Identity check: if another load replaced mCurrentNotifications while
                        // this one decoded, its result is discarded here.
                        if (mCurrentNotifications != notifications) {
                            return;
                        }
                        for (NotificationsAdapter.NotificationItem notificationItem : notifications) {
                            notificationItem.setIcon(getIcon(notificationItem.getNotification()));
                        }

                        // Decoded items replace the adapter's list in one step, followed by a full
                        // refresh.
                        mListAdapter.updateNotifications(notifications);
                        mListAdapter.notifyDataSetChanged();

                        setupHeaderAndFooterHeight(notifications.size());

                        // Keeps the remembered position inside the new item count; for 5 items and
                        // mPosition 7 it becomes 4 and the list scrolls there.
                        if (mPosition >= mListAdapter.getItemCount()) {
                            mPosition = mListAdapter.getItemCount() - 1;
                            mListView.smoothScrollToPosition(mPosition);
                        } else if (mPosition < 0) {
                            mPosition = 0;
                            mListView.smoothScrollToPosition(mPosition);
                        }

                        // The element at the remembered position becomes the action adapter's
                        // current notification, unless detail mode is open.
                        updateCurrentNotification(mListAdapter.getNotification(mPosition));
                    }
                });
            }
        });
    }

    /**
     * The detail pane is a vertical list whose contents come from registered extractors; the
     * weather extractor is kept in a field because getIcon also asks it for weather icons.
     */
    private void setupDetailPane(View rootView) {
        Activity activity = getActivity();
        ContentResolver contentResolver = activity.getContentResolver();

        mDetailPane = (RecyclerView) rootView.findViewById(R.id.detail_pane);
        mDetailPane.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        mDetailAdapter = new DetailContentsAdapter(LayoutInflater.from(activity));
        mDetailPane.setAdapter(mDetailAdapter);

        mWeatherExtractor = new WeatherExtractor(contentResolver);
        mDetailAdapter.registerExtractor(mWeatherExtractor);
        mDetailAdapter.registerExtractor(new CalendarExtractor(contentResolver));
        // The fallback extractor handles notifications the weather and calendar extractors do not,
        // and shares mCategoryIconMap for its icons.
        mDetailAdapter.registerFallbackExtractor(new SimpleTextExtractor(mCategoryIconMap));
    }

    /**
     * Sets up the list, its adapter and the layout dimensions, then installs a scroll listener
     * that recentres the list after user drags.
     */
    private void setupNotificationList(View rootView, View.OnClickListener action) {
        mListAdapter = new NotificationsAdapter(getActivity(), mLabel, action);
        mListAdapter.setEnableSections(mEnableSections);
        mListView = (RecyclerView) rootView.findViewById(R.id.list);
        mListView.setAdapter(mListAdapter);
        mListView.setLayoutManager(new LayoutManager(getActivity()));

        mCenterOffset = getResources().getDimensionPixelOffset(R.dimen.stream_list_center_offset);
        mItemHalfHeight = getResources().getDimensionPixelOffset(R.dimen.stream_item_half_height);
        mItemHeight = getResources().getDimensionPixelOffset(R.dimen.stream_item_height);

        // Posted so the header and footer are sized from the list's height after the view has been
        // attached and measured, not while the layout is still being inflated.
        mListView.post(new Runnable() {
            @Override
            public void run() {

                setupHeaderAndFooterHeight(0);

                if (mListAdapter.getItemCount() == 0) {
                    mListAdapter.updateNotifications(Collections.<NotificationsAdapter.NotificationItem>emptyList());
                    mListAdapter.notifyDataSetChanged();
                }
            }
        });

        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            public int mScrollState;

            public boolean mIsUp;

            public boolean mUserScrolling;

            // A quarter of an item's height, the amount the recentring probe is shifted in the
            // direction of the last scroll.
            final int pickOffset = getResources().getDimensionPixelOffset(R.dimen.stream_item_half_height) / 2;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only the sign of the last delta is kept; negative dy means the content was
                // moving up.
                mIsUp = dy < 0;
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // A drag that begins while the list is still settling from a fling or programmatic
                // scroll is not marked as a user scroll.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (!mScrolling) {
                        mUserScrolling = true;
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Recentring starts a smoothScrollBy, which passes through SETTLING and back
                    // to IDLE; since mUserScrolling is reset here, that second IDLE does not
                    // recentre again.
                    if (mUserScrolling) {
                        centerElement(recyclerView, mCenterOffset, mIsUp, pickOffset);
                    }
                    mUserScrolling = false;
                    // Back at rest, taps may act on the centred element again.
                    mScrolling = false;
                } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    mScrolling = true;
                }

                mScrollState = newState;
            }
        });
    }

    /**
     * Finds the child nearest the focus line, trying a point a quarter item ahead in the scroll
     * direction, then the line itself, then a quarter item behind, and scrolls so that child's
     * centre sits just above the line.
     */
    private void centerElement(RecyclerView recyclerView, int offset, boolean checkAbove, int pickOffset) {
        int x = recyclerView.getMeasuredWidth() / 2;

        int vposition = recyclerView.getMeasuredHeight() - offset;

        // Example: height 800, offset 20 and pickOffset 20 give vposition 780 and a line at 390;
        // scrolling up tries y = 370 first, then 390, then 410.
        int y = vposition / 2 + (checkAbove ? -pickOffset : pickOffset);

        View v = recyclerView.findChildViewUnder(x, y);
        // The first probe may fall in a gap between children, so the line itself is tried next.
        if (v == null) {
            v = recyclerView.findChildViewUnder(x, vposition / 2);
        }

        if (v == null) {
            v = recyclerView.findChildViewUnder(x, vposition / 2 + (checkAbove ? pickOffset : -pickOffset));
        }

        if (v != null) {
            // The found child's adapter position is remembered, so a later reload keeps the
            // selection near the same place.
            mPosition = recyclerView.getChildAdapterPosition(v);
            NotificationsAdapter.NotificationElement element = mListAdapter.getNotification(mPosition);
            int h = v.getMeasuredHeight() / 2;
            // Example: a child at y = 350 with height 80 gives 350 + 40 - 390 + 4 = 4, so the list
            // moves 4 pixels and the child's centre ends at 386.
            recyclerView.smoothScrollBy(0, (int) (v.getY() + h - vposition / 2 + 4));

            ALog.d("Scrolling to position: %d", mPosition);

            updateCurrentNotification(element);
        } else {
            ALog.d("No center position found!");
        }
    }


    /**
     * Sizes the header and footer so the first and last item can both be scrolled onto the focus
     * line; the count only decides whether the dismiss-all row needs room.
     */
    void setupHeaderAndFooterHeight(int notifications) {
        ALog.d("HeaderAndFooterHeight=SET, NotificationCount=%d", notifications);

        int height = mListView.getHeight();
        int center = height / 2;
        // Example: height 800, half item 40 and offset 20 give a header of 400 - 40 - 20 = 340
        // pixels.
        mListAdapter.setHeaderHeight(center - mItemHalfHeight - mCenterOffset);
        // With the same numbers the footer is 400 - 40 + 20 = 380, plus one item height when
        // dismiss-all is enabled and there are notifications, for example 380 + 80 = 460.
        mListAdapter.setFooterHeight(center - mItemHalfHeight + mCenterOffset + (mCanDismissAll && notifications != 0 ? mItemHeight : 0));
    }

    /**
     * Sends the dismiss action of every decoded notification in the current list whose dismiss
     * message carries an Action payload, then marks the same notifications invisible in the
     * provider.
     */
    void dismissAll() {
        List<NotificationsAdapter.NotificationItem> notifications =
                Collections.unmodifiableList(mCurrentNotifications);

        ALog.d("DismissAll=Start, NotificationCount=%d", notifications.size());

        int size = mCurrentNotifications.size();
        ArrayList<Message> dismissActions = new ArrayList<>(size);
        ArrayList<String> notificationIds = new ArrayList<>(size);
        // Items not yet decoded, or without a dismiss action, are skipped and left visible.
        for (NotificationsAdapter.NotificationItem notif : notifications) {
            StreamItem streamItem = notif.getNotification();
            if (streamItem != null) {
                Message dismissAction = streamItem.getDismissAction();
                if (dismissAction != null) {
                    // Ids are added together with their actions, so both arrays have the same
                    // length and stay aligned index by index.
                    if (dismissAction.getPayload() instanceof Action) {
                        notificationIds.add(streamItem.getNotificationId());
                        dismissActions.add(dismissAction);
                    }
                }
            }
        }

        int finalsize = dismissActions.size();

        ALog.d("DismissAll=SEND_MESSAGES, NotificationCount=%d", finalsize);

        ContentResolver contentResolver = getActivity().getContentResolver();
        // Requests are queued before the rows are hidden, so hiding the rows only follows the
        // dismiss messages being handed over.
        RequestManager.enqueueRequests(contentResolver,
                dismissActions.toArray(new Message[finalsize]));
        // Only the ids of notifications whose actions were queued are hidden; the skipped ones
        // stay in the stream.
        NotificationContract.Notifications.batchSetInvisible(contentResolver,
                notificationIds.toArray(new String[finalsize]));
    }
}
