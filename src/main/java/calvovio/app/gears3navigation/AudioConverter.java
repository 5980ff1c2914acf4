/*
 * Encodes a raw audio file into a mono AAC-LC track at 24000 Hz and 32 kbit/s inside an MPEG-4
 * file, and reports how long the input lasts. The input is treated as 2-byte samples at the same
 * rate, and that is what the timestamps and the duration are computed from. The single static
 * method runs one loop on the calling thread. Each pass fills every free encoder input buffer it
 * can get, then drains every output buffer that is ready. The muxer track is added and the muxer
 * started only when the encoder reports its output format. I/O errors are logged, and a result is
 * still returned.
 */
package calvovio.app.gears3navigation;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioConverter {

	/**
	 * Holds the input duration, which is derived from the bytes read and not from the encoded
	 * output.
	 */
	public static class ConversionResult {
		double durationSeconds;
	}

	public static ConversionResult convert(String inputFilePath, String outputFilePath) {

		Log.e("AudioConverter", "start:" + outputFilePath);

		// Lowers the priority of the calling thread for the rest of its run, not just for this
		// method.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		MediaCodec codec;
		// Every dequeue call waits at most 5000 µs, so neither inner loop can block indefinitely.
		final int kTimeOutUs = 5000;
		double presentationTimeUs = 0;
		int totalBytesRead = 0;
		int percentComplete = 0;
		double durationSeconds = 0.0;

		ConversionResult result = new ConversionResult();

		// The same value is the encoder sample rate, the divisor for timestamps and the size of
		// the read buffer.
		int sampleRate = 24000;

		try {
			File inputFile = new File(inputFilePath);
			FileInputStream fis = new FileInputStream(inputFile);

			File outputFile = new File(outputFilePath);

			// Any existing output file is removed before MediaMuxer creates it afresh.
			if(outputFile.exists()){
				outputFile.delete();
			}

			MediaMuxer mux = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

			MediaFormat outputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1);
			outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
			outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

			codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
			codec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();

			ByteBuffer[] codecInputBuffers  = codec.getInputBuffers();
			ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

			// start the loop
			boolean sawOutputEOS = false;
			boolean sawInputEOS = false;
			int trackIndex = 0;

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            int byteBufferSize = sampleRate;
            byte[] tempBuffer = new byte[byteBufferSize];

            while (!sawOutputEOS)
            {
            	// feed input until the encoder has no free input buffer or the input is exhausted
            	int inputBufIndex = 0;
            	// The loop ends once dequeueInputBuffer returns -1 (no free buffer within the
            	// timeout) or the input is exhausted. Control then moves to draining, so the
            	// encoder can free buffers.
            	while (inputBufIndex != -1 && !sawInputEOS)
            	{
            		inputBufIndex = codec.dequeueInputBuffer(kTimeOutUs);

            		if (inputBufIndex >= 0)
            		{
            			ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
            			dstBuf.clear();
            			// After clear() the limit is the buffer's capacity, so each read is capped
            			// by what one encoder input buffer can hold.
            			int bytesRead = fis.read(tempBuffer, 0, dstBuf.limit());
            			Log.i("bytesRead", "Read " + bytesRead + "  totalBytesRead " + totalBytesRead + "  presentationTimeUs " + presentationTimeUs);

            			if (bytesRead == -1) // -1 implies EOS
            			{
            				sawInputEOS = true;
            				// End of stream is signalled with an empty buffer that carries the
            				// timestamp reached so far.
            				codec.queueInputBuffer(inputBufIndex, 0, 0, (long)presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            			}
            			else
            			{
            				totalBytesRead += bytesRead;
            				dstBuf.put(tempBuffer, 0, bytesRead);
            				// The chunk is queued with the timestamp of its start. The timestamp
            				// is then moved to its end: for example, 48000 bytes read in total is
            				// 24000 samples, and 1000000 * 24000 / 24000 gives 1,000,000 µs.
            				codec.queueInputBuffer(inputBufIndex, 0, bytesRead, (long)presentationTimeUs, 0);
            				presentationTimeUs = 1000000l * (totalBytesRead / 2) / sampleRate;

            				// This is updated on every chunk, so after the input ends it holds the
            				// end time of the last chunk, here 1.0 s.
            				durationSeconds = presentationTimeUs * 0.000001;
            			}
            		}
            	}

            	int res = 0;
            	// Drains output until dequeue returns INFO_TRY_AGAIN_LATER.
            	while (res != MediaCodec.INFO_TRY_AGAIN_LATER)
            	{
            		res = codec.dequeueOutputBuffer(info, kTimeOutUs);

            		if (res >= 0)
            		{
                        ByteBuffer outBuf = codecOutputBuffers[res];

                        // Narrows the buffer to the valid bytes that the encoder reported in info.
                        outBuf.position(info.offset);
                        outBuf.limit(info.offset + info.size);

                        // Codec-config buffers that hold data are released without being written.
                        // The track is described by the format passed to addTrack instead.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && info.size != 0)
                        {
                          codec.releaseOutputBuffer(res, false);
                        }
                        else
                        {
                  		  // writeSampleData needs a started muxer, which only happens in the
                  		  // format-changed branch below.
                  		  mux.writeSampleData(trackIndex, codecOutputBuffers[res], info);
                  		  codec.releaseOutputBuffer(res, false);
                        }
            		}
            		else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            		{
                        MediaFormat newFormat = codec.getOutputFormat();
                        Log.v("AudioConverter", "Output format changed - " + newFormat);
                        // addTrack must come before start(), since a muxer cannot take tracks once
                        // started.
                        trackIndex = mux.addTrack(newFormat);
                        mux.start();
                    }
            		else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                    {
                        Log.e("AudioConverter", "Output buffers changed during encode!");
                        // Refreshes the cached array so later indices point at the encoder's
                        // current buffers.
                        codecOutputBuffers = codec.getOutputBuffers();
                    }
                    else if (res == MediaCodec.INFO_TRY_AGAIN_LATER)
                    {
                    	// NO OP
                    }
                    else
                    {
                        Log.e("AudioConverter", "Unknown return code from dequeueOutputBuffer - " + res);
                    }
            	}

                // Progress is only logged. For example, 12000 of 48000 bytes read gives 25.
                percentComplete = (int) Math.round(((float) totalBytesRead / (float) inputFile.length()) * 100.0);
                Log.v("AudioConverter", "Conversion % - " + percentComplete);

                // Tests the flags that the drain loop left in info. The outer loop ends only once
                // end of stream has reached the output side.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                {
                	sawOutputEOS = true;
                	break;
                }
            }
            // clean up and we're done
            fis.close();
            // The muxer is stopped before release, which finalises the MPEG-4 file. The encoder is
            // then stopped and released.
            mux.stop();
            mux.release();
            codec.stop();
            codec.release();
            Log.v("AudioConverter", "Compression done ...");
        }
        catch (FileNotFoundException e) {
        	Log.e("AudioConverter", "File not found!", e);
        }
        catch (IOException e) {
        	Log.e("AudioConverter", "IO exception!", e);
        }

        Log.e("AudioConverter", "finished:" + outputFilePath);

        result.durationSeconds = durationSeconds;

		return result;
	}

}
