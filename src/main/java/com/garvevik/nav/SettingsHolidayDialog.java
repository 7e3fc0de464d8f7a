/*
 * Lets the user tick holiday calendars from a fixed list and returns the ticks as one encoded
 * string. initHolidayList builds 37 Country rows and restores the ticks from the CountryList
 * preference into the static checked array. It then binds a RecyclerView whose adapter reads and
 * toggles that same array by row position. getCheckedCountry turns the array back into the same
 * format, the prefix Holiday followed by _index for each ticked row, for a caller to store; the
 * dialog itself never writes the preference. initUtlis must set pref before initHolidayList runs.
 */
package com.garvevik.nav;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvevik.habitx.R;
import com.garvevik.utils.Utils;

import java.util.ArrayList;

public class SettingsHolidayDialog extends Dialog {

    private Context context;
    private SharedPreferences pref;
    private CountryArrayAdapter countryAdapter;

    private ArrayList<Country> holidaysArray = new ArrayList<>();
    /**
     * Static, so every instance shares one array. It is replaced on each onCreate and indexed by
     * position in holidaysArray.
     */
    private static boolean checked[];
    /**
     * Scratch list that getCheckedCountry clears and refills on each call.
     */
    private final ArrayList<Integer> selectedPos = new ArrayList<>();

    public SettingsHolidayDialog(Context context) {
        super(context, R.style.TranslucentDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.darkThemeNavigationBarColor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_holiday_dialog);
        getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);

        initUtlis();
        initToolbar();
        initHolidayList();
    }

    private void initUtlis() {
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void initToolbar() {
        TextView title = findViewById(R.id.toolbar_title);
        title.setText(context.getString(R.string.setting_58));

        findViewById(R.id.toolbar_close).setOnClickListener(v -> dismiss());
        findViewById(R.id.toolbar_menu).setVisibility(View.GONE);
    }

    private void initHolidayList() {
        // Row order is the stored format. A saved index points to a position here, so inserting or
        // reordering rows changes which holiday an old preference string selects.
        holidaysArray.add(new Country("Australian Holidays"));
        holidaysArray.add(new Country("Österreichische Ferien"));
        holidaysArray.add(new Country("Feriados Brasileiros"));
        holidaysArray.add(new Country("Canadian Holidays"));
        holidaysArray.add(new Country("中国节假日"));
        holidaysArray.add(new Country("Christian Holidays"));
        holidaysArray.add(new Country("Danske Helligdage"));
        holidaysArray.add(new Country("Nederlandse Feestdagen"));
        holidaysArray.add(new Country("Suomalainen Lomien"));
        holidaysArray.add(new Country("Vacances Scolaires"));
        holidaysArray.add(new Country("Deutsch Urlaub"));
        holidaysArray.add(new Country("Ελληνική διακοπές"));
        holidaysArray.add(new Country("Hong Kong Holidays"));
        holidaysArray.add(new Country("Indian Holidays"));
        holidaysArray.add(new Country("Liburan Indonesia"));
        holidaysArray.add(new Country("Laethanta saoire na hÉireann"));
        holidaysArray.add(new Country("Islamic Holidays"));
        holidaysArray.add(new Country("Vacanze Italiane"));
        holidaysArray.add(new Country("日本の祝日"));
        holidaysArray.add(new Country("Jewish Holidays"));
        holidaysArray.add(new Country("Cuti Malaysia"));
        holidaysArray.add(new Country("días festivos en México"));
        holidaysArray.add(new Country("New Zealand Holidays"));
        holidaysArray.add(new Country("Norske Helligdager"));
        holidaysArray.add(new Country("Philippines Holidays"));
        holidaysArray.add(new Country("Polskie święta"));
        holidaysArray.add(new Country("Feriados Portugueses"));
        holidaysArray.add(new Country("Российские праздники"));
        holidaysArray.add(new Country("Singapore Holidays"));
        holidaysArray.add(new Country("South Africa Holidays"));
        holidaysArray.add(new Country("대한민국 공휴일"));
        holidaysArray.add(new Country("Vacaciones en España"));
        holidaysArray.add(new Country("Svenska Helgdagar"));
        holidaysArray.add(new Country("台灣節假日"));
        holidaysArray.add(new Country("UK Holidays"));
        holidaysArray.add(new Country("US Holidays"));
        holidaysArray.add(new Country("ngày lễ việt"));
        checked = new boolean[holidaysArray.size()];

        // With the default Holiday, split returns one token and nothing is ticked. For
        // Holiday_3_20 the tokens are Holiday, 3 and 20; token 0 is skipped as the prefix, and
        // rows 3 and 20 are ticked.
        String prefString = pref.getString("CountryList", "Holiday");
        String[] setCheck = prefString.split("\\_");
        for(int i = 1; i < setCheck.length; i++) {
            int num = Integer.parseInt(setCheck[i]);
            // Because the flag is toggled rather than set, an index listed twice ends up unticked.
            // Each token must parse as an int from 0 to 36, or this line throws.
            checked[num] = !checked[num];
        }

        RecyclerView holidaysList = findViewById(R.id.holidays_list);
        holidaysList.setHasFixedSize(true);
        holidaysList.setLayoutManager(new LinearLayoutManager(context));
        // The adapter receives holidaysArray itself, so it reads the same list that the saved
        // indexes refer to.
        countryAdapter = new CountryArrayAdapter(context, holidaysArray);
        holidaysList.setAdapter(countryAdapter);
    }

    /**
     * Walks checked in ascending order, so indexes come out ascending. With rows 3 and 20 ticked
     * it returns Holiday_3_20, and with none ticked it returns just Holiday, which is the format
     * initHolidayList parses.
     */
    public String getCheckedCountry() {
        StringBuilder mResult = new StringBuilder("Holiday");
        selectedPos.clear();

        for(int i = 0; i < checked.length; i++) {
            if(checked[i])
                selectedPos.add(i);
        }

        for(int i = 0; i < selectedPos.size(); i++) {
            mResult.append("_").append(selectedPos.get(i));
        }
        return mResult.toString();
    }

    /**
     * Renders each Country name and mirrors its tick from the shared checked array.
     */
    private class CountryArrayAdapter extends RecyclerView.Adapter {

        Context context;
        private ArrayList<Country> items = new ArrayList<>();

        private CountryArrayAdapter(Context context, ArrayList<Country> items) {
            this.context = context;
            this.items = items;
        }

        class CountryHolder extends RecyclerView.ViewHolder {

            TextView holidays_country;
            CheckBox holidays_check;

            private CountryHolder(View itemView) {
                super(itemView);

                holidays_country = itemView.findViewById(R.id.holidays_country);
                holidays_check = itemView.findViewById(R.id.holidays_check);

                // A row click flips the flag at the holder's current position and then redraws
                // every row, so the CheckBox shows the new state.
                itemView.setOnClickListener(v -> {
                    checked[getAbsoluteAdapterPosition()] = !checked[getAbsoluteAdapterPosition()];
                    countryAdapter.notifyDataSetChanged();
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with a null parent means the RecyclerView's layout params are not applied
            // to the item layout's root.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_holiday_item, null);
            return new CountryHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CountryHolder countryHolder = (CountryHolder)holder;
            Country item = items.get(position);

            countryHolder.holidays_country.setText(item.getCountry());
            countryHolder.holidays_check.setId(position);
            // The tick is read from checked rather than from the item, so a recycled holder shows
            // the state for its current position.
            countryHolder.holidays_check.setChecked(checked[position]);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Row model holding a holiday list's display name, which onBindViewHolder reads through
     * getCountry.
     */
    private class Country {
        String country;
        boolean checked = false;

        private Country() {

        }

        private Country(String country) {
            this.country = country;
        }

        private Country(String country, boolean checked) {
            this.country = country;
            this.checked = checked;
        }

        private String getCountry() {
            return country;
        }

        private void setCountry(String country) {
            this.country = country;
        }

        private boolean isChecked() {
            return checked;
        }

        private void setChecked(boolean checked) {
            this.checked = checked;
        }

        private void toggleChecked() {
            this.checked = !checked;
        }
    }
}
