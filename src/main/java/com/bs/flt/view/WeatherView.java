/*
 * Compound view showing one day's weather: a date label, a temperature range, the weather type
 * with wind strength, and a matching icon. Both constructors inflate the same layout, after which
 * setWeather fills the four child views.
 */
package com.bs.flt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bs.flt.R;
import com.bs.flt.payment.AppUtils;

public class WeatherView extends LinearLayout {
    private TextView dateView;
    private TextView tempView;
    private TextView typeView;
    private ImageView iconView;

    public WeatherView(Context context) {
        super(context);
        initViews(context);
    }

    public WeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // attachToRoot true adds the inflated views under this layout, so findViewById on this
        // view finds them.
        LayoutInflater.from(context).inflate(R.layout.view_weather, this, true);
        dateView = (TextView) findViewById(R.id.weather_t_date);
        tempView = (TextView) findViewById(R.id.weather_t_wendu);
        typeView = (TextView) findViewById(R.id.weather_t_type);
        iconView = (ImageView) findViewById(R.id.weather_img_type);
    }

    public void setWeather(String date, String coldTemp, String hotTemp, String weatherType, String windPow) {
        dateView.setText("今天");
        // Strips the label prefixes and the ℃ sign from each value, so the inputs "低温 12℃" and "高温
        // 20℃" display as "12 / 20°".
        tempView.setText(String.format("%s / %s°", coldTemp.replace("低温 ", "").replace("℃", ""), hotTemp.replace("高温 ", "").replace("℃", "")));
        typeView.setText(String.format("%s | %s", weatherType, windPow));
        // AppUtils.getWeatherIconRes chooses the icon resource from the raw weather type text.
        iconView.setImageResource(AppUtils.getWeatherIconRes(weatherType));
    }
}
