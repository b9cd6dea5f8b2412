/*
 * Stand-in for the spooler query matcher of the outside query-matcher library
 * (com.quaronia.neutro), which no registry serves. Written from the calls of
 * com.raldanor.common.service.SpoolerMatcher and DefaultSpoolerRepository, and of the
 * filters of the REST API's session lists (~=).
 */
package com.quaronia.neutro.master.requirements;

import com.quaronia.neutro.master.exceptions.InvalidTokenCreationException;
import com.quaronia.neutro.master.exceptions.InvalidTokenOperationException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.script.ScriptException;

/**
 * Matches objects against a query such as
 * <code>metadata.HIDDEN != "true" and ( metadata.TYPE == "data" or name = 'x' )</code>.
 * <p>
 * A comparison is <code>resource op value</code>: <code>==</code> or <code>=</code> holds when
 * the value is one of the values of the resource, <code>!=</code> when it is none of them,
 * <code>~=</code> when the value, a regular expression, is found in one of them.
 * Values are quoted with " or ', or plain words. Comparisons combine with <code>not</code>,
 * <code>and</code>, <code>or</code> (in this order of precedence, any case) and parentheses.
 * A comparison on a resource the entity lacks holds only if the matcher was built to match
 * missing resources.
 */
public abstract class AbstractMatcher<T> implements Matcher<T> {

    /** A compiled part of the query. */
    private interface Expression {
        boolean evaluate(MatchedEntity entity);
    }

    private final Expression expression;

    private final boolean matchMissingResources;

    /** Tokens of the query being compiled, and the position of the next one. */
    private List<String> tokens;

    private int position;

    /**
     * Compiles the query.
     *
     * @param query the query
     * @param matchMissingResources whether a comparison on a resource the entity lacks holds
     * @throws InvalidTokenCreationException if the query holds text that makes no token
     * @throws InvalidTokenOperationException if an operator lacks an operand
     * @throws ScriptException if the query is empty, has unbalanced parentheses or extra tokens
     */
    protected AbstractMatcher(String query, boolean matchMissingResources)
            throws InvalidTokenCreationException, InvalidTokenOperationException, ScriptException {
        this.matchMissingResources = matchMissingResources;
        this.tokens = tokenize(query);
        this.position = 0;
        if (tokens.isEmpty()) {
            throw new ScriptException("Empty query");
        }
        this.expression = parseOr();
        if (position < tokens.size()) {
            throw new ScriptException("Unexpected (" + tokens.get(position) + ") in query (" + query + ")");
        }
        this.tokens = null;
    }

    protected abstract MatchedEntity buildMatchedEntity(T object);

    @Override
    public boolean matches(T object) {
        return expression.evaluate(buildMatchedEntity(object));
    }

    /**
     * Splits the query into words, quoted values (kept with their opening quote), operators and
     * parentheses.
     */
    private static List<String> tokenize(String query) throws InvalidTokenCreationException {
        final List<String> result = new ArrayList<>();
        int i = 0;
        while (i < query.length()) {
            final char c = query.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')') {
                result.add(String.valueOf(c));
                i++;
            } else if (c == '"' || c == '\'') {
                final int end = query.indexOf(c, i + 1);
                if (end < 0) {
                    throw new InvalidTokenCreationException("Unterminated value in query (" + query + ")");
                }
                result.add(query.substring(i, end));
                i = end + 1;
            } else if (query.startsWith("==", i) || query.startsWith("!=", i) || query.startsWith("~=", i)) {
                result.add(query.substring(i, i + 2));
                i += 2;
            } else if (c == '=') {
                result.add("=");
                i++;
            } else if (isWordChar(c)) {
                final int start = i;
                while (i < query.length() && isWordChar(query.charAt(i))) {
                    i++;
                }
                result.add(query.substring(start, i));
            } else {
                throw new InvalidTokenCreationException("Invalid character (" + c + ") in query (" + query + ")");
            }
        }
        return result;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-' || c == ':';
    }

    private String peek() {
        return position < tokens.size() ? tokens.get(position) : null;
    }

    private boolean isKeyword(String token, String keyword) {
        return token != null && token.equalsIgnoreCase(keyword);
    }

    private Expression parseOr() throws InvalidTokenOperationException, ScriptException {
        Expression left = parseAnd();
        while (isKeyword(peek(), "or")) {
            position++;
            final Expression first = left;
            final Expression second = parseAnd();
            left = entity -> first.evaluate(entity) || second.evaluate(entity);
        }
        return left;
    }

    private Expression parseAnd() throws InvalidTokenOperationException, ScriptException {
        Expression left = parseNot();
        while (isKeyword(peek(), "and")) {
            position++;
            final Expression first = left;
            final Expression second = parseNot();
            left = entity -> first.evaluate(entity) && second.evaluate(entity);
        }
        return left;
    }

    private Expression parseNot() throws InvalidTokenOperationException, ScriptException {
        if (isKeyword(peek(), "not")) {
            position++;
            final Expression operand = parseNot();
            return entity -> !operand.evaluate(entity);
        }
        return parsePrimary();
    }

    private Expression parsePrimary() throws InvalidTokenOperationException, ScriptException {
        final String token = peek();
        if ("(".equals(token)) {
            position++;
            final Expression inner = parseOr();
            if (!")".equals(peek())) {
                throw new ScriptException("Missing closing parenthesis");
            }
            position++;
            return inner;
        }
        if (!isOperand(token)) {
            throw new InvalidTokenOperationException("Missing resource name before (" + token + ")");
        }
        final String resourceName = token;
        position++;
        final String operator = peek();
        if (!"==".equals(operator) && !"=".equals(operator) && !"!=".equals(operator) && !"~=".equals(operator)) {
            throw new InvalidTokenOperationException("Missing comparison after (" + resourceName + ")");
        }
        position++;
        final String value = peek();
        if (!isOperand(value) && (value == null || !(value.startsWith("\"") || value.startsWith("'")))) {
            throw new InvalidTokenOperationException("Missing value after (" + resourceName + " " + operator + ")");
        }
        position++;
        final String literal = value.startsWith("\"") || value.startsWith("'") ? value.substring(1) : value;
        final boolean equals = !"!=".equals(operator);
        final Pattern pattern;
        try {
            pattern = "~=".equals(operator) ? Pattern.compile(literal) : null;
        } catch (PatternSyntaxException e) {
            throw new ScriptException("Invalid regular expression (" + literal + ") after (" + resourceName + " ~=)");
        }
        return entity -> {
            if (!entity.hasResource(resourceName)) {
                return matchMissingResources;
            }
            final ComparableResource resource = entity.buildResource(resourceName);
            return pattern != null ? resource.hasValueMatching(pattern) : resource.hasValue(literal) == equals;
        };
    }

    /** Whether the token is a resource name or a plain word value. */
    private boolean isOperand(String token) {
        return token != null && isWordChar(token.charAt(0))
               && !isKeyword(token, "and") && !isKeyword(token, "or") && !isKeyword(token, "not");
    }
}
