/*
 * Empty final class with no fields, methods or behavior.
 */
package ru.obtatix.vpn;

public final class ObtatixVpnService$$ExternalSyntheticBackportWithForwarding0 {
}
