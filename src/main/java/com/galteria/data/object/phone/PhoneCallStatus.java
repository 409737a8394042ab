/*
 * Models the single phone-call row. It holds the SQL schema and column names, and a factory the
 * record helpers use to make blank instances. A lookup reads the first row, or falls back to a
 * fresh idle instance when there is none. Static builders make the four call-control messages sent
 * to the phone. readFrom fills the fields from a cursor and decodes the actions blob, a marshalled
 * Parcel, into the message list.
 */
package com.galteria.data.object.phone;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Parcel;
import android.provider.BaseColumns;

import com.galteria.communication.actions.PhoneCallAction;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.olios.model.record.RecordFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's call: its state (0 active, 2 dialing, 3 alerting, 4 incoming, 6 idle, 16 voice
 * control requested, 17 voice control listening), the number, and the messages of the further
 * actions the phone offers (a parcel of Messages). Idle until reported.
 */
public class PhoneCallStatus extends DatabaseRecord {

    public static final String TABLE_NAME = "phone_call_status";
    public static final String COLUMN_NAME_CALL_STATE = "call_state";
    public static final String COLUMN_NAME_PHONE_NUMBER = "phone_number";
    public static final String COLUMN_NAME_ACTIONS = "actions";

    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_NAME_CALL_STATE + " INTEGER, "
            + COLUMN_NAME_PHONE_NUMBER + " TEXT, "
            + COLUMN_NAME_ACTIONS + " BLOB)";

    /**
     * Handed to DatabaseRecordMixins so it can create an empty PhoneCallStatus before readFrom
     * fills it.
     */
    private static final RecordFactory<PhoneCallStatus> FACTORY = new RecordFactory<PhoneCallStatus>() {
        @Override
        public PhoneCallStatus getRecordInstance() {
            return new PhoneCallStatus();
        }
    };

    private int mCallState = 6;
    private String mPhoneNumber;
    /**
     * Final and filled in place by readFrom; when the actions column is null the list keeps
     * whatever it held before.
     */
    private final List<Message> mActionsMessages = new ArrayList<>();

    public static RecordFactory<PhoneCallStatus> staticFactory() {
        return FACTORY;
    }

    public static PhoneCallStatus phoneCallStatus(ContentResolver resolver) {
        // Passes null selection and arguments; with no row the caller still gets a status in state
        // 6 with no number and no actions.
        PhoneCallStatus status = DatabaseRecordMixins.firstRecord(resolver, FACTORY, null, null);
        return status == null ? new PhoneCallStatus() : status;
    }

    public static Message getAnswerAction() {
        return phoneCallAction("ANSWER", PhoneCallAction.Action.ANSWER);
    }

    public static Message getHangupAction() {
        return phoneCallAction("END CALL", PhoneCallAction.Action.HANG_UP);
    }

    public static Message getVoiceControlStartAction() {
        return phoneCallAction("VOICE", PhoneCallAction.Action.VOICE_CONTROL_START);
    }

    public static Message getVoiceControlEndAction() {
        return phoneCallAction("END VOICE", PhoneCallAction.Action.VOICE_CONTROL_END);
    }

    private static Message phoneCallAction(String title, PhoneCallAction.Action action) {
        // Both the message destination and the action's own source are the string phone; title is
        // the label shown for the action.
        return new MessageBuilder().setDestination("phone").setPayload(new PhoneCallAction("phone", title, action)).build();
    }

    public int getCallState() {
        return mCallState;
    }

    public CharSequence getPhoneNumber() {
        return mPhoneNumber;
    }

    public List<Message> getActionsMessages() {
        return mActionsMessages;
    }

    @Override
    protected String tableName() {
        return TABLE_NAME;
    }

    @Override
    protected void readFrom(Cursor cursor) {
        mCallState = getInt(cursor, COLUMN_NAME_CALL_STATE);
        mPhoneNumber = getString(cursor, COLUMN_NAME_PHONE_NUMBER);
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks the actions
        // column, instead of reading index -1.
        byte[] actions = cursor.getBlob(cursor.getColumnIndexOrThrow(COLUMN_NAME_ACTIONS));
        if (actions != null) {
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(actions, 0, actions.length);
            // unmarshall leaves the data position at the end of the bytes, so it is rewound before
            // the list is read back.
            parcel.setDataPosition(0);
            parcel.readTypedList(mActionsMessages, Message.CREATOR);
            // Returns the parcel to Android's pool; it must not be used after this.
            parcel.recycle();
        }
    }
}
