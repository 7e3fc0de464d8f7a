/*
 * Callback that receives a newly chosen color as an int.
 */
package com.garvevik.lib.shiftcolorpicker;

public interface OnColorChangedListener {
    void onColorChanged(int newColor);
}
