/*
 * Robolectric tests of the home-screen widget and the launch path it opens. Pinning goes through
 * the widget manager when the launcher supports it and otherwise shows an explanation dialog.
 * Creating widgets runs the provider's update, which fills each card; clicking a card's action
 * starts MainActivity with the boolean extra open. That intent opens the in-app page directly both
 * for a fresh activity and, via onNewIntent, for one already showing the home screen.
 */
package de.galdalio.portfolio;

import static de.galdalio.portfolio.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EntryWidgetTest {
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));

    @Test public void pinsWidgetOrExplains() {
        widgets.setRequestPinAppWidgetSupported(true);
        MainActivity activity = start();
        tap(content(activity), "Startbildschirm-Widget hinzufügen");
        // No dialog means the pin request went to the widget manager; dialogs from other tests do
        // not leak because Robolectric resets its dialog tracking between tests.
        assertNull(ShadowDialog.getLatestDialog());

        widgets.setRequestPinAppWidgetSupported(false);
        tap(content(activity), "Startbildschirm-Widget hinzufügen");
        assertEquals("Dein Startbildschirm-Widget", shadowOf(dialog()).getTitle().toString());
    }

    @Test public void updateFillsCardsThatOpenTheApp() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        String app = "de.galdalio.monsters";
        // Creates two widgets from the widget_card layout and runs the provider's update on them;
        // the resources live under de.galdalio.monsters, not the Java package.
        int[] ids = widgets.createWidgets(EntryWidget.class, resources.getIdentifier("widget_card", "layout", app), 2);
        int titleId = resources.getIdentifier("widget_title", "id", app), actionId = resources.getIdentifier("widget_action", "id", app);
        for (int id : ids) {
            View card = widgets.getViewFor(id);
            TextView title = card.findViewById(titleId), action = card.findViewById(actionId);
            assertEquals("AffordMonsters", title.getText().toString());
            assertEquals("Offline öffnen →", action.getText().toString());
        }
        // Uses the second card to show that every card, not only the first, carries the launch
        // intent.
        widgets.getViewFor(ids[1]).findViewById(actionId).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("open", false));

        MainActivity fresh = start(open);
        // A fresh activity started with open=true skips the home screen and loads the bundled
        // index page at once.
        assertEquals(PAGE, shadowOf(views(content(fresh), WebView.class).get(0)).getLastLoadedUrl());

        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        // Started normally, the activity shows the home screen, which has no WebView.
        assertTrue(views(content(running.get()), WebView.class).isEmpty());
        // Delivering the widget intent to the running activity switches it to the in-app page.
        running.newIntent(open);
        assertEquals(PAGE, shadowOf(views(content(running.get()), WebView.class).get(0)).getLastLoadedUrl());
    }
}
