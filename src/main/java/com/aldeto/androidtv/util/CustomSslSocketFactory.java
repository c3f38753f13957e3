/*
 * Wraps the SSLSocketFactory of a given SSLContext and forwards cipher-suite queries and socket
 * creation to it. It also records the arguments of the latest createSocket call in fields. equals
 * and hashCode combine that recorded state with the delegate, so two instances over one delegate
 * are equal only while their last host, port and address agree.
 */
package com.aldeto.androidtv.util;

import java.util.Objects;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class CustomSslSocketFactory extends SSLSocketFactory {
    SSLSocketFactory mDelegate;
    /**
     * Each overload overwrites only the fields it receives. A value from an earlier call therefore
     * stays in place, such as mAddress after a host-name call.
     */
    Socket mSocket = null;
    String mHost = null;
    int mPort = 0;
    boolean mAutoClose = false;
    InetAddress mAddress = null;
    InetAddress mLocalAddress = null;
    int mLocalPort = 0;

    public CustomSslSocketFactory(SSLContext sslContext) {
        mDelegate = sslContext.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over an already connected socket s; autoClose decides whether closing the result
     * also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        mSocket = s;
        mHost = host;
        mPort = port;
        mAutoClose = autoClose;
        return mDelegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        mHost = host;
        mPort = port;
        return mDelegate.createSocket(host, port);

    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        mHost = host;
        mPort = port;
        mLocalAddress = localHost;
        mLocalPort = localPort;
        return mDelegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        mAddress = host;
        mPort = port;
        return mDelegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        mAddress = address;
        mPort = port;
        mLocalAddress = localAddress;
        mLocalPort = localPort;
        return mDelegate.createSocket(address, port, localAddress, localPort);
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof CustomSslSocketFactory)) {
            return false;
        }
        CustomSslSocketFactory other = (CustomSslSocketFactory) obj;
        // Only the port, delegate, host and address are compared; the socket, autoClose flag and
        // local address and port are not.
        return mPort == other.mPort &&
                Objects.equals(mDelegate, other.mDelegate) &&
                Objects.equals(mHost, other.mHost) &&
                Objects.equals(mAddress, other.mAddress);

    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so the hash changes whenever a createSocket call
        // alters the host, port or address.
        return Objects.hash(mDelegate, mHost, mPort, mAddress);
    }
}
