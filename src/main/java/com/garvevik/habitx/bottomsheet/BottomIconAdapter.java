/*
 * Shows a grid of icons named by drawable resource name and tracks one selected name. Each full
 * bind resolves the name to a resource id at runtime, loads it through the supplied Glide request
 * manager, then marks the cell by setting the view's selected state. Taps and setSelectedBgName
 * store a new name and send a "selection" payload to all items, which the payload bind handles by
 * updating only the selected state without reloading the image. saveBgStr joins the list back into
 * one separator-delimited string.
 */
package com.garvevik.habitx.bottomsheet;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.garvevik.habitx.R;
import com.garvevik.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class BottomIconAdapter extends RecyclerView.Adapter<BottomIconAdapter.ItemViewHolder> {

    private Context c;
    private BottomSheetIconColor dialog;
    private RequestManager glide;
    private ArrayList<String> items;
    private String sBgName;

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        private ItemViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.imageView);

            // The whole range is notified because the previously selected position is not stored.
            itemView.setOnClickListener(view -> {
                Utils.playAnimateButton(view);
                sBgName = items.get(getAbsoluteAdapterPosition());
                notifyItemRangeChanged(0, items.size(), "selection");
            });
        }
    }

    public BottomIconAdapter(Context context, BottomSheetIconColor dialog, RequestManager glide, ArrayList<String> items, String bgName) {
        this.c = context;
        this.dialog = dialog;
        this.glide = glide;
        this.items = items;
        this.sBgName = bgName;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vivi_bottom_icon_item, null);

        return new ItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        String fileName = items.get(position);
        // getIdentifier returns 0 when the app package has no drawable of this name, so list
        // entries must match resource names exactly.
        int icon = c.getResources().getIdentifier(fileName, "drawable", c.getPackageName());

        glide.asBitmap()
                .load(icon)
                .into(holder.imageView);

        // Set on every full bind, so a recycled view never keeps the selected state of the item it
        // showed before.
        holder.imageView.setSelected(fileName.equals(sBgName));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position, List<Object> payloads) {
        // Partial rebind: the loaded bitmap stays in place and only the selected state is
        // recomputed.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            for (Object payload : payloads) {
                if (payload instanceof String && TextUtils.equals((String) payload, "selection")) {
                    String fileName = items.get(position);
                    holder.imageView.setSelected(fileName.equals(sBgName));
                }
            }
        }
    }

    public ArrayList<String> getItems() {
        return items;
    }

    public void setItems(ArrayList<String> items) {
        this.items = items;
    }

    public void setSelectedBgName(String selected) {
        this.sBgName = selected;
        notifyItemRangeChanged(0, items.size(), "selection");
    }

    public String getSelectedIcon() {
        return sBgName;
    }

    /**
     * Skips null or empty names and adds the separator only between kept entries, so ["a", "",
     * "b"] gives a, separator, b with no leading, trailing or doubled separator; an empty or
     * all-empty list gives an empty string.
     */
    public String saveBgStr() {
        StringBuilder builder = new StringBuilder();
        for (String str : items) {
            if (!TextUtils.isEmpty(str)) {
                if (builder.length() > 0) {
                    builder.append("\u2015");
                }
                builder.append(str);
            }
        }
        return builder.toString();
    }
}
