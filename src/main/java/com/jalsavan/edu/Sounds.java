/*
 * Plays short UI sound effects through one shared SoundPool built on first use. Each play method
 * checks the sound setting in LocalStorage and, if it is on, calls playFromSoundPool, which starts
 * a new thread that builds and loads the pool once and then plays the requested key at a volume
 * scaled to the music stream.
 */
package com.jalsavan.edu;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

public class Sounds {

	static SoundPool soundPool = null;
	/**
	 * Maps each key below (1 to 7) to the id SoundPool.load returned for its raw resource; filled
	 * once when the pool is built.
	 */
	static SparseIntArray soundPoolMap = new SparseIntArray();
	/**
	 * Keys passed to playFromSoundPool, one per effect.
	 */
	static int soundbuttonClick = 1;
	static int selectAnswerButtonClick = 2;
	static int correctAnswerButtonClick = 3;
	static int wrongAnswerButtonClick = 4;
	static int introCategories = 5;
	static int introQuestions = 6;
	static int timeUp = 7;

	// loads the sound pool lazily on first use, then plays at the current music volume
	private static void playFromSoundPool(final int soundId) {
		// Each call runs on its own thread, so the first-time loading does not block the caller.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// One pool for all threads: a second sound asked before the pool exists waits for it.
				synchronized (Sounds.class) {
					if (soundPool == null) {
						// Up to 4 streams at once on the music stream.
						soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);

						soundPoolMap.put(soundbuttonClick,
								soundPool.load(App.contextOfApplication, R.raw.button_click, 1));
						soundPoolMap.put(
								selectAnswerButtonClick,
								soundPool.load(App.contextOfApplication, R.raw.answer_click, 1));
						soundPoolMap.put(correctAnswerButtonClick, soundPool.load(
								App.contextOfApplication, R.raw.answer_correct_trimmed, 1));
						soundPoolMap.put(wrongAnswerButtonClick, soundPool.load(
								App.contextOfApplication, R.raw.answer_wrong, 1));
						soundPoolMap.put(introCategories, soundPool.load(
								App.contextOfApplication, R.raw.intro_categories_trimmed, 1));
						soundPoolMap.put(introQuestions, soundPool.load(
								App.contextOfApplication, R.raw.intro_questions_trimmed, 1));
						soundPoolMap.put(timeUp,
								soundPool.load(App.contextOfApplication, R.raw.time_up, 1));
					}
				}
				AudioManager mgr = (AudioManager) App.contextOfApplication
						.getSystemService(Context.AUDIO_SERVICE);

				float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
				float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// Volume is the music stream's fraction of its maximum, e.g. 7 of 15 gives about
				// 0.47, used for both channels; at 0 nothing is heard.
				float streamVolume = streamVolumeCurrent / streamVolumeMax;

				int priority = 1;
				int no_loop = 0;
				float normal_playback_rate = 1f;
				soundPool.play(soundId, streamVolume, streamVolume, priority, no_loop,
						normal_playback_rate);
			}
		});
		thread.start();
	}

	/**
	 * All seven play methods follow this pattern; nothing plays while the sound setting is off.
	 */
	public static void buttonClick() {
		Boolean soundEnabled = LocalStorage.getEnabledSound();
		if (soundEnabled) {
			playFromSoundPool(soundbuttonClick);
		}
	}

	public static void selectAnswerButtonClick() {
		Boolean soundEnabled = LocalStorage.getEnabledSound();
		if (soundEnabled) {
			playFromSoundPool(selectAnswerButtonClick);
		}
	}

	public static void correctAnswerButtonClick() {
		Boolean soundEnabled = LocalStorage.getEnabledSound();
		if (soundEnabled) {
			playFromSoundPool(correctAnswerButtonClick);
		}
	}

	public static void wrongAnswerButtonClick() {
		Boolean soundEnabled = LocalStorage.getEnabledSound();
		if (soundEnabled) {
			playFromSoundPool(wrongAnswerButtonClick);
		}
	}

	public static void introCategories() {
		Boolean soundEnabled = LocalStorage.getEnabledSound();
		if (soundEnabled) {
			playFromSoundPool(introCategories);
		}
	}

	static void introQuestions() {
		Boolean soundEnabled = LocalStorage.getEnabledSound();
		if (soundEnabled) {
			playFromSoundPool(introQuestions);
		}
	}

	static void timeUp() {
		Boolean soundEnabled = LocalStorage.getEnabledSound();
		if (soundEnabled) {
			playFromSoundPool(timeUp);
		}
	}
}
