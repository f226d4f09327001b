/*
 * Plays background music through one dedicated AudioSource and short sound effects through a
 * four-stream SoundPool, and also pauses, resumes and shuts down any extra AudioSource objects
 * handed out by createAudioSource. Samples are cached by path with a reference count, so loading
 * the same path twice returns the same pool id. A "reduced" flag and a separate stored music
 * volume let music be muted and later restored to the last requested level. When the screen is
 * locked or off, playMusic enters sleep mode instead of playing, and while asleep every sample
 * play request is dropped.
 */
package com.ralvanex.acountry;

import android.app.KeyguardManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.PowerManager;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class SoundManager {
    /**
     * Default effect volume as a 0..1 gain; setSoundVolume maps a 0..100 percentage onto this
     * range.
     */
    private float samplesVolume = 0.7f;
    /**
     * Last requested music level, kept even while music is muted so restoreMusicVolume and
     * playMusic can return to it.
     */
    private int musicVolume = 70;
    private boolean sleepMode = false;
    private AssetManager assets;
    private AudioManager audioManager;
    private AudioSource m_music_player = null;
    /**
     * At most four sample streams play at once; the last argument is the source quality, which
     * SoundPool ignores.
     */
    private SoundPool sound_pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
    private PowerManager m_powerManager;
    private KeyguardManager m_keyguardManager;
    /**
     * Extra players created through createAudioSource, kept so pause, resume and Shutdown reach
     * them; the main music player is not in this list.
     */
    private Vector<AudioSource> audio_sources = new Vector<AudioSource>();

	/**
	 * Maps a sample path to its pool id and reference count; a path whose load failed stays mapped
	 * to null, so the next loadSample for it tries again.
	 */
	Map<String,SampleEntry> samples_map = new HashMap<String, SampleEntry>(); 
    boolean musicVolumeReduced = false; 

    public SoundManager(AssetManager assets, AudioManager audioManagerContext) {

        this.assets = assets;
		sound_pool.setOnLoadCompleteListener(new SampleOnLoadCompleteListener());
        m_music_player = new AudioSource(this.assets);
    }
    
    /**
     * The caller should pass the source back to removeAudioSource when done, or it stays in the
     * list.
     */
    AudioSource createAudioSource() {
    	AudioSource as = new AudioSource(assets);
    	audio_sources.add(as);
    	return as;
    }
    
    public void removeAudioSource(AudioSource as) {
    	audio_sources.remove(as);
    }
    
    public boolean loadMusic(String path) {
    	
    	Logger.info("[SoundManager] start loadMusic, path: " + path); 
    	return m_music_player.loadMusic(path);
    }

    public void stopMusic() {
    	Logger.info("[SoundManager] stopMusic");
    	
        m_music_player.stopMusic();
    }

    public void setMusicVolume(int volume) {
    	// While music is reduced the new level is only stored and the player stays at zero until
    	// restoreMusicVolume.
    	if(musicVolumeReduced)
    	{
	        m_music_player.setMusicVolume(0);
	    	Logger.info("[SoundManager] (musicVolumeReduced) setMusicVolume:" + 1); 
    	}
    	else
    	{
	        m_music_player.setMusicVolume(volume);
	    	Logger.info("[SoundManager] setMusicVolume:" + volume); 
    	}
    	musicVolume = volume;
    }
    
    public void reduceMusicVolume() {
        m_music_player.setMusicVolume(0);
        musicVolumeReduced = true;
    	Logger.info("[SoundManager] reduceMusicVolume"); 
    }  


    public void restoreMusicVolume() {
        m_music_player.setMusicVolume(musicVolume);
		musicVolumeReduced = false;
    	Logger.info("[SoundManager] restoreMusicVolume"); 
    }  
    
    public boolean isMusicVolumeReduced() {
        return musicVolumeReduced;
    }  

    
    public void setKeyguardManager(KeyguardManager km) {
    	m_keyguardManager = km;
    }
    
    public void setPowerManager(PowerManager pm) {
    	m_powerManager = pm;
    }

    /**
     * Returns false when either manager was never set, so without them music always plays.
     */
    public boolean checkLockedScreen() {
    	
    	if (m_keyguardManager == null || m_powerManager == null)
    		return false;

        boolean keyguardLocked = m_keyguardManager.inKeyguardRestrictedInputMode();
    	boolean screenOn = m_powerManager.isScreenOn();

    	if (keyguardLocked || !screenOn) {
            Logger.info("[SoundManager] screen locked");
            return true;
    	}

    	return false;
    }
    
    public void playMusic(boolean looping) {
    	Logger.info("[SoundManager] playMusic");

    	// On a locked or dark screen, music is not started; sleep mode is entered instead, which
    	// pauses all players and blocks samples.
    	if(!checkLockedScreen())
            m_music_player.playMusic(looping);
    	else
    		setSleepMode(true);
    	
        // The volume is applied in both branches so a paused player resumes at the right level.
        if(musicVolumeReduced)
            m_music_player.setMusicVolume(0);
        else 
            m_music_player.setMusicVolume(musicVolume);
            
    }

    public void setSleepMode(boolean sleep) {
    	
    	Logger.info("[SoundManager] setSleepMode");	

    	sleepMode = sleep;
    	
    	if (sleep) {
        	Logger.info("[SoundManager] setSleepMode sleep");	
    		this.pauseMusic();
    	} 
    	else {
        	Logger.info("[SoundManager] setSleepMode resume after sleep");	
    		this.resumeMusic();
    	}
    }

    public void pauseMusic() {
    	Logger.info("[SoundManager] pauseMusic");
    	
    	m_music_player.pauseMusic();
    	
    	for(AudioSource as : audio_sources) {
    		Logger.info("[SoundManager] AudioSource pauseMusic");
    		as.pauseMusic();
    	}
    }

    public void resumeMusic() {
    	Logger.info("[SoundManager] resumeMusic");
    	
        m_music_player.resumeMusic();
        
    	for(AudioSource as : audio_sources) {
    		Logger.info("[SoundManager] AudioSource resumeMusic");
    		as.resumeMusic();
    	}
    }

    public boolean isPlayingMusic() {
    	
    	return m_music_player.isPlayingMusic();
    }

    public void setSoundVolume(int volume) {
    	// For example, 50 becomes 0.5f; getSoundVolume reverses this by multiplying by 100 and
    	// truncating to an int.
    	samplesVolume = 0.01f*volume;
    }

    public int getSoundVolume() {
    	
    	return (int)(100.0f*samplesVolume);
    }
    
    class SampleOnLoadCompleteListener implements SoundPool.OnLoadCompleteListener {

		@Override
		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			// A nonzero status means the asynchronous load failed; the matching path is found by
			// scanning for the entry with this id.
			if (status != 0) {
				Logger.error("[SoundManager] failed load sample " + sampleId);
				Set<Map.Entry<String, SampleEntry>> s = samples_map.entrySet();
				Iterator<Map.Entry<String, SampleEntry>> it = s.iterator();
				while(it.hasNext())
				{
					Map.Entry<String, SampleEntry> m = it.next();
					SampleEntry value = m.getValue();
					if(value != null && value.id == sampleId )
					{
						String name = m.getKey();
						
				        sound_pool.unload(sampleId);
					    // The key is kept with a null value instead of being removed, so
					    // loadSample sees no entry and loads from scratch.
					    samples_map.put(name, null);
					    break;
					}
				}
			}
		}

    }
    
    public int loadSample(String path) {

    	int soundId = -1;
    	Logger.info("[SoundManager] start loadSample, path: " + path);

    	// A cached entry returns its existing id and raises its reference count without touching
    	// the pool.
    	SampleEntry entry = samples_map.get(path);
        if(entry != null)
        {
        	soundId = entry.id;
        	entry.refs++;
        }
        else
        {
	    	try
	    	{
		    	AssetFileDescriptor afd = null;
		        try {
		        	// A missing asset throws FileNotFoundException, which is swallowed so the path
		        	// is retried as a filesystem path below.
		        	afd = assets.openFd(path);
		        } 
		        catch(FileNotFoundException e)
				{}
				
				if(afd != null)
				{
					soundId = sound_pool.load(afd, 1);
					afd.close();
					// SoundPool returns 0 when it cannot load; every failure is normalised to -1
					// for callers.
					if(soundId<=0)
					{
						Logger.error("[SoundManager] error loadSample (assets), path: " + path);
						soundId = -1;
					}
					else
					{
						entry = new SampleEntry();
						entry.id = soundId;
						entry.refs = 1;
						samples_map.put(path, entry);
			    		Logger.info("[SoundManager] success loadSample (assets), id: " + Integer.toString(soundId)+ ", path: " + path);
					}
				}
				else
				{
					soundId = sound_pool.load(path, 1);
					if(soundId<=0)
					{
						Logger.error("[SoundManager] error loadSample (fs), path: " + path);
						soundId = -1;
					}
					else
					{
				    	Logger.info("[SoundManager] success loadSample (fs), path: " + path);
						entry = new SampleEntry();
						entry.id = soundId;
						entry.refs = 1;
						samples_map.put(path, entry);
					}
				}
	    	}
	    	catch(Exception e)
	    	{
	    		Logger.error("[SoundManager] error loadSample, path: " + path + ", error: " + e.toString());
	    		soundId = -1;
	    	}
        }
        
    	return soundId;
    }
    
    public int playSample(int sample) {
    	
    	Logger.info("[SoundManager] playSample id = " + Integer.toString(sample));

    	// Returns 0 in sleep mode, the same value SoundPool.play gives on failure, so callers
    	// cannot tell the two cases apart.
    	if (sleepMode) {
    		Logger.info("[SoundManager] playSample is canceled cause sleep mode is active");
    		return 0;
    	}

        int stream = 0;
		// Priority 1, no looping (0) and normal rate (1.0f); both channels use the shared effect
		// volume.
		stream = sound_pool.play(sample, samplesVolume, samplesVolume, 1, 0, 1.0f);
        if(stream == 0)
        	Logger.info("[SoundManager] playSample failed id = " + Integer.toString(sample));
        return stream;
    }

    public int playSampleExt(int sample, int lv, int rv) {
     
    	if (sleepMode) {
    		Logger.info("[SoundManager] playSampleExt is canceled cause sleep mode is active");
    		return 0;
    	}

        int stream = 0;
		// Left and right volumes are percentages; lv 100 and rv 25 give gains 1.0 and 0.25.
		stream = sound_pool.play(sample, 0.01f*lv, 0.01f*rv, 1, 0, 1.0f);
        if(stream == 0)
        	Logger.info("[SoundManager] playSample failed");
        return stream;
    }

    public void stopSample(int stream) {

    	Logger.info("[SoundManager] stopSample");
        sound_pool.stop(stream);
    }

    public void releaseSample(int sample) {

    	Logger.info("[SoundManager] releaseSample");
    }
    
    public void Shutdown() {
    	Logger.info("[SoundManager] Shutdown");

    	// After release the pool can no longer load or play samples.
    	sound_pool.release();
    	
    	m_music_player.Shutdown();
    	
    	for(AudioSource as : audio_sources) {
    		as.Shutdown();
    	}
    }
    
    /**
     * Pool id and reference count for one cached sample path; id stays -1 until a load succeeds.
     */
    private class SampleEntry
    {
    	public int id = -1;
    	public int refs = 0;
    }
}
