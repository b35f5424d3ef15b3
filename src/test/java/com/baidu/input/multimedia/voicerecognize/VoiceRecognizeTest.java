package com.baidu.input.multimedia.voicerecognize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputType;
import android.widget.EditText;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.FreshProcess;
import com.baidu.padinput.ImeService;
import com.baidu.padinput.Start;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Voice input (fn 72): the popup records, the speech server answers, the text reaches the field. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.TABLET)
public class VoiceRecognizeTest {
    private EditText field;
    private ImeService service;

    /**
     * Robolectric's AudioRecord is the microphone; it hears what a user says, as it says it: 0.3 s
     * of silence, then a 500 Hz tone of the given length and loudness, then silence.
     */
    private static void speak(int toneMs, int amplitude) throws InterruptedException {
        // a moment passes between two tries, as for a user: the last recording's read ends
        Thread.sleep(300);
        long[] n = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                int rate = record.getSampleRate();
                for (int i = 0; i < size; i++, n[0]++) {
                    boolean voiced = n[0] >= rate * 3 / 10 && n[0] < rate * (300L + toneMs) / 1000;
                    data[offset + i] = (short) (voiced ? amplitude * Math.sin(Math.PI * 1000 * (n[0] + 0.5) / rate) : 0);
                }
                // as a microphone, a blocking read takes as long as the audio it gives
                try {
                    Thread.sleep(blocking ? size * 1000L / rate : 0);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** Starts the keyboard in a field of the given type. */
    private void start(int inputType) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(host);
        field.setInputType(inputType);
        host.setContentView(field);
        service = Start.startInput(field);
    }

    /**
     * Presses fn 72 as the voice cell of the candidate bar's keyboard chooser does (the shipped
     * candidate strip does not draw the chooser yet): the cell, at the left of the strip, is the
     * popup's anchor.
     */
    private VoiceRecognizeController pressVoice() {
        AppState.displayRect = new Rect(0, 0, 13, 56);
        AppState.isSplit = true;
        service.keymapController.onFunctionKey(72);
        AppState.isSplit = false;
        return service.keymapController.voiceController;
    }

    @Before
    public void newProcess() throws Exception {
        FreshProcess.start();
    }

    /** The field gives up the keyboard, as Android ends input before the next one starts. */
    @After
    public void finishInput() throws Exception {
        if (service != null) {
            service.onFinishInputView(true);
            service.onFinishInput();
        }
        FreshProcess.end();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    private static String status(VoiceRecognizeView view) {
        return ReflectionHelpers.getField(view, "statusText");
    }

    @Test
    public void speechBecomesTextInTheField() throws Exception {
        server.LocalServer.start();
        speak(1000, 8000);
        start(InputType.TYPE_CLASS_TEXT);
        VoiceRecognizeController voice = pressVoice();
        await(() -> field.getText().toString().endsWith("。"));
        // a second of loud voice: a letter for each 0.1 s the server heard ('f': mean level 5000 to
        // 5999; the frame where the tone starts is quieter); its closing comma becomes a full stop
        assertTrue(field.getText().toString(), field.getText().toString().matches("e?f{7,9}。"));
        assertNull(voice.view);
    }

    @Test
    public void noNetworkNoSpeechServerErrorAndCancelEachEndInTheirState() throws Exception {
        server.LocalServer.start();
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        start(InputType.TYPE_CLASS_TEXT);
        VoiceRecognizeController voice = pressVoice();
        assertEquals(VoiceRecognizeView.VOICE_REG_STATE_ERROR, voice.view.getState());
        assertTrue(status(voice.view).endsWith("(-17)"));
        // fn 72 again closes the popup
        pressVoice();
        assertNull(voice.view);
        shadowOf(net).setActiveNetworkInfo(connected);

        // silence only: the front end gives up waiting for speech
        speak(0, 0);
        VoiceRecognizeView silent = pressVoice().view;
        await(() -> silent.getState() == VoiceRecognizeView.VOICE_REG_STATE_ERROR);
        assertTrue(status(silent), status(silent).endsWith("(-13)"));
        pressVoice();

        // no speech server at the setting: one retry, then a connection error
        String echo = ResourceStrings.tabLabels[29];
        ResourceStrings.tabLabels[29] = "http://127.0.0.1:1/echo";
        try {
            speak(1000, 8000);
            VoiceRecognizeView failed = pressVoice().view;
            await(() -> failed.getState() == VoiceRecognizeView.VOICE_REG_STATE_ERROR);
            assertTrue(status(failed), status(failed).endsWith("(-12)"));
            pressVoice();
        } finally {
            ResourceStrings.tabLabels[29] = echo;
        }

        // fn 72 while the user speaks cancels: the popup closes and nothing is typed
        speak(10000, 8000);
        VoiceRecognizeView listening = pressVoice().view;
        await(() -> listening.getState() == VoiceRecognizeView.VOICE_REG_STATE_INPUT);
        pressVoice();
        assertNull(voice.view);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals("", field.getText().toString());
    }

    @Test
    public void repliesAreParsedAndThePartsOfAnUtteranceCombined() throws Exception {
        RecognizeResult part = VoiceEchoThread.parseResult(
                "{\"result\":{\"err_no\":0,\"sn\":\"0123456789abKEY1xyz\",\"idx\":-2},\"content\":{\"item\":[\"b？\",\"B\"]}}");
        assertEquals(-2, part.index);
        assertEquals("KEY1", part.errorMessage);
        assertEquals(Arrays.asList("b？", "B"), part.segments);
        assertEquals(-3001, VoiceEchoThread.parseResult("{\"result\":{\"err_no\":-3001}}").errorCode);
        assertEquals(-16, VoiceEchoThread.parseResult("<html>busy</html>").errorCode);

        // the last part comes first and the text waits for part 1; a web address takes no
        // punctuation, and with traditional characters on they replace the simplified ones
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(net).setActiveNetworkInfo(null);
        start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        VoiceRecognizeController voice = pressVoice();
        BaiduVoiceRecognizer recognizer = new BaiduVoiceRecognizer(service, service.keymapController);
        recognizer.clearData();
        BaiduVoiceRecognizer.segmentKeys.add("KEY1");
        recognizer.handleResult(part);
        assertEquals("", field.getText().toString());
        ImeSettings.big5 = true;
        try {
            recognizer.handleResult(VoiceEchoThread.parseResult(
                    "{\"result\":{\"sn\":\"0123456789abKEY1\",\"idx\":1},\"content\":{\"item\":[\"试a，\",\"A\"]}}"));
        } finally {
            ImeSettings.big5 = false;
        }
        assertEquals("試ab", field.getText().toString());
        assertNull(voice.view);
    }
}
