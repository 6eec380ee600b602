/*
 * Stores a document's status history in a processing instruction with target statistic, whose data
 * is each entry's text form joined by '$'. Reading splits that data back into Status objects.
 * Writing appends to the same instruction, or creates the instruction when it is absent.
 */
package com.velnelin.statushistory;

import com.velnelin.xml.Document;
import com.velnelin.xml.PI;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reads and Writes information on the file permanent history
 */
public class FileStatusModel {
  
  /**
   * Returns null when no statistic instruction exists, and uses only the first one found.
   */
  public static Status[] getStatistics(Document doc){
    List<PI> piList = doc.getPI();
    for(int i=0; i<piList.size(); i++) {
      PI pi = piList.get(i);
      if(pi.getTarget().equals("statistic")){ //$NON-NLS-1$
        Vector<Status> allStats = new Vector<Status>();
        // StringTokenizer skips empty tokens, so the data "a$$b" gives two entries; a '$' inside
        // an entry's text would split that entry.
        StringTokenizer token = new StringTokenizer(pi.getData(), "$"); //$NON-NLS-1$
        while(token.hasMoreElements()){
          String statSource = token.nextToken();
          allStats.add(new Status(statSource));
        }

        Status[] result = new Status[allStats.size()];
        for(int x=0; x<result.length; x++){
          result[x] = allStats.get(x);
        }
        return result;
      }
    }
    return null;
  }

  public static void addStatistic(Document doc, Status statistic){
    List<PI> piList = doc.getPI();
    for(int i=0; i<piList.size(); i++) {
      PI pi = piList.get(i);
      if(pi.getTarget().equals("statistic")){ //$NON-NLS-1$
        pi.setData(pi.getData()+"$"+statistic.toString()); //$NON-NLS-1$
        return;
      }
    }

    PI newPI = new PI("statistic", statistic.toString()); //$NON-NLS-1$
    doc.addPI(newPI);
  }

}
