/*
 * Robolectric shadow, part of the phone's VPN stand-in (README, "Stand-ins"): a descriptor of the
 * interface that ShadowVpnServiceBuilder established can be duplicated, as the service does to hand
 * the engine its own copy. Every other descriptor behaves as in Robolectric.
 */
package ru.obtatix.standin;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
    private static final Map<FileDescriptor, File> INTERFACES = new WeakHashMap<>();

    static synchronized ParcelFileDescriptor establish(File device) throws IOException {
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
        INTERFACES.put(descriptor.getFileDescriptor(), device);
        return descriptor;
    }

    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor original) throws IOException {
        File device;
        synchronized (ShadowTunDescriptor.class) {
            device = INTERFACES.get(original);
        }
        return device != null ? establish(device) : ShadowParcelFileDescriptor.dup(original);
    }
}
