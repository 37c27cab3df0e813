/*
 * Shared holder for one weather reading, which the JSON parsers in its subclasses fill field by
 * field through the setters.
 */
package co.branotec.model;

public class Weather {

	/**
	 * Boxed, so it stays null until a parser sets it; the parsers store 0 when the JSON lacks
	 * "dt".
	 */
	protected Long dt;
	/**
	 * Kept as the text the parsers read, so a missing JSON key arrives as an empty string, while a
	 * field that was never set stays null.
	 */
	protected String temp, pressure, humidity, weather_main, weather_desc, weather_icon, wind_speed, wind_deg;
	/**
	 * Whole degrees: the parsers truncate the JSON's decimal value toward zero before storing it.
	 */
	protected int temp_min, temp_max;


	public Weather(){}

	public Long getDt() {
		return dt;
	}

	public void setDt(Long dt) {
		this.dt = dt;
	}

	public String getTemp() {
		return temp;
	}

	public void setTemp(String temp) {
		this.temp = temp;
	}

	public String getPressure() {
		return pressure;
	}

	public void setPressure(String pressure) {
		this.pressure = pressure;
	}

	public String getHumidity() {
		return humidity;
	}

	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}

	public String getWeather_main() {
		return weather_main;
	}

	public void setWeather_main(String weather_main) {
		this.weather_main = weather_main;
	}

	public String getWeather_desc() {
		return weather_desc;
	}

	public void setWeather_desc(String weather_desc) {
		this.weather_desc = weather_desc;
	}

	public String getWeather_icon() {
		return weather_icon;
	}

	public void setWeather_icon(String weather_icon) {
		this.weather_icon = weather_icon;
	}

	public String getWind_speed() {
		return wind_speed;
	}

	public void setWind_speed(String wind_speed) {
		this.wind_speed = wind_speed;
	}

	public String getWind_deg() {
		return wind_deg;
	}

	public void setWind_deg(String wind_deg) {
		this.wind_deg = wind_deg;
	}

	public int getTemp_min() {
		return temp_min;
	}

	public void setTemp_min(int temp_min) {
		this.temp_min = temp_min;
	}

	public int getTemp_max() {
		return temp_max;
	}

	public void setTemp_max(int temp_max) {
		this.temp_max = temp_max;
	}
}
