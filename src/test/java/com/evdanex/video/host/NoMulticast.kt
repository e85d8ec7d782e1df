/*
 * Runs a block under a JVM-wide SecurityManager whose permission checks allow everything while
 * both checkMulticast overloads throw SecurityException. The previous manager is put back in
 * finally, also when the block throws. Because the manager is global, threads running meanwhile
 * are covered as well.
 */
package com.evdanex.video.host

import java.net.InetAddress
import java.security.Permission

/**
 * Keeps a run from sending multicast (SSDP searches, group joins) from this JVM, on any machine: while [during]
 * runs, a security manager that allows everything else refuses each multicast send and join with a
 * SecurityException before it reaches the network, as a network without multicast would fail it.
 */
object NoMulticast {
    @Suppress("DEPRECATION")
    fun <T> during(block: () -> T): T {
        val before = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            // Both checkPermission overloads are empty, so every other check passes, including the
            // one that later allows the previous manager to be restored.
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkMulticast(maddr: InetAddress) = throw SecurityException("no multicast in this run: $maddr")
            @Deprecated("Deprecated in Java")
            override fun checkMulticast(maddr: InetAddress, ttl: Byte) = checkMulticast(maddr)
        })
        try {
            return block()
        } finally {
            System.setSecurityManager(before)
        }
    }
}
