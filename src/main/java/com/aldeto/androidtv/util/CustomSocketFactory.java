/*
 * Wraps the platform's default SocketFactory and forwards every createSocket overload to it with
 * the same arguments, returning its socket.
 */
package com.aldeto.androidtv.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

public class CustomSocketFactory extends SocketFactory {
    /**
     * Package-private and not final, so code in this package may replace the factory that every
     * overload forwards to.
     */
    SocketFactory mSocketFactory = SocketFactory.getDefault();

    public CustomSocketFactory() {
    }

    @Override
    public Socket createSocket() throws IOException {
        return mSocketFactory.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return mSocketFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return mSocketFactory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return mSocketFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return mSocketFactory.createSocket(address, port, localAddress, localPort);
    }
}
