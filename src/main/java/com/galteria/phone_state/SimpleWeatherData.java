package com.galteria.phone_state;

/**
 * The weather of one slot of the weather complication: a temperature and a forecast icon key,
 * shown with the weather_icon_*_on/off.png images.
 */
public class SimpleWeatherData {

    /** Icon keys, mildest first, each with the image it shows. */
    private static final String[][] ICONS = {
            {"clear-day", "sun"},
            {"clear-night", "moon"},
            {"partly-cloudy-day", "sun_cloud"},
            {"partly-cloudy-night", "moon_cloud"},
            {"cloudy", "cloud"},
            {"cloudy-night", "cloud"},
            {"wind", "wind"},
            {"fog", "fog"},
            {"rain", "rain"},
            {"sleet", "sleet"},
            {"snow", "snow"},
            {"lightning", "lightning"},
    };

    private int mTemperature;
    private String mWeatherIcon = "";

    public int getTemperature() {
        return mTemperature;
    }

    public void setTemperature(int temperature) {
        mTemperature = temperature;
    }

    public void setWeatherIcon(String weatherIcon) {
        mWeatherIcon = weatherIcon;
    }

    public String getIconOn() {
        return "weather_icon_" + image(mWeatherIcon) + "_on.png";
    }

    public String getIconOff() {
        return "weather_icon_" + image(mWeatherIcon) + "_off.png";
    }

    /**
     * The harsher of two icon keys; an unknown or empty key loses to any known one.
     */
    public static String worst(String icon, String otherIcon) {
        return severity(icon) > severity(otherIcon) ? icon : otherIcon;
    }

    private static int severity(String icon) {
        for (int i = 0; i < ICONS.length; i++) {
            if (ICONS[i][0].equals(icon)) {
                return i + 1;
            }
        }
        return 0;
    }

    /** "disconnected" where no forecast is known. */
    private static String image(String icon) {
        int severity = severity(icon);
        return severity == 0 ? "disconnected" : ICONS[severity - 1][1];
    }
}
