package com.baidu.input.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.baidu.input.ime.CandidateItem;
import com.baidu.input.ime.CompositionEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine stand-in starts through the app's own FileUtil.prepare and answers typed pinyin. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private Context context;

    @Before
    public void setUp() {
        context = CoreStartTest.start();
        AppState.initEngine(context);
    }

    private CompositionEngine type(String keys, byte listType) {
        CompositionEngine composition = new CompositionEngine();
        composition.maxInputLength = 63;
        composition.listType = listType;
        for (char ch : keys.toCharArray()) {
            CandidateItem key = new CandidateItem();
            key.code = ch;
            composition.pushEntry(key);
        }
        composition.buildKeyCodes((byte) 33);
        return composition;
    }

    @Test
    public void typedPinyinGivesCandidates() {
        CompositionEngine composition = type("nihao", (byte) 1);
        assertEquals("ni'hao", composition.getCandidateText(0));
        assertTrue(composition.candidateTotal > 1);
        CoreString[] slots = new CoreString[5];
        composition.fillCandidates(slots, (byte) 1, 0);
        assertEquals("你好", slots[0].value);
        int[] info = AppState.engine.PlSelInfo(0);
        assertEquals(2, info[0]);
        assertEquals(5, info[1]);
        assertEquals('你', info[2]);
    }

    @Test
    public void longerInputOffersThePartThatMatches() {
        CompositionEngine composition = type("nihaoma", (byte) 1);
        assertEquals("ni'hao'ma", composition.getCandidateText(0));
        CoreString first = new CoreString();
        AppState.engine.PlGetStr(first, 0, 1, composition.keyCodes);
        assertEquals("你好吗", first.value);
        // past the end the engine leaves the value empty, which ends the candidate loop
        CoreString past = new CoreString();
        AppState.engine.PlGetStr(past, composition.candidateTotal, 1, composition.keyCodes);
        assertFalse(past.isAvailable());
    }

    @Test
    public void nineKeyDigitsAndEnglishAndUserWords() {
        byte[] nineKey = "64426\0".getBytes();
        assertTrue(AppState.engine.PlFind(nineKey, 0, 1, new byte[1]) > 0);
        CoreString first = new CoreString();
        AppState.engine.PlGetStr(first, 0, 1, nineKey);
        assertEquals("你好", first.value);
        assertEquals("ni'hao", AppState.engine.PlGetShow(nineKey, 1));

        CompositionEngine english = type("hel", (byte) 2);
        english.getCandidateText(0);
        AppState.engine.PlGetStr(first, 0, 2, english.keyCodes);
        assertEquals("hello", first.value);

        // a picked cloud word is learned and offered next time; the user can delete it again
        assertTrue(AppState.engine.PlPyAdd("你们好", 3));
        type("nimenhao", (byte) 1).getCandidateText(0);
        AppState.engine.PlGetStr(first, 0, 1, null);
        assertEquals("你们好", first.value);
        assertFalse(AppState.engine.PlIsSysword(null, 0, 3, true));
        AppState.engine.PlDelCi(null, 0, 3, true);
        type("nimenhao", (byte) 1).getCandidateText(0);
        AppState.engine.PlGetStr(first, 0, 1, null);
        assertEquals("你们", first.value);
    }
}
