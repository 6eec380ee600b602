package com.velnelin.tmxextract;

import com.velnelin.xml.Catalogue;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 *  Class for holding text from a .tmx file and positions of word groups in the text                   
 */

public class PatArr {

    /**
     *  Holds word group starting positions indexed by length of word group, and then order of occurrence.        
     */
   int[][][] posArr;
    
    /**
     *  Holds corpus text.                           
     */
    char[] textArr;
 
    /**
     *  Holds the number of word group initial positions per word group length.                  
     */ 
    int[] wordStartCount; 
  
    /**
     *  Holds text length.                                         
     */
    int textChCount;

    /**
     *  Holds the number of lines of text.       
     */
    int sentCount;                                      
 
    /**
     *  The minimum length word groups to be output.                                           
     */
    int minWordGroupLen;

    /**
     *  The maximum length word groups to be output.                              
     */ 
    int maxWordGroupLen;

    /**
     *  The minimum frequency word groups to be output.                                            
     */
    int minWordGroupFreq;

    /**
     *  The maximum frequency word groups to be output.                             
     */
    int maxWordGroupFreq;

    /**
     *  Initiates call to TMX reader and text processing.
     *  @param TMXFile The .tmx file.
     *  @param srcLangCode The language code of the source language.     
     *  @param trgLangCode The language code of the target language.     
     *  @param readSource Indicates whether source or target language used.
     *  @param minWordGroupLen The minimum length word groups to be output.                                           
     *  @param maxWordGroupLen The maximum length word groups to be output.                              
     *  @param minWordGroupFreq The minimum frequency word groups to be output.                                            
     *  @param maxWordGroupFreq The maximum frequency word groups to be output.                             
     */
    public PatArr(File TMXFile, String catalogue, String srcLangCode, String trgLangCode, boolean readSource, 
                  int minWordGroupLen, int maxWordGroupLen, 
                  int minWordGroupFreq, int maxWordGroupFreq) { 
        this.minWordGroupLen = minWordGroupLen;
        this.maxWordGroupLen = maxWordGroupLen;
        this.minWordGroupFreq = minWordGroupFreq;
        this.maxWordGroupFreq = maxWordGroupFreq;

        getTMXSegments(TMXFile, catalogue, srcLangCode, trgLangCode, readSource);
        processSents();
    }  // end PatArr()
                  
    // METHODS *********************************************************************
 
    /**
     *  Reads .tmx file, and puts either the source or the target language into text array.
     *  @param srcLangCode The language code of the source language.     
     *  @param trgLangCode The language code of the target language.        
     *  @param readSource Indicates whether source or target language used.                                   
     */
    protected int getTMXSegments(File f, String catalogue, String srcLangCode, String trgLangCode, boolean readSource) {
        Vector<Character> textVector = new Vector<Character>(); // temporarily holds text until size determined
        char prevCh = ' ';

        try {
            SAXBuilder builder = new SAXBuilder();
            builder.setEntityResolver(new Catalogue(catalogue));
    
            Document doc = builder.build(f.getAbsolutePath());
            Element root = doc.getRootElement();
            if (!root.getName().equals("tmx")) { //$NON-NLS-1$
                throw new Exception(Messages.getString("PatArr.0")); //$NON-NLS-1$
            }
            List<Element> tus = new Vector<Element>();
            
            Element body = root.getChild("body"); //$NON-NLS-1$
            if(body!=null) {
                List<Element> tuList = body.getChildren("tu"); //$NON-NLS-1$
                for(Iterator<Element> t= tuList.iterator(); t.hasNext();) {
                    Element currentTu = t.next();
                    tus.add(currentTu);
                }
            }
            
            Iterator<Element> ii = tus.iterator();
            while(ii.hasNext()){
                Element tu = ii.next();
                String srcSegText = null;
                String trgSegText = null;
                List<Element> tuvs = tu.getChildren("tuv"); //$NON-NLS-1$
                Iterator<Element> jj = tuvs.iterator();
                while (jj.hasNext()){
                    Element tuv = jj.next();
                    String lang;
                    //store language attribute
                    if ((lang = tuv.getAttributeValue("xml:lang")).isEmpty()) { //$NON-NLS-1$
                        if ((lang = tuv.getAttributeValue("lang")).isEmpty()) { //$NON-NLS-1$
                            continue;
                        }
                    }
                    lang = lang.toLowerCase();

                    boolean srcCodesMatch;
                    if ((srcCodesMatch = srcLangCode.equalsIgnoreCase(lang) || lang.equalsIgnoreCase(srcLangCode)) || trgLangCode.equalsIgnoreCase(lang) || lang.equalsIgnoreCase(trgLangCode)){ 
                        Element seg = tuv.getChild("seg"); //$NON-NLS-1$
                        if (seg == null) {
							continue;
						}
                        String segText = seg.getText();
                        if (segText == null) {
							continue;
						}
                        if (srcCodesMatch) { 
							srcSegText = segText; 
						} else {
							trgSegText = segText; 
						}
                    }    // if TU contains translation in specified target language
                    } 
                    if (srcSegText == null || trgSegText == null) {
						continue;
					}
                    String segText = readSource ? srcSegText : trgSegText;
                    for (int i = 0; i < segText.length(); i++) {
						char ch = segText.charAt(i);
                        if (!isSpace(ch) || i == 0 || !isSpace(prevCh)) {  // Only allow one space in a row.   
							textVector.addElement(new Character( (isNewline(ch)? ' ' : ch) ));
						}
                        prevCh = ch;
                    }
                    textVector.addElement(new Character('\n')); // At end of text in each segment, add newline to separate segments.
            } 
        } catch (Exception e) {
            // An unreadable or non-TMX file is the caller's error to report.
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        textChCount = textVector.size();
        textArr = new char[textChCount]; 
        for (int i = 0; i < textChCount; i++) {
            Character vectCh = (Character) textVector.elementAt(i); 
            textArr[i] = vectCh.charValue();
        }
        textVector = null;
        return 0;
    }    // getTMXSegments()

    /**
     *  Creates counter array for word group starting positions, and processes text
     */
    public void processSents() {
        char prevCh = ' ';
        int wordStartIDNum = 0;
        int i;
        for (i = 0; i < textChCount; i++) {
            char ch = textArr[i];
            //isStart
            if(!isDelim(ch)){
                if(i == 0 || isDelim(prevCh)) wordStartIDNum++;
            }
            prevCh = ch;
        }
        posArr = new int[maxWordGroupLen][wordStartIDNum][2];   //for [numwords-1][number][position in text, sentID]
        wordStartCount = new int[maxWordGroupLen];              // holds number of word group starts for each length
        wordStartCount[0] = 0;

        sentCount = 0;
        for (i = 0; i < textChCount; i++) {
            char ch = textArr[i];
            //isNewLine
            if(isNewline(ch)) { sentCount++; }
            //isStart
            if(!isDelim(ch)){
                if(i == 0 || isDelim(prevCh)) {
                    posArr[0][wordStartCount[0]][0] = i;
                    posArr[0][(wordStartCount[0])++][1] = sentCount;
                }
            }
            prevCh = ch;
        }
                
        for (i = 1; i < maxWordGroupLen; i++) {
            wordStartCount[i] = 0;
            for(int j = 0; j < wordStartCount[0] - i; j++){
                int k;
                for(k = (posArr[0][j][0]); k < posArr[0][j + i][0]; k++){
					if (isNewline(textArr[k]) || !isSpace(textArr[k]) && isDelim(textArr[k])) {
						break;
					}
				}
                if(k == posArr[0][j + i][0]){
                    posArr[i][(wordStartCount[i])][0] = posArr[0][j][0];
                    posArr[i][(wordStartCount[i])++][1] = posArr[0][j][1];   
                }
            }
        } 
        for(i = 0; i < maxWordGroupLen; i++){
            sortPosArr(i+1);
        }
    }
    
    /**
     *  Checks whether a character is a delimiter (an ASCII character that is not a letter). 
     *  @param ch The character.
     */
    static boolean isDelim(char ch) {
        if ((ch >= '\u0000' && ch <= '\u0040') || (ch >= '\u005B' && ch <= '\u0060') || (ch >= '\u007B' && ch <= '\u007F')) {
			return true;
		}
        return false;
    }    // isDelim()

    /**
     *  Checks whether a character is a newline character. 
     *  @param ch The character.
     */
    private static boolean isNewline(char ch) {
        if (ch == '\n' || ch == '\r') {
			return true;
		}
        return false;
    }    // isNewline()
    
    /**
     *  Checks whether a character is some kind of white space. 
     *  @param ch The character.
     */
    private static boolean isSpace(char ch) {
        if(ch == '\t' || ch == '\n' || ch == '\r' || ch == ' ') {
			return true;
		}
        return false;
    }    // isSpace()    
    
    /**
     *  Sorts word groups of one length. 
     *  @param wordGroupLen The number of words per word group.
     */
    private void sortPosArr (int wordGroupLen) {
        sortPosArr(wordGroupLen, 0, wordStartCount[wordGroupLen - 1] - 1);        
    }    // sortPosArr()

    /**
     *  Sorts word groups of one length by text, breaking ties by position in text. 
     *  @param wordGroupLen The number of words per word group.
     *  @param start Starting position of sort.
     *  @param end Ending position of sort.
     */
    public void sortPosArr(int wordGroupLen, int start, int end) {
        if (end > start) {
            int p = partitionPosArr(wordGroupLen, start, end);
            sortPosArr(wordGroupLen, start, p - 1);
            sortPosArr(wordGroupLen, p + 1, end);
        }
    }    // sortPosArr() 

    /**
     *  Compare two word group indexes. 
     *  @param wordGroupLen The number of words per word group.
     *  @param ind1 The first word group index.
     *  @param ind2 The second word group index.
     *  @param comparePosition Indicates whether to use location in text to break ties.
     *  @return 1 if the first is greater, 0 if equal and -1 if smaller.          
     */
    protected int compareIndex(int wordGroupLen, int ind1, int ind2, boolean comparePosition) {
        int i = posArr[wordGroupLen - 1][ind1][0];
        int j = posArr[wordGroupLen - 1][ind2][0];
        int wordCount1 = 0;
        int wordCount2 = 0;
        while(i < textChCount && j < textChCount &&
              (i == posArr[wordGroupLen - 1][ind1][0] || 
               !isDelim(textArr[i]) || isDelim(textArr[i - 1]) || 
               ++wordCount1 > 0) &&
              (!isDelim(textArr[j]) || isDelim(textArr[j - 1]) || 
               ++wordCount2 > 0) &&
              wordCount1 < wordGroupLen && wordCount2 < wordGroupLen &&
              coarseChar(textArr[i]) == coarseChar(textArr[j])) {
			i++; j++;
		}
        if(i == textChCount || wordCount1 == wordGroupLen) {
			if(j == textChCount || wordCount2 == wordGroupLen) {
				if(comparePosition) {
					return (posArr[wordGroupLen - 1][ind1][0] < posArr[wordGroupLen - 1][ind2][0]? -1 : 1);
				} else {
					return 0;
				}
			} else {
				return -1;
			}
		}
        return (coarseChar(textArr[i]) >= coarseChar(textArr[j]) ? 1 : -1);
    }    // compareIndex()

    /**
     *  Normalizes a character for comparison: white space becomes a blank and letters become lower case. 
     *  @param ch The character to be adjusted, if necessary.
     */
    protected char coarseChar(char ch) {
        return (isSpace(ch) ? ' ' : Character.toLowerCase(ch));
    }    // coarseChar()

    /**
     *  Sort partitions word group positions. 
     *  @param wordGroupLen The number of words per word group.
     *  @param start The starting position of this sort.
     *  @param end The ending position of this sort.
     */
    protected int partitionPosArr(int wordGroupLen, int start, int end) {
        int i, j, partitionElement;
        partitionElement = end;
        i = start - 1;
        j = end;
        while (true) {
            i++;
            while (compareIndex(wordGroupLen, partitionElement, i, true) == 1 && i != end) {
				i++;
			}
            do {
				j--;
			} while ((compareIndex(wordGroupLen, partitionElement, j, true) == -1) && (j != start));
            if (i >= j) {   
				break;
			}
            swapIndex(wordGroupLen, i, j);
        }
        swapIndex(wordGroupLen, i, end);
        return i;
    }    // partitionPosArr()

    /**
     *  Swaps two word group indexes. 
     *  @param wordGroupLen The number of words per word group.
     *  @param ind1 The first word group index.
     *  @param ind2 The second word group index.
     */
    protected void swapIndex(int wordGroupLen, int ind1, int ind2) {
        int[] temp;
        temp = posArr[wordGroupLen - 1][ind1];
        posArr[wordGroupLen - 1][ind1] = posArr[wordGroupLen - 1][ind2];
        posArr[wordGroupLen - 1][ind2] = temp;
    }    // swapIndex()

    /**
     *  Returns word group with given index. 
     *  @param wordGroupLen The number of words per word group.
     *  @param ind The word group index.
     */
    public String getWordGroup(int wordGroupLen, int ind) {
        StringBuffer buf = new StringBuffer();
        int wordCount = 0;
        for(int i = posArr[wordGroupLen - 1][ind][0]; 
            i < textChCount && 
            (i == posArr[wordGroupLen - 1][ind][0] ||
            !isDelim(textArr[i]) || isDelim(textArr[i - 1]) ||
            ++wordCount < wordGroupLen); i++) {
			buf.append(coarseChar(textArr[i]));
		}
        return buf.toString();
    }    // getWordGroup()

    /**
     *  Returns last word group index of same word group as given word group index. 
     *  @param wordGroupLen The number of words per word group.
     *  @param ind The word group index.
     */
    public int getLastIndWordGroup(int wordGroupLen, int ind) {
        int i;
        for(i = ind + 1; i < wordStartCount[wordGroupLen - 1] && 
            compareIndex(wordGroupLen, i, i - 1, false) == 0; i++) ;
        return i-1;
    }    // getLastIndWordGroup()

    /**
     *  Returns ID number sentence containing word group at index. 
     *  @param wordGroupLen The number of words per word group.
     *  @param ind The word group index.
     */
    public int getSentID(int wordGroupLen, int ind) {
        return posArr[wordGroupLen - 1][ind][1];
    }    // getSentID()

    /**
     *  Returns sentence for given word group index. 
     *  @param wordGroupLen The number of words per word group.
     *  @param ind The word group index.
     */
    public String getSent(int wordGroupLen, int ind) {
        StringBuffer buf = new StringBuffer();
        int i;
        for (i = posArr[wordGroupLen - 1][ind][0]; i > 0 && !isNewline(textArr[i - 1]); i--) ;
        for(; i < textChCount && !isNewline(textArr[i]); i++) {
			buf.append(textArr[i]);
		}
        return buf.toString();
    }    // getSent()

    /**
     *  Returns starting position of word group within sentence. 
     *  @param wordGroupLen The number of words per word group.
     *  @param ind The word group index.
     */
    public int getSentPos(int wordGroupLen, int ind) {
        int i;
        for (i = posArr[wordGroupLen - 1][ind][0]; i > 0 && !isNewline(textArr[i - 1]); i--) ;
        return (posArr[wordGroupLen - 1][ind][0] - i);
    }    // getSentPos()

    /**
     *  Returns number of tokens of given length in corpus.. 
     *  @param wordGroupLen The number of words per word group.
     */
    public int getSize(int wordGroupLen) {
        return wordStartCount[wordGroupLen - 1];
    }    // getSize()

    /**
     *  Returns minimum number of words per word group. 
     */    
    public int getMinWordGroupLen() {
        return minWordGroupLen;
    } // getMinWordGroupLen()

    /**
     *  Returns maximum number of words per word group. 
     */   
    public int getMaxWordGroupLen() {
        return maxWordGroupLen;
    }    // getMaxWordGroupLen()

    /**
     *  Returns minimum frequency of word groups. 
     */   
    public int getMinWordGroupFreq() {
        return minWordGroupFreq;
    }    // getMinWordGroupFreq() 

    /**
     *  Returns maximum frequency of word groups. 
     */   
    public int getMaxWordGroupFreq() {
        return maxWordGroupFreq;
    }    // getMaxWordGroupFreq() 

    /**
     *  Prints list of word groups with occurences in corpus to a file. 
     *  @param fileName Name of output file.
     */
    public void printWordGroupOccs(String fileName) {
        try {
            FileOutputStream fos = new FileOutputStream(fileName); 
            Writer printOut = new OutputStreamWriter(fos, "UTF-16"); //$NON-NLS-1$
            for(int i = (minWordGroupLen - 1); i < maxWordGroupLen; i++) {
                for(int j = 0; j < wordStartCount[i]; j++) {
                    printOut.write((getWordGroup(i + 1, j) + " " + posArr[i][j][0] + " " + posArr[i][j][1] + "\r\n")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }
            printOut.close(); 
        } catch (IOException e) {
            e.printStackTrace();
        }
    }    // printWordGroupOccs()
    
    /**
     *  Main method
     *  @param args Not used
     */ 
    public static void main(String[] args){
    }
}
