/*
 * Shows a vertical, side-anchored list of action messages and lights the item nearest the list's
 * vertical centre: each item's button background gets an alpha that falls from 1 at the centre to
 * 0 at half an item height away. updateActions filters incoming messages into mMessageList, and
 * the inner adapter binds them unlit; rebind then waits for the next pre-draw so updateViews can
 * set alphas from the laid-out positions. A scroll listener repeats that on every scroll step and,
 * once a user drag comes to rest, smooth-scrolls to the brightest item that selectCenterItem
 * picks. setPosition must run before onCreateView, because the side it sets fixes the list's
 * gravity, its view tag and which images getAssetNames and onAssetUpdated use.
 */
package com.galteria.fragmentutils;

import android.animation.AnimatorSet;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.galteria.communication.actions.Action;
import com.galteria.communication.messages.Message;
import com.galteria.custom.CustomTextView;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;
import com.galteria.util.ALog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public abstract class ActionListFragment extends LooksFragment implements Transitionable, GlobalTapListener
{
    /**
     * Tags put on the root view by side in onCreateView.
     */
    private static final String ACTION_LIST_LEFT = "ActionList Left";
    private static final String ACTION_LIST_RIGHT = "ActionList Right";

    protected View.OnClickListener mActionsClickListener;
    protected RecyclerView mActionListView;

    private ActionArrayAdapter mActionArrayAdapter;

    private View mNoActionsTextView;
    /**
     * Set only by setPosition and read in onCreateView, so it affects only views created after the
     * call.
     */
    private boolean mIsLeft = false;
    private ViewGroup mRootView;
    private StateListDrawable mButtonBackground;
    /**
     * Side of this list: ActionAdapter.PAGE_LEFT or PAGE_RIGHT.
     */
    private int mPosition;
    protected ActionAdapter mActionAdapter;
    /**
     * Shared with the scroll listener. It is true from the moment a fling or programmatic scroll
     * starts settling until the list goes idle, so a drag that interrupts a settle is not counted
     * as a new user scroll.
     */
    private boolean mScrolling;
    /**
     * Holds only messages that passed the checks in updateActions, so each entry has a non-null
     * Action payload with a title; the adapter and centerElement index into it directly.
     */
    protected ArrayList<Message> mMessageList = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = (ViewGroup) inflater.inflate(R.layout.action_list, container, false);
        // A clickable root takes touches itself instead of letting them fall through to views
        // behind the list.
        mRootView.setClickable(true);

        mNoActionsTextView = mRootView.findViewById(R.id.no_actions_text);
        mActionArrayAdapter = new ActionArrayAdapter();
        mActionListView = (RecyclerView) mRootView.findViewById(R.id.action_list_view);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mActionListView.getLayoutParams();
        // Anchors the list to the start edge on the left page and to the end edge otherwise.
        if (mIsLeft)
        {
            layoutParams.gravity = Gravity.START;
        }
        else
        {
            layoutParams.gravity = Gravity.END;
        }
        mActionListView.setLayoutParams(layoutParams);
        mActionListView.setAdapter(mActionArrayAdapter);
        mActionListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        mActionListView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            public boolean mIsUp;
            public boolean mUserScrolling;
            public int mScrollState;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                mIsUp = dy < 0;
                updateViews(recyclerView);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState)
                {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        // A drag that begins while a settle is still running leaves mUserScrolling
                        // false, so that gesture ends without a recentre.
                        if (!mScrolling)
                        {
                            mUserScrolling = true;
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Only user-driven scrolls are recentred. The smooth scroll started by
                        // centerElement settles to idle with mUserScrolling already false, so it
                        // does not start another recentre.
                        if (mUserScrolling)
                        {
                            centerElement(recyclerView);
                        }
                        mUserScrolling = false;
                        mScrolling = false;
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        mScrolling = true;
                        break;
                    default:
                        break;
                }

                // Alphas are refreshed on every state change as well as on every scroll step.
                updateViews(recyclerView);

                mScrollState = newState;
            }

            // The brightest item is the one nearest the centre, because updateViews derives alpha
            // from distance. Its position comes from looking its message up in mMessageList. The
            // weak reference yields null once the message is gone, and since nulls never enter the
            // list, the lookup then gives -1 and nothing scrolls.
            private void centerElement(RecyclerView recyclerView)
            {
                final ActionViewHolder viewHolder = selectCenterItem(recyclerView);
                if (viewHolder != null)
                {
                    int position = mMessageList.indexOf(viewHolder.message.get());
                    if (position != -1)
                    {
                        recyclerView.smoothScrollToPosition(position);
                    }
                }
            }
        });
        if (mIsLeft)
        {
            mRootView.setTag(ACTION_LIST_LEFT);
        }
        else
        {
            mRootView.setTag(ACTION_LIST_RIGHT);
        }

        // Messages given to updateActions before the view existed decide whether the empty-list
        // text shows at creation.
        if (mMessageList != null && !mMessageList.isEmpty())
        {
            mNoActionsTextView.setVisibility(View.GONE);
        }
        else
        {
            mNoActionsTextView.setVisibility(View.VISIBLE);
        }

        // Kept across view recreation until the button images replace it; every list item shares
        // this one drawable.
        if (mButtonBackground == null)
        {
            mButtonBackground = new StateListDrawable();
        }

        return mRootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Rebinding on every resume picks up lists passed to updateActions while the fragment was
        // not resumed, because that method rebinds only when resumed.
        rebind();
    }

    public void setActionAdapter(ActionAdapter actionAdapter)
    {
        mActionAdapter = actionAdapter;
    }

    /**
     * Only PAGE_LEFT selects the left side; any other value leaves the side as it was. Call
     * before onCreateView.
     */
    public void setPosition(int position)
    {
        mPosition = position;
        if (mPosition == ActionAdapter.PAGE_LEFT)
        {
            mIsLeft = true;
        }
    }

    @Override
    public String[] getAssetNames()
    {
        if (mPosition == ActionAdapter.PAGE_LEFT)
        {
            return new String[] {"action_bg_left.png","button6_on.9.png","button6_off.9.png"};
        }
        else if (mPosition == ActionAdapter.PAGE_RIGHT)
        {
            return new String[] {"action_bg_right.png", "button5_on.9.png", "button5_off.9.png"};
        }
        else
        {
            // PAGE_MIDDLE or any other value loads no images.
            return NO_IMAGES;
        }
    }

    @Override
    public void onAssetUpdated(LooksContext context, LookAsset asset)
    {
        // Either side's background image replaces the root's background; the button images rebuild
        // the shared item drawable.
        switch(asset.name)
        {
            case "action_bg_right.png":
            case "action_bg_left.png":
                mRootView.setBackground(asset.asBitmapDrawable(getResources()));
                break;
            case "button6_on.9.png":
            case "button5_on.9.png":
            case "button6_off.9.png":
            case "button5_off.9.png":
                // StateListDrawable uses the first added state set that matches, so selected items
                // get the on image and enabled unselected items the off image. A new look or mode
                // brings new images, so the drawable is built anew from both.
                final String button = mPosition == ActionAdapter.PAGE_LEFT ? "button6" : "button5";
                final int[] stateOn = {android.R.attr.state_enabled, android.R.attr.state_selected};
                // A negative attribute in a state set requires that state to be absent, so
                // stateOff matches enabled items that are not selected.
                final int[] stateOff = {android.R.attr.state_enabled, -android.R.attr.state_selected};
                mButtonBackground = new StateListDrawable();
                // Whichever of the two images arrives, both names for this side are fetched, so
                // the new drawable always holds an on and an off image.
                mButtonBackground.addState(stateOn, getAsset(button + "_on.9.png").asNinepatch(getResources()));
                mButtonBackground.addState(stateOff, getAsset(button + "_off.9.png").asNinepatch(getResources()));
                // Rebinds visible items so they pick up the new drawable.
                rebind();
                break;
        }
    }

    public void updateActions(final List<Message> actions)
    {
        // Clears first, so a null list empties the list. In that case only the adapter is
        // notified, without the re-lighting pass that rebind adds.
        mMessageList.clear();
        if (actions == null)
        {
            if (isResumed())
            {
                mActionArrayAdapter.notifyDataSetChanged();
            }
            return;
        }

        for (Message action : actions)
        {
            if (action == null)
            {
                ALog.w("Null action message.");
                continue;
            }
            // The payload is cast to Action; a payload of another type throws here rather than
            // being skipped.
            Action actionMessage = (Action) action.getPayload();
            if (actionMessage == null)
            {
                ALog.w("Null action message payload.");
                continue;
            }
            if (TextUtils.isEmpty(actionMessage.getTitle()))
            {
                ALog.w("Action have no title.");
                continue;
            }
            ALog.w("Action %s registered.", actionMessage.getTitle());
            mMessageList.add(action);
        }

        // When the fragment is not resumed, the new data waits for onResume, which calls rebind.
        if (isResumed())
        {
            rebind();
        }
    }

    /**
     * Rebinds the items, which binds them unlit, and lights the centred one again as a scroll does.
     */
    private void rebind()
    {
        // The listener is added before notifyDataSetChanged, so it runs at the first pre-draw
        // after the layout the change triggers, when items have positions. Removing itself makes
        // it run once. Returning false cancels that frame, so items are not drawn with the unlit
        // alpha from onBindViewHolder.
        mActionListView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                mActionListView.getViewTreeObserver().removeOnPreDrawListener(this);
                updateViews(mActionListView);
                return false;
            }
        });
        mActionArrayAdapter.notifyDataSetChanged();
    }

    @Override
    public Map<View, List<Transition>> getViewTransitions()
    {
        // The root fades, while each of its direct children slides horizontally.
        ArrayMap<View, List<Transition>> views = new ArrayMap<>();

        List<Transition> transitions = Transition.createList(FadeTransition.STANDARD);
        views.put(getView(), transitions);

        if (getView() instanceof ViewGroup)
        {
            ViewGroup viewGroup = (ViewGroup) getView();
            for (int i = 0; i < viewGroup.getChildCount(); i++)
            {
                View child = viewGroup.getChildAt(i);
                List<Transition> childTransitions = Transition.createList(TranslateTransition.STANDARD_HORIZONTAL);
                views.put(child, childTransitions);
            }
        }
        return views;
    }

    @Override
    public AnimatorSet getViewPostTransitionAnimatorSet()
    {
        // An empty set, so nothing extra runs after the transitions.
        return new AnimatorSet();
    }

    @Override
    public abstract void onGlobalTap();

    class ActionArrayAdapter extends RecyclerView.Adapter<ActionViewHolder>
    {
        /**
         * Created in the constructor from the activity, which runs inside onCreateView.
         */
        LayoutInflater mInflater;

        ActionArrayAdapter()
        {
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = mInflater.inflate(R.layout.actions_list_item, parent, false);
            return new ActionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ActionViewHolder holder, int position)
        {
            Message message = mMessageList.get(position);
            String actionTitle = ((Action) message.getPayload()).getTitle();
            holder.actionTextView.setText(actionTitle);
            holder.buttonBackgroundView.setBackground(mButtonBackground);
            // Items always bind unselected, so the state list shows the off image on each enabled
            // item.
            holder.buttonBackgroundView.setSelected(false);
            // A lone item is fully lit at once. With more items, all start at 0 until updateViews
            // lights them from their positions.
            holder.buttonBackgroundView.setAlpha(mMessageList.size() == 1 ? 1.f : 0.f);
            // The holder does not keep the message alive; centerElement handles the case where
            // get() returns null.
            holder.message = new WeakReference<>(message);
        }

        @Override
        public int getItemCount()
        {
            return mMessageList.size();
        }
    }

    public static class ActionViewHolder extends RecyclerView.ViewHolder
    {
        final View buttonBackgroundView;
        final CustomTextView actionTextView;
        /**
         * Reset on each bind; centerElement reads it to map the centred view back to a list index.
         */
        WeakReference<Message> message;

        public ActionViewHolder(View itemView)
        {
            super(itemView);
            buttonBackgroundView = itemView.findViewById(R.id.button_background);
            actionTextView = (CustomTextView) itemView.findViewById(R.id.action_list_item);
        }
    }

    public void showNoActionsText(boolean showText)
    {
        // Before onCreateView there are no views, so the call does nothing.
        if (mRootView != null)
        {
            if (showText)
            {
                mNoActionsTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                mNoActionsTextView.setVisibility(View.GONE);
            }
        }
    }

    public void setOnClickListener(View.OnClickListener clickListener)
    {
        // Only stores the listener in the protected field.
        mActionsClickListener = clickListener;
    }

    protected static ActionViewHolder selectCenterItem(final RecyclerView recyclerView)
    {
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        final int childCount = layoutManager.getChildCount();

        // Returning early also matters because PriorityQueue rejects an initial capacity below 1.
        if (childCount == 0)
        {
            return null;
        }

        // Orders higher alpha first, so peek returns the most lit child. Children with equal alpha
        // compare as equal, and either may come out.
        PriorityQueue<ActionViewHolder> viewHolders = new PriorityQueue<>(childCount, new Comparator<ActionViewHolder>()
        {
            @Override
            public int compare(ActionViewHolder lhs, ActionViewHolder rhs)
            {
                final float lAlpha = lhs.buttonBackgroundView.getAlpha();
                final float rAlpha = rhs.buttonBackgroundView.getAlpha();
                return lAlpha == rAlpha ? 0 : (lAlpha > rAlpha ? -1 : 1);
            }
        });

        for (int i = 0; i < childCount; i++)
        {
            View childAt = layoutManager.getChildAt(i);
            // The cast assumes every child was created by ActionArrayAdapter.
            ActionViewHolder viewHolder = (ActionViewHolder) recyclerView.getChildViewHolder(childAt);
            viewHolders.add(viewHolder);
        }

        return viewHolders.peek();
    }

    private static void updateViews(RecyclerView recyclerView)
    {
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        final int childCount = layoutManager.getChildCount();
        if (childCount == 0)
        {
            return;
        }

        // With one child, its distance from the centre is ignored and it stays fully lit.
        if (childCount == 1)
        {
            View childAt = layoutManager.getChildAt(0);
            ActionViewHolder viewHolder = (ActionViewHolder) recyclerView.getChildViewHolder(childAt);
            viewHolder.buttonBackgroundView.setAlpha(1.f);
            return;
        }

        // Example: in a 1000-pixel list, a 200-pixel child at y 350 has its centre at 450, 50 from
        // the middle, which is a quarter of its height. percent is 0.5, so alpha is 0.5. The same
        // child at y 400 gets alpha 1, and at y 0 it gets alpha 0.
        final int containerHeight = recyclerView.getMeasuredHeight();
        for (int i = 0; i < childCount; i++)
        {
            View childAt = layoutManager.getChildAt(i);
            ActionViewHolder viewHolder = (ActionViewHolder) recyclerView.getChildViewHolder(childAt);
            final float percent = getPercentageFromCenter(containerHeight, childAt);
            viewHolder.buttonBackgroundView.setAlpha(1.f - percent);
        }
    }

    /**
     * Returns the percentage of distance item is from the center.
     * 0 == exactly in center, 1 == half the child height or more away from center.
     *
     * @param containerHeight Height of the list.
     * @param child           Item to evaluate.
     * @return Percentage of distance away from the center.
     */
    private static float getPercentageFromCenter(float containerHeight, View child)
    {
        final float h = child.getHeight();
        final float centerContainerHeight = containerHeight * .5f;
        final float halfChildHeight = h * .5f;
        final float childCenterY = child.getY() + halfChildHeight;

        // Taking max minus min gives the absolute distance whether the child sits above or below
        // the middle.
        final float max = Math.max(childCenterY, centerContainerHeight);
        final float min = Math.min(childCenterY, centerContainerHeight);
        final float distanceFromCenter = max - min;
        // The ratio is capped at 1, so any child whose centre lies half its height or more from
        // the middle is fully unlit.
        return Math.min(distanceFromCenter / halfChildHeight, 1.f);
    }

}
