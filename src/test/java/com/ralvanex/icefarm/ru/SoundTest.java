/*
 * Checks SoundManager's music and sample playback, both inside a launched game and on instances
 * built directly, by watching Robolectric's shadow media player, sound pool and audio manager.
 * setUp registers theme.ogg as playable media and keeps each new MediaPlayer in the music field,
 * so the assertions always look at the latest player. Audio focus changes are made by calling the
 * listener from the game's last focus request, and screen changes by setting power and keyguard
 * state before broadcasting. Music volume is read from the player's left channel and sample volume
 * from sound pool playbacks.
 */
package com.ralvanex.icefarm.ru;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.PowerManager;

import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.SoundManager;
import com.ralvanex.host.Device;
import com.ralvanex.host.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: music, samples, audio focus and the screen lock. theme.ogg is the tests' asset (src/test/assets). */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    private MediaPlayer music;
    private ActivityController<IceFarm> controller;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        // Each new player replaces the captured one, so music points at the player from the latest
        // load.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> music = player);
        // the media player knows the asset by its place in the apk
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd("theme.ogg")) {
            // Registers the asset with a 60000 ms length and no preparation delay, so the shadow
            // player can prepare it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    @After
    public void tearDown() {
        if (controller != null) {
            Device.close(controller);
        }
    }

    private float volume() {
        return shadowOf(music).getLeftVolume();
    }

    private static ShadowSoundPool pool(SoundManager sound) {
        // Reads the private sound_pool field by reflection; renaming that field breaks these
        // tests.
        return shadowOf((SoundPool) ReflectionHelpers.getField(sound, "sound_pool"));
    }

    private void screen(String action, boolean on, boolean locked) {
        // Interactive and locked state are set before the broadcast, so the receiver finds the new
        // state when it runs.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(locked);
        app.sendBroadcast(new Intent(action));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void musicSleepsOnFocusLossAndScreenOffAndWakesOnGainAndUnlock() throws Exception {
        controller = Device.launch();
        SoundManager sound = GameMain.instance().getSoundManager();
        assertTrue(sound.loadMusic("theme.ogg"));
        sound.playMusic(true);
        assertTrue(music.isPlaying());
        assertTrue(music.isLooping());
        // Music starts at a volume of 0.7.
        assertEquals(0.7f, volume(), 0.001f);

        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        // A short focus loss stops the music and sets its volume to 0; gaining focus again
        // restores both.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(sound.isPlayingMusic());
        assertEquals(0f, volume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(sound.isPlayingMusic());
        assertEquals(0.7f, volume(), 0.001f);

        controller.pause().stop();
        // While the activity is stopped, a regained focus does not start the music; only the
        // resume does.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(sound.isPlayingMusic());
        controller.restart().resume();
        assertTrue(sound.isPlayingMusic());

        screen(Intent.ACTION_SCREEN_OFF, false, false);
        assertFalse(sound.isPlayingMusic());
        // The screen coming on while still locked keeps the music off until the user is present.
        screen(Intent.ACTION_SCREEN_ON, true, true);
        assertFalse(sound.isPlayingMusic());
        screen(Intent.ACTION_USER_PRESENT, true, false);
        assertTrue(sound.isPlayingMusic());

        // lost for good: after a stop and a resume the focus is asked for again and the music comes back
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        ShadowAudioManager.AudioFocusRequest asked = audio.getLastAudioFocusRequest();
        controller.pause().stop().restart().resume();
        shadowOf(getMainLooper()).idle();
        // After the permanent loss, the resume must make a new focus request.
        assertNotEquals(asked, audio.getLastAudioFocusRequest());
        assertTrue(sound.isPlayingMusic());
        assertEquals(0.7f, volume(), 0.001f);

        Device.close(controller);
        // Close abandons focus with the same listener that was used for the request.
        assertSame(focus, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void refusedFocusHoldsTheMusicDownUntilARetryIsGranted() throws Exception {
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        controller = Device.launch();
        SoundManager sound = GameMain.instance().getSoundManager();
        // A refused focus at launch holds the music volume down from the start.
        assertTrue(sound.isMusicVolumeReduced());
        assertTrue(sound.loadMusic("theme.ogg"));
        sound.playMusic(false);
        assertTrue(music.isPlaying());
        assertEquals(0f, volume(), 0f);
        // Setting volume 50 while held down still plays at 0.
        sound.setMusicVolume(50);
        assertEquals(0f, volume(), 0f);

        ShadowAudioManager.AudioFocusRequest asked = audio.getLastAudioFocusRequest();
        // A retry within 500 ms must make a new focus request.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(sound.isMusicVolumeReduced());
        assertNotEquals(asked, audio.getLastAudioFocusRequest());

        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(sound.isMusicVolumeReduced());
        // Once focus is granted, the volume set earlier applies (50 gives 0.5) and the menu sample
        // is played.
        assertEquals(0.5f, volume(), 0.001f);
        assertTrue(pool(sound).wasPathPlayed("menu"));
        asked = audio.getLastAudioFocusRequest();
        // After the grant, no further requests are made in the next second.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertSame(asked, audio.getLastAudioFocusRequest());
    }

    @Test
    public void samplesLoadOncePerPathAndStaySilentWhileAsleep() {
        // Built without a launched game; the second argument is null.
        SoundManager sound = new SoundManager(app.getAssets(), null);
        String path = "/sdcard/click.ogg";
        int id = sound.loadSample(path);
        assertTrue(id > 0);
        // Loading the same path again returns the same id.
        assertEquals(id, sound.loadSample(path));

        sound.setSoundVolume(40);
        sound.setSleepMode(true);
        // In sleep mode both play calls return 0 and nothing reaches the pool.
        assertEquals(0, sound.playSample(id));
        assertEquals(0, sound.playSampleExt(id, 50, 100));
        assertFalse(pool(sound).wasPathPlayed(path));
        sound.setSleepMode(false);
        assertNotEquals(0, sound.playSample(id));
        assertNotEquals(0, sound.playSampleExt(id, 50, 100));
        ShadowSoundPool.Playback first = pool(sound).getPathPlaybacks(path).get(0);
        // Sound volume 40 gives 0.4 on the first playback, and an argument of 100 gives 1.0 on the
        // second.
        assertEquals(0.4f, first.leftVolume, 0.001f);
        assertEquals(1.0f, pool(sound).getPathPlaybacks(path).get(1).rightVolume, 0.001f);

        // a sample that fails to decode is loaded anew next time
        pool(sound).notifyPathLoaded(path, false);
        // A failed load event makes the manager forget the path, so the next load gets a new id.
        assertNotEquals(id, sound.loadSample(path));
    }

    @Test
    public void missingMusicLoadsNothingAndPlaysNothing() {
        SoundManager sound = new SoundManager(app.getAssets(), null);
        assertTrue(sound.loadMusic("theme.ogg"));
        // A failed load leaves nothing to play, even though theme.ogg had been loaded before it.
        assertFalse(sound.loadMusic("missing.ogg"));
        sound.playMusic(true);
        assertFalse(sound.isPlayingMusic());
        // a path that is no asset is played from the file system
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/theme.ogg"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The file path needs its own media info, since it is not opened as an asset.
        assertTrue(sound.loadMusic("/sdcard/theme.ogg"));
    }
}
