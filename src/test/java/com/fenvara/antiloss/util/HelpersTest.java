/*
 * Checks the app's helper and model classes under Robolectric, one test per area, each fixing a
 * rule through concrete inputs and asserted results. The two audio tests start with
 * TestHost.resetSingletons. They then reach private state by reflection (AudioPlayer's static
 * player, AlarmSoundPlayer's soundPool) and read it through Robolectric shadows. record registers
 * each file's path with ShadowMediaPlayer, so the adapter's playback can start without a real
 * audio file.
 */
package com.fenvara.antiloss.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.FrameLayout;

import com.fenvara.antiloss.TestHost;
import com.fenvara.antiloss.adapter.RecordAdapter;
import com.fenvara.antiloss.model.ApiResponse;
import com.fenvara.antiloss.model.DeviceStatus;
import com.fenvara.antiloss.model.SplashAd;
import com.fenvara.antiloss.model.TimedRecord;
import com.fenvara.antiloss.ui.DeviceComparator;
import com.fenvara.eTracker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The first commit's public helpers, each through the rules it keeps. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Builds a record and registers a media entry of 60000 ms with no preparation delay for its
     * path under StoragePaths.recordDir; without it the shadow player would have no data for that
     * source.
     */
    private static TimedRecord record(String fileName, long time) {
        TimedRecord record = new TimedRecord();
        record.setFileName(fileName);
        record.setTimestamp(time);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StoragePaths.recordDir + File.separator + fileName),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        return record;
    }

    /**
     * Play states as the assertions fix them: 1 playing, 2 paused, 0 idle. One shared player moves
     * between rows.
     */
    @Test
    public void recordRowsPlayPauseResumeAndHandOver() {
        TestHost.resetSingletons();
        List<TimedRecord> records = Arrays.asList(record("a.amr", 1L), record("b.amr", 2L));
        RecordAdapter adapter = new RecordAdapter(TestHost.app(), 80);
        final List<Integer> clicked = new ArrayList<Integer>();
        adapter.setListener((v, position) -> clicked.add(position));
        adapter.setRecords(records);
        FrameLayout parent = new FrameLayout(TestHost.app());
        View first = adapter.getView(0, null, parent);
        View second = adapter.getView(1, null, parent);

        first.findViewById(R.id.state_btn).performClick();
        // The player is read after the first click because the shadow is taken from the instance
        // AudioPlayer holds at that moment.
        ShadowMediaPlayer player = shadowOf((MediaPlayer) ReflectionHelpers.getStaticField(AudioPlayer.class, "player"));
        assertEquals(State.STARTED, player.getState());
        assertEquals(1, records.get(0).getPlayState());
        first.findViewById(R.id.state_btn).performClick();
        assertEquals(State.PAUSED, player.getState());
        assertEquals(2, records.get(0).getPlayState());
        first.findViewById(R.id.state_btn).performClick();
        assertEquals(State.STARTED, player.getState());
        assertEquals(1, records.get(0).getPlayState());

        // Starting another row resets the first row to 0 and points the same player at b.amr.
        second.findViewById(R.id.state_btn).performClick();
        assertEquals(0, records.get(0).getPlayState());
        assertEquals(1, records.get(1).getPlayState());
        assertEquals(DataSource.toDataSource(StoragePaths.recordDir + "/b.amr"), player.getDataSource());
        assertEquals(State.STARTED, player.getState());

        // The right view of another row leaves the playback alone; the playing row's stops it.
        first.findViewById(R.id.item_right).performClick();
        assertEquals(State.STARTED, player.getState());
        second.findViewById(R.id.item_right).performClick();
        assertEquals(State.STOPPED, player.getState());
        assertEquals(0, records.get(1).getPlayState());
        // item_right also reports its row to the listener, so the two clicks above give positions
        // 0 then 1.
        assertEquals(Arrays.asList(0, 1), clicked);
    }

    /**
     * Stream max is 15. Level 7 gives 11, 3 gives 5, and 12 gives 15, the max. The first argument
     * picks the sound: 7 plays alarm_music and 2 plays alarm_car.
     */
    @Test
    public void alarmSoundScalesTheVolumeAndPlaysOneStreamPerToken() {
        TestHost.resetSingletons();
        AudioManager audio = (AudioManager) TestHost.app().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setStreamMaxVolume(15);
        AlarmSoundPlayer alarm = AlarmSoundPlayer.getInstance(TestHost.app());
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(alarm, "soundPool"));

        alarm.play(7, 7, true, "AA");
        assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // AA is still playing, so this call leaves the volume at 11 and adds no playback.
        // alarm_music ends with just two entries.
        alarm.play(7, 3, false, "AA");
        assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        alarm.play(2, 3, false, "BB");
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        alarm.stop("AA");
        alarm.play(7, 12, false, "AA");
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The looping first play records loop -1. The replay after stop("AA") records loop 0.
        assertEquals(Arrays.asList(new ShadowSoundPool.Playback(8, 1f, 1f, 0, -1, 1f),
                new ShadowSoundPool.Playback(8, 1f, 1f, 0, 0, 1f)), pool.getResourcePlaybacks(R.raw.alarm_music));
        assertEquals(Collections.singletonList(new ShadowSoundPool.Playback(3, 0.5f, 0.5f, 0, 0, 1f)),
                pool.getResourcePlaybacks(R.raw.alarm_car));
    }

    @Test
    public void textAndNumberRules() throws Exception {
        // Output is upper-case hex. Input is read case-insensitively.
        assertEquals("0AF5", HexUtil.toHex(new byte[]{0x0A, (byte) 0xF5}));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xF5}, HexUtil.fromHex("0af5"));
        // An odd length drops the trailing nibble: "a5b" gives the single byte A5.
        assertArrayEquals(new byte[]{(byte) 0xA5}, HexUtil.fromHex("a5b"));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xF5}, HexUtil.fromHex(HexUtil.toHex(new byte[]{0x0A, (byte) 0xF5})));
        assertNull(HexUtil.fromHex(""));
        assertNull(HexUtil.fromHex(null));

        assertEquals("81dc9bdb52d04dc20036dbd8313ed055", Md5Util.md5("1234"));
        // md5 returns lowercase hex, and null gives an empty string rather than throwing.
        assertEquals("", Md5Util.md5(null));

        String[] labels = new String[7];
        // Boundary values around each band: 119 and 120 sit on either side of the first cut, and
        // 479 and 480 on either side of the last.
        int[] dpis = {119, 120, 160, 240, 320, 479, 480};
        for (int i = 0; i < dpis.length; i++) {
            labels[i] = ScreenUtil.getAdSizeLabel(dpis[i]);
        }
        assertArrayEquals(new String[]{"AD_L", "AD_M", "AD_H", "AD_X", "AD_XX", "AD_XX", "AD_XXX"}, labels);
        // The test device's dpi must fall in the same band as 160.
        assertEquals(ScreenUtil.getAdSizeLabel(160), ScreenUtil.getAdSizeLabel(ScreenUtil.getScreenDpi(TestHost.app())));

        // The flag "0" equals CODE_SUCCESS, and data comes back as the raw JSON text of that
        // member.
        ApiResponse<String> response = new ApiResponse<String>("{\"flag\":0,\"data\":{\"id\":7}}");
        assertEquals(ApiResponse.CODE_SUCCESS, response.getFlag());
        assertEquals("{\"id\":7}", response.getData());
        // A missing flag reads as an empty string, not null.
        assertEquals("", new ApiResponse<String>("{}").getFlag());
        try {
            // Text that is not JSON makes the constructor throw JSONException. Reaching the next
            // line fails the test.
            new ApiResponse<String>("<html>");
            throw new AssertionError("not JSON");
        } catch (JSONException expected) {
        }

        SplashAd ad = new SplashAd();
        // toString uses full-width brackets and separators and prints unset fields as null.
        assertEquals("Splash（screen:null；remark:null；url:null；dateFrom:null；dateTo:null；duration:0）", ad.toString());
        ad.setScreen("AD_XX");
        ad.setDuration(3);
        ad.setDateFrom("2020-01-01");
        assertEquals("Splash（screen:AD_XX；remark:null；url:null；dateFrom:2020-01-01；dateTo:null；duration:3）", ad.toString());
    }

    @Test
    public void statusIconsAndRecordOrder() {
        DeviceStatus device = new DeviceStatus();
        int[] icons = new int[6];
        // Only 1 maps to yellow and 3 to red. The other states shown, including -1 and 4, give
        // gray.
        int[] states = {-1, 0, 1, 2, 3, 4};
        for (int i = 0; i < states.length; i++) {
            device.setStatus(states[i]);
            icons[i] = device.getStatusIcon();
        }
        assertArrayEquals(new int[]{R.mipmap.gray, R.mipmap.gray, R.mipmap.yellow, R.mipmap.gray, R.mipmap.red,
                R.mipmap.gray}, icons);

        List<TimedRecord> records = new ArrayList<TimedRecord>(Arrays.asList(
                record("c", 1700000000300L), record("a", 1700000000100L), record("b", 1700000000200L)));
        // DeviceComparator puts records in ascending timestamp order: 100, 200, 300 give a, b, c.
        Collections.sort(records, new DeviceComparator());
        assertEquals("abc", records.get(0).getFileName() + records.get(1).getFileName() + records.get(2).getFileName());
    }

    @Test
    public void appInfoNamesThisAppAndTellsADisconnectedNetwork() {
        Context app = TestHost.app();
        assertEquals("com.fenvara.eTracker", AppInfo.getAppPackageName(app));
        assertEquals("1.0", AppInfo.getAppVersionName(app));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the default network info the app is seen as connected.
        assertFalse(AppInfo.isNetworkDisconnected(app));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // A DISCONNECTED active network and no active network at all both count as disconnected.
        assertTrue(AppInfo.isNetworkDisconnected(app));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(AppInfo.isNetworkDisconnected(app));
        // A null context reports false, not disconnected.
        assertFalse(AppInfo.isNetworkDisconnected(null));
    }
}
