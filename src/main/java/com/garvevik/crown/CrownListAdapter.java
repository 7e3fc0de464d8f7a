/*
 * Binds each Habit in a held list to a card row that shows its category icon and tint, a weighted
 * progress bar and percent, a day count, time, repeat chips, reminder, note and accumulated
 * points. onCreateViewHolder inflates the row and the holder looks up its views once. Each full
 * bind then reads the habit's fields and runs several Utils.db queries keyed by its repeat value.
 * Row ids come from habit ids, so they must be unique. The action button opens a dialog on the
 * hosting CalendarActivity, and swapData either replaces the list or stores a sort value and
 * rebinds every row.
 */
package com.garvevik.crown;

import android.content.Context;
import android.graphics.Color;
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

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garvevik.calendar.CalendarActivity;
import com.garvevik.habitx.R;
import com.garvevik.lib.ringprogress.Ring;
import com.garvevik.lib.ringprogress.RingProgress;
import com.garvevik.lib.shapeview.CenteredImageSpan;
import com.garvevik.lib.shapeview.RoundTextView;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.utils.DateUtils;
import com.garvevik.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.zhouzhuo.zzhorizontalprogressbar.ZzHorizontalProgressBar;

public class CrownListAdapter extends RecyclerView.Adapter<CrownListAdapter.ItemViewHolder> {

    /**
     * Held by reference: the constructor and swapData store the caller's list as given, and
     * getItems hands back the same object, so changes made to it outside show only after a notify
     * call.
     */
    private ArrayList<Habit> items;
    private Context context;
    /**
     * Package-private; only swapData(int) writes it.
     */
    int sortBy;

    public CrownListAdapter(Context context, ArrayList<Habit> dataSet) {
        this.context = context;
        this.items = dataSet;
        // Stable ids make RecyclerView key rows by getItemId instead of position. The call sits in
        // the constructor so it runs before any observer is attached, as RecyclerView requires.
        setHasStableIds(true);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        ImageView category;
        TextView title, percent, diffDay, time, reminder, repeat, note, dummyNote;
        ZzHorizontalProgressBar progressBar;
        ImageView action;
        RoundTextView roundTextView;
        RelativeLayout noteLayout;
        LinearLayout byDayLayout;

        private ItemViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.crown_cardView);
            category = itemView.findViewById(R.id.crown_category);
            title = itemView.findViewById(R.id.crown_title);
            progressBar = itemView.findViewById(R.id.crown_progressbar);
            percent = itemView.findViewById(R.id.crown_percent);
            diffDay = itemView.findViewById(R.id.crown_diffDay);
            repeat = itemView.findViewById(R.id.crown_repeat);
            byDayLayout = itemView.findViewById(R.id.crown_byDayLayout);
            time = itemView.findViewById(R.id.crown_time);
            reminder = itemView.findViewById(R.id.crown_reminder);
            noteLayout = itemView.findViewById(R.id.crown_noteLayout);
            note = itemView.findViewById(R.id.crown_note);
            dummyNote = itemView.findViewById(R.id.dummyNote);
            action = itemView.findViewById(R.id.crown_action);
            roundTextView = itemView.findViewById(R.id.roundTextView);

            // A marquee scrolls only while its view is selected, so the title is selected here; a
            // repeat limit of -1 keeps it scrolling without end.
            title.setMarqueeRepeatLimit(-1);
            title.setHorizontalFadingEdgeEnabled(true);
            title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            title.setSelected(true);

            // Tinting the compound drawables here happens once per holder rather than on every
            // bind, since the color never changes per habit.
            Utils.setTextViewDrawableColor(context, diffDay, R.color.colorPrimary);
            Utils.setTextViewDrawableColor(context, repeat, R.color.colorPrimary);
            Utils.setTextViewDrawableColor(context, time, R.color.colorPrimary);
            Utils.setTextViewDrawableColor(context, reminder, R.color.colorPrimary);
            Utils.setTextViewDrawableColor(context, dummyNote, R.color.colorPrimary);

            action.setOnClickListener(v -> {
                // The context must be a CalendarActivity, or this cast throws. A row being
                // removed or relaid has no position yet, and the tap is ignored.
                int position = getAbsoluteAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                Habit habit = getItem(position);
                ((CalendarActivity) context).showCrownCustomDialog(habit);
            });
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still lets the layout's own params apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.crown_list_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        Habit item = items.get(position);

        holder.title.setText(item.getTitle());

        String[] strs;
        // A category string without the separator leaves a single element, and reading strs[1]
        // below then throws. If no drawable has the name, getIdentifier returns 0.
        strs = item.getCategory().split("―");
        //0:Icon , 1:Color
        int resId = context.getResources().getIdentifier(strs[0], "drawable", context.getPackageName());
        holder.category.setImageResource(resId);

        // Inserting an alpha byte after "#" turns "#FF5722" into "#26FF5722", a faint card
        // background, and into "#E6FF5722", a nearly opaque shade for the dot and the bar. This
        // holds only for six-digit colors; an eight-digit one becomes ten digits and parseColor
        // throws.
        String bgColor = strs[1].replace("#", "#26");
        String txtColor = strs[1].replace("#", "#E6");

        int category = Color.parseColor(strs[1]);
        int background = Color.parseColor(bgColor);
        int dot = Color.parseColor(txtColor);

        holder.cardView.setCardBackgroundColor(background);
        holder.percent.setTextColor(category);
        holder.roundTextView.setBgColor(dot);
        holder.progressBar.setProgressColor(dot);

        setProgressData(item, holder.progressBar, holder.percent);

        // The day difference is measured from the date of the first row for this repeat value. A
        // negative result is shown as its absolute value in the accent color. Otherwise one is
        // added, so a difference of 0 displays as 1.
        int diff = DateUtils.dateBetweenDays(Utils.db.getFirstRepeatHabit(item.getRepeat()).getDate());

        String diffDayText;
        if (diff < 0) {
            diffDayText = String.format(context.getString(R.string.time_09), -diff);
        } else {
            diffDayText = String.format(context.getString(R.string.habit_012), diff + 1);
        }
        holder.diffDay.setText(diffDayText);
        holder.diffDay.setTextColor(ContextCompat.getColor(context, diff < 0 ? R.color.colorAccent : R.color.deco_title));

        String time = DateUtils.timeFormat(context, item.getTime());
        holder.time.setText(time);

        // Holders are recycled, so the previous habit's chips and repeat text are cleared first;
        // without this, chips would pile up across binds.
        holder.byDayLayout.removeAllViews();
        holder.repeat.setText("");
        String rule = item.getRule();
        if (TextUtils.isEmpty(rule)) {
            holder.repeat.setText(context.getString(R.string.todo_107));
        } else {
            // The rule is split on ";". The first token picks the kind, and the third is a comma
            // list of days. With fewer than three tokens the list is "0", giving one blank grey
            // chip for "W" or a chip reading "0" for "M". Any other kind leaves the repeat text
            // empty and adds no chips.
            String[] token = rule.split(";");
            String detail = "0";
            if (token.length > 2) {
                detail = token[2];
            }
            switch (token[0]) {
                case "D":
                    holder.repeat.setText(context.getString(R.string.todo_107));
                    break;
                case "W":
                    for (String value : detail.split(",")) {
                        makeByDayLayout(holder.byDayLayout, value);
                    }
                    break;
                case "M":
                    for (String value : detail.split(",")) {
                        makeByDateLayout(holder.byDayLayout, value);
                    }
                    break;
            }
        }

        String getReminder = item.getReminder();
        // "0" hides the reminder line. Any other value stays visible, and a code that
        // getReminderStr does not know shows as empty text.
        if (!getReminder.equals("0")) {
            holder.reminder.setVisibility(View.VISIBLE);
            holder.reminder.setText(getReminderStr(getReminder));
        } else {
            holder.reminder.setVisibility(View.GONE);
        }

        String getNote = item.getNote();
        if (!TextUtils.isEmpty(getNote)) {
            // The empty check runs on the untrimmed note, so a note of only spaces still shows the
            // layout, with blank text.
            holder.note.setText(getNote.trim());
            holder.noteLayout.setVisibility(View.VISIBLE);
        } else {
            holder.noteLayout.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(item.getPoint())) {
            int iCount = Utils.db.getRepeatHabitStatusCount(item.getRepeat());
            // The total is the point value times the number of status rows. For example, "1.5" × 4
            // gives 6. The pattern adds grouping and up to two decimals, so 1234.5 shows as
            // "1,234.5". A non-numeric point shows no total, as an empty one does.
            try {
                double accumulatePoint = Double.parseDouble(item.getPoint()) * iCount;
                final DecimalFormat decimalFormat = new DecimalFormat("#,###.##");
                holder.roundTextView.setTitle(String.format(context.getString(R.string.habit_019), decimalFormat.format(accumulatePoint)));
            } catch (NumberFormatException e) {
                holder.roundTextView.setTitle("");
            }
        } else {
            holder.roundTextView.setTitle("");
        }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full rebind was requested, so the two-argument bind runs.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            for (Object payload : payloads) {
                // Only the "update" payload has an effect, and it just clears the selected state
                // (the title keeps its own, which its marquee needs). Other payloads are ignored
                // and do not trigger a full rebind.
                if (payload instanceof String && TextUtils.equals((String) payload, "update")) {
                    holder.itemView.setSelected(false);
                    holder.title.setSelected(true);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Backs the stable ids set in the constructor; two habits with the same id would be
        // treated as one row by RecyclerView's change tracking.
        return getItem(position).getId();
    }

    public Habit getItem(int position) {
        return items.get(position);
    }

    public ArrayList<Habit> getItems() {
        return items;
    }

    /**
     * Replaces the list reference and rebinds everything; because ids are stable, RecyclerView can
     * still match existing views to habits.
     */
    public void swapData(ArrayList<Habit> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Stores the value and requests a rebind of every row with no payload, so each row takes the
     * full bind path. The list order itself is left as it is.
     */
    public void swapData(int sortBy) {
        this.sortBy = sortBy;
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Scores up to the first 14 status rows in query order, where row i counts 21 − i when its
     * status is 1. For example, rows 0 and 1 done give 41, and 41 / 231 × 100 ≈ 17.75. The text
     * truncates this to 17%, while the bar rounds it to 18. If the habit has no repeat rows at
     * all, both show 0. The value is capped at 99.99, so the text never reads 100%.
     */
    private void setProgressData(Habit item, ZzHorizontalProgressBar horizontalProgressBar, TextView tvPercent) {
        String repeat = item.getRepeat();

        int iCount = Utils.db.getRepeatHabitCount(repeat);
        int dalCount = Utils.db.getRepeatHabitStatusCount(repeat);
        ArrayList<Habit> subList = Utils.db.getRepeatHabitStatusList(repeat);
        int subCount = Math.min(subList.size(), 14);

        float healthPoint = 0;
        for (int i = 0; i < subCount; i++) {
            if (subList.get(i).getStatus() == 1) {
                healthPoint += (float) (21 - i);
            }
        }
        float result = (float) (healthPoint / 231.0 * 100.0);
        float value = 0.0f;
        if (iCount > 0) {
            if (result >= 100) {
                value = 99.99f;
            } else {
                value = result;
            }
        }
        tvPercent.setText(percentSpan((int) value, dalCount));
        horizontalProgressBar.setProgress(Math.round(value));
    }

    /**
     * Builds text such as "17%  " followed by the formatted count, then shrinks everything from
     * the count's start to the end to 80%. Locale.US keeps the count in ASCII digits.
     */
    private SpannableString percentSpan(int percent, int num) {
        String n = String.format(Locale.US, context.getString(R.string.habit_032), num);
        String s = percent + "%  " + n;
        SpannableString text = new SpannableString(s);
        int istart = s.indexOf(n);
        text.setSpan(new RelativeSizeSpan(0.8f), istart, text.length(), 0);

        return text;
    }

    /**
     * Feeds one ring with no animation delay and lets the ring write its own percent into the
     * given text view.
     */
    private void setData(RingProgress ringProgress, TextView textView, float progress, int ringColor, int bgColor) {
        List<Ring> rings = new ArrayList<>();
        rings.add(new Ring(progress, ringColor, bgColor));
        ringProgress.setDelayMillis(0);
        ringProgress.setPercentView(textView);
        ringProgress.setData(rings, 0);
    }

    /**
     * Uses the same weighting as setProgressData but truncates to an int and caps at 99. It also
     * skips the repeat-count check, so it can be nonzero whenever status rows exist.
     */
    private int setProgressHabit(String repeat) {
        ArrayList<Habit> subList = Utils.db.getRepeatHabitStatusList(repeat);
        int subCount = Math.min(subList.size(), 14);

        float healthPoint = 0;
        for (int i = 0; i < subCount; i++) {
            if (subList.get(i).getStatus() == 1) {
                healthPoint += (float) (21 - i);
            }
        }
        int value = (int) (healthPoint / 231.0f * 100.0f);
        return value >= 100 ? 99 : value;
    }

    /**
     * Appends the habit_030 text to the count and shrinks only that suffix to 65%.
     */
    private SpannableString countSpan(int count) {
        String s = context.getString(R.string.habit_030);
        String n = count + s;
        SpannableString text = new SpannableString(n);
        int istart = n.indexOf(s);
        text.setSpan(new RelativeSizeSpan(0.65f), istart, text.length(), 0);
        return text;
    }

    /**
     * Formats the progress to one decimal in US format, so 17.748 becomes "17.7". The habit_029
     * text follows with no resize, and only the trailing habit_011 text is shrunk.
     */
    private SpannableString progressSpan(float progress) {
        String s = context.getString(R.string.habit_011);
        String g = String.format(Locale.US, "%.1f", progress) + context.getString(R.string.habit_029) + s;
        SpannableString text = new SpannableString(g);
        int istart = g.indexOf(s);
        text.setSpan(new RelativeSizeSpan(0.65f), istart, text.length(), 0);
        return text;
    }

    /**
     * The leading "*" is a placeholder that the image span draws over with the piggy-bank icon.
     * The number uses grouping and up to two decimals, so 1234.5 gives "*  1,234.5 pts", with "
     * pts" at 65%.
     */
    private SpannableString pointSpan(double point) {
        final DecimalFormat decimalFormat = new DecimalFormat("#,###.##");
        String s = "*  " + decimalFormat.format(point) + " pts";
        SpannableString text = new SpannableString(s);
        int istart = s.indexOf(" pts");
        text.setSpan(new CenteredImageSpan(context, R.drawable.ic_piggybank_16), 0, 1, 0);
        text.setSpan(new RelativeSizeSpan(0.65f), istart, text.length(), 0);
        return text;
    }

    /**
     * Gives the same weighted score with no cap and no truncation. For example, all 14 rows done
     * give 203 / 231 × 100 ≈ 87.9.
     */
    private float getHabitProgress(String repeat) {
        ArrayList<Habit> subList = Utils.db.getRepeatHabitStatusList(repeat);
        int subCount = Math.min(subList.size(), 14);

        int healthPoint = 0;
        for (int i = 0; i < subCount; i++) {
            if (subList.get(i).getStatus() == 1) {
                healthPoint += (21 - i);
            }
        }
        return healthPoint / 231.0f * 100.0f;
    }


    /**
     * Maps "1" to a red chip and "7" to a blue one. "2" to "6" get grey chips with their day
     * labels, and "0" or any unknown value gives a blank grey chip.
     */
    private void makeByDayLayout(LinearLayout rl, String dayDate) {
        String str = "";
        int color = R.drawable.oval_habit_grey;
        switch (dayDate) {
            case "0":
                break;
            case "1":
                str = context.getString(R.string.calendar_21);
                color = R.drawable.oval_habit_red;
                break;
            case "2":
                str = context.getString(R.string.calendar_22);
                break;
            case "3":
                str = context.getString(R.string.calendar_23);
                break;
            case "4":
                str = context.getString(R.string.calendar_24);
                break;
            case "5":
                str = context.getString(R.string.calendar_25);
                break;
            case "6":
                str = context.getString(R.string.calendar_26);
                break;
            case "7":
                str = context.getString(R.string.calendar_27);
                color = R.drawable.oval_habit_blue;
                break;
        }

        TextView textView = new TextView(context);
        // Each chip is a 22dp square with 2dp side margins. The background drawable supplies the
        // shape, and turning off font padding keeps the 11sp label centered in that small box.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Utils.dp2px(22), Utils.dp2px(22));
        layoutParams.setMargins(Utils.dp2px(2), 0, Utils.dp2px(2), 0);
        textView.setLayoutParams(layoutParams);
        textView.setBackgroundResource(color);
        textView.setText(str);
        textView.setTextColor(ContextCompat.getColor(context, R.color.white_black));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        textView.setIncludeFontPadding(false);
        textView.setGravity(Gravity.CENTER);
        rl.addView(textView);
    }

    private void makeByDateLayout(LinearLayout rl, String dayDate) {
        String str = dayDate;
        // "32" is replaced by the habit_054 label; every other value is shown as given.
        if (dayDate.equals("32")) {
            str = context.getString(R.string.habit_054);
        }
        TextView textView = new TextView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Utils.dp2px(22), Utils.dp2px(22));
        layoutParams.setMargins(Utils.dp2px(2), 0, Utils.dp2px(2), 0);
        textView.setLayoutParams(layoutParams);
        textView.setBackgroundResource(R.drawable.oval_habit_grey);
        textView.setText(str);
        textView.setTextColor(ContextCompat.getColor(context, R.color.white_black));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        textView.setIncludeFontPadding(false);
        textView.setGravity(Gravity.CENTER);

        rl.addView(textView);
    }

    /**
     * Turns a stored reminder code into its label. An unknown code returns an empty string rather
     * than throwing.
     */
    private String getReminderStr(String reminderVal) {
        String returnStr;
        switch (reminderVal) {
            case "00":
                returnStr = context.getString(R.string.todo_047);
                break;
            case "05":
                returnStr = context.getString(R.string.todo_054);
                break;
            case "10":
                returnStr = context.getString(R.string.todo_048);
                break;
            case "20":
                returnStr = context.getString(R.string.todo_049);
                break;
            case "30":
                returnStr = context.getString(R.string.todo_050);
                break;
            case "1h":
                returnStr = context.getString(R.string.todo_051);
                break;
            case "2h":
                returnStr = context.getString(R.string.todo_052);
                break;
            case "3h":
                returnStr = context.getString(R.string.todo_053);
                break;
            default:
                returnStr = "";
                break;
        }
        return returnStr;
    }

    /**
     * Multiplies the point value by the number of status rows, as the bind does. An empty point
     * gives 0, but unlike the bind there is no catch here, so a non-numeric point throws
     * NumberFormatException.
     */
    public double getHabitPoint(Habit item, String repeat){
        double accumulatePoint = 0;
        if (!TextUtils.isEmpty(item.getPoint())) {
            int iCount = Utils.db.getRepeatHabitStatusCount(item.getRepeat());
            accumulatePoint = Double.parseDouble(item.getPoint()) * iCount;
        }
        return accumulatePoint;
    }
}
