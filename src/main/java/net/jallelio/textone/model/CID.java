/*
 * Identifies a conversation by its set of participant JIDs. Every constructor collects the JIDs
 * into a TreeSet, so the stored array is sorted by JID order, holds no duplicates and must keep at
 * least two members. The parse methods split a space-separated string and pass the parsed JIDs to
 * the Vector constructor. Ordering, string forms and filtering all read that same sorted array, so
 * two CIDs built from the same members in any order compare equal.
 */
package net.jallelio.textone.model;

import java.util.Vector;

import java.util.SortedSet;
import java.util.TreeSet;

public class CID implements java.lang.Comparable {

    private transient int hash;
    /**
     * Sorted, duplicate-free, at least two entries, and never modified after construction.
     */
    private final JID[] jids;

    /**
     * Each space-separated token goes to JID.parse, and leading, trailing or repeated spaces are
     * skipped. An empty or blank string, or one naming only one distinct JID such as "a@x a@x",
     * ends in IllegalArgumentException from the constructor.
     */
    public static CID parse(String cid) throws JIDParseException {
        Vector jids = new Vector();
        int start = 0;
        int length = cid.length();
        for (int end; start < length; start = end) {
            // skip spaces
            while ((start < length) && (cid.charAt(start) == ' '))
                start++;
            if (start == length)
                break;

            // parse up to next space
            end = start;
            while ((end < length) && (cid.charAt(end) != ' '))
                end++;

            jids.addElement(JID.parse(cid, start, end));
            // Steps past the space that ended the token; at the end of the string this leaves end
            // one past length, which still ends the loop.
            end++;
        }
        if (start < length)
            throw new IllegalArgumentException("cid");

        return new CID(jids);
    }

    /**
     * Splits the same way as parse(String), but passes defaultDomain to JID.parse for each token.
     */
    public static CID parse(String cid, String defaultDomain) throws JIDParseException {
        Vector jids = new Vector();
        int start = 0;
        int length = cid.length();
        for (int end; start < length; start = end) {
            // skip spaces
            while ((start < length) && (cid.charAt(start) == ' '))
                start++;
            if (start == length)
                break;

            // parse up to next space
            end = start;
            while ((end < length) && (cid.charAt(end) != ' '))
                end++;

            jids.addElement(JID.parse(cid, start, end, defaultDomain));
            end++;
        }
        if (start < length)
            throw new IllegalArgumentException("cids");

        return new CID(jids);
    }

    public CID(JID[] jids) {
        if ((jids == null) || (jids.length < 2))
            throw new IllegalArgumentException("jids");

        // The TreeSet both sorts and removes duplicates, which is why the size is checked again
        // after it.
        SortedSet set = new TreeSet();
        for (int i = 0; i < jids.length; i++)
            set.add(jids[i]);
        JID[] arr = new JID[set.size()];
        arr = (JID[]) set.toArray(arr);
        if (arr.length < 2)
            throw new IllegalArgumentException("jids");
        this.jids = arr;
        computeHash();
    }

    public CID(Vector jids) {
        if ((jids == null) || (jids.size() < 2))
            throw new IllegalArgumentException("jids");

        SortedSet set = new TreeSet();
        for (int i = 0; i < jids.size(); i++)
            set.add(jids.elementAt(i));
        JID[] arr = new JID[set.size()];
        arr = (JID[]) set.toArray(arr);
        if (arr.length < 2)
            throw new IllegalArgumentException("jids");
        this.jids = arr;
        computeHash();
    }

    /**
     * from joins the recipients, so to = [a] with from = a collapses to one member and is
     * rejected.
     */
    public CID(JID[] to, JID from) {
        if (to == null || to.length < 1)
            throw new IllegalArgumentException("to");
        if (from == null)
            throw new IllegalArgumentException("from");

        SortedSet set = new TreeSet();

        for (int i = 0; i < to.length; i++)
            set.add(to[i]);
        set.add(from);

        JID[] arr = new JID[set.size()];
        arr = (JID[]) set.toArray(arr);
        if (arr.length < 2)
            throw new IllegalArgumentException("jids");

        jids = arr;
        computeHash();
    }

    private void computeHash() {
        int h = 0;
        for (int i = 0; i < jids.length; i++)
            h += jids[i].hashCode();
    }

    public int compareTo(Object obj) {
        if (!(obj instanceof CID))
            throw new IllegalArgumentException("jid");

        CID other = (CID) obj;
        // A CID with fewer members orders first whatever its contents; equal sizes compare member
        // by member, which works only because both arrays are sorted.
        int lencmp = jids.length - other.jids.length;
        if (lencmp == 0) {
            for (int i = 0; i < jids.length; i++) {
                int cmp = jids[i].compareTo(other.jids[i]);
                if (cmp != 0)
                    return cmp;
            }
            return 0;
        }
        
        return lencmp;
    }

    public String toString(String separator) {
        StringBuffer b = new StringBuffer();
        // jids[0] always exists because every constructor requires two or more members.
        b.append(jids[0].toString());
        for (int i = 1; i < jids.length; i++) {
            b.append(separator);
            b.append(jids[i].toString());
        }
        return b.toString();        
    }

    public String toString() {
        return toString(" ");
    }

    public int hashCode() {
        return hash;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof CID))
            return false;
        
        CID other = (CID) obj;
        if (hash != other.hash)
            return false;
        
        return compareTo(other) == 0;
    }

    public boolean isGroup() {
        // True from three distinct members up, counting the sender as a member.
        return jids.length > 2;
    }

    /**
     * Returns the sorted members other than jid; if jid is not a member, all members come back.
     */
    public JID[] filter(JID jid) {
        if (jid == null)
            throw new IllegalArgumentException("jid");
        
        SortedSet set = new TreeSet();
        for(int i=0;i<jids.length;i++)
            set.add(jids[i]);
        set.remove(jid);

        JID[] arr = new JID[set.size()];
        return (JID[]) set.toArray(arr);
    }

    public JID[] getJIDs() {
        // Returns a fresh array so callers cannot reorder or replace the stored members; the JID
        // objects themselves are shared.
        JID[] copy = new JID[jids.length];
        System.arraycopy(jids,0,copy,0,jids.length);
        return copy;
    }
}
