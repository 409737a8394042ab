/*
 * Fluent builder for WeatherComplicationData. The city defaults to "", the home time zone, and the
 * forecast to an empty map. The map given to setWeatherStateForecast is stored, not copied, and
 * every build from this builder shares it.
 */
package com.galteria.phone_state;

import java.util.HashMap;

public class WeatherComplicationDataBuilder {

    private String mCityName = "";
    private HashMap<Long, Weather> mWeatherStateForecast = new HashMap<>();

    public WeatherComplicationDataBuilder setCityName(String cityName) {
        mCityName = cityName;
        return this;
    }

    public WeatherComplicationDataBuilder setWeatherStateForecast(HashMap<Long, Weather> weatherStateForecast) {
        mWeatherStateForecast = weatherStateForecast;
        return this;
    }

    public WeatherComplicationData build() {
        return new WeatherComplicationData(mCityName, mWeatherStateForecast);
    }
}
