package com.lanvilio.stubs.tun;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for the TUN device behind VpnService.Builder.establish(), which Robolectric does not
 * have. establish() returns one end of a non-blocking AF_UNIX datagram socket pair (made with JNA);
 * the other end, {@link #tun()}, is where an example or test plays the apps on the phone: one
 * write or read is one IP packet. Installed only by the example and tests through
 * {@code @Config(shadows = {ShadowVpnServiceBuilder.class, ShadowVpnServiceBuilder.Protect.class})}.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static final int AF_UNIX = 1;
    private static final int SOCK_DGRAM = 2;
    private static final int F_GETFL = 3;
    private static final int F_SETFL = 4;
    private static final int O_NONBLOCK = 04000;
    private static final int MSG_DONTWAIT = 0x40;

    private static volatile Tun lastTun;

    @RealObject
    private VpnService.Builder realBuilder;

    /**
     * Address and prefix length are ignored and never checked, unlike Android's Builder, which
     * throws IllegalArgumentException for an invalid address or prefix.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        // This gives null only when socketpair fails, whereas Android's establish also gives null
        // when the app is not prepared; the descriptor is a datagram socket, not a TUN interface.
        int[] pair = new int[2];
        if (call("socketpair", AF_UNIX, SOCK_DGRAM, 0, pair) != 0) {
            return null;
        }
        call("fcntl", pair[0], F_SETFL, (int) call("fcntl", pair[0], F_GETFL, 0) | O_NONBLOCK);
        lastTun = new Tun(pair[1]);
        try {
            FileDescriptor fileDescriptor = new FileDescriptor();
            Field fd = FileDescriptor.class.getDeclaredField("fd");
            fd.setAccessible(true);
            fd.setInt(fileDescriptor, pair[0]);
            return new ParcelFileDescriptor(fileDescriptor);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The apps' end of the TUN device last established. */
    public static Tun tun() {
        return lastTun;
    }

    private static long call(String name, Object... args) {
        Function function = NativeLibrary.getInstance("c").getFunction(name);
        return ((NativeLong) function.invoke(NativeLong.class, args)).longValue();
    }

    /** No route leads into this TUN device, so every socket is already outside the VPN. */
    @Implements(VpnService.class)
    public static class Protect extends ShadowVpnService {
        /**
         * This always reports success and leaves the socket as it is, unlike Android, where
         * protect can return false.
         */
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    /** The apps' end: writes IP packets into the TUN device and reads the ones it sends back. */
    public static class Tun {
        private final int fd;

        Tun(int fd) {
            this.fd = fd;
        }

        public void write(byte[] packet) {
            call("send", fd, packet, packet.length, 0);
        }

        /** The next packet, or null when none comes within timeoutMs. */
        public byte[] read(long timeoutMs) throws InterruptedException {
            byte[] buffer = new byte[65535];
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (true) {
                long n = call("recv", fd, buffer, buffer.length, MSG_DONTWAIT);
                if (n >= 0) {
                    byte[] packet = new byte[(int) n];
                    System.arraycopy(buffer, 0, packet, 0, packet.length);
                    return packet;
                }
                if (System.currentTimeMillis() > deadline) {
                    return null;
                }
                Thread.sleep(5);
            }
        }

        public void close() {
            call("close", fd);
        }
    }
}
