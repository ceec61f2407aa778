/*
 * Checks that EmoticonReplacer puts an ImageSpan over each smiley without changing the text. Where
 * two smileys could match at the same place, the longer one is used, and text with no smiley gets
 * no spans.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmoticonReplacerTest {

    @Test
    public void smileyBecomesAnImageSpanAndTheLongerMatchWins() {
        Context context = RuntimeEnvironment.getApplication();
        Spannable text = EmoticonReplacer.toEmoticonSpannable(context, "hi :) there :))");
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        assertEquals("hi :) there :))", text.toString());
        // Spans are sorted by their start, so the checks below do not depend on the order getSpans
        // returns.
        java.util.Arrays.sort(spans, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        assertEquals(3, text.getSpanStart(spans[0]));
        assertEquals(5, text.getSpanEnd(spans[0]));
        // At index 12, ":))" covers 12 to 15, so it is used instead of ":)", which would end at
        // 14.
        assertEquals(12, text.getSpanStart(spans[1]));
        assertEquals(15, text.getSpanEnd(spans[1]));
        assertEquals(0, EmoticonReplacer.toEmoticonSpannable(context, "no smiley").getSpans(0, 9, ImageSpan.class).length);
    }
}
