/*
 * Shows a ViewPager of month views that pages backwards and forwards from a starting month, taken
 * from the arguments or else the current date. MonthlyPagerAdapter maps each page position to a
 * month by offsetting from January 2017, placed at position 2500 of 5000 pages, which gives about
 * 208 years on either side. Five CalendarMonthView objects are reused by position modulo 5. While
 * paging, the adapter reports each newly reached month to the OnMonthChangeListener and records
 * the selected page, which getCurrentYearMonth reads. The adapter and pager are built in
 * onCreateView, so setCurrentPagerItem and getCurrentYearMonth need the view to exist first.
 */
package com.garvevik.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garvevik.habitx.R;

import java.util.Calendar;

public class CalendarFragment extends Fragment {

    public final static String ARG_YEAR = "year";
    public final static String ARG_MONTH = "month";

    private ViewPager vpager;
    private MonthlyPagerAdapter adapter;
    private int currentPosition;
    // calbackメソッドを外部から注入できるメンバ
    private OnMonthChangeListener dummyListener = new OnMonthChangeListener() {
        @Override
        public void onChange(int year, int month) {
            // 処理なし
        }
    };
    private OnMonthChangeListener listener = dummyListener;

    // 年/月 を保持
    private int nYear = -1;
    private int nMonth = -1;

    public static CalendarFragment newInstance(int year, int month) {
        CalendarFragment fragment = new CalendarFragment();
        Bundle args = new Bundle();
        // 年/月をbundleに格納
        args.putInt(ARG_YEAR, year);
        args.putInt(ARG_MONTH, month);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // フラグから年/月を復元(Jan.=0,Feb.=1...)
            nYear = getArguments().getInt(ARG_YEAR);
            nMonth = getArguments().getInt(ARG_MONTH);
        } else {
            // フラグから復元できない場合はシステム日付
            Calendar cal = Calendar.getInstance();
            nYear = cal.get(Calendar.YEAR);
            nMonth = cal.get(Calendar.MONTH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calendar_fragment, container, false);
        vpager = view.findViewById(R.id.viewPager);
        adapter = new MonthlyPagerAdapter(getActivity(), nYear, nMonth);
        vpager.setAdapter(adapter);
        // The adapter is both the page source and the page-change listener, so it receives scroll
        // events for its own pages.
        vpager.addOnPageChangeListener(adapter);
        // Example for March 2024 (month 2): 2500 + (2024 - 2017) * 12 + 2 = 2586.
        vpager.setCurrentItem(adapter.getPosition(nYear, nMonth));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        // Putting back the no-op listener means the detached host is no longer called.
        setOnMonthChangeListener(null);
        super.onDetach();
    }

    /**
     * 年を取得
     *
     * @return 年
     */
    public int getYear() {
        return this.nYear;
    }

    /**
     * 月を取得(0 origin)
     *
     * @return 月
     */
    public int getMonth() {
        return this.nMonth;
    }

    /**
     * 月切替のlistenerを設定
     *
     * @param listener
     */
    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        if (listener == null) {
            this.listener = dummyListener;
        } else {
            this.listener = listener;
        }
    }

    /**
     * 表示されている月のYearMonthを取得
     *
     * @return YearMonth
     */
    public YearMonth getCurrentYearMonth() {
        // currentPosition changes only in onPageSelected. The adapter must already exist from
        // onCreateView.
        return adapter.getYearMonth(currentPosition);
    }

    /**
     * 指定した年月のページを表示
     * @param year
     * @param month
     */
    public void setCurrentPagerItem(int year, int month) {
        // Passing false jumps straight to the page without the scroll animation.
        vpager.setCurrentItem(adapter.getPosition(year, month), false);
    }

    /**
     * 各月ビューを更新のために実行
     */
    public void updateMonthView() {
        // The null check lets this be called before onCreateView has built the adapter.
        if (adapter != null) {
            adapter.updateMonthView();
        }
    }


    /**
     * YearMonth を保持するためのクラス
     *
     */
    public class YearMonth {
        /**
         * month is 0-based, as in Calendar.
         */
        public int year;
        public int month;

        public YearMonth(int year, int month) {
            this.year = year;
            this.month = month;
        }
    }

    /**
     * 月切替(Previous / Next)アクションのcallback用
     *
     */
    public interface OnMonthChangeListener {
        public void onChange(int year, int month);
    }

    /**
     * MonthlyPager に使用するAdapter
     *
     */
    public class MonthlyPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        static final int BASE_MONTH = 0;
        static final int BASE_YEAR = 2017;
        /**
         * This is an instance field, moved to the first of the base month in the constructor. Its
         * time of day is the moment of creation.
         */
        final Calendar BASE_CAL = Calendar.getInstance();

        static final int PAGES = 5;  // ページ再利用のためのページ数
        static final int LOOPS = 1000;
        /**
         * 1000 / 2 * 5 = 2500, a multiple of PAGES, so the base month uses monthViews index 0.
         */
        static final int BASE_POSITION = LOOPS / 2 * PAGES;//2500; 基準ポジションを設定

        private CalendarMonthView[] monthViews;
        private Context mContext;

        private int previousPosition;

        public MonthlyPagerAdapter(Context context, int f_year, int f_month) {
            this.mContext = context;
            // Day 1 keeps month arithmetic from spilling into the next month, as the 31st plus one
            // month could.
            BASE_CAL.set(BASE_YEAR, BASE_MONTH, 1);
            monthViews = new CalendarMonthView[PAGES];
            for (int i = 0; i < monthViews.length; i++) {
                monthViews[i] = new CalendarMonthView(mContext);
            }
        }

        // 基準月から年月を算出
        public YearMonth getYearMonth(int position) {
            // Cloning leaves BASE_CAL unchanged across calls.
            Calendar cal = (Calendar)BASE_CAL.clone();
            // Example: position 2513 is 13 months after January 2017, giving year 2018, month 1
            // (February).
            cal.add(Calendar.MONTH, position - BASE_POSITION);
            return new YearMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
        }

        // 年月から基準月からの位置を算出
        public int getPosition(int year, int month) {
            Calendar target = Calendar.getInstance();
            // Setting and reading back normalizes month values out of range, e.g. year 2023, month
            // 12 becomes 2024, month 0.
            target.set(year, month, 1);
            return BASE_POSITION + howFarFromBase(target.get(Calendar.YEAR), target.get(Calendar.MONTH));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // 基準月から現在のポジションの年月を算出
            Calendar cal = (Calendar)BASE_CAL.clone();
            cal.add(Calendar.MONTH, position - BASE_POSITION);

            // ビュー再利用のための算出
            int index = position % PAGES;
            // 一度addしたviewを再度追加した場合に異常終了させないため、以下で対応
            if (monthViews[index].getParent() != null) {
                ((ViewGroup)monthViews[index].getParent()).removeView(monthViews[index]);
                // 新しい月ビューを作り直す
                monthViews[index] = new CalendarMonthView(mContext);
            }

            // カレンダービューの追加・Initialize
            container.addView(monthViews[index]);
            // The grid is built for this page's year and 0-based month after the view is added.
            monthViews[index].make(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
            return monthViews[index];
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // instantiateItem returns the view itself as the page key, so identity comparison
            // suffices.
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view leaves the pager but stays in its slot for reuse.
            container.removeView((View) object);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // This records the page shown when a drag starts.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                // A drag's starting page becomes the baseline that onPageScrolled compares
                // against.
                previousPosition = vpager.getCurrentItem();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page at the left edge. Dragging back from p reports p - 1 as soon as
            // the pages move, while going forward reports p + 1 only once that page reaches the
            // edge.
            if (previousPosition != position) { // 対象ポジションから移動された場合
                previousPosition = position;
                YearMonth obj = getYearMonth(position);
                listener.onChange(obj.year, obj.month);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // getCurrentYearMonth reads this field.
            currentPosition = position;
        }

        // 月ビューのアップデート
        private void updateMonthView() {
            for (int idx = 0; idx < monthViews.length; idx++) {
                // Every slot is updated, including views not currently attached.
                monthViews[idx].update();
            }
        }

        // 基準年月からの月数を算出
        private int howFarFromBase(int year, int month) {
            int months = 0;
            // Example: 2024, month 2 gives (2024 - 2017) * 12 = 84, plus 2 = 86 months.
            months += (year - BASE_YEAR) * 12;
            months += month - BASE_MONTH;
            return months;
        }

        @Override
        public int getCount() {
            // 5 * 1000 = 5000 positions, so paging rarely reaches either end.
            return PAGES * LOOPS; // 無限ループのため
        }

    }
    
}
