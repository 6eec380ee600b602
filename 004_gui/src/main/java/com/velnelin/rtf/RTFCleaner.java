package com.velnelin.rtf;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cleans a translated bilingual RTF document: each segment {0&gt;source&lt;}nn{&gt;target&lt;0},
 * whose delimiters sit in tw4win character-style runs, is reduced to its target, and no text keeps
 * a tw4win character style. The rest of the document is written back byte for byte.
 */
public class RTFCleaner {

	/**
	 * Groups opened by these control words are kept as one opaque token. The lookahead stops a
	 * longer word such as \pictx from matching.
	 */
	private static final Pattern DESTINATION = Pattern
			.compile("\\{\\s*\\\\(\\*|fonttbl|colortbl|stylesheet|info|pict)(?![a-z])");
	/**
	 * The single space after a control word is its delimiter and belongs to the token.
	 */
	private static final Pattern CONTROL_WORD = Pattern.compile("\\\\([a-z]+)(-?\\d+)? ?");
	/**
	 * Group 2 holds the formatting words between \csN and the tw4win name.
	 */
	private static final Pattern TW4WIN_STYLE = Pattern.compile("\\\\cs(\\d+)([^{};]*?)tw4win\\w*\\s*;");
	private static final Pattern SOURCE_END = Pattern.compile("<\\}\\d+\\{>$");
	private static final Set<String> CONTENT_WORDS = Set.of("par", "tab", "line", "page", "sect", "cell",
			"row", "u", "emdash", "endash", "bullet", "lquote", "rquote", "ldblquote", "rdblquote");

	private RTFCleaner() {
	}

	private static class Token {
		String raw;
		String word; // control word with its parameter, e.g. "cs15", or null
		char ch; // the character a text token stands for, 0 for none
		int style = -1; // character style in force
		int group = -1; // index of the '{' of the enclosing group; for a '}', of its own '{'
		int close; // for a '{': index of its '}'
		boolean removed;

		Token(String raw) {
			this.raw = raw;
		}

		boolean isBrace() {
			return raw.equals("{") || raw.equals("}");
		}
	}

	/**
	 * @param params "source": the RTF file to read; "output": the file to write, which may be the
	 *               same
	 * @return "0" when the file was cleaned, else a failure code and the reason
	 */
	public static Vector<String> run(Hashtable<String, String> params) {
		Vector<String> result = new Vector<>();
		try {
			// Read all before writing: source and output may be the same file.
			String rtf = new String(Files.readAllBytes(Paths.get(params.get("source"))), StandardCharsets.ISO_8859_1);
			if (!rtf.stripLeading().startsWith("{\\rtf")) {
				result.add("1");
				result.add("The file is not an RTF document.");
				return result;
			}
			Files.write(Paths.get(params.get("output")), clean(rtf).getBytes(StandardCharsets.ISO_8859_1));
			result.add("0");
		} catch (IOException | RuntimeException e) {
			result.add("1");
			result.add(e.getMessage() != null ? e.getMessage() : e.toString());
		}
		return result;
	}

	private static String clean(String rtf) {
		Map<Integer, Set<String>> styles = new HashMap<>();
		List<Token> tokens = tokenize(rtf, styles);
		// Without a tw4win style, nothing can be a segment, and the text is returned as read.
		if (styles.isEmpty()) {
			return rtf;
		}
		TreeSet<Integer> touched = new TreeSet<>();
		removeSegments(tokens, styles, touched);
		// What is left in a tw4win style loses the style and the formatting it brings.
		for (int i = 0; i < tokens.size(); i++) {
			Token t = tokens.get(i);
			// Only the formatting words directly after the \csN that its stylesheet entry lists
			// are dropped; the first other word stops the run.
			if (!t.removed && t.word != null && t.word.matches("cs\\d+")
					&& styles.containsKey(Integer.valueOf(t.word.substring(2)))) {
				Set<String> props = styles.get(Integer.valueOf(t.word.substring(2)));
				t.removed = true;
				touched.add(t.group);
				while (i + 1 < tokens.size() && props.contains(tokens.get(i + 1).word)) {
					tokens.get(++i).removed = true;
				}
			}
		}
		removeEmptyGroups(tokens, touched);
		StringBuilder out = new StringBuilder(rtf.length());
		Token last = null;
		for (Token t : tokens) {
			if (t.removed) {
				continue;
			}
			// A control word that lost its delimiter must not run into the text now after it.
			char first = t.raw.charAt(0);
			// Removing "\cs15 " from "\b\cs15 text" would leave "\btext", one unknown control
			// word. A following space would be taken as the delimiter.
			if (last != null && last.word != null && !last.raw.endsWith(" ")
					&& (first < 128 && Character.isLetterOrDigit(first) || first == ' ')) {
				out.append(' ');
			}
			out.append(t.raw);
			last = t;
		}
		return out.toString();
	}

	private static List<Token> tokenize(String rtf, Map<Integer, Set<String>> styles) {
		List<Token> tokens = new ArrayList<>();
		Deque<Integer> groups = new ArrayDeque<>();
		Deque<Integer> savedStyles = new ArrayDeque<>();
		Matcher destination = DESTINATION.matcher(rtf);
		Matcher controlWord = CONTROL_WORD.matcher(rtf);
		int style = -1;
		int i = 0;
		while (i < rtf.length()) {
			char c = rtf.charAt(i);
			Token t;
			// Braces inside a destination group are not tracked, and only the stylesheet is
			// searched for tw4win styles.
			if (c == '{' && destination.region(i, rtf.length()).lookingAt()) {
				int end = groupEnd(rtf, i);
				t = new Token(rtf.substring(i, end));
				if (destination.group(1).equals("stylesheet")) {
					Matcher m = TW4WIN_STYLE.matcher(t.raw);
					while (m.find()) {
						Set<String> props = new HashSet<>();
						Matcher p = CONTROL_WORD.matcher(m.group(2));
						while (p.find()) {
							props.add(p.group(1) + (p.group(2) == null ? "" : p.group(2)));
						}
						styles.put(Integer.valueOf(m.group(1)), props);
					}
				}
				i = end;
			} else if (c == '\\' && i + 1 < rtf.length()) {
				Matcher m = controlWord.region(i, rtf.length());
				if (m.lookingAt()) {
					t = new Token(m.group());
					t.word = m.group(1) + (m.group(2) == null ? "" : m.group(2));
					// \plain resets the style, but \pard leaves it.
					if (m.group(1).equals("cs") && m.group(2) != null) {
						style = Integer.parseInt(m.group(2));
					} else if (t.word.equals("plain")) {
						style = -1;
					}
				} else {
					char next = rtf.charAt(i + 1);
					// The check ensures that both hex digits are present.
					if (next == '\'' && i + 3 < rtf.length()) {
						t = new Token(rtf.substring(i, i + 4));
						t.ch = (char) Integer.parseInt(t.raw.substring(2), 16);
					} else {
						t = new Token(rtf.substring(i, i + 2));
						// Escaped braces and backslashes count as text; other control symbols do
						// not.
						t.ch = next == '{' || next == '}' || next == '\\' ? next : 0;
					}
				}
				i += t.raw.length();
			} else {
				t = new Token(String.valueOf(c));
				// CR and LF are ignored in RTF, and braces are structure, so none of them counts
				// as text.
				t.ch = c == '\r' || c == '\n' || c == '{' || c == '}' ? 0 : c;
				i++;
			}
			// This runs before the push and the pop, so a '{' gets its enclosing group and a '}'
			// its own '{'.
			t.group = groups.isEmpty() ? -1 : groups.peek();
			t.style = style;
			if (c == '{' && t.raw.length() == 1) {
				groups.push(tokens.size());
				savedStyles.push(style);
			} else if (c == '}' && !groups.isEmpty()) {
				tokens.get(groups.pop()).close = tokens.size();
				style = savedStyles.pop();
			}
			tokens.add(t);
		}
		return tokens;
	}

	/**
	 * @return the index after the '}' that closes the group opened at start
	 */
	private static int groupEnd(String rtf, int start) {
		int depth = 0;
		for (int i = start; i < rtf.length(); i++) {
			char c = rtf.charAt(i);
			// The escaped character is skipped so that \{ and \} do not change the depth. An
			// unclosed group runs to the end of the text.
			if (c == '\\') {
				i++;
			} else if (c == '{') {
				depth++;
			} else if (c == '}' && --depth == 0) {
				return i + 1;
			}
		}
		return rtf.length();
	}

	/**
	 * Follows the characters written in tw4win styles and removes, for each segment, everything from
	 * its "{0>" to its "{>" and its closing "<0}", keeping the braces so the groups stay balanced.
	 */
	private static void removeSegments(List<Token> tokens, Map<Integer, Set<String>> styles,
			Set<Integer> touched) {
		StringBuilder marks = new StringBuilder();
		List<Integer> markTokens = new ArrayList<>();
		int segmentStart = -1;
		boolean inTarget = false;
		for (int i = 0; i < tokens.size(); i++) {
			Token t = tokens.get(i);
			// Tokens without a character do not break a sequence of delimiter characters.
			if (t.ch == 0) {
				continue;
			}
			// A character outside tw4win styles breaks a delimiter in progress. segmentStart
			// survives, so the source text may use any style.
			if (!styles.containsKey(t.style)) {
				marks.setLength(0);
				markTokens.clear();
				continue;
			}
			marks.append(t.ch);
			markTokens.add(i);
			int length = marks.length();
			String end = marks.substring(Math.max(0, length - 3));
			if (segmentStart == -1 && !inTarget && end.equals("{0>")) {
				segmentStart = markTokens.get(length - 3);
			} else if (segmentStart != -1 && t.ch == '>' && SOURCE_END.matcher(marks).find()) {
				remove(tokens, segmentStart, i, touched);
				segmentStart = -1;
				inTarget = true;
			} else if (inTarget && end.equals("<0}")) {
				remove(tokens, markTokens.get(length - 3), i, touched);
				inTarget = false;
			} else {
				continue;
			}
			// After a delimiter the marks restart, so its characters cannot be reused by the next
			// one.
			marks.setLength(0);
			markTokens.clear();
		}
	}

	private static void remove(List<Token> tokens, int from, int to, Set<Integer> touched) {
		for (int i = from; i <= to; i++) {
			Token t = tokens.get(i);
			// Braces stay so the nesting remains balanced; whole groups are dropped later by
			// removeEmptyGroups.
			if (!t.isBrace()) {
				t.removed = true;
				touched.add(t.group);
			}
		}
	}

	/**
	 * Removes the groups that lost tokens and now hold nothing but formatting, innermost first.
	 */
	private static void removeEmptyGroups(List<Token> tokens, TreeSet<Integer> touched) {
		while (!touched.isEmpty()) {
			// An inner '{' has a higher index than its parent, so pollLast handles it first. The
			// parent added below is handled afterwards. -1 is the top level and is never removed.
			int open = touched.pollLast();
			if (open < 0 || tokens.get(open).removed) {
				continue;
			}
			Token group = tokens.get(open);
			boolean empty = true;
			for (int i = open + 1; i < group.close && empty; i++) {
				Token t = tokens.get(i);
				// A nested '{' keeps the group unless already removed. Single-char tokens such as
				// CR, LF and '}' do not. Parameters are stripped, so "u8212" counts as the content
				// word "u".
				empty = t.removed || t.ch == 0 && !t.raw.equals("{") && (t.word != null
						? !CONTENT_WORDS.contains(t.word.replaceAll("-?\\d+$", ""))
						: t.raw.length() == 1);
			}
			// An unclosed '{' has close 0, and its group is never removed.
			if (empty && group.close > open) {
				for (int i = open; i <= group.close; i++) {
					tokens.get(i).removed = true;
				}
				touched.add(group.group);
			}
		}
	}
}
