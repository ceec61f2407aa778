/*
 * Turns message text into a Spannable in which typed emoticon sequences are drawn as images, and
 * keeps a numbered catalogue of emoticons for other code to list or look up by id. A static
 * initializer fills the catalogue list and id map, then registers literal text patterns against
 * drawable ids through addPattern. toEmoticonSpannable wraps the input and hands it to
 * addEmoticonSpans, which scans with every registered pattern and places one ImageSpan per
 * accepted match. All state is static, filled once at class load and shared by every call.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class is final and every member is static, so it is used without creating instances.
 */
public final class EmoticonReplacer
{

	/**
	 * Keys are compiled literal patterns and values are drawable resource ids. Pattern does not
	 * override equals, so each addPattern call adds its own entry even when the text repeats.
	 * HashMap iteration order is unspecified, so patterns are not scanned in the order they were
	 * registered.
	 */
	private static final HashMap<Pattern, Integer> emoticonPatterns = new HashMap<Pattern, Integer>();

	/**
	 * Key n always maps to the list element at index n - 1, and the same number is passed as the
	 * last Emoticon constructor argument.
	 */
	public static final HashMap<Integer, Emoticon> emoticonsById = new HashMap<Integer, Emoticon>();

	/**
	 * Catalogue in insertion order. Its entries use the _2x drawables, which are separate from the
	 * resources the patterns in emoticonPatterns point at, and every text form here ends with a
	 * space.
	 */
	public static final ArrayList<Emoticon> emoticons = new ArrayList<Emoticon>();

	static
	{
		// Each add is followed by a put of the element just added. A new entry must be appended
		// with the next id so that id n still finds index n - 1; otherwise the id map points at
		// the wrong emoticon.
		emoticons.add(new Emoticon("Smile", ":) ", R.drawable.smile_2x, 1));
		emoticonsById.put(1, emoticons.get(0));
		emoticons.add(new Emoticon("Angry", ":@ ", R.drawable.angry_2x, 2));
		emoticonsById.put(2, emoticons.get(1));
		emoticons.add(new Emoticon("Frown", ":( ", R.drawable.frown_2x, 3));
		emoticonsById.put(3, emoticons.get(2));
		emoticons.add(new Emoticon("Gasp", ":O ", R.drawable.gasp_2x, 4));
		emoticonsById.put(4, emoticons.get(3));
		emoticons.add(new Emoticon("Grin", ":D ", R.drawable.grin1_2x, 5));
		emoticonsById.put(5, emoticons.get(4));
		emoticons.add(new Emoticon("Lough", ":)) ", R.drawable.lough_2x, 6));
		emoticonsById.put(6, emoticons.get(5));
		emoticons.add(new Emoticon("Tongue", ":P ", R.drawable.tongue_2x, 7));
		emoticonsById.put(7, emoticons.get(6));
		emoticons.add(new Emoticon("Wink", ";) ", R.drawable.wink1_2x, 8));
		emoticonsById.put(8, emoticons.get(7));
		emoticons.add(new Emoticon("Curly Lips", ":3 ", R.drawable.curly_lips_2x, 9));
		emoticonsById.put(9, emoticons.get(8));
		emoticons.add(new Emoticon("Kiss", ":* ", R.drawable.kiss_2x, 10));
		emoticonsById.put(10, emoticons.get(9));
		emoticons.add(new Emoticon("Sleepy", ":Z ", R.drawable.sleepy_2x, 11));
		emoticonsById.put(11, emoticons.get(10));
		emoticons.add(new Emoticon("Glasses", "8) ", R.drawable.glasses_2x, 12));
		emoticonsById.put(12, emoticons.get(11));
		emoticons.add(new Emoticon("Sunglasses", "B| ", R.drawable.sunglasses_2x, 13));
		emoticonsById.put(13, emoticons.get(12));
		emoticons.add(new Emoticon("Upset", ">:O ", R.drawable.upset1_2x, 14));
		emoticonsById.put(14, emoticons.get(13));
		emoticons.add(new Emoticon("Confused", "o.O ", R.drawable.confused_2x, 15));
		emoticonsById.put(15, emoticons.get(14));
		emoticons.add(new Emoticon("Angel", "O:) ", R.drawable.angel_2x, 16));
		emoticonsById.put(16, emoticons.get(15));
		emoticons.add(new Emoticon("Devil", "3:) ", R.drawable.devil_2x, 17));
		emoticonsById.put(17, emoticons.get(16));
		emoticons.add(new Emoticon("Unsure", ":\\ ", R.drawable.unsure1_2x, 18));
		emoticonsById.put(18, emoticons.get(17));
		emoticons.add(new Emoticon("Cry", ":'( ", R.drawable.cry_2x, 19));
		emoticonsById.put(19, emoticons.get(18));
		emoticons.add(new Emoticon("Heart", "<3 ", R.drawable.heart_2x, 20));
		emoticonsById.put(20, emoticons.get(19));
		emoticons.add(new Emoticon("Penguine", "<(\") ", R.drawable.penguin_2x, 21));
		emoticonsById.put(21, emoticons.get(20));
		emoticons.add(new Emoticon("Poop", ":poop: ", R.drawable.poop1_2x, 22));
		emoticonsById.put(22, emoticons.get(21));
		emoticons.add(new Emoticon("Worried", ">:( ", R.drawable.worried_2x, 23));
		emoticonsById.put(23, emoticons.get(22));
		emoticons.add(new Emoticon("Embarrassed", ":$ ", R.drawable.emabarassed_2x, 24));
		emoticonsById.put(24, emoticons.get(23));

		// Ids continue from 25 to 41 with the same id-to-index rule.
		emoticons.add(new Emoticon("0", ":0 ", R.drawable.zero_2x, 25));
		emoticonsById.put(25, emoticons.get(24));
		emoticons.add(new Emoticon("3", "::3 ", R.drawable.three, 26));
		emoticonsById.put(26, emoticons.get(25));
		emoticons.add(new Emoticon("4", ":4 ", R.drawable.four_2x, 27));
		emoticonsById.put(27, emoticons.get(26));
		emoticons.add(new Emoticon("Wave", ":-h ", R.drawable.wave_2x, 28));
		emoticonsById.put(28, emoticons.get(27));
		emoticons.add(new Emoticon("6", ":6 ", R.drawable.six_2x, 29));
		emoticonsById.put(29, emoticons.get(28));
		emoticons.add(new Emoticon("8", ":8 ", R.drawable.eight_2x, 30));
		emoticonsById.put(30, emoticons.get(29));
		emoticons.add(new Emoticon("9", ":9 ", R.drawable.nine_2x, 31));
		emoticonsById.put(31, emoticons.get(30));
		emoticons.add(new Emoticon("12", ":12 ", R.drawable.twelve_2x, 32));
		emoticonsById.put(32, emoticons.get(31));
		emoticons.add(new Emoticon("Thinking", ":-? ", R.drawable.thinking_2x, 33));
		emoticonsById.put(33, emoticons.get(32));
		emoticons.add(new Emoticon("Thumbs Up", "(Y) ", R.drawable.thumbs_up_2x, 34));
		emoticonsById.put(34, emoticons.get(33));
		emoticons.add(new Emoticon("54", ":54 ", R.drawable.fiftyfour_2x, 35));
		emoticonsById.put(35, emoticons.get(34));
		emoticons.add(new Emoticon("56", ":56 ", R.drawable.fiftysix_2x, 36));
		emoticonsById.put(36, emoticons.get(35));
		emoticons.add(new Emoticon("60", ":60 ", R.drawable.sixty_2x, 37));
		emoticonsById.put(37, emoticons.get(36));
		emoticons.add(new Emoticon("67", ":67 ", R.drawable.sixtyseven_2x, 38));
		emoticonsById.put(38, emoticons.get(37));
		emoticons.add(new Emoticon("72", ":72 ", R.drawable.seventytwo_2x, 39));
		emoticonsById.put(39, emoticons.get(38));
		emoticons.add(new Emoticon("Broken Heart", "=(( ", R.drawable.broken_heart_2x, 40));
		emoticonsById.put(40, emoticons.get(39));
		emoticons.add(new Emoticon("88", ":88 ", R.drawable.eightyeight_2x, 41));
		emoticonsById.put(41, emoticons.get(40));



		// Matching is case-sensitive, which is why letters such as O, P, Z and X are listed in
		// both cases. Several texts may share one drawable.
		addPattern(emoticonPatterns, ":-)", R.drawable.smile);
		addPattern(emoticonPatterns, "=)", R.drawable.smile);
		addPattern(emoticonPatterns, ":)", R.drawable.smile);
		addPattern(emoticonPatterns, ":]", R.drawable.smile);
		addPattern(emoticonPatterns, ":@", R.drawable.angry);
		addPattern(emoticonPatterns, ":-(", R.drawable.frown);
		addPattern(emoticonPatterns, ":(", R.drawable.frown);
		addPattern(emoticonPatterns, ":[", R.drawable.frown);
		addPattern(emoticonPatterns, "=(", R.drawable.frown);
		addPattern(emoticonPatterns, ":-O", R.drawable.gasp);
		addPattern(emoticonPatterns, ":O", R.drawable.gasp);
		addPattern(emoticonPatterns, ":-o", R.drawable.gasp);
		// The trailing space here and in ":p " is part of the match, so the image also covers that
		// space and ":o" at the very end of a message is not matched.
		addPattern(emoticonPatterns, ":o ", R.drawable.gasp);
		addPattern(emoticonPatterns, ":-D", R.drawable.grin1);
		addPattern(emoticonPatterns, ":D", R.drawable.grin1);
		addPattern(emoticonPatterns, "=D", R.drawable.grin1);
		addPattern(emoticonPatterns, ":))", R.drawable.lough);
		addPattern(emoticonPatterns, ":-))", R.drawable.lough);
		addPattern(emoticonPatterns, ":-P", R.drawable.tongue);
		addPattern(emoticonPatterns, ":P", R.drawable.tongue);
		addPattern(emoticonPatterns, ":-p", R.drawable.tongue);
		addPattern(emoticonPatterns, ":p ", R.drawable.tongue);
		addPattern(emoticonPatterns, "=P", R.drawable.tongue);
		addPattern(emoticonPatterns, ";-)", R.drawable.wink1);
		addPattern(emoticonPatterns, ";)", R.drawable.wink1);
		addPattern(emoticonPatterns, ":3", R.drawable.curly_lips);
		addPattern(emoticonPatterns, ":-*", R.drawable.kiss);
		addPattern(emoticonPatterns, ":*", R.drawable.kiss);
		addPattern(emoticonPatterns, ":Z", R.drawable.sleepy);
		addPattern(emoticonPatterns, ":z", R.drawable.sleepy);
		addPattern(emoticonPatterns, "8-)", R.drawable.glasses);
		addPattern(emoticonPatterns, "8)", R.drawable.glasses);
		addPattern(emoticonPatterns, "B-)", R.drawable.glasses);
		addPattern(emoticonPatterns, "B)", R.drawable.glasses);
		addPattern(emoticonPatterns, "8-|", R.drawable.sunglasses);
		addPattern(emoticonPatterns, "8|", R.drawable.sunglasses);
		addPattern(emoticonPatterns, "B-|", R.drawable.sunglasses);
		addPattern(emoticonPatterns, "B|", R.drawable.sunglasses);
		addPattern(emoticonPatterns, ">:O", R.drawable.upset1);
		addPattern(emoticonPatterns, ">:-O", R.drawable.upset1);
		addPattern(emoticonPatterns, ">:o", R.drawable.upset1);
		addPattern(emoticonPatterns, ">:-o", R.drawable.upset1);
		addPattern(emoticonPatterns, "o.O", R.drawable.confused);
		addPattern(emoticonPatterns, "O.o", R.drawable.confused);
		addPattern(emoticonPatterns, ":?", R.drawable.confused);
		addPattern(emoticonPatterns, "O:)", R.drawable.angel);
		addPattern(emoticonPatterns, "O:-)", R.drawable.angel);
		addPattern(emoticonPatterns, "o:-)", R.drawable.angel);
		addPattern(emoticonPatterns, "o:-)", R.drawable.angel);
		addPattern(emoticonPatterns, "3:)", R.drawable.devil);
		addPattern(emoticonPatterns, "3:-)", R.drawable.devil);
		addPattern(emoticonPatterns, ":X", R.drawable.devil);
		addPattern(emoticonPatterns, ":x", R.drawable.devil);
		addPattern(emoticonPatterns, ":-/", R.drawable.unsure1);
		addPattern(emoticonPatterns, ":\\", R.drawable.unsure1);
		addPattern(emoticonPatterns, ":-\\", R.drawable.unsure1);
		addPattern(emoticonPatterns, ":'(", R.drawable.cry);
		addPattern(emoticonPatterns, "<3", R.drawable.heart);
		addPattern(emoticonPatterns, "<(\")", R.drawable.penguin);
		addPattern(emoticonPatterns, "<(\u201c)", R.drawable.penguin);
		addPattern(emoticonPatterns, "<(\u201a\u00c4\u00fa)", R.drawable.penguin);
		addPattern(emoticonPatterns, ">:(", R.drawable.worried);
		addPattern(emoticonPatterns, ">:-(", R.drawable.worried);
		addPattern(emoticonPatterns, ":poop:", R.drawable.poop1);
		addPattern(emoticonPatterns, ":oops:", R.drawable.emabarassed);
		addPattern(emoticonPatterns, ":$", R.drawable.emabarassed);
		addPattern(emoticonPatterns, ":$", R.drawable.emabarassed);
		addPattern(emoticonPatterns, ":0", R.drawable.zero);
		addPattern(emoticonPatterns, "::3", R.drawable.three);
		addPattern(emoticonPatterns, ":4", R.drawable.four);
		addPattern(emoticonPatterns, ":-h", R.drawable.wave);
		addPattern(emoticonPatterns, ":6", R.drawable.six);
		addPattern(emoticonPatterns, ":8", R.drawable.eight);
		addPattern(emoticonPatterns, ":9", R.drawable.nine);
		addPattern(emoticonPatterns, ":12", R.drawable.twelve);
		addPattern(emoticonPatterns, ":-?", R.drawable.thinking);
		addPattern(emoticonPatterns, "(Y)", R.drawable.thumbs_up);
		addPattern(emoticonPatterns, "(y)", R.drawable.thumbs_up);
		addPattern(emoticonPatterns, ":54", R.drawable.fiftyfour);
		addPattern(emoticonPatterns, ":56", R.drawable.fiftysix);
		addPattern(emoticonPatterns, ":60", R.drawable.sixty);
		addPattern(emoticonPatterns, ":67", R.drawable.sixtyseven);
		addPattern(emoticonPatterns, ":72", R.drawable.seventytwo);
		addPattern(emoticonPatterns, "=((", R.drawable.broken_heart);
		addPattern(emoticonPatterns, ":88", R.drawable.eightyeight);
	}

	private static void addPattern(Map<Pattern, Integer> map, String smile, int resource)
	{
		// Pattern.quote makes the whole text literal, so characters such as ( ) * ? | $ . match
		// themselves. Unquoted, ":-?" would mean a colon with an optional dash and would match a
		// lone colon.
		map.put(Pattern.compile(Pattern.quote(smile)), resource);
	}

	/**
	 * Returns true if at least one image span was set during this pass.
	 */
	private static boolean addEmoticonSpans(Context context, Spannable spannable)
	{
		boolean spanAdded = false;

		// Outer loop over patterns, inner loop over one pattern's matches; a span set for one
		// pattern can be replaced by, or can block, a later pattern.
		for (Map.Entry<Pattern, Integer> entry : emoticonPatterns.entrySet())
		{
			// Setting and removing spans never changes the characters, so match positions stay
			// valid while spans change during the scan.
			Matcher matcher = entry.getKey().matcher(spannable);

			// find walks the text left to right and yields non-overlapping matches of this one
			// pattern.
			while (matcher.find())
			{
				// Stays true unless an overlapping image span extends past this match.
				boolean set = true;

				// Overlapping image spans include ones placed by an earlier pattern in this same
				// pass. Spans lying wholly inside the match are removed so the longer sequence
				// wins: in ":))", if ":)" ran first its 0-2 span is removed when ":))" matches
				// 0-3; if ":))" ran first, the 0-2 match of ":)" finds the 0-3 span reaching
				// outside and is skipped. Either way one image for ":))" remains.
				for (ImageSpan span : spannable.getSpans(matcher.start(),
						matcher.end(), ImageSpan.class))

				{
					if (spannable.getSpanStart(span) >= matcher.start()
							&& spannable.getSpanEnd(span) <= matcher.end())
					{
						spannable.removeSpan(span);
					}
					else
					{
						// a span reaching outside this match blocks it
						set = false;
						// Stops at the first blocking span; spans already removed for this match
						// in earlier iterations of this loop are not restored.
						break;
					}
				}

				if (set)
				{
					spanAdded = true;

					// The ImageSpan is built from the context and the drawable id.
					// SPAN_EXCLUSIVE_EXCLUSIVE keeps characters later inserted at either edge out
					// of the image span.
					spannable.setSpan(new ImageSpan(context,
							entry.getValue()), matcher.start(), matcher.end(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				}
			}
		}

		return spanAdded;
	}

	/**
	 * One shared factory serves every call to toEmoticonSpannable.
	 */
	private static final Spannable.Factory spannableFactory = Spannable.Factory
			.getInstance();

	/**
	 * Returns a Spannable carrying the image spans; the boolean from addEmoticonSpans is not
	 * consulted, so text without emoticons comes back with no image spans rather than as null.
	 */
	public static Spannable toEmoticonSpannable(Context context, CharSequence content)
	{
		// Null content yields an empty builder, so callers never receive null.
		if (content == null) return new SpannableStringBuilder("");
		// Spans are added to this factory-made Spannable, which is what the method returns.
		Spannable spannable = spannableFactory.newSpannable(content);
		addEmoticonSpans(context, spannable);

		return spannable;
	}
}
