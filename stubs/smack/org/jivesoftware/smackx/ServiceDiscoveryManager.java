// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smackx;

import org.jivesoftware.smack.Connection;

/**
 * What the client would advertise through service discovery and entity capabilities. This
 * stand-in answers no disco requests, so the values are not kept.
 */
public class ServiceDiscoveryManager {

    public ServiceDiscoveryManager(Connection connection) { }

    public void addFeature(String feature) { }

    public EntityCapsManager getEntityCapsManager() { return new EntityCapsManager(); }

    public static void setIdentityName(String name) { }

    public static void setIdentityType(String type) { }

    public static void setNonCapsCaching(boolean enabled) { }

    /** Takes the entity capabilities node. */
    public static class EntityCapsManager {

        public void setNode(String node) { }
    }
}
