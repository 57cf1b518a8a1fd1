/*
 * Holds one PCM clip placement: the file path, the recording time at which it started playing, and
 * the offset within the audio to play from; the four STATE_ constants name playback states 0 to 3.
 */
package com.lordavia.djmixer.encode;

public class PcmData {
	private String path;  //pcm路径
	private int inserttime; //开始播放时的录制时间
	private int position;   //从音频的position开始播放
	//状态
	public static final int STATE_IDLE = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_COMPLETE = 3;

	public PcmData(String path, int inserttime, int position) {
		super();
		this.path = path;
		this.inserttime = inserttime;
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	@Override
	public String toString() {
		// The path field is labelled pcmdata in this output.
		return "MediaPlayerPcmData{" +
				"pcmdata='" + path + '\'' +
				", inserttime=" + inserttime +
				", position=" + position +
				'}';
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getInsertTime() {
		return inserttime;
	}

	public void setInsertTime(int inserttime) {
		this.inserttime = inserttime;
	}
	
}
