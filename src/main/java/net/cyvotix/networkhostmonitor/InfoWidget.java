package net.cyvotix.networkhostmonitor;

import android.appwidget.AppWidgetProvider;

/**
 * Home-screen widget (layout widget). PingService.buildUpdate writes each run's summary and time
 * into every placed InfoWidget; until the first run it shows the layout's text.
 */
public class InfoWidget extends AppWidgetProvider {
}
