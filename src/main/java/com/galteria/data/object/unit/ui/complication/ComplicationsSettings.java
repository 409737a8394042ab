package com.galteria.data.object.unit.ui.complication;

import java.util.List;

/**
 * The user's complications in carousel order, the "complication-settings" user data record.
 */
public class ComplicationsSettings {

    private List<ComplicationSettings> mComplications;

    public List<ComplicationSettings> getComplications() {
        return mComplications;
    }
}
