/*
 * A checked exception that source constructors and factories throw when a file, directory or
 * resource cannot be used; it carries a message, a cause or both.
 */
package com.raldanor.common.utils.sources;

public class SourceCreateException extends Exception
{

    public SourceCreateException(String message)
    {
        super(message);
    }

    public SourceCreateException(Throwable throwable)
    {
        super(throwable);
    }

    public SourceCreateException(String message, Throwable throwable)
    {
        super(message, throwable);
    }

}
