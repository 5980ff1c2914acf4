/*
 * Produces spoken guidance as audio files for the watch instead of playing it on the phone. speak
 * has the engine write text to a numbered .wav in the cache directory, and the engine's done
 * callback passes that path to sendVoiceFile. sendVoiceFile converts the file to .m4a, hands it to
 * whichever agent has an active session, and queues the file's name. When an agent reports a
 * finished transfer, the head of that queue becomes the pending voice request, which
 * takeVoiceRequest returns and clears exactly once. The queue and the pending request are static
 * and share the queue's lock.
 */
package calvovio.app.gears3navigation;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.io.File;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Voice guidance for the watch's speaker: speak synthesizes the text to a file, AudioConverter
 * turns it into an .m4a, the active agent sends that to the watch, and once the transfer is done
 * the next message to the watch names it in "a_play". Registered with both agents as their
 * TransferCallback.
 */
public class VoiceSupport implements ConsumerServiceNew.TransferCallback, ProviderServiceNew.TransferCallback {

    /**
     * 1 once voice files can be made.
     */
    public static int mode = 0;
    /**
     * 0 before the engine answered, 1 when it has the default locale's language, -1 when not.
     */
    public static int languageState = 0;

    /**
     * Incremented before each synthesis, so the first file is voice1.wav. It restarts at 0 in a
     * new process, so later files reuse earlier names.
     */
    private static int fileNumber = 0;
    /**
     * Name of a finished .m4a waiting to be announced. transferDone sets it and takeVoiceRequest
     * clears it.
     */
    private static String voiceRequest = null;
    /**
     * File names handed to an agent, in send order. Every completion or failure removes the head,
     * so the names line up with finished transfers only if transfers finish in the order they were
     * sent.
     */
    private static final LinkedList<String> transfers = new LinkedList<String>();

    private TextToSpeech textToSpeech;
    /**
     * Set only by the init callback, so speak does nothing until the engine has accepted the
     * default locale.
     */
    private boolean ready = false;
    private Context context;

    public void initialize(Context ctx) {
        // Shuts down any earlier engine first, so calling initialize again does not leave a second
        // engine running.
        finalize();
        context = ctx;
        textToSpeech = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // setLanguage returns LANG_AVAILABLE or higher (country or variant matches) on
                // success and negative codes for missing data or an unsupported language. A failed
                // init is handled the same as LANG_NOT_SUPPORTED.
                int result = status == TextToSpeech.SUCCESS ? textToSpeech.setLanguage(Locale.getDefault()) : TextToSpeech.LANG_NOT_SUPPORTED;
                ready = result >= TextToSpeech.LANG_AVAILABLE;
                languageState = ready ? 1 : -1;
                mode = ready ? 1 : 0;
                Log.i("VOICE", "language " + Locale.getDefault() + " state " + languageState);
            }
        });
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String wavPath) {
                sendVoiceFile(wavPath);
            }

            @Override
            public void onError(String utteranceId) {
                Log.i("VOICE", "synthesis failed " + utteranceId);
            }
        });
    }

    public void speak(Context ctx, String text, boolean flush) {
        if (!ready) {
            return;
        }
        if (flush) {
            // stop discards the current and queued utterances, so only the new text gets
            // synthesized.
            textToSpeech.stop();
        }
        File wav = new File(ctx.getCacheDir(), "voice" + (++fileNumber) + ".wav");
        Log.i("VOICE", "speak " + text + " -> " + wav);
        // The absolute path doubles as the utterance id, which is how onDone learns which file was
        // written.
        textToSpeech.synthesizeToFile(text, new Bundle(), wav, wav.getAbsolutePath());
    }

    private void sendVoiceFile(String wavPath) {
        try {
            // Swaps the extension, so .../voice3.wav becomes .../voice3.m4a. replace acts on every
            // ".wav" in the path, not just the last one.
            String m4aPath = wavPath.replace(".wav", ".m4a");
            AudioConverter.convert(wavPath, m4aPath);
            int transactionId = -1;
            // Sending and queuing happen under the same lock transferDone takes, so a completion
            // handled on another thread waits until this name is queued.
            synchronized (transfers) {
                // The consumer session takes precedence when both are active. A result of -1 means
                // no agent took the file, so nothing is queued.
                if (NavigationMessenger.consumerSessionActive && ConsumerServiceNew.getInstance() != null) {
                    transactionId = ConsumerServiceNew.getInstance().sendFile(m4aPath);
                } else if (NavigationMessenger.providerSessionActive && ProviderServiceNew.getInstance() != null) {
                    transactionId = ProviderServiceNew.getInstance().sendFile(m4aPath);
                }
                if (transactionId != -1) {
                    transfers.add(new File(m4aPath).getName());
                }
            }
        } catch (Exception e) {
            // A conversion or send failure is only printed, and that file is never announced.
            e.printStackTrace();
        }
    }

    /**
     * The file the watch is to play with the next message, once; null when there is none.
     */
    public static String takeVoiceRequest() {
        synchronized (transfers) {
            String request = voiceRequest;
            voiceRequest = null;
            return request;
        }
    }

    private void transferDone() {
        synchronized (transfers) {
            // poll returns null on an empty queue, which also clears any earlier pending request.
            voiceRequest = transfers.poll();
        }
        // Sends a message at once, so a finished file is announced without waiting for the next
        // navigation update.
        NavigationMessenger.sendMessage(context, null, "", true);
    }

    /**
     * Both success callbacks finish a transfer the same way.
     */
    public void onTransferDone() {
        transferDone();
    }

    public void onTransferSucceeded() {
        transferDone();
    }

    public void onTransferFailed() {
        // A failure removes the head name so the queue stays in step, but it sets no request.
        synchronized (transfers) {
            transfers.poll();
        }
    }

    public void onTransferProgress(long progressRatio) {
    }

    public void onProgressUpdated(long progress) {
    }

    public void onCancelAllDone() {
    }

    public void onCancelSucceeded() {
    }

    /**
     * Shuts this instance's TextToSpeech down.
     */
    @Override
    public void finalize() {
        // The null check makes this a no-op before the first engine exists and on repeated calls.
        if (textToSpeech != null) {
            textToSpeech.shutdown();
            textToSpeech = null;
            ready = false;
        }
    }
}
