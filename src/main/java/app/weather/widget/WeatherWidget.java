/*
 * Shows current weather and up to five daily forecast slots in a LinearLayout, filled from
 * OpenWeatherMap over Volley. A subclass's init inflates a layout, binds the protected view fields
 * and calls getCurrent. getCurrent picks coordinates, requests current conditions and stores them
 * in shared fields. It then either chains getDaily, which fills forecasts before calling
 * updateViews, or calls updateViews directly when no forecast view is bound. updateViews copies
 * those fields onto the views and posts refreshTask an hour later, which restarts the cycle. View
 * fields must be bound before a response arrives, because updateViews dereferences several of them
 * without null checks.
 */
package app.weather.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.branotec.R;
import co.branotec.application.MyApplication;
import co.branotec.model.Weather;
import co.branotec.model.WeatherDaily;
import co.branotec.model.WeatherHourly;
import co.branotec.service.LocationHelper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherWidget extends LinearLayout {
    /**
     * View references stay null until a subclass's init assigns them from its inflated layout.
     * cityNameLabel may stay null, but currentTempLabel, currentDescLabel, currentIcon,
     * loadingView and weatherView are used unchecked, so every layout must supply them.
     */
    protected TextView cityNameLabel;
    protected TextView currentTempLabel;
    protected TextView currentDescLabel;
    protected ImageView currentIcon;
    protected View weatherView;
    protected View loadingView;
    protected View forecastView;

    /**
     * Slot n shows forecasts.get(n - 1). A slot renders only when its day label is bound, and then
     * its icon view must be bound too. Inside a slot, a bound tempHtml label takes priority over
     * the separate min and max labels.
     */
    protected TextView dayLabel1;
    protected ImageView iconView1;
    protected TextView minTemp1;
    protected TextView maxTemp1;
    protected TextView tempHtml1;
    protected TextView dayLabel2;
    protected ImageView iconView2;
    protected TextView minTemp2;
    protected TextView maxTemp2;
    protected TextView tempHtml2;
    protected TextView dayLabel3;
    protected ImageView iconView3;
    protected TextView minTemp3;
    protected TextView maxTemp3;
    protected TextView tempHtml3;
    protected TextView dayLabel4;
    protected ImageView iconView4;
    protected TextView minTemp4;
    protected TextView maxTemp4;
    protected TextView tempHtml4;
    protected TextView dayLabel5;
    protected ImageView iconView5;
    protected TextView minTemp5;
    protected TextView maxTemp5;
    protected TextView tempHtml5;

    /**
     * Created in init and shared by all three request methods.
     */
    protected RequestQueue requestQueue;

    /**
     * Written by getCurrent's response handler and read by updateViews. A failed refresh leaves
     * them, and the views, at the last successful values.
     */
    protected String cityName;
    protected String currentTemp;
    protected String currentDesc;
    protected String currentIconCode;
    /**
     * Replaced as a whole list by getDaily or getForecast after a response with cod 200. While it
     * is null or empty, updateViews shows only the current conditions.
     */
    protected List<Weather> forecasts;

    /**
     * Read by a subclass's init: a Typeface takes precedence over a font family name when both are
     * given.
     */
    protected Typeface font = null;
    protected String fontName = null;

    /**
     * Handler that refreshTask was last posted on. new Handler() binds to the calling thread's
     * Looper, and each schedule creates a fresh one.
     */
    private Handler handler;


    /**
     * Each refresh starts over from getCurrent. It is scheduled again from updateViews, or after an
     * error response or a body that is not JSON; a non-200 "cod" leaves no refresh pending.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            getCurrent();
        }
    };
    /**
     * Consulted only when the player record has no coordinates and the application-wide ones are
     * empty.
     */
    private LocationHelper locationService;
    private Calendar calendar;
    /**
     * The zone is captured once here and applied to dayFormat in init.
     */
    private TimeZone timeZone;
    /**
     * "EE" gives the abbreviated day name in the default locale, for example "Mon".
     */
    private SimpleDateFormat dayFormat = new SimpleDateFormat("EE");

    private Context context;

    /**
     * The constructor always overwrites these defaults. The int colours are ARGB values, while the
     * String colours are six hex digits without '#', which updateViews prefixes.
     */
    private int backgroundColor = 0xFFFFFF;
    private int textColor = 0xFF000000;
    private String minTempColor = "FF0000";
    private String maxTempColor = "000088";
    /**
     * Inserted between the two coloured spans. With "/", a day at 3 and 9 reads "⬆ 3°C/⬇ 9°C".
     */
    protected String tempSeparator = "/";

    public WeatherWidget(Context context, int backgroundColor, int textColor, String minTempColor, String maxTempColor,Typeface font, String fontName) {
        this(context, backgroundColor, textColor, minTempColor, maxTempColor, font, fontName, 0, 0);
    }

    /**
     * Stores the appearance settings and then calls the overridable init. Because init runs inside
     * this constructor, it runs before any field initializers a subclass might declare, and those
     * initializers would overwrite whatever init assigned.
     */
    public WeatherWidget(Context context, int backgroundColor, int textColor, String minTempColor, String maxTempColor, Typeface font, String fontName, long updateInterval, long repeatInterval) {
        super(context);
        this.context = context;
        this.backgroundColor = backgroundColor;

        this.font = font;
        this.fontName = fontName;

        Log.i("TAG_DEBUG_WEATHER","BACKGROUND: "+this.backgroundColor);
        this.textColor = textColor;
        this.minTempColor = minTempColor;
        this.maxTempColor = maxTempColor;

        // Must stay last: an overriding init reads font and fontName and starts the first request.
        init();
    }

    /**
     * Null labels are skipped because a layout may omit some of them.
     */
    private void applyTypeface(TextView lbl, Typeface typeface) {
        if (lbl == null) return;
        lbl.setTypeface(typeface);
    }
    
    /**
     * Builds an asset path from the family and variant by upper-casing only their first letters.
     * For example, "roboto" and "bold" give "fonts/Roboto-Bold.ttf", while "sriracha" and "bold"
     * give "fonts/Sriracha-Regular.ttf". An empty or null name or variant throws before any
     * lookup.
     */
    private void applyFont(TextView lbl, String fontName, String variant) {
        if (lbl == null) return;

        String f = fontName;
        f = f.substring(0, 1).toUpperCase() + f.substring(1);

        String v = variant;
        v = v.substring(0, 1).toUpperCase() + v.substring(1);

        // these font families only ship a Regular variant
        if (f.toLowerCase().equals("chonburi") || f.toLowerCase().equals("pattaya") || f.toLowerCase().equals("itim") || f.toLowerCase().equals("sriracha")) {
            v = "Regular";
        }

        String fontPath = "fonts/"+f+"-"+v+".ttf";

        // createFromAsset throws a RuntimeException when the file is not in assets. It also builds
        // a new Typeface for every label it is called on.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), fontPath);
        lbl.setTypeface(tf);
    }

    /**
     * Pushes the stored fields onto the views, then hides the loading view, shows the weather
     * view, sets the background and schedules the next refresh. Both branches of the outer if end
     * the same way, so a refresh is scheduled even without forecasts.
     */
    private void updateViews() {
        if (cityNameLabel != null) {
            cityNameLabel.setText(cityName);
            cityNameLabel.setTextColor(textColor);
        }
        currentTempLabel.setText(currentTemp);
        currentDescLabel.setText(currentDesc);
        currentTempLabel.setTextColor(textColor);
        currentDescLabel.setTextColor(textColor);

        // Maps the icon code to a drawable name, for example "10n" becomes weather_10n.
        // getIdentifier returns 0 when no such drawable exists, and then weather_01d is used.
        int resId = getResources().getIdentifier("weather_" + currentIconCode, "drawable", context.getPackageName());
        if(resId>0)
            currentIcon.setImageResource(resId);
        else
            currentIcon.setImageResource(R.drawable.weather_01d);

        if(forecasts!=null && forecasts.size()>0){
            if (dayLabel1 != null && forecasts != null && forecasts.size() >= 1) {
                Weather day = forecasts.get(0);

                // dt is multiplied by 1000 because Date takes milliseconds. It is shown as a day
                // name in the zone set in init.
                dayLabel1.setText(dayFormat.format(new Date(day.getDt()*1000)));
                dayLabel1.setTextColor(textColor);

                resId = getResources().getIdentifier("weather_" + day.getWeather_icon(), "drawable", context.getPackageName());
                if(resId>0)
                    iconView1.setImageResource(resId);
                else
                    iconView1.setImageResource(R.drawable.weather_01d);

                if (tempHtml1 != null) {
                    // With colours "FF0000" and "000088", min 3, max 9 and separator "/", this
                    // gives <span style='color: #FF0000'>⬆ 3°C</span>/<span style='color:
                    // #000088'>⬇ 9°C</span>. Values are concatenated without escaping.
                    String temp = "<span style='color: #"+minTempColor+"'>⬆ " + day.getTemp_min() + "°C</span>" + tempSeparator + "<span style='color: #"+maxTempColor+"'>⬇ " + day.getTemp_max() + "°C</span>";
                    Log.i("TAG_DEBUG_TEMP", "HTML TEXT: "+temp);
                    // The one-argument fromHtml is deprecated from API 24, hence the version
                    // check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tempHtml1.setText(Html.fromHtml(temp, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        tempHtml1.setText(Html.fromHtml(temp));
                    }
                }else if(minTemp1 != null && maxTemp1 != null){
                    // Path used by layouts with separate labels. Color.parseColor throws
                    // IllegalArgumentException if the stored string is not valid hex.
                    minTemp1.setTextColor(Color.parseColor("#"+maxTempColor));
                    minTemp1.setText("⬇ " + day.getTemp_min() + "°C");
                    maxTemp1.setTextColor(Color.parseColor("#"+minTempColor));
                    maxTemp1.setText("⬆ " + day.getTemp_max() + "°C");
                }
            }
            // Slots 2 to 5 repeat slot 1 with the next index, so a formatting change to slot 1 has
            // to be copied into each of them.
            if (dayLabel2 != null && forecasts != null && forecasts.size() >= 2) {
                Weather day = forecasts.get(1);

                dayLabel2.setText(dayFormat.format(new Date(day.getDt()*1000)));
                dayLabel2.setTextColor(textColor);

                resId = getResources().getIdentifier("weather_" + day.getWeather_icon(), "drawable", context.getPackageName());
                if(resId>0)
                    iconView2.setImageResource(resId);
                else
                    iconView2.setImageResource(R.drawable.weather_01d);

                if (tempHtml2 != null) {
                    String temp = "<span style='color: #"+minTempColor+"'>⬆ " + day.getTemp_min() + "°C</span>" + tempSeparator + "<span style='color: #"+maxTempColor+"'>⬇ " + day.getTemp_max() + "°C</span>";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tempHtml2.setText(Html.fromHtml(temp, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        tempHtml2.setText(Html.fromHtml(temp));
                    }
                }else if(minTemp2 != null && maxTemp2 != null){
                    minTemp2.setTextColor(Color.parseColor("#"+maxTempColor));
                    minTemp2.setText("⬇ " + day.getTemp_min() + "°C");
                    maxTemp2.setTextColor(Color.parseColor("#"+minTempColor));
                    maxTemp2.setText("⬆ " + day.getTemp_max() + "°C");
                }
            }
            if (dayLabel3 != null && forecasts != null && forecasts.size() >= 3) {
                Weather day = forecasts.get(2);

                dayLabel3.setText(dayFormat.format(new Date(day.getDt()*1000)));
                dayLabel3.setTextColor(textColor);

                resId = getResources().getIdentifier("weather_" + day.getWeather_icon(), "drawable", context.getPackageName());
                if(resId>0)
                    iconView3.setImageResource(resId);
                else
                    iconView3.setImageResource(R.drawable.weather_01d);
                if (tempHtml3 != null) {
                    String temp = "<span style='color: #"+minTempColor+"'>⬆ " + day.getTemp_min() + "°C</span>" + tempSeparator + "<span style='color: #"+maxTempColor+"'>⬇ " + day.getTemp_max() + "°C</span>";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tempHtml3.setText(Html.fromHtml(temp, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        tempHtml3.setText(Html.fromHtml(temp));
                    }
                }else if(minTemp3 != null && maxTemp3 != null){
                    minTemp3.setTextColor(Color.parseColor("#"+maxTempColor));
                    minTemp3.setText("⬇ " + day.getTemp_min() + "°C");
                    maxTemp3.setTextColor(Color.parseColor("#"+minTempColor));
                    maxTemp3.setText("⬆ " + day.getTemp_max() + "°C");
                }
            }
            if (dayLabel4 != null && forecasts != null && forecasts.size() >= 4) {
                Weather day = forecasts.get(3);

                dayLabel4.setText(dayFormat.format(new Date(day.getDt()*1000)));
                dayLabel4.setTextColor(textColor);

                resId = getResources().getIdentifier("weather_" + day.getWeather_icon(), "drawable", context.getPackageName());
                if(resId>0)
                    iconView4.setImageResource(resId);
                else
                    iconView4.setImageResource(R.drawable.weather_01d);

                if (tempHtml4 != null) {
                    String temp = "<span style='color: #"+minTempColor+"'>⬆ " + day.getTemp_min() + "°C</span>" + tempSeparator + "<span style='color: #"+maxTempColor+"'>⬇ " + day.getTemp_max() + "°C</span>";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tempHtml4.setText(Html.fromHtml(temp, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        tempHtml4.setText(Html.fromHtml(temp));
                    }
                }else if(minTemp4 != null && maxTemp4 != null){
                    minTemp4.setTextColor(Color.parseColor("#"+maxTempColor));
                    minTemp4.setText("⬇ " + day.getTemp_min() + "°C");
                    maxTemp4.setTextColor(Color.parseColor("#"+minTempColor));
                    maxTemp4.setText("⬆ " + day.getTemp_max() + "°C");
                }
            }
            if (dayLabel5 != null && forecasts != null && forecasts.size() >= 5) {
                Weather day = forecasts.get(4);

                dayLabel5.setText(dayFormat.format(new Date(day.getDt()*1000)));
                dayLabel5.setTextColor(textColor);

                resId = getResources().getIdentifier("weather_" + day.getWeather_icon(), "drawable", context.getPackageName());
                if(resId>0)
                    iconView5.setImageResource(resId);
                else
                    iconView5.setImageResource(R.drawable.weather_01d);

                if (tempHtml5 != null) {
                    String temp = "<span style='color: #"+minTempColor+"'>⬆ " + day.getTemp_min() + "°C</span>" + tempSeparator + "<span style='color: #"+maxTempColor+"'>⬇ " + day.getTemp_max() + "°C</span>";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tempHtml5.setText(Html.fromHtml(temp, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        tempHtml5.setText(Html.fromHtml(temp));
                    }
                }else if(minTemp5 != null && maxTemp5 != null){
                    minTemp5.setTextColor(Color.parseColor("#"+maxTempColor));
                    minTemp5.setText("⬇ " + day.getTemp_min() + "°C");
                    maxTemp5.setTextColor(Color.parseColor("#"+minTempColor));
                    maxTemp5.setText("⬆ " + day.getTemp_max() + "°C");
                }
            }
            // The first successful update is what swaps the loading view for the weather view.
            loadingView.setVisibility(GONE);
            weatherView.setVisibility(VISIBLE);
            setBackgroundColor(backgroundColor);
            scheduleHourlyRefresh();
        }else{
            loadingView.setVisibility(GONE);
            weatherView.setVisibility(VISIBLE);
            setBackgroundColor(backgroundColor);
            scheduleHourlyRefresh();
        }
    }

    /**
     * 1000 * 60 * 60 = 3,600,000 ms, one hour, which fits in an int.
     */
    private void scheduleHourlyRefresh() {
        handler = new Handler();
        handler.postDelayed(refreshTask, 1000 * 60 * 60);
    }

    /**
     * Only the pending refresh is cancelled. A request already queued still delivers, and its
     * updateViews or error posts a new refresh.
     */
    public void clearWeather() {
        // The view fields still point at the detached views after this call.
        this.removeAllViews();
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
        }
    }

    /**
     * Applies one family and variant to every text label. Unbound labels are skipped, and image
     * views are untouched.
     */
    public void setFontFamily(String fontName, String variant) {
        applyFont(cityNameLabel, fontName, variant);
        applyFont(currentTempLabel, fontName, variant);
        applyFont(currentDescLabel, fontName, variant);
        applyFont(dayLabel1, fontName, variant);
        applyFont(tempHtml1, fontName, variant);
        applyFont(dayLabel2, fontName, variant);
        applyFont(tempHtml2, fontName, variant);
        applyFont(dayLabel3, fontName, variant);
        applyFont(tempHtml3, fontName, variant);
        applyFont(dayLabel4, fontName, variant);
        applyFont(tempHtml4, fontName, variant);
        applyFont(dayLabel5, fontName, variant);
        applyFont(tempHtml5, fontName, variant);

        applyFont(minTemp1,fontName, variant);
        applyFont(maxTemp1,fontName, variant);
        applyFont(minTemp2,fontName, variant);
        applyFont(maxTemp2,fontName, variant);
        applyFont(minTemp3,fontName, variant);
        applyFont(maxTemp3,fontName, variant);
        applyFont(minTemp4,fontName, variant);
        applyFont(maxTemp4,fontName, variant);
        applyFont(minTemp5,fontName, variant);
        applyFont(maxTemp5,fontName, variant);
    }


    /**
     * Sets up only the non-view services. Subclasses call this first and then inflate and bind
     * their views.
     */
    protected void init(){
        locationService = new LocationHelper(context);
        Log.i("TAG_DEBUG_WEATHER","REACH INIT");
        requestQueue = Volley.newRequestQueue(context);
        calendar = Calendar.getInstance();
        timeZone = calendar.getTimeZone();
        dayFormat.setTimeZone(timeZone);
    }

    /**
     * Coordinates are chosen in priority order: the player's data coordinates, then the
     * application-wide latitude and longitude, then a fresh LocationHelper reading stored back
     * into the application. When none are available, it retries after 15,000 ms and returns
     * without making a request.
     */
    protected void getCurrent() {
        Log.i("TAG_DEBUG_WEATHER","GET CURRENT");
        if(TextUtils.isEmpty(MyApplication.getInstance().getPlayer().getDataLatitude()) || TextUtils.isEmpty(MyApplication.getInstance().getPlayer().getDataLongitude())) {
            if (MyApplication.getInstance().getLatitude() == null || MyApplication.getInstance().getLatitude().equals("") || MyApplication.getInstance().getLongitude() == null || MyApplication.getInstance().getLongitude().equals("")) {
                locationService.updateLocation();
                if (locationService.canGetLocation()) {
                    MyApplication.getInstance().setLatitude(String.valueOf(locationService.getLatitude()));
                    MyApplication.getInstance().setLongitude(String.valueOf(locationService.getLongitude()));
                }
            }
            // Clears any pending refresh before a retry is posted, so this path leaves at most one
            // callback on the handler.
            if (handler != null) {
                handler.removeCallbacks(refreshTask);
                handler = null;
            }
            // no location known yet: retry shortly
            if (MyApplication.getInstance().getLatitude() == null || MyApplication.getInstance().getLatitude().equals("") || MyApplication.getInstance().getLongitude() == null || MyApplication.getInstance().getLongitude().equals("")) {
                handler = new Handler();
                handler.postDelayed(refreshTask, 1000 * 15);
                return;
            }
        }
        String url = "";
        if(!TextUtils.isEmpty(MyApplication.getInstance().getPlayer().getDataLatitude()) && !TextUtils.isEmpty(MyApplication.getInstance().getPlayer().getDataLongitude())) {
            // units=metric returns Celsius, which every "°C" label assumes. Coordinates are
            // inserted into the URL as stored.
            url = "https://api.openweathermap.org/data/2.5/weather?lat=" + MyApplication.getInstance().getPlayer().getDataLatitude() + "&lon=" + MyApplication.getInstance().getPlayer().getDataLongitude() + "&appid=YOUR_OPENWEATHERMAP_APP_ID&units=metric";
        }else{
            url = "https://api.openweathermap.org/data/2.5/weather?lat=" + MyApplication.getInstance().getLatitude() + "&lon=" + MyApplication.getInstance().getLongitude() + "&appid=YOUR_OPENWEATHERMAP_APP_ID&units=metric";
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        try {
                            Log.i("TAG_DEBUG_WEATHER","RESPONSE: "+response);
                            JSONObject jsonResponse = new JSONObject(response);
                            // optString converts a numeric cod to text, so a numeric 200 and the
                            // string "200" both pass. When cod is missing, the default "0" fails
                            // the test.
                            if(jsonResponse.optString("cod","0").equals("200")){
                                JSONArray weathers = jsonResponse.optJSONArray("weather");
                                JSONObject json_main = jsonResponse.optJSONObject("main");

                                // The (int) cast truncates toward zero: 21.7 gives "21°C" and -0.6
                                // gives "0°C". A missing temp gives NaN, which casts to 0. A
                                // missing "main" object leads to a NullPointerException, which the
                                // JSONException handler does not catch.
                                currentTemp = String.valueOf((int)json_main.optDouble("temp"))+"°C";
                                currentIconCode = weathers.optJSONObject(0).optString("icon");
                                currentDesc = weathers.optJSONObject(0).optString("description");
                                // Capitalises only the first letter, so "light rain" becomes
                                // "Light rain". An empty description throws
                                // StringIndexOutOfBoundsException.
                                currentDesc = currentDesc.substring(0,1).toUpperCase() + currentDesc.substring(1);
                                cityName = jsonResponse.optString("name");

                                // With a forecast view bound, the new current values reach the
                                // screen only through getDaily's updateViews. If the daily request
                                // fails, they stay hidden until a later refresh succeeds.
                                if(forecastView!=null){
                                    getDaily();
                                }else{
                                    updateViews();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            scheduleHourlyRefresh();
                        }

                        Log.i("TAG_DEBUG", response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("TAG_DEBUG", "ERROR: "+error.getMessage());
                        scheduleHourlyRefresh();
                    }
                }
        );

        // Queued asynchronously. Volley runs both listeners on the main thread by default, which
        // lets them touch the views and create Handlers.
        requestQueue.add(stringRequest);
    }

    /**
     * Uses the same coordinate order as getCurrent but does no location lookup, so it relies on
     * getCurrent having run first. cnt=10 asks for ten days, but only the first five reach the
     * slots.
     */
    protected void getDaily(){
        String url = "";
        if(!TextUtils.isEmpty(MyApplication.getInstance().getPlayer().getDataLatitude()) && !TextUtils.isEmpty(MyApplication.getInstance().getPlayer().getDataLongitude())) {
            url = "https://api.openweathermap.org/data/2.5/forecast/daily?lat=" + MyApplication.getInstance().getPlayer().getDataLatitude() + "&lon=" + MyApplication.getInstance().getPlayer().getDataLongitude() + "&cnt=10&appid=YOUR_OPENWEATHERMAP_APP_ID&units=metric";
        }else{
            url = "https://api.openweathermap.org/data/2.5/forecast/daily?lat=" + MyApplication.getInstance().getLatitude() + "&lon=" + MyApplication.getInstance().getLongitude() + "&cnt=10&appid=YOUR_OPENWEATHERMAP_APP_ID&units=metric";
        }

        // The regex masks the appid value up to the next '&', so "&appid=abc&units=metric" is
        // logged as "&appid=***&units=metric".
        Log.i("TAG_DEBUG_WEATHER","URL: "+url.replaceAll("appid=[^&]*", "appid=***"));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        try {
                            Log.i("TAG_DEBUG_WEATHER","RESPONSE: "+response);
                            JSONObject jsonResponse = new JSONObject(response);
                            if(jsonResponse.optString("cod","0").equals("200")){
                                JSONArray json_list = jsonResponse.optJSONArray("list");
                                JSONObject json_city = jsonResponse.optJSONObject("city");
                                // The old list is replaced only once the response passes the cod
                                // check, so a failed response keeps the previous forecasts.
                                forecasts = new ArrayList<>();
                                for (int i = 0; i < json_list.length(); i++) {
                                    forecasts.add(WeatherDaily.convertToObject(json_list.optJSONObject(i)));
                                }
                                updateViews();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            scheduleHourlyRefresh();
                        }

                        Log.i("TAG_DEBUG", response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("TAG_DEBUG", "ERROR: "+error.getMessage());
                        scheduleHourlyRefresh();
                    }
                }
        );

        requestQueue.add(stringRequest);
    }

    /**
     * Same flow as getDaily, but against the 3-hour forecast endpoint, sampling entries into
     * forecasts.
     */
    protected void getForecast(){
        String url = "";
        if(!TextUtils.isEmpty(MyApplication.getInstance().getPlayer().getDataLatitude()) && !TextUtils.isEmpty(MyApplication.getInstance().getPlayer().getDataLongitude())) {
            url = "https://api.openweathermap.org/data/2.5/forecast?lat=" + MyApplication.getInstance().getPlayer().getDataLatitude() + "&lon=" + MyApplication.getInstance().getPlayer().getDataLongitude() + "&appid=YOUR_OPENWEATHERMAP_APP_ID&units=metric";
        }else{
            url = "https://api.openweathermap.org/data/2.5/forecast?lat=" + MyApplication.getInstance().getLatitude() + "&lon=" + MyApplication.getInstance().getLongitude() + "&appid=YOUR_OPENWEATHERMAP_APP_ID&units=metric";
        }

        Log.i("TAG_DEBUG_WEATHER","URL: "+url.replaceAll("appid=[^&]*", "appid=***"));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        try {
                            Log.i("TAG_DEBUG_WEATHER","RESPONSE: "+response);
                            JSONObject jsonResponse = new JSONObject(response);
                            if(jsonResponse.optString("cod","0").equals("200")){
                                JSONArray json_list = jsonResponse.optJSONArray("list");
                                JSONObject json_city = jsonResponse.optJSONObject("city");
                                // For a 40-entry list, indices 0, 8, 16, 24 and 32 are taken,
                                // giving five entries for the five slots.
                                forecasts = new ArrayList<>();
                                // 3-hour steps: every 8th entry is one per day
                                for (int i = 0; i < json_list.length(); i+=8) {
                                    forecasts.add(WeatherHourly.convertToObject(json_list.optJSONObject(i)));
                                }
                                updateViews();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            scheduleHourlyRefresh();
                        }

                        Log.i("TAG_DEBUG", response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("TAG_DEBUG", "ERROR: "+error.getMessage());
                        scheduleHourlyRefresh();
                    }
                }
        );

        requestQueue.add(stringRequest);
    }

    /**
     * Same label set as setFontFamily, but takes an already-built Typeface instead of loading one
     * from assets.
     */
    public void setFont(Typeface font) {
        applyTypeface(cityNameLabel, font);
        applyTypeface(currentTempLabel, font);
        applyTypeface(currentDescLabel, font);
        applyTypeface(dayLabel1, font);
        applyTypeface(tempHtml1, font);
        applyTypeface(dayLabel2, font);
        applyTypeface(tempHtml2, font);
        applyTypeface(dayLabel3, font);
        applyTypeface(tempHtml3, font);
        applyTypeface(dayLabel4, font);
        applyTypeface(tempHtml4, font);
        applyTypeface(dayLabel5, font);
        applyTypeface(tempHtml5, font);

        applyTypeface(minTemp1, font);
        applyTypeface(maxTemp1,font);
        applyTypeface(minTemp2,font);
        applyTypeface(maxTemp2,font);
        applyTypeface(minTemp3,font);
        applyTypeface(maxTemp3,font);
        applyTypeface(minTemp4,font);
        applyTypeface(maxTemp4,font);
        applyTypeface(minTemp5,font);
        applyTypeface(maxTemp5,font);
    }
}
