/*
 * Lists call statuses; each one carries a fixed int from 0 to 5, which getValue returns.
 */
package com.galteria.phone;

public enum CallStatus {
    RINGING(0),
    CALL_IN_PROGRESS(1),
    CALL_INCOMING(2),
    NO_CALL_IN_PROGRESS(3),
    CALL_ENDED_ON_PHONE(4),
    CALL_ENDED_ON_WATCH(5);

    int index;

    CallStatus(int value) { index = value; }
    public int getValue() { return index; }
}
