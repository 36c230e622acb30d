/*
 * Holds one RFCOMM client link to a device using two threads. ConnectThread opens the socket away
 * from the caller's thread; on success, connected() hands the socket to ConnectedThread, which
 * reads until the stream ends or fails. connectionEnded acts only for the thread stored in
 * connectThread or connectedThread, so a caller must store its ConnectThread there before starting
 * it. state is set in the thread constructors, reported through updateState, and returned to
 * disconnected by connectionEnded.
 */
package spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial-port (RFCOMM) link to one device. state takes BluetoothProfile's STATE_DISCONNECTED,
 * STATE_CONNECTING and STATE_CONNECTED. The handler gets message 1 for each state change (state in arg1) and
 * message 2 for bytes read (bytes in obj).
 */
public class SppConnection
{
    /** The serial-port service. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final Handler handler;
    /**
     * Public and read directly by callers; it changes from worker threads.
     */
    public int state = BluetoothProfile.STATE_DISCONNECTED;
    public ConnectThread connectThread;
    public ConnectedThread connectedThread;

    public SppConnection(Handler handler)
    {
        this.handler = handler;
    }

    public synchronized void updateState()
    {
        // arg2 is unused and set to -1.
        handler.obtainMessage(1, state, -1).sendToTarget();
    }

    /**
     * A thread that was cancelled is no longer the current one, so its end is not reported again.
     */
    private synchronized void connectionEnded(Thread thread)
    {
        // A cancelled or replaced thread that later fails is ignored, so one disconnect is not
        // reported twice.
        if (thread != connectThread && thread != connectedThread)
        {
            return;
        }
        connectThread = null;
        connectedThread = null;
        state = BluetoothProfile.STATE_DISCONNECTED;
        updateState();
    }

    private synchronized void connected(BluetoothSocket socket)
    {
        // Cleared before the new thread starts, so a stale ConnectThread no longer counts as
        // current.
        connectThread = null;
        (connectedThread = new ConnectedThread(socket)).start();
        updateState();
    }

    public class ConnectThread extends Thread
    {
        private final BluetoothSocket socket;

        public ConnectThread(BluetoothDevice device)
        {
            BluetoothSocket tmp = null;
            try
            {
                // If this fails, socket stays null; run then fails on connect and ends the
                // connection through the catch.
                tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
            }
            catch (IOException e)
            {
                Log.e("aaaa", "create socket failed", e);
            }
            socket = tmp;
            // Set without a report; the caller has to call updateState to tell the handler about
            // the connecting state.
            state = BluetoothProfile.STATE_CONNECTING;
        }

        @Override
        public void run()
        {
            try
            {
                // discovery slows the connection down
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                socket.connect();
            }
            catch (Exception e)
            {
                Log.e("aaaa", "connect failed", e);
                // The socket is closed before the end is reported, so it is not left open.
                cancel();
                connectionEnded(this);
                return;
            }
            // Reached only after connect returned normally.
            connected(socket);
        }

        public void cancel()
        {
            try
            {
                if (socket != null)
                {
                    socket.close();
                }
            }
            catch (IOException e)
            {
                Log.e("aaaa", "close of connect socket failed", e);
            }
        }
    }

    public class ConnectedThread extends Thread
    {
        private final BluetoothSocket socket;
        private InputStream inputStream;
        public OutputStream outputStream;

        public ConnectedThread(BluetoothSocket socket)
        {
            this.socket = socket;
            try
            {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            }
            catch (IOException e)
            {
                Log.e("aaaa", "socket streams not created", e);
            }
            state = BluetoothProfile.STATE_CONNECTED;
        }

        @Override
        public void run()
        {
            // A read returns at most 1024 bytes, so longer data arrives as several messages.
            byte[] buffer = new byte[1024];
            try
            {
                while (true)
                {
                    int count = inputStream.read(buffer);
                    // -1 means the peer closed the stream.
                    if (count < 0)
                    {
                        break;
                    }
                    // The bytes are copied because the buffer is reused on the next read. A 5-byte
                    // read gives a 5-byte array with 5 in arg1.
                    handler.obtainMessage(2, count, -1, Arrays.copyOf(buffer, count)).sendToTarget();
                }
            }
            catch (IOException e)
            {
                Log.e("aaaa", "disconnected", e);
            }
            // Reached on end of stream or a read error, including the error that closing the
            // socket in cancel causes.
            connectionEnded(this);
        }

        public void cancel()
        {
            try
            {
                // Closing the socket makes the blocked read throw, which ends run.
                socket.close();
            }
            catch (IOException e)
            {
                Log.e("aaaa", "close of connected socket failed", e);
            }
        }
    }
}
