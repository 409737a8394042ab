package com.galteria.phone;

import android.content.Context;
import android.content.Intent;

import com.broadcom.bt.hfdevice.BluetoothHfDevice;
import com.galteria.util.ALog;

/**
 * Hands the hands-free device's call events on as the "phone_calls" broadcast that the phone
 * page follows.
 */
public class PhoneCallEventHandler implements BluetoothHfDevice.EventHandler {

    private final Context mContext;

    public PhoneCallEventHandler(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void onCallStateChanged(int callState) {
        ALog.d("HfDevice=CALL_STATE_CHANGED, State=%d", callState);
        mContext.sendBroadcast(new Intent("phone_calls").putExtra("phone_call_state", callState));
    }
}
