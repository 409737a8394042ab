/*
 * Backs a RecyclerView with a flat list of entries, which are either Title rows, with or without a
 * subtitle, or Description rows. setNotification clears the list and asks one extractor to turn a
 * stream item into entries. It uses the first registered extractor whose canExtract accepts the
 * item, and otherwise the fallback extractor. Image assets are forwarded to the registered
 * extractors so they can use them in rows they build later. Just before each row is bound, the
 * entry's update is called, which refreshes any of its values that are themselves Updatable.
 */
package com.galteria.listview;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.looks.LookAsset;
import com.galteria.notificationsfragment.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DetailContentsAdapter extends RecyclerView.Adapter {
    /**
     * Entries implement this, and so may the values inside them; tryToUpdate calls it on each
     * Title or Description field that implements it, so such values refresh on every bind.
     */
    public interface Updatable {
        void update();
    }

    public interface Entry extends Updatable {
    }

    /**
     * Lets onBindViewHolder bind without knowing the concrete holder; each holder casts the entry
     * to the class that getItemViewType matched for that position.
     */
    private interface EntryViewHolder {
        public void bind(Entry data);
    }

    /**
     * canExtract picks the extractor, extract produces the rows for the item, and imageReceived
     * receives each asset image by name.
     */
    public interface Extractor {
        boolean canExtract(StreamItem item);

        List<Entry> extract(StreamItem item);

        void imageReceived(String key, Drawable image);
    }

    public static class Title implements Entry {
        public final Drawable icon;
        public final CharSequence title;
        /**
         * A null subtitle selects the TITLE layout and any non-null value selects TITLE_SUBTITLE,
         * even an empty one.
         */
        public final CharSequence subtitle;
        public final CharSequence extra;


        public Title(Drawable icon, CharSequence title, CharSequence subtitle,
                     CharSequence extra) {
            this.icon = icon;
            this.title = title;
            this.subtitle = subtitle;
            this.extra = extra;
        }

        @Override
        public void update() {
            tryToUpdate(icon);
            tryToUpdate(title);
            tryToUpdate(subtitle);
            tryToUpdate(extra);
        }
    }

    public static class Description implements Entry {
        public final CharSequence text;

        public Description(CharSequence text) {
            this.text = text;
        }

        @Override
        public void update() {
            tryToUpdate(text);
        }
    }

    private static class TitleViewHolder extends RecyclerView.ViewHolder implements EntryViewHolder{
        public final ImageView icon;
        public final TextView title;
        public final TextView extra;

        public TitleViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.title);
            // The extra text is shown in the view with the timestamp id.
            extra = (TextView) itemView.findViewById(R.id.timestamp);
        }

        @Override
        public void bind(Entry data) {
            Title entry = (Title) data;
            icon.setImageDrawable(entry.icon);
            title.setText(entry.title);
            extra.setText(entry.extra);
        }
    }

    /**
     * Reuses the parent's icon, title and extra binding; its layout must therefore contain all
     * four view ids.
     */
    private static class TitleSubtitleViewHolder extends TitleViewHolder implements EntryViewHolder {
        public final TextView subtitle;

        public TitleSubtitleViewHolder(View itemView) {
            super(itemView);

            subtitle = (TextView)itemView.findViewById(R.id.subtitle);
        }

        @Override
        public void bind(Entry data) {
            super.bind(data);
            Title entry = (Title)data;
            subtitle.setText(entry.subtitle);
        }
    }

    private static class DescriptionViewHolder extends RecyclerView.ViewHolder implements EntryViewHolder {
        public final TextView text;

        public DescriptionViewHolder(View itemView) {
            super(itemView);

            text = (TextView)itemView.findViewById(R.id.description);
        }

        @Override
        public void bind(Entry data) {
            Description entry = (Description) data;
            text.setText(entry.text);
        }
    }

    /**
     * getItemViewType returns these values and onCreateViewHolder switches on them, so the two
     * must stay in step.
     */
    private static final int TITLE = 0;
    private static final int TITLE_SUBTITLE = 1;
    private static final int DESCRIPTION = 2;

    private LayoutInflater mInflater;
    private ArrayList<Entry> mModel;
    /**
     * Used when no registered extractor accepts the item; it is not in mExtractors, so
     * imageReceived does not reach it unless it is also registered there.
     */
    private Extractor mFallbackExtractor;
    private ArrayList<Extractor> mExtractors;

    public DetailContentsAdapter(LayoutInflater inflater) {
        mInflater = inflater;
        mModel = new ArrayList<>();
        mExtractors = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case TITLE:
                holder = new TitleViewHolder(mInflater.inflate(R.layout.list_item_title, parent, false));
                break;
            case TITLE_SUBTITLE:
                holder = new TitleSubtitleViewHolder(mInflater.inflate(R.layout.list_item_title_subtitle, parent, false));
                break;
            case DESCRIPTION:
                holder = new DescriptionViewHolder(mInflater.inflate(R.layout.list_item_simple_text, parent, false));
                break;
            default:
                // Reached only if getItemViewType returns a value that has no case here.
                throw new IllegalArgumentException(String.format("Invalid view type %d", viewType));
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Entry entry = mModel.get(position);
        // Updating before binding makes the holder show the refreshed values, for example relative
        // times that change between binds.
        entry.update();

        ((EntryViewHolder)holder).bind(entry);
    }

    @Override
    public int getItemCount() {
        return mModel.size();
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;

        Entry item = mModel.get(position);
        if(item instanceof Title) {
            CharSequence subtitle = ((Title)item).subtitle;
            // A Title built as Title(icon, "Meeting", null, time) maps to TITLE, while one with
            // the subtitle "Room 2" maps to TITLE_SUBTITLE.
            viewType = null != subtitle? TITLE_SUBTITLE: TITLE;
        } else if(item instanceof Description) {
            viewType = DESCRIPTION;
        } else {
            throw new IllegalArgumentException(String.format("Invalid view type at %d", position));
        }

        return viewType;
    }

    public void imageReceived(LookAsset asset, Resources res) {
        for(Extractor extractor : mExtractors) {
            // Calls asBitmapDrawable once for each extractor and passes the asset's name as the
            // key.
            extractor.imageReceived(asset.name, asset.asBitmapDrawable(res));
        }
    }


    public void setNotification(StreamItem item) {
        // Clears first, so a null item leaves the list empty and the view refreshed.
        clear();
        if(null != item) {
            Extractor extractor = findExtractor(item);
            List<Entry> contents = extractor.extract(item);
            addAll(contents);
        }
    }

    private Extractor findExtractor(StreamItem item) {
        Extractor extractor;
        Iterator<Extractor> i = mExtractors.iterator();
        // Registration order decides: the first extractor whose canExtract returns true wins, and
        // the fallback is chosen only after every registered one declines.
        for(;;) {
            if(!i.hasNext()) {
                extractor = mFallbackExtractor;
                break;
            }
            extractor = i.next();
            if(extractor.canExtract(item)) {
                break;
            }
        }
        return extractor;
    }

    public void registerExtractor(Extractor extractor) {
        mExtractors.add(extractor);
    }

    public void registerFallbackExtractor(Extractor extractor) {
        mFallbackExtractor = extractor;
    }

    public void clear() {
        mModel.clear();
        notifyDataSetChanged();
    }

    public void addAll(List<Entry> items) {
        // New entries go after the current ones; with 3 rows present and 4 added, the notification
        // reports an insert at 3 of count 4.
        int start = mModel.size();
        mModel.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    /**
     * Looks the icon up by the category's string form; a null category, or one with no icon in the
     * map, falls back to OTHER's entry, which is null if that is missing too.
     */
    public static Drawable getIcon(Map<String, Drawable> icons, NotificationFilters.Category category) {
        // If the category is null revert to other.
        Drawable icon;
        if (null == category) {
            icon = icons.get(NotificationFilters.Category.OTHER.toString());
        } else {
            icon = icons.get(category.toString());
            if (null == icon) {
                icon = icons.get(NotificationFilters.Category.OTHER.toString());
            }
        }
        return icon;
    }

    private static void tryToUpdate(Object value) {
        // Values that are not Updatable, including null, are left unchanged.
        if(value instanceof Updatable) {
            ((Updatable)value).update();
        }
    }
}
