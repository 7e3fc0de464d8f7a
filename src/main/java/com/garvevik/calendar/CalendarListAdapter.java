/*
 * Binds a day's habits into a RecyclerView, with an optional first row that lists special-day
 * labels whenever the sdays list is not empty; that row shifts every habit's list index by one,
 * and getItemCount, getItem, getItemId and each bind step allow for this. Each habit row shows its
 * title, time, a category icon on a tinted card, the repeat rule, a reminder marker and a note. It
 * also shows a ten-slot colour strip and a percentage, both computed from the habit's stored
 * status history in Utils.db. Flipping a row's FlipView writes the new status to the database,
 * updates the activity's progress view and redraws the strip and percentage. Callers replace the
 * data through swapData, or refresh parts of rows through the "time" and "crown" payloads.
 */
package com.garvevik.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.garvevik.habitx.R;
import com.garvevik.lib.shiftcolorpicker.LineColorPicker;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.utils.DateUtils;
import com.garvevik.utils.Utils;

import eu.davidea.flipview.FlipView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType; onCreateViewHolder throws for any other value.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private Context context;
    /**
     * Habits in display order; adapter position p maps to items.get(p - 1) while the header row is
     * shown, else items.get(p).
     */
    private ArrayList<Habit> items;
    /**
     * Special-day labels shown in the header; whether this list is empty alone decides whether
     * position 0 is a header.
     */
    private ArrayList<String> sdays;
    private String sDate;
    /**
     * Date-only parser for "yyyy-MM-dd" strings, shared by dateBetweenDays and sectionBetweenday.
     */
    private SimpleDateFormat sdf;

    private MediaPlayer mediaPlayer;

    public CalendarListAdapter(Context context, ArrayList<Habit> items, ArrayList<String> sdays, String sDate) {
        this.context = context;
        this.items = items;
        this.sdays = sdays;
        this.sDate = sDate;
        // Stable ids are the habit ids from getItemId, which updateTodayHabit also uses to find a
        // row's position.
        setHasStableIds(true);
        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The sound flag and Utils.mediaPlayer are set up here, before any row exists, because the
        // flip listener reads both as soon as a row is flipped.
        Utils.initHabitSound();
        Utils.initMediaPlayer(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // The header uses a layout holding an empty LinearLayout that setCalendarSday fills on
        // every bind.
        if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.calendar_list_header, null);
            return new HeaderViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.calendar_list_item, null);
            return new ItemViewHolder(view);
        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof CalendarListAdapter.HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            setCalendarSday(headerViewHolder.header);

        } else if (holder instanceof CalendarListAdapter.ItemViewHolder) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            // Undo the header offset: with one special day, adapter position 1 is items.get(0).
            int pos = isSday() ? position - 1 : position;
            Habit item = items.get(pos);

            // The per-row header area in the item layout is always hidden here.
            itemViewHolder.headerView.setVisibility(View.GONE);

            // 제목
            itemViewHolder.title.setText(item.getTitle());

            // 알림 시간
            String time = item.getTime();

            itemViewHolder.time.setText(DateUtils.timeFormat(context, time));
            itemViewHolder.time.setBackgroundResource(R.drawable.rounded_primary_n);

            // 카테고리
            String[] categoryArray = item.getCategory().split("\u2015");
            // The category string holds a drawable name and a "#RRGGBB" colour separated by
            // U+2015; the name is looked up as a drawable in this app's package.
            int id = context.getResources().getIdentifier(categoryArray[0], "drawable", context.getPackageName());
            itemViewHolder.category.setImageResource(id);
            String categoryColor = categoryArray[1];
            // Inserting 26 after '#' turns "#RRGGBB" into the ARGB form "#26RRGGBB", so
            // Color.parseColor yields the same hue with a low alpha (0x26 of 0xFF) for the card
            // background and the faded strip slots.
            String categoryColorWithAlpha = categoryColor.replace("#", "#26");
            itemViewHolder.cardView.setCardBackgroundColor(Color.parseColor(categoryColorWithAlpha));

            // While Utils.isDayAfter is set, the done/undone toggle is hidden and the title is
            // never struck through, whatever the stored status is.
            if (Utils.isDayAfter) {
                itemViewHolder.flipView.setVisibility(View.GONE);
                itemViewHolder.title.setPaintFlags(itemViewHolder.title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                itemViewHolder.category.setVisibility(View.VISIBLE);
            } else {
                // Status 1 means done: the flip view shows its flipped side without animation, the
                // title is struck through and the category icon is removed from the layout.
                if (item.getStatus() == 1) {
                    itemViewHolder.flipView.flipSilently(true);
                    itemViewHolder.title.setPaintFlags(itemViewHolder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    itemViewHolder.category.setVisibility(View.GONE);
                } else {
                    itemViewHolder.flipView.flipSilently(false);
                    itemViewHolder.title.setPaintFlags(itemViewHolder.title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    itemViewHolder.category.setVisibility(View.VISIBLE);
                }
                // Child 1 of the FlipView is the flipped face, tinted with the full category
                // colour.
                itemViewHolder.flipView.setChildBackgroundColor(1, Color.parseColor(categoryColor));
                itemViewHolder.flipView.setVisibility(View.VISIBLE);
            }

            // 반복
            String rule = item.getRule();
            if (TextUtils.isEmpty(rule) || rule.equals("0")) {
                itemViewHolder.repeat.setVisibility(View.GONE);
            } else {
                // Only the text before the first ';' is shown, so a rule "A;B" displays "A".
                rule = rule.split(";")[0];
                itemViewHolder.repeat.setText(rule);
                itemViewHolder.repeat.setVisibility(View.VISIBLE);
            }

            // 리마이드
            if (!item.getReminder().equals("0")) {
                itemViewHolder.reminder.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.reminder.setVisibility(View.GONE);
            }

            // 노트
            String note = item.getNote();
            if (TextUtils.isEmpty(note)) {
                itemViewHolder.note.setVisibility(View.GONE);
            } else {
                // The note is trimmed only after the empty check, so a note of only spaces still
                // shows as an empty visible view.
                note = note.trim();
                itemViewHolder.note.setText(note);
                itemViewHolder.note.setVisibility(View.VISIBLE);
            }

            // 달성률 setCompleteStatus
            setCompleteStatus(itemViewHolder.linePicker, itemViewHolder.percent, item.getRepeat(), categoryColor, categoryColorWithAlpha);
            // The crown is bound here and also through the "update" payload, so both paths must
            // stay in step.
            itemViewHolder.crown.setVisibility(item.getCrown() == 1 ? View.VISIBLE : View.GONE);

        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payload) {
        // An empty payload means a full rebind; otherwise only the named fields are touched and
        // the rest of the row keeps its old content.
        if (payload.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            for (Object obj : payload) {
                if (obj instanceof String) {
                    String payloadStr = (String) obj;
                    if (TextUtils.equals(payloadStr, "update")) {
                        // Payload requests can cover the header position (updateTimeFormat sends
                        // one for every row), so the type check keeps the cast to ItemViewHolder
                        // from failing.
                        if (getItemViewType(position) == TYPE_ITEM) {
                            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                            int pos = isSday() ? position - 1 : position;
                            Habit item = items.get(pos);
                            itemViewHolder.crown.setVisibility(item.getCrown() == 1 ? View.VISIBLE : View.GONE);
                        }
                    } else if (TextUtils.equals(payloadStr, "time")) {
                        if (getItemViewType(position) == TYPE_ITEM) {
                            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                            int pos = isSday() ? position - 1 : position;
                            Habit item = items.get(pos);
                            itemViewHolder.time.setText(DateUtils.timeFormat(context, item.getTime()));
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header when there are special days; zero habits and zero special
        // days gives an empty list.
        return items.size() + (isSday() ? 1 : 0);
    }

    public Habit getItem(int position) {
        if (!isPositionHeader(position)) {
            // Returns null for the header row; listeners calling this expect a Habit, which only
            // item rows produce.
            return items.get(position - (isSday() ? 1 : 0));
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (!isPositionHeader(position)) {
            return items.get(position - (isSday() ? 1 : 0)).getId();
        }
        // The header has no stable id, so updateTodayHabit cannot match it.
        return RecyclerView.NO_ID;
    }

    public ArrayList<Habit> getItems() {
        return items;
    }

    /**
     * Replaces the data without notifying the RecyclerView; swapData adds the notification.
     */
    public void setItems(ArrayList<Habit> items, ArrayList<String> sdays, String sDate) {
        this.items = items;
        this.sdays = sdays;
        this.sDate = sDate;
    }

    private boolean isPositionHeader(int position) {
        // Position 0 is the header only while special days exist; with an empty sdays list it is
        // the first habit.
        return position == 0 && sdays.size() > 0;
    }

    private boolean isSday() {
        return sdays.size() > 0;
    }

    public void swapData(ArrayList<Habit> item, ArrayList<String> sdays, String sDate) {
        setItems(item, sdays, sDate);
        notifyDataSetChanged();
    }

    public void updateTimeFormat() {
        // Sends the "time" payload to every row so each visible item only re-runs
        // DateUtils.timeFormat, for example after the clock format setting changes.
        notifyItemRangeChanged(0, getItemCount(), "time");
    }

    /**
     * Sends the "update" payload, so only the crown visibility is rebound. position is an adapter
     * position, so the holiday header row is skipped in the list index.
     */
    public void updateCrown(Habit item, int position) {
        // The list is updated before the notification, so the "update" bind reads the new crown
        // value.
        items.set(position - (isSday() ? 1 : 0), item);
        notifyItemChanged(position, "update");
    }

    public void updateTodayHabit(Habit item) {
        // A linear scan comparing stable ids; only the first match is rebound in full, and no
        // match leaves the list untouched.
        for (int i = 0; i < getItemCount(); i++) {
            if (item.getId() == getItemId(i)) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    private void setCalendarSday(LinearLayout outLayout) {

        // The header holder is recycled, so earlier labels are removed before the current ones are
        // added.
        if (outLayout.getChildCount() > 0) {
            outLayout.removeAllViews();
        }
        if (sdays.size() > 0) {
            // Top padding only; each label row adds its own side and bottom padding in
            // setSdayItem.
            int padding = context.getResources().getDimensionPixelSize(R.dimen.dimen_12);

            outLayout.setOrientation(LinearLayout.VERTICAL);
            outLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white_background));
            outLayout.setPadding(0, padding, 0, 0);
            for (String s : sdays) {
                outLayout.addView(setSdayItem(s));
            }
        }
    }

    /**
     * Builds one label row: an 8dp red dot and red 15sp text side by side, wrapped in a full-width
     * container with 16dp sides and 12dp bottom padding.
     */
    private LinearLayout setSdayItem(String s) {
        int dp8 = context.getResources().getDimensionPixelSize(R.dimen.dimen_8);
        int dp12 = context.getResources().getDimensionPixelSize(R.dimen.dimen_12);
        int dp16 = context.getResources().getDimensionPixelSize(R.dimen.dimen_16);

        LinearLayout layout = new LinearLayout(context);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(dp8, dp8);
        layoutParams1.gravity = Gravity.CENTER_VERTICAL;

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(layoutParams1);
        imageView.setImageResource(R.drawable.circle_red_c);
        linearLayout.addView(imageView);

        TextView textView = new TextView(context);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams3);
        textView.setText(s);
        textView.setTextColor(ContextCompat.getColor(context, R.color.red_c));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setPadding(Utils.dp2px(10f),0,0,0);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.addView(textView);

        layout.addView(linearLayout);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(dp16, 0,dp16, dp12);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


        return layout;
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        RelativeLayout headerView;
        ImageView category;
        FlipView flipView;
        TextView repeat;
        TextView title;
        TextView time;
        ImageView reminder;
        TextView note;
        TextView percent;
        LineColorPicker linePicker;
        ImageView crown;
        TextView score;

        private ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.habit_cardView);
            headerView = itemView.findViewById(R.id.habit_header);
            category = itemView.findViewById(R.id.habit_category);
            flipView = itemView.findViewById(R.id.habit_flipView);
            repeat = itemView.findViewById(R.id.habit_repeat);
            title = itemView.findViewById(R.id.habit_title);
            time = itemView.findViewById(R.id.habit_time);
            reminder = itemView.findViewById(R.id.habit_reminder);
            note = itemView.findViewById(R.id.habit_note);
            percent = itemView.findViewById(R.id.habit_percent);
            linePicker = itemView.findViewById(R.id.habit_linePicker);
            crown = itemView.findViewById(R.id.habit_crown);
            score = itemView.findViewById(R.id.habit_score);

            // A marquee scrolls only while the TextView is selected; the repeat limit of -1 keeps
            // it scrolling indefinitely.
            title.setMarqueeRepeatLimit(-1);
            title.setHorizontalFadingEdgeEnabled(true);
            title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            title.setSelected(true);

            itemView.setOnClickListener(v -> {
                // The position is read at click time, not at bind time, so the header offset and
                // any later moves are handled by getItem.
                int pos = getAbsoluteAdapterPosition();
                Habit item = getItem(pos);
                ((CalendarActivity)context).CalendarListItemClick(item, pos);
            });

            itemView.setOnLongClickListener(v -> {
                int pos = getAbsoluteAdapterPosition();
                Habit item = getItem(pos);
                ((CalendarActivity)context).CalendarListItemLongClick(item);
                return true;
            });

            flipView.setOnFlippingListener((view, isFlipped) -> {
                // adapter position includes the header row when special days are shown
                Habit item = getItem(getAbsoluteAdapterPosition());
                if (isFlipped) {
                    if (Utils.isHabitSound)
                        Utils.mediaPlayer.start();
                    // The status change is written to the database at once, before the strip and
                    // percentage are recalculated from it below.
                    item.setStatus(1);
                    Utils.db.updateHabit(item);
                    title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    // Only items whose end date is "0" move the activity's day progress, by +1
                    // here and -1 when unflipped.
                    if (item.getEndDate().equals("0")) {
                        CalendarActivity.sDayView.updateProgress(1);
                    }
                    // Uses INVISIBLE, so the icon keeps its space, while a rebind with status 1
                    // uses GONE.
                    category.setVisibility(View.INVISIBLE);
                    if (!TextUtils.isEmpty(item.getPoint())) {
                        // A zero, negative or non-numeric value shows no score.
                        double point = 0;
                        try {
                            point = Double.parseDouble(item.getPoint());
                        } catch (NumberFormatException e) {
                        }
                        // The score pops up only for a positive value; for example "1234.5" is
                        // shown as "1,234.5" in the habit_055 text and then animated out to the
                        // right over 900 ms.
                        if (point > 0) {
                            DecimalFormat df = new DecimalFormat("#,###.##");
                            String points = df.format(point);
                            points = String.format(context.getString(R.string.habit_055), points);
                            score.setText(points);
                            score.setVisibility(View.VISIBLE);
                            YoYo.with(Techniques.ZoomOutRight).duration(900).repeat(0).playOn(score);
                        }
                    }
                } else {
                    item.setStatus(0);
                    Utils.db.updateHabit(item);
                    title.setPaintFlags(title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    if (item.getEndDate().equals("0")) {
                        CalendarActivity.sDayView.updateProgress(-1);
                    }
                    category.setVisibility(View.VISIBLE);
                }
                // Reruns the database query with the item's current category, so the strip and
                // percentage reflect the status just saved.
                flippingCompleteStatus(linePicker, percent, item.getCategory(), item.getRepeat());
                ((CalendarActivity)context).updateFlippingStatus();
            });

        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        LinearLayout header;

        private HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.calendar_list_header);
        }
    }


    private void setCompleteStatus(LineColorPicker linePicker, TextView percent, String repeatID, String categoryColor, String categoryColorWithAlpha) {
        // Status history for the repeat series, read in list order; only the first ten entries are
        // drawn.
        ArrayList<Habit> statusItems = Utils.db.getRepeatHabitStatusList(repeatID);
        int[] colors = new int[10];
        int itemsSize = Math.min(statusItems.size(), 10);
        for (int i = 0; i < itemsSize; i++) {
            Habit item = statusItems.get(i);
            int status = item.getStatus();
            if (status == 1) {
                // Entry i goes to slot 9 - i, so the first entry ends up rightmost: with three
                // entries, slots 9, 8 and 7 are filled from them.
                colors[9 - i] = Color.parseColor(categoryColor);
            } else {
                colors[9 - i] = Color.parseColor(categoryColorWithAlpha);
            }
        }
        // Slots left over when there are fewer than ten entries are filled from the left with the
        // faded colour; with three entries, slots 0 to 6 are faded.
        if (itemsSize < 10) {
            for (int i = 0; i < 10 - itemsSize; i++) {
                colors[i] = Color.parseColor(categoryColorWithAlpha);
            }
        }
        linePicker.setColors(colors);

        // 2주 달성 퍼센트
        int progress = setProgressHabit(repeatID);
        percent.setTextColor(Color.parseColor(categoryColor));
        percent.setText(percentSpan(progress));
    }

    /**
     * Weighted score over the first 14 statuses: entry i counts 21 - i when done, so earlier
     * entries count more. With the first three done, the score is 21 + 20 + 19 = 60, and 60 / 231
     * * 100 = 25.97, truncated to 25.
     */
    private int setProgressHabit(String repeatID) {
        ArrayList<Habit> statusItems = Utils.db.getRepeatHabitStatusList(repeatID);
        int itemsSize = Math.min(statusItems.size(), 14);

        float score = 0;
        for (int i = 0; i < itemsSize; i++) {
            Habit item = statusItems.get(i);
            int status = item.getStatus();
            if (status == 1) {
                float weight = (float) (21 - i);
                score = (score + weight);
            }
        }

        float total = 21f * 11f;
        float progress = (score / total) * 100f;
        int intProgress = (int) progress;
        // The result is kept at most 99, so the display never reaches 100%.
        if (intProgress >= 100)
            intProgress = 99;
        return intProgress;
    }

    /**
     * Splits the category string the same way as onBindViewHolder, which gives the flip listener
     * the same colours as the initial bind.
     */
    private void  flippingCompleteStatus(LineColorPicker linePicker, TextView percent, String category, String repeatID) {
        String[] categoryArray = category.split("\u2015");
        String categoryColor = categoryArray[1];
        String categoryColorWithAlpha = categoryColor.replace("#", "#26");
        setCompleteStatus(linePicker, percent, repeatID, categoryColor, categoryColorWithAlpha);
    }

    private String dateFormat(Habit item) {
        String sdate = item.getDate();
        // Returns a single space when the date is "0" or cannot be parsed.
        String result = " ";

        if (!sdate.equals("0")) {
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat newdateformat;
            // Korean or Japanese locales get a dotted numeric date; all others get a month name,
            // day and year in US form.
            if (Utils.isKoJaLanguage())
                newdateformat = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
            else
                newdateformat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
            try {
                Date parsedDate = dateformat.parse(sdate);
                result = newdateformat.format(parsedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private Calendar calendarFromFormat(String stringDate) {
        // yyyy-MM-dd HH:mm
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        Calendar calendar = Calendar.getInstance();
        try {
            // A string that cannot be parsed leaves the calendar at the current time.
            calendar.setTime(format.parse(stringDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar;
    }

    private String formatFromCalendar(Calendar calendar) {
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.US);
        String format = sdf.format(calendar.getTime());
        return format.toLowerCase();    // ex) 11:05 am
    }

    private SpannableString percentSpannableText(String progress, String percent) {
        String text = progress + " " + percent;
        SpannableString word = new SpannableString(text);
        // Finds the first occurrence of percent, so the 0.8 size span covers the percent text
        // through the end.
        int start = text.indexOf(percent);
        word.setSpan(new RelativeSizeSpan(0.8f), start, word.length(), 0);
        return word;
    }

    private int dateBetweenDays(String startdate, String enddate) {
        int iday = 0;
        // A start date of "0" means no date and counts as zero days.
        if (startdate.equals("0")) {
            return 0;
        }

        Date date1 = null, date2 = null;
        try {
            date1 = sdf.parse(startdate);
            date2 = sdf.parse(enddate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long datediff = date2.getTime() - date1.getTime();
        // Whole days by integer division of milliseconds: a difference of 172800000 ms gives 2,
        // and negative differences truncate toward zero.
        iday = (int) (datediff / (24 * 60 * 60 * 1000));

        return iday;
    }

    private void setEndDateLayout(Habit item, ImageView endDateIcon, TextView endDate) {
        Calendar now = Calendar.getInstance();
        Calendar nowCopy = (Calendar) now.clone();
        // The end date counts as lasting until 23:59 that day, so the icon turns grey only after
        // that minute has passed.
        Calendar endDay = calendarFromFormat(item.getEndDate() + " " + "23:59");

        if ((endDay.getTimeInMillis() < nowCopy.getTimeInMillis())) {
            endDateIcon.setBackgroundResource(R.drawable.ic_iv_calendar_grey);
        } else {
            endDateIcon.setBackgroundResource(R.drawable.ic_iv_calendar_red);
        }

        String startDate = item.getDate();
        startDate = DateUtils.format9(startDate);
        String endDate2 = item.getEndDate();
        endDate2 = DateUtils.format9(endDate2);

        String text = context.getString(R.string.todo_136);
        text = String.format(text, startDate, endDate2);
        endDate.setText(text);
    }

    private String sectionBetweenday(Habit item) {

        String section;
        if (item.getDate().equals("0")) {
            section = context.getString(R.string.todo_014);
        } else {
            String startDate = item.getDate();
            Calendar now = Calendar.getInstance();
            Date date1 = null, date2 = null;
            try {
                date1 = sdf.parse(startDate);
                // Formatting and re-parsing now drops the time of day, so both dates sit at
                // midnight and the difference is a whole number of days.
                String nowstr = sdf.format(now.getTime());
                date2 = sdf.parse(nowstr);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            long datediff = date2.getTime() - date1.getTime();
            int inewdate = (int) (datediff / (24 * 60 * 60 * 1000));

            // Positive values mean the start date is in the past: 3 or more use time_08 with the
            // count, while exact offsets from 2 to -2 each have their own string.
            if (inewdate > 2) {
                section = String.format(Locale.US, context.getString(R.string.time_08), inewdate);
            } else if (inewdate == 2) {
                section = context.getString(R.string.todo_036);
            } else if (inewdate == 1) {
                section = context.getString(R.string.time_10);
            } else if (inewdate == 0) {
                section = context.getString(R.string.time_11);
            } else if (inewdate == -1) {
                section = context.getString(R.string.time_12);
            } else if (inewdate == -2) {
                section = context.getString(R.string.todo_035);
            } else {
                // Start dates more than two days ahead are counted as a positive number, so -5 is
                // shown as 5 through time_09.
                inewdate = -inewdate;
                section = String.format(Locale.US, context.getString(R.string.time_09), inewdate);
            }
        }
        return section;
    }

    private void initLineColorPicker(LineColorPicker linePicker) {
        // A fixed ten-slot palette, parsed in order into the strip's colours.
        String[] colorStr = {"#402AC7DB", "#402AC7DB", "#2AC7DB", "#402AC7DB", "#402AC7DB", "#402AC7DB", "#2AC7DB", "#2AC7DB", "#2AC7DB", "#2AC7DB"};
        int[] colors = new int[10];
        for (int i = 0; i < colorStr.length; i++) {
            colors[i] = Color.parseColor(colorStr[i]);
        }
        linePicker.setColors(colors);
    }

    private SpannableString percentSpan(int progress) {
        String percent = context.getString(R.string.habit_011);
        // Builds "N% " followed by the habit_011 label, for example "25% " plus the label, and
        // shrinks only the label to 0.8 of the text size.
        String text = progress + "% " + percent;
        SpannableString word = new SpannableString(text);
        int start = text.indexOf(percent);
        word.setSpan(new RelativeSizeSpan(0.8f), start, word.length(), 0);
        return word;
    }
}
