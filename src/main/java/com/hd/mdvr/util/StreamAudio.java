/*
 * Streams 8 kHz mono audio on a background thread. play() stops any running thread, calls
 * initAudioQueue and starts run(). run() repeatedly pulls μ-law bytes from the native GetAudio,
 * expands each one into a 16-bit sample with ULAW.ulaw2linear, writes the samples to an AudioTrack
 * and starts or halts playback depending on how much data has arrived. stop() ends the loop and
 * waits for the thread before calling uninitAudioQueue.
 */
package com.hd.mdvr.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.Arrays;

public class StreamAudio implements Runnable {
	private static final int SAMPLING_RATE = 8000;
	private Thread mThread = null;
	/**
	 * Volatile so the playback thread sees a change made by stop().
	 */
	private volatile boolean mStop = true;
    AudioTrack track = null;
	
	/* start */
	public void play() {
		if (mThread != null)
			stop();
		initAudioQueue();
		mThread = new Thread(this);
		mStop = false;
		mThread.start();
	}
	
	/* stop */
	public void stop() {
		if(mThread != null) {
			// The interrupt cuts the 10 ms sleep short, and mStop ends the loop. join waits for
			// run() to release the track before the native queue is torn down.
			mThread.interrupt();
			mStop = true;
			try {
				mThread.join();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			mThread = null;
			uninitAudioQueue();
		}
	}
	
	private AudioTrack initAudioTrack(int bufferSize) {
		return new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLING_RATE,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				bufferSize,
				AudioTrack.MODE_STREAM);
	}
	

	@Override
	public void run() {
		int trackWriteSize = 0;
		track = null;
		int bufferSize = AudioTrack.getMinBufferSize (SAMPLING_RATE,   
	            AudioFormat.CHANNEL_OUT_MONO,
	            AudioFormat.ENCODING_PCM_16BIT);
		
		Log.i("audioDebug", "audio buffer size : " + bufferSize);
		

		// One short per input byte, because each μ-law byte decodes to exactly one sample.
		byte[] buffer = new byte[bufferSize*4];
		short[] lieaner = new short[bufferSize*4];
		Log.e("iUMS", "bufferSize : " + bufferSize);
		Arrays.fill(buffer, (byte) 127);
		Arrays.fill(lieaner, (short) 127);
		
		
		track = initAudioTrack(bufferSize*4);
		while (!mStop) {
			// A result of zero or less is handled as "no data".
			int readSize = GetAudio(buffer);
			if (readSize > 0) {
				for (int i=0; i<readSize; i++) {
					lieaner[i] = ULAW.ulaw2linear(buffer[i]);
				}
				// A running total of samples written that is never reset. Playback starts only
				// once the total exceeds bufferSize, so data is queued before the track plays.
				trackWriteSize += track.write(lieaner, 0, readSize);
				if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING && trackWriteSize > bufferSize) {
					track.play();
					Log.i("audioDebug", "track play!");
				} 
				else if(track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && trackWriteSize <= bufferSize) {
						track.pause();
						Log.i("audioDebug", "track Pause");
				}
			}
			else {
				// When no data arrives the track is stopped and flushed. The next data restarts
				// it, because the total is already past bufferSize.
				if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					track.stop();
					track.flush();
					Log.i("audioDebug", "track stop!");
				}
			}
			
        	try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// the loop ends through mStop
			}
           
		}
		
		// The track is released on every exit from the loop, after stopping it if it is playing.
		if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			track.stop();
			Log.i("audioDebug", "track stop!");
			
			track.flush();
			Log.i("audioDebug", "track flush!");
		}
		
		track.release();
		Log.i("audioDebug", "track release!");
	}
	
	public void trackPause() {
		// track is null until run() creates it.
		if ( track != null) {
			if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				track.pause();
				Log.i("audioDebug", "track pause ");
			}
		}

	}
	
    private native int GetAudio(byte []buffer);
	private native int initAudioQueue(); 
	private native int uninitAudioQueue(); 
	private native int msleep(int milliSec); 
	
	static final boolean TEST_MODE = Define.DEBUG;
}
