package com.galteria.fragmentutils;

/**
 * all what we need to do with the earlier and the later drawers
 */
public class DrawerUtils {


    /**
     * normal action to send in an intent to the activity in order to open the earlier drawer
     */
    public static final String INTENT_OPEN_EARLIER = "OPEN_EARLIER_DRAWER";
    /**
     * normal action to send in an intent to the activity in order to open the later drawer
     */
    public static final String INTENT_OPEN_LATER = "OPEN_LATER_DRAWER";

}
