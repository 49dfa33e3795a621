/*
 * Turns smiley text in messages into inline images. The Spannable overload runs a SmileyTokenizer
 * over the text and attaches an ImageSpan over each token whose type maps to a drawable. The
 * String overload first replaces "..." with a single ellipsis character and builds the spannable.
 * The Linkify variant applies smiley spans only to text between the links it finds, so link text
 * is copied unchanged with its link spans.
 */
package net.jallelio.textone.utils;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.util.Linkify;

import net.jallelio.textone.R;
import net.jallelio.textone.util.SmileyTokenizer;

public class Smileys {

	public static void spanSmileys(Spannable spannable, Resources resources, int align) {
		Drawable icon = null;
		// The tokenizer scans a plain copy of the text. After each nextToken, its start and end
		// fields give that token's character range, which is used to place the span.
		SmileyTokenizer tokenizer = new SmileyTokenizer(spannable.toString());

		while (tokenizer.hasMoreTokens()) {
			final int smiley_type = tokenizer.nextToken();
			// Reset for each token, so a type with no case here adds no span instead of reusing
			// the previous icon.
			icon = null;

			switch (smiley_type) {
			case SmileyTokenizer.CRYING:
				icon = resources.getDrawable(R.drawable.crying);
				break;
			case SmileyTokenizer.MAD:
				icon = resources.getDrawable(R.drawable.mad);
				break;
			case SmileyTokenizer.PARTY_ANIMAL:
				icon = resources.getDrawable(R.drawable.partyanimal);
				break;
			case SmileyTokenizer.COOL:
				icon = resources.getDrawable(R.drawable.cool);
				break;
			case SmileyTokenizer.DISSATISFIED:
				icon = resources.getDrawable(R.drawable.dissatisfied);
				break;
			case SmileyTokenizer.LAUGHING:
				icon = resources.getDrawable(R.drawable.laughing);
				break;
			case SmileyTokenizer.EMBARRASED:
				icon = resources.getDrawable(R.drawable.embarrased);
				break;
			case SmileyTokenizer.SICK:
				icon = resources.getDrawable(R.drawable.sick);
				break;
			case SmileyTokenizer.HAPPY:
				icon = resources.getDrawable(R.drawable.happy);
				break;
			case SmileyTokenizer.UNHAPPY:
				icon = resources.getDrawable(R.drawable.unhappy);
				break;
			case SmileyTokenizer.SURPRISED:
				icon = resources.getDrawable(R.drawable.surprised);
				break;
			case SmileyTokenizer.TONGUE:
				icon = resources.getDrawable(R.drawable.tongue);
				break;
			case SmileyTokenizer.WINKING:
				icon = resources.getDrawable(R.drawable.winking);
				break;
			case SmileyTokenizer.AFRAID:
				icon = resources.getDrawable(R.drawable.afraid);
				break;
			case SmileyTokenizer.SLEEPING:
				icon = resources.getDrawable(R.drawable.sleeping);
				break;
			case SmileyTokenizer.LOVE:
				icon = resources.getDrawable(R.drawable.love);
				break;
			case SmileyTokenizer.KISS:
				icon = resources.getDrawable(R.drawable.kiss);
				break;
			case SmileyTokenizer.MUSTACHE:
				icon = resources.getDrawable(R.drawable.mustache);
				break;
			case SmileyTokenizer.TEXTONE:
				icon = resources.getDrawable(R.drawable.t1);
				break;
			default:
			}

			if (icon != null) {
				// An ImageSpan draws its drawable within these bounds, so each icon is sized to
				// its own intrinsic width and height.
				icon.setBounds(0, 0, icon.getIntrinsicWidth(),
						icon.getIntrinsicHeight());
				final ImageSpan image = new ImageSpan(icon, align);
				// Exclusive at both ends, so text inserted right beside the smiley is not absorbed
				// into the image span.
				spannable.setSpan(image, tokenizer.start, tokenizer.end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	public static Spannable spanSmileys(String message, Resources resources, int align) {
		// Done before tokenizing, so the tokenizer sees one ellipsis character instead of three
		// dots. For example, "Hello..." of length 8 becomes 6 characters.
		String s = message.replace("...", "\u2026");

		SpannableStringBuilder result = new SpannableStringBuilder(s);

		spanSmileys(result, resources, align);
		return result;
	}

	/**
	 * Transforms a string with smiley texts into a spanned string with the
	 * smiley images. For example the string "This is a smiley! :-)" will have
	 * ":-)" replaced by a smiley image. Smileys that overlap with links are
	 * not inserted.
	 * 
	 * @param message
	 *            a text as string
	 * @param resources
	 *            the Resources of your application object
	 * @param align
	 *            the alignment that the ImageSpan will use
	 * @param mask
	 *            the Linkify mask used to detect links
	 * @return a spannable with images for each smiley text
	 */
	public static Spannable spanSmileysSkippingLinkify(String message, Resources resources,
			int align, int mask) {
		String s = message.replace("...", "\u2026");

		SpannableStringBuilder result = new SpannableStringBuilder();

		SpannableString linked = new SpannableString(s);

		Linkify.addLinks(linked, mask);

		int start = 0;

		// Each pass smiley-spans the plain text between the previous link's end and this link's
		// start, then copies the link itself. For a 15-character text with one link at 5..12,
		// parts 0..5 and then 5..12 are appended, start becomes 12, and 12..15 is left for the
		// tail step.
		for (Object o : linked.getSpans(0, linked.length(), Object.class)) {
			int begin = linked.getSpanStart(o);
			int end = linked.getSpanEnd(o);

			// Taken from s, which has the same characters as linked, so the span indices apply to
			// it directly.
			SpannableString part = new SpannableString(s.substring(start, begin));

			spanSmileys(part, resources, align);

			result.append(part);
			// subSequence of a SpannableString keeps the link spans inside that range, so the link
			// stays clickable in the result.
			result.append(linked.subSequence(begin, end));

			start = end;
		}

		// Skipped when the last link reaches the end of the text; an empty message never enters
		// the loop or this step and yields an empty result.
		if (start < linked.length()) {
			SpannableString part = new SpannableString(s.substring(start,
					linked.length()));

			spanSmileys(part, resources, align);

			result.append(part);
		}
		return result;
	}
}
