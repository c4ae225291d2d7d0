/*
 * Shows the stored systems as an alphabetical list grouped under letter headers, with a search
 * field that rebuilds the list on each keystroke and a side index of letters that jumps the list
 * to a section. populateList sorts and filters the systems, fills the adapter and the shared
 * sections and sectionPositions tables, then calls buildSideIndex, which reads those tables.
 * Touches on the index and scroll gestures feed the static touchX and touchY into
 * scrollIndexToTouch. Tapping a system stamps its last use, saves it and opens VantageActivity
 * unless the licence check blocks it, and while the window has focus a handler re-applies
 * fullscreen mode every second.
 */
package www.lifetronic.it.sweethome.activities;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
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
    /**
     * Last touch position on the side index, shared by all instances; set on each index touch and
     * shifted by GestureListener during scrolls.
     */
    private static float touchY;
    private static float touchX;
    private int sideIndexHeight;
    /**
     * Number of sections, not of letters shown; scrollIndexToTouch divides the index height by it.
     */
    private int indexCount;
    private GestureDetector gestureDetector;
    private SystemListAdapter adapter = new SystemListAdapter();
    // each entry: section letter, first row, last row
    private List<Object[]> sections = new ArrayList<>();
    /**
     * Maps a section letter to the list row of its header; populateList adds or overwrites an
     * entry for each letter present.
     */
    private HashMap<String, Integer> sectionPositions = new HashMap<>();
    /**
     * Runs the refresh loop; its pending callbacks are dropped when the window loses focus.
     */
    private Handler handler = new Handler();


    /**
     * Hides the system bars after delay ms and then schedules itself again with the same delay, so
     * the loop keeps going until onWindowFocusChanged removes the handler's callbacks.
     */
    private void refresh(final int delay) {
        this.handler.postDelayed(new Runnable() {
            public void run() {
                hideSystemUi();
                SelectSystemActivity.this.refresh(delay);
            }
        }, delay);
    }

    /**
     * Touches no view consumes land here, and the detector turns drags into
     * GestureListener.onScroll calls.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.gestureDetector.onTouchEvent(event);
    }


    /**
     * Starts the one-second refresh loop on gaining focus and stops it on losing focus, so no
     * callbacks run while another window is in front.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            this.refresh(1000);
        } else {
            this.handler.removeCallbacksAndMessages(null);
        }

    }


    private void onCloseClick(View v) {
        this.finish();
    }

    /**
     * Rebuilds the side index from sections, thinning the letters so that each gets about 20
     * pixels of the index height.
     */
    @SuppressLint({"ClickableViewAccessibility"})
    public void buildSideIndex() {
        final LinearLayout sideIndex = this.findViewById(R.id.sideIndex);
        sideIndex.setGravity(Gravity.CENTER);
        sideIndex.removeAllViews();
        this.indexCount = this.sections.size();
        if (this.indexCount >= 1) {
            int maxLetters = (int)Math.floor(sideIndex.getHeight() / 20.0F);

            int count;
            // Halves the section count until it fits: with 26 sections and a 300 px index,
            // maxLetters is 15 and count goes from 26 to 13. If the view has no height yet,
            // maxLetters is 0 and count halves all the way to 0.
            for(count = this.indexCount; count > maxLetters; count /= 2) {
            }

            // d is the step between shown sections: 26 / 13 gives 2.0, so i runs 1, 3, ..., 25 and
            // letters for sections 0, 2, ..., 24 are shown; with count 0 it stays 1.0 and every
            // section gets a letter.
            double d = 1.0D;
            if (count > 0) {
                d = (float)this.indexCount / (float)count;
            }

            double i = 1.0D;

            while(i <= this.indexCount) {
                Object[] section = this.sections.get((int)i - 1);
                TextView letter = new TextView(this);
                letter.setText(section[0].toString());
                letter.setGravity(Gravity.CENTER);
                letter.setTextSize(13.0F);
                letter.setTextColor(this.getResources().getColor(R.color.colorAccent));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0F);
                params.setMargins(0, 10, 0, 10);
                letter.setLayoutParams(params);
                sideIndex.addView(letter);
                i += d;
            }

            this.sideIndexHeight = sideIndex.getHeight();
            // Returning false leaves the touch unconsumed, but the position is still recorded and
            // the list jumps at once.
            sideIndex.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    SelectSystemActivity.touchX = event.getX();
                    SelectSystemActivity.touchY = event.getY();
                    SelectSystemActivity.this.scrollIndexToTouch();
                    return false;
                }
            });
        }
    }

    /**
     * Maps touchY to a section by splitting the current index height evenly over all sections, not
     * over the letters shown: with a 520 px index and 26 sections each band is 20 px, so touchY
     * 130 selects section 6 and the list jumps to that letter's header row. An empty section list
     * leaves nothing to select.
     */
    public void scrollIndexToTouch() {
        double ratio = (double)(sideIndexHeight = findViewById(R.id.sideIndex).getHeight()) / indexCount;
        int index = (int) (touchY / ratio);
        if (index >= 0 && index < this.sections.size()) {
            Object[] section = this.sections.get(index);
            try {
                int position = this.sectionPositions.get(section[0]);
                this.getListView().setSelection(position);
            } catch (Exception e){
                // sections without a known list position are ignored
            }
        }

    }

    /**
     * Every close, including the close button, slides the screen out to the top.
     */
    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.no_anim, R.anim.slide_out_to_top);
    }


    /**
     * The last-use time is saved before the licence check, so it is updated even when the dialog
     * blocks the open; VantageActivity receives the system by its id in the systemId extra.
     */
    private void openSystem(VantageSystem system, View v) {

        long currentTime = System.currentTimeMillis();
        system.setLastUse(currentTime);
        SystemsDatabase.getInstance().updateSystem(system);

        Intent intent = new Intent(SelectSystemActivity.this, VantageActivity.class);
        intent.putExtra("systemId", system.getId());

        // Without a licence, opening is allowed only when auto start is set.
        if(!LicenceManager.licenced && !AppSettings.getInstance().isAutoStart()) {
            DialogHelper.showDialog(SelectSystemActivity.this, getString(R.string.LicenceErrorTitle), getString(R.string.LicenceErrorMessage));
            return;
        }

        SelectSystemActivity.this.startActivity(intent);
    }

    // immersive fullscreen flags
    public void hideSystemUi() {
        // Sticky immersive mode lets a swipe bring the bars back for a while; the refresh loop
        // re-applies these flags every second while the window has focus.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Fills the list once, then refills it on each change in the search field, using the current
     * text as the filter.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_select_system);
        this.applyScreenSettings();
        this.gestureDetector = new GestureDetector(this, new GestureListener());
        this.populateList(null);
        EditText searchfield = this.findViewById(R.id.select_systems_search_bar);
        searchfield.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                SelectSystemActivity.this.populateList(s.toString());
            }
        });
        this.findViewById(R.id.select_systems_close_button).setOnClickListener(this::onCloseClick);
    }

    /**
     * Reloads the list and screen settings so the list reflects the database each time the
     * activity returns to the front.
     */
    protected void onResume() {
        super.onResume();
        this.applyScreenSettings();
        this.populateList(null);
    }

    /**
     * Keep-screen-on is only added here, never cleared.
     */
    private void applyScreenSettings() {
        if (AppSettings.getInstance().isKeepScreenOn()) this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.hideSystemUi();
    }

    /**
     * Builds the rows as headers and items in name order and records, for each section, its
     * letter, header row and last row. Example: Alpha, Avon, Beta give header A at 0, items at 1
     * and 2, header B at 3 and an item at 4, so sections holds [A,0,2] and [B,3,4] and
     * sectionPositions maps A to 0 and B to 3.
     */
    private void populateList(String filter) {
        int startIndex = 0;
        List<VantageSystem> systems = SystemsDatabase.getInstance().getSystems(false);



        // The case-insensitive sort keeps names with the same first letter together, so each
        // section forms one block.
        Collections.sort(systems, (a, b) -> a.getSystemName().compareToIgnoreCase(b.getSystemName()));


        this.sections.clear();
        if (filter != null) {
            filter = filter.trim();
        }

        List<Object> contents = new ArrayList<>();
        String previousSectionName = null;
        Pattern numberchar = Pattern.compile("[0-9]");

        for (int i = 0; i < systems.size(); ++i) {
            VantageSystem system = systems.get(i);
            // A non-empty filter drops systems whose name lacks it, ignoring case; i is stepped
            // back so the next system is not skipped after the removal.
            if (filter != null && !system.getSystemName().toLowerCase().contains(filter.toLowerCase()) && filter.length() != 0) {
                systems.remove(i);
                --i;
            } else {
                // Any name starting with a digit goes into a single # section.
                String sectionName = system.getSystemName().substring(0, 1).toUpperCase();
                if (numberchar.matcher(sectionName).matches()) {
                    sectionName = "#";
                }

                // A change of letter closes the previous section at the last row added so far, and
                // the new section starts right after it, at its header row.
                if (previousSectionName != null && !sectionName.equals(previousSectionName.toUpperCase())) {
                    int lastRow = contents.size() - 1;
                    Object[] section = new Object[]{previousSectionName.toUpperCase(), startIndex, lastRow};
                    this.sections.add(section);
                    startIndex = lastRow + 1;
                }

                if (!sectionName.equals(previousSectionName)) {
                    contents.add(new SystemListAdapter.SectionHeader(sectionName));
                    this.sectionPositions.put(sectionName, startIndex);
                }

                SystemListAdapter.SystemItem item = new SystemListAdapter.SystemItem(system.getSystemName());
                item.setOnClickListener(v -> {
                    openSystem(system, v);
                });
                contents.add(item);
                previousSectionName = sectionName;
            }
        }

        // Closes the last open section, which the loop itself never closes.
        if (previousSectionName != null) {
            Object[] section = new Object[]{previousSectionName.toUpperCase(), startIndex, contents.size() - 1};
            this.sections.add(section);
        }

        // With no match, a single item built from the filter text fills the list, and the side
        // index stays empty because no section was recorded.
        if (contents.size() == 0) {
            contents.add(new SystemListAdapter.SystemItem(this.getString(R.string.system) + filter + this.getString(R.string.error_system_not_found)));
        }

        this.adapter.setItems(contents);
        this.setListAdapter(this.adapter);
        this.buildSideIndex();
    }

    /**
     * Moves the stored touch point by each scroll step, so drags that reach the activity keep
     * updating the selected section; negative positions are ignored.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            SelectSystemActivity.touchX -= distanceX;
            SelectSystemActivity.touchY -= distanceY;
            if (SelectSystemActivity.touchX >= 0.0F && SelectSystemActivity.touchY >= 0.0F) {

                SelectSystemActivity.this.scrollIndexToTouch();
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }
}
