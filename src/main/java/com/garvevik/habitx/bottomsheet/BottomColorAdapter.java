/*
 * Shows a grid of colour swatches and tracks one selected colour string. A tap stores the cell's
 * colour as the selection and sends a "selection" payload to every item, so the payload-aware bind
 * only toggles each check mark instead of repainting swatches. Cells are matched to the selection
 * by exact string equality, so a selection that is not in the list marks no cell.
 */
package com.garvevik.habitx.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvevik.habitx.R;
import com.garvevik.lib.shapeview.CircleImageView;
import com.garvevik.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class BottomColorAdapter extends RecyclerView.Adapter<BottomColorAdapter.ItemViewHolder> {

    private Context c;
    private BottomSheetIconColor dialog;
    private ArrayList<String> items;
    private String sColor;

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        CircleImageView imageView;
        ImageView selectedView;

        private ItemViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.imageView);
            selectedView = itemView.findViewById(R.id.selectedView);

            // Every cell is notified, not just the old and new ones, because the adapter does not
            // remember which position was marked before.
            itemView.setOnClickListener(view -> {
                Utils.playAnimateButton(view);
                sColor = items.get(getAbsoluteAdapterPosition());
                notifyItemRangeChanged(0, items.size(), "selection");
            });
        }
    }

    public BottomColorAdapter(Context context, BottomSheetIconColor dialog, ArrayList<String> items, String sColor) {
        this.c = context;
        this.dialog = dialog;
        this.items = items;
        this.sColor = sColor;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vivi_bottom_color_item, null);

        return new ItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        String color = items.get(position);
        // Inserts the hex alpha 26 after the hash, so an entry like #FF0000 becomes #26FF0000 in
        // parseColor's #AARRGGBB form and the swatch is drawn translucent; entries are therefore
        // expected as #RRGGBB.
        String _color = color.replace("#", "#26");

        holder.imageView.setSolidColor(Color.parseColor(_color));
        holder.selectedView.setVisibility(color.equals(sColor) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full rebind; a "selection" payload only refreshes the
        // check mark and leaves the swatch colour as it is.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            for (Object payload : payloads) {
                if (payload instanceof String && TextUtils.equals((String) payload, "selection")) {
                    String color = items.get(position);
                    holder.selectedView.setVisibility(color.equals(sColor) ? View.VISIBLE : View.GONE);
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

    /**
     * Compared with equals, so the value must match a list entry exactly, letter case included, to
     * show a check mark.
     */
    public void setSelectedColor(String selected) {
        this.sColor = selected;
        notifyItemRangeChanged(0, items.size(), "selection");
    }

    public String getSelectedColor() {
        return sColor;
    }
}
