/*
 * Shows current weather only. init inflates its own layout into this widget and binds the
 * inherited city, temperature, description and icon fields to it. It then applies a font and calls
 * getCurrent.
 */
package app.weather.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.LinearLayout;
import co.branotec.R;

public class CurrentWeatherWidget extends WeatherWidget {

    public CurrentWeatherWidget(Context context, int backgroundColor, int textColor, String minTempColor, String maxTempColor, Typeface font, String fontName) {
        super(context, backgroundColor, textColor, minTempColor, maxTempColor, font, fontName);
    }

    @Override
    protected void init(){
        super.init();

        // Passing this as root attaches the layout here, so every findViewById below must come
        // after this call.
        LinearLayout.inflate(getContext(), R.layout.view_weather_current, this);

        // The separator is an HTML line-break tag.
        tempSeparator = "<br />";
        weatherView = findViewById(R.id.weatherView);
        loadingView = findViewById(R.id.loadingView);

        weatherView.setVisibility(GONE);
        loadingView.setVisibility(VISIBLE);

        cityNameLabel = findViewById(R.id.lblCityName);
        currentTempLabel = findViewById(R.id.lblCurrentTemp);
        currentDescLabel = findViewById(R.id.lblCurrentTempDesc);
        currentIcon = findViewById(R.id.imgCurrentTemp);

        // A Typeface takes priority over a font name. With both null, no font is set.
        if(font != null){
            Log.i("TAG_DEBUG_WEATHER", "FONT TYPEFACE NOT NULL");
            setFont(font);
        }else if(fontName != null){
            Log.i("TAG_DEBUG_WEATHER", "FONT NOT NULL");
            setFontFamily(fontName, "Regular");
        }

        // Called last, once every view and the font are in place.
        getCurrent();
    }
}
