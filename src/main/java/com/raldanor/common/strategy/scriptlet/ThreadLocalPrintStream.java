/*
 * Routes writes per thread through a stack of buffers, one per nested scriptlet.
 * setRunningScriptlet pushes a buffer, and writes go to the top buffer while it is open. close
 * marks that buffer closed, after which getInputStream and isActive still read it.
 * unsetRunningScriptlet then pops it, and clear drops the thread's empty stack. That order (set,
 * run, close, read, unset, clear) is what the methods expect.
 */
package com.raldanor.common.strategy.scriptlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A {@link PrintStream} installed as <code>System.out</code> or <code>System.err</code>. On a
 * thread running a scriptlet, what is written is kept in a buffer of that thread, read back as
 * the scriptlet output; on any other thread it goes to the original stream.
 * <p>
 * A scriptlet may call a service that runs another scriptlet on the same thread: each scriptlet
 * has its own buffer, the innermost one receives the output. Closing the stream closes the buffer
 * of the current scriptlet only, never the original stream.
 */
class ThreadLocalPrintStream extends PrintStream {

    /** The original stream. */
    private final PrintStream original;

    /** The buffers of the scriptlets running on each thread, innermost first. */
    private final ThreadLocal<Deque<Buffer>> buffers = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * The output of one scriptlet.
     */
    private static final class Buffer extends ByteArrayOutputStream {
        private boolean closed;
    }

    ThreadLocalPrintStream(final PrintStream original) {
        super(original, true);
        this.original = original;
    }

    /**
     * Starts keeping what the current thread writes, for the scriptlet it is about to run.
     */
    void setRunningScriptlet() {
        buffers.get().push(new Buffer());
    }

    /**
     * Stops keeping the output of the current thread's scriptlet once it closed its stream; the
     * output of an enclosing scriptlet is kept again. Calling it again for the same scriptlet
     * leaves the enclosing scriptlet's buffer alone.
     */
    void unsetRunningScriptlet() {
        final Deque<Buffer> deque = buffers.get();
        // Popping only a closed buffer makes a second call do nothing: the buffer now on top
        // belongs to the enclosing scriptlet and is still open.
        if (!deque.isEmpty() && deque.peek().closed) {
            deque.pop();
        }
    }

    /**
     * Drops the buffers of the current thread when no scriptlet runs on it any more.
     */
    void clear() {
        // Removing the ThreadLocal entry frees the empty deque on pooled threads; while scriptlets
        // still run, the stack is kept.
        if (buffers.get().isEmpty()) {
            buffers.remove();
        }
    }

    /**
     * Whether a scriptlet is running on the current thread and has not closed its stream.
     */
    boolean isRunningScriptlet() {
        final Buffer buffer = buffers.get().peek();
        // Also asks the stream underneath when this one was installed over another
        // ThreadLocalPrintStream, so a scriptlet buffering there counts too.
        return (buffer != null && !buffer.closed)
               || (original instanceof ThreadLocalPrintStream && ((ThreadLocalPrintStream) original).isRunningScriptlet());
    }

    /**
     * Whether the current thread's scriptlet wrote anything.
     */
    boolean isActive() {
        final Buffer buffer = buffers.get().peek();
        return buffer != null && buffer.size() > 0;
    }

    /**
     * Returns what the current thread's scriptlet wrote.
     */
    InputStream getInputStream() {
        final Buffer buffer = buffers.get().peek();
        // With no buffer, an empty stream is returned rather than null.
        return new ByteArrayInputStream(buffer != null ? buffer.toByteArray() : new byte[0]);
    }

    private Buffer openBuffer() {
        final Buffer buffer = buffers.get().peek();
        // A closed buffer is treated as absent, so once the scriptlet closes its stream, further
        // writes reach the original stream.
        return buffer != null && !buffer.closed ? buffer : null;
    }

    @Override
    public void write(final int b) {
        final Buffer buffer = openBuffer();
        if (buffer != null) {
            buffer.write(b);
        } else {
            original.write(b);
        }
    }

    @Override
    public void write(final byte[] buf, final int off, final int len) {
        final Buffer buffer = openBuffer();
        if (buffer != null) {
            buffer.write(buf, off, len);
        } else {
            original.write(buf, off, len);
        }
    }

    @Override
    public void flush() {
        // Buffered bytes need no flushing; only output going to the original stream is flushed.
        if (openBuffer() == null) {
            original.flush();
        }
    }

    @Override
    public void close() {
        final Buffer buffer = openBuffer();
        if (buffer != null) {
            buffer.closed = true;
        } else if (original instanceof ThreadLocalPrintStream) {
            // the scriptlet may be running on the stream this one was installed over
            original.close();
        } else {
            // Flushing rather than closing keeps the original stream usable for the rest of the
            // program.
            original.flush();
        }
    }
}
