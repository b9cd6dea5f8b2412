/*
 * Runs the scriptlet source held by the enclosing runner in a javax.script engine and keeps either
 * its result or the error it threw, which getValue later returns or rethrows. run gets an engine
 * cached per runner class loader, switches the thread's context class loader to the runner's
 * loader and tags the logging context with names derived from execName. It then evaluates the
 * source, compiling it first when the engine supports that. Whatever happens, the finally block
 * removes the logging tags, closes System.out and System.err, and restores the caller's context
 * class loader.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.LoggingContext;
import com.raldanor.timing.Traced;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleBindings;

/**
 * 
 * Runnable which actually executes the scriptlet contents. 
 *
 */
class ScriptletRunner$1 implements ScriptletRunnable {
	
	/**
	 * Set when run catches any Throwable; getValue then wraps it in a ScriptletError instead of
	 * returning value.
	 */
	private Throwable rootCause;
	
	private Object value;
	
	final String execName;

	final ScriptletRunner runner;

	ScriptletRunner$1(ScriptletRunner runner, String execName) {
		this.runner = runner;
		this.execName = execName;
		this.rootCause = null;
		this.value = null;
	}
	
	@Traced
	@Override
	public void run() {
		
		final ClassLoader contextLoader = Thread.currentThread()
			.getContextClassLoader();


		try {
			// The engine is fetched before the context loader is swapped, so in testing mode the
			// manager is built with the caller's original loader.
			final ScriptEngine engine = getScriptEngine(contextLoader);

			Thread.currentThread().setContextClassLoader(runner.classLoader);

			setupLoggingContext(execName);

			if (engine instanceof Compilable) {

				final CompiledScript compiledScript = ((Compilable) engine)
						.compile(runner.scriptletContents);
				value = compiledScript.eval(getBindings(execName));
			} else {
				value = engine.eval(runner.scriptletContents, getBindings(execName));
			}
			
		} catch (Throwable rootCause) {
			this.rootCause = rootCause;
		} finally {
			clearLoggingContext();
			closeStreams();
			Thread.currentThread().setContextClassLoader(contextLoader);
		}		
	}

	/*
	 * Bind useful stuff which is commonly used
	 * by Scriptlet code.
	 * 
	 */
	private SimpleBindings getBindings(String filename) {
		final SimpleBindings bindings;
		
		bindings = new SimpleBindings(runner.beans);
		// Slashes become underscores, so "a/b.js" is bound as "a_b.js" under the standard script
		// filename key.
		filename = filename.replace('/', '_');
		bindings.put("javax.script.filename", filename);

		return bindings;
	}

	private ScriptEngine getScriptEngine(final ClassLoader contextLoader) {
		
		// Engines are shared across runs of runners that use the same class loader.
		ScriptEngine engine = ScriptletRunner.ENGINE_MAP.get(runner.classLoader);
		
		if (engine == null) {

			final ScriptEngineManager manager = new ScriptEngineManager(
					ScriptletRunner.isTesting ? contextLoader : runner.classLoader);
			runner.log.debug(String.format("Creating new engine: %s", runner.language));

			engine = manager.getEngineByName(runner.language);
			ScriptletRunner.ENGINE_MAP.put(runner.classLoader, engine);
		} else {
			runner.log.debug(String.format("Found engine: %s in cache", runner.language));
		}
		
		return engine;
	}

	private void setupLoggingContext(final String execName) {

		LoggingContext.getCurrentLoggingContext().add("log.caller.class",
				"[" + Utils.uriToAgent(execName) + "]");
		LoggingContext.getCurrentLoggingContext().add("log.caller.method",
				"[" + Utils.uriToService(execName) + "]");
	}

	private void clearLoggingContext() {

		LoggingContext.getCurrentLoggingContext().remove("log.caller.class");
		LoggingContext.getCurrentLoggingContext().remove("log.caller.method");
	}
	
	
	/*
	 * Close stdout and stderr.
	 */
	private void closeStreams() {
		
		System.out.close();
		System.err.close();
	}

	@Override
	public Object getValue() {
		
		// A recorded error wins over any value, so callers see a failure as an exception.
		if(rootCause != null) {
			
			throw new ScriptletError("Error encountered during "
					+ "Scriptlet execution", rootCause);
		}
		else {
			
			return value;
		}
	}
}
