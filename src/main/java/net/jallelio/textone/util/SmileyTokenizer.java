/*
 * Splits a message string into a sequence of integer tokens, each either plain TEXT or one of the
 * emoticon codes declared below, with start and end giving the half-open character span of the
 * token last returned. An inner state machine reads one character at a time and returns short
 * pieces, so a failed emoticon prefix such as a lone ':' comes back as its own TEXT piece. The
 * outer nextToken glues adjacent TEXT pieces into one run and, when that run ends at an emoticon,
 * keeps the emoticon in the posponed fields so the following call returns it. Callers check
 * hasMoreTokens before each nextToken and read start and end after it.
 */
package net.jallelio.textone.util;

/**
 * This class is used to tokenize the Smiley of text messages.
 */
public class SmileyTokenizer {
  /**
   * Token codes returned by nextToken; TEXT marks a span with no recognised emoticon. The trailing
   * comments give one accepted spelling each, while the state machine below also accepts variants
   * such as an optional '-' nose and lower-case O, P and S.
   */
  public static final int TEXT = 0;
  public static final int CRYING = 1; // :'(
  public static final int MAD = 2; // >:(
  public static final int PARTY_ANIMAL = 3; // <:)
  public static final int COOL = 4; // B)
  public static final int DISSATISFIED = 5; // :/
  public static final int LAUGHING = 6; // :D
  public static final int EMBARRASED = 7; // :$
  public static final int SICK = 8; // :S
  public static final int HAPPY = 9; // :)
  public static final int UNHAPPY = 10; // :(
  public static final int SURPRISED = 11; // :-O
  public static final int TONGUE = 12; // :P
  public static final int WINKING = 13; // ;)
  public static final int AFRAID = 14; // :!
  public static final int SLEEPING = 15; // |)
  public static final int LOVE = 16; // <3
  public static final int KISS = 17; // :*
  public static final int MUSTACHE = 18; // :{
  public static final int TEXTONE = 19; // (t1)

  /**
   * Set when the last call returned a text run that stopped at an emoticon; while true, the three
   * posponed fields hold that emoticon's code and span, and no further input is read from core.
   */
  private boolean posponed = false;
  private final CoreSmileyTokenizer core;
  private int posponedStart;
  private int posponedEnd;
  private int posponedToken;
  /**
   * Half-open span [start, end) of the token last returned by nextToken; both are 0 before the
   * first call.
   */
  public int end;
  public int start;

  /**
   * @param text
   *          The string to be parsed.
   */
  public SmileyTokenizer(final String text) {
    // A null message is refused here rather than failing later on the core tokenizer's length
    // call.
    if (text == null) {
      throw new IllegalArgumentException("text");
    }
    this.core = new CoreSmileyTokenizer(text);
    this.end = 0;
    this.start = 0;
  }

  public boolean hasMoreTokens() {
    // A postponed emoticon counts as a pending token even when core has consumed the whole string.
    return (this.posponed || this.core.hasMoreTokens());
  }

  /**
   * Returns the next token code and sets start and end. For "hi :) x" the calls give TEXT 0..3
   * with HAPPY 3..5 postponed, then HAPPY 3..5, then TEXT 5..7. An emoticon that core returns
   * first is passed straight through without any merging.
   */
  public int nextToken() {
    int token;
    if (this.posponed) {
      this.posponed = false;
      token = this.posponedToken;
      this.start = this.posponedStart;
      this.end = this.posponedEnd;
    } else {
      token = this.core.nextToken();
      this.start = this.core.start;
      this.end = this.core.end;
      if (token == TEXT) {
        // Merge consecutive text tokens; keep the following smiley for the next call
        while (token == TEXT && this.core.hasMoreTokens()) {
          // For "a:b" core yields "a", ":" (a prefix that did not complete) and "b", all TEXT,
          // which this loop folds into one run 0..3.
          token = this.core.nextToken();
        }
        // Still TEXT here means core ran out of input, so the run extends to the end of the
        // string.
        if (token == TEXT) {
          token = TEXT;
          this.end = this.core.end;
        } else {
          // The loop has read one emoticon past the run; the run ends where that emoticon starts,
          // and its code and span are saved so the next call and hasMoreTokens see it.
          this.posponed = true;
          this.end = this.core.start;
          this.posponedStart = this.core.start;
          this.posponedEnd = this.core.end;
          this.posponedToken = token;
          token = TEXT;
        }
      }
    }
    return (token);
  }

  /**
   * Single-pass scanner over the text; end is the read position and persists between calls, so
   * each nextToken resumes where the previous one stopped.
   */
  private class CoreSmileyTokenizer {
    public int end;
    public int start;
    private final String text;
    private final int length;

    /**
     * @param text
     *          The string to be parsed.
     */
    public CoreSmileyTokenizer(final String text) {
      this.text = text;
      this.length = text.length();
      this.end = 0;
      this.start = 0;
    }

    public boolean hasMoreTokens() {
      // Once end reaches length every character belongs to a returned piece; an empty string has
      // no tokens at all.
      return (this.end < this.length);
    }

    /**
     * Returns one piece starting at end: a run of ordinary characters, a complete emoticon, or a
     * prefix that did not complete. On a mismatch the offending character is not consumed, so it
     * starts the next piece; for ":x" this gives TEXT 0..1, and then 'x' is scanned afresh.
     */
    public int nextToken() {
      // Local state codes; each trailing comment shows the prefix already consumed on entering
      // that state.
      final int START = 0;
      final int IN_TEXT = 1;
      final int START_HAPPY_0 = 2; // :
      final int START_SURPRISED_1 = 3; // :-
      final int START_CRYING_0 = 4; // :'
      final int START_CRYING_1 = 5; // :'-
      final int START_MAD_0 = 6; // >
      final int START_MAD_1 = 7; // >:
      final int START_MAD_2 = 8; // >:-
      final int START_PARTY_ANIMAL_0 = 9; // <
      final int START_PARTY_ANIMAL_1 = 10; // <:
      final int START_PARTY_ANIMAL_2 = 11; // <:O
      final int START_COOL_0 = 12; // B
      final int START_COOL_1 = 13; // B-
      final int START_COOL_2 = 14; // :O
      final int START_WINKING_0 = 15; // ;
      final int START_WINKING_1 = 16; // ;-
      final int START_SLEEPING_0 = 17; // |
      final int START_SLEEPING_1 = 18; // |-
      final int START_TEXTONE_0 = 19; // (
      final int START_TEXTONE_1 = 20; // (t
      final int START_TEXTONE_2 = 21; // (t1

      int state = START;
      // The new piece begins where the previous one ended, which keeps successive spans
      // contiguous.
      this.start = this.end;

      int token;
      char c;
      while (this.end < this.length) {
        c = this.text.charAt(this.end);

        switch (state) {
        case START:
          switch (c) {
          case '(':
            state = START_TEXTONE_0;
            this.end++;
            continue;
          case ':':
            state = START_HAPPY_0;
            this.end++;
            continue;
          case ';':
            state = START_WINKING_0;
            this.end++;
            continue;
          case '<':
            state = START_PARTY_ANIMAL_0;
            this.end++;
            continue;
          case '>':
            state = START_MAD_0;
            this.end++;
            continue;
          case 'B':
            state = START_COOL_0;
            this.end++;
            continue;
          case '|':
          case '\u00a6':
            state = START_SLEEPING_0;
            this.end++;
            continue;
          default:
            state = IN_TEXT;
            this.end++;
            continue;
          }

        // A text run stops before any character that could begin an emoticon, leaving it for the
        // next call, so "ab:)" splits into "ab" and ":)". Upper-case 'B' also ends a run, so "aBc"
        // yields "a", then "B" as a failed prefix, then "c".
        case IN_TEXT:
          switch (c) {
          case '(':
          case ':':
          case ';':
          case '<':
          case '>':
          case 'B':
          case '|':
          case '\u00a6':
            token = TEXT;
            break;
          default:
            this.end++;
            continue;
          }
          break;

        // ':' followed by one of these characters completes an emoticon at once; the quote, '-'
        // and 'O'/'o' need more input.
        case START_HAPPY_0:
          switch (c) {
          case '!':
            this.end++;
            token = AFRAID;
            break;
          case '$':
            this.end++;
            token = EMBARRASED;
            break;
          case '\'':
            state = START_CRYING_0;
            this.end++;
            continue;
          case '(':
            this.end++;
            token = UNHAPPY;
            break;
          case ')':
            this.end++;
            token = HAPPY;
            break;
          case '*':
            this.end++;
            token = KISS;
            break;
          case '-':
            state = START_SURPRISED_1;
            this.end++;
            continue;
          case '/':
            this.end++;
            token = DISSATISFIED;
            break;
          case 'D':
            this.end++;
            token = LAUGHING;
            break;
          // ":O" completes only when ')' follows, which gives COOL in the shared state below;
          // ":-O" is the form that gives SURPRISED.
          case 'O':
          case 'o':
            state = START_COOL_2;
            this.end++;
            continue;
          case 'P':
          case 'p':
            this.end++;
            token = TONGUE;
            break;
          case 'S':
          case 's':
            this.end++;
            token = SICK;
            break;
          case '{':
            this.end++;
            token = MUSTACHE;
            break;
          default:
            token = TEXT;
            break;
          }
          break;

        // After ":-" the same endings as after ':' apply, except that 'O'/'o' gives SURPRISED and
        // '*' and '{' are not accepted.
        case START_SURPRISED_1:
          switch (c) {
          case '!':
            this.end++;
            token = AFRAID;
            break;
          case '$':
            this.end++;
            token = EMBARRASED;
            break;
          case '(':
            this.end++;
            token = UNHAPPY;
            break;
          case ')':
            this.end++;
            token = HAPPY;
            break;
          case '/':
            this.end++;
            token = DISSATISFIED;
            break;
          case 'D':
            this.end++;
            token = LAUGHING;
            break;
          case 'O':
          case 'o':
            this.end++;
            token = SURPRISED;
            break;
          case 'P':
          case 'p':
            this.end++;
            token = TONGUE;
            break;
          case 'S':
          case 's':
            this.end++;
            token = SICK;
            break;
          default:
            token = TEXT;
            break;
          }
          break;

        case START_CRYING_0:
          switch (c) {
          case '(':
            this.end++;
            token = CRYING;
            break;
          case '-':
            state = START_CRYING_1;
            this.end++;
            continue;
          default:
            token = TEXT;
            break;
          }
          break;

        case START_CRYING_1:
          switch (c) {
          case '(':
            this.end++;
            token = CRYING;
            break;
          default:
            token = TEXT;
            break;
          }
          break;

        case START_MAD_0:
          switch (c) {
          case ':':
            state = START_MAD_1;
            this.end++;
            continue;
          default:
            token = TEXT;
            break;
          }
          break;

        case START_MAD_1:
          switch (c) {
          case '(':
            this.end++;
            token = MAD;
            break;
          case '-':
            state = START_MAD_2;
            this.end++;
            continue;
          default:
            token = TEXT;
            break;
          }
          break;

        case START_MAD_2:
          switch (c) {
          case '(':
            this.end++;
            token = MAD;
            break;
          default:
            token = TEXT;
            break;
          }
          break;

        // '<' starts both LOVE ("<3") and PARTY_ANIMAL ("<:)" or "<:O)").
        case START_PARTY_ANIMAL_0:
          switch (c) {
          case '3':
            this.end++;
            token = LOVE;
            break;
          case ':':
            state = START_PARTY_ANIMAL_1;
            this.end++;
            continue;
          default:
            token = TEXT;
            break;
          }
          break;

        case START_PARTY_ANIMAL_1:
          switch (c) {
          case ')':
            this.end++;
            token = PARTY_ANIMAL;
            break;
          case 'O':
          case 'o':
            state = START_PARTY_ANIMAL_2;
            this.end++;
            continue;
          default:
            token = TEXT;
            break;
          }
          break;

        case START_PARTY_ANIMAL_2:
          switch (c) {
          case ')':
            this.end++;
            token = PARTY_ANIMAL;
            break;
          default:
            token = TEXT;
            break;
          }
          break;

        case START_COOL_0:
          switch (c) {
          case ')':
            this.end++;
            token = COOL;
            break;
          case '-':
            state = START_COOL_1;
            this.end++;
            continue;
          default:
            token = TEXT;
            break;
          }
          break;

        // Reached from "B-" and from ":O"; both need ')' to complete COOL.
        case START_COOL_1:
        case START_COOL_2:
          switch (c) {
          case ')':
            this.end++;
            token = COOL;
            break;
          default:
            token = TEXT;
            break;
          }
          break;

        case START_WINKING_0:
          switch (c) {
          case ')':
            this.end++;
            token = WINKING;
            break;
          case '-':
            this.end++;
            state = START_WINKING_1;
            continue;
          default:
            token = TEXT;
            break;
          }
          break;

        case START_WINKING_1:
          switch (c) {
          case ')':
            this.end++;
            token = WINKING;
            break;
          default:
            token = TEXT;
            break;
          }
          break;

        case START_SLEEPING_0:
          switch (c) {
          case ')':
            this.end++;
            token = SLEEPING;
            break;
          case '-':
            this.end++;
            state = START_SLEEPING_1;
            continue;
          default:
            token = TEXT;
            break;
          }
          break;

        case START_SLEEPING_1:
          switch (c) {
          case ')':
            this.end++;
            token = SLEEPING;
            break;
          default:
            token = TEXT;
            break;
          }
          break;

        // The mark must be exactly "(t1)" with a lower-case 't'; any other character after '('
        // leaves the consumed prefix as text.
        case START_TEXTONE_0:
          switch (c) {
          case 't':
            this.end++;
            state = START_TEXTONE_1;
            continue;
          default:
            token = TEXT;
            break;
          }
          break;

        case START_TEXTONE_1:
          switch (c) {
          case '1':
            this.end++;
            state = START_TEXTONE_2;
            continue;
          default:
            token = TEXT;
            break;
          }
          break;

        case START_TEXTONE_2:
          switch (c) {
          case ')':
            this.end++;
            token = TEXTONE;
            break;
          default:
            token = TEXT;
            break;
          }
          break;

        // Reached only if state holds a value not assigned by the cases above.
        default:
          throw new RuntimeException("Illegal state: " + String.valueOf(state));
        }
        // Every case that breaks out of its inner switch ends the piece here; end already points
        // past any consumed character.
        return token;
      }
      // Input ran out mid-piece: the prefix consumed so far, or the rest of a text run, is
      // returned as TEXT with end equal to length, and an empty string gives start equal to end.
      return TEXT;
    }
  }
}
