/*
 * Plays alarm sounds. An instance owns a SoundPool for the bundled soundjgb clip, and the static
 * helpers play the device's default notification tone once through a MediaPlayer.
 */
package com.android.clues.bl;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;

import com.android.clues.R;

import java.io.IOException;

public class PlaySound {
	
	int sourceid;
	private SoundPool soundPool;
	private Activity context;

	public PlaySound(Activity context){
		this.context=context;
		// Allows at most one stream at a time, on STREAM_SYSTEM.
		soundPool=new SoundPool(1,AudioManager.STREAM_SYSTEM,5);
	}
	
	public int playMusic(){   	
	  // The sample is loaded again on each call, and playback starts from the load listener: once,
	  // at normal rate. The value returned is the sample ID from load.
	  sourceid=soundPool.load(context, R.raw.soundjgb, 0);
	  soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
		
		@Override
		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			soundPool.play(sourceid, 2, 2, 0, 0, 1);
		}
	});
      
      return sourceid;
	}
	
	public void stopMusic(int streamID){
		soundPool.stop(streamID);
	}

	/**
	 * 用系统默认通知铃声建一个不循环的播放器；没有Context或没有设置通知铃声时为null，不播放
	 */
	public static MediaPlayer notificationPlayer(Context context) {
		Uri sound = context == null ? null
				: RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		MediaPlayer player = sound == null ? null : MediaPlayer.create(context, sound);
		if (player != null) {
			player.setLooping(false);
			try {
				player.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return player;
	}

	/**
	 * 播放一次通知铃声，播完释放播放器
	 */
	public static void playNotification(Context context) {
		// The completion listener releases the player after one playback; when no player can be
		// made, nothing plays.
		MediaPlayer player = notificationPlayer(context);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
	}
}
