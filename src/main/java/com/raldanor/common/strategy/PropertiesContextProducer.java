/*
 * Reads the configuration properties once, at construction, into a map from agent name to a list
 * of Context entries. The entries come from keys beginning with "context". produce returns an
 * iterator over one agent's list, or the empty NULL_ITERATOR. Every entry is filed under the fixed
 * agent "RaldaNorAgent", so any other agent name gets the empty iterator.
 */
package com.raldanor.common.strategy;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Loads strategies from the RaldaNor configuration properties.
 */
class PropertiesContextProducer implements ContextProducer {

    /**
     * The key words that defines a strategy.
     */
    private static final String STRATEGY_KEY_WORD = "context";

    /**
     * The length of the key word.
     */
    private static final int KEY_WORD_LENGTH =
            STRATEGY_KEY_WORD.length() + 1;

    /**
     * The strategy infos.
     */
    private Map<String, List<Context>> infos;

    private Log log;

    PropertiesContextProducer(Log log) {
        this.log = log;
        // The map is built only here, so property changes made after construction are not seen.
        infos = tokenize();
    }

    /**
     * @see ContextProducer#produce
     */
    @Override
    public ContextIterator produce(String agent) {
        final List<Context> list = infos.get(agent);
        if (list != null) {
            return new ContextIterator() {

                // The iterator wraps the cached list itself. Its remove deletes the context from
                // infos, so later produce calls for that agent no longer return it.
                private Iterator<Context> iter = list.iterator();

                @Override
                public boolean hasNext() {
                    return iter.hasNext();
                }

                @Override
                public Context next() {
                    return iter.next();
                }

                @Override
                public void remove() {
                    iter.remove();
                }
            };
        }

        return ContextIterator.NULL_ITERATOR;
    }

    Map<String, List<Context>> tokenize() {

        final Map<String, List<Context>> map = new HashMap<String, List<Context>>();
        for (String key:Utils.enumerateProperties()) {
            // The prefix test also matches keys such as "contexts.x". substring then drops the key
            // word plus one separator character, e.g. "context.os" gives the name "os". A key
            // equal to "context" alone is too short for that substring and throws.
            if (key.startsWith(STRATEGY_KEY_WORD)) {
                final String className = Utils.getProperty(key);

                final String name = key.substring(KEY_WORD_LENGTH);

                final String agent = "RaldaNorAgent";

                List<Context> list = map.get(agent);
                if (list == null) {
                    list = new ArrayList<Context>();
                    map.put(agent, list);
                }

                final Context context = new Context(name, className);
                // An identical name and class pair is stored only once. The same name with a
                // different class is kept as a separate entry, in property enumeration order.
                if (!list.contains(context)) {
                    list.add(context);
                }

                if (log.isDebugEnabled()) {
                    log.debug("className(" + className
                            + "), name(" + name
                            + "), agent(" + agent
                            + ")");
                }
            }
        }

        return map;
    }
}
