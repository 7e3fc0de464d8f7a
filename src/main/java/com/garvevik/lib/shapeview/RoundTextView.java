/*
 * Compound view that inflates a layout holding a fill image, a stroke image and a text view, then
 * styles them from XML attributes or setters. Fill and stroke are recolored with SRC_IN color
 * filters, so only their opaque pixels take the color. Constructors inflate before reading
 * attributes, because extractAttribute works on the child views found during inflation.
 */
package com.garvevik.lib.shapeview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvevik.habitx.R;

public class RoundTextView extends FrameLayout {
    private static final int DEFAULT_CORNER = 5;
    private static final int DEFAULT_ALL_CORNER = 0x80000000;
    TextView cardViewTitle;
    ImageView cardViewBg;
    ImageView cardViewStroke;


    public RoundTextView(Context context) {
        super(context);
        // No attributes are read here, so the inflated layout's own values stay until a setter is
        // called.
        initView();
    }

    public RoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        extractAttribute(context, attrs);
    }

    public RoundTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        extractAttribute(context, attrs);
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The child is inflated with attachToRoot false and added explicitly, so the child views
        // exist before findViewById looks them up.
        addView(inflater.inflate(R.layout.rounded_textview, this, false));
        cardViewBg = findViewById(R.id.roundedFill);
        cardViewStroke = findViewById(R.id.roundedStroke);
        cardViewTitle = findViewById(R.id.roundedText);

    }

    private void extractAttribute(Context context, AttributeSet attrs) {
        // Indices are positions in the R.styleable.RoundedTextView array, so each number must
        // match that array's order.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.RoundedTextView, 0, 0);
        try {
            // An unset color falls back to transparent, which under SRC_IN leaves that shape
            // invisible.
            int cardViewBgColor = styledAttributes.getColor(0, Color.TRANSPARENT);
            cardViewBg.setColorFilter(cardViewBgColor, PorterDuff.Mode.SRC_IN);

            int cardViewStrokeColor = styledAttributes.getColor(1, Color.TRANSPARENT);
            cardViewStroke.setColorFilter(cardViewStrokeColor, PorterDuff.Mode.SRC_IN);

            // Sets the left compound drawable, defaulting to ic_piggybank_24 when the attribute is
            // absent.
            int textDrawableLeft = styledAttributes.getResourceId(4, R.drawable.ic_piggybank_24);
            cardViewTitle.setCompoundDrawablesWithIntrinsicBounds(textDrawableLeft,0,0,0);

            int textDrawablePadding = (int)  styledAttributes.getDimension(5,context.getResources().getDimension(R.dimen.dimen_8));
            cardViewTitle.setCompoundDrawablePadding(textDrawablePadding);

            // getDimension returns pixels and the cast truncates. The horizontal margins are three
            // times the value, so 6 px gives 18 left and right and 6 top and bottom.
            int textMargin = (int) styledAttributes.getDimension(6, context.getResources().getDimension(R.dimen.dimen_6));
            // New MATCH_PARENT params replace whatever the inflated layout gave the text view.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(textMargin * 3,textMargin,textMargin * 3,textMargin);
            cardViewTitle.setLayoutParams(layoutParams);

            int titleColor = styledAttributes.getColor(3, Color.TRANSPARENT);
            cardViewTitle.setTextColor(titleColor);

            float cardViewTextSize = styledAttributes.getDimension(7, context.getResources().getDimension(R.dimen.dimen_14));
            // The size is already in pixels, so COMPLEX_UNIT_PX applies it without scaling it
            // again.
            cardViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, cardViewTextSize);

            String titleText = styledAttributes.getString(2);
            cardViewTitle.setText(titleText);
        } finally {
            // Recycling in finally returns the TypedArray even if a lookup throws.
            styledAttributes.recycle();
        }
    }

    public void setBgColor(int color) {
        cardViewBg.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public void setStrokeColor(int color) {
        cardViewStroke.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public void setTitle(String text) {
        cardViewTitle.setText(text);
    }

    public void setTitleColor(int color) {
        cardViewTitle.setTextColor(color);
    }

    public void setDrawableStart(int drawableID) {
        cardViewTitle.setCompoundDrawablesWithIntrinsicBounds(drawableID,0,0,0);
    }

    public void setTextDrawablePadding(int padding) {
        cardViewTitle.setCompoundDrawablePadding(padding);
    }

    /**
     * Values are pixels and are applied as given, without the tripling used on the attribute path.
     */
    public void setTextMargin(int left,int top,int right,int bottom) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(left,top,right,bottom);
        cardViewTitle.setLayoutParams(layoutParams);
    }

    public void setTitleTypeface(Typeface tf) {
        cardViewTitle.setTypeface(tf);
    }


    /**
     * Each string goes through Color.parseColor, which throws on input it cannot parse. Fill,
     * stroke and text are set in that order, so earlier colors are already applied when a later
     * one fails.
     */
    public void setRoundColor(String frontColor, String overColor,String textColor) {
        setBgColor(Color.parseColor(frontColor));
        setStrokeColor(Color.parseColor(overColor));
        setTitleColor(Color.parseColor(textColor));
    }
}
