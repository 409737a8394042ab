/*
 * Fluent builder for Weather, whose constructor is package-private. Each setter returns the
 * builder for chaining, and a field left unset goes into build as null, or 0 for the temperature.
 */
package com.galteria.phone_state;

public class WeatherBuilder {

    private String mCityName;
    private String mWeatherState;
    private String mWeatherIcon;
    private int mTemperature;

    public WeatherBuilder setCityName(String cityName) {
        mCityName = cityName;
        return this;
    }

    public WeatherBuilder setWeatherState(String weatherState) {
        mWeatherState = weatherState;
        return this;
    }

    public WeatherBuilder setWeatherIcon(String weatherIcon) {
        mWeatherIcon = weatherIcon;
        return this;
    }

    public WeatherBuilder setTemperature(int temperature) {
        mTemperature = temperature;
        return this;
    }

    public Weather build() {
        return new Weather(mCityName, mWeatherState, mWeatherIcon, mTemperature);
    }
}
