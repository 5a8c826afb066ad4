/*
 * Scans an MP3 file for frame headers and records one gain value per frame without decoding audio.
 * create opens the file and calls read. read skips an ID3v2 tag, then slides a four-byte window
 * over the stream until frameLength accepts it as a layer III header, reads the rest of that frame
 * and hands it to addFrame. addFrame pulls the global_gain fields out of the side info. The first
 * frame fixes the sample rate and frame size; later headers with another rate are taken as false
 * syncs.
 */
package com.wellatec.android.niceplayer.beta.soundfile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Reads the frames of an MPEG audio layer III file without decoding it. Each frame's gain is the
 * largest global_gain of its side info, which grows with the loudness of the frame.
 */
public class CheapSoundFile
{
	public interface ProgressListener
	{
		boolean reportProgress(double fractionComplete);
	}

	private static final int[] BITRATES_V1 = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
	private static final int[] BITRATES_V2 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
	private static final int[] RATES_V1 = { 44100, 48000, 32000 };

	private int _numFrames;
	/**
	 * Grows by doubling, so it is usually longer than the frame count; only the first getNumFrames
	 * entries hold gains.
	 */
	private int[] _gains = new int[1024];
	private int _sampleRate;
	private int _samplesPerFrame;

	public static CheapSoundFile create(String path, ProgressListener l) throws IOException
	{
		if (!path.toLowerCase(Locale.US).endsWith(".mp3"))
			return null;
		CheapSoundFile f = new CheapSoundFile();
		FileInputStream fis = new FileInputStream(path);
		try {
			// A listener that returns false makes read return false, and create then returns null;
			// a file with no frames also gives null.
			if (!f.read(new DataInputStream(new BufferedInputStream(fis, 65536)), fis.getChannel().size(), l))
				return null;
		} finally {
			fis.close();
		}
		return f._numFrames > 0 ? f : null;
	}

	public int getNumFrames()
	{
		return _numFrames;
	}

	public int[] getFrameGains()
	{
		return _gains;
	}

	public int getSampleRate()
	{
		return _sampleRate;
	}

	public int getSamplesPerFrame()
	{
		return _samplesPerFrame;
	}

	private boolean read(DataInputStream in, long size, ProgressListener l) throws IOException
	{
		byte[] frame = new byte[2048];
		long pos = 0;
		int h = 0;
		try {
			in.mark(10);
			in.readFully(frame, 0, 10);
			if (frame[0] == 'I' && frame[1] == 'D' && frame[2] == '3')
			{
				// The tag size is four bytes of seven bits each. Bytes 00 00 02 01 give 2*128+1 =
				// 257, so audio starts at byte 267, or 277 when the footer flag 0x10 is set.
				pos = 10 + (((frame[6] & 0x7f) << 21) | ((frame[7] & 0x7f) << 14) | ((frame[8] & 0x7f) << 7) | (frame[9] & 0x7f));
				if ((frame[5] & 0x10) != 0)
					pos += 10;
				in.skipBytes((int) pos - 10);
			}
			else
				in.reset();
			while (true)
			{
				// h always holds the last four bytes read. After a frame it is cleared, so the
				// next header is built only from bytes after that frame.
				h = (h << 8) | in.readUnsignedByte();
				pos++;
				int len = frameLength(h);
				if (len <= 0 || len > frame.length || (_sampleRate != 0 && sampleRate(h) != _sampleRate))
					continue;
				frame[0] = (byte) (h >>> 24);
				frame[1] = (byte) (h >>> 16);
				frame[2] = (byte) (h >>> 8);
				frame[3] = (byte) h;
				in.readFully(frame, 4, len - 4);
				pos += len - 4;
				if (_sampleRate == 0)
				{
					_sampleRate = sampleRate(h);
					_samplesPerFrame = ((h >> 19) & 3) == 3 ? 1152 : 576;
				}
				h = 0;
				addFrame(frame);
				// Progress is reported every 1024 frames, with pos/size as the fraction of the
				// file consumed.
				if (l != null && (_numFrames & 1023) == 0 && !l.reportProgress((double) pos / size))
					return false;
			}
		} catch (EOFException e) {
			return true;
		}
	}

	private static int sampleRate(int h)
	{
		int version = (h >> 19) & 3;
		int rate = RATES_V1[(h >> 10) & 3];
		return version == 3 ? rate : version == 2 ? rate / 2 : rate / 4;
	}

	/** Length in bytes of the layer III frame whose header is h, or 0 if h is not one. */
	private static int frameLength(int h)
	{
		int version = (h >> 19) & 3;
		int bitrate = (h >> 12) & 15;
		if ((h >>> 21) != 0x7ff || version == 1 || ((h >> 17) & 3) != 1 || bitrate == 0 || bitrate == 15 || ((h >> 10) & 3) == 3)
			return 0;
		int kbps = version == 3 ? BITRATES_V1[bitrate] : BITRATES_V2[bitrate];
		// At 128 kbps and 44100 Hz in MPEG-1, 144000*128/44100 truncates to 417, plus 1 when the
		// padding bit is set.
		return (version == 3 ? 144000 : 72000) * kbps / sampleRate(h) + ((h >> 9) & 1);
	}

	private void addFrame(byte[] frame)
	{
		int h = ((frame[1] & 0xff) << 16) | ((frame[2] & 0xff) << 8) | (frame[3] & 0xff);
		boolean mpeg1 = ((h >> 19) & 3) == 3;
		int channels = ((h >> 6) & 3) == 3 ? 1 : 2;
		// Side info starts after the 4-byte header, or after 6 bytes when the protection bit is 0
		// and a CRC follows.
		int bit = ((h & 0x10000) == 0 ? 6 : 4) * 8;
		bit += mpeg1 ? 9 + (channels == 1 ? 5 : 3) + 4 * channels : 8 + channels;
		int gain = 0;
		for (int gr = 0; gr < (mpeg1 ? 2 : 1); gr++)
		{
			for (int ch = 0; ch < channels; ch++)
			{
				// part2_3_length takes 12 bits and global_gain starts 21 bits later. Granules with
				// a part2_3_length of 0 carry no data and do not count.
				int part23 = bits(frame, bit, 12);
				int globalGain = bits(frame, bit + 21, 8);
				if (part23 > 0 && globalGain > gain)
					gain = globalGain;
				bit += mpeg1 ? 59 : 63;
			}
		}
		if (_numFrames == _gains.length)
			_gains = Arrays.copyOf(_gains, _numFrames * 2);
		_gains[_numFrames++] = gain;
	}

	private static int bits(byte[] b, int start, int count)
	{
		int v = 0;
		for (int i = start; i < start + count; i++)
			v = (v << 1) | ((b[i >> 3] >> (7 - (i & 7))) & 1);
		return v;
	}
}
