/*
 * Bottom sheet dialog for picking an icon and a colour on two ViewPager tabs, each holding a
 * five-column grid backed by its own adapter. The constructor splits the incoming string into the
 * starting icon and colour, which seed the adapters when their pages are built. The positive
 * button copies both selections back into the fields and sets the OK flag before dismissing, so
 * code reacting to the dismissal can read isOK and getSelectedIconColor. setupRatio sizes the
 * sheet to the screen and makes the button bar follow the sheet as it slides.
 */
package com.garvevik.habitx.bottomsheet;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import biz.laenger.android.vpbs.BottomSheetUtils;

import com.bumptech.glide.Glide;
import com.garvevik.habitx.R;
import com.garvevik.sqlite.table.Cover;
import com.garvevik.utils.Utils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;

public class BottomSheetIconColor extends BottomSheetDialog implements View.OnClickListener {

    private Context c;
    private RelativeLayout bottomSheet;
    private FrameLayout sheetButton;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private BottomIconAdapter iconAdapter;
    private BottomColorAdapter colorAdapter;
    /**
     * True only after the positive button; stays false on the negative button or any other
     * dismissal.
     */
    private boolean isOK;
    private String sIcon, sColor;

    /**
     * Two fixed pages: 0 is the icon grid and 1 the colour grid. Building a page also creates that
     * page's adapter, so iconAdapter and colorAdapter stay null until the ViewPager instantiates
     * the pages.
     */
    private class TabPagerAdapter extends PagerAdapter {
        private LayoutInflater mInflater;

        private TabPagerAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;

            if (position == 0) {
                view = mInflater.inflate(R.layout.vivi_bottom_icon, null);
                PagerIcon(view);
            } else if (position == 1) {
                view = mInflater.inflate(R.layout.vivi_bottom_color, null);
                PagerColor(view);
            }

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * str must hold the icon name and the colour joined by the separator, the form
     * getSelectedIconColor returns; with no separator or an empty colour part, split yields fewer
     * than two parts and arr[1] throws.
     */
    public BottomSheetIconColor(Context context, String str) {
        super(context, R.style.BottomDialog);
        this.c = context;

        String[] arr = str.split("\u2015");
        this.sIcon = arr[0];
        this.sColor = arr[1];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.darkThemeNavigationBarColor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bottom_icon_color);
        getWindow().setWindowAnimations(R.style.BottomPagerAnimation);

        // findViews must run first because setupRatio and initUI use the views it stores.
        findViews();
        setupRatio();
        initUI();
    }

    private void setupRatio() {
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();
        layoutParams.height = displayMetrics.heightPixels;
        int expandedHeight = layoutParams.height;

        // With a 560dp peek, a 60dp button and 8dp extra, collapsedMargin is 560 - 60 + 8 = 508dp,
        // putting the button bar's top 52dp above the peek line.
        int peekHeight = Utils.dp2px(560);
        int buttonHeight = Utils.dp2px(60);
        int collapsedMargin = peekHeight - buttonHeight + Utils.dp2px(8);

        RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams) sheetButton.getLayoutParams();
        buttonLayoutParams.topMargin = collapsedMargin;
        sheetButton.setLayoutParams(buttonLayoutParams);

        getBehavior().setGestureInsetBottomIgnored(true);
        getBehavior().setPeekHeight(peekHeight);
        getBehavior().addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(View view, float slideOffset) {
                // move the button along with the sheet while it expands
                if (slideOffset > 0) {
                    // Interpolates linearly from collapsedMargin at offset 0 to expandedHeight -
                    // buttonHeight at offset 1; with expandedHeight 2000px, buttonHeight 180px and
                    // collapsedMargin 1524px, offset 0.5 gives (2000 - 180 - 1524) * 0.5 + 1524 =
                    // 1672px.
                    buttonLayoutParams.topMargin = (int) (((expandedHeight - buttonHeight) - collapsedMargin) * slideOffset + collapsedMargin);
                } else {
                    // Offsets at or below 0 occur while the sheet is at or under its peek height,
                    // so the bar stays pinned at the collapsed position.
                    buttonLayoutParams.topMargin = collapsedMargin;
                }

                sheetButton.setLayoutParams(buttonLayoutParams);
            }
        });
    }

    private void findViews() {
        bottomSheet = findViewById(R.id.bottomSheet);
        sheetButton = findViewById(R.id.sheet_button);

        tabLayout = findViewById(R.id.sheet_tabLayout);
        viewPager = findViewById(R.id.sheet_pager);

        findViewById(R.id.positive).setOnClickListener(this);
        findViewById(R.id.negative).setOnClickListener(this);
    }

    private void initUI() {
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(c);
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager builds the tabs from the adapter, so titles are set afterwards;
        // getTabAt is non-null here because the adapter has two pages.
        tabLayout.setupWithViewPager(viewPager);
        BottomSheetUtils.setupViewPager(viewPager);

        tabLayout.getTabAt(0).setText(c.getString(R.string.habit_013));
        tabLayout.getTabAt(1).setText(c.getString(R.string.ss_037));
    }

    private void PagerIcon(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.icon_recyclerView);
        ArrayList<String> items = drawableBgArray();
        iconAdapter = new BottomIconAdapter(c, this, Glide.with(c), items, sIcon);

        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new GridLayoutManager(c, 5));
        recyclerView.setAdapter(iconAdapter);
    }

    private void PagerColor(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.color_recyclerView);
        ArrayList<String> items = defaultColorArray();
        colorAdapter = new BottomColorAdapter(c, this, items, sColor);

        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new GridLayoutManager(c, 5));
        recyclerView.setAdapter(colorAdapter);
    }

    /**
     * Produces 53 names that the icon adapter resolves as drawables by name, so each generated
     * name needs a matching drawable resource.
     */
    private ArrayList<String> drawableBgArray() {
        ArrayList<String> array = new ArrayList<>();
        for (int i = 1; i <= 53; i++) {
            array.add("category_" + Utils.doubleString(i));
        }
        return array;
    }

    private ArrayList<String> defaultColorArray() {
        String[] arr = c.getResources().getStringArray(R.array.category_colors);
        return new ArrayList<>(Arrays.asList(arr));
    }

    @Override
    public void onClick(View v) {
        Utils.playAnimateButton(v);

        // Reads both adapters, so both pager pages must have been instantiated before the positive
        // button is tapped.
        if (v.getId() == R.id.positive) {
            sIcon = iconAdapter.getSelectedIcon();
            sColor = colorAdapter.getSelectedColor();
            isOK = true;
            dismiss();
        } else {
            dismiss();
        }
    }

    /**
     * Reads the adapters directly rather than the fields, so it saves the current grid selection
     * whether or not the positive button was pressed. The icon name goes into the cover's image
     * and the colour into its name; nothing happens when no cover with id 3 exists.
     */
    public void saveBackground() {
        String sIcon = iconAdapter.getSelectedIcon();
        String sColor = colorAdapter.getSelectedColor();

        Cover cover = Utils.db.getCover(3L);
        if (cover != null) {
            cover.setImage(sIcon);
            cover.setName(sColor);

            Utils.db.updateCover(cover);
        }
    }

    public boolean isOK() {
        return isOK;
    }

    /**
     * Uses the same separator the constructor splits on, so the result can be passed back in to
     * reopen the dialog with these choices.
     */
    public String getSelectedIconColor() {
        return sIcon + "\u2015" + sColor;
    }
}
