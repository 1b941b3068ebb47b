package com.android.clues.bl;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;

import com.android.clues.R;

public class PlaySound {
	
	int sourceid;
	private SoundPool soundPool;
	private Activity context;

	public PlaySound(Activity context){
		this.context=context;
		// Only one stream plays at a time.
		soundPool=new SoundPool(1,AudioManager.STREAM_SYSTEM,5);
	}
	
	/**
	 * Each call loads the sound again and plays it when loading ends; the value returned is the
	 * sample id, not a stream id.
	 */
	public int playMusic(){   	
	  sourceid=soundPool.load(context, R.raw.soundjgb, 0);
	  soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
		
		@Override
		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			// A volume of 2 is outside the range SoundPool accepts, so it plays at full volume.
			soundPool.play(sourceid, 2, 2, 0, 0, 1);
		}
	});
      
      return sourceid;
	}
	
	public void stopMusic(int streamID){
		soundPool.stop(streamID);
	}
}
