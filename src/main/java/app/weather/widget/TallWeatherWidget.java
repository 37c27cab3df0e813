/*
 * Tall widget with current weather and a five-day forecast. init binds the same inherited fields
 * as SquareWeatherWidget, but from the tall layout resource. It then applies a font and finally
 * calls getCurrent.
 */
package app.weather.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import co.branotec.R;

public class TallWeatherWidget extends WeatherWidget {
    public TallWeatherWidget(Context context, int backgroundColor, int textColor, String minTempColor, String maxTempColor, Typeface font, String fontName) {
        super(context, backgroundColor, textColor, minTempColor, maxTempColor, font, fontName);
    }

    @Override
    protected void init() {
        super.init();

        // The inflate attaches the tall layout to this widget; the lookups that follow depend on
        // it having run first.
        LinearLayout.inflate(getContext(), R.layout.view_weather_tall, this);

        tempSeparator = "<br />";
        weatherView = findViewById(R.id.weatherView);
        // The forecast section is bound alongside the current-weather panel and the loading view.
        forecastView = findViewById(R.id.weatherForecastView);
        loadingView = findViewById(R.id.loadingView);

        // The widget begins in its loading state, with the weather panel hidden.
        weatherView.setVisibility(GONE);
        loadingView.setVisibility(VISIBLE);

        cityNameLabel = findViewById(R.id.lblCityName);
        currentTempLabel = findViewById(R.id.lblCurrentTemp);
        currentDescLabel = findViewById(R.id.lblCurrentTempDesc);
        currentIcon = findViewById(R.id.imgCurrentTemp);

        // Forecast slots 1 to 5 each bind a day label, an icon, and min and max temperature labels
        // by numbered ids.
        dayLabel1 = findViewById(R.id.lblDOW1);
        iconView1 = findViewById(R.id.imgTemp1);
        minTemp1 = findViewById(R.id.lblTempMin1);
        maxTemp1 = findViewById(R.id.lblTempMax1);

        dayLabel2 = findViewById(R.id.lblDOW2);
        iconView2 = findViewById(R.id.imgTemp2);
        minTemp2 = findViewById(R.id.lblTempMin2);
        maxTemp2 = findViewById(R.id.lblTempMax2);

        dayLabel3 = findViewById(R.id.lblDOW3);
        iconView3 = findViewById(R.id.imgTemp3);
        minTemp3 = findViewById(R.id.lblTempMin3);
        maxTemp3 = findViewById(R.id.lblTempMax3);

        dayLabel4 = findViewById(R.id.lblDOW4);
        iconView4 = findViewById(R.id.imgTemp4);
        minTemp4 = findViewById(R.id.lblTempMin4);
        maxTemp4 = findViewById(R.id.lblTempMax4);

        dayLabel5 = findViewById(R.id.lblDOW5);
        iconView5 = findViewById(R.id.imgTemp5);
        minTemp5 = findViewById(R.id.lblTempMin5);
        maxTemp5 = findViewById(R.id.lblTempMax5);

        // An explicit Typeface is preferred. Otherwise the named family is set with the Regular
        // style.
        if(font != null){
            setFont(font);
        }else if(fontName != null){
            setFontFamily(fontName, "Regular");
        }

        // Kept as the final step, so all views and fonts exist when it runs.
        getCurrent();
    }
}
