/*
 * Wraps another SocketFactory and passes every socket it creates, connected or not, through
 * configureSocket before returning it. The base configureSocket returns the socket as is. A
 * subclass can therefore override that single hook to adjust sockets from all five overloads.
 */
package com.aldeto.androidtv.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

public class DelegatingSocketFactory extends SocketFactory {

    private final SocketFactory delegate;

    public DelegatingSocketFactory(SocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public Socket createSocket() throws IOException {
        return configureSocket(delegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
    return configureSocket(delegate.createSocket(host, port));
}


    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
                               int localPort) throws IOException {
        return configureSocket(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return configureSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort) throws IOException {
        return configureSocket(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Called once per created socket, right after the delegate returns it. An override may set
     * options or return a different socket, and any IOException it throws reaches the createSocket
     * caller.
     */
    protected Socket configureSocket(Socket socket) throws IOException {
        return socket;
    }
}
