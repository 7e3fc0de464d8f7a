/*
 * Shows habits as ranked cards. For each Habit it precomputes a HabitInfo holding three values: a
 * weighted progress from recent status logs, the database's status count, and a point total (the
 * habit's point value times that count). It then sorts the shared infos list in descending order
 * by the key in sortBy. Binding reads only these precomputed values, so infos must be rebuilt
 * through swapData or refreshed through updateTodayHabit when habits change. Row taps are
 * forwarded to the context, which must be a CalendarActivity.
 */
package com.garvevik.rangking;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.garvevik.calendar.CalendarActivity;
import com.garvevik.habitx.R;
import com.garvevik.lib.shapeview.CenteredImageSpan;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.utils.DateUtils;
import com.garvevik.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class RankingListAdapter extends RecyclerView.Adapter<RankingListAdapter.ItemViewHolder> {
    private Context context;
    /**
     * Holds the rows in display order; getItemId and every position lookup index into it, and
     * swapData replaces it wholesale.
     */
    ArrayList<HabitInfo> infos = new ArrayList<>();

    /**
     * All three comparators sort ascending; sort reverses the list afterwards to get descending
     * ranks.
     */
    private final Comparator<HabitInfo> sortByCount = (obj1, obj2) -> Integer.compare(obj1.count, obj2.count);
    private final Comparator<HabitInfo> sortByProgress = (obj1, obj2) -> Float.compare(obj1.progress, obj2.progress);
    private final Comparator<HabitInfo> sortByPoint = (obj1, obj2) -> Double.compare(obj1.point, obj2.point);

    /**
     * Picks the sort key and, in onBindViewHolder, the metric shown: 0 shows count, 1 shows
     * progress, and any other value shows point.
     */
    int sortBy;

    public RankingListAdapter(Context context, ArrayList<Habit> datas) {
        this.context = context;
        // Stable ids come from habit ids through getItemId, so a habit keeps its view across
        // notifyDataSetChanged.
        setHasStableIds(true);
        // The key saved under "rankingSortBy" sets the initial order; 1 (progress) is used when
        // none is saved.
        sortBy = Utils.pref.getInt("rankingSortBy", 1);
        setInfosData(datas, sortBy);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rangking_list_item, null);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        HabitInfo info = infos.get(position);
        Habit item = info.habit;

        holder.title.setText(item.getTitle());

        String time = item.getTime();
        time = DateUtils.timeFormat(context, time);
        holder.time.setText(time);
        holder.time.setBackgroundResource(R.drawable.rounded_primary_n);
        // The category is stored as a drawable name and a hex color separated by '―', and both
        // parts must be present or the [1] index throws. The name is resolved to a drawable id at
        // runtime.
        String[] categoryArray = item.getCategory().split("―");
        int resourceId = context.getResources().getIdentifier(categoryArray[0], "drawable", context.getPackageName());
        holder.category.setImageResource(resourceId);
        String bgCat = categoryArray[1];
        // Inserting 26 after '#' prepends an alpha byte, so "#FF8800" becomes "#26FF8800", about
        // 15% opacity (0x26/0xFF). The percent text below keeps the opaque color. This holds only
        // for six-digit colors.
        String convertCat = bgCat.replace("#", "#26");
        holder.cardView.setCardBackgroundColor(Color.parseColor(convertCat));

        String habitRepeat = item.getRule();
        // An empty or "0" rule hides the repeat label; otherwise only the text before the first
        // ';' is shown, so "a;b" shows "a".
        if (TextUtils.isEmpty(habitRepeat) || habitRepeat.equals("0")) {
            holder.repeat.setVisibility(View.GONE);
        } else {
            String[] arrRepeat = habitRepeat.split(";");
            habitRepeat = arrRepeat[0];
            holder.repeat.setText(habitRepeat);
            holder.repeat.setVisibility(View.VISIBLE);
        }

        // A reminder of "0" means none; getReminder must not return null here.
        if (item.getReminder().equals("0")) {
            holder.reminder.setVisibility(View.GONE);
        } else {
            holder.reminder.setVisibility(View.VISIBLE);
        }

        String note = item.getNote();
        if (TextUtils.isEmpty(note)) {
            holder.note.setVisibility(View.GONE);
        } else {
            holder.note.setText(note.trim());
            holder.note.setVisibility(View.VISIBLE);
        }

        holder.percent.setTextColor(Color.parseColor(bgCat));
        holder.percent.setText(sortBy == 0 ? countSpan(info.count) : sortBy == 1 ? progressSpan(info.progress) : pointSpan(info.point));
        // The rank is the 1-based absolute adapter position, so it follows the sorted order of
        // infos.
        holder.number.setText(Utils.doubleString(holder.getAbsoluteAdapterPosition() + 1));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Empty payloads mean a full rebind; any payload other than the "update" string is
        // ignored.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            for (Object obj : payloads) {
                // A bare "update" payload only clears the row's selected state (the title keeps
                // its own, which its marquee needs) and skips a full rebind.
                if (obj instanceof String && TextUtils.equals((String) obj, "update")) {
                    holder.itemView.setSelected(false);
                    holder.title.setSelected(true);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return infos.size();
    }

    @Override
    public long getItemId(int position) {
        return infos.get(position).habit.getId();
    }

    public HabitInfo getItem(int position) {
        return infos.get(position);
    }

    public ArrayList<HabitInfo> getItems() {
        return infos;
    }


    public void swapData(ArrayList<Habit> datas, int sortBy) {
        this.infos = new ArrayList<>();
        setInfosData(datas, sortBy);
        notifyDataSetChanged();
    }

    public void swapData(ArrayList<Habit> datas) {
        this.infos = new ArrayList<>();
        setInfosData(datas, sortBy);
        notifyDataSetChanged();
    }

    /**
     * Re-sorts the existing infos without querying the database again. Every row is rebound,
     * because both its position and the metric it shows can change.
     */
    public void swapData(int sortBy) {
        this.sortBy = sortBy;
        sort(sortBy);
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Acts only while ranking by progress (1). The matching row's HabitInfo is recomputed and
     * replaced at the same index without re-sorting, so the list can fall out of order until the
     * next sort or swapData.
     */
    public void updateTodayHabit(Habit habit) {
        if (sortBy != 1)
            return;

        for (int i = 0; i < getItemCount(); i++) {
            if (habit.getId() == getItemId(i)) {
                HabitInfo info = getItem(i);
                info.habit = habit;

                String repeat = habit.getRepeat();
                float progress = getHabitProgress(repeat);
                int count = Utils.db.getRepeatHabitStatusCount(repeat);
                double point = 0;
                try {
                    // A point value that fails to parse leaves point at 0 instead of throwing.
                    point = TextUtils.isEmpty(habit.getPoint()) ? 0 : Double.parseDouble(habit.getPoint()) * count;
                } catch (NumberFormatException e) {
                }
                HabitInfo habitInfo = new HabitInfo(habit, progress, count, point);

                infos.remove(i);
                infos.add(i, habitInfo);
                notifyItemChanged(i);
                break;
            }
        }
    }

    private int setProgressHabit(String pk) {
        ArrayList<Habit> logs = Utils.db.getRepeatHabitStatusList(pk);
        int loop = Math.min(logs.size(), 14);
        float sum = 0;

        for (int i = 0; i < loop; i++) {
            int status = logs.get(i).getStatus();
            if (status == 1) {
                sum += (21 - i);
            }
        }
        int result = (int) (sum / (float) 231 * 100f);

        if (result >= 100)
            result = 99;

        return result;
    }

    private SpannableString countSpan(int count) {
        String label = context.getString(R.string.habit_030);
        String text = count + label;
        SpannableString span = new SpannableString(text);
        int index = text.indexOf(label);

        // Only the label after the number is shrunk to 65%; for a count of 5, "5" stays full size.
        span.setSpan(new RelativeSizeSpan(.65f), index, span.length(), 0);

        return span;
    }

    private SpannableString progressSpan(float progress) {
        String label = context.getString(R.string.habit_011);
        String percentSign = context.getString(R.string.habit_029);
        // Locale.US keeps '.' as the decimal mark, e.g. "87.9". Only label and what follows are
        // shrunk.
        String text = String.format(Locale.US, "%.1f", progress) + percentSign + label;
        SpannableString span = new SpannableString(text);
        int index = text.indexOf(label);

        span.setSpan(new RelativeSizeSpan(.65f), index, span.length(), 0);

        return span;
    }


    private SpannableString pointSpan(double point) {
        // The leading '*' is replaced by the ic_piggybank_16 image span below. DecimalFormat
        // groups thousands and keeps up to two decimals, using marks from the default locale: in
        // an English locale 1234.567 gives "1,234.57".
        String text = "*  " + new DecimalFormat("#,###.##").format(point) + " pts";
        SpannableString span = new SpannableString(text);
        int index = text.indexOf(" pts");

        span.setSpan(new CenteredImageSpan(context, R.drawable.ic_piggybank_16), 0, 1, 0);
        span.setSpan(new RelativeSizeSpan(.65f), index, span.length(), 0);

        return span;
    }

    /**
     * Appends to infos rather than replacing it, so callers must clear infos first (swapData does)
     * or rows duplicate. Each habit costs two database queries, one for the status list and one
     * for the count.
     */
    public void setInfosData(ArrayList<Habit> datas, int sortBy) {
        for (Habit habit : datas) {
            String repeat = habit.getRepeat();
            float progress = getHabitProgress(repeat);
            int count = Utils.db.getRepeatHabitStatusCount(repeat);
            double point = 0;
            try {
                point = TextUtils.isEmpty(habit.getPoint()) ? 0 : Double.parseDouble(habit.getPoint()) * count;
            } catch (NumberFormatException e) {
            }
            HabitInfo habitInfo = new HabitInfo(habit, progress, count, point);
            infos.add(habitInfo);
        }

        sort(sortBy);
    }

    /**
     * Scores at most the first 14 status logs: log i adds 21 - i when its status is 1, so weights
     * fall from 21 to 8. Dividing by 231 (the sum of 1..21) means fourteen completed logs give
     * 203/231 ≈ 87.9%, never 100. Completed logs 0 and 2 give 40/231 ≈ 17.3%, and no logs give 0.
     */
    private float getHabitProgress(String repeat) {
        ArrayList<Habit> logs = Utils.db.getRepeatHabitStatusList(repeat);
        int loop = Math.min(logs.size(), 14);
        int sum = 0;

        for (int i = 0; i < loop; i++) {
            int status = logs.get(i).getStatus();
            if (status == 1) {
                sum += (21 - i);
            }
        }

        return sum / (float) 231 * 100f;
    }

    /**
     * Returns the point value times the status count, or 0 when the point is empty; a non-numeric
     * point throws NumberFormatException here.
     */
    public double getHabitPoint(Habit habit, String repeat) {
        if (!TextUtils.isEmpty(habit.getPoint())) {
            int count = Utils.db.getRepeatHabitStatusCount(habit.getRepeat());
            return Double.parseDouble(habit.getPoint()) * count;
        } else {
            return 0;
        }
    }

    // sorts descending by count (0), point (2) or progress (otherwise)
    public void sort(int sortBy) {
        switch (sortBy) {
            case 0:
                Collections.sort(infos, sortByCount);
                break;

            case 2:
                Collections.sort(infos, sortByPoint);
                break;

            default:
                Collections.sort(infos, sortByProgress);
                break;
        }

        // Reversing after a stable ascending sort leaves equal keys in the reverse of their input
        // order.
        Collections.reverse(infos);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView category, reminder;
        TextView number, time, note, title, repeat, percent;

        private ItemViewHolder(View view) {
            super(view);

            cardView = view.findViewById(R.id.ranking_cardView);
            category = view.findViewById(R.id.ranking_category);
            number = view.findViewById(R.id.ranking_number);
            repeat = view.findViewById(R.id.ranking_repeat);
            title = view.findViewById(R.id.ranking_title);
            time = view.findViewById(R.id.ranking_time);
            reminder = view.findViewById(R.id.ranking_reminder);
            note = view.findViewById(R.id.ranking_note);
            percent = view.findViewById(R.id.ranking_percent);

            // An unlimited marquee (-1) runs only while the title is selected, hence
            // setSelected(true) here and in the "update" payload path.
            title.setMarqueeRepeatLimit(-1);
            title.setHorizontalFadingEdgeEnabled(true);
            title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            title.setSelected(true);

            // A row being removed or relaid has no position yet, and its taps are ignored.
            itemView.setOnClickListener(v -> {
                int adapterPosition = getAbsoluteAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) return;
                // Both listeners cast context to CalendarActivity, so any other context throws
                // ClassCastException on a tap.
                HabitInfo info = getItem(adapterPosition);

                ((CalendarActivity) context).CalendarListItemClick(info.habit, adapterPosition);
            });

            itemView.setOnLongClickListener(v -> {
                int adapterPosition = getAbsoluteAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) return true;
                HabitInfo info = getItem(adapterPosition);
                ((CalendarActivity) context).CalendarListItemLongClick(info.habit);

                return true;
            });
        }
    }

    /**
     * Holds one habit with the values computed for it; only setInfosData and updateTodayHabit
     * compute these values.
     */
    public class HabitInfo {
        public Habit habit;
        public float progress;
        public int count;
        public double point;

        public HabitInfo(Habit habit, float progress, int count, double point) {
            this.habit = habit;
            this.progress = progress;
            this.count = count;
            this.point = point;
        }
    }
}
