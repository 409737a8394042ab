/*
 * Builds and displays a RecyclerView list of notifications. updateNotifications flattens the given
 * items into one element list: a header row, then either the items (optionally grouped under
 * category section rows) or a single empty-list placeholder, then a footer row. Each element
 * reports its own view type, stable id and the position of the first row of its section.
 * onCreateViewHolder picks a layout and holder by view type, and onBindViewHolder passes the
 * element to that holder's bind and the section start to the SuperSLiM layout params. Category
 * counts and colors are copied into section rows only when those rows are built, so counts must be
 * set before updateNotifications.
 */
package com.galteria.listview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.notificationsfragment.R;
import com.tonicartos.superslim.LayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NotificationsAdapter extends RecyclerView.Adapter {
    
    // Milliseconds to minutes factor
    private static final float TO_MINUTES = 1.6666667e-05F;
    /**
     * Time thresholds in minutes: 60 per hour, and A_DAY is 60 * 24 = 1440.
     */
    private static final int AN_HOUR = 60;
    private static final int A_DAY = AN_HOUR * 24;
    /**
     * The header and footer objects are created once and reused in every rebuild, so heights set
     * through setHeaderHeight and setFooterHeight persist, while the footer's suppress flag and
     * startPosition are rewritten by each updateNotifications.
     */
    private final NotificationHeader mHeader;
    private final NotificationFooter mFooter;
    private final NotificationEmpty mEmptyCell;
    /**
     * Filled once in the constructor; the null key holds the fallback color for categories that
     * have no entry of their own.
     */
    private final ArrayMap<NotificationFilters.Category, Integer> mCategoryColors = new ArrayMap<>();
    /**
     * Replaced as a whole by updateCategoriesCount and read only while section rows are being
     * created.
     */
    private final ArrayMap<NotificationFilters.Category, Integer> mCategoryCount = new ArrayMap<>();
    /**
     * The flattened rows in display order; positions, ids and view types reported to RecyclerView
     * all come from this list.
     */
    private final ArrayList<NotificationElement> mNotifications = new ArrayList<>();
    private final LayoutInflater mInflater;
    /**
     * Defaults to false, so items are listed without section rows until setEnableSections(true) is
     * called and the list is rebuilt.
     */
    private boolean mEnableSections;

    /**
     * A non-null dismissAction turns the footer into a dismiss-all button row; the empty cell's
     * height comes from a dimension resource and is truncated to int.
     */
    public NotificationsAdapter(Context context, String headerTitle, View.OnClickListener dismissAction) {
        mInflater = LayoutInflater.from(context);

        initColorMap(context, mCategoryColors);

        mHeader = new NotificationHeader(headerTitle);
        mFooter = selectFooter(context, dismissAction);
        mEmptyCell = new NotificationEmpty(context.getString(R.string.stream_list_no_items), context.getResources().getDimension(R.dimen.stream_item_height));
        // Stable ids let RecyclerView match rows across notifyDataSetChanged through getItemId;
        // each element type supplies its own scheme: header 0, empty cell -1, footer
        // Long.MAX_VALUE, sections 0xf000000 ORed with the category ordinal, and items their own
        // id.
        setHasStableIds(true);
    }

    /**
     * Without a dismiss action the footer is a plain end-of-list label.
     */
    public NotificationsAdapter(Context context, String headerTitle) {
        this(context, headerTitle, null);
    }

    @Override
    public long getItemId(int position) {
        return mNotifications.get(position).getId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // HEADER and FOOTER share the list_header layout and GenericViewHolder, which decides at
        // bind time which one it is showing; the dismiss-all footer reports DISMISS and gets its
        // own layout with a button.
        switch (viewType) {
            case NotificationElement.HEADER:
            case NotificationElement.FOOTER:
                holder = new GenericViewHolder(mInflater.inflate(R.layout.list_header, parent, false));
                break;
            case NotificationElement.SECTION:
                holder = new SectionViewHolder(mInflater.inflate(R.layout.list_item_header, parent, false));
                break;
            case NotificationElement.ITEM:
                holder = new ItemViewHolder(mInflater.inflate(R.layout.list_item, parent, false));
                break;
            case NotificationElement.EMPTY:
                holder = new GenericViewHolder(mInflater.inflate(R.layout.list_empty, parent, false));
                break;
            case NotificationElement.DISMISS:
                holder = new DismissViewHolder(mInflater.inflate(R.layout.list_footer_action, parent, false));
                break;
            default:
                // Reached only if an element reports a view type outside the six codes in
                // NotificationElement.
                throw new IllegalArgumentException(String.format(Locale.getDefault(), "Invalid view type %d", viewType));
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final NotificationElement notificationElement = mNotifications.get(position);
        // Every holder created in onCreateViewHolder implements ElementViewHolder, so this cast
        // holds; each bind then casts the element to the class that matches its view type.
        final ElementViewHolder h = ((ElementViewHolder) holder);
        h.bind(notificationElement);
        // The layout params of rows laid out by SuperSLiM's LayoutManager carry the position of
        // the row that starts this element's section, which lets the layout manager group rows
        // into sections.
        final LayoutManager.LayoutParams layoutParams = (LayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        layoutParams.setFirstPosition(notificationElement.getSectionStartPosition());
    }

    @Override
    public int getItemViewType(int position) {
        return mNotifications.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return mNotifications.size();
    }

    /**
     * Update notifications count (from filtered notifications)
     *
     * @param categories category counts map
     */
    public void updateCategoriesCount(ArrayMap<NotificationFilters.Category, Integer> categories) {
        // Counts are only read when section rows are built, so new counts appear after the next
        // updateNotifications and not in section rows already built.
        mCategoryCount.clear();
        mCategoryCount.putAll(categories);
    }

    /**
     * Update adapter contents
     *
     * @param contents Contents
     */
    public void updateNotifications(List<NotificationItem> contents) {
        // lastCategory starts as null, so with sections on, the first item with a non-null
        // category opens a section.
        NotificationFilters.Category lastCategory = null;
        int sectionStartPosition = 0;

        // The list is rebuilt from scratch; this method does not notify observers itself.
        mNotifications.clear();

        // Insert header
        mNotifications.add(mHeader);

        if (!contents.isEmpty()) {
            // Insert sections
            if (mEnableSections) {
                // A new section row starts whenever an item's category differs from the previous
                // item's, so items must arrive grouped by category to get one section per
                // category; for example EMAIL a, EMAIL b, NEWS c give header 0, EMAIL section 1, a
                // 2, b 3, NEWS section 4, c 5, footer 6.
                for (int i = 0; i < contents.size(); i++) {
                    final NotificationItem item = contents.get(i);
                    if (lastCategory != item.category) {
                        // Insert section
                        lastCategory = item.category;
                        // The section row's own index is the start position that it and all its
                        // items report.
                        sectionStartPosition = mNotifications.size();
                        mNotifications.add(new NotificationSection(lastCategory, getCountForCategory(lastCategory), getColorForCategory(lastCategory), sectionStartPosition));
                    }
                    // Insert item and keep track which section it belongs to
                    mNotifications.add(item);
                    // The item objects themselves are changed here, so a NotificationItem always
                    // carries the start position from the latest build that placed it.
                    item.sectionStartPosition = sectionStartPosition;
                }
            } else {
                // Without sections no section rows are inserted, and every item, also one kept
                // from a build with sections, starts at the header's position 0.
                for (NotificationItem item : contents) {
                    item.sectionStartPosition = sectionStartPosition;
                }
                mNotifications.addAll(contents);
            }

            // The footer label is shown only when there are items; with empty contents it is
            // hidden and the empty placeholder sits at position 1, right after the header.
            mFooter.suppress = false;
        } else {
            // Insert empty cell
            mNotifications.add(mEmptyCell);
            mFooter.suppress = true;
        }

        // The footer forms its own section starting at its own index; in the example above that is
        // 6.
        mFooter.startPosition = mNotifications.size();
        mNotifications.add(mFooter);
    }

    /**
     * Get notification
     *
     * @param index Position in the list
     * @return Element at the given position
     */
    public NotificationElement getNotification(int index) {
        // Positions include the header, section, empty and footer rows, so index 0 is always the
        // header after a rebuild.
        return mNotifications.get(index);
    }

    /**
     * Sets header height dynamically
     *
     * @param headerHeight Header height
     */
    public void setHeaderHeight(int headerHeight) {
        // Takes effect the next time the header row is bound.
        mHeader.height = headerHeight;
    }

    /**
     * Sets footer height dynamically
     *
     * @param footerHeight Footer height
     */
    public void setFooterHeight(int footerHeight) {
        // Takes effect the next time the footer row is bound, for both the plain and the
        // dismiss-all footer.
        mFooter.height = footerHeight;
    }

    /**
     * Enable or disable sections
     *
     * @param enable True to enable sections, false otherwise
     */
    public void setEnableSections(boolean enable) {
        // Only the flag changes here; section rows are added or removed by the next
        // updateNotifications, while notifyDataSetChanged rebinds the rows already present.
        mEnableSections = enable;
        // Force redraw everything
        notifyDataSetChanged();
    }

    /**
     * Extract the correct type of footer
     *
     * @param context Context used to resolve the footer label
     * @param footerAction Dismiss all action, or null for a plain end-of-list footer
     * @return footer
     */
    static NotificationFooter selectFooter(Context context, View.OnClickListener footerAction) {
        NotificationFooter result;

        // The type of footer is fixed at construction, since mFooter is final and this is called
        // only from the constructor.
        if (footerAction != null) {
            result = new NotificationDismissFooter(context.getString(R.string.stream_list_dismiss_all_message), footerAction);
        } else {
            result = new NotificationFooter(context.getString(R.string.stream_list_end_message));
        }

        return result;
    }

    /**
     * Formats timestamp relative to the current time.
     *
     * @param timestamp Timestamp
     * @return Formatted timestamp
     */
    public static String formatTimestamp(long timestamp) {
        String result;
        // Elapsed milliseconds times 1/60000, rounded to whole minutes; Math.abs makes a timestamp
        // in the future read the same as one equally far in the past. Example: 90,000 ms gives
        // 1.5, which rounds to 2 and shows "2m".
        final int timeAgoMinutes = Math.abs(Math.round((System.currentTimeMillis() - timestamp) * TO_MINUTES));
        
        if (timeAgoMinutes < 1) {
            result = "Now";
        } else if (timeAgoMinutes < AN_HOUR) {
            result = String.format("%dm", timeAgoMinutes);
        } else if (timeAgoMinutes < A_DAY) { // Less than a day
            // Hours and days use integer division, so 150 minutes shows "2h" and 2,879 minutes
            // shows "1d".
            result = String.format("%dh", timeAgoMinutes / AN_HOUR);
        } else {
            result = String.format("%dd", timeAgoMinutes / A_DAY);
        }

        return result;
    }

    /**
     * Get number of notifications for a given category
     *
     * @param category Category
     * @return Number of notifications for the given category
     */
    private int getCountForCategory(NotificationFilters.Category category) {
        // A category absent from the last counts map counts as 0.
        final Integer result = mCategoryCount.get(category);
        return result == null ? 0 : result.intValue();
    }

    /**
     * Get color for a given category
     *
     * @param category Category
     * @return Color for the given category
     */
    private int getColorForCategory(NotificationFilters.Category category) {
        final Integer result = mCategoryColors.get(category);
        // Falls back to the color stored under the null key by initColorMap.
        return result == null ? mCategoryColors.get(null).intValue() : result.intValue();
    }

    /**
     * Initialize category to color map.
     *
     * @param context Context used to resolve the colors
     * @param categoryColors Map to fill
     */
    private static void initColorMap(@NonNull final Context context, @NonNull final ArrayMap<NotificationFilters.Category, Integer> categoryColors) {
        final Resources resources = context.getResources();

        // Several categories share one color resource, and LATER uses the platform's white
        // constant rather than a resource.
        categoryColors.put(NotificationFilters.Category.BUSINESS_FINANCE, resources.getColor(R.color.green));
        categoryColors.put(NotificationFilters.Category.EMAIL, resources.getColor(R.color.blue));
        categoryColors.put(NotificationFilters.Category.ENTERTAINMENT, resources.getColor(R.color.green));
        categoryColors.put(NotificationFilters.Category.HEALTH_FITNESS, resources.getColor(R.color.green));
        categoryColors.put(NotificationFilters.Category.INCOMING_CALL, resources.getColor(R.color.blue));
        categoryColors.put(NotificationFilters.Category.LATER, Color.WHITE);
        categoryColors.put(NotificationFilters.Category.LOCATION, resources.getColor(R.color.purple));
        categoryColors.put(NotificationFilters.Category.MESSAGING, resources.getColor(R.color.blue));
        categoryColors.put(NotificationFilters.Category.MISSED_CALL, resources.getColor(R.color.blue));
        categoryColors.put(NotificationFilters.Category.NEWS, resources.getColor(R.color.green));
        categoryColors.put(NotificationFilters.Category.SOCIAL, resources.getColor(R.color.green));
        categoryColors.put(NotificationFilters.Category.SCHEDULE, resources.getColor(R.color.red));
        // The fallback entry read by getColorForCategory; ArrayMap accepts null as a key.
        categoryColors.put(null, resources.getColor(R.color.white));
    }

    /**
     * List view element interface
     */
    public interface NotificationElement {
        /**
         * View type codes returned by getViewType and switched on in onCreateViewHolder; each code
         * must have a case there.
         */
        int HEADER = 0;
        int SECTION = 1;
        int ITEM = 2;
        int FOOTER = 3;
        int DISMISS = 4;
        int EMPTY = 5;

        long getId();

        int getViewType();

        /**
         * Position of the first row of the section this element belongs to, passed to the layout
         * params in onBindViewHolder.
         */
        int getSectionStartPosition();
    }

    /**
     * Interface for notification elements bindable to a list
     *
     * @see ItemViewHolder
     * @see SectionViewHolder
     * @see DismissViewHolder
     * @see GenericViewHolder
     */
    public interface ElementViewHolder {
        /**
         * Called from onBindViewHolder with the element at the bound position; implementations
         * cast it to the element class that matches their view type.
         */
        void bind(NotificationElement element);
    }

    /**
     * List header
     */
    public static class NotificationHeader implements NotificationsAdapter.NotificationElement {
        public final String label;
        public final int gravity;
        /**
         * Stays 0 until setHeaderHeight is called, and is applied to the row's layout params on
         * each bind.
         */
        public int height;

        public NotificationHeader(String label) {
            this.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            this.label = label;
        }


        @Override
        public long getId() {
            return 0;
        }

        @Override
        public int getViewType() {
            return NotificationElement.HEADER;
        }

        @Override
        public int getSectionStartPosition() {
            // The header is always at position 0 and forms its own section.
            return 0;
        }
    }

    /**
     * Empty list placeholder
     */
    public static class NotificationEmpty implements NotificationsAdapter.NotificationElement {

        public final String label;
        public final int gravity;
        public int height;

        public NotificationEmpty(String label, float height) {
            this.gravity = Gravity.CENTER;
            this.label = label;
            // The float dimension is truncated, so 72.6 becomes 72.
            this.height = (int) height;
        }

        @Override
        public long getId() {
            return -1;
        }

        @Override
        public int getViewType() {
            return NotificationElement.EMPTY;
        }

        @Override
        public int getSectionStartPosition() {
            // Matches where updateNotifications places the empty cell, directly after the header.
            return 1;
        }
    }

    /**
     * List footer
     */
    public static class NotificationFooter implements NotificationsAdapter.NotificationElement {

        public final String label;
        /**
         * True only for NotificationDismissFooter, which passes true to this constructor.
         */
        public final boolean canDismissAll;
        public final int gravity;
        public int height;
        /**
         * Set by updateNotifications to the footer's own index and returned as its section start.
         */
        public int startPosition;
        /**
         * True when the last rebuild had no items; the bound views then hide the footer's content.
         */
        public boolean suppress;

        NotificationFooter(String footerLabel, boolean canDismissAll) {
            this.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            this.label = footerLabel;
            this.canDismissAll = canDismissAll;
        }

        public NotificationFooter(String footerLabel) {
            this(footerLabel, false);
        }

        @Override
        public long getId() {
            return Long.MAX_VALUE;
        }

        @Override
        public int getViewType() {
            return NotificationElement.FOOTER;
        }

        @Override
        public int getSectionStartPosition() {
            return startPosition;
        }
    }

    /**
     * Dismiss all footer
     */
    public static class NotificationDismissFooter extends NotificationFooter {

        /**
         * Public so callers can set the button background that DismissViewHolder.bind applies
         * as-is.
         */
        public Drawable drawable;
        /**
         * Read directly by DismissViewHolder, which has access through the shared outer class.
         */
        private final View.OnClickListener action;

        public NotificationDismissFooter(String dismissAllLabel, View.OnClickListener dismissAllAction) {
            super(dismissAllLabel, true);
            action = dismissAllAction;
        }

        @Override
        public int getViewType() {
            // A separate view type makes onCreateViewHolder inflate the button layout and
            // DismissViewHolder instead of the generic footer row.
            return DISMISS;
        }
    }

    /**
     * List section ("bucket")
     */
    public static class NotificationSection implements NotificationsAdapter.NotificationElement {
        public final long id;
        public final NotificationFilters.Category category;
        public final int color;
        public final int count;
        private final int mSectionStartPosition;

        private NotificationSection(NotificationFilters.Category category, Integer count, int color, int startPosition) {
            // Places the category ordinal in the low bits under a fixed high pattern, so each
            // category gets its own section id; category must be non-null here or ordinal() throws
            // NullPointerException.
            this.id = 0xf000000 | category.ordinal();
            this.category = category;
            // A null count becomes 0, which SectionViewHolder shows as a blank count.
            this.count = count != null ? count.intValue() : 0;
            this.color = color;
            this.mSectionStartPosition = startPosition;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public int getViewType() {
            return NotificationElement.SECTION;
        }

        @Override
        public int getSectionStartPosition() {
            return mSectionStartPosition;
        }
    }

    /**
     * List item (notification)
     */
    public static class NotificationItem implements NotificationsAdapter.NotificationElement {
        public static final int MAX_CHARACTERS = 64;
        public final int id;
        public final byte[] notificationBlob;
        public final String notificationId;
        public final NotificationFilters.Category category;
        public final String topText;
        public final String title;
        public final String subtitle;
        public final String bottomText;
        public final long timestamp;
        /**
         * Package-private so the adapter can set it on each rebuild; it is 0 until the first
         * build.
         */
        int sectionStartPosition;
        private StreamItem notification;
        private Drawable icon;

        /**
         * title must be non-null, since substring is called on it; a null subtitle becomes an
         * empty string.
         */
        public NotificationItem(int id, String notificationId, NotificationFilters.Category category, String title, String subtitle, long timestamp, byte[] notificationBlob) {
            this.id = id;
            this.notificationId = notificationId;
            this.category = category;
            // topText and bottomText keep the full strings, while title and subtitle are cut to at
            // most MAX_CHARACTERS; a 100-character title keeps only its first 64 characters in
            // title.
            this.topText = title;
            this.bottomText = subtitle;
            this.title = title.substring(0, Math.min(MAX_CHARACTERS, title.length()));
            if (subtitle != null) {
                this.subtitle = subtitle.substring(0, Math.min(MAX_CHARACTERS, subtitle.length()));
            } else {
                this.subtitle = "";
            }
            this.timestamp = timestamp;
            this.notificationBlob = notificationBlob;
        }

        public void setNotification(StreamItem streamItem) {
            notification = streamItem;
        }

        public StreamItem getNotification() {
            return notification;
        }

        public Drawable getIcon() {
            return icon;
        }

        public void setIcon(Drawable drawable) {
            icon = drawable;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public int getViewType() {
            return NotificationElement.ITEM;
        }

        @Override
        public int getSectionStartPosition() {
            return sectionStartPosition;
        }
    }

    /**
     * Notification item view
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder implements NotificationsAdapter.ElementViewHolder {
        public final TextView title;
        public final TextView subtitle;
        public final ImageView icon;
        public final TextView timestamp;

        public ItemViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.title);
            subtitle = (TextView) itemView.findViewById(R.id.subtitle);
            timestamp = (TextView) itemView.findViewById(R.id.timestamp);
        }

        @Override
        public void bind(NotificationElement element) {
            // The relative time is recomputed through formatTimestamp on every bind, and the icon
            // is whatever setIcon stored, possibly null.
            final NotificationItem notificationItem = (NotificationItem) element;
            title.setText(notificationItem.title);
            subtitle.setText(notificationItem.subtitle);
            timestamp.setText(NotificationsAdapter.formatTimestamp(notificationItem.timestamp));
            icon.setImageDrawable(notificationItem.icon);
        }
    }

    /**
     * Notification section view
     */
    static class SectionViewHolder extends RecyclerView.ViewHolder implements NotificationsAdapter.ElementViewHolder {
        public final TextView title;
        public final TextView count;

        public SectionViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            count = (TextView) itemView.findViewById(R.id.count);
        }

        @Override
        public void bind(NotificationElement element) {
            final NotificationSection sectionData = (NotificationSection) element;
            title.setText(sectionData.category.toHumanReadableString());
            // Title and count share the section's color.
            title.setTextColor(sectionData.color);
            count.setTextColor(sectionData.color);
            // A zero count, which includes a category missing from the counts map, shows as blank
            // text.
            if (sectionData.count > 0) {
                count.setText(String.format(Locale.getDefault(), "%d", sectionData.count));
            } else {
                count.setText("");
            }
        }
    }

    /**
     * Header, footer and empty cell view
     */
    static class GenericViewHolder extends RecyclerView.ViewHolder implements NotificationsAdapter.ElementViewHolder {
        public final TextView title;

        public GenericViewHolder(View view) {
            super(view);

            title = (TextView) view.findViewById(R.id.title);
        }

        @Override
        public void bind(NotificationElement element) {
            // Holders are recycled between header and footer rows, so the click listener is
            // cleared before every bind.
            itemView.setOnClickListener(null);
            if (element instanceof NotificationHeader) {
                final NotificationHeader headerData = (NotificationHeader) element;
                title.setText(headerData.label);
                title.setGravity(headerData.gravity);
                final ViewGroup.LayoutParams p = itemView.getLayoutParams();
                p.height = headerData.height;
                itemView.setLayoutParams(p);
            } else if (element instanceof NotificationFooter) {
                final NotificationFooter footerData = (NotificationFooter) element;
                final ViewGroup.LayoutParams p = itemView.getLayoutParams();
                p.height = footerData.height;
                itemView.setLayoutParams(p);
                // A suppressed footer keeps its height but hides only its text, so the space stays
                // reserved.
                if (footerData.suppress) {
                    title.setVisibility(View.INVISIBLE);
                } else {
                    title.setVisibility(View.VISIBLE);
                    title.setText(footerData.label);
                    title.setGravity(footerData.gravity);
                }
            }
        }
    }

    /**
     * Dismiss all footer view
     */
    static class DismissViewHolder extends RecyclerView.ViewHolder implements NotificationsAdapter.ElementViewHolder {
        public final Button action;
        public final TextView title;

        public DismissViewHolder(View view) {
            super(view);

            action = (Button) view.findViewById(R.id.button);
            title = (TextView) view.findViewById(R.id.title);
        }

        @Override
        public void bind(NotificationElement element) {
            itemView.setOnClickListener(null);
            final NotificationDismissFooter footerData = (NotificationDismissFooter) element;
            final ViewGroup.LayoutParams p = itemView.getLayoutParams();
            p.height = footerData.height;
            itemView.setLayoutParams(p);
            // When suppressed, the whole row is hidden and the click listener removed, so the
            // hidden button cannot fire.
            if (footerData.suppress) {
                itemView.setVisibility(View.INVISIBLE);
                action.setOnClickListener(null);
            } else {
                itemView.setVisibility(View.VISIBLE);
                action.setBackground(footerData.drawable);
                action.setOnClickListener(footerData.action);
                // On press the button asks its parent not to intercept, so the list does not take
                // the gesture for a scroll; lifting the finger hands control back. Returning false
                // leaves the event to the button's own click handling.
                action.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                            case MotionEvent.ACTION_DOWN:
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                break;
                        }

                        // Allow child to handle event
                        return false;
                    }
                });
                title.setText(footerData.label);
            }
        }
    }
}
