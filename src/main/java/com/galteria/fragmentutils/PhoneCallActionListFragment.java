/*
 * Handles a global tap on an action list by sending the message of the centered row. The row's
 * button is shown as selected and the click listener is told right away. After the medium
 * animation delay, the request is enqueued in a background task and the pager moves to page 1.
 */
package com.galteria.fragmentutils;

import android.content.Context;
import android.os.AsyncTask;

import com.galteria.communication.actions.Action;
import com.galteria.communication.messages.Message;
import com.galteria.server.RequestManager;
import com.galteria.util.ALog;

public class PhoneCallActionListFragment extends ActionListFragment {
    @Override
    public void onGlobalTap() {
        // An empty message list leaves no row to act on, so the tap is ignored.
        if(!mMessageList.isEmpty()) {

            ActionViewHolder genericCenterItem = selectCenterItem(mActionListView);
            if(genericCenterItem != null) {
                final Message message = genericCenterItem.message.get();
                if (message != null) {

                    // The request is enqueued off the main thread.
                    // Taken now: the fragment may be detached before the task runs.
                    final Context context = getActivity().getApplicationContext();
                    final AsyncTask<Void, Void, Void> sendMessageTask = new AsyncTask<Void, Void, Void>() {

						@Override
                        protected Void doInBackground(Void... params) {
                            RequestManager.enqueueRequest(context, message);
                            return null;
                        }
                    };
                    // The delay lets the selected button state be seen before the request is
                    // enqueued and the pager turns.
                    genericCenterItem.buttonBackgroundView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ALog.d("Sending action: %s", ((Action) message.getPayload()).getTitle());
                            sendMessageTask.execute();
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
