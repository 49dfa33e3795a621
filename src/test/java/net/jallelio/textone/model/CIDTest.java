/*
 * Checks parsing, normalisation, equality and ordering of CID and JID, and Contact equality by
 * JID.
 */
package net.jallelio.textone.model;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class CIDTest {

    @Test
    public void parsesSortsAndCollapsesDuplicates() throws Exception {
        // Case is folded, the resource dropped, the duplicate Bob merged and the two members
        // sorted. Two people do not make a group.
        CID cid = CID.parse("  Bob@X.example  alice@x.example/phone bob@x.example ");
        assertEquals("alice@x.example bob@x.example", cid.toString());
        assertEquals(cid, CID.parse("alice@x.example bob@x.example"));
        assertFalse(cid.isGroup());
        // filter returns the members other than the given JID.
        assertArrayEquals(new JID[] { new JID("bob", "x.example") },
                cid.filter(new JID("alice", "x.example")));
    }

    @Test
    public void defaultDomainOnlyWhereNoneIsGiven() throws Exception {
        // The default domain applies only to carol; dave keeps his own domain.
        CID cid = CID.parse("carol dave@other.example", "x.example");
        assertEquals("carol@x.example dave@other.example", cid.toString());
    }

    @Test
    public void fewerThanTwoPeopleIsRefused() throws Exception {
        try {
            // After case folding this is one person, which is too few for a CID.
            CID.parse("alice@x.example ALICE@x.example");
            fail();
        } catch (IllegalArgumentException e) {
        }
        try {
            new CID(new JID[] { new JID("a", "x.example") }, new JID("a", "x.example"));
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void badJidIsAParseError() {
        // Each of these must raise JIDParseException: blank, no user, two @ signs, and a space.
        for (String bad : new String[] { "   ", "@x.example", "a@b@c", "a b" }) {
            try {
                JID.parse(bad);
                fail(bad);
            } catch (JIDParseException e) {
            }
        }
    }

    @Test
    public void contactsAreEqualWhenTheirJidsAre() {
        Contact full = new Contact(new JID("bob", "x.example")), bare = new Contact(new JID("bob"));
        // Only symmetry is asserted, not equality. The set check shows that case differences do
        // not split one JID into two contacts.
        assertEquals(full.equals(bare), bare.equals(full));
        assertEquals(1, new HashSet<Contact>(List.of(full, new Contact(new JID("Bob", "X.example")))).size());
    }

    @Test
    public void ordersByCountThenPeople() throws Exception {
        CID ab = CID.parse("a@x b@x");
        CID ac = CID.parse("a@x c@x");
        CID abc = CID.parse("a@x b@x c@x");
        // Members are compared when the counts are equal: b sorts before c.
        assertTrue(ab.compareTo(ac) < 0);
        // The CID with fewer members sorts first.
        assertTrue(ac.compareTo(abc) < 0);
        assertTrue(abc.isGroup());
        // A JID with a null domain sorts before the same user with a domain.
        assertTrue(new JID("a", null).compareTo(new JID("a", "x")) < 0);
    }
}
