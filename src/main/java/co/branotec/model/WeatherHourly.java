/*
 * Builds a Weather from one hourly forecast element. Temperature, pressure, humidity and the extra
 * level readings come from its "main" object, and wind values come from a separate "wind" object.
 */
package co.branotec.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherHourly extends Weather{
	
	public WeatherHourly(){}

	/**
	 * Extra readings found only in the hourly form, stored as text; an absent key becomes an empty
	 * string.
	 */
	private String sea_level, grnd_level, temp_kf;
	
	/**
	 * Requires "main", "weather" and "wind" to be present, since all three are dereferenced
	 * directly. Unlike the daily form, pressure and humidity come from the "main" object.
	 */
	public static WeatherHourly convertToObject(JSONObject jsonObject){
		WeatherHourly weather = new WeatherHourly();

		weather.setDt(jsonObject.optLong("dt"));

		JSONObject temp = jsonObject.optJSONObject("main");
		weather.setTemp(temp.optString("temp"));
		// Truncated to whole degrees, so 14.9 becomes 14; a missing key gives NaN, which is stored
		// as 0.
		weather.setTemp_min((int) temp.optDouble("temp_min"));
		weather.setTemp_max((int) temp.optDouble("temp_max"));

		weather.setPressure(temp.optString("pressure"));
		weather.setSea_level(temp.optString("sea_level"));
		weather.setGrnd_level(temp.optString("grnd_level"));
		weather.setHumidity(temp.optString("humidity"));
		weather.setTemp_kf(temp.optString("temp_kf"));

		JSONArray jA_weather = jsonObject.optJSONArray("weather");
		// Only the first entry of "weather" is read, and with an empty array the three condition
		// fields stay null.
		if(jA_weather.length()>0){
			weather.setWeather_main(jA_weather.optJSONObject(0).optString("main"));
			weather.setWeather_desc(jA_weather.optJSONObject(0).optString("description"));
			weather.setWeather_icon(jA_weather.optJSONObject(0).optString("icon"));
		}

		JSONObject windObj = jsonObject.optJSONObject("wind");
		weather.setWind_speed(windObj.optString("speed"));
		weather.setWind_deg(windObj.optString("deg"));

		return weather;
	}

	public String getGrnd_level() {
		return grnd_level;
	}

	public void setGrnd_level(String grnd_level) {
		this.grnd_level = grnd_level;
	}

	public String getSea_level() {
		return sea_level;
	}

	public void setSea_level(String sea_level) {
		this.sea_level = sea_level;
	}

	public String getTemp_kf() {
		return temp_kf;
	}

	public void setTemp_kf(String temp_kf) {
		this.temp_kf = temp_kf;
	}

}
