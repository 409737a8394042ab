/*
 * Passes notification events in two directions. At construction a content observer is registered
 * on the notifications provider URI and everything below it, and each change is read back through
 * NotificationContract and handed, payload by payload, to every registered NotificationListener.
 * In the other direction, takeActionOnEvent wraps an Action in a Message and sends it through a
 * Messenger to a bound service. Messages created while binding is still under way are queued and
 * flushed in order once onServiceConnected runs. close() unregisters the observer, while
 * bindService and unbindService manage the service link separately.
 */
package com.galteria.musicfragment;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.galteria.communication.actions.Action;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.NotificationContract;
import com.galteria.fragmentutils.NotificationHandler;
import com.galteria.fragmentutils.NotificationListener;
import com.galteria.util.ALog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotificationReceiver implements NotificationHandler {
    /**
     * Used as the action string of the Intent handed to Context.bindService.
     */
    public static String BLUETOOTH_SERVICE_URI = "com.galteria.bluetoothservice";
    private Context mContext;
    private ContentResolver mContentResolver;
    private ContentObserver mNotificationContentObserver;

    // Iterated on the binder thread that delivers provider changes while the main thread adds and
    // removes listeners.
    private List<NotificationListener> mListeners = new CopyOnWriteArrayList<>();

    public NotificationReceiver(Context context) {
        this(context, context.getContentResolver());
    }

    /**
     * The observer is registered straight away with notifyForDescendants true, so a change to any
     * URI below CONTENT_URI reaches onChange; it stays registered until close() is called.
     */
    public NotificationReceiver(Context context, ContentResolver resolver) {
        mContext = context;
        mContentResolver = resolver;
        // A null Handler makes onChange run directly on the thread that delivers the change
        // instead of being posted to a Looper.
        mNotificationContentObserver = new NotificationContentObserver(null);
        mContentResolver.registerContentObserver(
                NotificationContract.Notifications.CONTENT_URI,
                true,
                mNotificationContentObserver);
    }

    @Override
    public void close() {
        mContentResolver.unregisterContentObserver(mNotificationContentObserver);
    }

    @Override
    public boolean addNotificationListener(NotificationListener notificationListener) {
        // CopyOnWriteArrayList.add always appends and returns true, so a listener added twice
        // receives each notification twice.
        return mListeners.add(notificationListener);
    }

    @Override
    public boolean removeNotificationListener(NotificationListener notificationListener) {
        // Removes only the first matching occurrence, and returns false if the listener was never
        // added.
        return mListeners.remove(notificationListener);
    }

    private class NotificationContentObserver extends ContentObserver {
        public NotificationContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Changes reported as made by this observer itself are not delivered to onChange.
            return false;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // iterate thru the notifications in the ContentProvider for this uri
            List<MessagePayload> notifications
                    = NotificationContract.Notifications.originalNotificationForURI(mContentResolver, uri);
            // A null list and null entries are skipped; each remaining payload is passed to every
            // listener in the order they were added before the next payload is handled.
            if (notifications != null) {
                for (MessagePayload notification : notifications) {
                    if (notification != null) {
                        for (NotificationListener notificationListener : mListeners) {
                            notificationListener.onNewNotification(notification);
                        }
                    }
                }
            }
        }
    }

    /////////////////////////////////////
    // these are for binding to bluetooth

    private Messenger serviceMessenger;
    /**
     * Set as replyTo on outgoing messages so the service can answer through IncomingHandler;
     * Handler's no-argument constructor binds to the constructing thread's Looper, so that thread
     * needs one.
     */
    private Messenger inboundMessenger = new Messenger(new IncomingHandler(this));
    /**
     * Becomes true only in onServiceConnected, not when bindService is called, and is reset by
     * onServiceDisconnected and unbindService.
     */
    private boolean mBound = false;
    // Actions taken before the service is connected, sent once it is.
    private final List<Message> mPendingMessages = new ArrayList<>();

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to interact with the
            // service.  We are communicating with the service using a Messenger
            // so here we get a client-side representation of that from the raw
            // IBinder object.
            serviceMessenger = new Messenger(service);
            mBound = true;
            // Queued messages go out in the order they were added; a failed send is logged and
            // that message is dropped, and the whole queue is then cleared.
            for (Message msg : mPendingMessages) {
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    ALog.e(e.toString());
                }
            }
            mPendingMessages.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            inboundMessenger = null;
            serviceMessenger = null;
            mBound = false;
        }
    };

    @Override
    public void takeActionOnEvent(Action action) {
        // Binding completes asynchronously, so until onServiceConnected the message is kept and
        // sent from there.
        if(serviceMessenger == null){
            bindService();
        }
        Message msg = Message.obtain();

        msg.replyTo = inboundMessenger;
        msg.what = 1;
        Bundle bundle = new Bundle(android.app.Notification.Action.class.getClassLoader());
        // The Action travels as a Parcelable under the key "action_type" in the message's data
        // Bundle.
        bundle.putParcelable("action_type", action);
        bundle.setClassLoader(android.app.Notification.Action.class.getClassLoader());
        msg.setData(bundle);
        if (serviceMessenger == null) {
            mPendingMessages.add(msg);
            return;
        }

        try {
            serviceMessenger.send(msg);
        } catch(DeadObjectException e){
            // DeadObjectException extends RemoteException, so this catch has to stay ahead of the
            // general one; the service is bound again, but this message is neither resent nor
            // queued.
            ALog.e("Service died. Trying to reconnect");
            bindService();
        } catch (RemoteException e) {
            e.printStackTrace();
            ALog.e(e.toString());
        } catch (NullPointerException e){
            ALog.e(e.toString());
        }
    }

    @Override
    public void setMessenger(Messenger messenger) {
        // Replaces the messenger used as replyTo for later actions, then sends it one empty
        // message whose replyTo is itself; a RemoteException from that send is swallowed.
        inboundMessenger = messenger;
        Message msg = new Message();
        msg.replyTo = inboundMessenger;
        try {
            inboundMessenger.send(msg);
        } catch (RemoteException e) {
            // ignored
        }
    }


    @Override
    public void bindService() {
        // BIND_AUTO_CREATE starts the service if it is not running; the connection result arrives
        // asynchronously through mConnection.
        if(!mBound){
            // Bind to the BluetoothService
            mContext.bindService(new Intent(BLUETOOTH_SERVICE_URI), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void unbindService() {
        if (mBound) {
            // Android does not call onServiceDisconnected after an explicit unbind, so the bound
            // flag and service messenger are reset here; any queued pending messages are kept.
            mContext.unbindService(mConnection);
            mBound = false;
            serviceMessenger = null;
        }
    }

    /**
     * Static and holding only a weak reference, so the Handler does not keep the receiver strongly
     * reachable.
     */
    private static class IncomingHandler extends Handler {
        private final WeakReference<NotificationReceiver> weakReference;

        public IncomingHandler(NotificationReceiver notificationReceiver) {
            weakReference = new WeakReference<NotificationReceiver>(notificationReceiver);
        }

        @Override
        public void handleMessage(Message msg) {
            NotificationReceiver notificationReceiver = weakReference.get();
            // Message code 0 only writes one log line per registered listener; every other code
            // goes to Handler's default handling.
            switch (msg.what) {
                case 0:
                    for (NotificationListener notificationListener : notificationReceiver.mListeners) {
                        ALog.d("Notification received");
                    }

                    break;

                default:
                    super.handleMessage(msg);
            }
        }

    }
}
