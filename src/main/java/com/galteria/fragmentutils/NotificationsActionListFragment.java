/*
 * Handles a global tap on a notification's action list by sending the action in the centered row.
 * The row's button is shown as selected and the click listener is told right away. After the
 * medium animation delay, a background task enqueues the request and hides the notification in the
 * content provider, and the pager moves to page 1.
 */
package com.galteria.fragmentutils;

import android.content.Context;
import android.os.AsyncTask;

import com.galteria.communication.actions.Action;
import com.galteria.communication.messages.Message;
import com.galteria.communication.notifications.NotificationContract;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.server.RequestManager;
import com.galteria.util.ALog;

public class NotificationsActionListFragment extends ActionListFragment {
    @Override
    public void onGlobalTap() {
        final StreamItem streamItem = mActionAdapter.getNotification();
        // A current notification and at least one message are both needed; otherwise the tap is
        // ignored.
        if(streamItem != null && !mMessageList.isEmpty()) {

            ActionViewHolder genericCenterItem = selectCenterItem(mActionListView);
            if(genericCenterItem != null) {
                // The message can come back null, in which case the tap does nothing.
                final Message message = genericCenterItem.message.get();
                if (message != null) {

                    final String notificationId = streamItem.getNotificationId();
                    // The request enqueue and the content-provider write both run off the main
                    // thread.
                    // Taken now: the fragment may be detached before the task runs.
                    final Context context = getActivity().getApplicationContext();
                    final AsyncTask<Void, Void, Void> markAsReadTask = new AsyncTask<Void, Void, Void>() {

						@Override
                        protected Void doInBackground(Void... params) {
                            RequestManager.enqueueRequest(context, message);
                            NotificationContract.Notifications.setInvisible(context.getContentResolver(), notificationId);

                            return null;
                        }
                    };
                    // The delay lets the selected state show before the request goes out and the
                    // pager turns. The task is only started inside this runnable, so nothing is
                    // sent before the delay ends.
                    genericCenterItem.buttonBackgroundView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ALog.d("Sending action: %s", ((Action) message.getPayload()).getTitle());
                            markAsReadTask.execute();
                            mActionAdapter.getPager().setCurrentItem(1, true);
                        }
                    }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
                    genericCenterItem.buttonBackgroundView.setSelected(true);
                    if (mActionsClickListener != null) {
                        mActionsClickListener.onClick(getView());
                    }

                }

            }
        }

    }
}
