/*
 * Wide variant of the weather view: its init inflates the wide layout into the widget, binds the
 * current-condition views and the five slots' day, icon, min and max labels, and shows the loading
 * state. It then applies the chosen font and starts the first fetch.
 */
package app.weather.widget;

import android.content.Context;
import android.graphics.Typeface;

import co.branotec.R;

public class WideWeatherWidget extends WeatherWidget {
    /**
     * Uses the base constructor, which calls the init below before returning.
     */
    public WideWeatherWidget(Context context, int backgroundColor, int textColor, String minTempColor, String maxTempColor, Typeface font, String fontName) {
        super(context, backgroundColor, textColor, minTempColor, maxTempColor, font, fontName);
    }

    /**
     * Runs inside the base constructor, so it must not rely on any fields declared in this
     * subclass.
     */
    @Override
    protected void init(){
        super.init();
        inflate(getContext(), R.layout.view_weather_wide, this);
        tempSeparator = "<br />";

        weatherView = findViewById(R.id.weatherView);
        forecastView = findViewById(R.id.weatherForecastView);
        loadingView = findViewById(R.id.loadingView);
        // The weather view stays hidden until the first updateViews swaps it with the loading
        // view.
        weatherView.setVisibility(GONE);
        loadingView.setVisibility(VISIBLE);

        cityNameLabel = findViewById(R.id.lblCityName);
        currentTempLabel = findViewById(R.id.lblCurrentTemp);
        currentDescLabel = findViewById(R.id.lblCurrentTempDesc);
        currentIcon = findViewById(R.id.imgCurrentTemp);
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

        // A Typeface wins over a family name, and the family is loaded in its Regular variant.
        if(font!=null){
            setFont(font);
        }else if(fontName!=null){
            setFontFamily(fontName, "Regular");
        }
        // Called last because the response handlers need the views bound above.
        getCurrent();
    }
}
