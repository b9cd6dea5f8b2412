package com.raldanor.common.service;

import com.raldanor.acl.ACLable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Interface of ActionInfo data type.
 * 
 */
public interface ActionInfo extends Serializable, ACLable {

	/** Default output mode. */
	OutputMode DEFAULT_OUTPUT_MODE = OutputMode.NORMAL;

	/** Default name of the action. */
	String DEFAULT_ID = "submit";

	/** The name of the /conf/action/command element. */
	String DEFAULT_COMMAND = "command";

	/** The name of the context. */
	String DEFAULT_CONTEXT = "os";

	/* Default output type. */
	String DEFAULT_OUTPUT_TYPE = "text/html";

	/** Content generator Mode type. */
	enum ContentMode {

		/** Content generated inline. */
		inline,
		/** Content generated as an attachment. */
		attachment
	}

	/** Output modes. */
	enum OutputMode {

		/** The default output mode. */
		NORMAL("normal"),
		/**
		 * REST is the only alternative mode. An action lists the modes it supports and gets NORMAL
		 * when it gives none.
		 */
		REST("rest");

		/** Maps the Strings to OutputMode Enum values. */
		private static final Map<String, OutputMode> OUTPUT_MODES = new HashMap<String, OutputMode>();

		static {
			// Indexes each mode by its lowercase string, so "rest" maps to REST. Lookups are case
			// sensitive, so "REST" is not valid.
			for (OutputMode m : values()) {
				OUTPUT_MODES.put(m.value(), m);
			}
		}

		/**
		 * Checks if a String is a valid Output Mode.
		 * 
		 * @param outputMode
		 *            a String candidate Output Mode.
		 * 
		 * @return true if the argument is a valid Output Mode, false otherwise.
		 */
		public static boolean isValid(String outputMode) {
			// Null and unknown strings both give false.
			return OUTPUT_MODES.containsKey(outputMode);
		}

		/**
		 * Return the actual OutputMode for a corresponding String.
		 * 
		 * @param mode
		 *            a string used as the Output Mode.
		 * 
		 * @return the OutputMode if a valid Mode is found, null otherwise.
		 */
		public static OutputMode mode(String mode) {
			// Returns null for an unknown string, so callers either check isValid first or handle
			// null.
			return OUTPUT_MODES.get(mode);
		}

		/** The value of the mode. */
		private final String mode;

		private OutputMode(String mode) {
			this.mode = mode;
		}

		/**
		 * The string used in output-mode attributes and as the lookup key in OUTPUT_MODES.
		 */
		public String value() {
			return mode;
		}
	}

	/**
	 * Command type names. BaseActionInfo stores the type attribute as given and does not check it
	 * against these values.
	 */
	String TYPE_SH = "sh";

	String TYPE_CSH = "csh";

	String TYPE_BATCH = "batch";

	/**
	 * Returns the name of the action.
	 * 
	 * @return the name of the action.
	 */
	String name();

	/**
	 * Returns the command for the action.
	 * 
	 * @return the command for the action.
	 */
	String command();

	/**
	 * Returns the type for the action command.
	 * 
	 * @return the command type..
	 */
	String commandType();

	/**
	 * Returns the context of the action.
	 * 
	 * @return the context of the action.
	 */
	String context();

	/**
	 * Sets the output type for the action.
	 * 
	 * @param outputType
	 *            the output type for the action.
	 */
	void setOutputType(String outputType);

	/**
	 * Returns the output type for the action.
	 * 
	 * @return the output type for the action.
	 */
	String outputType();

	/**
	 * Returns the output generation mode for the action.
	 * 
	 * @return the output generation mode for the action.
	 */
	ContentMode contentMode();

	/**
	 * Returns the output virtual file mode for the action.
	 * 
	 * @return the output virtual file mode for the action.
	 */
	String contentName();

	/**
	 * Sets source encoding for the action.
	 * 
	 * @param encoding
	 *            the source encoding for the action.
	 */
	void setEncoding(String encoding);

	/**
	 * Returns the source encoding for the action.
	 * 
	 * @return the source encoding for the action.
	 */
	String encoding();

	/**
	 * Returns the source of the action.
	 * 
	 * @return the source of the action.
	 */
	String src();

	/**
	 * Returns the primary output mode for the action.
	 * 
	 * @return the primary output mode for the action.
	 */
	OutputMode getPrimaryOutputMode();

	/**
	 * Verify that the current action provides a given output mode.
	 * 
	 * @param outputMode
	 *            the candidate output mode.
	 * 
	 * @return true if the action provides the outputMode, false otherwise.
	 */
	boolean providesOutputMode(OutputMode outputMode);

	/**
	 * Returns the configuration file path of the action.
	 * 
	 * @return the configuration file path of the action.
	 */
	String loadConf();

}
