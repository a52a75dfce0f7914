/*
 * Socket factory that applies one fixed send buffer size to every socket it creates, whether it is
 * created unconnected or already connected through any of the four connecting overloads.
 */
package com.ralvaza.kamapp.api.retrofit;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

public class CustomSocketFactory extends SocketFactory
{
    /**
     * Passed to Socket.setSendBufferSize, which treats it as a hint and throws
     * IllegalArgumentException for zero or a negative value, so createSocket then fails.
     */
    private int mSendBufferSize;

    public CustomSocketFactory(int sendBufferSize)
    {
        mSendBufferSize = sendBufferSize;
    }

    @Override
    public Socket createSocket()
            throws IOException
    {
        return updateSendBufferSize(new Socket());
    }

    @Override
    public Socket createSocket(String host, int port)
            throws IOException
    {
        // Here the socket is already connected when the size is applied, unlike the no-argument
        // overload, which sets it before any connect.
        return updateSendBufferSize(new Socket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
                               int localPort) throws IOException
    {
        return updateSendBufferSize(new Socket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return updateSendBufferSize(new Socket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort) throws IOException
    {
        return updateSendBufferSize(new Socket(address, port, localAddress, localPort));
    }

    private Socket updateSendBufferSize(Socket socket) throws IOException
    {
        socket.setSendBufferSize(mSendBufferSize);
        return (socket);
    }
}
