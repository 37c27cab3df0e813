/*
 * Shows one block's timelines one at a time inside a RelativeLayout, building a view for each
 * timeline from its feature type and JSON data, and switching between them on a Handler timer.
 * onCreateView reads the block and the area size from the fragment arguments, creates the handler
 * and calls showTimeline. showTimeline tears down the current views, adds the view for the
 * timeline at timelineIndex, then calls scheduleNext. scheduleNext posts a runnable that advances
 * the index, wrapping to 0, and calls showTimeline again, which keeps the rotation going. The
 * container, timelineIndex and the YouTube player are shared by the builders, the touch handlers
 * and releaseViews. onPause releases the views, onResume rebuilds them, onStop cancels the pending
 * switch, and onDestroyView releases the player and the views.
 */
package app.display.timeline;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import co.branotec.R;
import co.branotec.application.MyApplication;
import co.branotec.model.Block;
import co.branotec.model.Campaign;
import co.branotec.model.CustomImage;
import co.branotec.model.DownloadObject;
import co.branotec.model.Timeline;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.DirectionSliderLayout;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

import app.clock.ClockView;

import app.video.AnimatedOverlayView;
import app.video.FormSurveyView;
import app.video.LoopVideoView;
import app.video.StyledTextView;
import app.video.StyledTextView2;
import app.video.VideoPlayerView;
import app.video.VideoPlaylistView2;
import app.video.WebPageView;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.android.youtube.player.YouTubeInitializationResult;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class TimelineFragment extends Fragment {

  /**
   * Block whose timeline list drives the rotation. It is read from the "block" argument in
   * onCreateView, so every method that reads it relies on onCreateView having run first.
   */
  private Block block;
  /**
   * Position in block.getTimelines() of the timeline on screen. Touch handlers read it when the
   * touch happens, not when their view was built, so they always report whichever timeline is
   * current. It only grows by one or wraps to 0 in scheduleNext's runnable.
   */
  private int timelineIndex = 0;
  /**
   * Read from the "x" and "y" arguments in onCreateView.
   */
  private float left;
  private float top;
  /**
   * Pixel size of the area, read from the "width" and "height" arguments. Builders cast it to int
   * for the custom views, and addMarqueeText uses height for the CSS line height. Both values are
   * 0 until onCreateView reads the arguments.
   */
  private float width;
  private float height;

  /**
   * Receives clicks and form completion. Every call site checks it for null first, so an unset
   * listener only drops these events.
   */
  private TimelineListener listener;
  /**
   * Root view from the fragment layout. It holds the views of one timeline at a time, because
   * showTimeline empties it with releaseViews before adding the next view.
   */
  private RelativeLayout container;
  /**
   * Created in onCreateView, so it runs posted switches on that thread's looper, which is the main
   * thread for fragment callbacks.
   */
  private Handler handler;
  /**
   * The switch posted most recently. Each scheduleNext replaces it, so removeCallbacks in onResume
   * and onStop cancels only this latest switch.
   */
  private Runnable advanceRunnable;
  // Set when onPause releases the views, so onResume builds them again
  private boolean viewsReleased;
  // Read files from the local folder instead of the download cache
  private boolean localMode;

  // YouTube player
  private YouTubePlayerView youtubePlayerView;
  /**
   * Player handed over by a YouTube initialisation callback. releaseViews and onDestroyView set it
   * back to null, so the player callbacks check it for null because they can fire after release.
   */
  private YouTubePlayer youtubePlayer;

  /**
   * Builds the view for the timeline at timelineIndex and arms the timer for the next switch. The
   * scheduled runnable calls it again, so it is both the entry point and the loop body.
   */
  private void showTimeline() {
    // Cancels any view animation still running, such as blink or rotation on images and text,
    // before the views are torn down and removed.
    if (container.getChildCount() > 0) {
      for (int i = 0; i < container.getChildCount(); i++) {
        container.getChildAt(i).clearAnimation();
      }
    }

    // Frees players, bitmaps and web content of the previous timeline and empties the container,
    // so that only the new view will be in it.
    releaseViews();

    // With no timelines it returns before scheduleNext, so the container stays empty and no timer
    // is posted.
    if (block.getTimelines().size() <= 0) return;

    // The index stays in range because scheduleNext wraps it to 0 once it would reach the list
    // size.
    Timeline timeline = block.getTimelines().get(timelineIndex);

    Log.i("TAG_DEBUG", "FEATURE: " + timeline.getFeature());
    // One builder per feature constant. A feature that matches none of the branches adds no view,
    // and FEATURE_LIVESTREAM maps to addEmpty, which also adds none. In both cases scheduleNext
    // still runs, so the area stays blank for that timeline's duration.
    if (timeline.getFeature() == Timeline.FEATURE_IMAGE) {
      addImage(timeline);
    } else if (timeline.getFeature() == Timeline.FEATURE_MARQUEE) {
      addMarqueeText(timeline);
    } else if (timeline.getFeature() == Timeline.FEATURE_MESSAGE) {
      addText(timeline);
    } else if (timeline.getFeature() == Timeline.FEATURE_VIDEO) {
      addVideo(timeline);
    } else if (timeline.getFeature() == Timeline.FEATURE_SLIDESHOW) {
      addSlider(timeline);
    } else if (timeline.getFeature() == Timeline.FEATURE_VIDEO_PROGRAM) {
      addVideoPlaylist(timeline);
    } else if (timeline.getFeature() == Timeline.FEATURE_YOUTUBE) {
      addYoutubeVideo(timeline);
    } else if (timeline.getFeature() == Timeline.FEATURE_YOUTUBE_PLAYLIST) {
      addYoutubePlaylist(timeline);
    } else if (timeline.getFeature() == Timeline.FEATURE_WEBURL) {
      addWebPage(timeline);
    } else if (timeline.getFeature() == Timeline.FEATURE_WEBEMBEDDED) {
      addHtmlContent(timeline);
    } else if (timeline.getFeature() == Timeline.FEATURE_ANIMATION) {
      addGifImage(timeline);
    } else if (timeline.getFeature() == Timeline.FEATURE_DATETIME) {
      addDateTime(timeline);
    } else if (timeline.getFeature() == Timeline.FEATURE_LIVESTREAM) {
      addEmpty(timeline);
    } else if (timeline.getFeature() == Timeline.FEATURE_ANALOG_CLOCK) {
      addClock(timeline);
    } else if (timeline.getFeature() == Timeline.FEATURE_FORM) {
      addForm(timeline);
    }

    // Runs even when a builder returned early, for example a form without a "form" object or a
    // looping video whose file is missing, so the rotation never stalls on bad data.
    scheduleNext();
  }

  /**
   * Shows an analog clock as an HTML page in a WebView. A jQuery clock plugin from the app assets
   * draws the clock, and the page's background colour comes from the timeline data.
   */
  private void addClock(Timeline timeline) {
    WebView outerWebView = new WebView(getActivity());
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    outerWebView.setLayoutParams(params);
    outerWebView.setVerticalScrollBarEnabled(false);

    // 0 is a fully transparent ARGB colour. It is used when there is no data, when "transparent"
    // is set, or when the colour fails to parse.
    int color = 0;

    if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
      try {
        JSONObject json = new JSONObject(timeline.getJsondata());

        // "transparent" wins over "bgcolor". bgcolor is hex without a leading '#', for example
        // "336699" becomes "#336699". A malformed value makes Color.parseColor throw
        // IllegalArgumentException, which the catch below swallows, leaving color at 0.
        if (json.has("transparent") && json.optString("transparent").equals("transparent")) {
          color = 0;
        } else if (json.has("bgcolor")) {
          color = Color.parseColor("#" + json.optString("bgcolor", "000000"));
        }
      } catch (JSONException | IllegalArgumentException e) {
        e.printStackTrace();
      }
    }

    // The clock exists only through the page scripts, so without JavaScript the page would show an
    // empty div.
    outerWebView.getSettings().setJavaScriptEnabled(true);
    outerWebView.setBackgroundColor(color);
    // Copies the page's console output, including the size the script logs, into logcat so script
    // errors can be seen.
    outerWebView.setWebChromeClient(new WebChromeClient() {
      public boolean onConsoleMessage(ConsoleMessage cm) {
        Log.d("MyApplication", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
        return super.onConsoleMessage(cm);
      }
    });
    outerWebView.loadDataWithBaseURL(
        "file:///android_asset/",
        "<html><head><script src='js/jquery-latest.min.js' type='text/javascript'></script>" +
            "<script  type='text/javascript' src='js/jquery.thooClock.js'></script></head>" +
            "<body style='padding: 15px; overflow: hidden; margin: 0px;  text-align: center;'>" +
            "<table style='width: 100%; height: 100%'><tr><td style='vertical-align: middle; text-align: center'><div id='myclock' style=''></div></td></tr></table>" +
            "</body>" +
            "<script type='text/javascript'>" +
            "$(document).ready(function() " +
            "{ " +
            "console.log($(document).width() < $(document).height()? $(document).width() - 28: $(document).height() - 28); " +
            " $('#myclock').thooClock(" +
            "{" +
            "size: $(document).width() < $(document).height()? $(document).width() - 28: $(document).height() - 28, " +
            "dialBackgroundColor: '#ffffff'" +
            "});" +
            " });</script>" +
            "</html>",
        "text/html; charset=utf-8", "utf-8", null);

    container.addView(outerWebView);
  }

  /**
   * Posts the switch to the next timeline after the current timeline's duration. With zero or one
   * timelines it posts nothing, so a single timeline stays on screen until a lifecycle callback
   * rebuilds it.
   */
  private void scheduleNext() {
    if (block.getTimelines().size() <= 1) return;

    // Wraps around at the end of the list. With 3 timelines the index runs 0, 1, 2, 0, and so on.
    advanceRunnable = new Runnable() {
      @Override
      public void run() {
        if (timelineIndex + 1 >= block.getTimelines().size()) {
          timelineIndex = 0;
        } else {
          timelineIndex = timelineIndex + 1;
        }

        // showTimeline ends by calling scheduleNext again, which makes each switch post the
        // following one.
        showTimeline();
      }
    };

    // Duration is in seconds. A duration of 15 posts the switch 15000 ms later, and 0 switches as
    // soon as the handler gets to the runnable. The duration is that of the timeline being shown
    // now, because the index has not advanced yet.
    handler.postDelayed(advanceRunnable, block.getTimelines().get(timelineIndex).getDuration() * 1000);
  }

  /**
   * Shows the date and/or time as text in a ClockView. Colours and the display pattern come from
   * the timeline data, and the text size is fitted to the view height after layout.
   */
  private void addDateTime(Timeline timeline) {
    final ClockView clockView = new ClockView(getActivity());
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    clockView.setLayoutParams(params);
    clockView.setGravity(Gravity.CENTER);

    if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
      try {
        JSONObject json = new JSONObject(timeline.getJsondata());

        // Hex without a leading '#'. If the value is invalid, parseColor throws, the catch below
        // skips every later setting, and the settings made before the failure stay in place.
        if (json.has("color")) {
          clockView.setTextColor(Color.parseColor("#" + json.getString("color")));
        }

        if (json.has("transparent") && json.optString("transparent").equals("transparent")) {
          clockView.setBackgroundColor(0);
        } else if (json.has("bgcolor")) {
          clockView.setBackgroundColor(Color.parseColor("#" + json.optString("bgcolor", "000000")));
        }

        // Both the 12-hour and 24-hour patterns get the same string, so whichever one the view
        // uses shows the same text. This default is set only when JSON data is present. Without
        // data the view keeps its own patterns.
        clockView.setFormat12Hour("dd MMM yyyy HH:mm:ss");
        clockView.setFormat24Hour("dd MMM yyyy HH:mm:ss");

        // Maps the format names used in the data to date patterns. For example, "H:i" becomes
        // "HH:mm" and "M d, Y" becomes "MMM dd, yyyy". An unknown name keeps the default set
        // above.
        if (json.has("format")) {
          String format = json.optString("format");

          if (format.equals("d M Y")) {
            clockView.setFormat12Hour("dd MMM yyyy");
            clockView.setFormat24Hour("dd MMM yyyy");
          } else if (format.equals("M d, Y")) {
            clockView.setFormat12Hour("MMM dd, yyyy");
            clockView.setFormat24Hour("MMM dd, yyyy");
          } else if (format.equals("d M Y H:i:s")) {
            // the default format set above already matches
          } else if (format.equals("d M Y H:i")) {
            clockView.setFormat12Hour("dd MMM yyyy HH:mm");
            clockView.setFormat24Hour("dd MMM yyyy HH:mm");
          } else if (format.equals("M d, Y H:i:s")) {
            clockView.setFormat12Hour("MMM dd, yyyy HH:mm:ss");
            clockView.setFormat24Hour("MMM dd, yyyy HH:mm:ss");
          } else if (format.equals("M d, Y H:i")) {
            clockView.setFormat12Hour("MMM dd, yyyy HH:mm");
            clockView.setFormat24Hour("MMM dd, yyyy HH:mm");
          } else if (format.equals("H:i:s")) {
            clockView.setFormat12Hour("HH:mm:ss");
            clockView.setFormat24Hour("HH:mm:ss");
          } else if (format.equals("H:i")) {
            clockView.setFormat12Hour("HH:mm");
            clockView.setFormat24Hour("HH:mm");
          }
        }

      } catch (JSONException | IllegalArgumentException e) {
        e.printStackTrace();
      }
    }


    // Portrait orientation picks the portrait text-size resource and anything else picks the landscape
    // one. The size is only provisional until the first layout pass.
    if (MyApplication.getInstance().getCurrentCampaign().getOrientation() == Campaign.ORIENTATION_PORTRAIT) {
      clockView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.component_text_size));
    } else {
      clockView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.component_text_size_land));
    }

    // Runs once after the first layout, when the real height is known. For a view 220 px tall the
    // text becomes 100 px (220 / 2.2).
    clockView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @SuppressWarnings("deprecation")
      @Override
      public void onGlobalLayout() {
        // The listener is removed first so later layouts do not resize the text again.
        // removeOnGlobalLayoutListener exists from API 16, and older versions only have the
        // deprecated removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          clockView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
          clockView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }

        clockView.setTextSize(TypedValue.COMPLEX_UNIT_PX, clockView.getHeight() / 2.2f);
      }
    });

    // Returning true consumes the gesture from ACTION_DOWN on, which is needed for the view to
    // receive the matching ACTION_UP. The click is reported only on ACTION_UP, once per tap.
    clockView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
          if (listener != null) {
            listener.onTimelineClick(block.getTimelines().get(timelineIndex));
          }
        }

        return true;
      }
    });

    container.addView(clockView);
  }

  /**
   * Builds a FormSurveyView from the "form" object in the timeline data and reports completion
   * through the listener.
   */
  private void addForm(Timeline timeline) {
    // Defaults used when data is missing or parsing stops part way: no questions, an empty uuid,
    // zero durations and no finished-page images.
    JSONArray content = new JSONArray();
    String formUUID = "";
    int finishedMessageDisplayDuration = 0;
    int inactivityTime = 0;
    CustomImage finishedPortrait = null;
    CustomImage finishedLandscape = null;

    if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
      try {
        JSONObject json = new JSONObject(timeline.getJsondata());
        JSONObject formData = json.optJSONObject("form");
        // Without a "form" object no view is added, but showTimeline still schedules the next
        // timeline.
        if (formData == null) return;

        // "content" is a string that itself holds a JSON array, so it is parsed on its own.
        content = new JSONArray(formData.getString("content"));

        if (formData.optJSONObject("finished_page_portrait") != null) {
          finishedPortrait = CustomImage.convertToObject(formData.optJSONObject("finished_page_portrait"));
        }

        if (formData.optJSONObject("finished_page_landscape") != null) {
          finishedLandscape = CustomImage.convertToObject(formData.optJSONObject("finished_page_landscape"));
        }

        // getString and getInt throw when a key is missing, which jumps to the catch. Values read
        // before that point are kept, and later ones stay at their defaults. For example, a
        // missing "uuid" leaves both durations at 0.
        formUUID = formData.getString("uuid");
        finishedMessageDisplayDuration = formData.getInt("finished_page_duration");
        inactivityTime = formData.getInt("non_interact_duration");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    // The form is always built once "form" exists, even if parsing failed part way, using whatever
    // values were read.
    FormSurveyView formView = new FormSurveyView(getActivity(), (int) width, (int) height, formUUID, inactivityTime, content, finishedPortrait, finishedLandscape, finishedMessageDisplayDuration);
    formView.setOnFinishedPageClickListener(new FormSurveyView.OnFinishedListener() {
      @Override
      public void onFinished() {
        if (listener != null) {
          // true asks the listener to reset the block once the form has finished. The timeline is
          // looked up by the current index when the form finishes.
          listener.onTimelineFinished(block.getTimelines().get(timelineIndex), true);
        }
      }
    });
    container.addView(formView);
  }

  /**
   * Shows a still image decoded from a local file in an AnimatedOverlayView, with an optional
   * animation, scale type and background.
   */
  private void addImage(Timeline timeline) {
    final AnimatedOverlayView animatedView = new AnimatedOverlayView(getActivity(), (int) width, (int) height);
    String filePath = "";

    if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
      try {
        JSONObject json = new JSONObject(timeline.getJsondata());

        // In local mode "src" is a path under the storage folder. Otherwise DownloadObject maps
        // the source URL to its file in the download cache folder.
        if (json.has("src")) {
          if (localMode) {
            filePath = MyApplication.getInstance().getStoragePath() + File.separator + json.optString("src");
          } else {
            filePath = MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(getActivity(), json.optString("src"));
          }

          File file = new File(filePath);

          // A missing file leaves the view without an image, but the view is still added with its
          // background, and releaseViews then has no bitmap to recycle.
          if (file.exists()) {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // ARGB_8888 keeps the alpha channel at 4 bytes per pixel, so a 1920×1080 image takes
            // 8,294,400 bytes. That is why releaseViews recycles the bitmap as soon as the image
            // leaves the screen.
            bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap bitmap = BitmapFactory.decodeFile(filePath, bmOptions);
            animatedView.setImageBitmap(bitmap);
          }
        }

        // Unknown animation names are ignored and the image stays still. getString throws if the
        // value is not a string, which skips the scale and background settings below.
        if (json.has("animation")) {
          if (json.getString("animation").equals("blink")) {
            animatedView.startBlink();
          } else if (json.getString("animation").equals("fadein")) {
            animatedView.fadeIn();
          } else if (json.getString("animation").equals("rotate")) {
            animatedView.startRotation();
          } else if (json.getString("animation").equals("clockwise")) {
            animatedView.startClockwiseSpin();
          }
        }

        // Any value other than "centercrop", or no value at all, fits the whole image inside the
        // area.
        if (json.has("scaletype") && json.optString("scaletype").equals("centercrop")) {
          animatedView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
          animatedView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        if (json.has("transparent") && json.optString("transparent").equals("transparent")) {
          animatedView.setBackgroundColor(0);
        } else if (json.has("bgcolor")) {
          animatedView.setBackgroundColor(Color.parseColor("#" + json.optString("bgcolor", "000000")));
        }
      } catch (JSONException | IllegalArgumentException e) {
        e.printStackTrace();
      }
    }

    // Consumes every touch so that ACTION_UP arrives, and reports the current timeline once per
    // tap.
    animatedView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
          if (listener != null) {
            listener.onTimelineClick(block.getTimelines().get(timelineIndex));
          }
        }

        return true;
      }
    });


    container.addView(animatedView);
  }

  /**
   * Adds nothing, so the area is blank for the timeline's duration before scheduleNext moves on.
   */
  private void addEmpty(Timeline timeline) {

  }

  /**
   * Shows scrolling text. A speed of "default" uses a StyledTextView. Any other speed uses an HTML
   * marquee in a WebView, with the speed as the scroll amount.
   */
  private void addMarqueeText(Timeline timeline) {
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    String content = "";
    // Defaults: white text on red, scroll amount 6, leftward, font "athiti" in the regular style.
    int bgColor = Color.parseColor("#ff0000");
    String textColor = "#ffffff";
    String speed = "6";
    String direction = "left";
    String font = "athiti";
    String style = "regular";


    if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
      try {
        JSONObject json = new JSONObject(timeline.getJsondata());

        if (json.has("color")) {
          textColor = "#" + json.getString("color");
        }

        // "transparent" wins over "bgcolor". The text colour is kept as a "#rrggbb" string because
        // the HTML branch writes it into CSS.
        if (json.has("transparent") && json.optString("transparent").equals("transparent")) {
          bgColor = 0;
        } else if (json.has("bgcolor")) {
          bgColor = Color.parseColor("#" + json.optString("bgcolor", "000000"));
        }

        if (json.has("text")) {
          // The text is URL-decoded, so "Hello%20world" becomes "Hello world" and "+" becomes a
          // space. A malformed escape throws IllegalArgumentException, which the catch absorbs,
          // leaving the later keys unread.
          content = URLDecoder.decode(json.getString("text"), "UTF-8");
        }

        if (json.has("speed")) {
          speed = json.getString("speed");
        }

        if (json.has("direction")) {
          direction = json.getString("direction");
        }

        if (json.has("font")) {
          font = json.getString("font");
        }

        if (json.has("style")) {
          style = json.getString("style");
        }
      } catch (JSONException | IllegalArgumentException e) {
        e.printStackTrace();
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }

    // Only the exact string "default" picks the native view. A numeric speed such as "6" goes to
    // the HTML marquee.
    if (speed.equals("default")) {
      StyledTextView customTextView = new StyledTextView(getActivity(), (int) width, (int) height);
      if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
        try {
          JSONObject json = new JSONObject(timeline.getJsondata());

          // An invalid text colour throws here, so the background, text and font set after it are
          // skipped, but the view is still added.
          customTextView.setTextColor(Color.parseColor(textColor));
          customTextView.setBackgroundColor(bgColor);
          customTextView.setText(content);
          customTextView.loadFont(font, style);
          customTextView.setSelected(true);
        } catch (JSONException | IllegalArgumentException e) {
          e.printStackTrace();
        }
      }
      container.addView(customTextView);
    } else {
      WebView outerWebView = new WebView(getActivity());
      ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      outerWebView.setLayoutParams(params);
      outerWebView.setBackgroundColor(bgColor);

      // Capitalises the first letter to build the asset file name. For example, font "athiti" with
      // style "bold" loads fonts/Athiti-Bold.ttf.
      String formattedFont = font.substring(0, 1).toUpperCase() + font.substring(1);
      String formattedStyle = style.substring(0, 1).toUpperCase() + style.substring(1);
      // These fonts only ship a regular variant
      String fontVariant = formattedFont.toLowerCase().equals("chonburi") || formattedFont.toLowerCase().equals("pattaya") || formattedFont.toLowerCase().equals("itim") || formattedFont.toLowerCase().equals("sriracha") ? "Regular" : formattedStyle;

      // Every value from the data is HTML-encoded before it goes into the page, so quotes or angle
      // brackets in the text cannot break the markup. The font size is 55% of the view height, and
      // the line height is the pixel height divided by density. For example, 216 px at density 1.5
      // gives 144 CSS px, so one line fills the height.
      outerWebView.loadDataWithBaseURL("file:///android_asset/", "<html>" +
          "<head><style type='text/css'>" +
          "@font-face { font-family: 'CustomFont'; src: url('fonts/" + formattedFont + "-" + fontVariant + ".ttf'); }" +
          " body { font-family: CustomFont; }" +
          "</style>" +
          "</head>" +
          "<body style='padding: 0px; margin: 0px;'>" +
          "<marquee style='height: 100%;  font-size: 55vh; color: " + TextUtils.htmlEncode(textColor) + "; line-height: " + (int) (height / metrics.density) + "px;' behavior='scroll' direction='" + TextUtils.htmlEncode(direction) + "' scrollamount='" + TextUtils.htmlEncode(speed) + "'>" + TextUtils.htmlEncode(content) + "</marquee></body></html>", "text/html; charset=utf-8", "utf-8", null);

      container.addView(outerWebView);
    }
  }

  /**
   * Shows a slideshow of local image files in a DirectionSliderLayout. Transition, per-slide
   * duration, direction and scale type come from the timeline data.
   */
  private void addSlider(Timeline timeline) {
    final DirectionSliderLayout slideView;

    slideView = new DirectionSliderLayout(getActivity());
    ViewGroup.LayoutParams slideParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    slideView.setLayoutParams(slideParams);
    // Defaults: accordion transition, hidden page indicator and 4000 ms per slide. The data can
    // override each of them below.
    slideView.setPresetTransformer(SliderLayout.Transformer.Accordion);
    slideView.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
    slideView.setCustomAnimation(new DescriptionAnimation());
    slideView.setDuration(4000L);

    slideView.addOnPageChangeListener(new ViewPagerEx.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });

    if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
      try {
        JSONObject json = new JSONObject(timeline.getJsondata());
        String scaleType = null;

        if (json.has("scaletype")) {
          scaleType = json.getString("scaletype");
        }

        if(json.has("duration")) {
          // Seconds in the data, milliseconds for the view. For example, 5 becomes 5000.
          slideView.setDuration(json.getInt("duration") * 1000);
        }

        if(json.has("direction")) {
          slideView.setDirection(json.getString("direction"));
        }

        if (json.has("animation")) {
          String animation = json.getString("animation");
          // Matches the exact names in the data, including the spelling "forground2background".
          // Any other name falls back to the Default transformer.
          slideView.setPresetTransformer(
              animation.equals("accordion") ? SliderLayout.Transformer.Accordion :
                  animation.equals("background2foreground") ? SliderLayout.Transformer.Background2Foreground :
                      animation.equals("cubein") ? SliderLayout.Transformer.CubeIn :
                          animation.equals("depthpage") ? SliderLayout.Transformer.DepthPage :
                              animation.equals("fade") ? SliderLayout.Transformer.Fade :
                                  animation.equals("fliphorizontal") ? SliderLayout.Transformer.FlipHorizontal :
                                      animation.equals("flippage") ? SliderLayout.Transformer.FlipPage :
                                          animation.equals("forground2background") ? SliderLayout.Transformer.Foreground2Background :
                                              animation.equals("rotatedown") ? SliderLayout.Transformer.RotateDown :
                                                  animation.equals("rotateup") ? SliderLayout.Transformer.RotateUp :
                                                      animation.equals("stack") ? SliderLayout.Transformer.Stack :
                                                          animation.equals("tablet") ? SliderLayout.Transformer.Tablet :
                                                              animation.equals("zoomin") ? SliderLayout.Transformer.ZoomIn :
                                                                  animation.equals("zoomoutslide") ? SliderLayout.Transformer.ZoomOutSlide :
                                                                      animation.equals("zoomout") ? SliderLayout.Transformer.ZoomOut : SliderLayout.Transformer.Default);
        }

        if (json.has("slideshow")) {
          JSONArray slide = json.getJSONArray("slideshow");

          // One slide per entry, in array order. A slide whose file is missing is still added with
          // its description but without an image or scale type.
          for (int i = 0; i < slide.length(); i++) {
            JSONObject data = slide.getJSONObject(i);
            TextSliderView sliderView = new TextSliderView(getActivity());

            if (data.has("name")) {
              sliderView.description(data.getString("name"));
            }

            String filePath = "";

            // Same path rule as addImage: storage folder in local mode, otherwise the cache file
            // that DownloadObject maps from the source URL.
            if (localMode) {
              filePath = MyApplication.getInstance().getStoragePath() + File.separator + data.optString("src");
            } else {
              filePath = MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(getActivity(), data.optString("src"));
            }

            File file = new File(filePath);

            if (file.exists()) {
              sliderView.image(file);
              // "centercrop".equals handles a null scaleType, so a missing key selects
              // FitCenterCrop.
              sliderView.setScaleType("centercrop".equals(scaleType) ? BaseSliderView.ScaleType.CenterCrop : BaseSliderView.ScaleType.FitCenterCrop);
            }

            // A tap on any slide reports the timeline that is current at tap time.
            sliderView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
              @Override
              public void onSliderClick(BaseSliderView slider) {
                if (listener != null) {
                  listener.onTimelineClick(block.getTimelines().get(timelineIndex));
                }
              }
            });

            slideView.addSlider(sliderView);
          }
        }

        // The background is set after the slides are added. A parse error earlier in the data
        // skips it.
        if (json.has("transparent") && json.optString("transparent").equals("transparent")) {
          slideView.setBackgroundColor(0);
        } else if (json.has("bgcolor")) {
          slideView.setBackgroundColor(Color.parseColor("#" + json.optString("bgcolor", "000000")));
        }
      } catch (JSONException | IllegalArgumentException e) {
        e.printStackTrace();
      }
    }

    container.addView(slideView);
  }

  /**
   * Shows static text in a StyledTextView2 with optional colours, alignment, font and an entry
   * animation.
   */
  private void addText(Timeline timeline) {
    StyledTextView2 customTextView = new StyledTextView2(getActivity(), (int) width, (int) height);
    String content = "";
    String animation = "none";
    String fontName = "default";
    String fontStyle = "regular";

    if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
      try {
        JSONObject json = new JSONObject(timeline.getJsondata());

        if (json.has("color")) {
          customTextView.setTextColor(Color.parseColor("#" + json.getString("color")));
        }

        // When "bgalpha" is present the background is built from "bgcolor" (default "000000") plus
        // that alpha. An alpha of exactly 0 also removes the padding.
        if (json.has("bgalpha")) {
          if (json.optDouble("bgalpha") == 0) {
            customTextView.setPadding(0, 0, 0, 0);
          }

          customTextView.setBackgroundWithAlpha(json.optString("bgcolor", "000000"), (float) json.getDouble("bgalpha"));
        } else if (json.has("bgcolor")) {
          customTextView.setBackgroundColor(Color.parseColor("#" + json.optString("bgcolor", "000000")));
        }

        if (json.has("alignment")) {
          customTextView.setAlignment(json.getString("alignment"));
        }

        // "none" and a missing key both leave the text without animation.
        if (json.has("animation") && !json.getString("animation").equals("none")) {
          animation = json.getString("animation");
        }

        if (json.has("text")) {
          content = json.getString("text");
        }

        if (json.has("font")) {
          fontName = json.getString("font");
        }

        if (json.has("textstyle")) {
          fontStyle = json.getString("textstyle");
        }
      } catch (JSONException | IllegalArgumentException e) {
        e.printStackTrace();
      }
    }

    // Applied outside the try, so the defaults "default"/"regular" are used when no data or a
    // parse error left the values unset.
    customTextView.applyFont(fontName, fontStyle);
    customTextView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
          if (listener != null) {
            listener.onTimelineClick(block.getTimelines().get(timelineIndex));
          }
        }

        return true;
      }
    });

    // The view is added to the container before its text is set and its animation started.
    container.addView(customTextView);

    try {
      // The text is URL-decoded here, not during parsing, so it is decoded exactly once.
      customTextView.setText(URLDecoder.decode(content, "UTF-8"));

      // Names other than "blink" and "slidein" start nothing.
      if (animation.equals("blink")) {
        customTextView.startBlink();
      } else if (animation.equals("slidein")) {
        customTextView.slideIn();
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
  }

  /**
   * Plays one local video file. A looping view handles portrait or cropped playback, and a
   * full-size player handles stretched landscape playback.
   */
  private void addVideo(Timeline timeline) {
    File file = null;
    String filePath = null;
    String crop = "stretch";
    boolean muted = false;
    int bgColor = 0;

    if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
      try {
        JSONObject json = new JSONObject(timeline.getJsondata());

        if (json.has("src")) {
          if (localMode) {
            file = new File(MyApplication.getInstance().getStoragePath() + File.separator + json.optString("src"));
          } else {
            file = new File(MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(getActivity(), json.optString("src")));
          }

          // filePath is set only when the file exists, while file is kept even when it is missing.
          // The two branches below test different ones of these.
          if (file.exists()) {
            filePath = file.getAbsolutePath();
          }
        }

        if (json.has("transparent") && json.optString("transparent").equals("transparent")) {
          bgColor = 0;
        } else if (json.has("bgcolor")) {
          bgColor = Color.parseColor("#" + json.optString("bgcolor", "000000"));
        }

        if (json.has("is_mute")) {
          muted = json.getBoolean("is_mute");
        }

        // Without a "crop" key the mode stays "stretch", which in landscape selects the full-size
        // player.
        if (json.has("crop")) {
          crop = json.optString("crop", "center");
        }
      } catch (JSONException | IllegalArgumentException e) {
        e.printStackTrace();
      }
    }

    // Portrait orientation or any crop other than "stretch" uses the looping view, which needs an
    // existing file. If the file is missing nothing is added, but rotation still continues.
    if (MyApplication.getInstance().getCurrentCampaign().getOrientation() == Campaign.ORIENTATION_PORTRAIT || !crop.equals("stretch")) {
      if (filePath == null) return;

      // Looping view sized to the area, with the crop mode applied through applyScaling after
      // construction.
      LoopVideoView videoView = new LoopVideoView(getActivity(), (int) width, (int) height, filePath, muted);
      videoView.setBackgroundColor(bgColor);
      videoView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
          if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (listener != null) {
              listener.onTimelineClick(block.getTimelines().get(timelineIndex));
            }
          }

          return true;
        }
      });
      videoView.applyScaling(width, height, crop);
      container.addView(videoView);
    } else {
      // This branch returns only when no "src" was given, and then adds no view.
      if (file == null) return;

      VideoPlayerView videoView = new VideoPlayerView(getActivity(), WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, "fit");
      videoView.playUri(Uri.fromFile(file), muted);
      videoView.setBackgroundColor(bgColor);
      videoView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
          if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (listener != null) {
              listener.onTimelineClick(block.getTimelines().get(timelineIndex));
            }
          }

          return true;
        }
      });

      container.addView(videoView);
    }
  }

  /**
   * Plays a list of local video files in sequence in a VideoPlaylistView2, muted or not, with the
   * chosen crop mode.
   */
  private void addVideoPlaylist(Timeline timeline) {
    int bgColor = 0;
    boolean muted = false;
    List<String> videoList = new ArrayList<>();
    String crop = "stretch";

    if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
      try {
        Log.i("TAG_DEBUG_VIDEO", timeline.getJsondata());
        JSONObject json = new JSONObject(timeline.getJsondata());
        JSONArray array = json.optJSONArray("videoprogram");

        // The null check in the loop condition makes a missing "videoprogram" array give an empty
        // list. Entries whose file does not exist are skipped in order, so 3 entries with the
        // second one missing give a 2-path list.
        for (int i = 0; array != null && i < array.length(); i++) {
          String path = array.optString(i);

          Log.i("TAG_DEBUG_VIDEO", "VIDEO URL: " + path);

          File file;

          if (localMode) {
            file = new File(MyApplication.getInstance().getStoragePath() + File.separator + path);
          } else {
            file = new File(MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(getActivity(), path));
          }

          Log.i("TAG_DEBUG_VIDEO", "VIDEO SOURCE: " + file.getAbsolutePath());

          if (file.exists()) {
            videoList.add(file.getAbsolutePath());
          }
        }

        if (json.has("transparent") && json.optString("transparent").equals("transparent")) {
          bgColor = 0;
        } else if (json.has("bgcolor") && !json.getString("bgcolor").equals("")) {
          bgColor = Color.parseColor("#" + json.optString("bgcolor", "000000"));
        }

        if (json.has("is_mute")) {
          muted = json.getBoolean("is_mute");
        }

        if (json.has("crop")) {
          crop = json.optString("crop", "stretch");
        }
      } catch (JSONException | IllegalArgumentException e) {
        e.printStackTrace();
      }
    }

    // Always built, even with an empty list or after a parse error.
    VideoPlaylistView2 playlistView = new VideoPlaylistView2(getActivity(), (int) width, (int) height, videoList, muted, crop);
    playlistView.setBackgroundColor(bgColor);
    playlistView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
          if (listener != null) {
            listener.onTimelineClick(block.getTimelines().get(timelineIndex));
          }
        }

        return true;
      }
    });

    container.addView(playlistView);
  }

  /**
   * Shows HTML markup from the data in a WebPageView. The markup is stored URL-encoded and decoded
   * here.
   */
  private void addHtmlContent(Timeline timeline) {
    String content = "";
    // bgColor stays an empty string when the key is missing, and is passed to WebPageView without
    // a '#', as given in the data.
    String bgColor = "";

    if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
      try {
        JSONObject json = new JSONObject(timeline.getJsondata());

        if (json.has("content")) {
          content = json.getString("content");
          content = URLDecoder.decode(content, "UTF-8");
        }

        if (json.has("bgcolor")) {
          bgColor = json.optString("bgcolor", "000000");
        }
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }

    // The last argument is false for inline markup, where addWebPage passes true with a URL.
    WebPageView webPageView = new WebPageView(getActivity(), bgColor, (int) width, (int) height, content, false);
    container.addView(webPageView);
  }

  /**
   * Shows the page at "url" in a WebPageView, with the same background handling as addHtmlContent.
   */
  private void addWebPage(Timeline timeline) {
    String content = "";
    String bgColor = "";

    if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
      try {
        JSONObject json = new JSONObject(timeline.getJsondata());

        if (json.has("url")) {
          content = json.getString("url");
        }

        if (json.has("bgcolor")) {
          bgColor = json.optString("bgcolor", "000000");
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    WebPageView webPageView = new WebPageView(getActivity(), bgColor, (int) width, (int) height, content, true);
    container.addView(webPageView);
  }

  /**
   * Plays one YouTube video in a YouTubePlayerView, chromeless, repeating at the end and retrying
   * after errors.
   */
  private void addYoutubeVideo(Timeline timeline) {
    String videoId = "";
    String bgColor = "";

    if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
      try {
        JSONObject json = new JSONObject(timeline.getJsondata());

        if (json.has("videoid")) {
          videoId = json.getString("videoid");
        }

        String htmlContent = "<body style=\"padding: 0px; margin: 0px;\"><iframe width=\"100%\" height=\"100%\" src=\"https://www.youtube.com/embed/" + videoId + "?autoplay=1&controls=0&showinfo=0&rel=0&loop=1&enablejsapi=1\" frameborder=\"0\" allowfullscreen></iframe></body>";

        if (json.has("bgcolor")) {
          bgColor = json.optString("bgcolor", "000000");
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    youtubePlayerView = new YouTubePlayerView(getActivity());

    // Only exactly six hex digits are applied, so parseColor cannot throw. For example, "ff8800"
    // is applied, but "#ff8800" or "fff" is ignored.
    if (bgColor != null && bgColor.matches("[0-9a-fA-F]{6}")) {
      youtubePlayerView.setBackgroundColor(Color.parseColor("#" + bgColor));
    }

    youtubePlayerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // A final copy, so the anonymous callbacks can capture the id.
    final String finalVideoId = videoId;

    // Initialisation is asynchronous. The player arrives later in onInitializationSuccess, which
    // is why the field is set there and not here.
    youtubePlayerView.initialize(MyApplication.getInstance().getYoutubeApiKey(), new YouTubePlayer.OnInitializedListener() {
      @Override
      public void onInitializationSuccess(YouTubePlayer.Provider youTubePlayerProvider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        if (youTubePlayer == null) return;

        TimelineFragment.this.youtubePlayer = youTubePlayer;
        // CHROMELESS hides all player controls.
        TimelineFragment.this.youtubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
        TimelineFragment.this.youtubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
          @Override
          public void onVideoEnded() {
            // Seeking back to the start repeats the video.
            if (TimelineFragment.this.youtubePlayer != null) {
              TimelineFragment.this.youtubePlayer.seekToMillis(0);
            }
          }

          @Override
          public void onAdStarted() {

          }

          @Override
          public void onLoading() {

          }

          @Override
          public void onVideoStarted() {

          }

          @Override
          public void onError(YouTubePlayer.ErrorReason playerErrorReason) {
            Log.d("TAG_DEBUG", playerErrorReason.toString());
            // Retries loading the same video after 10000 ms. The null check skips the retry if
            // releaseViews or onDestroyView released the player in the meantime.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (TimelineFragment.this.youtubePlayer != null) {
                  TimelineFragment.this.youtubePlayer.loadVideo(finalVideoId);
                }
              }
            }, 10000);
          }

          @Override
          public void onLoaded(String s) {
            // Starts playback as soon as the video has loaded.
            if (TimelineFragment.this.youtubePlayer != null) {
              TimelineFragment.this.youtubePlayer.play();
            }
          }
        });


        // A restored player keeps its previous state, so the video is loaded only on a fresh
        // initialisation.
        if (!wasRestored) {
          if (TimelineFragment.this.youtubePlayer != null) {
            TimelineFragment.this.youtubePlayer.loadVideo(finalVideoId);
          }
        }
      }

      @Override
      public void onInitializationFailure(YouTubePlayer.Provider youTubePlayerProvider, YouTubeInitializationResult error) {
        // Shown when the player cannot be set up. No view content appears, but the rotation
        // carries on.
        Toast.makeText(getActivity(), "Failed to initialize.", Toast.LENGTH_LONG).show();
      }
    });

    container.addView(youtubePlayerView);
  }

  /**
   * Plays a YouTube playlist by id in a chromeless player, retrying the playlist after errors.
   */
  private void addYoutubePlaylist(Timeline timeline) {
    String playlistId = "";
    String bgColor = "";

    if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
      try {
        JSONObject json = new JSONObject(timeline.getJsondata());

        if (json.has("playlistid")) {
          playlistId = json.getString("playlistid");
        }

        if (json.has("bgcolor")) {
          bgColor = json.optString("bgcolor", "000000");
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    youtubePlayerView = new YouTubePlayerView(getActivity());

    if (bgColor != null) {
      bgColor.length();
    }

    youtubePlayerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    final String finalPlaylistId = playlistId;

    youtubePlayerView.initialize(MyApplication.getInstance().getYoutubeApiKey(), new YouTubePlayer.OnInitializedListener() {
      @Override
      public void onInitializationSuccess(YouTubePlayer.Provider youTubePlayerProvider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        if (youTubePlayer == null) {
          return;
        }

        TimelineFragment.this.youtubePlayer = youTubePlayer;
        TimelineFragment.this.youtubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
        // Only logs playback events.
        TimelineFragment.this.youtubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
          @Override
          public void onPlaying() {
            Log.i("TAG_DEBUG_PLAYLIST", "ON PLAYING");
          }

          @Override
          public void onBuffering(boolean buffering) {
            Log.i("TAG_DEBUG_PLAYLIST", "ON BUFFERING");
          }

          @Override
          public void onPaused() {
            Log.i("TAG_DEBUG_PLAYLIST", "ON PAUSE");
          }

          @Override
          public void onStopped() {
            Log.i("TAG_DEBUG_PLAYLIST", "ON STOPPED");
          }

          @Override
          public void onSeekTo(int i) {

          }


        });
        TimelineFragment.this.youtubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
          @Override
          public void onAdStarted() {

          }

          @Override
          public void onLoaded(String s) {
            Log.i("TAG_DEBUG_PLAYLIST", "ON LOADED: " + s);
            // Starts playback once the playlist has loaded.
            TimelineFragment.this.youtubePlayer.play();
          }

          @Override
          public void onLoading() {
            Log.i("TAG_DEBUG_PLAYLIST", "ON LOADING");
          }

          @Override
          public void onVideoStarted() {
            Log.i("TAG_DEBUG_PLAYLIST", "ON VIDEO START");
          }

          @Override
          public void onVideoEnded() {
            Log.i("TAG_DEBUG_PLAYLIST", "ON VIDEO ENDED");
          }

          @Override
          public void onError(YouTubePlayer.ErrorReason playerErrorReason) {
            Log.d("TAG_DEBUG_PLAYLIST", playerErrorReason.toString());
            // Reloads the whole playlist 10000 ms after an error, unless the player was released
            // first.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (TimelineFragment.this.youtubePlayer != null) {
                  TimelineFragment.this.youtubePlayer.loadPlaylist(finalPlaylistId);
                }
              }
            }, 10000);
          }
        });


        // Loads the playlist only on a fresh initialisation, as in addYoutubeVideo.
        if (!wasRestored) {
          Log.i("TAG_DEBUG_PLAYLIST", "WAS RESTORED");
          TimelineFragment.this.youtubePlayer.loadPlaylist(finalPlaylistId);
        }
      }

      @Override
      public void onInitializationFailure(YouTubePlayer.Provider youTubePlayerProvider, YouTubeInitializationResult error) {
        Toast.makeText(getActivity(), "Failed to initialize.", Toast.LENGTH_LONG).show();
      }
    });

    container.addView(youtubePlayerView);
  }

  /**
   * Shows an animated GIF from a local file in a GifImageView, with the same path, background and
   * scale rules as addImage.
   */
  private void addGifImage(Timeline timeline) {
    GifImageView gifImageView = new GifImageView(getActivity());
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    gifImageView.setLayoutParams(params);

    if (timeline.getJsondata() != null && !timeline.getJsondata().isEmpty()) {
      try {
        JSONObject json = new JSONObject(timeline.getJsondata());

        if (json.has("src")) {
          File file;

          if (localMode) {
            file = new File(MyApplication.getInstance().getStoragePath() + File.separator + json.optString("src"));
          } else {
            file = new File(MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(getActivity(), json.optString("src")));
          }

          if (file.exists()) {
            String filePath = file.getAbsolutePath();

            try {
              // A file that cannot be read as a GIF throws IOException, which leaves the view
              // empty but still adds it.
              gifImageView.setImageDrawable(new GifDrawable(filePath));
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }

        if (json.has("transparent") && json.optString("transparent").equals("transparent")) {
          gifImageView.setBackgroundColor(0);
        } else if (json.has("bgcolor")) {
          gifImageView.setBackgroundColor(Color.parseColor("#" + json.optString("bgcolor", "000000")));
        }

        // The default is FIT_CENTER, as for still images.
        if (json.has("scaletype") && json.optString("scaletype").equals("centercrop")) {
          gifImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
          gifImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
      } catch (JSONException | IllegalArgumentException e) {
        e.printStackTrace();
      }
    }

    gifImageView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
          if (listener != null) {
            listener.onTimelineClick(block.getTimelines().get(timelineIndex));
          }
        }

        return true;
      }
    });
    container.addView(gifImageView);
  }

  /**
   * Frees each child according to its exact class, then removes all children. With an empty
   * container it only calls removeAllViews, so repeated calls from onPause, onStop and
   * onDestroyView are harmless.
   */
  public void releaseViews() {
    for (int i = 0; i < container.getChildCount(); i++) {
      // getClass() == matches exact classes only. A subclass of any of these types falls through
      // and is only removed.
      if (container.getChildAt(i).getClass() == AnimatedOverlayView.class) {
        AnimatedOverlayView animatedOverlayView = (AnimatedOverlayView) container.getChildAt(i);
        Bitmap bitmap;

        // The bitmap decoded in addImage belongs to this view and is recycled here. After
        // recycling it must not be drawn again, so the view is switched to a transparent resource
        // straight after.
        // An image whose file was missing or failed to decode has no bitmap to recycle.
        bitmap = animatedOverlayView.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) animatedOverlayView.getDrawable()).getBitmap() : null;
        if (bitmap != null) {
          bitmap.recycle();
        }
        animatedOverlayView.setImageResource(android.R.color.transparent);
      } else if (container.getChildAt(i).getClass() == DirectionSliderLayout.class) {
        // Stops automatic cycling and drops the slides, so no further page changes are scheduled.
        SliderLayout slideView = (SliderLayout) container.getChildAt(i);

        slideView.removeAllViews();
        slideView.stopAutoCycle();
        slideView.removeAllSliders();
      } else if (container.getChildAt(i).getClass() == LoopVideoView.class) {
        LoopVideoView videoView = (LoopVideoView) container.getChildAt(i);
        // The player is released before its child views are removed.
        videoView.release();
        videoView.removeAllViews();
      } else if (container.getChildAt(i).getClass() == VideoPlaylistView2.class) {
        VideoPlaylistView2 playlistView = (VideoPlaylistView2) container.getChildAt(i);
        playlistView.release();
        playlistView.removeAllViews();
      } else if (container.getChildAt(i).getClass() == VideoPlayerView.class) {
        VideoPlayerView videoView = (VideoPlayerView) container.getChildAt(i);
        videoView.stopPlayback();
        videoView.removeAllViews();
      } else if (container.getChildAt(i).getClass() == WebPageView.class) {
        ((WebPageView) container.getChildAt(i)).reset();
      } else if (container.getChildAt(i).getClass() == WebView.class) {

        // Applies to the plain WebViews built by addClock and addMarqueeText. onPause exists from
        // API 11. Loading about:blank replaces the page, which stops its scripts and the marquee.
        WebView webView = (WebView) container.getChildAt(i);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          webView.onPause();
        }

        webView.clearHistory();
        // true also deletes the WebView's disk cache files.
        webView.clearCache(true);
        webView.loadUrl("about:blank");

      } else if (container.getChildAt(i).getClass() == YouTubePlayerView.class) {
        // The player obtained on initialisation is released with its view, so the next YouTube
        // timeline does not overwrite a player still holding its resources.
        if (youtubePlayer != null) {
          youtubePlayer.release();
          youtubePlayer = null;
        }

        // The field is cleared so it holds no removed view.
        if (youtubePlayerView != null) {
          youtubePlayerView = null;
        }

      } else if (container.getChildAt(i).getClass() == FormSurveyView.class) {
        FormSurveyView formSurveyView = (FormSurveyView) container.getChildAt(i);

        if (formSurveyView != null) {
          // Clears the form state before the view is removed.
          formSurveyView.resetForm();
        }
      }
    }

    // Children are removed after the loop, because removing them inside it would shift the indices
    // being walked.
    container.removeAllViews();
  }

  /**
   * Callbacks to the host for taps on timeline content and for a form reaching its end.
   */
  public interface TimelineListener {
    void onTimelineClick(Timeline timeline);

    /**
     * resetBlock is true when the form timeline finishes.
     */
    void onTimelineFinished(Timeline timeline, boolean resetBlock);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The field container is hidden here by the parameter of the same name, hence this.container
    // below.
    View view = inflater.inflate(R.layout.fragment_my, container, false);

    this.container = view.findViewById(R.id.rootView);

    // Logged before the arguments are read, so these lines print the initial zeros.
    Log.i("TAG_DEBUG_BLACK_SCREEN", "WIDTH: " + width);
    Log.i("TAG_DEBUG_BLACK_SCREEN", "HEIGHT: " + height);
    Log.i("TAG_DEBUG_BLACK_SCREEN", "Left: " + left);
    Log.i("TAG_DEBUG_BLACK_SCREEN", "Top: " + top);

    if (getArguments() != null) {
      // Keys: "block" (Parcelable), "width", "height", "x" and "y" (floats). Without arguments
      // block stays null.
      block = getArguments().getParcelable("block");
      width = getArguments().getFloat("width");
      height = getArguments().getFloat("height");
      left = getArguments().getFloat("x");
      top = getArguments().getFloat("y");

      Log.i("TAG_DEBUG_BLACK_SCREEN", "AFTER WIDTH: " + width);
      Log.i("TAG_DEBUG_BLACK_SCREEN", "AFTER HEIGHT: " + height);
      Log.i("TAG_DEBUG_BLACK_SCREEN", "AFTER Left: " + left);
      Log.i("TAG_DEBUG_BLACK_SCREEN", "AFTER Top: " + top);
    }

    // Must exist before showTimeline, because scheduleNext posts to it.
    handler = new Handler();

    showTimeline();

    return this.container;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Released here first, so the YouTube branch of releaseViews finds it already null.
    if (youtubePlayer != null) {
      youtubePlayer.release();
      youtubePlayer = null;
    }

    releaseViews();
  }

  @Override
  public void onResume() {
    super.onResume();

    // What onPause released is built again. A switch still pending is dropped first, because
    // showTimeline posts its own.
    if (viewsReleased) {
      viewsReleased = false;
      // Rebuilding calls scheduleNext, so without this line two switches would be pending and the
      // rotation would advance twice as often.
      handler.removeCallbacks(advanceRunnable);
      showTimeline();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Views are released on pause and built again in onResume, but the rotation timer is only
    // cancelled in onStop. A switch that fires in between rebuilds the content.
    releaseViews();
    // Tells onResume to rebuild the current timeline.
    viewsReleased = true;
  }

  @Override
  public void onStop() {
    super.onStop();

    // handler is created in onCreateView, so it can be null if the view was never created.
    if (handler != null) {
      handler.removeCallbacks(advanceRunnable);
    }

    // Releases again in case a switch rebuilt the content after onPause.
    releaseViews();
  }

}
