/*
 * Shows weather for a configured location in one of three layouts, Standard, Compact or
 * Subcompact, picked by the layout string. Callers fill in location, unit scale, styles,
 * backgrounds, icon size, position and forecast count through the setters, then call updateLayout
 * once. That call builds the child views at scaled coordinates and schedules a refresh every ten
 * minutes on a Handler. Each refresh chains WeatherService callbacks from location lookup to
 * forecast to current conditions, then switches to the UI thread to set label text and load icons
 * with Picasso. Detaching from the window cancels the pending refreshes.
 */
package app.overlay.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.data.AppSettings;
import app.media.xml.PageLoader;
import app.services.WeatherService;

import com.squareup.picasso.Picasso;

import java.io.File;

import www.lifetronic.it.sweethome.activities.VantageActivity;

public class WeatherWidget extends RelativeLayout {
  /**
   * Static, and reassigned to the service singleton by every constructor, so all widgets share one
   * reference.
   */
  private static WeatherService weatherService;

  /**
   * Makes updateLayout a one-time call; later calls return before touching views or the Handler.
   */
  private boolean initialized = false;

  private int weatherX;
  private int weatherY;

  /**
   * Scale for every unscaled child coordinate; for the Standard layout it is the passed factor
   * times 0.92481.
   */
  private float scaleFactor;

  /**
   * Unit letter passed to the service and appended to some temperatures; only "C" triggers the
   * feels-like conversion.
   */
  private String scale;
  private String location;
  private String layout;
  private String iconSize;

  /**
   * Number of forecast columns in the Standard layout; updateLayout gives the widget a width only
   * for 0, 3 or 5.
   */
  private int forecastDays;

  /**
   * Created in updateLayout on the calling thread's Looper, and used both to repeat refreshes and
   * to cancel them on detach.
   */
  private Handler handler;
  private boolean contentBuilt = false;

  /**
   * Font style arrays from the caller; the build methods overwrite index 1 with a text size, and
   * index 4 must be a color string.
   */
  private String[] STANDARD_1, STANDARD_2, STANDARD_3, STANDARD_4, STANDARD_5;
  private String[] COMPACT_TEMP, COMPACT_DESC;
  private String[] SUB_COMPACT_TEMP, SUB_COMPACT_DESC;

  /*Standard layout views*/
  private ImageView currentIcon;
  private StyledTextView conditionLabel;
  private StyledTextView locationLabel;
  private StyledTextView temperatureLabel;
  private StyledTextView feelsLikeLabel;
  private StyledTextView highLowLabel;
  private StyledTextView sunriseLabel;
  private StyledTextView sunsetLabel;
  private StyledTextView[] dayTitleLabels, dayHighLabels, dayLowLabels, dayDescLabels;
  private ImageView[] dayIcons;
  private String dayBackground, currentBackground;

  /*Compact layout views*/
  private StyledTextView compactTempLabel;
  private ImageView compactIcon;
  private StyledTextView compactDescLabel;

  /*Subcompact layout views*/
  private StyledTextView subcompactTempLabel;
  private ImageView subcompactIcon;

  public WeatherWidget(Context context) {
    super(context);
    weatherService = WeatherService.getInstance();
  }

  /**
   * Positions and sizes are unscaled, and applyLayout receives scaleFactor, so that field must be
   * set before any build method runs. The style array is joined with commas into font parameters
   * and needs at least five entries. Index 4 must be accepted by Color.parseColor, which otherwise
   * throws IllegalArgumentException. The text attribute is reset to 0, so callers that need
   * another value set it and apply the layout again.
   */
  private StyledTextView createLabel(String text,
                                     String[] style,
                                     Point location,
                                     Size size) {
    StyledTextView label = new StyledTextView(getContext());
    label.setTextX(location.x);
    label.setTextY(location.y);
    label.setWidth(size.getWidth());
    label.setHeight(size.getHeight());
    label.setText(text);
    label.setTextAttribute(0);
    label.setFontParams(TextUtils.join(",", style));
    label.setTextColor(Color.parseColor(style[4]));
    label.applyLayout(scaleFactor);
    return label;
  }

  /**
   * Builds a temperature label, an 80 by 80 icon and a description label inside a 310 by 85
   * unscaled box. The text sizes are written into the caller's own arrays, because the setters
   * keep the references. At scale 1.0 the icon sits at left 110 and top 2, since the cast
   * truncates 2.5.
   */
  private void buildCompactLayout() {
    int tempTextSize = 35;
    int descTextSize = 9;
    COMPACT_DESC[1] = Integer.toString(descTextSize);
    COMPACT_TEMP[1] = Integer.toString(tempTextSize);
    compactTempLabel = createLabel("", COMPACT_TEMP, new Point(45, 12), new Size(97, 70));
    super.addView(compactTempLabel);
    //Adding icon
    compactIcon = new ImageView(getContext());
    //Icon layout
    RelativeLayout.LayoutParams iconLayout =
        new RelativeLayout.LayoutParams((int) (80 * scaleFactor), (int) (80 * scaleFactor));
    iconLayout.setMargins((int) (110 * scaleFactor), (int) (2.5 * scaleFactor), 0, 0);
    compactIcon.setLayoutParams(iconLayout);
    //Icon layout done
    super.addView(compactIcon);
    compactDescLabel = createLabel("", COMPACT_DESC, new Point(190, 35), new Size(160, 20));
    super.addView(compactDescLabel);
  }

  /**
   * Lays out the current-conditions block on the left and forecastDays columns to its right.
   * forecastDays sizes every per-day array, so refreshes must index within it.
   */
  private void buildStandardLayout(int forecastDays) {
    //Setting static styles
    int loadingTextSize = 8;
    int forecastTitleSize = 11;
    int forecastDescSize = 15;
    int figureSize = 17;
    int temperatureTextSize = 22;
    STANDARD_1[1] = Integer.toString(loadingTextSize);
    STANDARD_2[1] = Integer.toString(forecastTitleSize);
    STANDARD_3[1] = Integer.toString(forecastDescSize);
    STANDARD_4[1] = Integer.toString(figureSize);
    STANDARD_5[1] = Integer.toString(temperatureTextSize);
    /*First section starts here*/
    //Adding current day icon
    currentIcon = new ImageView(getContext());
    //Icon layout
    RelativeLayout.LayoutParams currentIconSet =
        new RelativeLayout.LayoutParams((int) (80 * scaleFactor), (int) (80 * scaleFactor));
    currentIconSet.setMargins((int) (10 * scaleFactor), (int) (10 * scaleFactor), 0, 0);
    currentIcon.setLayoutParams(currentIconSet);
    //Icon layout done
    super.addView(currentIcon);
    //Adding current day icon ends here
    //Current day temperature background
    View tempBg = new View(getContext());
    // A plain view whose only job is to carry the currentBackground image behind the four small
    // labels that follow.
    RelativeLayout.LayoutParams bgLayout =
        new RelativeLayout.LayoutParams((int) (116 * scaleFactor), (int) (70 * scaleFactor));
    bgLayout.setMargins((int) (90 * scaleFactor), (int) (50 * scaleFactor), 0, 0);
    tempBg.setLayoutParams(bgLayout);
    tempBg.setBackground(Drawable.createFromPath(VantageActivity.imagesDir + File.separator + currentBackground));
    super.addView(tempBg);
    //Background ends here
    //Feels like label
    feelsLikeLabel = createLabel("", STANDARD_1, new Point(90, 55), new Size(116, 15));
    // Labels built by createLabel are already scaled once. Applying scale again after changing the
    // text attribute relies on applyLayout handling repeat calls.
    feelsLikeLabel.setTextAttribute(56);
    feelsLikeLabel.applyLayout(scaleFactor);
    super.addView(feelsLikeLabel);
    //Feels like label ends here
    //High / Low label
    highLowLabel = createLabel("", STANDARD_1, new Point(90, 69), new Size(116, 15));
    highLowLabel.setTextAttribute(56);
    highLowLabel.applyLayout(scaleFactor);
    super.addView(highLowLabel);
    //High / Low label ends here
    //Sunrise label
    sunriseLabel = createLabel("", STANDARD_1, new Point(90, 83), new Size(116, 15));
    sunriseLabel.setTextAttribute(56);
    sunriseLabel.applyLayout(scaleFactor);
    super.addView(sunriseLabel);
    //Sunrise label ends here
    //Sunset label
    sunsetLabel = createLabel("", STANDARD_1, new Point(90, 97), new Size(116, 15));
    sunsetLabel.setTextAttribute(56);
    sunsetLabel.applyLayout(scaleFactor);
    super.addView(sunsetLabel);
    //Sunset label ends here
    //Temperature label
    temperatureLabel = createLabel("", STANDARD_5, new Point(90, -14), new Size(120, 66));
    // Attribute 104 is set here without reapplying the layout; updateStandardCurrent calls
    // applyLayout after each text change.
    temperatureLabel.setTextAttribute(104);
    super.addView(temperatureLabel);
    //Temperature label ends here
    //Condition label
    conditionLabel = createLabel("", STANDARD_3, new Point(10, 118), new Size(180, 30));
    super.addView(conditionLabel);
    //Condition label ends here
    //Location label
    locationLabel = createLabel("", STANDARD_1, new Point(10, 141), new Size(180, 15));
    super.addView(locationLabel);
    //Location label ends here
    /****************Here we place all our forecast days***************/
    RelativeLayout[] dayBgs = new RelativeLayout[forecastDays];
    dayTitleLabels = new StyledTextView[forecastDays];
    dayHighLabels = new StyledTextView[forecastDays];
    dayLowLabels = new StyledTextView[forecastDays];
    dayDescLabels = new StyledTextView[forecastDays];
    dayIcons = new ImageView[forecastDays];
    for (int i = 0; i < forecastDays; i++) {
      // Columns are 85 wide with 4.5 units between them. For i = 1, xPos is 309.5, so backgrounds
      // and icons use 309.5 times scaleFactor, while labels get Point x 309 because the cast
      // truncates first.
      float xPos = (float) (220 + i * 89.5);
      //Days background
      dayBgs[i] = new RelativeLayout(getContext());
      RelativeLayout.LayoutParams dayBgLayout =
          new RelativeLayout.LayoutParams((int) (85 * scaleFactor), (int) (140 * scaleFactor));
      dayBgLayout.setMargins((int) (xPos * scaleFactor), (int) (25 * scaleFactor), 0, 0);
      dayBgs[i].setLayoutParams(dayBgLayout);
      dayBgs[i].setBackground(Drawable.createFromPath(VantageActivity.imagesDir + File.separator + dayBackground));
      super.addView(dayBgs[i]);
      //Background ends here
      //Day title
      dayTitleLabels[i] = createLabel("", STANDARD_2,
          new Point((int) xPos, 3),
          new Size(85, 30));
      dayTitleLabels[i].setTextAttribute(48);
      dayTitleLabels[i].applyLayout(scaleFactor);
      super.addView(dayTitleLabels[i]);
      //Day titles end here
      //Maximum temperature
      dayHighLabels[i] = createLabel("", STANDARD_1,
          new Point((int) xPos, 25),
          new Size(85, 14));
      dayHighLabels[i].setTextAttribute(48);
      dayHighLabels[i].applyLayout(scaleFactor);
      super.addView(dayHighLabels[i]);
      //Maximum temperature ends here
      //Minimum temperature
      dayLowLabels[i] = createLabel("", STANDARD_1,
          new Point((int) xPos, 25 + 15),
          new Size(85, 14));
      dayLowLabels[i].setTextAttribute(48);
      dayLowLabels[i].applyLayout(scaleFactor);
      super.addView(dayLowLabels[i]);
      //Minimum temperature ends here
      //Weather icon
      dayIcons[i] = new ImageView(getContext());
      //Icon layout
      RelativeLayout.LayoutParams iconLayout =
          new RelativeLayout.LayoutParams((int) (85 * scaleFactor), (int) (85 * scaleFactor));
      iconLayout.setMargins((int) (xPos * scaleFactor), (int) (47 * scaleFactor), 0, 0);
      dayIcons[i].setLayoutParams(iconLayout);
      // FIT_XY stretches whatever Picasso loads to fill the 85 by 85 box, whatever the image's
      // aspect ratio.
      dayIcons[i].setScaleType(ImageView.ScaleType.FIT_XY);
      //Icon layout done
      super.addView(dayIcons[i]);
      //Weather icon ends here
      //Weather description
      dayDescLabels[i] = createLabel("", STANDARD_1,
          new Point((int) xPos, 140),
          new Size(85, 20));
      dayDescLabels[i].setTextAttribute(48);
      dayDescLabels[i].applyLayout(scaleFactor);
      super.addView(dayDescLabels[i]);
      //Weather description ends here
    }
    /****************Here we place all our forecast days***************/
  }

  /**
   * Holds only a temperature label and a 50 by 50 icon; the description array still gets its size
   * written.
   */
  private void buildSubcompactLayout() {
    int tempTextSize = 25;
    int descTextSize = 9; /*Not displayed*/
    SUB_COMPACT_DESC[1] = Integer.toString(descTextSize);
    SUB_COMPACT_TEMP[1] = Integer.toString(tempTextSize);
    subcompactTempLabel = createLabel("", SUB_COMPACT_TEMP, new Point(40, 12), new Size(97, 70));
    super.addView(subcompactTempLabel);
    //Adding icon
    subcompactIcon = new ImageView(getContext());
    //Icon layout
    RelativeLayout.LayoutParams iconLayout =
        new RelativeLayout.LayoutParams((int) (50 * scaleFactor), (int) (50 * scaleFactor));
    iconLayout.setMargins((int) (90 * scaleFactor), (int) (10 * scaleFactor), 0, 0);
    subcompactIcon.setLayoutParams(iconLayout);
    //Icon layout done
    super.addView(subcompactIcon);
  }

  /**
   * Runs three nested service calls. The location lookup supplies the location ID for the forecast
   * and the station ID for the conditions. The forecast is used only for sunrise and sunset, which
   * pick the day or night icon. A failure at any step is only logged, and the previous text and
   * icon stay until the next scheduled run.
   */
  @SuppressLint("SetTextI18n")
  private void refreshCompactWeather() {
    weatherService.getLocationIds(location, new WeatherService.LocationCallback() {
      @Override
      public void onError(String e) {
        Log.d("VantageWeather", "WeatherService error: " + e);
      }

      @Override
      public void onSuccess(String locationId, String stationId) {
        weatherService.getForecast(locationId, scale, new WeatherService.ForecastCallback() {
          @Override
          public void onError(String e) {
            Log.d("VantageWeather", "WeatherService error: " + e);
          }

          @Override
          public void onSuccess(WeatherService.DailyForecast forecast) {
            weatherService.getCurrentConditions(stationId, scale, new WeatherService.ConditionsCallback() {
              @Override
              public void onError(String e) {
                Log.d("VantageWeather", "WeatherService error: " + e);
              }

              @Override
              public void onSuccess(WeatherService.CurrentConditions conditions) {
                // Label and icon updates are posted through runOnUiThread. The cast needs the
                // widget's context to be that activity, or it throws ClassCastException.
                VantageActivity mainActivity = (VantageActivity) getContext();
                /***********************************************************************/
                mainActivity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    compactTempLabel.setText(conditions.getTemperature() + "°");
                    compactDescLabel.setText(conditions.getSkyDesc());

                    String iconString =
                        WeatherService.getInstance().getDayOrNight(forecast.getSunrise(), forecast.getSunset());

                    String fetchURL = WeatherService.getIconUrl(
                        iconSize,
                        iconString,
                        conditions.getIconId());

                    // Picasso fetches the icon asynchronously and sets it on the ImageView when it
                    // arrives.
                    Picasso.get()
                        .load(fetchURL)
                        .into(compactIcon);
                  }
                });
                /***********************************************************************/
              }
            });
          }
        });
      }
    });
  }

  /**
   * Fills the current-conditions block for stationId, reusing the forecast that triggered it for
   * high, low, sunrise and sunset. Only refreshStandardForecast calls it, and only for the day-1
   * forecast.
   */
  @SuppressLint("SetTextI18n")
  private void updateStandardCurrent(String stationId, WeatherService.DailyForecast forecast) {
    weatherService.getCurrentConditions(stationId, scale, new WeatherService.ConditionsCallback() {
      @Override
      public void onError(String e) {
        Log.d("VantageWeather", "WeatherService error: " + e);
      }

      @Override
      public void onSuccess(WeatherService.CurrentConditions conditions) {
        VantageActivity mainActivity = (VantageActivity) getContext();
        mainActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The temperature carries the unit letter, so 21 with scale C gives "21°C";
            // applyLayout runs again because the text changed.
            temperatureLabel.setText(conditions.getTemperature() + "°" + scale);
            temperatureLabel.applyLayout(scaleFactor);
            conditionLabel.setText(conditions.getSkyDesc());
            locationLabel.setText(location);

            // For Celsius the feels-like value is treated as Fahrenheit and converted as
            // (F-32)*5/9, then floored. For example, 50 gives floor(18*0.5556)=10.0, shown as
            // "10.0°" because the result is a double. getHeatIndex must parse as an integer or
            // Integer.valueOf throws.
            if(scale.equals("C")){
              //Convert Fahrenheit to Celsius
              feelsLikeLabel.setText("Feels like: " + (Math.floor((Integer.valueOf(conditions.getHeatIndex()) - 32.0F) * 0.5555556F)) + "°");
            } else {
              //Use the value returned by the API
              feelsLikeLabel.setText("Feels like: " + conditions.getHeatIndex() + "°");
            }

            // Example: high 25 and low 14 give "High: 25° / Low: 14°", with no unit letter.
            highLowLabel.setText("High: " + forecast.getHighTemp() + "°" + " / " +
                "Low: " + forecast.getLowTemp() + "°");

            sunriseLabel.setText("Sunrise: " + forecast.getSunrise());

            sunsetLabel.setText("Sunset: " + forecast.getSunset());

            String iconString =
                WeatherService.getInstance().getDayOrNight(forecast.getSunrise(), forecast.getSunset());

            String fetchURL = WeatherService.getIconUrl(
                iconSize,
                iconString,
                conditions.getIconId());

            Picasso.get()
                .load(fetchURL)
                .into(currentIcon);
          }
        });
      }
    });
  }

  /**
   * Each DailyForecast delivered carries a day number. Day 1 feeds the current block through
   * updateStandardCurrent, which makes its own conditions request. Later days map to columns by
   * index = day number minus 2.
   */
  @SuppressLint("SetTextI18n")
  private void refreshStandardForecast() {
    weatherService.getLocationIds(location, new WeatherService.LocationCallback() {
      @Override
      public void onError(String e) {
        Log.d("VantageWeather", "WeatherService error: " + e);
      }

      @Override
      public void onSuccess(String locationId, String stationId) {
        weatherService.getForecast(locationId, scale, new WeatherService.ForecastCallback() {
          @Override
          public void onError(String e) {
            Log.d("VantageWeather", "WeatherService error: " + e);
          }

          @Override
          public void onSuccess(WeatherService.DailyForecast forecast) {
            if (forecast.getDayNumber() - 1 == 0) {
              updateStandardCurrent(stationId, forecast);
            }
            VantageActivity mainActivity = (VantageActivity) getContext();
            mainActivity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                int index = forecast.getDayNumber() - 1 - 1; //One for 0 indexing, another for previously queried current day
                // Day 2 gives index 0 and the title "Today", day 3 gives index 1 and "Tomorrow",
                // and day 4 gives index 2 and the forecast's day name. Day 1 (index -1) and days
                // past forecastDays fall outside and change nothing; with forecastDays 0 no column
                // is ever written.
                if (index >= 0 && index < forecastDays) {
                  if (index == 0) dayTitleLabels[index].setText("Today");
                  if (index == 1) dayTitleLabels[index].setText("Tomorrow");
                  if (index != 0 && index != 1) dayTitleLabels[index].setText(forecast.getDayName());
                  dayHighLabels[index].setText("High: " + forecast.getHighTemp() + "°" + scale);
                  dayLowLabels[index].setText("Low: " + forecast.getLowTemp() + "°" + scale);
                  dayDescLabels[index].setText(forecast.getSkyDesc());

                  // Forecast columns always request the "Day" icon variant, keyed by the
                  // forecast's sky value instead of a conditions icon ID.
                  String fetchURL = WeatherService.getIconUrl(
                      iconSize,
                      "Day",
                      String.valueOf(forecast.getSkyValue()));

                  Log.d("VantageWeather", fetchURL);

                  Picasso.get()
                      .load(fetchURL)
                      .into(dayIcons[index]);
                }
              }
            });
          }
        });
      }
    });
  }

  /**
   * Runs the same chain as the compact refresh but sets only the temperature and the icon.
   */
  @SuppressLint("SetTextI18n")
  private void refreshSubcompactWeather() {
    weatherService.getLocationIds(location, new WeatherService.LocationCallback() {
      @Override
      public void onError(String e) {
        Log.d("VantageWeather", "WeatherService error: " + e);
      }

      @Override
      public void onSuccess(String locationId, String stationId) {
        weatherService.getForecast(locationId, scale, new WeatherService.ForecastCallback() {
          @Override
          public void onError(String e) {
            Log.d("VantageWeather", "WeatherService error: " + e);
          }

          @Override
          public void onSuccess(WeatherService.DailyForecast forecast) {
            weatherService.getCurrentConditions(stationId, scale, new WeatherService.ConditionsCallback() {
              @Override
              public void onError(String e) {
                Log.d("VantageWeather", "WeatherService error: " + e);
              }

              @Override
              public void onSuccess(WeatherService.CurrentConditions conditions) {
                VantageActivity mainActivity = (VantageActivity) getContext();
                /***********************************************************************/
                mainActivity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    subcompactTempLabel.setText(conditions.getTemperature() + "°");

                    String iconString =
                        WeatherService.getInstance().getDayOrNight(forecast.getSunrise(), forecast.getSunset());

                    String fetchURL = WeatherService.getIconUrl(
                        iconSize,
                        iconString,
                        conditions.getIconId());

                    Picasso.get()
                        .load(fetchURL)
                        .into(subcompactIcon);
                  }
                });
                /***********************************************************************/
              }
            });
          }
        });
      }
    });
  }

  /**
   * Must run after all setters and on a thread with a Looper, since new Handler() binds to the
   * calling thread's Looper. It builds the chosen layout, starts the ten-minute refresh loop, then
   * sizes and places the widget. The layout string must match exactly; any other value builds
   * nothing, schedules nothing and leaves the size at 0 by 0.
   */
  public void updateLayout(float scaleFactor) {
    if(initialized) return;
    initialized = true;

    this.scaleFactor = scaleFactor;

    /*Update interval*/
    handler = new Handler();

    int height = 0, width = 0;

    if(layout.equals("Standard")){
      // Only the field shrinks. The scaleFactor parameter, used later for the widget's own size
      // and margins, keeps the passed value, so with scale 1.0 and 3 days the box is 489 by 161
      // while its children are laid out at 0.92481.
      this.scaleFactor *= 0.92481f;
      int baseHeight = 161;
      switch(forecastDays){
        case (0): {
          width = 198;
        } break;
        case (3): {
          width = 489;
        } break;
        case (5): {
          width = 669;
        } break;
      }
      height = baseHeight;
      if(!contentBuilt) buildStandardLayout(forecastDays);
      contentBuilt = true;
      // post runs the first refresh on the next Looper pass. Each run then reposts itself 600000
      // ms (ten minutes) later, so the loop continues until onDetachedFromWindow clears the
      // Handler.
      handler.post(new Runnable() {
        @Override
        public void run() {
          refreshStandardForecast();
          handler.postDelayed(this, 600000 /*Every 10 minutes*/);
        }
      });
    }

    if(layout.equals("Compact")){
      width = 310;
      height = 85;
      if(!contentBuilt) buildCompactLayout();
      contentBuilt = true;
      handler.post(new Runnable() {
        @Override
        public void run() {
          refreshCompactWeather();
          handler.postDelayed(this, 600000 /*Every 10 minutes*/);
        }
      });
    }

    if(layout.equals("Subcompact")){
      height = 66;
      width = 145;
      if(!contentBuilt) buildSubcompactLayout();
      contentBuilt = true;
      handler.post(new Runnable() {
        @Override
        public void run() {
          refreshSubcompactWeather();
          handler.postDelayed(this, 600000 /*Every 10 minutes*/);
        }
      });
      // With auto start on, only the posted refresh runs; otherwise a refresh also runs right now,
      // before the posted one.
      if (AppSettings.getInstance().isAutoStart()) {
        /*Prevent quickload*/
      } else {
        refreshSubcompactWeather();
      }
    }

    // Here scaleFactor is the method parameter, not the field that the Standard branch may have
    // shrunk.
    LayoutParams layoutParams = new LayoutParams((int) (width * scaleFactor), (int) (height * scaleFactor));

    float xMargin, xDifference = 0, yMargin, yDifference = 0;
    // Overflow is found from unscaled position plus size against the screen size and becomes a
    // negative right or bottom margin. Example: weatherX 1000, width 310 and screen width 1280
    // overflow by 30, so at scale 2.0 the left margin is 2000 and the right margin is -60.
    if (weatherX + width > PageLoader.getScreenSize().getWidth()) {
      xMargin = weatherX;
      xDifference =
          -(weatherX + width - PageLoader.getScreenSize().getWidth());
    } else {
      xMargin = weatherX;
    }
    if (weatherY + height > PageLoader.getScreenSize().getHeight()) {
      yMargin = weatherY;
      yDifference =
          -(weatherY + height - PageLoader.getScreenSize().getHeight());
    } else {
      yMargin = weatherY;
    }
    layoutParams.setMargins((int) (xMargin * scaleFactor), (int) (yMargin * scaleFactor),
        (int) (xDifference * scaleFactor), (int) (yDifference * scaleFactor));

    super.setLayoutParams(layoutParams);
  }

  @Override
  protected void onDetachedFromWindow() {
    // Passing null removes every pending Runnable and message on this Handler, which ends the
    // self-reposting refresh loop.
    handler.removeCallbacksAndMessages(null);
    super.onDetachedFromWindow();
  }

  /**************Setters**************/

  public void setCOMPACT_DESC(String[] COMPACT_DESC) {
    this.COMPACT_DESC = COMPACT_DESC;
  }

  public void setCOMPACT_TEMP(String[] COMPACT_TEMP) {
    this.COMPACT_TEMP = COMPACT_TEMP;
  }

  public void setCurrentBackground(String currentBackground) {
    this.currentBackground = currentBackground;
  }

  public void setDayBackground(String dayBackground) {
    this.dayBackground = dayBackground;
  }

  /**
   * Must be set before updateLayout, because buildStandardLayout sizes its per-day arrays from it
   * and updateLayout picks the width from it.
   */
  public void setForecast(int forecast) {
    this.forecastDays = forecast;
  }

  public void setIconSize(String iconSize) {
    this.iconSize = iconSize;
  }

  /**
   * Read only by updateLayout, so a change after that call has no effect, since initialized blocks
   * a second build. Location, scale and iconSize, by contrast, are read again by every refresh.
   */
  public void setLayout(String layout) {
    this.layout = layout;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public void setSTANDARD_1(String[] STANDARD_1) {
    this.STANDARD_1 = STANDARD_1;
  }

  public void setSTANDARD_2(String[] STANDARD_2) {
    this.STANDARD_2 = STANDARD_2;
  }

  public void setSTANDARD_3(String[] STANDARD_3) {
    this.STANDARD_3 = STANDARD_3;
  }

  public void setSTANDARD_4(String[] STANDARD_4) {
    this.STANDARD_4 = STANDARD_4;
  }

  public void setSTANDARD_5(String[] STANDARD_5) {
    this.STANDARD_5 = STANDARD_5;
  }

  public void setSUB_COMPACT_DESC(String[] SUB_COMPACT_DESC) {
    this.SUB_COMPACT_DESC = SUB_COMPACT_DESC;
  }

  public void setSUB_COMPACT_TEMP(String[] SUB_COMPACT_TEMP) {
    this.SUB_COMPACT_TEMP = SUB_COMPACT_TEMP;
  }

  public void setScale(String scale) {
    this.scale = scale;
  }

  public void setWeatherX(int weatherX) {
    this.weatherX = weatherX;
  }

  public void setWeatherY(int weatherY) {
    this.weatherY = weatherY;
  }

  /***********************************************/
}
