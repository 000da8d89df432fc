/*
 * Opens each screen through its launcher entry and checks the action-bar title, the transport
 * controls, the track titles in order, the current mark on the first row only, and the menu of the
 * second row. checkScreen does all of this for one screen; telephony decides whether the ringtone
 * entry must appear in that menu. The AspectRatioImageView test measures the view alone inside an
 * ancestor found by id and checks both adjust modes.
 */
package com.obbevik.christiannodal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 2: each screen, opened as the launcher opens it, shows its own title, the transport
 * controls and its own track list, with the current track marked; a long press on a row opens that
 * track's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void audio626287ShowsItsPlainList() throws Exception {
        // The four titles must match the rows on screen in this order, including the live-stream
        // row.
        checkScreen(Audio626287.class, R.string.Audio626287_activity_title, true,
                "Morning Tone", "Noon Tone", "Evening Tone", "Live Stream");
    }

    /** Without telephony the menu offers no ringtone. */
    @Test
    public void audio626290ShowsItsExpandedM3uList() throws Exception {
        checkScreen(Audio626290.class, R.string.Audio626290_activity_title, false,
                "Hymn One", "Hymn Two", "Hymn Three");
    }

    @Test
    public void audio626546ShowsItsExpandedPlsList() throws Exception {
        checkScreen(Audio626546.class, R.string.Audio626546_activity_title, true,
                "Ballad One", "Ballad Two", "Ballad Three");
    }

    /** One side follows the other, inside the share of the ancestor that the ratios allow. */
    @Test
    public void aspectRatioImageViewKeepsItsRatioInsideTheAncestorLimit() {
        Context context = new Host().app;
        // Each pass builds a new ancestor and view, so the two modes do not share measurement
        // state.
        for (String adjust : new String[] {"width", "height"}) {
            FrameLayout ancestor = new FrameLayout(context);
            ancestor.setId(R.id.music_controls);
            // The ancestor is 400 by 400; a 0.5 ratio allows the adjusted side 200 of it.
            ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
            AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.ariv_adjust, adjust)
                    .addAttribute(R.attr.ariv_parentId, "@id/music_controls")
                    .addAttribute(adjust.equals("width") ? R.attr.ariv_widthRatio : R.attr.ariv_heightRatio, "0.5")
                    .build());
            // The 200 by 100 bitmap gives a 2:1 width-to-height ratio that the other side follows.
            view.setImageDrawable(new BitmapDrawable(context.getResources(),
                    Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
            ancestor.addView(view);
            // The 800 EXACTLY specs exceed the ancestor, so only the ancestor limit and the image
            // ratio can set the size.
            view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            // With "width", width is capped at 0.5 × 400 = 200 and height follows at 100; with
            // "height", height is capped at 200 and width follows at 2 × 200 = 400.
            int expectedWidth = adjust.equals("width") ? 200 : 400;
            assertEquals(adjust, expectedWidth, view.getMeasuredWidth());
            assertEquals(adjust, expectedWidth / 2, view.getMeasuredHeight());
        }
    }

    private void checkScreen(Class<? extends AppCompatActivity> screen, int titleRes, boolean telephony,
                             String... tracks) throws Exception {
        Host host = new Host();
        // GSM stands for having telephony; NONE removes the ringtone entry from the expected menu.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(telephony ? TelephonyManager.PHONE_TYPE_GSM : TelephonyManager.PHONE_TYPE_NONE);
        host.service(AudioService.class);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        ResolveInfo entry = null;
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Only a launcher activity matches, so a screen missing from the launcher leaves entry
            // null and fails below.
            if (info.activityInfo.name.equals(screen.getName())) {
                entry = info;
            }
        }
        assertNotNull("launcher entry", entry);
        AppCompatActivity activity = Robolectric.buildActivity(screen,
                new Intent(launcher).setClassName(host.app, entry.activityInfo.name)).setup().get();
        host.run();

        String title = activity.getString(titleRes);
        assertEquals(title, activity.getSupportActionBar().getTitle().toString());
        for (int control : new int[] {R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.indicator_shuffle,
                R.id.indicator_repeat}) {
            // The resource entry name becomes the failure message, naming the control that is not
            // shown.
            assertTrue(activity.getResources().getResourceEntryName(control), activity.findViewById(control).isShown());
        }

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Every row is expected to be laid out; a row off screen has no view holder and would
            // throw here.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            shown.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
            // Only row 0 shows the current mark, matching the first track as the current one when
            // the screen opens.
            assertEquals("current mark on row " + i, i == 0, row.findViewById(R.id.row_current).isShown());
        }
        assertEquals(Arrays.asList(tracks), shown);

        // Row 1 is used so the menu's title has to name that row's track, not the current one.
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
        assertEquals(tracks[1], shadowOf(menu).getTitle().toString());
        List<String> items = new ArrayList<>();
        // The expected order is track info, ringtone when telephony is present, notification,
        // alarm and share.
        items.add(activity.getString(R.string.audio_context_menu_track_info));
        if (telephony) {
            items.add(activity.getString(R.string.audio_context_menu_ringtone));
        }
        items.add(activity.getString(R.string.audio_context_menu_notification_sound));
        items.add(activity.getString(R.string.audio_context_menu_alarm_sound));
        items.add(activity.getString(R.string.audio_context_menu_share));
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // Each adapter item's text is compared with the strings, so both the labels and their
            // order must match.
            offered.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        assertEquals(items, offered);
    }
}
