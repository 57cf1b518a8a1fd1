/*
 * Decodes source tracks into stereo 16-bit 44100 Hz PCM temp files, mixes them chunk by chunk into
 * one PCM file, and encodes that file to wav or mp3 with an optional fade-in and fade-out. Decoded
 * tracks gather in the singleton's shared items list: combineAsync decodes each element on the app
 * executor and appends it with a mix mode, and queueFile waits until there are as many items as
 * sources before it puts a base track at index 0. mixToFile then reads 1024 bytes per track on
 * each pass, starting later tracks at their insert times. It scales each chunk by its mode and the
 * volumes curve, and sums the chunks through a limiter whose gain is kept in a field.
 * transcodeFile picks the encoder by file extension, and both encoders pass their blocks through
 * applyFade. reset clears items, volumes, progress and gain, and starts the timer that
 * logElapsedTime reports.
 */
package com.lordavia.djmixer.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.ibbhub.mp3recorderlib.utils.LameUtil;
import com.lordavia.djmixer.application.MyApp;
import com.lordavia.djmixer.decode.AudioDecoder;
import com.lordavia.djmixer.audio.pcm.exception.CodecException;
import com.lordavia.djmixer.audio.wav.WavHeader;
import com.lordavia.djmixer.encode.MixRecorder.PcmFormat;
import com.lordavia.djmixer.encode.PcmData;
import com.lordavia.djmixer.encode.RecordElement;
import com.lordavia.djmixer.util.StorageDirs;
import com.lordavia.minionscore.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Decodes tracks to PCM, mixes them and encodes the result to wav or mp3.
 */
public class AudioMixer {

	/**
	 * Decoding, mixing and encoding all use 2 channels of 16-bit samples at 44100 Hz, so one
	 * second of PCM is 44100 * 2 * 2 = 176400 bytes, the figure behind the byte offsets in
	 * mixToFile and the encoders.
	 */
	public static final int CHANNEL_COUNT = 2;
	public static final int MP3_QUALITY = 7;
	public static final int MP3_BITRATE = 128;
	/**
	 * computeBufferSize rounds the mp3 read block up to a multiple of this many frames.
	 */
	public static final int FRAME_ALIGN = 160;
	private static final int CHANNEL_BYTES = 2;
	private static final int SAMPLE_RATE = 44100;
	/**
	 * Bytes read from each track and written to the mix in one pass of mixToFile; 1024 bytes are
	 * 256 stereo frames.
	 */
	private static final int BUFFER_SIZE = 1024;
	private static final int CHUNK_BYTES = 172;
	private static final int SAMPLE_BYTES = 2;
	/**
	 * Created lazily by getInstance; combineAsync and queueFile reach the shared items list
	 * through it.
	 */
	private static AudioMixer INSTANCE;
	private static final int PCM_MAX = 32767;
	private static final int PCM_MIN = -32768;
	/**
	 * Elements being combined; queueFile waits until all of them are decoded.
	 */
	private List<RecordElement> sources;
	/**
	 * Passes made by mixToFile, each one a 1024-byte chunk of mixed output; reset sets it back to
	 * 0.
	 */
	private int progress = 0;
	/**
	 * Holds the time of the last reset in milliseconds until logElapsedTime replaces it with the
	 * elapsed duration.
	 */
	private long startTime = 0;
	/**
	 * Limiter gain that sumWithLimiter carries between samples and chunks; 1 means no reduction.
	 */
	private double gain = 1;
	/**
	 * Tracks in mix order: index 0 is read from the first chunk, and the others are read from
	 * their insert times.
	 */
	private List<PcmData> items = new ArrayList<>();
	/**
	 * Crossfade level from 0 to 1, one entry for each twentieth of a second of mixed output, read
	 * by mixToFile.
	 */
	private List<Float> volumes = new ArrayList<>();

	public List<PcmData> getItems() {
		return items;
	}

	public int getProgress() {
		return progress;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setItems(List<PcmData> items) {
		this.items = items;
	}

	public void addVolume(float v) {
		if (volumes != null) {
			volumes.add(v);
		}
	}

	public List<Float> getVolumes() {
		return volumes;
	}

	public static AudioMixer getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new AudioMixer();
		}
		return INSTANCE;
	}

	public interface DecodeFailListener {
		void onDecodeFailed(String path);
	}

	/**
	 * 解码为pcm临时文件（已存在则直接复用），失败时返回null
	 */
	public static String decodeToTemp(String filePath, int startTime, int endTime, float insertTime) {
		// The decoder is set to the mixer's format (stereo, 2-byte samples, 44100 Hz), so every
		// temp file lines up byte for byte with the others.
		AudioDecoder audioDecoder = new AudioDecoder();
		audioDecoder.setTargetChannels(CHANNEL_COUNT);
		audioDecoder.setTargetBitWidth(CHANNEL_BYTES);
		audioDecoder.setTargetSampleRate(SAMPLE_RATE);
		boolean res;
		String dst;
		try {
			// The temp name is built from the file name, the start, end and insert times. An
			// existing file with that name is returned without decoding.
			dst = StorageDirs.getTempDir(MyApp.getAppContext()) + new File(filePath).getName() + "_" + startTime + "_" + endTime + "_" + insertTime + ".temp";
			if (new File(dst).exists()) {
				return dst;
			}
			LogUtils.debug("AudioCombineUtil  finish decode  == " + filePath + " inserttime " + insertTime / 1000f + " s");
			// Both a false result and a CodecException lead to a null return, so callers must
			// check for null.
			res = audioDecoder.tryDecode(filePath, dst, startTime, endTime);
		} catch (CodecException e) {
			LogUtils.error("AudioCombineUtil error =" + e.getMessage());
			e.printStackTrace();
			return null;
		}
		if (res) {
			return dst;
		} else {
			return null;
		}
	}

	public boolean queueFile(String filepath) {
		// Polls every 500 ms until the background decodes have added one item per source; while
		// sources is still null it does not wait at all. An interrupt is logged and the wait goes
		// on.
		while (sources != null && getInstance().getItems().size() < sources.size()) {
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Index 0 is the track mixToFile reads from the first chunk. Mode 0 gives it a fixed gain
		// of 0.7 in scaleSamples, and its insert time is 0. The method returns true in every case.
		getInstance().getItems().add(0, new PcmData(filepath, 0, 0));
		return true;
	}

	/**
	 * @param playing     是否在播的音乐
	 */
	public void combineAsync(final List<RecordElement> combineList, final RecordElement element, final boolean playing, final DecodeFailListener listener) {
		// Kept so that queueFile knows how many decoded items to wait for.
		sources = combineList;
		LogUtils.debug("MediaPlayerRecordElement  == " + element.toString());
		MyApp.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				String dst = decodeToTemp(element.getPath(), element.getStartTime(), element.getEndTime(), element.getInsertTime());
				// A failed decode is reported, yet an item with a null path is still added.
				// mixToFile drops such items before mixing, and the item still counts toward what
				// queueFile waits for.
				if (dst == null) {
					listener.onDecodeFailed(element.getPath());
				}
				// Mode 1 scales the track by 1 - volume and mode 2 by volume, so as the volume
				// curve rises the playing track fades out while the other fades in.
				if (playing) {
					getItems().add(new PcmData(dst, element.getInsertTime(), 1));
				} else {
					getItems().add(new PcmData(dst, element.getInsertTime(), 2));
				}
			}
		});
	}

	/**
	 * Mix multiple FileChannels to one FileChannel.
	 *
	 * @param inputDatas PCM编码的素材
	 * @param dest       目标文件
	 */
	public void mixToFile(List<PcmData> inputDatas, List<Float> volumes, String dest) throws IOException {
		RandomAccessFile randomAccessFile = new RandomAccessFile(dest, "rw");
		FileChannel fileChannel = randomAccessFile.getChannel();

		List<RandomAccessFile> accessFiles = new ArrayList<>();
		List<FileChannel> channels = new ArrayList<FileChannel>();
		List<PcmData> copyList = new ArrayList<>();
		copyList.addAll(inputDatas);
		// Iterates over a copy so that null-path items can be removed from inputDatas itself,
		// which is the caller's list. After this, index k of inputDatas matches channels.get(k),
		// and the insert-time and mode lookups rely on that.
		for (PcmData item : copyList) {
			if (item.getPath() == null) {
				inputDatas.remove(item);
				continue;
			} else {
				RandomAccessFile sourceFile = new RandomAccessFile(item.getPath(), "r");
				channels.add(sourceFile.getChannel());
				accessFiles.add(sourceFile);
			}
		}
		// The TreeMap keeps chunks ordered by track index and is cleared after each pass, so a
		// track that has ended or not yet started adds nothing.
		Map<Integer, byte[]> pendingList = new TreeMap<>(); // 每个文件自己的1024字节，按轨道序号
		List<FileChannel> finishedList = new ArrayList<FileChannel>();
		ByteBuffer fileDst = ByteBuffer.allocate(BUFFER_SIZE);
		ByteBuffer dataSrc = ByteBuffer.allocate(BUFFER_SIZE);
		int i = 0;
		while (true) {
			i++;
			progress = i;
			//根据背景音播放进度添加各轨道的数据到混音
			for (int track = 0; track < channels.size(); track++) {
				if (!finishedList.contains(channels.get(track))) {
					dataSrc.rewind();
					// A later track starts once the bytes mixed so far reach its insert time in
					// bytes: insertTime ms * 44100 / 1000 * 2 bytes * 2 channels. For an insert
					// time of 1000 ms that is 176400 bytes, first reached on pass 173 (173 * 1024
					// = 177152).
					if (track > 0 && i * BUFFER_SIZE >= (long) inputDatas.get(track).getInsertTime() * SAMPLE_RATE / 1000 * SAMPLE_BYTES * CHANNEL_COUNT) {
						// A read that returns 0 or -1 marks the track finished for good, and it is
						// never read again.
						if (channels.get(track).read(dataSrc) > 0) {
							dataSrc.rewind();
							byte[] bytes = new byte[BUFFER_SIZE];
							dataSrc.get(bytes);
							pendingList.put(track, bytes);
						} else {
							finishedList.add(channels.get(track));
						}
					} else if (track == 0) {
						if (channels.get(track).read(dataSrc) > 0) {
							dataSrc.rewind();
							byte[] bytes = new byte[BUFFER_SIZE];
							dataSrc.get(bytes);
							pendingList.put(track, bytes);
						} else {
							finishedList.add(channels.get(track));
						}
					}
				}
			}

			// volume samples are taken 20 times per second of output
			int position = (int) (i * (float) BUFFER_SIZE / SAMPLE_RATE / 2.0f / 2.0f * 20);
			if (position >= volumes.size()) {
				position = volumes.size() - 1;
			}
			float volume = volumes.get(position);

			//取出pendingSamples里的音频字节mix操作
			if (pendingList.size() == 0) {
				fileChannel.close();
				randomAccessFile.close();
				fileDst.clear();
				dataSrc.clear();
				for (FileChannel sourceChannel : channels) {
					sourceChannel.close();
				}
				for (RandomAccessFile sourceFile : accessFiles) {
					sourceFile.close();
				}
				return;
			}
			// mixChunk fills all 1024 bytes of fileDst. Rewinding before the write sends the whole
			// chunk, and rewinding after it lets the next put start at 0.
			mixChunk(pendingList, volume, fileDst, inputDatas);
			fileDst.rewind();
			fileChannel.write(fileDst);
			fileDst.rewind();
			pendingList.clear();
		}
	}

	/**
	 * @param pos          乐曲位置
	 * @param volume       0-1
	 */
	private static Short[] scaleSamples(List<PcmData> datas, byte[] dataArray, boolean bigEndian, int pos, float volume) {
		if (dataArray == null) {
			return null;
		}
		Short[] samples = new Short[dataArray.length / 2];
		float volumeRate = 1;
		for (int i = 0; i < samples.length; i++) {
			// per-track gain depends on the track's mix mode
			switch (datas.get(pos).getPosition()) {
				case 0:
					volumeRate = 0.7f;
					break;
				case 1:
					volumeRate = 1 - volume;
					break;
				case 2:
					volumeRate = volume;
					break;
				case 3:
					volumeRate = 1f;
					break;
			}
			// Two bytes in native order make one sample; casting the scaled float back to short
			// drops the fraction.
			samples[i] = (short) (PcmConverter.bytesToShort(dataArray[i * 2], dataArray[i * 2 + 1], bigEndian) * volumeRate);
		}
		return samples;
	}

	/**
	 * Scales every pending chunk and mixes them into dataDst.
	 */
	private void mixChunk(Map<Integer, byte[]> pendingSamples, float volume, ByteBuffer dataDst, List<PcmData> datas) {
		int smallerChunkSize = 0;
		for (byte[] dataSrcByte : pendingSamples.values()) {
			if (dataSrcByte.length > smallerChunkSize)
				smallerChunkSize = dataSrcByte.length;
		}
		smallerChunkSize = pendingSamples.size();
		// Each sample represent 2 bytes
		List<Short[]> scaledSamples = new ArrayList<>();
		byte[] emptyChunk = new byte[BUFFER_SIZE];
		// each chunk is scaled by the mode of the item it was read from
		for (Map.Entry<Integer, byte[]> pending : pendingSamples.entrySet()) {
			scaledSamples.add(scaleSamples(datas, pending.getValue(), ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN, pending.getKey(), volume));
		}
		// The summed shorts are written back in native byte order, the order they were read in.
		dataDst.put(scaledSamples.size() > 0 ? PcmConverter.shortsToBytes(sumWithLimiter(scaledSamples), ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) : emptyChunk);
	}

	/**
	 * Sums the samples, lowering the gain when the sum clips and letting it recover slowly.
	 */
	private short[] sumWithLimiter(List<Short[]> scaledSamples) {
		// The output holds 512 samples, one 1024-byte chunk, so every scaled chunk needs at least
		// 512 entries.
		short[] samples = new short[BUFFER_SIZE / 2];
		for (int i = 0; i < samples.length; i++) {
			// A single track passes through unchanged, with no gain and no clipping.
			if (scaledSamples.size() == 1) {
				samples[i] = scaledSamples.get(0)[i];
			} else {
				int value = 0;
				for (Short[] scaledSample : scaledSamples) {
					value += scaledSample[i];
				}
				// The gain is a field, so it carries over between chunks; reset restores it. It is
				// applied once to the whole sum.
				value *= gain;
				// Example: a gain of 1 and a sum of 40000 give a new gain of 32767/40000 ≈ 0.819
				// and an output of 32767. The new gain is computed from the already scaled value
				// and replaces the old one.
				if (value > Short.MAX_VALUE) {
					gain = (double) Short.MAX_VALUE / value;
					value = Short.MAX_VALUE;
				}
				// A negative overshoot gives a positive gain in the same way; a sum of -40000
				// gives about 0.819.
				if (value < Short.MIN_VALUE) {
					gain = (double) Short.MIN_VALUE / value;
					value = Short.MIN_VALUE;
				}
				// Runs on every mixed sample, and each step closes 1/32 of the gap to 1. From
				// 0.819 the next gain is about 0.825, and after 32 samples about 36% of the gap
				// remains.
				if (gain < 1) {
					gain += (1 - gain) / 32;
				}
				samples[i] = (short) value;
			}
		}
		return samples;
	}

	public String transcodeFile(String outPath, String pcmPath, boolean needFade) throws IOException {
		// The suffix match is exact and case-sensitive. A null path or any other extension returns
		// null without reading the PCM file.
		if (outPath != null) {
			if (outPath.endsWith(".wav")) {
				encodeToWav(new File(outPath), new File(pcmPath), needFade);
				return outPath;
			} else if (outPath.endsWith(".mp3")) {
				encodeToMp3(new File(outPath), new File(pcmPath), needFade);
				return outPath;
			}
		}
		return null;
	}

	public void encodeToMp3(File mp3File, File pcmFile, boolean needFade) throws IOException {
		FileOutputStream fos = null;
		FileInputStream fis = null;
		FileChannel srcChannel = null;
		FileChannel tarChannel = null;
		ByteBuffer dataSrcBuffer = null;
		IOException ex = null;
		try {
			fos = new FileOutputStream(mp3File);
			fis = new FileInputStream(pcmFile);
			srcChannel = fis.getChannel();
			tarChannel = fos.getChannel();
			long length = srcChannel.size();
			long samplesNum = length / 4; // 每通道样本数
			// 渐入渐出长度：最多2秒的双声道16位PCM
			long fadeLength = length < 705600 ? length / 4 : 352800;
			// 生成Mp3的lame编码器
			LameUtil.init(SAMPLE_RATE, CHANNEL_COUNT, SAMPLE_RATE, MP3_BITRATE, MP3_QUALITY);
			byte[] mp3;
			// Each read takes one block of the size computed by computeBufferSize.
			dataSrcBuffer = ByteBuffer.allocate(computeBufferSize());
			byte[] dataSrc = new byte[dataSrcBuffer.capacity()];
			mp3 = new byte[8480];
			long currentPosition = 0;
			int[] currentFadeIndex = new int[CHANNEL_COUNT];
			currentFadeIndex[0] = 0;
			currentFadeIndex[1] = 0;
			while (true) {
				dataSrcBuffer.clear();
				int n = srcChannel.read(dataSrcBuffer);
				// At end of input the encoder's buffered frames are flushed and written before the
				// loop ends.
				if (n == -1) {
					n = LameUtil.flush(mp3);
					if (n > 0) {
						ByteBuffer byteBuffer = ByteBuffer.allocate(n);
						byteBuffer.put(mp3, 0, n);
						byteBuffer.flip();
						tarChannel.write(byteBuffer);
					}
					break;
				} else {
					dataSrcBuffer.flip();
					// A short read, normally the last one, shrinks dataSrc to the bytes actually
					// read, so no bytes left from the previous block are encoded.
					if (dataSrcBuffer.remaining() < dataSrc.length) {
						dataSrc = new byte[dataSrcBuffer.remaining()];
						dataSrcBuffer.get(dataSrc);
					} else {
						dataSrcBuffer.get(dataSrc);
					}
					int len = dataSrc.length;
					// currentPosition is the byte offset just past this block. applyFade gets the
					// block's start and end, plus the offset where the fade-out begins.
					currentPosition = len + currentPosition;
					if (needFade) {
						dataSrc = applyFade(currentPosition - len, currentPosition, length - fadeLength, currentFadeIndex, (int) fadeLength, dataSrc);
					}
					int samples = dataSrc.length / 2;
					short[] samplesL = new short[samples / 2];
					short[] samplesR = new short[samples / 2];
					// Frames are interleaved: even samples go to the left array and odd ones to
					// the right, so each channel gets half of the samples.
					for (int i = 0; i < samples; i++) {
						short value = PcmConverter.bytesToShort(dataSrc[i * 2], dataSrc[i * 2 + 1], ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
						if (i % 2 == 0) {
							samplesL[i / 2] = value;
						} else {
							samplesR[i / 2] = value;
						}
					}
					int samplePerChannel = samples / 2;
					int encodedSize = LameUtil.encode(samplesL, samplesR, samplePerChannel, mp3);
					if (encodedSize > 0) {
						ByteBuffer byteBuffer = ByteBuffer.allocate(encodedSize);
						byteBuffer.put(mp3, 0, encodedSize);
						byteBuffer.flip();
						tarChannel.write(byteBuffer);
					}
				}
			}
		} finally {
			// Every close runs even if an earlier one fails. The last IOException is kept and
			// thrown at the end, replacing any exception from the body.
			if (fos != null) {
				try {
					fos.flush();
				} catch (IOException e) {
					ex = e;
				}
				try {
					fos.close();
				} catch (IOException e) {
					ex = e;
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					ex = e;
				}
			}
			if (srcChannel != null) {
				try {
					srcChannel.close();
				} catch (IOException e) {
					ex = e;
				}
			}
			if (tarChannel != null) {
				try {
					tarChannel.close();
				} catch (IOException e) {
					ex = e;
				}
			}
			if (dataSrcBuffer != null) {
				dataSrcBuffer.clear();
			}
			// Marks the PCM input for deletion when the JVM exits, not at once.
			pcmFile.deleteOnExit();
			if (ex != null) {
				throw ex;
			}
		}
	}

	public void encodeToWav(File wavFile, File pcmFile, boolean needFade) throws IOException {
		FileOutputStream fos = null;
		FileInputStream fis = null;
		FileChannel srcChannel = null;
		FileChannel tarChannel = null;
		ByteBuffer dataSrcBuffer = null;
		IOException ex = null;
		try {
			fos = new FileOutputStream(wavFile);
			fis = new FileInputStream(pcmFile);
			srcChannel = fis.getChannel();
			tarChannel = fos.getChannel();
			long length = srcChannel.size();
			// Frame count for the header, at 4 bytes per stereo frame.
			int samplesNum = (int) (length / 4); // 每通道样本数
			// 一秒的双声道16位PCM
			dataSrcBuffer = ByteBuffer.allocate(176400);
			byte[] dataSrc = new byte[176400];
			// The header goes out through the same buffer before any sample data; the loop clears
			// the buffer before its first read.
			byte[] headerByte = WavHeader.createHeader(SAMPLE_RATE, CHANNEL_COUNT, samplesNum);
			dataSrcBuffer.put(headerByte);
			dataSrcBuffer.flip();
			tarChannel.write(dataSrcBuffer);
			// 渐入渐出长度：最多2秒的双声道16位PCM
			long fadeLength = length < 705600 ? length / 4 : 352800;
			long currentPosition = 0;
			int[] currentFadeIndex = new int[2];
			currentFadeIndex[0] = 0;
			currentFadeIndex[1] = 0;
			while (true) {
				dataSrcBuffer.clear();
				int n = srcChannel.read(dataSrcBuffer);
				if (n == -1) {
					break;
				} else {
					dataSrcBuffer.flip();
					if (dataSrcBuffer.remaining() < dataSrc.length) {
						dataSrc = new byte[dataSrcBuffer.remaining()];
						dataSrcBuffer.get(dataSrc);
					} else {
						dataSrcBuffer.get(dataSrc);
					}
					int len = dataSrc.length;
					currentPosition = len + currentPosition;
					if (needFade) {
						dataSrc = applyFade(currentPosition - len, currentPosition, length - fadeLength, currentFadeIndex, (int) fadeLength, dataSrc);
					}
					// Unlike encodeToMp3, the left and right samples of each frame are swapped
					// before being written.
					switchFrameChannel(dataSrc);
					dataSrcBuffer.clear();
					// The block fits because dataSrc is never larger than the buffer's 176400
					// bytes.
					dataSrcBuffer.put(dataSrc);
					dataSrcBuffer.flip();
					tarChannel.write(dataSrcBuffer);
				}
			}
		} finally {
			if (fos != null) {
				try {
					fos.flush();
				} catch (IOException e) {
					ex = e;
				}
				try {
					fos.close();
				} catch (IOException e) {
					ex = e;
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					ex = e;
				}
			}
			if (srcChannel != null) {
				try {
					srcChannel.close();
				} catch (IOException e) {
					ex = e;
				}
			}
			if (tarChannel != null) {
				try {
					tarChannel.close();
				} catch (IOException e) {
					ex = e;
				}
			}
			if (dataSrcBuffer != null) {
				dataSrcBuffer.clear();
			}
			pcmFile.deleteOnExit();
			if (ex != null) {
				throw ex;
			}
		}
	}

	// Swaps left and right samples of every 16-bit stereo frame
	private void switchFrameChannel(byte[] dataSrc) {
		byte[] source = new byte[2];
		byte[] target = new byte[2];
		// A block whose length is not a whole number of 4-byte frames is left untouched.
		if (dataSrc.length % 4 != 0) {
			return;
		}
		for (int i = 0; i < dataSrc.length; i += 4) {
			source[0] = dataSrc[i];
			source[1] = dataSrc[i + 1];
			target[0] = dataSrc[i + 2];
			target[1] = dataSrc[i + 3];
			dataSrc[i] = target[0];
			dataSrc[i + 1] = target[1];
			dataSrc[i + 2] = source[0];
			dataSrc[i + 3] = source[1];
		}
	}

	/**
	 * Fades in the first fadeLength bytes and fades out the bytes from fadeBoundary on, one block
	 * at a time. currentPosition and currentPositionAppend are the block's start and end offsets.
	 * currentFadeIndex holds the fade-in and fade-out sample counters, which carry over between
	 * calls.
	 */
	private byte[] applyFade(long currentPosition, long currentPositionAppend, long fadeBoundary, int[] currentFadeIndex, int fadeLength, byte[] dataSrc) {
		// 渐入渐出
		if (currentPosition < fadeLength) {
			byte[] temp;
			// Only the block's first fadeLength bytes are processed; the rest of the block keeps
			// its samples.
			if (dataSrc.length > fadeLength) {
				temp = new byte[fadeLength];
				System.arraycopy(dataSrc, 0, temp, 0, fadeLength);
			} else {
				temp = dataSrc;
			}
			Short[] shortArray = PcmConverter.bytesToShorts(temp, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
			short[] samples = new short[shortArray.length];
			for (int i = 0; i < shortArray.length; i++) {
				// The rate climbs from 0.1 by 0.9 over fadeLength/2 samples. With fadeLength
				// 352800, sample 88200 gets 0.1 + 0.45 = 0.55.
				float rate = currentFadeIndex[0] * 0.9f / (fadeLength / 2) + 0.1f;
				samples[i] = (short) (shortArray[i] * rate);
				currentFadeIndex[0]++;
			}
			byte[] fadeData = PcmConverter.shortsToBytes(samples, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
			// A shorter result is copied over the head of the block; a result of equal length
			// replaces the block.
			if (fadeData.length != dataSrc.length) {
				System.arraycopy(fadeData, 0, dataSrc, 0, fadeData.length);
			} else {
				dataSrc = fadeData;
			}
		} else if (currentPosition >= fadeBoundary || (currentPosition < fadeBoundary && currentPositionAppend > fadeBoundary)) {
			byte[] temp = null;
			if (currentPosition >= fadeBoundary && dataSrc.length > fadeLength) {
				temp = new byte[fadeLength];
				System.arraycopy(dataSrc, dataSrc.length - fadeLength, temp, 0, fadeLength);
			} else if (currentPosition < fadeBoundary && currentPositionAppend > fadeBoundary) {
				// For a block that straddles the boundary, only the bytes past it are faded. A
				// block from 529200 to 705600 with the boundary at 647200 fades its last 58400
				// bytes.
				int fadeLengthRemain = (int) (currentPositionAppend - fadeBoundary);
				if (dataSrc.length > fadeLengthRemain) {
					temp = new byte[fadeLengthRemain];
					System.arraycopy(dataSrc, dataSrc.length - fadeLengthRemain, temp, 0, fadeLengthRemain);
				} else {
					temp = dataSrc;
				}
			} else {
				temp = dataSrc;
			}
			if (temp == null) {
				return dataSrc;
			}
			Short[] shortArray = PcmConverter.bytesToShorts(temp, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
			short[] samples = new short[shortArray.length];
			for (int i = 0; i < shortArray.length; i++) {
				// The rate falls from 1 by 1/(fadeLength/2) per sample and is held at 0.1 once it
				// would go lower.
				float rate = 1 - currentFadeIndex[1] / (fadeLength / 2 / 1.0f);
				if (rate < 0.1) {
					rate = 0.1f;
				}
				samples[i] = (short) (shortArray[i] * rate);
				currentFadeIndex[1]++;
			}
			byte[] fadeData = PcmConverter.shortsToBytes(samples, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
			if (fadeData.length != dataSrc.length) {
				// The faded bytes are copied back onto the tail of the block.
				System.arraycopy(fadeData, 0, dataSrc, dataSrc.length - fadeData.length, fadeData.length);
			} else {
				dataSrc = fadeData;
			}
		}
		return dataSrc;
	}

	private int computeBufferSize() {
		// The minimum buffer for mono 16-bit capture at 44100 Hz, used here only as the block size
		// for reading the PCM file.
		int size = AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO,
				PcmFormat.PCM_16BIT.getEncoding());
		int minSize = PcmFormat.PCM_16BIT.getBytesPerSample() * SAMPLE_RATE / 10;
		// The size is raised to at least a tenth of a second of samples, which also replaces a
		// negative error value from getMinBufferSize.
		if (size <= minSize) {
			size = minSize;
		}
		// align to frame size, i.e. each block have same times of frames
		int bytesPerSample = PcmFormat.PCM_16BIT.getBytesPerSample();
		int frames = size / bytesPerSample;
		if (frames % FRAME_ALIGN != 0) {
			// Rounds up to a whole multiple of 160 frames. With 2 bytes per sample, 8820 bytes are
			// 4410 frames; 4410 % 160 = 90, giving 4480 frames, or 8960 bytes.
			size = (frames + (FRAME_ALIGN - frames % FRAME_ALIGN)) * bytesPerSample;
		}
		return size;
	}

	public void reset() {
		// volumes is cleared only inside this check, together with items.
		if (items != null) {
			items.clear();
			volumes.clear();
		}
		progress = 0;
		gain = 1;
		// Starts the timer that logElapsedTime reads.
		startTime = Calendar.getInstance().getTimeInMillis();
	}

	public void logElapsedTime() {
		// Overwrites startTime with the milliseconds since reset, so getStartTime returns a
		// duration rather than a timestamp until the next reset.
		startTime = Calendar.getInstance().getTimeInMillis() - startTime;
		LogUtils.debug("MediaPlayerRecordElement whole time == " + startTime);
	}
}
