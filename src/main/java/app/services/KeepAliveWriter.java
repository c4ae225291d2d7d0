package app.services;

import java.io.PrintWriter;

public final class KeepAliveWriter implements Runnable {
    public final PrintWriter writer;

    public final String command;

    public KeepAliveWriter(final PrintWriter writer, final String command) {
        this.writer = writer;
        this.command = command;
    }

    @Override
    public final void run() {
        // Resends the command every 10 seconds until a write fails.
        for (;;) {
            // println on a PrintWriter never throws; write errors are only recorded in its error
            // flag, which ends the loop once the connection is closed.
            this.writer.println(this.command);
            if (this.writer.checkError()) return;

            try {
                // An interrupt cuts the wait short and the command is sent again at once; it does
                // not stop the loop.
                Thread.sleep(10000L);
            } catch (final InterruptedException ex) {
            }
        }
    }
}
