package com.raldanor.ant;

import com.raldanor.install.utils.I18nHelper;

public class JVMProperties
{
	/**
	 * Main method. Prints a given property of the JVM.
	 * 
	 * @param args
	 *            list of arguments: only one argument allowed, the JVM's property name
	 */
	public static void main(final String[] args)
	{
		// Exactly one argument is accepted. It prints that property's value, or "null" if unset.
		// Any other count prints a usage message to stderr instead.
		if (args.length == 1)
		{
			String property = args[0];
			System.out.println(System.getProperty(property));
		}
		else
		{
			I18nHelper helper = I18nHelper.getHelper(JVMProperties.class.getPackage().getName());
			System.err.println(helper.getString("props.wrong.args"));
		}
	}
}
