/*
 * Resolves an XMPP domain to a host and port through DNS SRV lookups with dnsjava. It tries
 * _xmpp-client._tcp first and falls back to _jabber._tcp, then picks one record by priority and
 * weight. It returns null when neither name has SRV records or when the name cannot be parsed.
 */
package net.jallelio.textone.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DNSUtil {
    public static class HostAddress {
        public final String host;
        public final int port;

        private HostAddress(final String host, final int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public String toString() {
            return host + ":" + port;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof HostAddress)) {
                return false;
            }

            final HostAddress that = (HostAddress) o;

            return host.equals(that.host) && port == that.port;

        }
    }

    /**
     * Sorts by ascending priority, then by descending weight within the same priority. Example:
     * (priority 10, weight 5), (10, 20), (5, 0) sort to (5, 0), (10, 20), (10, 5).
     */
    private static final Comparator<SRVRecord> priorityComparator = new Comparator<SRVRecord>() {
        @Override
        public int compare(final SRVRecord a, final SRVRecord b) {
            return (a.getPriority() < b.getPriority()) ? -1 :
                    ((a.getPriority() > b.getPriority()) ? 1 :
                            ((a.getWeight() > b.getWeight()) ? -1 :
                                    ((a.getWeight() < b.getWeight()) ? 1 : 0)));
        }
    };

    private static List<SRVRecord> getSRVRecords(final String domain) throws TextParseException {
        final Lookup lookup = new Lookup(domain, Type.SRV);
        // run returns null when the lookup fails, which is treated as an empty list; only records
        // that are SRVRecords are kept.
        final Record[] recs = lookup.run();

        final List<SRVRecord> result = new ArrayList<SRVRecord>();

        if (recs != null) {
            for(Record r : recs) {
                if (r instanceof SRVRecord) {
                    result.add((SRVRecord) r);
                }
            }
        }

        return result;
    }

    /**
     * Sorts the caller's list in place and takes its first element, so the list must not be empty.
     * The choice is deterministic, with no weighted random selection.
     */
    private static SRVRecord pickBest(final List<SRVRecord> cachedSRVRecords) {
        Collections.sort(cachedSRVRecords, priorityComparator);

        return cachedSRVRecords.get(0);
    }

    public static HostAddress resolveXMPP(final String domain) {
        try {
            List<SRVRecord> cachedSRVRecords;
            cachedSRVRecords = getSRVRecords("_xmpp-client._tcp." + domain);
            if( cachedSRVRecords.size() == 0) {
                cachedSRVRecords = getSRVRecords("_jabber._tcp." + domain);
            }
            if (cachedSRVRecords.size() == 0) {
                return null;
            }      

            final SRVRecord best = pickBest(cachedSRVRecords);

            String hostname = best.getTarget().toString();
            // SRV targets are absolute names with a trailing dot, so "xmpp.example.org." becomes
            // "xmpp.example.org".
            if (hostname.endsWith(".")) {
                hostname = hostname.substring(0, hostname.length()-1);
            }

            return new HostAddress(hostname, best.getPort());
        } catch (final TextParseException e) {
            return null;
        }
    }

    public static void main(final String[] args) {
        System.out.println(resolveXMPP("chat-server.example"));
    }
}
