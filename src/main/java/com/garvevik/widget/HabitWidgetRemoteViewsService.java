/*
 * Hands the widget host a new HabitWidgetRemoteViewsFactory built on the application context per
 * request.
 */
package com.garvevik.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class HabitWidgetRemoteViewsService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new HabitWidgetRemoteViewsFactory(getApplicationContext(), intent);
    }
}
