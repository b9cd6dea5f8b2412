/*
 * Builds a tag-to-command table from a properties source merged with any .conf files in the
 * processor configuration directory, wraps each configured class in a ProxyCommand that creates it
 * on first use, and sorts the tags by priority. process builds a timing join point and hands the
 * work to the Timing aspect, which calls back into runProcess through
 * RaldaNorPostProcessor$AjcClosure1. runProcess collects the element names present in the document
 * and runs each matching command in priority order, passing each returned document to the next.
 * Nested process calls are bounded by a per-thread recursion checker created with a limit of 10.
 */
package com.raldanor.server.processor;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;
import com.raldanor.timing.Timing;
import com.raldanor.timing.Traced;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * class building and invoking all defined the RaldaNor Command Handlers. All of the handlers have the signature:
 * {@link EFSPCommand}
 * 
 */
public class RaldaNorPostProcessor {
    private static final String PROPERTY_PREFIX = "processor.";

    /**
     * Command keys look like "processor.command.foo=com.x.Foo"; the text after this prefix ("foo")
     * names the command and selects its other settings, such as "processor.foo.tag".
     */
    private static final String PROPERTY_PREFIX_COMMAND = PROPERTY_PREFIX + "command.";

    /**
     * Appended to the whole command key, so the priority of "foo" is read from
     * "processor.command.foo.priority".
     */
    private static final String PROPERTY_COMMAND_ORDER_SUFFIX = ".priority";
    
    private static final String PROPERTY_SUFFIX_TAG = ".tag";
    
    /**
     * Expanded with Utils.expand; only files in this directory whose names end in ".conf" are
     * merged.
     */
    private static final String PROCESSOR_CONF_ROOT = "${EF_ROOT}/conf/processor";

    /**
     * tag -> {@link EFSPCommand} map
     */
    private final Map<String, EFSPCommand> commandHandlers;

    /**
     * Tags in ascending priority order; runProcess walks this list to decide the run order.
     */
    private final LinkedList<String> commandHandlersList;

    private final ThreadLocalRecursionChecker recursionChecker;

    /**
     * join point of {@link #process(Document, Map)} passed to the timing aspect
     */
    private static JoinPoint.StaticPart processStaticPart;

    /**
     * cached {@link Traced} annotation of {@link #process(Document, Map)}
     */
    private static Annotation processTraced;

    static {
        // Builds the join point static parts once, when the class is loaded, before any process
        // call can use them.
        initStaticParts();
    }

    /**
     * class constructor.
     * 
     * @param source
     *            the {@link Source} specifying the post processor configuration.
     * @throws SourceCreateException
     */
    public RaldaNorPostProcessor(Source source)
        throws IOException, SourceCreateException {
        if (source == null)
            throw new IllegalArgumentException("Null Source");

        this.commandHandlers = new HashMap<String, EFSPCommand>();
        this.commandHandlersList = new LinkedList<String>();
        // One checker with a limit of 10 is shared by all threads; each thread's current level is
        // kept in the ContextUtils context, not in this object.
        this.recursionChecker = new ThreadLocalRecursionChecker(10);

        // The main source is loaded first, so its keys win over any .conf file; handlers are added
        // only after the merge, so commands declared in .conf files are included.
        final Properties properties = loadPropertiesFrom(source);
        loadExternalProcessorProperties(properties);
        addCommandHandlers(properties);
    }

    private void loadExternalProcessorProperties(final Properties properties)
        throws IOException, SourceCreateException {
        final File processorConfRoot = new File(Utils.expand(PROCESSOR_CONF_ROOT));
        final FileFilter fileFilter = new SuffixFileFilter(".conf"); 
        // listFiles returns null when the path is not a readable directory, which is treated as
        // having no extra configuration.
        final File[] ppConfigurationFiles = processorConfRoot.listFiles(fileFilter);
        if (ppConfigurationFiles == null) {
            getLog().debug("no processor configuration directory (" + processorConfRoot + ")");
            return;
        }
        for (final File ppConfigurationFile : ppConfigurationFiles) {
            getLog().debug("found processor configuration file (" + ppConfigurationFile + ")");
            final Source ppConfigFileSource = Utils.locate(SourceFactory.class).create(ppConfigurationFile.getAbsolutePath());
            final Properties postProcessorProperties = loadPropertiesFrom(ppConfigFileSource);
            // A key already present, from the main source or from an earlier .conf file, is kept
            // and the new value is only logged as an error; among .conf files the winner depends
            // on listing order.
            for (final String key : postProcessorProperties.stringPropertyNames()) {
                if (properties.containsKey(key)) {
                    getLog().error("duplicate post-processor key (" + key + ")");
                } else {
                    properties.put(key, postProcessorProperties.getProperty(key));
                }
            }
        }
    }

    private static Properties loadPropertiesFrom(final Source source)
        throws IOException {
        final Properties properties = new Properties();

        // try-with-resources closes the stream even when load fails; the IOException then
        // propagates out of the constructor.
        try (final InputStream stream = source.getInputStream()) {
            properties.load(stream);
        }

        return properties;
    }

    /**
     * process the input document invoking all the available the {@link EFSPCommand}
     * 
     * @param document
     *            input document
     * @param environment
     *            the session environment
     * @return the elaborated document
     */
    @Traced(tag = "PPT")
    public Document process(Document document, Map<String, Object> environment) {
        try {
            final JoinPoint point = Factory.makeJP(processStaticPart, this, this, document, environment);
            final Timing timing = Timing.aspectOf();
            // The state array order must match the casts in RaldaNorPostProcessor$AjcClosure1.run:
            // processor, document, environment, join point.
            final ProceedingJoinPoint proceedingPoint = new RaldaNorPostProcessor$AjcClosure1(
                    new Object[] { this, document, environment, point }).linkClosureAndJoinPoint(69648);
            // The Traced annotation is read reflectively once and cached; concurrent first calls
            // may both look it up, which only repeats the same result.
            Annotation annotation = processTraced;
            if (annotation == null) {
                annotation = RaldaNorPostProcessor.class.getDeclaredMethod("process", Document.class, Map.class)
                        .getAnnotation(Traced.class);
                processTraced = annotation;
            }
            // The aspect records timing under the "PPT" tag and proceeds through the closure,
            // which runs runProcess.
            return (Document) timing.addTimingStatistics(proceedingPoint, (Traced) annotation);
        } catch (Throwable t) {
            // Any Throwable, checked ones included, is rethrown unchanged; sneakyThrow never
            // returns, and the throw statement exists only so the method needs no return value.
            throw sneakyThrow(t);
        }
    }

    /**
     * body of {@link #process(Document, Map)}, run by the timing aspect through
     * {@link RaldaNorPostProcessor$AjcClosure1}.
     */
    static Document runProcess(RaldaNorPostProcessor post, Document document, Map environment, JoinPoint point) {
        try {
            // Raises this thread's level; if the level already exceeds the limit it throws,
            // skipping all commands, while the finally block still calls endCall.
            post.recursionChecker.beginCall();
            // Puts the logger into the caller's map, so the environment must be mutable.
            environment.put(EFSPCommand.LOG, post.getLog());

            // "*" matches every element; the set keeps only names that have a handler and removes
            // repeats, so a command runs at most once per call however often its tag appears.
            final NodeList allTags = document.getElementsByTagName("*");
            final Set<String> foundTags = new HashSet<String>();
            for (int i = 0; i < allTags.getLength(); i++) {
                final Element node = (Element) allTags.item(i);
                final String nodeName = node.getNodeName();
                if (post.commandHandlers.containsKey(nodeName)) {
                    foundTags.add(nodeName);
                }
            }
            // foundTags is computed once from the incoming document: a tag added by an earlier
            // command does not trigger a later one, and a command still runs after an earlier one
            // removed its tags.
            for (final String element : post.commandHandlersList) {
                if (foundTags.contains(element)) {
                    document = post.executeTag(document, element, environment);
                }
            }
        } catch (RecursionExceededException ree) {
            // On too deep a nesting only a warning is logged and the document is returned as far
            // as it was processed.
            post.getLog().warn("Too many recursion levels", ree);
        } finally {
            post.recursionChecker.endCall();
        }
        return document;
    }

    private Document executeTag(Document document, String tag, Map<String, Object> environment) {
        final EFSPCommand command = commandHandlers.get(tag);

        if (command != null) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("found handler(" + command + ") for TAG(" + tag + ")");
            }

            // hasRequest is tested first, so requireClientSession, which on a ProxyCommand creates
            // the delegate, is only called when the environment has no "request" key.
            if(!hasRequest(environment) && command.requireClientSession())
                getLog().debug("HTTP Request is not present and the EFSPCommand requires a client request");
            else
                document = command.execute(document, environment);
        }

        return document;
    }
    
    private static boolean hasRequest(Map<String, Object> environment) {
        // Only the key's presence counts; a null value still passes.
        return environment.containsKey(EFSPCommand.REQUEST);
    }

    @Override
    public String toString() {
        return "RaldaNor Post Processor";
    }

    /**
     * Example: "processor.command.foo=com.x.Foo", "processor.command.foo.priority=5" and
     * "processor.foo.tag=foo-tag" map "foo-tag" to a proxy for com.x.Foo with priority 5. A second
     * command with the same tag replaces the first in the map, yet the tag is listed twice, so the
     * later command runs twice.
     */
    private void addCommandHandlers(Properties properties) {
        final LinkedList<String> cmdsList = new LinkedList<String>();
        final LinkedList<String> cmdOrder = new LinkedList<String>();
        for (final String key : properties.stringPropertyNames()) {
            if (key.startsWith(PROPERTY_PREFIX_COMMAND) && !key.endsWith(PROPERTY_COMMAND_ORDER_SUFFIX)) {
                final String className = properties.getProperty(key);
                final String commandName = key.substring(PROPERTY_PREFIX_COMMAND.length());
                final EFSPCommand command = new ProxyCommand(className);
                command.init(findProperties(properties, commandName));
                final String tag = properties.getProperty(PROPERTY_PREFIX + commandName + ".tag");
                commandHandlers.put(tag, command);
                cmdsList.add(tag);
                // A missing priority becomes Integer.MAX_VALUE, placing the command last; a
                // non-numeric value makes parseInt below throw NumberFormatException out of the
                // constructor.
                cmdOrder.add(properties.getProperty(key + PROPERTY_COMMAND_ORDER_SUFFIX, Integer.toString(Integer.MAX_VALUE)));
            }
        }
        // Selection sort: tags [a, b, c] with priorities [5, MAX, 1] come out as c, a, b. The
        // strict less-than keeps the earlier entry on ties, but key iteration order is undefined,
        // so equal priorities run in no fixed order.
        while (!cmdsList.isEmpty()) {
            int idxMin = 0;
            int min = Integer.parseInt(cmdOrder.get(idxMin));
            for (int i = 1; i < cmdOrder.size(); i++) {
                int tmpmin = Integer.parseInt(cmdOrder.get(i));
                if (tmpmin < min) {
                    idxMin = i;
                    min = tmpmin;
                }
            }
            commandHandlersList.add(cmdsList.remove(idxMin));
            cmdOrder.remove(idxMin);
        }

    }

    /**
     * Any failure (class not found, not instantiable, not an EFSPCommand) is logged and yields
     * null, which ProxyCommand.delegate turns into an Error.
     */
    private EFSPCommand createCommand(final String className) {
        try {
            final Class<?> commandClass = Class.forName(className);
            return (EFSPCommand) commandClass.newInstance();
        } catch (final Exception e) {
            if (getLog().isErrorEnabled()) {
                getLog().error("creating (" + className + ")", e);
            }
        }
        return null;
    }

    /**
     * For prop "foo", "processor.foo.tag" becomes "tag" and "processor.foo.x" becomes "x"; the
     * extra 1 skips the dot after the command name.
     */
    private static Properties findProperties(final Properties p, final String prop) {
        final Properties props = new Properties();
        for (final String name : p.stringPropertyNames()) {
            final String match = PROPERTY_PREFIX + prop;
            if (name.startsWith(match)) {
                final String key = name.substring(match.length() + 1);
                final String val = p.getProperty(name);
                props.setProperty(key, val);
            }
        }

        return props;
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

    /**
     * Describes the public execution of process(Document, Map); process passes this to
     * Factory.makeJP on every call.
     */
    private static void initStaticParts() {
        final Factory factory = new Factory("RaldaNorPostProcessor.java", RaldaNorPostProcessor.class);
        processStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "process", "com.raldanor.server.processor.RaldaNorPostProcessor",
                "org.w3c.dom.Document:java.util.Map", "document:environment", "", "org.w3c.dom.Document"), 163);
    }

    /**
     * rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and T is erased, so the original throwable leaves unchanged
        // without being wrapped.
        throw (T) thrown;
    }

    /**
     * Inner class so it can reach createCommand; it keeps only the class name and settings until
     * first use, then forwards every call to the created command.
     */
    final class ProxyCommand extends AbstractCommand {
        private final String className;
        private EFSPCommand delegate;
        /**
         * Settings from init, kept until the delegate is created and then passed to its init.
         */
        private Properties properties;

        /**
         * join point of {@link #execute(Document, Map)} passed to the timing aspect
         */
        private static JoinPoint.StaticPart executeStaticPart;

        /**
         * cached {@link Traced} annotation of {@link #execute(Document, Map)}
         */
        private static Annotation executeTraced;

        static {
            initStaticParts();
        }

        private ProxyCommand(String className) {
            super();
            this.className = className;
        }

        /**
         * Synchronized so concurrent first calls create only one delegate; after a failure the
         * field stays null, so each later call retries and throws Error again.
         */
        private synchronized EFSPCommand delegate() {
            if (delegate == null) {
                final EFSPCommand created = createCommand(className);
                if (created == null) {
                    throw new Error("Could not create class (" + className + ")");
                } else {
                    // The delegate is initialised before it is stored, so no caller ever receives
                    // an uninitialised command.
                    created.init(properties);
                    delegate = created;
                }
            }
            return delegate;
        }

        @Override
        @Traced(tag = "{$this.toString()}.execute")
        public Document execute(Document root, Map<String, Object> params) {
            try {
                // Same join point and closure steps as process, with
                // RaldaNorPostProcessor$ProxyCommand$AjcClosure1 in the aspect's call path.
                final JoinPoint point = Factory.makeJP(executeStaticPart, this, this, root, params);
                final Timing timing = Timing.aspectOf();
                final ProceedingJoinPoint proceedingPoint = new RaldaNorPostProcessor$ProxyCommand$AjcClosure1(
                        new Object[] { this, root, params, point }).linkClosureAndJoinPoint(69648);
                Annotation annotation = executeTraced;
                if (annotation == null) {
                    annotation = ProxyCommand.class.getDeclaredMethod("execute", Document.class, Map.class)
                            .getAnnotation(Traced.class);
                    executeTraced = annotation;
                }
                return (Document) timing.addTimingStatistics(proceedingPoint, (Traced) annotation);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * body of {@link #execute(Document, Map)}, run by the timing aspect through
         * {@link RaldaNorPostProcessor$ProxyCommand$AjcClosure1}.
         */
        static Document runExecute(ProxyCommand command, Document root, Map params, JoinPoint point) {
            // May throw Error here if the configured class cannot be created.
            return command.delegate().execute(root, params);
        }

        @Override
        public void init(Properties properties) {
            // Only stores the settings; a wrong class name shows up on first use, not at
            // construction.
            this.properties = properties;
        }

        @Override
        public String toString() {
            // Creates the delegate if needed, so logging a proxy, as executeTag's debug message
            // does, can throw Error for a bad class name.
            return delegate().getClass().getSimpleName();
        }
        
        @Override
        public boolean requireClientSession() {
            return delegate().requireClientSession();
        }

        private static void initStaticParts() {
            final Factory factory = new Factory("RaldaNorPostProcessor.java", ProxyCommand.class);
            // Describes the public execution of ProxyCommand.execute(Document, Map), used by
            // Factory.makeJP in execute.
            executeStaticPart = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1", "execute",
                    "com.raldanor.server.processor.RaldaNorPostProcessor$ProxyCommand",
                    "org.w3c.dom.Document:java.util.Map", "document:params", "", "org.w3c.dom.Document"), 361);
        }
    }
}
