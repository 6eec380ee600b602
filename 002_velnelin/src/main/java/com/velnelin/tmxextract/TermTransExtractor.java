/*
 * Extracts candidate term translations from a TMX file by pairing source and target word groups
 * that occur in the same sentences. Two PatArr indexes are built over the same file, one per side,
 * and compTerms runs the whole pipeline: it keeps word groups of each side that pass length,
 * sentence-frequency and stop-word filters, scores plausible pairs by shared sentences through
 * getSentLinked and compPos, and drops shorter pairs subsumed by longer ones as it goes. It then
 * removes word groups with more than maxTrans candidate translations. termTranslations and
 * termTransCount are the shared state every step updates, so compTerms must run before
 * printTermTrans.
 */
package com.velnelin.tmxextract;

import com.velnelin.dialogs.ProgressDialog;
import com.velnelin.stopwords.StopWordsManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

public class TermTransExtractor {

	ClassLoader cl;
	String srcLangCode;
	String trgLangCode;
	String catalogue;
	int minWordGroupLen;
	int maxWordGroupLen;
	int minWordGroupFreq;
	int maxWordGroupFreq;
	int maxTrans;
	PatArr patArr1;
	PatArr patArr2;
	/**
	 * Kept equal to termTranslations.size() by every add and remove below, and the loops bound on
	 * it rather than on the vector.
	 */
	int termTransCount = 0;
	Vector<Term> terms1 = new Vector<Term>();
	Vector<Term> terms2 = new Vector<Term>();
	Vector<TermTrans> termTranslations = new Vector<TermTrans>();
	File tempDir;
	/**
	 * Only the keys matter; stopWordAtStart and stopWordAtEnd test membership with get(word) !=
	 * null.
	 */
	Hashtable<String, String> srcStopHashtable = new Hashtable<String, String>();
	Hashtable<String, String> trgStopHashtable = new Hashtable<String, String>();
	/**
	 * When false, no stop words are read and word groups may start or end with any word.
	 */
	boolean useStopWords = true;

	public TermTransExtractor(String tmxFile, String catalogueFile, String srcLang,
			String tgtLang, int minWordLen, int maxWordLen, int minWordFreq,
			int maxWordFreq, int maxTranslations) {

		catalogue = catalogueFile;
		srcLangCode = srcLang;
		trgLangCode = tgtLang;
		minWordGroupLen = minWordLen;
		maxWordGroupLen = maxWordLen;
		minWordGroupFreq = minWordFreq;
		maxWordGroupFreq = maxWordFreq;
		maxTrans = maxTranslations;

		File f = new File(tmxFile);
		// The true flag builds the index whose terms are filtered with source stop words, and the
		// false one the index filtered with target stop words.
		patArr1 = new PatArr(f, catalogue, srcLangCode, trgLangCode, true,
				minWordGroupLen, maxWordGroupLen, minWordGroupFreq,
				maxWordGroupFreq);
		patArr2 = new PatArr(f, catalogue, srcLangCode, trgLangCode, false,
				minWordGroupLen, maxWordGroupLen, minWordGroupFreq,
				maxWordGroupFreq);
	}

	/**
	 * Replaces both tables on each call, so words from an earlier call do not carry over.
	 */
	public void stopWordRead() throws Exception {

		srcStopHashtable = new Hashtable<String, String>();
		trgStopHashtable = new Hashtable<String, String>();

		StopWordsManager manager = new StopWordsManager();

		String[] srcStopWords = manager.getStopWordsForLang(srcLangCode);
		String[] trgStopWords = manager.getStopWordsForLang(trgLangCode);

		for (int i = 0; i < srcStopWords.length; i++) {
			srcStopHashtable.put(srcStopWords[i], "");
		}

		for (int i = 0; i < trgStopWords.length; i++) {
			trgStopHashtable.put(trgStopWords[i], "");
		}

	}

	/**
	 * The first word is everything before the first space, or the whole group when it has no
	 * space; for "the red car" it is "the".
	 */
	public boolean stopWordAtStart(String wordGroup,
			Hashtable<String, String> hashtable) {
		StringBuffer wordBuf = new StringBuffer();

		for (int i = 0; i < wordGroup.length(); i++) {
			if (wordGroup.charAt(i) != ' ') {
				wordBuf.append(wordGroup.charAt(i));
			} else {
				break;
			}
		}
		String word = wordBuf.toString();
		if (hashtable.get(word) != null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean stopWordAtEnd(String wordGroup,
			Hashtable<String, String> hashtable) {
		int i;
		// Walks back to the last space, leaving i just past it, or at 0 when there is none; for
		// "the red car" i stops at 8 and the word is "car".
		for (i = wordGroup.length(); i > 0; i--) {
			if (wordGroup.charAt(i - 1) != ' ') {
			} else {
				break;
			}
		}

		String word = wordGroup.substring(i, wordGroup.length());
		if (hashtable.get(word) != null) {
			return true;
		} else {
			return false;
		}
	}

	public Vector<TermTrans> compTerms(ProgressDialog dialog) throws Exception {

		// With useStopWords off both tables stay empty, so no group is rejected for its first or
		// last word.
		if (useStopWords) {
			stopWordRead();
		}
		int i, j;

		int patArrSize1;
		Term term1;
		int termCount1;
		int patArrSize2;
		Term term2;
		int termCount2;

		dialog.updateProgressMessage(Messages.getString("TermTransExtractor.0"));

		// i is the group length minus one, so the loop covers minWordGroupLen to maxWordGroupLen
		// words, shortest first.
		for (i = minWordGroupLen - 1; i < maxWordGroupLen; i++) {

			patArrSize1 = patArr1.getSize(i + 1);

			dialog.updateProgress(i * 100 / maxWordGroupLen);

			// j advances by term1.wFreq, so each Term starts at the index where the previous one's
			// count ends; term1 is always assigned in the body before this step runs.
			for (j = 0; j < patArrSize1; j = j + term1.wFreq) {

				term1 = new Term(patArr1, i + 1, j);

				if (term1.sFreq >= minWordGroupFreq
						&& term1.sFreq <= maxWordGroupFreq
						&& !stopWordAtStart(term1.wordGroup, srcStopHashtable)
						&& !stopWordAtEnd(term1.wordGroup, srcStopHashtable)) {
					terms1.addElement(term1);
				}
			}
		}
		dialog.updateProgress(10);
		termCount1 = terms1.size();

		dialog.updateProgressMessage(Messages.getString("TermTransExtractor.1"));
		for (i = minWordGroupLen - 1; i < maxWordGroupLen; i++) {

			patArrSize2 = patArr2.getSize(i + 1);

			dialog.updateProgress(i * 100 / maxWordGroupLen);

			for (j = 0; j < patArrSize2; j = j + term2.wFreq) {

				term2 = new Term(patArr2, i + 1, j);

				if (term2.sFreq >= minWordGroupFreq
						&& term2.sFreq <= maxWordGroupFreq
						&& !stopWordAtStart(term2.wordGroup, trgStopHashtable)
						&& !stopWordAtEnd(term2.wordGroup, trgStopHashtable)) 
				{
					terms2.addElement(term2);
				}
			}
		}
		dialog.updateProgress(20);
		termCount2 = terms2.size();

		dialog.updateProgressMessage(Messages.getString("TermTransExtractor.2"));
		for (i = 0; i < termCount1; i++) {
			term1 = terms1.elementAt(i);

			dialog.updateProgress(i * 100 / termCount1);

			for (j = 0; j < termCount2; j++) {
				term2 = terms2.elementAt(j);

				// Pairs only terms whose sentence frequencies lie within a factor of three, using
				// integer division: 4 and 12 pass since 4 >= 12/3, while 3 and 10 pass too since
				// 10/3 is 3.
				if (term1.sFreq < term2.sFreq ? term1.sFreq >= term2.sFreq / 3
						: term2.sFreq >= term1.sFreq / 3) {
					compPos(term1, term2);
				}
			}
		}
		dialog.updateProgress(80);

		// Removals in compPos leave IDs with gaps, so IDs are renumbered to match positions before
		// the removal below relies on them.
		for (i = 0; i < termTransCount; i++) {
			termTranslations.elementAt(i).ID = i;
		}

		dialog.updateProgressMessage(Messages.getString("TermTransExtractor.3"));
		Vector<TermTrans> vagueTermTrans = getVagueTermTrans(true);
		// A pair can be vague on both sides and then appears twice in this list.
		vagueTermTrans.addAll(getVagueTermTrans(false));
		int vagueTermTransCount = vagueTermTrans.size();

		dialog.updateProgress(90);

		dialog.updateProgressMessage(Messages.getString("TermTransExtractor.4"));
		Collections.sort(vagueTermTrans, new TermTransComparator(
				TermTransComparator.SORTID, true));
		// removal below indexes by ID, so restore ID order first
		Collections.sort(termTranslations, new TermTransComparator(
				TermTransComparator.SORTID, true));

		// After sorting, equal IDs are adjacent; the i == 0 test is needed because prevID starts
		// at 0, which is also a real ID.
		int prevID = 0;
		int deletedTermTransCount = 0;
		for (i = 0; i < vagueTermTransCount; i++) {

			dialog.updateProgress(i * 100 / vagueTermTransCount);

			int ID = vagueTermTrans.elementAt(i).ID;

			if (i == 0 || ID != prevID) {
				// Each earlier removal shifts later pairs one place left, so the ID is offset by
				// the number already removed; ID 5 after two removals sits at index 3.
				termTranslations.remove(ID - deletedTermTransCount);
				termTransCount--;
				deletedTermTransCount++;
			}

			prevID = ID;

		}

		return termTranslations;
	}

	public void compPos(Term term1, Term term2) {

		double focus1, focus2;

		// Both focus values are the share of each term's sentences that hold the other term; with
		// 3 linked, sFreq 4 and 6 give 0.75 and 0.5, so the pair is kept with score 0.625.
		int sentLinked = getSentLinked(term1, term2, null);

		focus1 = (double) sentLinked / term1.sFreq;
		focus2 = (double) sentLinked / term2.sFreq;
		double score = (focus1 + focus2) / 2;
		if (focus1 >= 0.5 && focus2 >= 0.5) {

			TermTrans termTrans = new TermTrans(termTransCount, term1, term2,
					sentLinked, score);

			termTranslations.addElement(termTrans);
			termTransCount++;

			int[] subsumedID = getSubsumedID();
			// getSubsumedID returns indices in ascending order, and each removal shifts the rest
			// left by one, hence subsumedID[i] - i.
			for (int i = 0; i < 4; i++) {
				if (subsumedID[i] != -1) {
					termTranslations.remove(subsumedID[i] - i);
					termTransCount--;
				} else {
					break;
				}
			}

		}

	}

	/**
	 * A merge walk over both terms' pattern ranges, which relies on sentence IDs ascending within
	 * each range; repeated sentence IDs are skipped so each shared sentence counts once. When
	 * firstOccInds is given it receives the index pair of each match and needs room for twice the
	 * result.
	 */
	public int getSentLinked(Term term1, Term term2, int[] firstOccInds) {

		int i, j;
		int sentLinked = 0;

		i = term1.patFrom;
		j = term2.patFrom;

		while (i <= term1.patTo && j <= term2.patTo) {
			if (i > term1.patFrom
					&& patArr1.getSentID(term1.wordGroupLen, i) == patArr1
							.getSentID(term1.wordGroupLen, i - 1)) {
				i++;
			} else if (j > term2.patFrom
					&& patArr2.getSentID(term2.wordGroupLen, j) == patArr2
							.getSentID(term2.wordGroupLen, j - 1)) {
				j++;
			} else if (patArr1.getSentID(term1.wordGroupLen, i) == patArr2
					.getSentID(term2.wordGroupLen, j)) {
				if (firstOccInds != null) {
					firstOccInds[sentLinked * 2] = i;
					firstOccInds[sentLinked * 2 + 1] = j;
				}
				sentLinked++;
				i++;
				j++;
			} else if (patArr1.getSentID(term1.wordGroupLen, i) < patArr2
					.getSentID(term2.wordGroupLen, j)) {
				i++;
			} else
				j++;
		}

		return sentLinked;
	}

	/**
	 * Finds earlier pairs whose groups on both sides equal or are one word shorter than the newest
	 * pair's, sit at its start or end, and share its linked-sentence count; their positions are
	 * returned, padded with -1.
	 */
	protected int[] getSubsumedID() {
		TermTrans prevTermTrans;
		int IDcount = 0;
		TermTrans lastTermTrans = termTranslations
				.elementAt(termTransCount - 1);
		int[] subsumedIDs = { -1, -1, -1, -1 };

		for (int i = 0; i < termTransCount - 1; i++) {
			prevTermTrans = termTranslations.elementAt(i);

			if ((lastTermTrans.term1.wordGroupLen == prevTermTrans.term1.wordGroupLen || lastTermTrans.term1.wordGroupLen - 1 == prevTermTrans.term1.wordGroupLen)
					&& (lastTermTrans.term2.wordGroupLen == prevTermTrans.term2.wordGroupLen || lastTermTrans.term2.wordGroupLen - 1 == prevTermTrans.term2.wordGroupLen)
					&& extendsWordGroup(lastTermTrans.term1.wordGroup, prevTermTrans.term1.wordGroup)
					&& extendsWordGroup(lastTermTrans.term2.wordGroup, prevTermTrans.term2.wordGroup)
					&& lastTermTrans.sentLinked == prevTermTrans.sentLinked)
				subsumedIDs[IDcount++] = i;
		}
		return subsumedIDs;
	}

	/**
	 * True when the shorter word group equals the longer one or makes up its first or last words,
	 * so that a delimiter, not a letter, stands next to it inside the longer group.
	 */
	private static boolean extendsWordGroup(String longer, String shorter) {
		// For "red car" and "red", charAt(3) is the space, so it matches; for "redcar" it would be
		// 'c' and fail.
		return longer.equals(shorter)
				|| longer.startsWith(shorter) && PatArr.isDelim(longer.charAt(shorter.length()))
				|| longer.endsWith(shorter) && PatArr.isDelim(longer.charAt(longer.length() - shorter.length() - 1));
	}

	/**
	 * Sorting by one side's word group puts equal groups together; every pair in a run longer than
	 * maxTrans is returned. This reorders termTranslations, which compTerms undoes by sorting on
	 * ID.
	 */
	protected Vector<TermTrans> getVagueTermTrans(boolean checkSource) {

		int i;
		TermTrans termTrans = null;
		TermTrans prevTermTrans = null;
		int wordGroupCount = 1;
		Vector<TermTrans> vagueTermTrans = new Vector<TermTrans>();

		Collections.sort(termTranslations, new TermTransComparator(
				checkSource ? TermTransComparator.SORTWORDGROUP1
						: TermTransComparator.SORTWORDGROUP2, true));

		// The extra pass at i == termTransCount forces the else branch so the last run is checked
		// too.
		for (i = 0; i <= termTransCount; i++) {
			if (i < termTransCount)
				termTrans = termTranslations.elementAt(i);

			if (i != 0
					&& i != termTransCount
					&& (checkSource ? termTrans.term1.wordGroup
							.equals(prevTermTrans.term1.wordGroup)
							: termTrans.term2.wordGroup
									.equals(prevTermTrans.term2.wordGroup))) {
				wordGroupCount++;
			} else {
				if (wordGroupCount > maxTrans) {
					// With maxTrans 2 and three pairs for one group ending before i, j runs from i
					// - 3 to i - 1 and all three are added.
					for (int j = i - wordGroupCount; j < i; j++) {
						vagueTermTrans.addElement(termTranslations.elementAt(j));
					}
				}
				wordGroupCount = 1;
			}
			if (i < termTransCount)
				prevTermTrans = termTrans;
		}

		return vagueTermTrans;
	}

	public void printTermTrans(String fileName) {
		{
			try {
				FileWriter fileOut = new FileWriter(fileName);
				BufferedWriter fileBuf = new BufferedWriter(fileOut);
				PrintWriter printOut = new PrintWriter(fileBuf);

				for (int i = 0; i < termTransCount; i++) {
					TermTrans termTrans = termTranslations.elementAt(i);
					// One line per pair: score, linked sentences, both sentence frequencies, then
					// the source and target word groups, all space-separated.
					printOut.write(termTrans.score + " " + termTrans.sentLinked
							+ " " + termTrans.term1.sFreq + " "
							+ termTrans.term2.sFreq + " "
							+ termTrans.term1.wordGroup + " "
							+ termTrans.term2.wordGroup + "\n");
				}
				printOut.close();
			} catch (IOException e) {
				// An IOException is only printed; the writer is closed only when every line was
				// written.
				e.printStackTrace();
			}
		}
	}

}
