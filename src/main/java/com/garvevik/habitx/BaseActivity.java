package com.garvevik.habitx;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.garvevik.utils.Utils;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Apply the theme for the activity to be created
        applyTheme();

        super.onCreate(savedInstanceState);
    }

    public void applyTheme() {
        // Apply the theme to the activity
        Utils.applyTheme();
        Utils.darkThemeNavigationBarColor(this);
    }
}
