/*
 * Records microphone audio as AMR narrowband into a file under SOUND_CACHE_PATH and reports a
 * smoothed loudness level. start(String) builds and starts a single MediaRecorder held in
 * mRecorder, and stop releases it. pause suspends the recorder on API 24 and later, but stops and
 * releases it on older systems. start() resumes only a recorder that is paused. getAmplitudeEMA is
 * meant to be polled during recording, since each call folds one new reading into mEMA.
 */
package com.wu.family.utils.audio;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 录音机
 * 
 */
public class SoundRecorder {

	/**
	 * 录音输出文件的根目录
	 */
	public static final String ROOT_PATH = Environment.getExternalStorageDirectory() + "/family/";
	/**
	 * 录音文件的缓存目录
	 */
	public static final String SOUND_CACHE_PATH = ROOT_PATH + ".sound/";
	/**
	 * 指数移动平均(音量大小使用)
	 */
	private static final double EMA_FILTER = 0.6;
	/**
	 * 录音
	 */
	private MediaRecorder mRecorder = null;
	/**
	 * 是否处于暂停状态
	 */
	private boolean mPaused = false;
	/**
	 * 音量
	 */
	private double mEMA = 0.0;

	/**
	 * 开始录音
	 * 
	 * @param outfile
	 *            录音输出文件名（含后缀），为空时按当前时间生成
	 */
	public void start(String outfile) {
		File file = new File(SOUND_CACHE_PATH);
		if (!file.exists()) {
			file.mkdirs();
		}
		// A null or empty name becomes the current time to the second plus ".amr".
		if (outfile == null || outfile.equals("")) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
			outfile = formatter.format(curDate) + ".amr";
		}
		/*
		 * 输出格式为AMR_NB，以.amr作为文件后缀
		 */
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Configuration happens only when no recorder exists; otherwise prepare and start run
			// on the existing one with its earlier output file.
			if (mRecorder == null) {
				mRecorder = new MediaRecorder();
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mRecorder.setOutputFile(SOUND_CACHE_PATH + outfile);
			}
			try {
				mRecorder.prepare();
				mRecorder.start();
				// Resets the average so a new recording does not inherit the previous loudness.
				mEMA = 0.0;
			} catch (IllegalStateException e) {
				System.out.print(e.getMessage());
				// Releasing and clearing the recorder on failure makes the next start build a
				// fresh one.
				mRecorder.release();
				mRecorder = null;
				mPaused = false;
			} catch (IOException e) {
				System.out.print(e.getMessage());
				mRecorder.release();
				mRecorder = null;
				mPaused = false;
			}
		}

	}

	public synchronized void stop() {
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
			mPaused = false;
		}
	}

	/**
	 * 语音暂停
	 */
	public void pause() {
		if (mRecorder != null && !mPaused) {
			// MediaRecorder.pause exists only from API 24. Below that, pausing ends the recording
			// while mPaused stays false, so start() cannot resume it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				mRecorder.pause();
				mPaused = true;
			} else {
				mRecorder.stop();
				mRecorder.release();
				mRecorder = null;
			}
		}
	}

	public void start() {
		if (mRecorder != null && mPaused) {
			mRecorder.resume();
			mPaused = false;
		}
	}
	
    /**
     * 振幅（最大振幅除以270），未录音时为0
     */
    public double getAmplitude() {
        if (mRecorder != null)
        {
            // getMaxAmplitude reports the peak since its previous call; a peak of 27000 gives 100.
            double amp =(mRecorder.getMaxAmplitude() / 270.0);
            return amp;
        }
            
        else
            return 0;

    }

	/**
     * 振幅的指数移动平均
     * 使用getAmplitude()取出振幅，并使用EMA_FILTER进行平滑处理，
     * 返回振幅的EMA值
     */
    public double getAmplitudeEMA() {
        double amp = getAmplitude();
        // Weights the new reading at 0.6: starting from 0 with readings of 100, the value goes to
        // 60, then 0.6*100 + 0.4*60 = 84.
        mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
        return mEMA;
    }

	/**
	 * 删除音频文件
	 * 
	 * @param fileName
	 *            文件名或缓存目录下的完整路径
	 */
	public void delete(String fileName) {
		// A bare name is placed in the cache directory; a string that already contains the cache
		// path is used as it is.
		if (!fileName.contains(SOUND_CACHE_PATH)) {
			fileName = SOUND_CACHE_PATH + fileName;
		}
		File file = new File(fileName);
		if (file.exists()) {
			file.delete();
		}

	}

	public String getCachePath() {
		return SOUND_CACHE_PATH;
	}
}
