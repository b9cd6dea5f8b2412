/*
 * Runs a service as a different user by handing the call to a shared worker pool. execute(Map)
 * captures the calling thread's execution context, submits a RunAsCallable, and blocks until it
 * finishes. On the worker thread the callable opens a synthesized environment for the target user,
 * copies the original request's global-scope attributes and the parameters into the new request,
 * and routes it through execute(HttpServletRequest). That method dispatches via callRaldaNor, and
 * its Node is stored with setResult.
 */
package com.raldanor.common.utils;

import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.context.ExecutionContext;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.SynthesizedExecutionEnvironment;
import com.raldanor.server.services.ServiceNotFoundException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

/**
 * Executes a service on behalf of another user.
 */
final class AsUserServiceCaller extends SimpleServiceCaller {

    /**
     * A SynchronousQueue holds no tasks, so each submission goes straight to an idle thread or a
     * new one, with no upper bound; threads above the core of 10 end after 60 seconds idle.
     */
    private static final ExecutorService RUNASUSER_EXECUTOR = new ThreadPoolExecutor(10, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(), new RunAsUserThreadFactory());

    private final User user;

    AsUserServiceCaller(final User user, final String sdf, final String uri) {
        super(sdf, uri);
        this.user = user;
    }

    AsUserServiceCaller(final String username, final String sdf, final String uri) {
        // The user is derived on the constructing thread, so a current context with a user must
        // exist there.
        this(forgeUserFromCurrent(username), sdf, uri);
    }

    @Override
    public AsUserServiceCaller execute(final Map<String, String[]> parameters) {

        try {

            // The context is read here, on the caller's thread, before submitting; get() blocks
            // until the worker returns.
            setResult(RUNASUSER_EXECUTOR.submit(new RunAsCallable(ContextUtils.getContext(), parameters)).get());
        } catch (ExecutionException | InterruptedException exc) {
            // On failure no result is set, but the caller is still returned.
            getLog().error("Error during execution of service (" + getServiceInfo() + ") as user (" + this.user.getUsername() + ")", exc);
        }
        return this;
    }

    @Override
    Node execute(final HttpServletRequest request) {
        // Returns null without calling the service when there is no service info or canExecute
        // rejects the request.
        if (getServiceInfo() != null && canExecute(request)) {
            return executeImpl(request);
        }
        return null;
    }

    @Override
    Node callRaldaNor(final HttpServletRequest request) {
        return Utils.locate(RaldaNor.class).execute(getUri(), request);
    }

    /**
     * Forges the User as a duplicate of the current user with the given username.
     */
    private static User forgeUserFromCurrent(final String username) {
        return ContextUtils.getContext().getUser().duplicate(username);
    }

    private static Log getLog() {
        return LogFactory.getLog(AsUserServiceCaller.class);
    }

    /**
     * Runs the service inside a synthesized execution environment for the
     * target user, carrying over the global attributes of the original request.
     */
    class RunAsCallable implements Callable<Node> {

        final ExecutionContext origContext;
        /**
         * The map is copied so later changes to the caller's map do not reach the worker; the
         * String[] values are shared.
         */
        final Map<String, String[]> parameters = new HashMap<>();

        public RunAsCallable(final ExecutionContext origContext, final Map<String, String[]> parameters) {
            this.origContext = origContext;
            this.parameters.putAll(parameters);
        }

        @Override
        public Node call() throws Exception {
            try {

                // The environment is closed when the block exits, after execute has produced its
                // Node.
                try (final SynthesizedExecutionEnvironment sexenv = new SynthesizedExecutionEnvironment(user,
                        getServiceInfo())) {

                    propagateContextAttributes(origContext, ContextUtils.getContext());
                    propagateRequestAttributes(origContext.getRequest(), ContextUtils.getContext().getRequest());
                    sexenv.getRequest().setParameters(this.parameters);
                    // Calls the outer execute(HttpServletRequest), so the canExecute check also
                    // applies to the synthesized request.
                    return execute(sexenv.getRequest());
                }
            } catch (ServiceNotFoundException exc) {
                // Both environment creation and execution can raise this; the callable then
                // returns null.
                getLog().error("Unexpected error, service (" + getServiceInfo() + ") not found", exc);
            }
            return null;
        }

        private void propagateRequestAttributes(final HttpServletRequest origRequest, final HttpServletRequest currRequest) {

            // Only non-null values are copied, so a missing attribute never clears one already on
            // the new request.
            for (String attrName : GLOBAL_SCOPE_ATTRIBUTES) {
                final Object attrValue = origRequest.getAttribute(attrName);
                if (attrValue != null) {
                    currRequest.setAttribute(attrName, attrValue);
                }
            }
        }

        // Currently no context attributes are propagated.
        private void propagateContextAttributes(final ExecutionContext origContext, final ExecutionContext currContext) {
        }
    }
}
