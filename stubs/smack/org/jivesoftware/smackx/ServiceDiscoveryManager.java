// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smackx;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.Connection;

/**
 * Holds what the client would advertise through service discovery and entity capabilities. This
 * stand-in answers no disco requests, so the values are only kept.
 */
public class ServiceDiscoveryManager {

    private static volatile String identityName;
    private static volatile String identityType;
    private static volatile boolean nonCapsCaching;

    private final Set<String> features = new CopyOnWriteArraySet<String>();
    private final EntityCapsManager entityCapsManager = new EntityCapsManager();

    public ServiceDiscoveryManager(Connection connection) { }

    public void addFeature(String feature) { features.add(feature); }

    public EntityCapsManager getEntityCapsManager() { return entityCapsManager; }

    public static void setIdentityName(String name) { identityName = name; }

    public static void setIdentityType(String type) { identityType = type; }

    public static void setNonCapsCaching(boolean enabled) { nonCapsCaching = enabled; }

    /** Holds the entity capabilities node. */
    public static class EntityCapsManager {

        private volatile String node;

        public void setNode(String node) { this.node = node; }
    }
}
