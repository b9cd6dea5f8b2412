package com.raldanor.server.processor;

import com.raldanor.common.context.ContextUtils;

/**
 * ThreadLocalRecursionChecker is used to check for exceeding the number of registered recursive calls during execution
 * of a task within a single thread.
 * 
 * <pre>
 * Methods of this class need to be called in this sequence:
 * 
 * - 1st setter call BEFORE starting the call chain execution (beginCall operates as setter)
 * 
 * - other setter calls (refer to single methods)
 * 
 * - 1st getter call (getMaxRecursionLevel, getRecursionLevel or inhibitEndCall; they operate as getters and delayed
 * responses to setter calls, so they rely on a previous set call to exist)
 * 
 * - setter calls possibly following 1st getter call (in any order and up to n times for every different setter)
 * 
 * - getter calls possibly following setter calls (in any order and up to n times for every different getter)
 * 
 * - last setter call AFTER completing the call chain execution (endCall operates as setter)
 * 
 * </pre>
 * 
 * No explicit synchronization is present.
 * 
 */
class ThreadLocalRecursionChecker {

    /**
     * Context keys carry the class name so they do not clash with other context entries.
     */
    private static final String MAX_LEVEL_THREAD = String.format("%s.max_level_thread",
            ThreadLocalRecursionChecker.class.getName());

    private static final String RECURSION_LEVEL = String.format("%s.recursion_level",
            ThreadLocalRecursionChecker.class.getName());

    private static final String INHIBIT_END_CALL = String.format("%s.inhibit_end_call",
            ThreadLocalRecursionChecker.class.getName());

    private int maxRecursionLevel = 0;

    /**
     * Sample use: <br/>
     * 
     * <pre>
     * ThreadLocalRecursionChecker tlrc = new ThreadLocalRecursionChecker(10); // maximum recursion of 10 levels
     * 
     * ...
     * 
     * void someTask() {
     *      try {
     *          tlrc.beginCall(); // update recursion level count
     *          
     *          ...do the computation
     *          
     *      } catch (RecursionExceededException ree) {
     *          ...deal with the exception
     *          
     *      } finally {
     *          tlrc.endCall(); // update recursion level count
     *      }
     * }
     * </pre>
     * 
     * @param maxRecursion
     *            maximum number of allowed recursive calls. Applies to any thread using this particular instance of
     *            this class.
     */
    ThreadLocalRecursionChecker(final int maxRecursion) {
        super();

        // Zero or negative leaves the limit at 0. One call still passes, since level 0 is not
        // above 0; a nested one throws.
        if (maxRecursion > 0) {
            maxRecursionLevel = maxRecursion;
        }
    }

    /**
     * Sets the maximum number of allowed recursive calls per thread.
     * 
     * @param maxRecursion
     *            maximum number of allowed recursive calls occurring within the current thread.
     */
    void setThreadMaxRecursionLevel(final int maxRecursion) {
        // Negative values are ignored. A value set here overrides the constructor's limit for the
        // current context.
        if (maxRecursion >= 0) {
            ContextUtils.getContext().put(MAX_LEVEL_THREAD, maxRecursion);
        }
    }

    /**
     * Sets the recursion level for the current thread to 0.
     */
    void resetRecursionLevel() {
        setRecursionLevel(0);
    }

    private void setRecursionLevel(final int level) {
        ContextUtils.getContext().put(RECURSION_LEVEL, level);
    }

    private int getRecursionLevel() {
        Integer level = (Integer) ContextUtils.getContext().get(RECURSION_LEVEL);
        if (level == null) {
            // A context that has never recorded a level counts as level 0.
            level = 0;
        }
        return level.intValue();
    }

    /**
     * Sets beginning of current call, should be called BEFORE the call (within that thread) is executed.
     * 
     */
    void beginCall()
        throws RecursionExceededException {
        // Defaults to inhibiting the endCall that follows a refused beginCall.
        beginCall(true);
    }

    /**
     * Sets beginning of current call, should be called BEFORE the call (within that thread) is executed.
     * 
     * @param inhibitEndCall
     *            tells whether to inhibit call to {@link #endCall()} for some {@link #endCall()} requests after
     *            {@link #beginCall()} throws a {@link RecursionExceededException} for a call chain
     * @throws RecursionExceededException 
     */
    void beginCall(final boolean inhibitEndCall)
        throws RecursionExceededException {

        // .... note: the following code is coupled with end-caller's one
        // .... note: coupling is for the specific case when a 'RecursionExceededException' is thrown

        if (getRecursionLevel() > getMaxRecursionLevel()) {
            // this call should bubble up the exception once, then inhibit all other occurrences,
            // so let's set which kind of behavior we're following...
            setInhibitEndCall(inhibitEndCall);

            // ...and propagate exception to current caller
            throw new RecursionExceededException(getMaxRecursionLevel());
        }

        // increment recursion level count
        setRecursionLevel(getRecursionLevel() + 1);
    }

    /**
     * Sets end of call, should be called only AFTER the initial (successful one or exception-throwing) call within one
     * call chain (within the current thread) to this class has returned.
     */
    void endCall() {

        // .... note: the following code is coupled with caller's one

        if (getRecursionLevel() > 0 && !inhibitEndCall()) {
            // this call is taking us eventually back to the initial value for level, except if, say,
            // a RecursionExceededException is present and we are at the level that contains the bubbling up logic
            setRecursionLevel(getRecursionLevel() - 1);
        }

        // The flag only suppresses one endCall and is cleared right after, so later calls count
        // normally.
        if (inhibitEndCall()) {
            // at this point we are once again in standard 'normal usage' state (no early 'endCall()' is
            // occurring for current call chain after a 'RecursionExceededException' is thrown) so reset setting's value
            setInhibitEndCall(false);
        }
    }

    private boolean inhibitEndCall() {
        Boolean inhibitEndCall;

        inhibitEndCall = (Boolean) ContextUtils.getContext().get(INHIBIT_END_CALL);
        if (inhibitEndCall == null) {
            // A context without the flag is treated as not inhibited.
            inhibitEndCall = false;
        }

        return inhibitEndCall;
    }

    private void setInhibitEndCall(final boolean newValue) {
        ContextUtils.getContext().put(INHIBIT_END_CALL, newValue);
    }

    /**
     * Retrieves the maximum recursion level, possibly restricted to the current thread.
     * 
     * @return maximum recursion level
     */
    int getMaxRecursionLevel() {
        int maxRecLev = maxRecursionLevel;

        // The per-context value from setThreadMaxRecursionLevel takes precedence over the instance
        // limit.
        final Integer maxRecursionLevelThread = (Integer) ContextUtils.getContext().get(MAX_LEVEL_THREAD);
        if (maxRecursionLevelThread != null) {
            maxRecLev = maxRecursionLevelThread.intValue();
        }

        return maxRecLev;
    }
}
