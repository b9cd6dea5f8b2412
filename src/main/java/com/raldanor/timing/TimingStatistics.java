/*
 * Collects the timing of one request: a start time, a total elapsed time, an RMI time and a set of
 * TimingSample trees built through a stack. push hangs each new sample under the sample on top of
 * the stack, and pop closes it when the timed call ends, so pushes and pops must pair up. stop
 * records the user and the total time and returns the whole record as XML.
 */
package com.raldanor.timing;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

import org.owasp.encoder.Encode;

public final class TimingStatistics implements Serializable
{
    /**
     * Shared formatter; SimpleDateFormat is not thread-safe, so its use is synchronized on it.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    private final Deque<TimingSample> sampleStack = new ArrayDeque<TimingSample>();
    private final Set<TimingSample> rootSamples = new LinkedHashSet<TimingSample>();
    private final String uri;
    /**
     * Taken from System.nanoTime at construction, so it is not a wall-clock value.
     */
    private final long id;

    private String user;
    private long startTime = -1, elapsedTime = -1, rmiTime = 0;

    private Date date;




    public TimingStatistics(String uri)
    {
        this.uri = uri;
        id = System.nanoTime();
    }



    public void start()
    {
        startTime = System.currentTimeMillis();
    }



    /**
     * Stops the timer and returns the string representation of the data collected
     *
     * @param user
     *            the user who stops the timing statistics
     *
     * @return the String representation of the collected statistics
     */
    public String stop(String user)
    {
        this.user = user;
        // Measured from start(); a second call to stop overwrites the user and the elapsed time.
        elapsedTime = System.currentTimeMillis() - startTime;
        return toString();
    }



    /**
     * Operate on the stack
     *
     * @param sample
     *            the sample to push on the stack
     */
    public void push(TimingSample sample)
    {
        // An empty stack means no sample is open, so the new one becomes a root. For example, push
        // A, push B, pop B, push C leaves A with the children B and C.
        if (sampleStack.isEmpty())
        {
            rootSamples.add(sample);
        }
        else
        {
            TimingSample parent = sampleStack.peek();
            parent.add(sample);
        }
        sampleStack.push(sample);
    }



    public TimingSample pop()
    {
        // Only removes the top of the stack; the sample stays in its parent or in rootSamples, so
        // it is still rendered. Popping an empty stack throws NoSuchElementException.
        return sampleStack.pop();
    }



    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder("<timing>");
        builder.append("<id>").append(id).append("</id>");
        builder.append("<date>").append(Encode.forXmlContent(getFormattedDate())).append("</date>");
        builder.append("<uri>").append(Encode.forXmlContent(uri)).append("</uri>");
        builder.append("<user>").append(Encode.forXmlContent(user)).append("</user>");
        builder.append("<rmitime>").append(getRmiTime()).append("</rmitime>");
        builder.append("<time>").append(getElapsedTime()).append("</time>");
        addSamples(builder);
        builder.append("</timing>");
        return builder.toString();
    }



    private void addSamples(StringBuilder builder)
    {
        if (!rootSamples.isEmpty())
        {
            builder.append("<samples>");
            for (TimingSample sample : rootSamples)
            {
                builder.append(sample);
            }
            builder.append("</samples>");
        }
    }



    private String getFormattedDate()
    {
        synchronized (DATE_FORMAT)
        {
            return DATE_FORMAT.format(getDate());
        }
    }



    long getId()
    {
        return id;
    }



    long getElapsedTime()
    {
        return elapsedTime;
    }



    Date getDate()
    {
        // Built from startTime on first use and then cached, so a later call to start() does not
        // change the date.
        if (date == null)
        {
            date = new Date(startTime);
        }
        return date;
    }



    Set<TimingSample> samples()
    {
        return rootSamples;
    }



    /**
     * @return the value of RMI time
     */
    public long getRmiTime()
    {
        return rmiTime;
    }



    /**
     * @param rmiTime
     *            the rmiTime time to set
     */
    public void setRmiTime(long rmiTime)
    {
        this.rmiTime = rmiTime;
    }
}
