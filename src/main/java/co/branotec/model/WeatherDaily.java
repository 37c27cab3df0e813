/*
 * Builds a Weather from one daily forecast element, where temperatures sit in a nested "temp"
 * object and pressure, humidity and wind values sit at the top level.
 */
package co.branotec.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherDaily extends Weather{

    public WeatherDaily(){
        super();
    }

    /**
     * Requires "temp" and "weather" to be present, since both are dereferenced without a null
     * check.
     */
    public static WeatherDaily convertToObject(JSONObject jsonObject){
        WeatherDaily weather = new WeatherDaily();

        weather.setDt(jsonObject.optLong("dt"));

        JSONObject temp = jsonObject.optJSONObject("temp");
        weather.setTemp(temp.optString("day"));
        // Casting truncates toward zero, so 21.8 becomes 21 and -3.6 becomes -3; a missing key
        // gives NaN from optDouble, which casts to 0.
        weather.setTemp_min((int) temp.optDouble("min"));
        weather.setTemp_max((int) temp.optDouble("max"));

        weather.setPressure(jsonObject.optString("pressure"));
        weather.setHumidity(jsonObject.optString("humidity"));

        JSONArray jA_weather = jsonObject.optJSONArray("weather");
        // Only the first condition entry is used, and an empty array leaves main, description and
        // icon null.
        if(jA_weather.length()>0){
            weather.setWeather_main(jA_weather.optJSONObject(0).optString("main"));
            weather.setWeather_desc(jA_weather.optJSONObject(0).optString("description"));
            weather.setWeather_icon(jA_weather.optJSONObject(0).optString("icon"));
        }

        weather.setWind_speed(jsonObject.optString("speed"));
        weather.setWind_deg(jsonObject.optString("deg"));

        return weather;
    }

}
