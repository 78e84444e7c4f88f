package io.aldaza.outbox;

class IOWrapper {

    private final EventLoop loop;
    private final IOListener listener;
    
    private AsyncSocket socket = null;

    IOWrapper(IOListener listener) {
        this.listener = listener;
        loop = new EventLoop();
        loop.runInBackground();
    }

    EventLoop getEventLoop() {
        return loop;
    }

    /**
     * Any earlier socket is closed first; all socket callbacks are posted back to the loop thread,
     * so listener methods run there. A drop counts only while its socket is still the current one.
     */
    void connect(String host, int port) {
        loop.runOrPost(() -> {
            doClose();
            AsyncSocket current = socket = new AsyncSocket();
            socket.connect(host, port, 
                    (error, args) -> loop.post(listener::onConnect),
                    (error, args) -> loop.post(() -> { if (socket == current) { doClose(); listener.onDrop(); } }),
                    (error, args) -> loop.post(() -> listener.onInput((String)args[0])));
        });
    }

    void write(String bytes, Callback callback) {
        loop.runOrPost(() -> {
            if (socket != null) {
                // Write errors are not passed on: the callback always gets null. With no socket,
                // the callback never runs.
                socket.write(bytes, (e, args) -> callback.invoke(null));
            }
        });
    }

    public void close() {
        doClose();
        getEventLoop().exit();
    }

    private void doClose() {
        loop.runOrPost(() -> {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        });
    }

    public interface Callback {
        void invoke(Throwable error);
    }

}
