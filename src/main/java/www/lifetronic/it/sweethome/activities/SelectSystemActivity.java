package www.lifetronic.it.sweethome.activities;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.services.LicenceManager;
import app.data.AppSettings;
import app.data.SystemsDatabase;
import app.vantage.model.VantageSystem;
import home.automation.client.core.adapters.SystemListAdapter;
import app.media.DialogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import www.lifetronic.it.sweethome.R;

public class SelectSystemActivity extends ListActivity {
    private static float touchY;
    private static float touchX;
    private int sideIndexHeight;
    private int indexCount;
    private GestureDetector gestureDetector;
    private SystemListAdapter adapter = new SystemListAdapter();
    // each entry: section letter, first row, last row
    private List<Object[]> sections = new ArrayList();
    private HashMap<String, Integer> sectionPositions = new HashMap();
    private Handler handler = new android.os.Handler();


    /**
     * Re-posts itself every delay milliseconds so the system bars are hidden again after the user
     * reveals them; runs until focus is lost.
     */
    private void refresh(final int delay) {
        this.handler.postDelayed(new Runnable() {
            public void run() {
                hideSystemUi();
                SelectSystemActivity.this.refresh(delay);
            }
        }, (long)delay);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.gestureDetector.onTouchEvent(event);
    }


    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            this.refresh(1000);
        } else {
            // Stops the refresh loop; without this the runnable would keep re-posting while the
            // window is in the background.
            this.handler.removeCallbacksAndMessages((Object)null);
        }

    }


    private void onCloseClick(View v) {
        this.finish();
    }

    @SuppressLint({"ClickableViewAccessibility"})
    public void buildSideIndex() {
        final LinearLayout sideIndex = (LinearLayout)this.findViewById(R.id.sideIndex);
        sideIndex.setGravity(17);
        sideIndex.removeAllViews();
        this.indexCount = this.sections.size();
        if (this.indexCount >= 1) {
            int r = (int)Math.floor(sideIndex.getHeight() / 20.0F);

            int count;
            // Halves until the section count fits the bar height; with a zero-height bar count
            // ends at 0 and d stays 1.
            for(count = this.indexCount; count > r; count /= 2) {
            }

            double d = 1.0D;
            if (count > 0) {
                // The index shows every d-th section so at most about one letter per 20 pixels
                // fits; e.g. 26 sections in a 300px bar allow 15, count halves to 13, so d is 2
                // and every second letter is drawn.
                d = (float)this.indexCount / (float)count;
            }

            double i = 1.0D;

            while(i <= (double)this.indexCount) {
                Object[] section = (Object[])this.sections.get((int)i - 1);
                String str_tag = section[0].toString();
                TextView tmp = new TextView(this);
                tmp.setText(str_tag);
                tmp.setGravity(17);
                tmp.setTextSize(13.0F);
                tmp.setTextColor(this.getResources().getColor(R.color.colorAccent));
                android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(-2, -2, 0.0F);
                params.setMargins(0, 10, 0, 10);
                tmp.setLayoutParams(params);
                sideIndex.addView(tmp);
                i += d;
            }

            this.sideIndexHeight = sideIndex.getHeight();
            sideIndex.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    SelectSystemActivity.touchX = event.getX();
                    SelectSystemActivity.touchY = event.getY();
                    SelectSystemActivity.this.scrollIndexToTouch();
                    // Returning false leaves the touch for the view's other handlers.
                    return false;
                }
            });
        }
    }

    public void scrollIndexToTouch() {
        // Pixels per section, recomputed from the current bar height; the touch row divided by
        // this picks the section, so a touch at 150px in a 300px bar with 10 sections selects
        // index 5.
        double ratio = (double)(sideIndexHeight = ((LinearLayout) findViewById(R.id.sideIndex)).getHeight()) / indexCount;
        int index = (int) ((double) touchY / ratio);
        // Negative or past-the-end touch positions select nothing.
        if (index >= 0 && index < this.sections.size()) {
            Object[] section = this.sections.get(index);
            try {
                // A missing entry unboxes null and throws, which the catch absorbs.
                int position = (Integer)this.sectionPositions.get(section[0]);
                this.getListView().setSelection(position);
            } catch (Exception e){
                // sections without a known list position are ignored
            }
        }

    }

    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.no_anim, R.anim.slide_out_to_top);
    }


    private void openSystem(VantageSystem systemToast, View v) {

        long currentTime = System.currentTimeMillis();
        // The last access time is stored before the licence check, so it is updated even when
        // opening is refused.
        systemToast.setLastUse(currentTime);
        SystemsDatabase.getInstance().updateSystem(systemToast);

        Intent intent = new Intent(SelectSystemActivity.this, VantageActivity.class);
        intent.putExtra("systemId", systemToast.getId());

        if(!LicenceManager.licenced && !AppSettings.getInstance().isAutoStart()) {
            DialogHelper.showDialog(SelectSystemActivity.this, getString(R.string.LicenceErrorTitle), getString(R.string.LicenceErrorMessage));
            return;
        }

        SelectSystemActivity.this.startActivity(intent);
    }

    // immersive fullscreen flags
    public void hideSystemUi() {
        // 5894 combines the immersive-sticky, fullscreen, hide-navigation and stable-layout flags.
        this.getWindow().getDecorView().setSystemUiVisibility( 5894 );
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_select_system);
        this.applyScreenSettings();
        this.gestureDetector = new GestureDetector(this, new SelectSystemActivity.GestureListener());
        this.populateList(null);
        EditText searchfield = (EditText)this.findViewById(R.id.select_systems_search_bar);
        searchfield.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                SelectSystemActivity.this.populateList(s.toString());
            }
        });
        ((Button)this.findViewById(R.id.select_systems_close_button)).setOnClickListener(this::onCloseClick);
    }

    protected void onResume() {
        super.onResume();
        this.applyScreenSettings();
        this.populateList(null);
    }

    private void applyScreenSettings() {
        // 128 is the keep-screen-on window flag.
        if (AppSettings.getInstance().isNotificationEnabled()) this.getWindow().addFlags(128);
        this.hideSystemUi();
    }

    private void populateList(String filter) {
        int startIndex = 0;
        List<VantageSystem> systems = SystemsDatabase.getInstance().getSystems(false);



        // Sorting by name is required: sections are built by grouping consecutive names with the
        // same first letter.
        Collections.sort(systems, (a, b) -> a.getSystemName().compareToIgnoreCase(b.getSystemName()));


        this.sections.clear();
        if (filter != null) {
            filter = filter.trim();
        }

        List<Object> contents = new ArrayList();
        String previousSectionName = null;
        Pattern numberchar = Pattern.compile("[0-9]");

        for (int i = 0; i < systems.size(); ++i) {
            VantageSystem systemToast = systems.get(i);
            // An empty or whitespace-only filter keeps every system; matching is case-insensitive.
            if (filter != null && !systemToast.getSystemName().toLowerCase().contains(filter.toLowerCase()) && filter.length() != 0) {
                // Removing shifts later elements down, so the index is stepped back to visit the
                // one now at i.
                systems.remove(i);
                --i;
            } else {
                String sectionName = systemToast.getSystemName().substring(0, 1).toUpperCase();
                // All names starting with a digit share the "#" section.
                if (numberchar.matcher(sectionName).matches()) {
                    sectionName = "#";
                }

                // A letter change closes the previous section; its last row is the last element
                // added so far, and the next section starts just after it.
                if (previousSectionName != null && !sectionName.equals(previousSectionName.toUpperCase())) {
                    int r = contents.size() - 1;
                    Object[] tmp = new Object[]{previousSectionName.toUpperCase(), startIndex, r};
                    this.sections.add(tmp);
                    startIndex = r + 1;
                }

                if (!sectionName.equals(previousSectionName)) {
                    contents.add(new SystemListAdapter.SectionHeader(sectionName));
                    // The stored position is the section's start row in the list, the value the
                    // side index scrolls to. Entries are never cleared, so letters from earlier
                    // searches stay mapped.
                    this.sectionPositions.put(sectionName, startIndex);
                }

                SystemListAdapter.SystemItem item = new SystemListAdapter.SystemItem(systemToast.getSystemName());
                item.setOnClickListener(v -> {
                    openSystem(systemToast, v);
                });
                contents.add(item);
                previousSectionName = sectionName;
            }
        }

        if (previousSectionName != null) {
            Object[] tmp = new Object[]{previousSectionName.toUpperCase(), startIndex, contents.size() - 1};
            this.sections.add(tmp);
        }

        if (contents.size() == 0) {
            // With no matches, a single placeholder row shows the filter text; with no systems at
            // all and no filter, the text contains "null".
            contents.add(new SystemListAdapter.SystemItem(this.getString(R.string.system) + filter + this.getString(R.string.error_system_not_found)));
        }

        this.adapter.setItems(contents);
        this.setListAdapter(this.adapter);
        this.buildSideIndex();
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        GestureListener() {
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Drags on the list move the stored touch point, so scrolling also steps the side
            // index; negative coordinates are skipped.
            SelectSystemActivity.touchX -= distanceX;
            SelectSystemActivity.touchY -= distanceY;
            if (SelectSystemActivity.touchX >= 0.0F && SelectSystemActivity.touchY >= 0.0F) {

                SelectSystemActivity.this.scrollIndexToTouch();
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }
}
