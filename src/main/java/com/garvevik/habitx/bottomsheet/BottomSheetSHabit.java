/*
 * Shows a bottom-sheet dialog where the user picks one habit from a three-column grid, then
 * confirms or cancels. The grid holds the first habit of each repeat list from Utils.db. The
 * dialog and its inner adapter share sHabitId: a tapped card writes it, a payload-only refresh
 * re-marks the chosen card, and the positive button will not close the dialog while it is -1.
 * setupRatio sizes the sheet to the screen height, sets the peek to 560 dp and moves the button
 * row as the sheet is dragged. After dismissal, getBtnNo and getSelectedHabitId report which
 * button closed the dialog and which id was chosen.
 */
package com.garvevik.habitx.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvevik.habitx.R;
import com.garvevik.habitx.helper.ItemOffsetDecoration;
import com.garvevik.sqlite.table.Habit;
import com.garvevik.utils.Utils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * BottomSheetDialog 사용, style 적용
 */
public class BottomSheetSHabit extends BottomSheetDialog implements View.OnClickListener {
    private RecyclerView recyclerView;
    private RelativeLayout bottomSheet;
    private FrameLayout sheetButton;
    private Context c;
    /**
     * Which button closed the dialog: 1 for positive, 2 for negative. It stays 0 when the dialog
     * closes without either button.
     */
    private int btnNo = 0;
    /**
     * Selected habit id, seeded by the caller and overwritten by card taps; -1 means nothing is
     * chosen, which blocks the positive button.
     */
    private long sHabitId;

    public BottomSheetSHabit(@NonNull Context context, long sHabitId) {
        super(context, R.style.BottomDialog);
        this.c = context;
        this.sHabitId = sHabitId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.darkThemeNavigationBarColor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bottom_s_habit);
        getWindow().setWindowAnimations(R.style.BottomPagerAnimation);
        // Order matters here, because setupRatio and initUI use the views that findViews looks up.
        findViews();
        setupRatio();
        initUI();
    }

    private void findViews() {
        recyclerView = findViewById(R.id.habit_recyclerView);
        bottomSheet = findViewById(R.id.bottomSheet);
        sheetButton = findViewById(R.id.sheet_button);
        TextView positive = findViewById(R.id.positive);
        TextView negative = findViewById(R.id.negative);

        positive.setText(c.getString(R.string.dialog_15));
        negative.setText(c.getString(R.string.dialog_16));

        positive.setOnClickListener(this);
        negative.setOnClickListener(this);
    }

    /**
     * Ties the button row's top margin to the sheet's drag so the row follows the visible part of
     * the sheet. In pixels, with collapsedHeight 60, collapsedMargin 508 and a screen height of
     * 1000: at peek (offset 0) the margin is 508; half open gives (1000 - 60 - 508) * 0.5 + 508 =
     * 724; fully open gives 940, the screen height minus collapsedHeight.
     */
    private void setupRatio() {
        // 최소 높이 (60dp)
        int collapsedHeight = Utils.dp2px(60);

        // 최대 높이 계산
        DisplayMetrics metrics = (c.getResources().getDisplayMetrics());
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        // The sheet is given the full screen height, and the same value becomes the expanded
        // height used in the drag interpolation below.
        layoutParams.height = metrics.heightPixels;
        // 최대 높이
        final int expandedHeight = layoutParams.height;

        int sheetHeight = Utils.dp2px(560);

        // 최소 높이로 축소될 때까지의 View 간의 간격 유지를 위해, margin 계산
        int collapsedMargin = sheetHeight - collapsedHeight + Utils.dp2px(8);

        final RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams) sheetButton.getLayoutParams();
        buttonLayoutParams.topMargin = collapsedMargin;

        sheetButton.setLayoutParams(buttonLayoutParams);

        // 제스처로 Dialog를 동작시킬 때 bottom inset을 무시한다
        getBehavior().setGestureInsetBottomIgnored(true);
        // 축소된 상태의 높이를 지정한다.
        getBehavior().setPeekHeight(sheetHeight);
        // Only slides are handled; state changes need no work because the margin is derived from
        // the slide offset alone.
        getBehavior().addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {}

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // slideOffset runs from 0 to 1 between peek and expanded and goes negative below
                // peek toward hidden, so any non-positive value pins the margin at
                // collapsedMargin.
                if (slideOffset > 0f) {
                    // slideOffset에 따라 간격 변경
                    buttonLayoutParams.topMargin = (int) ((expandedHeight - collapsedHeight - collapsedMargin) * slideOffset + collapsedMargin);
                } else {
                    buttonLayoutParams.topMargin = collapsedMargin;
                }
                // Setting the params again is what requests a new layout with the changed margin.
                sheetButton.setLayoutParams(buttonLayoutParams);
            }
        });
    }

    /**
     * Builds the three-column grid with one card per repeat id: getAllRepeatList supplies the ids
     * and getFirstRepeatHabit supplies each card's habit, so the cards follow the order in which
     * the ids are returned.
     */
    private void initUI() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(c, 3));
        int spacing = c.getResources().getDimensionPixelSize(R.dimen.dimen_4);
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(spacing);
        recyclerView.addItemDecoration(itemDecoration);

        // 시작해빗 가져오기
        ArrayList<String> idList = Utils.db.getAllRepeatList();
        ArrayList<Habit> sHabitList = new ArrayList<>();

        for (String id: idList) {
            Habit habit = Utils.db.getFirstRepeatHabit(id);
            sHabitList.add(habit);
        }

        BottomHabitAdapter habitAdapter = new BottomHabitAdapter(c, sHabitList);
        recyclerView.setAdapter(habitAdapter);
    }

    @Override
    public void onClick(View v) {
        Utils.playAnimateButton(v);
        int id = v.getId();

        switch (id) {
            case R.id.positive:
                Log.e("positive", ""+sHabitId);
                // With no card chosen, a toast is shown and the method returns early, so the
                // dialog stays open and btnNo is unchanged.
                if (sHabitId == -1) {
                    Utils.showToast(c, c.getString(R.string.habit_021));
                    return;
                } else {
                    btnNo = 1;
                }
                break;
            case R.id.negative:
                btnNo = 2;
                break;
        }
        // Any other view id leaves btnNo as it was but still dismisses the dialog.
        dismiss();
    }

    public int getBtnNo() {
        return btnNo;
    }

    public long getSelectedHabitId() {
        return sHabitId;
    }

    /**
     * Non-static inner class, so its holders and its binding read and write the dialog's sHabitId
     * directly.
     */
    public class BottomHabitAdapter extends RecyclerView.Adapter<BottomHabitAdapter.ItemViewHolder> {
        private Context c;
        private ArrayList<Habit> items;

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            ImageView category;
            ImageView crown;
            TextView title;

            private ItemViewHolder(View view) {
                super(view);
                cardView = view.findViewById(R.id.cardView);
                category = view.findViewById(R.id.habit_category);
                title = view.findViewById(R.id.habit_title);
                crown = view.findViewById(R.id.habit_crown);

                // A marquee only scrolls while the TextView is selected; -1 repeats the scroll
                // without limit.
                title.setMarqueeRepeatLimit(-1);
                title.setHorizontalFadingEdgeEnabled(true);
                title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                title.setSelected(true);

                // A tap stores the tapped habit's id as the selection and refreshes every row with
                // the "selection" payload. The previous card is then cleared and the new one
                // marked without a full rebind.
                itemView.setOnClickListener(v -> {
                    int selectedIndex = getAbsoluteAdapterPosition();
                    Habit habit = items.get(selectedIndex);
                    sHabitId = habit.getId();
                    // 스스로를 새로고침함.
                    notifyItemRangeChanged(0, items.size(), "selection");
                });
            }
        }

        public BottomHabitAdapter(Context c, ArrayList<Habit> items) {
            this.c = c;
            this.items = items;
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_s_habit_3r, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            Habit habit = items.get(position);

            holder.title.setText(habit.getTitle());

            // The category string holds a drawable name and a colour separated by U+2015; the name
            // is resolved to a drawable resource id at runtime.
            final String[] categories = habit.getCategory().split("\u2015");
            int res = c.getResources().getIdentifier(categories[0], "drawable", c.getPackageName());

            holder.category.setImageResource(res);
            // Putting 26 after '#' turns a #RRGGBB colour into #26RRGGBB, which parseColor reads
            // with 26 as the alpha byte, giving a translucent card background in the category
            // colour.
            final String color = categories[1].replace("#", "#26");
            holder.cardView.setCardBackgroundColor(Color.parseColor(color));
            holder.crown.setVisibility(habit.getCrown()==1 ? View.VISIBLE : View.GONE);
            // Only the card whose habit id equals sHabitId is marked selected.
            holder.cardView.setSelected(habit.getId() == sHabitId);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position, @NonNull List<Object> payloads) {
            // Empty payloads mean a full bind. A "selection" payload only re-evaluates the
            // selected state and leaves the title, icon, colour and crown as they are.
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                for (Object payload : payloads) {
                    if (payload instanceof String) {
                        if (TextUtils.equals((String) payload, "selection")) {
                            Habit habit = items.get(position);
                            holder.cardView.setSelected(habit.getId() == sHabitId);
                        }
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public Habit getItem(int position) {
            return items.get(position);
        }

        public ArrayList<Habit> getItems() {
            return items;
        }

        public void setItems(ArrayList<Habit> items) {
            this.items = items;
        }
    }
}
