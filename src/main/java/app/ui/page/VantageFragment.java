/*
 * Shows one page of a panel for a stored system. onStart sizes the display area from the page's
 * design size to the visible window, adds every widget view from pageViews scaled to fit, and asks
 * InfusionController for their current values. handleDeviceMessage then pushes status and reply
 * lines onto the widgets whose VID matches. Button release listeners call gotoPage, which resolves
 * the negative special ids and hands a real page id to showPage; showPage reveals a fragment
 * already tagged with that id or builds one through PageLoader.readPage. pageViews must be set
 * before the fragment starts, because several methods iterate it without a null check.
 */
package app.ui.page;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.fragment.app.Fragment;

import app.data.AppSettings;
import app.data.SystemsDatabase;
import app.vantage.model.VantageSystem;
import app.media.xml.PageLoader;
import app.overlay.widgets.BitmapView;
import app.overlay.widgets.CameraView;
import app.overlay.widgets.DateTimeView;
import app.overlay.widgets.SliderTrack;
import app.overlay.widgets.StyledTextView;
import app.overlay.widgets.ThemeBackgroundView;
import app.overlay.widgets.VantageButton;
import app.overlay.widgets.VantageSlider;
import app.overlay.widgets.WeatherWidget;
import app.webview.WebObjectView;
import app.services.InfusionController;
import app.services.LicenceManager;

import java.io.File;
import java.util.List;

import www.lifetronic.it.sweethome.R;
import www.lifetronic.it.sweethome.activities.OPModeActivity;
import www.lifetronic.it.sweethome.activities.VantageActivity;

public class VantageFragment extends Fragment {
    private VantageSystem system;
    private int systemId;
    /**
     * Written by each computeScale call: scaleY is visible window height over page design height,
     * scaleX the same for width.
     */
    public static float scaleX, scaleY;
    /**
     * Kept as given by setPageViews; onStart adds its views to displayLayout and onStop and
     * onDestroyView take them off again, so one list serves every start.
     */
    private List<View> pageViews;
    /**
     * Set from outside; gotoPage resolves the special ids -1, -2, -3 and -4 to prevPageId,
     * backPageId, firstPageId and lastPageId, and does nothing when the matching field is null.
     */
    private Integer currentPageId, prevPageId, lastPageId, firstPageId, backPageId;
    private String pendingUrl;
    private RelativeLayout displayLayout;
    private ImageView backgroundImage;
    private ConstraintLayout rootLayout;
    private SwipeListener swipeListener;




    /**
     * Runs when the page leaves the screen or before navigating.
     */
    private void hideCameras() {
        // Calls hide on each CameraView in the page; other widget types are left alone.
        for(int i = 0; i < pageViews.size(); i++){
            View view = pageViews.get(i);
            if(view instanceof CameraView) ((CameraView) view).hide();
        }
    }

    /**
     * Messages look like "TOKEN VID VALUE" and are split into at most three parts, so the value
     * keeps its inner spaces; for example "S:LED 12 1 0" gives token S:LED, VID 12 and value "1
     * 0". Widget updates go through runOnUiThread, so this can be called off the UI thread.
     */
    private void handleDeviceMessage(String message) {
        String [] messageParts = message.split(" ", 3);
        String messageToken = messageParts[0];
        // Error replies are dropped before the VID or value is parsed.
        if(messageParts[0].contains("R:ERROR")) return;
        // only status messages of known fields are handled
        boolean known = false;
        // A token is known when it is "S:" or "R:GET" followed by one of the controller's status
        // fields; the loop stops at the first match.
        for(String field : InfusionController.statusFields) {
            known |= messageToken.equals("S:" + field);
            known |= messageToken.equals("R:GET" + field);
            if(known) break;
        }
        if(!known) return;
        int vid = Integer.parseInt(messageParts[1]);
        String value = messageParts[2];
        // Page numbers in the message start at 1 while fragment tags start at 0, so "S:PAGE 0 3"
        // shows the fragment tagged "2".
        if(messageToken.equals("S:PAGE")) {
            showPage(Integer.parseInt(value) - 1);
            return;
        }

        if(messageToken.equals("S:TEXT")) {
            value.startsWith("\"*SH5*");
        }
        // An LED value keeps only its first word, so "1 0" becomes "1".
        if(messageToken.equals("R:GETLED") || messageToken.equals("S:LED")) {
            value = messageParts[2].split(" ")[0];
        }
        // FIELD messages have four parts: the third is the quoted field name and the fourth is the
        // VID. For example, "S:FIELD 5 \"Temperature\" 17" sends "GETTEMP 17" and stops here; the
        // reading comes back later as its own message. Other field names fall through with the new
        // VID, while value still holds the rest of the three-way split.
        if(messageToken.equals("R:GETFIELD") || messageToken.equals("S:FIELD")) {
            Log.d("FIELDTEST", message);
            messageParts = message.split(" ", 4);
            vid = Integer.parseInt(messageParts[3]);
            if(messageParts[2].equals("\"Temperature\"")) {
                InfusionController.sendCommand("GETTEMP " + vid);
                return;
            }
            if(messageParts[2].equals("\"Load\"")) {
                InfusionController.sendCommand("GETLOAD " + vid);
                return;
            }
        }
        // Every widget is checked, so one message updates all widgets that share the VID, not just
        // the first.
        for (int i = 0; i < pageViews.size(); i++) {
            try{
                final Object object = pageViews.get(i);

                // A button shows as pressed only when the value is exactly "1".
                if(object instanceof VantageButton) {
                    // A null VID skips the rest of this widget's type checks through continue.
                    if(((VantageButton) object).getVID() == null) continue;
                    if(((VantageButton) object).getVID().equals(vid)) {
                        final String finalValue = value;
                        getActivity().runOnUiThread(() -> ((VantageButton) object).setPressedState("1".equals(finalValue)));
                    }
                }
                if(object instanceof DateTimeView) {
                    if(((DateTimeView) object).getVID() == null) continue;
                    if(((DateTimeView) object).getVID().equals(vid)) {
                        // Style 3 is the text style that requestAllValues queries with GETTEXT;
                        // its value arrives wrapped in one character on each side.
                        if(((DateTimeView) object).getStyle() == 3) {
                            // drop the first and the last character
                            StringBuilder builder = new StringBuilder(value);
                            builder.deleteCharAt(0);
                            // After the first delete, the builder is one character shorter, so
                            // index length-2 is its last character. For example, value "\"abc\""
                            // of length 5 becomes "abc\"" and then "abc".
                            builder.deleteCharAt(value.length() == 0 ? 0 : value.length() - 2);
                            if(getActivity() != null) getActivity().runOnUiThread(() -> {
                                ((TextView) object).setText(builder);
                            });
                            // Later views with the same id are updated for this message too.
                            continue;
                        } else {
                            final String finalValue = value;
                            getActivity().runOnUiThread(() -> ((TextView) object).setText(finalValue));
                        }
                    }
                }
                // The value is read as a float and becomes the slider's progress.
                if(object instanceof VantageSlider) {
                    if(((VantageSlider) object).getVID() == null) continue;
                    if(((VantageSlider) object).getVID().equals(vid)) {
                        final String finalValue = value;
                        getActivity().runOnUiThread(() -> ((VantageSlider) object).setProgress(Float.valueOf(finalValue)));
                    }
                }
            }catch (NullPointerException ignore) {}
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is the ConstraintLayout, and the widgets are placed inside the child
        // layout whose id is display.
        View view = inflater.inflate(R.layout.fragment_vantage_page, container, false);
        rootLayout = (ConstraintLayout) view;
        displayLayout = rootLayout.findViewById(R.id.display);

        // Without arguments the host activity is finished; systemId then stays at its default.
        if(getArguments() != null) systemId = getArguments().getInt("systemId");
        else getActivity().finish();


        SystemsDatabase db = SystemsDatabase.getInstance();
        // The system record is read once here; gotoPage later writes the last visited page back to
        // it.
        system = db.getSystem(systemId);
        // 6000 ms is how long a press on the display must last before the hold action runs.
        attachTouchHandler(displayLayout, 6000);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the widgets frees them from this parent; a view can have only one parent, so
        // the next onStart could not add them to a new layout otherwise.
        if(displayLayout != null) displayLayout.removeAllViews();
    }

    private void finishActivity() {
        // The fragment may already be detached when a gesture callback fires, and then there is no
        // activity to finish.
        if(getActivity() != null)getActivity().finish();
    }

    /**
     * Detects flings; a downward one closes the activity only when more than one system exists.
     * In pinch-to-zoom mode two fingers also zoom the page in and out about the pinch.
     */
    public class SwipeListener implements View.OnTouchListener {
        private final GestureDetector detector;
        private final ScaleGestureDetector pinchDetector;
        private SwipeListener(Context context) {
            // Both detectors are fed from the single onTouch below; the fling detector gets every
            // event, the pinch detector only while pinch-to-zoom is on.
            detector = new GestureDetector(context, new FlingDetector());
            pinchDetector = new ScaleGestureDetector(context, new PinchDetector());
        }

        private void closeIfMultipleSystems() {
                // With zero systems or one system, a downward fling does nothing.
                if(SystemsDatabase.getInstance().getSystems(false).size() > 1) {
                    finishActivity();
                }
        }
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (AppSettings.getInstance().isPinchToZoom()) {
                // The pinch is measured as drawn, so the zoom already applied does not change it.
                MotionEvent drawn = MotionEvent.obtain(motionEvent);
                // The copy is moved into the parent's coordinates by the view's own matrix, while
                // the original event goes to the fling detector unchanged.
                drawn.transform(view.getMatrix());
                pinchDetector.onTouchEvent(drawn);
                // The copy came from the MotionEvent pool through obtain, so it is returned to the
                // pool once used.
                drawn.recycle();
            }
            return detector.onTouchEvent(motionEvent);
        }

        private final class PinchDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {

            @Override
            public boolean onScale(ScaleGestureDetector pinch) {
                // Zooms about the pinch's focus: the point under the fingers stays where it is.
                float factor = pinch.getScaleFactor();
                // With the pivot at the top-left corner, translation and scale combine simply. For
                // focus x 100, translation 0 and factor 2, the new translation is 100 + 2 * (0 -
                // 100) = -100, and layout x 100 is drawn at 100 * 2 - 100 = 100, still under the
                // fingers.
                displayLayout.setPivotX(0);
                displayLayout.setPivotY(0);
                displayLayout.setTranslationX(pinch.getFocusX() + factor * (displayLayout.getTranslationX() - pinch.getFocusX()));
                displayLayout.setTranslationY(pinch.getFocusY() + factor * (displayLayout.getTranslationY() - pinch.getFocusY()));
                // Scale builds up with each pinch step and has no lower or upper bound here.
                displayLayout.setScaleX(displayLayout.getScaleX() * factor);
                displayLayout.setScaleY(displayLayout.getScaleY() * factor);
                return true;
            }
        }

        private final  class FlingDetector extends GestureDetector.SimpleOnGestureListener {

            @Override
            public boolean onDown(MotionEvent e) {
                // GestureDetector only reports a fling when the down event of the gesture was
                // accepted.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The larger of the two movements picks the axis. A fling counts when it covers
                // more than 300 px and moves faster than 200 px per second along that axis. For
                // example, diffY 400, diffX 50 and velocityY 500 is a downward fling that may
                // close the activity. A horizontal fling returns true but has no action.
                boolean result = false;
                try {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > 300 && Math.abs(velocityX) > 200) {
                            result = true;
                        }
                    }
                    else if (Math.abs(diffY) > 300 && Math.abs(velocityY) > 200) {
                        // downward swipe
                        if (diffY > 0) {
                            closeIfMultipleSystems();
                        }
                        result = true;
                    }
                } catch (Exception exception) {
                    // Any exception is printed, and the fling is reported as not handled.
                    exception.printStackTrace();
                }
                return result;
            }
        }

    }

    /**
     * Runs when the page becomes visible.
     */
    private void showCameras() {
        for(int i = 0; i < pageViews.size(); i++){
            View view = pageViews.get(i);
            // Calls show on each CameraView; it runs each time the page becomes visible.
            if(view instanceof CameraView) ((CameraView) view).show();
        }
    }

    public void setPrevPageId(Integer prevPageId) {
        this.prevPageId = prevPageId;
    }
    public void setLastPageId(Integer lastPageId) {
        this.lastPageId = lastPageId;
    }

    public void setPageViews(List<View> pageViews) {
        // The list is stored by reference, so later changes by the caller are seen by every loop
        // here.
        this.pageViews = pageViews;
    }

    public void setCurrentPageId(Integer currentPageId) {
        // gotoPage compares this id with the target to skip moves to the current page, and
        // showPage hands it to the next page as that page's previous page.
        this.currentPageId = currentPageId;
    }

    private void  subscribeDeviceMessages() {
        // Runs at start and each time the page becomes visible again, so the page on screen
        // re-registers its handleDeviceMessage with the controller.
        InfusionController.setListener(this::handleDeviceMessage);
    }

    private void addBackgroundImage(RelativeLayout displayLayout){

        backgroundImage = new ImageView(getContext());
        // The image file is the page's background bitmap name inside the activity's images
        // directory.
        backgroundImage.setImageDrawable(Drawable.createFromPath(VantageActivity.imagesDir + File.separator + PageLoader.getBackgroundBitmap()));
        // The activity frame behind the page is filled with the page's background color when
        // prefill is set, and with black otherwise.
        getActivity().findViewById(R.id.frame_layout_vantage_activity).setBackgroundColor(PageLoader.isBackgroundPrefill() ? PageLoader.getBackgroundColor().intValue() : Color.BLACK);
        // Both sides are the design width times the scale, and adjustViewBounds lets the view
        // shrink to the image's aspect. Each computeScale call here also resets the display
        // layout's size.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(PageLoader.getScreenSize().getWidth() * computeScale()), (int)(PageLoader.getScreenSize().getWidth() * computeScale()));
        backgroundImage.setAdjustViewBounds(true);
        backgroundImage.setLayoutParams(lp);
        displayLayout.addView(backgroundImage);
    }



    public void setPendingUrl(String pendingUrl) {
        this.pendingUrl = pendingUrl;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachTouchHandler(View v, int holdTime) {
        // Every touch event goes first to the swipe listener, so flings and pinches keep working
        // next to the hold timer.
        swipeListener = new SwipeListener(getContext());
        v.setOnTouchListener(new View.OnTouchListener() {
            boolean holdReady = false;
            Handler holdCheckerHandler = new Handler();
            // When the hold timer fires with the finger still down, one system opens the
            // operating-mode screen and any other count finishes the activity.
            Runnable holdTimeCheckRunnable = () -> {
                if(holdReady) {
                    if(SystemsDatabase.getInstance().getSystems(false).size() == 1) openOpModeActivity();
                    else finishActivity();
                }
            };
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                swipeListener.onTouch(view, motionEvent);
                switch(motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        holdReady = true;
                        holdCheckerHandler.postDelayed(holdTimeCheckRunnable, holdTime);
                        // Returning true on down keeps the later events of the gesture coming to
                        // this listener.
                        return true;
                    case MotionEvent.ACTION_UP:
                        holdReady = false;
                        // Lifting the finger before holdTime clears the flag and drops the pending
                        // check, so a short tap does nothing.
                        holdCheckerHandler.removeCallbacks(holdTimeCheckRunnable);
                        break;
                }
                return v.onTouchEvent(motionEvent);
            }
        });
    }

    public Integer getCurrentPageId() {
        return currentPageId;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The visibility work is posted to the Handler of the calling thread, so it runs after
        // this callback returns rather than inside it.
        new Handler().post(() -> {
            onVisibilityChanged(hidden);
        });
    }

    private void onVisibilityChanged(boolean isHidden) {
        // Becoming visible registers for messages, asks for fresh values and starts the cameras;
        // being hidden only stops the cameras.
        if(!isHidden) {
            Log.d("VISIBLE", "Is visible " + currentPageId);
            subscribeDeviceMessages();
            requestAllValues();
            showCameras();
        }else {
            Log.d("VISIBLE", "Is not visible " + currentPageId);
            hideCameras();
        }
    }

    public float computeScale() {
        View decorView = getActivity().getWindow().getDecorView();
        Rect rect = new Rect();
        // The visible frame leaves out system bars, so its right and bottom edges are used as the
        // usable width and height.
        decorView.getWindowVisibleDisplayFrame(rect);
        int height = rect.bottom;
        int width = rect.right;
        scaleY = (float) height / PageLoader.getScreenSize().getHeight();
        scaleX = (float) width / PageLoader.getScreenSize().getWidth();
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) displayLayout.getLayoutParams();
        // Both sides use scaleY, so the page keeps its design aspect ratio. For a 1024x600 design
        // in a 1280x800 frame, scaleY is about 1.333, scaleX 1.25, and the layout becomes
        // 1365x800.
        layoutParams.width = (int) (PageLoader.getScreenSize().getWidth() * scaleY);
        layoutParams.height = (int) (PageLoader.getScreenSize().getHeight() * scaleY);
        displayLayout.setLayoutParams(layoutParams);
        // In landscape with stretching on, the layout is squeezed or widened on x by
        // scaleX/scaleY, which is 0.9375 in the example above, so it fills the width. The returned
        // scale is scaleY either way.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && AppSettings.getInstance().isStretched()) {
            displayLayout.setScaleX(scaleX / scaleY);
            return scaleY;
        }
        return scaleY;
    }

    /**
     * Sends the same value queries as onStart for widgets that stay in the layout; buttons and
     * clocks whose VID is null or -1 are skipped.
     */
    private void requestAllValues() {
        for (Object obj : pageViews) {
            if (obj instanceof VantageButton) {
                VantageButton btn = (VantageButton) obj;
                if (btn.getVID() == null || btn.getVID() == -1) continue;
                InfusionController.sendCommand("GETLED " + btn.getVID());
            }
            if (obj instanceof DateTimeView) {
                DateTimeView clock = (DateTimeView) obj;
                if (clock.getVID() == null || clock.getVID() == -1) continue;
                // The style picks the main query: 1 asks for temperature, 2 for load and 3 for
                // text. Other styles send only the five queries that follow, which are sent for
                // every clock with a usable VID.
                switch (clock.getStyle()) {
                    case 1:
                        InfusionController.sendCommand("GETTEMP " + clock.getVID());
                        break;
                    case 2:
                        InfusionController.sendCommand("GETLOAD " + clock.getVID());
                        break;
                    case 3:
                        InfusionController.sendCommand("GETTEXT " + clock.getVID());
                        break;
                }
                InfusionController.sendCommand("GETVARIABLE " + clock.getVID());
                InfusionController.sendCommand("GETTHERMDAY " + clock.getVID());
                InfusionController.sendCommand("GETTHERMOP " + clock.getVID());
                InfusionController.sendCommand("GETTHERMFAN " + clock.getVID());
                InfusionController.sendCommand("GETTHERMTEMP " + clock.getVID());

            }
            if (obj instanceof VantageSlider) {
                VantageSlider slider = (VantageSlider) obj;
                InfusionController.sendCommand("GETSLIDER " + slider.getVID());
            }
        }
    }

    public void setBackPageId(Integer backPageId) {
        this.backPageId = backPageId;
    }

    public void setFirstPageId(Integer firstPageId) {
        this.firstPageId = firstPageId;
    }

    @Override
    public void onStart() {
        super.onStart();
        // An unlicensed app that is not set to auto-start closes the activity before anything is
        // laid out.
        if(!LicenceManager.licenced && !AppSettings.getInstance().isAutoStart()) {
            getActivity().finish();
            return;
        }
        // The scale is worked out first, because it sizes the display layout and is passed to
        // every widget added below.
        float scale = computeScale();
        addBackgroundImage(displayLayout);

        if(pageViews == null) return;
        subscribeDeviceMessages();
        // Each widget is added to the layout before its own layout call with the scale. Objects of
        // any type not listed here are not shown, and continue keeps a widget from matching more
        // than one branch.
        for (Object obj : pageViews) {
                if(obj instanceof VantageButton) {
                    VantageButton vButton = (VantageButton) obj;
                    // A button's release listener gets the page id the button points to, and
                    // gotoPage decides what that id means.
                    vButton.setReleaseListener(pageId -> {
                        gotoPage(vButton, pageId);
                    });
                    vButton.bindLayout(scale, currentPageId);
                    displayLayout.addView(vButton);
                    // Only VIDs of 1 or more are queried at start; a null VID or one below 1 sends
                    // nothing.
                    if(vButton.getVID() != null && vButton.getVID() >= 1) InfusionController.sendCommand("GETLED " + vButton.getVID());
                    continue;
                }
                if (obj instanceof SliderTrack) {
                    SliderTrack track = (SliderTrack) obj;
                    displayLayout.addView(track);
                    track.scale(scale);
                    continue;
                }
                if(obj instanceof BitmapView) {
                    BitmapView bitmapView = (BitmapView) obj;
                    displayLayout.addView(bitmapView);
                    bitmapView.layoutForScale(scale);
                    continue;
                }
                if(obj instanceof ThemeBackgroundView) {
                    ThemeBackgroundView background = (ThemeBackgroundView) obj;
                    displayLayout.addView(background);
                    background.applyLayout(scale);
                    continue;
                }
                if(obj instanceof  StyledTextView) {
                    StyledTextView text = (StyledTextView) obj;
                    displayLayout.addView(text);
                    text.applyLayout(scale);
                    continue;
                }
                if(obj instanceof DateTimeView) {
                    DateTimeView clock = (DateTimeView) obj;
                    displayLayout.addView(clock);
                    clock.applyLayout(scale);
                    if(clock.getVID() == null || clock.getVID() < 1) continue;
                    switch (clock.getStyle()) {
                        case 1:
                            InfusionController.sendCommand("GETTEMP " + clock.getVID());
                            break;
                        case 2:
                            InfusionController.sendCommand("GETLOAD " + clock.getVID());
                            break;
                        case 3:
                            InfusionController.sendCommand("GETTEXT " + clock.getVID());
                            break;
                    }
                    InfusionController.sendCommand("GETVARIABLE " + clock.getVID());
                    InfusionController.sendCommand("GETTHERMDAY " + clock.getVID());
                    InfusionController.sendCommand("GETTHERMOP " + clock.getVID());
                    InfusionController.sendCommand("GETTHERMFAN " + clock.getVID());
                    InfusionController.sendCommand("GETTHERMTEMP " + clock.getVID());
                    continue;
                }
                if(obj instanceof VantageSlider) {
                    VantageSlider slider = (VantageSlider) obj;
                    displayLayout.addView(slider);
                    slider.start(scale);
                    if(slider.getVID() != null && slider.getVID() >= 1) InfusionController.sendCommand("GETSLIDER " + slider.getVID());
                    continue;
                }
                if(obj instanceof CameraView) {
                    CameraView cameraView = (CameraView) obj;
                    displayLayout.addView(cameraView);
                    cameraView.setScale(scale);
                    continue;
                }
                if(obj instanceof WeatherWidget) {
                    WeatherWidget weatherWidget = (WeatherWidget) obj;
                    displayLayout.addView(weatherWidget);
                    weatherWidget.updateLayout(scale);
                }
                if(obj instanceof WebObjectView) {
                    WebObjectView webObject = (WebObjectView) obj;
                    displayLayout.addView(webObject);
                    webObject.applyLayout(scale);
                }
        }


    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onStart: the views come off on each stop and are added again from pageViews
        // on the next start.
        if(displayLayout != null) displayLayout.removeAllViews();
    }

    private void openOpModeActivity() {
        // Opened by a long hold on the display when exactly one system exists.
        Intent intent = new Intent(getActivity(), OPModeActivity.class);
        startActivity(intent);
    }

    private void openUrl(String url) {
        String packageName = null;
        try {
            // The text before "://" is taken as the scheme. A URL without "://" makes indexOf
            // return -1, substring throws, and the scheme stays null.
            packageName = url.substring(0, url.indexOf("://"));
        }catch (Exception ignore) {}
        try {
            if (getContext() != null) {
                PackageManager packageManager = getContext().getPackageManager();

                List<ApplicationInfo> applications = packageManager
                        .getInstalledApplications(PackageManager.GET_META_DATA);

                // launch an installed app matching the url or its scheme
                for (ApplicationInfo info : applications) {
                    if (info.packageName.equals(url) || (packageName != null && info.packageName.contains(packageName))) {
                        startActivity(packageManager.getLaunchIntentForPackage(info.packageName));
                        return;
                    }
                }
            }
            // With no matching package, the URL is opened with a view intent.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException | NullPointerException e) {
            // If starting either way fails with ActivityNotFoundException or NullPointerException,
            // a dialog shows the URL.
            new AlertDialog.Builder(getActivity())
                    .setTitle("Can't open the app")
                    .setMessage("The app you are trying to open it seems to not being in this device.\n" + url)
                    .setNeutralButton("Ok", null)
                    .create()
                    .show();
        }
    }

    private void goHome() {
        // Starts the home screen in a new task; this activity is not finished.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void showPage(Integer pageId) {
        // Page fragments are tagged with their page id as text, so an id that has been shown
        // before finds its fragment.
        Fragment previousPage = getActivity().getSupportFragmentManager().findFragmentByTag(pageId.toString());
        if(previousPage != null) {
            // When the target is visible, only this page is hidden; otherwise every visible
            // fragment is hidden before the target is shown.
            if(!previousPage.isHidden()) {

                // The previous page is not overwritten when the target already is this page's own
                // previous page. For example, going from B back to A leaves A's link to its own
                // earlier page, so -1 on A does not lead back to B.
                if(!pageId.equals(prevPageId)) ((VantageFragment) previousPage).setPrevPageId(currentPageId);
                getActivity().getSupportFragmentManager().beginTransaction().hide(this).commit();
            } else {
                for(Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
                    if(!fragment.isHidden())getActivity().getSupportFragmentManager().beginTransaction().hide(fragment).commit();
                }
            }
            if(!pageId.equals(prevPageId)) ((VantageFragment) previousPage).setPrevPageId(currentPageId);
            getActivity().getSupportFragmentManager().beginTransaction().show(previousPage).commit();
        } else {
            Bundle args = new Bundle();
            // The new page gets the same systemId that this page was created with.
            args.putInt("systemId", systemId);
            // A page that can't be read leaves this one on screen.
            VantageFragment fragment = PageLoader.readPage(pageId);
            if(fragment != null) {
                if(!pageId.equals(prevPageId)) fragment.setPrevPageId(currentPageId);
                fragment.setArguments(args);
            } else {
                return;
            }
            // This page is hidden before the new page is handed to the activity, and each
            // transaction is committed on its own.
            getActivity().getSupportFragmentManager().beginTransaction().hide(this).commit();

            ((VantageActivity) getActivity()).showFragment(fragment, true, false);
        }
    }

    private void gotoPage(VantageButton button, Integer pageId) {
        Log.d("Page", "Go to page id " + pageId);

        // A null target, the current page, or a detached fragment ends navigation here.
        if(pageId == null || pageId.equals(getCurrentPageId())) return;
        if(getActivity() == null) return;
        // negative ids are special navigation targets
        if(pageId == -5) {
            getActivity().finishAndRemoveTask();
            return;
        }
        if(pageId == -6) {
            goHome();
            return;
        }
        if(pageId == -7) {
            openUrl(button.getNavUrl());
            return;
        }
        // -2, -1, -4 and -3 become the back, previous, last and first page ids; when that id is
        // null, nothing happens.
        if(pageId == -2) if((pageId = backPageId) == null) return;
        if(pageId == -1) if((pageId = prevPageId) == null) return;
        if(pageId == -4) if((pageId = lastPageId) == null) return;
        if(pageId == -3) if((pageId = firstPageId) == null) return;
        // With remember-last-page on, the target page is saved to the system record before switching.
        if(system.getRememberLastPage()) {
            system.setLastPageId(pageId);
            SystemsDatabase.getInstance().updateSystem(system);
        }

        // The cameras are stopped here at once; the deferred hide from onHiddenChanged follows
        // later.
        hideCameras();
        showPage(pageId);

    }
}
