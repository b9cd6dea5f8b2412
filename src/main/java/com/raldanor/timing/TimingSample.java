/*
 * Holds one timed sample as a node of a tree: its tag, its message, its elapsed milliseconds and
 * an ordered list of child samples. TimingStatistics attaches children through add while this
 * sample is open on its stack, and toString renders the node and its whole subtree as nested XML.
 */
package com.raldanor.timing;

import com.raldanor.common.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.owasp.encoder.Encode;

public final class TimingSample implements Serializable, Iterable<TimingSample>
{
    private final List<TimingSample> sampleList = new ArrayList<TimingSample>();
    private long elapsedTime;
    private String tag, message;




    TimingSample(long elapsedTime, String tag, String message)
    {
        this.elapsedTime = elapsedTime;
        this.tag = tag;
        this.message = message;
    }


    /**
     * Starts with zero time and null tag and message; the timing advice fills these in after the
     * traced call ends.
     */
    public TimingSample() {
    }


    /**
     * Get the elapsed time of this sample, in milliseconds
     *
     * @return the elapsed time computed in millisecond
     */
    public long getElapsedTime()
    {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime)
    {
        this.elapsedTime = elapsedTime;
    }


    public String getTag()
    {
        return tag;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }


    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }




    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder("<sample>");
        // Tag and message go through the XML content encoder, and children recurse through their
        // own toString, so the output nests in the order the children were added.
        builder.append("<tag>").append(Encode.forXmlContent(tag)).append("</tag>");
        builder.append("<elapsed>").append(elapsedTime).append("</elapsed>");
        if (!Utils.isVoid(message))
        {
            builder.append("<message>").append(Encode.forXmlContent(message)).append("</message>");
        }
        for (TimingSample ts : sampleList)
        {
            builder.append(ts);
        }
        builder.append("</sample>");
        return builder.toString();
    }



    @Override
    public Iterator<TimingSample> iterator()
    {
        // Iterates only the direct children, not the whole subtree.
        return sampleList.iterator();
    }



    void add(TimingSample sample)
    {
        sampleList.add(sample);
    }
}
