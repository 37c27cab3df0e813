/*
 * Parses one forecast item with convertToObject and checks the minimum temperature, the condition
 * fields and the wind speed it derives.
 */
package co.branotec.model;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherHourlyTest {

    /** One item of the 3-hourly forecast list, as the weather widget hands it over. */
    @Test
    public void forecastItemGivesTemperatureConditionAndWind() throws Exception {
        WeatherHourly weather = WeatherHourly.convertToObject(new JSONObject("{\"dt\": 1714560000,"
                + " \"main\": {\"temp\": 31.4, \"temp_min\": 29.8, \"temp_max\": 32.6, \"humidity\": 60},"
                + " \"weather\": [{\"main\": \"Rain\", \"description\": \"light rain\", \"icon\": \"10d\"}],"
                + " \"wind\": {\"speed\": 3.1, \"deg\": 200}}"));
        // A temp_min of 29.8 becomes 29, so the fraction is dropped, not rounded.
        assertEquals(29, weather.getTemp_min());
        assertEquals("Rain", weather.getWeather_main());
        assertEquals("10d", weather.getWeather_icon());
        // Wind speed comes back as the string "3.1", not as a number.
        assertEquals("3.1", weather.getWind_speed());
    }
}
