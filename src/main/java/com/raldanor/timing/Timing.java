package com.raldanor.timing;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.Service;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Three advices share one TimingStatistics per request. It lives in the thread context under
 * TimingUtils.STATS and crosses the server-to-agent call as a Service attribute under the same
 * key.
 */
@Aspect
public class Timing
{
   /**
    * One engine is kept for the aspect and reused by every eval call rather than created per
    * expression.
    */
   private final JexlEngine engine = new JexlEngine();

   /** The one instance of the aspect: the code is woven by hand, so the advices are called on it. */
   private static final Timing INSTANCE = new Timing();

   public static Timing aspectOf()
   {
      return INSTANCE;
   }

   /** Access to TimingUtils for the hand-woven agent code. */
   public static void ajc$inlineAccessMethod$com_raldanor_timing_Timing$com_raldanor_timing_TimingUtils$setTimingStatistics(TimingStatistics statistics)
   {
      TimingUtils.setTimingStatistics(statistics);
   }

   public static boolean ajc$inlineAccessMethod$com_raldanor_timing_Timing$com_raldanor_timing_TimingUtils$isProfiling()
   {
      return TimingUtils.isProfiling();
   }




    /**
     * Interceptor for the execution of a Service in the SERVER machine <p>
     * This method:
     * <ul>
     * <li>Stores inside the Service the already executed statistics
     * <li>Apply the Service and measures its elapsed time
     * <li>Extracts the statistics from the Service and add the 'RMI time' information
     * </ul>
     *
     * @param pjp
     *            the ProceedingJoinPoint of the aspect
     * @param s
     *            the parameter of the execute method
     * @return the result of the execute method call, i.e. a Service
     * @throws Throwable
     *             something failed
     */
    @Around(value = "execution(public com.raldanor.common.service.Service com.raldanor.common.service.ServiceExecutor.execute(..)) && args(s)", argNames = "pjp,s")
    public Object executingOnServer(ProceedingJoinPoint pjp, Service s)
            throws Throwable
    {
        Service agentService = null;
        long serverTime = 0;
        try
        {
            if (TimingUtils.isProfiling())
            {
                // Attaches this thread's statistics to the outgoing Service so the agent side can
                // keep adding samples to them.
                s.setAttribute(TimingUtils.STATS, TimingUtils.getTimingStatistics());
            }
            serverTime = System.currentTimeMillis();
            try
            {
                agentService = (Service) pjp.proceed();
                return agentService;
            }
            finally
            {
                // Computed in finally so serverTime is an elapsed time even when proceed throws.
                serverTime = System.currentTimeMillis() - serverTime;
            }
        }
        finally
        {
            if (TimingUtils.isProfiling())
            {
                // Null when proceed threw; the thread's statistics are then left as they were.
                if (agentService != null)
                {
                    TimingStatistics statistics = (TimingStatistics) agentService.getAttribute(TimingUtils.STATS);
                    // Replaces the thread's statistics with the ones returned by the agent, even
                    // when that is null.
                    TimingUtils.setTimingStatistics(statistics);
                    if (statistics != null)
                    {
                        // On the agent side rmiTime was set to the agent's own execution time, so
                        // this leaves the overhead outside it. For example, 120 ms on the server
                        // minus 100 ms on the agent stores 20.
                        statistics.setRmiTime(serverTime - statistics.getRmiTime());
                    }
                    // Removed so the returned Service no longer carries the statistics.
                    agentService.removeAttribute(TimingUtils.STATS);
                }
            }
        }
    }



    /**
     * Interceptor for the execution of the method in the AGENT machine <p>
     * This method:
     * <ul>
     * <li>Retrieves the already started statistics from the Service
     * <li>Apply the Service and measures its elapsed time (non considering the RMI call)
     * <li>Due to this update its 'RMI time'
     * </ul>
     *
     * @param pjp
     *            the ProceedingJoinPoint of the aspect
     * @param s
     *            the parameter of the execute method
     * @return the result of the execute method call, i.e. a Service
     * @throws Throwable
     *             something failed
     */
    @Around(value = "execution(public com.raldanor.common.service.Service com.raldanor.common.agent.Agent.execute(..)) && args(s)", argNames = "pjp,s")
    public Object executingOnAgent(ProceedingJoinPoint pjp, Service s)
            throws Throwable
    {
        try
        {
            // Installs whatever the caller attached. Null when nothing was attached, which makes
            // @Traced methods run unsampled.
            TimingUtils
                    .setTimingStatistics((TimingStatistics) s
                            .getAttribute(TimingUtils.STATS));
            long agentTime = System.currentTimeMillis();
            try
            {
                return pjp.proceed();
            }
            finally
            {
                if (TimingUtils.isProfiling())
                {
                    TimingStatistics timingStatistics = TimingUtils.getTimingStatistics();
                    if (timingStatistics != null)
                    {
                        // Temporarily holds the agent execution time; executingOnServer subtracts
                        // it from its own elapsed time.
                        timingStatistics.setRmiTime(System.currentTimeMillis() - agentTime);
                    }
                }
            }
        }
        finally
        {
            // Clears the context only on the agent side, so nothing carries over to the next call
            // on that thread. Elsewhere the context is left to the caller.
            if (Utils.makeUtils().onAgentSide()) {
                ContextUtils.clear();
            }
        }
    }



    /**
     * Interceptor for every method annotated with {@link Traced}
     * <p>
     * This method:
     * <ul>
     * <li>Check if the profiling is on
     * <li>Measure the elapsed time
     * </ul>
     *
     * @param pjp
     *            the ProceedingJoinPoint of the aspect
     * @param traced
     *            the Traced annotation
     * @return the result of the traced method
     * @throws Throwable
     *             something failed
     */
    @Around(value = "execution(@Traced * *(..)) && @annotation(traced)", argNames = "pjp,traced")
    public Object addTimingStatistics(ProceedingJoinPoint pjp, Traced traced)
            throws Throwable
    {
        if (!TimingUtils.isProfiling())
        {
            return pjp.proceed();
        }

        TimingStatistics timingStatistics = TimingUtils.getTimingStatistics();

        // No statistics on this thread, for example outside a profiled request, so the method runs
        // untraced.
        if (timingStatistics == null)
        {
            return pjp.proceed();
        }

        // Pushed before proceeding so nested @Traced calls attach as children of this sample.
        timingStatistics.push(new TimingSample());

        long startTime = System.currentTimeMillis();
        Object returnValue = null;
        Throwable throwable = null;
        try
        {
            returnValue = pjp.proceed();
            return returnValue;
        }
        catch (Throwable t)
        {
            throwable = t;
            throw t;
        }
        finally
        {
            // Popping in finally keeps the stack balanced when the method throws.
            TimingSample sample = timingStatistics.pop();
            // Tag and message are built after the call so expressions can use $return and
            // $exception. Their evaluation time is included in the elapsed time set below.
            sample.setTag(getTag(pjp, traced, returnValue, throwable));
            sample.setMessage(getMessage(pjp, traced, returnValue, throwable));
            sample.setElapsedTime(System.currentTimeMillis() - startTime);
        }
    }



    /**
     * Method to get the properly tag depending on the given tag in {@link Traced}.
     * If it corresponds to the constant {@link Traced#DEFAULT_TAG_NAME} then
     * the method name will be chosen as a tag. If the tag contains the JEXL pattern,
     * then try to evaulate the expression and change it with the JEXL result.
     * Otherwise the tag is returned as is
     *
     * @param pjp
     *            the ProceedingJoinPoint
     * @param traced
     *            the {@link Traced} annotation
     * @param throwable
     * @param returnValue
     * @return the tag, changed properly as previously described
     */
    private String getTag(ProceedingJoinPoint pjp, Traced traced, Object returnValue, Throwable throwable)
    {
        // The default sentinel means "use the method name", for example "execute".
        if (Traced.DEFAULT_TAG_NAME.equals(traced.tag()))
        {
            return pjp.getSignature().getName();
        }

        // Only a '{' triggers JEXL evaluation; any other tag is used verbatim.
        if (traced.tag().contains("{"))
        {
            return eval(traced.tag(), pjp, returnValue, throwable);
        }

        return traced.tag();
    }



    /**
     * Method to get the properly message depending on the given message in {@link Traced}.
     * If the message contains the JEXL pattern, then try to evaulate the expression and change
     * it with the JEXL result. Otherwise the message is returned as is
     *
     * @param pjp
     *            the ProceedingJoinPoint
     * @param traced
     *            the {@link Traced} annotation
     * @param throwable
     * @param returnValue
     * @return the message, changed properly as previously described
     */
    private String getMessage(ProceedingJoinPoint pjp, Traced traced, Object returnValue, Throwable throwable)
    {
        if (traced.message().contains("{"))
        {
            return eval(traced.message(), pjp, returnValue, throwable);
        }

        return traced.message();
    }



    @SuppressWarnings("boxing")
    private String eval(String text, ProceedingJoinPoint pjp, Object returnValue, Throwable throwable)
    {
        StringBuilder builder = new StringBuilder(text.length());
        JexlContext context = new MapContext();

        int index = 0;
        for (Object arg : pjp.getArgs())
        {
            // Arguments are exposed positionally as $0, $1, and so on.
            context.set(new StringBuilder("$").append(index++).toString(), arg);
        }

        Object calledObject = pjp.getThis();
        // getThis is null for static methods, so $this and $name stay undefined there.
        if (calledObject != null)
        {
            context.set("$this", calledObject);
            context.set("$name", calledObject.getClass().getSimpleName());
        }

        // $return is null when the call threw or returned nothing; $exception is null on success.
        context.set("$return", returnValue);
        context.set("$exception", throwable);

        int lastCloseBracketIndex = -1;
        int bracketIndex;
        while ((bracketIndex = text.indexOf('{', lastCloseBracketIndex + 1)) >= 0)
        {
            builder.append(text.substring(lastCloseBracketIndex + 1, bracketIndex));

            lastCloseBracketIndex = text.indexOf('}', bracketIndex + 1);
            // An unclosed '{' takes the rest of the text as its expression. For example, "a{b"
            // evaluates "b".
            if (lastCloseBracketIndex == -1)
            {
                lastCloseBracketIndex = text.length();
            }

            String expressionText = text.substring(bracketIndex + 1, lastCloseBracketIndex);
            // "{}" contributes nothing to the result.
            if (!expressionText.isEmpty())
            {
                try
                {
                    builder.append(engine.createExpression(expressionText).evaluate(context));
                }
                catch (Throwable t)
                {
                    if (getLog().isWarnEnabled())
                    {
                        getLog().warn(String.format("Incorrect JEXL expression '%s'", expressionText), t);
                    }
                    // A failing expression is replaced by a marker instead of aborting the sample.
                    builder.append("_EL_ERROR_");
                }
            }
        }
        // Appends text after the last '}'. For example, "id={$0}s" with argument 7 gives "id=7s".
        // After an unclosed '{' the index equals the length, so nothing is added.
        if (lastCloseBracketIndex < text.length())
        {
            builder.append(text.substring(lastCloseBracketIndex + 1, text.length()));
        }
        return builder.toString();
    }



    private Log getLog()
    {
        return LogFactory.getLog(getClass());
    }
}
