/*
 * Runs in the background, applying translation memory to untranslated segments of the owning
 * Swordfish instance. It reads the owner's segments and segnum, adds indices to the owner's
 * visited collection, and calls its applyTM. The segment shown at the moment the scan reaches it
 * is deferred and handled only after the user moves off it. The volatile status field is the stop
 * flag: another thread calls setStatus(STOP), and the loops check it before each step.
 */
package com.velnelin.swordfish;

import com.velnelin.xml.Element;

import java.util.List;
import java.util.Vector;

public class TMThread extends Thread {

    public static final int RUNNING = 0;
    public static final int STOP = 1;

    private volatile Swordfish instance;
    private volatile int status;

    public TMThread(Swordfish swordfish) {
        this.instance = swordfish;
        setName("TM Thread"); //$NON-NLS-1$
        // A new thread starts with its creator's priority. This lowers it by three, never below
        // MIN_PRIORITY, so NORM_PRIORITY (5) becomes 2.
        int priority = getPriority() - 3;
        if (priority < Thread.MIN_PRIORITY) {
            priority = Thread.MIN_PRIORITY;
        }
        setPriority(priority);
    }

    @Override
    public void run() {
        status = RUNNING;
        System.out.println("TM thread started with priority " + getPriority()); //$NON-NLS-1$
        Vector<Integer> pending = new Vector<>();
        // The segment list is re-read on each pass, so the loop ends if the owner sets it to null
        // or it shrinks.
        for (int i = 0; instance.segments != null && i < instance.segments.size(); i++) {
            if (status == STOP) {
                System.out.println("TM thread stopped at " + i); //$NON-NLS-1$
                return;
            }
            if (i == instance.segnum) {
                // don't process the displayed segment immediately
                System.out.println("Skipped segment " + i); //$NON-NLS-1$
                // Queued so it can be processed once it is no longer the displayed segment.
                pending.add(Integer.valueOf(i));
                continue;
            }
            processSegment(i);
        }
        // now deal with the pending segments
        while (pending.size() > 0) {
            if (status == STOP) {
                System.out.println("TM thread stopped at " + pending.get(0)); //$NON-NLS-1$
                return;
            }
            int next = pending.get(0).intValue();
            // While the oldest pending segment is still displayed, the thread polls every 100 ms.
            // Entries behind it wait too, until the user moves away or STOP is set.
            if (next == instance.segnum) {
                // keep waiting
                try {
                    sleep(100);
                    continue;
                } catch (InterruptedException e) {
                    if (status == STOP) {
                        System.out.println("TM thread stopped at " + next); //$NON-NLS-1$
                        return;
                    }
                    // An interrupt without STOP just retries the wait.
                    continue;
                }
            }
            processSegment(next);
            pending.remove(0);
        }
        // Set on normal completion so getStatus reports the thread as finished.
        status = STOP;
        System.out.println("TM thread finished."); //$NON-NLS-1$
    }

    private void processSegment(int i) {
        Element segment = instance.segments.get(i);
        String tgtContent = ""; //$NON-NLS-1$
        Element tgt = segment.getChild("target"); //$NON-NLS-1$
        if (tgt != null) {
            tgtContent = Swordfish.extractPureText(tgt);
        }

        // A segment with non-empty target text, approved="yes", or translate="no" is only marked
        // visited and gets no TM applied.
        if (!tgtContent.equals("") //$NON-NLS-1$
                || segment.getAttributeValue("approved", "no").equals("yes") //$NON-NLS-1$ //$NON-NLS-2$
                || segment.getAttributeValue("translate", "yes").equals("no")) { //$NON-NLS-1$ //$NON-NLS-2$
            instance.visited.add(i);
            try {
                sleep(10);
            } catch (InterruptedException e) {
                if (status == STOP) {
                    System.out.println("TM thread interrupted at " + i); //$NON-NLS-1$
                    return;
                }
            }
            return;
        }
        List<Element> matches = segment.getChildren("alt-trans"); //$NON-NLS-1$
        int highest = instance.highestMatchQuality(matches);
        // When the best alt-trans quality is exactly 100, applyTM is skipped, but the segment is
        // still marked visited below.
        if (highest != 100) {
            instance.applyTM(i, false, false);
        }
        instance.visited.add(i);
        try {
            // The 10 ms pause between segments leaves time to other threads. An interrupt ends the
            // wait early and matters only when STOP is set.
            sleep(10);
        } catch (InterruptedException e) {
            if (status == STOP) {
                System.out.println("TM thread interrupted at " + i); //$NON-NLS-1$
                return;
            }
        }
    }

    public void setStatus(int value) {
        status = value;
    }

    public int getStatus() {
        return status;
    }
}
