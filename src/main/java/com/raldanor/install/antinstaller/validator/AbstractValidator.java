package com.raldanor.install.antinstaller.validator;

import com.raldanor.install.utils.I18nHelper;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.Locale;

import org.tp23.antinstaller.input.Validator;

/**
 * Base for the installer validators. It looks up messages by key and runs external commands as a
 * pass/fail test.
 */
public abstract class AbstractValidator implements Validator
{

    /**
     * Read once when the class loads, so it names the user running the installer JVM.
     */
    protected static final String JVM_OWNER = System.getProperty("user.name");

    @Override
    public String getErrorMessage(Throwable theThrowable, Locale theLocale)
    {
        Object[] formatArguments = null;
        /*
         * The getCause() method returns a Throwable which will have been
         * thrown in the case of an exception or extra information regarding
         * what needs to be localised
         */
        Throwable cause = theThrowable.getCause();
        // Without a cause, the key is translated with no arguments. A FormatArgumentsException
        // supplies the whole argument list. Any other cause supplies its message as the single
        // argument {0}, e.g. new IllegalArgumentException(javaHome) puts the path into {0}.
        if (cause != null)
        {
            if (cause instanceof FormatArgumentsException)
            {
                formatArguments = ((FormatArgumentsException) cause).getFormatArguments();
            }
            else
            {
                formatArguments = new Object[1];
                formatArguments[0] = cause.getMessage();
            }
        }

        return translate(theThrowable.getMessage(), formatArguments, theLocale);
    }

    /**
     * Translate the given key into the default system language without format arguments.<br>
     * The key is looked up through {@link I18nHelper#getString(String, Object[])}.
     * 
     * @param theKey
     *            the key to translate.
     * @return the translated key.
     */
    protected String translate(String theKey)
    {
        return translate(theKey, null, Locale.getDefault());
    }

    /**
     * Translate the given key in the given {@link Locale} and using the given array of arguments.
     * 
     * @param theKey
     *            the key to translate.
     * @param theFormatArguments
     *            the arguments for formatting process.
     * @param theLocale
     *            the {@link Locale} to use.
     * @return the translated key.
     */
    protected String translate(String theKey, Object[] theFormatArguments, Locale theLocale)
    {
        // The bundle is chosen by the package of the runtime class, so a subclass in another
        // package reads its own bundle.
        I18nHelper i18nHelper = I18nHelper.getHelper(this.getClass().getPackage().getName(), theLocale);
        return i18nHelper.getString(theKey, theFormatArguments);
    }

    /**
     * Execute the given process and retrieve if successful.
     * 
     * @param theCommand
     *            the list of commands and their arguments.
     * @return <code>true</code> if the command was successful.
     * @throws IOException
     *             if the process cannot be started.
     * 
     * @throws InterruptedException
     *             if current thread is interrupted while waiting.
     */
    protected boolean execute(String... theCommand) throws IOException, InterruptedException
    {
        // No shell is involved: each array element reaches the command as one separate argument.
        // Only the exit code counts, so the output is discarded rather than left to fill its pipe.
        return getResult(new ProcessBuilder(theCommand).redirectOutput(Redirect.DISCARD)
                .redirectError(Redirect.DISCARD).start());
    }

    /**
     * Retrieve the result of the process started by {@link #execute(String...)}.
     * 
     * @param theProcess
     *            the process to use.
     * @return the result for the given process.
     * @throws InterruptedException
     *             if current thread is interrupted while waiting.
     */
    private boolean getResult(Process theProcess) throws InterruptedException
    {
        try
        {
            // Stdin is closed first so a child that reads input sees end of stream instead of
            // waiting.
            closeSTDIN(theProcess);
            // Only exit code 0 counts as success.
            return theProcess.waitFor() == 0;
        }
        finally
        {
            if (theProcess != null)
            {
                // Runs on every exit, including an interrupt while waiting.
                theProcess.destroy();
            }
        }
    }

    /**
     * Close STDIN data for the process.
     * 
     * @param theProcess
     *            the process to use.
     */
    private void closeSTDIN(Process theProcess)
    {
        if (theProcess.getOutputStream() != null)
        {
            try
            {
                theProcess.getOutputStream().close();
            }
            catch (IOException e)
            {
                // we consume this exception because we cannot manage it right
                // now
            }
        }
    }

}
