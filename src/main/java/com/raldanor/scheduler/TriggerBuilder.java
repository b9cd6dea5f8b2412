package com.raldanor.scheduler;

import com.raldanor.common.utils.DateFormatter;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.XMLUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.utils.Key;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is used to build (bean-ized) RaldaNor triggers, either simple or cron ones.
 * The construction of the trigger can be done either programmatically using the provided (static) factory methods or using ef:trigger XML fragments. 
 *
 */
public final class TriggerBuilder
{
	/**
	 * XML element used to specify the cron expression for cron trigger.
	 */
	private static final String EF_CRON_EXPRESSION = "ef:cron-expression"; //$NON-NLS-1$

	/**
	 * XML element used to specify the repeat interval for simple trigger.
	 */
	private static final String EF_REPEAT_INTERVAL = "ef:repeat-interval"; //$NON-NLS-1$

	/**
	 * XML element used to specify the repeat count for simple trigger.
	 */
	private static final String EF_REPEAT_COUNT = "ef:repeat-count"; //$NON-NLS-1$

	/**
	 * XML element used to specify that the simple trigger should repeat forever.
	 */
	private static final String EF_REPEAT_FOREVER = "ef:repeat-forever"; //$NON-NLS-1$

	/**
	 * XML element used to specify the misfire handling instruction of the trigger.
	 */
	private static final String EF_MISFIRE_INSTRUCTION = "ef:misfire-instruction"; //$NON-NLS-1$

	/**
	 * XML element used to specify the end time of a trigger.
	 */
	private static final String EF_END_TIME = "ef:end-time"; //$NON-NLS-1$

	/**
	 * XML element used to specify the start time (in seconds in the future) of a trigger.
	 */
	private static final String EF_START_TIME_SECONDS_IN_FUTURE = "ef:start-time-seconds-in-future"; //$NON-NLS-1$

	/**
	 * XML element used to specify the start time of a trigger.
	 */
	private static final String EF_START_TIME = "ef:start-time"; //$NON-NLS-1$

	/**
	 * XML element used to specify the priority of a trigger.
	 */
	private static final String EF_PRIORITY = "ef:priority"; //$NON-NLS-1$

	/**
	 * XML element used to specify the description of a trigger.
	 */
	private static final String EF_DESCRIPTION = "ef:description"; //$NON-NLS-1$

	/**
	 * Default group name for triggers (&quot;RaldaNor&quot;).
	 */
	public static final String DEFAULT_GROUP = "RaldaNor"; //$NON-NLS-1$
	
	/**
	 * Qualified name of the root element accepted by the XML constructor, compared including its
	 * prefix.
	 */
	public static final String EF_TRIGGER = "ef:trigger"; //$NON-NLS-1$

	/**
	 * Type of the trigger.
	 */
	private TriggerType type;
	
	/**
	 * Internal Quartz trigger builder. It is used only when we build normal triggers, but not when we wrap Quartz triggers.
	 */
	private final org.quartz.TriggerBuilder<org.quartz.Trigger> builder;
	
	/**
	 * An internal Quartz trigger. This field is non-null and contains the Quartz trigger only when we are wrapping a Quartz trigger:
	 * in that case the builder field is not used. For standard RaldaNor triggers the builder field is used instead, so this field is null.
	 */
	private org.quartz.Trigger quartzTrigger;
	
	/**
	 * Delayed exception. Errors detected while configuring the builder are recorded here
	 * and only thrown later, when build() is invoked.
	 */
	private InvalidTriggerExcepion delayedTriggerException;

	/**
	 * Cron expression (applicable only when one of the newCronTrigger() methods was invoked before the build() method).
	 */
	private CronExpression cronExpression;

	/**
	 * Repeat count (applicable only when one of the newSimpleTrigger() methods was called without using a QRTZ SimpleTrigger instance).
	 */
	private int repeatCount = 0;

	
	/**
	 * Repeat interval <b>in seconds</b> (applicable only when one of the newSimpleTrigger() methods was called without using a QRTZ SimpleTrigger instance), -1 when not set.
	 */
	private int interval = -1;
	
	/**
	 * Trigger name. It is saved in a String since there is no getName() accessor in Quartz trigger builder.
	 */
	private String name = Key.createUniqueName(null);
	
	/**
	 * True if this trigger should fire even if the RaldaNor server is shut down between its creation and its execution.
	 */
	private boolean persistent = false;

	/**
	 * Instruction that tells what to do in case there is already a trigger with the same name.
	 */
	private OnDuplicateBehavior onDuplicateBehavior = OnDuplicateBehavior.FAIL; // the default is to raise an exception

	/**
	 * Misfire instruction (it is used in both Simple and Cron triggers).
	 */
	private Trigger.MisfireIstruction misfireInstruction = Trigger.MisfireIstruction.SMART_POLICY; // by default, use the SMART_POLICY
	
	/**
	 * This flag is set to true for system triggers.
	 */
	private final boolean isSystem;
	
	/**
	 * The logger is looked up on every call rather than cached in a field.
	 */
	protected Log getLog()
	{
		return LogFactory.getLog(getClass());
	}
	
	/**
	 * Builds a new trigger builder.
	 * @param type Type of the trigger.
	 * @param isSystem True if the trigger is a system trigger, false otherwise.
	 */
	private TriggerBuilder(TriggerType type, boolean isSystem)
	{
		this.type = type;
		this.builder = org.quartz.TriggerBuilder.newTrigger();
		// Must be assigned before withIdentityReal below, which reads it to pick the group prefix.
		this.isSystem = isSystem;

		// Gives every builder an identity up front, so a trigger built without withId or withGroup
		// still gets a unique name in the default group.
		withIdentityReal(this.name, TriggerBuilder.DEFAULT_GROUP);
	}
	
	/**
	 * Matching is case-insensitive, and a void value means FAIL. Any other text returns null
	 * instead of throwing, so the caller can record a delayed error quoting the value.
	 */
	OnDuplicateBehavior parseOnDuplicate(String onDuplicate)
	{
		// default value is FAIL
		if(Utils.isVoid(onDuplicate) || onDuplicate.equalsIgnoreCase(OnDuplicateBehavior.FAIL.name()))
		{
			return OnDuplicateBehavior.FAIL;
		}
	
		if(onDuplicate.equalsIgnoreCase(OnDuplicateBehavior.IGNORE.name()))
		{
			return OnDuplicateBehavior.IGNORE;
		}
	
		if(onDuplicate.equalsIgnoreCase(OnDuplicateBehavior.REPLACE.name()))
		{
			return OnDuplicateBehavior.REPLACE;
		}
	
		return null;
	}

	/**
	 * Builds a trigger builder from an ef:trigger element.
	 * @param triggerElement The trigger element.
	 * @param isSystem True if this trigger must be marked as a system trigger.
	 */
	private TriggerBuilder(Element triggerElement, boolean isSystem)
	{
		// The type stays INVALID until every child element has been read. Every early return below
		// records an error and leaves the type INVALID; build() then throws that error.
		this(TriggerType.INVALID, isSystem); // the actual type is deduced from the node and set at the end
		
		String value = triggerElement.getTagName();
		// The tag name is compared literally, prefix included. An element in the same namespace
		// under another prefix is rejected.
		if(!value.equals(TriggerBuilder.EF_TRIGGER))
		{
			final String msg = (new StringBuilder().append("Invalid element: expected (").append(TriggerBuilder.EF_TRIGGER).append("), was (").append(value).append(")")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			this.getLog().error(msg);
			this.delayedTriggerException = new InvalidTriggerExcepion(msg);
			return;
		}

		TriggerType actualType;
		
		value = triggerElement.getAttribute("type"); //$NON-NLS-1$
		if(Utils.isVoid(value))
		{
			this.getLog().info("Unspecified trigger type, falling back to (simple) type"); //$NON-NLS-1$
			actualType = TriggerType.SIMPLE;
		}
		else
		{
			// The type is matched case-insensitively, unlike the misfire instruction and the
			// interval unit.
			if(value.equalsIgnoreCase("simple")) //$NON-NLS-1$
			{
				actualType = TriggerType.SIMPLE;
			}
			else
			{
				if(value.equalsIgnoreCase("cron")) //$NON-NLS-1$
				{
					actualType = TriggerType.CRON;
				}
				else
				{
					final String msg = (new StringBuilder().append("Invalid trigger type: expected (simple) or (cron), was (").append(value).append(")")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					this.getLog().error(msg);
					this.delayedTriggerException = new InvalidTriggerExcepion(msg);
					return;
				}
			}
		}

		// The id is applied before the group on purpose. withId resets the group to DEFAULT_GROUP,
		// so reading the group first would lose it.
		value = triggerElement.getAttribute("id"); //$NON-NLS-1$
		if(!Utils.isVoid(value))
		{
			this.withId(value);
		} // else --> a random Id is generated in the constructor

		value = triggerElement.getAttribute("group"); //$NON-NLS-1$
		if(!Utils.isVoid(value))
		{
			this.withGroup(value);
		}
		
		OnDuplicateBehavior onduplicate;
		// onDuplicate is always FAIL for system triggers, the value set in the onDuplicate attribute is ignored
		if(isSystem && triggerElement.hasAttribute("onDuplicate")) //$NON-NLS-1$
		{
			this.getLog().warn("You cannot specify the (onDuplicate) attribute in a system trigger, ignoring the value."); //$NON-NLS-1$
			onduplicate = OnDuplicateBehavior.FAIL;
		}
		else
		{
			value = triggerElement.getAttribute("onDuplicate"); //$NON-NLS-1$
			// A missing attribute gives FAIL. An unknown value gives null, which is reported
			// together with the raw text.
			onduplicate = this.parseOnDuplicate(value);
			if(onduplicate == null)
			{
				final String msg = (new StringBuilder().append("Invalid onDuplicate attribute value (").append(value).append(") for trigger")).toString(); //$NON-NLS-1$ //$NON-NLS-2$
				this.getLog().error(msg);
				this.delayedTriggerException = new InvalidTriggerExcepion(msg);
				return;
			}
		}
		
		this.onDuplicate(onduplicate);
		
		// An absent attribute means not persistent.
		final boolean isPersistent = XMLUtils.getAttributeAsBoolean(triggerElement, "persistent", false, this.getLog()); //$NON-NLS-1$
		if(isPersistent)
		{
			this.markAsPersistent();
		}

		final NodeList children = triggerElement.getChildNodes();
		// The loop also stops as soon as a setter that does not return records an error, such as
		// an unparsable cron expression, so later children are not applied. Children are applied
		// in document order. When an element repeats, the later one wins. The same holds when both
		// ef:start-time and ef:start-time-seconds-in-future are given, or both ef:repeat-forever
		// and ef:repeat-count.
		for (int i = 0; i < children.getLength() && this.delayedTriggerException == null; i++)
		{
			// Skips whitespace text, comments and other non-element children.
			if(children.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			final Element element = (Element)children.item(i);
			value = element.getTagName();
			if(value.equals(TriggerBuilder.EF_DESCRIPTION))
			{
				this.withDescription(element.getTextContent());
			}
			else if(value.equals(TriggerBuilder.EF_PRIORITY))
			{
				value = element.getTextContent();
				final int priority;
				try
				{
					// The whole text content is parsed, so surrounding whitespace or line breaks
					// inside the element make the value invalid.
					priority = Integer.parseInt(value);
				}
				catch (final NumberFormatException nfe)
				{
					final String msg = (new StringBuilder().append("Invalid (").append(TriggerBuilder.EF_PRIORITY).append(") value (").append(value).append(") for trigger")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					this.getLog().error(msg, nfe);
					this.delayedTriggerException = new InvalidTriggerExcepion(msg, nfe);
					return;
				}
				this.withPriority(priority);
			}
			else if(value.equals(TriggerBuilder.EF_START_TIME))
			{
				value = element.getTextContent();
				final Date d;
				try
				{
					d = DateFormatter.parseDateAsRFC3339(value);
				}
				catch (final ParseException e)
				{
					final String msg = (new StringBuilder().append("Invalid (").append(TriggerBuilder.EF_START_TIME).append(") value (").append(value).append(") for trigger")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					this.getLog().error(msg, e);
					this.delayedTriggerException = new InvalidTriggerExcepion(msg, e);
					return;
				}
				this.startAt(d);
			}
			else if(value.equals(TriggerBuilder.EF_START_TIME_SECONDS_IN_FUTURE))
			{
				value = element.getTextContent();
				final int seconds;
				try
				{
					seconds = Integer.parseInt(value);
				}
				catch (final NumberFormatException nfe)
				{
					final String msg = (new StringBuilder().append("Invalid (").append(TriggerBuilder.EF_START_TIME_SECONDS_IN_FUTURE).append(") value (").append(value).append(") for trigger")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					this.getLog().error(msg, nfe);
					this.delayedTriggerException = new InvalidTriggerExcepion(msg, nfe);
					return;
				}
				if(seconds < 0)
				{
					final String msg = (new StringBuilder().append("Invalid (").append(TriggerBuilder.EF_START_TIME_SECONDS_IN_FUTURE).append(") value (").append(seconds).append(") for trigger")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					this.getLog().error(msg);
					this.delayedTriggerException = new InvalidTriggerExcepion(msg);
					return;
				}
				// The offset is counted from the moment the element is parsed, not from when the
				// trigger is built or scheduled. Example: 30 gives a start time 30 seconds after
				// parsing, and 0 means now.
				final Calendar now = Calendar.getInstance();
				now.add(Calendar.SECOND, seconds);
				this.startAt(now.getTime());
			}
			else if(value.equals(TriggerBuilder.EF_END_TIME))
			{
				value = element.getTextContent();
				final Date d;
				try
				{
					d = DateFormatter.parseDateAsRFC3339(value);
				}
				catch (final ParseException e)
				{
					final String msg = (new StringBuilder().append("Invalid (").append(TriggerBuilder.EF_END_TIME).append(") value (").append(value).append(") for trigger")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					this.getLog().error(msg, e);
					this.delayedTriggerException = new InvalidTriggerExcepion(msg, e);
					return;
				}
				this.endAt(d);
			}
			else if(value.equals(TriggerBuilder.EF_MISFIRE_INSTRUCTION))
			{
				value = element.getTextContent();
				try
				{
					// valueOf needs the exact, case-sensitive constant name with no surrounding
					// whitespace. Whether the instruction suits the trigger type is checked only
					// in build().
					final Trigger.MisfireIstruction mi = Trigger.MisfireIstruction.valueOf(value);
					this.withMisfireHandlingInstruction(mi);
				}
				catch (final IllegalArgumentException e)
				{
					final String msg = (new StringBuilder().append("Invalid (").append(TriggerBuilder.EF_MISFIRE_INSTRUCTION).append(") value (").append(value).append(") for trigger")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					this.getLog().error(msg, e); 
					this.delayedTriggerException = new InvalidTriggerExcepion(msg, e);
					return;
				}
			}
			else if(value.equals(TriggerBuilder.EF_REPEAT_FOREVER))
			{
				if(actualType != TriggerType.SIMPLE)
				{
					final String msg = (new StringBuilder().append("Invalid sub-element (").append(TriggerBuilder.EF_REPEAT_FOREVER).append(") for triggers of type (").append(actualType.toString().toLowerCase()).append(")")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					this.getLog().error(msg);
					this.delayedTriggerException = new InvalidTriggerExcepion(msg);
					return;
				}
				// The private Real setters are used while parsing because this.type is still
				// INVALID, and the public setters would reject the call for that type.
				this.repeatForeverReal();
			}
			else if(value.equals(TriggerBuilder.EF_REPEAT_COUNT))
			{
				if(actualType != TriggerType.SIMPLE)
				{
					final String msg = (new StringBuilder().append("Invalid sub-element (").append(TriggerBuilder.EF_REPEAT_COUNT).append(") for triggers of type (").append(actualType.toString().toLowerCase()).append(")")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					this.getLog().error(msg);
					this.delayedTriggerException = new InvalidTriggerExcepion(msg);
					return;
				}
				value = element.getTextContent();
				final int count;
				try
				{
					count = Integer.parseInt(value);
				}
				catch (final NumberFormatException nfe)
				{
					final String msg = (new StringBuilder().append("Invalid (").append(TriggerBuilder.EF_REPEAT_COUNT).append(") value (").append(value).append(") for trigger")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					this.getLog().error(msg, nfe);
					this.delayedTriggerException = new InvalidTriggerExcepion(msg, nfe);
					return;
				}
				// Zero is rejected here, so a single firing is obtained by omitting
				// ef:repeat-count rather than writing 0.
				if(count <= 0)
				{
					final String msg = (new StringBuilder().append("Invalid (").append(TriggerBuilder.EF_REPEAT_COUNT).append(") value (").append(count).append(") for trigger")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					this.getLog().error(msg);
					this.delayedTriggerException = new InvalidTriggerExcepion(msg);
					return;
				}
				this.withRepeatCountReal(count);
			}
			else if(value.equals(TriggerBuilder.EF_REPEAT_INTERVAL))
			{
				if(actualType != TriggerType.SIMPLE)
				{
					final String msg = (new StringBuilder().append("Invalid sub-element (").append(TriggerBuilder.EF_REPEAT_INTERVAL).append(") for triggers of type (").append(actualType.toString().toLowerCase()).append(")")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					this.getLog().error(msg);
					this.delayedTriggerException = new InvalidTriggerExcepion(msg);
					return;
				}

				final TimeUnit unit;

				value = element.getAttribute("unit"); //$NON-NLS-1$
				if(Utils.isVoid(value))
				{
					// The unit defaults to seconds. Otherwise it must match a TimeUnit constant
					// name exactly, such as MINUTES.
					value = "SECONDS"; //$NON-NLS-1$
				}
				try
				{
					unit = TimeUnit.valueOf(value);
				}
				catch (final IllegalArgumentException e)
				{
					final String msg = (new StringBuilder().append("Invalid value (").append(value).append(") for unit attribute in (").append(TriggerBuilder.EF_REPEAT_INTERVAL).append(")")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					this.getLog().error(msg, e);
					this.delayedTriggerException = new InvalidTriggerExcepion(msg, e);
					return;
				}

				value = element.getTextContent();
				final int repeatInterval;
				try
				{
					repeatInterval = Integer.parseInt(value);
				}
				catch (final NumberFormatException nfe)
				{
					final String msg = (new StringBuilder().append("Invalid (").append(TriggerBuilder.EF_REPEAT_INTERVAL).append(") value (").append(value).append(") for trigger")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					this.getLog().error(msg, nfe);
					this.delayedTriggerException = new InvalidTriggerExcepion(msg, nfe);
					return;
				}
				// Zero is accepted; only negative intervals are rejected.
				if(repeatInterval < 0)
				{
					final String msg = (new StringBuilder().append("Invalid (").append(TriggerBuilder.EF_REPEAT_INTERVAL).append(") value (").append(repeatInterval).append(") for trigger")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					this.getLog().error(msg);
					this.delayedTriggerException = new InvalidTriggerExcepion(msg);
					return;
				}
				this.withRepeatIntervalReal(repeatInterval, unit);
			}
			else if(value.equals(TriggerBuilder.EF_CRON_EXPRESSION))
			{
				if(actualType != TriggerType.CRON)
				{
					final String msg = (new StringBuilder().append("Invalid sub-element (").append(TriggerBuilder.EF_CRON_EXPRESSION).append(") for triggers of type (").append(actualType.toString().toLowerCase()).append(")")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					this.getLog().error(msg);
					this.delayedTriggerException = new InvalidTriggerExcepion(msg);
					return;
				}
				value = element.getTextContent();
				this.withCronExpressionReal(value);
			}
			else
			{
				this.getLog().info((new StringBuilder().append("Unknown sub-element (").append(value).append(") for trigger")).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		
		this.type = actualType;
	}

	/**
	 * Builds a new trigger builder wrapping the provided Quartz trigger.
	 * @param trigger The Quartz trigger to wrap.
	 * @param persistent Whether the trigger should be persistent or not.
	 */
	private TriggerBuilder(org.quartz.Trigger trigger, boolean persistent)
	{
		// Wrapped triggers are never system triggers. The internal Quartz builder is still
		// created, but build() does not use it. Description, priority, times and misfire settings
		// on this builder therefore have no effect.
		this(TriggerType.QUARTZ, false);
		this.quartzTrigger = trigger;
		this.persistent = persistent;
	}

	/**
	 * Instantiates a new Simple trigger builder.
	 * @return The new Simple trigger builder.
	 */
	public static TriggerBuilder newSimpleTrigger()
	{
		return new TriggerBuilder(TriggerType.SIMPLE, false);
	}

	/**
	 * Instantiates a new Cron trigger builder.
	 * @return The new Cron trigger builder.
	 */
	public static TriggerBuilder newCronTrigger()
	{
		return new TriggerBuilder(TriggerType.CRON, false);
	}

	/**
	 * Build TriggerBuilder for RaldaNor triggers, by parsing a ef-trigger tag.
	 * @param triggerNode the node defining the trigger.
	 * @return the corresponding trigger builder.
	 */
	static TriggerBuilder newTrigger(Element triggerNode)
	{
		// Problems in the element do not throw here. They are recorded and thrown by build().
		return new TriggerBuilder(triggerNode, false);
	}

	/**
	 * Build TriggerBuilder for system RaldaNor triggers, by parsing a ef-trigger tag.
	 * @param triggerNode the node defining the trigger.
	 * @return the corresponding trigger builder.
	 */
	static TriggerBuilder newSystemTrigger(Element triggerNode)
	{
		return new TriggerBuilder(triggerNode, true);
	}

	/**
	 * Instantiates a new trigger builder by wrapping a Quartz trigger.
	 * @param trigger The Quartz trigger to wrap.
	 * @param persistent Whether the Quartz trigger should be persistent or not.
	 * @return The new builder.
	 */
	static TriggerBuilder newTrigger(org.quartz.Trigger trigger, boolean persistent)
	{
		return new TriggerBuilder(trigger, persistent);
	}
	
	/**
	 * The group is always prefixed by origin, so a user trigger and a system trigger with the same
	 * id and group never share a Quartz key. Example: group "RaldaNor" becomes
	 * "(SYSTEM)RaldaNor" or "(USER)RaldaNor".
	 */
	private void withIdentityReal(String id, String group)
	{
		if(this.isSystem)
		{
			this.builder.withIdentity(id, "(SYSTEM)" + group); //$NON-NLS-1$
		}
		else
		{
			this.builder.withIdentity(id, "(USER)" + group); //$NON-NLS-1$
		}
	}

	/**
	 * Sets the id of the trigger.
	 * @param id The id of the trigger.
	 * @return This builder.
	 */
	public TriggerBuilder withId(String id)
	{
		// An invalid id keeps the previously assigned name and identity. The error surfaces in
		// build().
		if(Utils.isVoid(id))
		{
			final String msg = (new StringBuilder().append("Invalid trigger id (").append(id).append(")")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			this.getLog().error(msg);
			this.delayedTriggerException = new InvalidTriggerExcepion(msg);
		}
		else
		{
			this.name = id; // it is saved for a later use, there is no getName() method in Quartz trigger builder
			// Setting the id also resets the group to DEFAULT_GROUP, so withGroup must be called
			// after withId. The reverse order silently drops the group.
			this.withIdentityReal(id, TriggerBuilder.DEFAULT_GROUP);
		}
		return this;
	}

	/**
	 * Sets the group of the trigger.
	 * @param group The group of the trigger.
	 * @return This builder.
	 */
	public TriggerBuilder withGroup(String group)
	{
		if(Utils.isVoid(group))
		{
			final String msg = (new StringBuilder().append("Invalid trigger group (").append(group).append(")")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			this.getLog().error(msg);
			this.delayedTriggerException = new InvalidTriggerExcepion(msg);
		}
		else
		{
			// Reuses the current name, which is the random one from the constructor unless withId
			// ran before.
			this.withIdentityReal(this.name, group);
		}
		return this;
	}

	/**
	 * Sets the description of the trigger.
	 * @param description The description of the trigger.
	 * @return This builder.
	 */
	public TriggerBuilder withDescription(String description)
	{
		this.builder.withDescription(description);
		return this;
	}

	/**
	 * Sets the trigger priority.
	 * @param triggerPriority The trigger priority. 
	 * @return This builder.
	 * @see org.quartz.TriggerBuilder#withPriority(int)
	 */
	public TriggerBuilder withPriority(int triggerPriority)
	{
		this.builder.withPriority(triggerPriority);
		return this;
	}

	/**
	 * Sets the trigger start time.
	 * @param triggerStartTime The trigger start time.
	 * @return This builder.
	 * @see org.quartz.TriggerBuilder#startAt(java.util.Date)
	 * @see TriggerBuilder#startNow() 
	 */
	public TriggerBuilder startAt(Date triggerStartTime)
	{
		// A null date is recorded as a delayed error, and any earlier start time is kept.
		if(triggerStartTime == null)
		{
			final String msg = "Null trigger start date"; //$NON-NLS-1$
			this.getLog().error(msg);
			this.delayedTriggerException = new InvalidTriggerExcepion(msg);
		}
		else
		{
			this.builder.startAt(triggerStartTime);
		}
		return this;
	}

	/**
	 * Specify that the trigger must start now.
	 * @return This builder.
	 * @see org.quartz.TriggerBuilder#startNow()
	 * @see TriggerBuilder#startAt(Date)
	 */
	public TriggerBuilder startNow()
	{
		this.builder.startNow();
		return this;
	}

	/**
	 * Sets the trigger end time.
	 * @param triggerEndTime The trigger end time.
	 * @return This builder.
	 * @see org.quartz.TriggerBuilder#endAt(java.util.Date)
	 */
	public TriggerBuilder endAt(Date triggerEndTime)
	{
		if(triggerEndTime == null)
		{
			final String msg = "Null trigger end date"; //$NON-NLS-1$
			this.getLog().error(msg);
			this.delayedTriggerException = new InvalidTriggerExcepion(msg);
		}
		else
		{
			this.builder.endAt(triggerEndTime);
		}
		return this;
	}

	/**
	 * Sets the handling instruction for when the trigger misfires.
	 * @param instruction The handling instruction.
	 * @return This builder.
	 * @see org.quartz.CronScheduleBuilder#withMisfireHandlingInstructionDoNothing()
	 * @see org.quartz.CronScheduleBuilder#withMisfireHandlingInstructionFireAndProceed()
	 * @see org.quartz.CronScheduleBuilder#withMisfireHandlingInstructionIgnoreMisfires()
	 * @see org.quartz.SimpleScheduleBuilder#withMisfireHandlingInstructionFireNow()
	 * @see org.quartz.SimpleScheduleBuilder#withMisfireHandlingInstructionIgnoreMisfires()
	 * @see org.quartz.SimpleScheduleBuilder#withMisfireHandlingInstructionNextWithExistingCount()
	 * @see org.quartz.SimpleScheduleBuilder#withMisfireHandlingInstructionNextWithRemainingCount()
	 * @see org.quartz.SimpleScheduleBuilder#withMisfireHandlingInstructionNowWithExistingCount()
	 * @see org.quartz.SimpleScheduleBuilder#withMisfireHandlingInstructionNowWithRemainingCount()
	 */
	public TriggerBuilder withMisfireHandlingInstruction(Trigger.MisfireIstruction instruction)
	{
		// A null instruction is recorded as a delayed error, and the previous instruction is kept
		// (SMART_POLICY by default).
		if(instruction == null)
		{
			final String msg = "Null trigger misfire instruction"; //$NON-NLS-1$
			this.getLog().error(msg);
			this.delayedTriggerException = new InvalidTriggerExcepion(msg);
		}
		else
		{
			this.misfireInstruction = instruction;
		}
		return this;
	}

	/**
	 * Sets the cron expression.
	 * @param expression The cron expression as a String.
	 */
	private void withCronExpressionReal(String expression)
	{
		try
		{
			// A parse failure is recorded, and any previously set expression is kept.
			this.cronExpression = new CronExpression(expression);
		}
		catch (final Exception e)
		{
			final String msg = (new StringBuilder().append("Invalid trigger cron expression (").append(expression).append("). ").append(e.getMessage())).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			this.getLog().error(msg, e);
			this.delayedTriggerException = new InvalidTriggerExcepion(msg, e);
		}
	}

	/**
	 * Sets the cron expression.
	 * @param expression The cron expression as a String.
	 * @return This builder.
	 * @see org.quartz.CronExpression
	 */
	public TriggerBuilder withCronExpression(String expression)
	{
		// Only builders created as CRON accept this. The XML path calls withCronExpressionReal
		// directly.
		if(this.type == TriggerType.CRON)
		{
			this.withCronExpressionReal(expression);
		}
		else
		{
			final String msg = (new StringBuilder().append("Cannot set cron expression for trigger of type (").append(this.type).append(")")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			this.getLog().error(msg);
			this.delayedTriggerException = new InvalidTriggerExcepion(msg);
		}
		return this;
	}
	
	/**
	 * Stores the Quartz repeat count, which counts repetitions after the first firing. A count of
	 * 3 is saved as 2, so the trigger fires 3 times in total. The default of 0 means a single
	 * firing. Zero or negative counts are rejected here, so only repeatForever can produce -1.
	 */
	private void withRepeatCountReal(int count)
	{
		if(count > 0)
		{
			// Unfortunately this method uses a (repeat count - 1) syntax  
			this.repeatCount = count - 1;
		}
		else
		{
			final String msg = (new StringBuilder().append("Invalid trigger repeat count (").append(count).append(")")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			this.getLog().error(msg);
			this.delayedTriggerException = new InvalidTriggerExcepion(msg);
		}		
	}

	/**
	 * Sets the repeat count.
	 * @param count The repeat count.
	 * @return This builder.
	 * @see org.quartz.SimpleScheduleBuilder#withRepeatCount(int)
	 */
	public TriggerBuilder withRepeatCount(int count)
	{
		if(this.type == TriggerType.SIMPLE)
		{
			this.withRepeatCountReal(count);
		}
		else
		{
			final String msg = (new StringBuilder().append("Cannot set repeat count for trigger of type (").append(this.type).append(")")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
			this.getLog().error(msg);
			this.delayedTriggerException = new InvalidTriggerExcepion(msg);
		}
		return this;
	}
	
	private void withRepeatIntervalReal(int value, TimeUnit resolution)
	{
		if(resolution == null)
		{
			final String msg = "Null trigger repeat interval unit"; //$NON-NLS-1$
			this.getLog().error(msg);
			this.delayedTriggerException = new InvalidTriggerExcepion(msg);
			return;
		}
		
		if(value >= 0)
		{
			// Example: 5 MINUTES is stored as 300 and 2 HOURS as 7200. build() always hands the
			// value to Quartz as seconds.
			this.interval = value * resolution.toSeconds(); // save it in seconds in any case
		}
		else
		{
			final String msg = (new StringBuilder().append("Invalid trigger repeat interval value (").append(value).append(")")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
			this.getLog().error(msg);
			this.delayedTriggerException = new InvalidTriggerExcepion(msg);
		}
	}

	/**
	 * Sets the repeat interval. The resolution parameter is used to deduce the time unit of the interval.
	 * @param value The interval value. 
	 * @param resolution The interval time unit.
	 * @return This builder.
	 * @see #withRepeatInterval(int)
	 */
	public TriggerBuilder withRepeatInterval(int value, TimeUnit resolution)
	{
		if(this.type == TriggerType.SIMPLE)
		{
			this.withRepeatIntervalReal(value, resolution);
		}
		else
		{
			final String msg = (new StringBuilder().append("Cannot set repeat interval for trigger of type (").append(this.type).append(")")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
			this.getLog().error(msg);
			this.delayedTriggerException = new InvalidTriggerExcepion(msg);
		}
		return this;
	}

	/**
	 * Sets the repeat interval. The time unit of the interval is assumed as seconds.
	 * @param value The interval value.
	 * @return This builder.
	 * @see #withRepeatInterval(int, TimeUnit)
	 */
	public TriggerBuilder withRepeatInterval(int value)
	{
		if(this.type == TriggerType.SIMPLE)
		{
			this.withRepeatIntervalReal(value, TimeUnit.SECONDS);
		}
		else
		{
			final String msg = (new StringBuilder().append("Cannot set repeat interval for trigger of type (").append(this.type).append(")")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
			this.getLog().error(msg);
			this.delayedTriggerException = new InvalidTriggerExcepion(msg);
		}
		return this;
	}

	/**
	 * Sets the repeat count to -1, meaning that the trigger will repeat forever.
	 * @return This builder.
	 * @see org.quartz.SimpleScheduleBuilder#repeatForever()
	 */
	public TriggerBuilder repeatForever()
	{
		if(this.type == TriggerType.SIMPLE)
		{
			this.repeatForeverReal();
		}
		else
		{
			final String msg = (new StringBuilder().append("Cannot set repeat count for trigger of type (").append(this.type).append(")")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
			this.getLog().error(msg);
			this.delayedTriggerException = new InvalidTriggerExcepion(msg);
		}
		return this;
	}
	
	private void repeatForeverReal()
	{
		// -1 matches the Quartz repeat-indefinitely value and is passed through unchanged by
		// build().
		this.repeatCount = -1; // this means 'repeat forever'
	}

	/**
	 * Flag this trigger as persistent.
	 * By default, a trigger is not persistent.
	 * @return This builder.
	 */
	public TriggerBuilder markAsPersistent()
	{
		this.persistent = true;
		return this;
	}

	/**
	 * Sets the behavior if a trigger with the same id is already present.
	 * By default the behavior is FAIL.
	 * @param behavior The behavior if there is already a trigger with the same id.
	 * @return This builder.
	 * @see OnDuplicateBehavior#FAIL
	 * @see OnDuplicateBehavior#IGNORE
	 * @see OnDuplicateBehavior#REPLACE
	 */
	public TriggerBuilder onDuplicate(OnDuplicateBehavior behavior)
	{
		this.onDuplicateBehavior = behavior;
		return this;
	}

	/**
	 * Builds a new instance of (bean-ized) Trigger.
	 * @return The new trigger instance.
	 * @throws InvalidTriggerExcepion If a problem is encountered during this operation.
	 */
	public Trigger build() throws InvalidTriggerExcepion
	{
		Trigger result = null;

		this.getLog().debug((new StringBuilder().append( "Building trigger:\n").append( this.toString())).toString()); //$NON-NLS-1$
		
		// Errors recorded during configuration surface here, before any other check. Each recorded
		// error replaces the previous one, so only the last is thrown, and the same instance is
		// thrown on every call.
		if(this.delayedTriggerException != null) throw this.delayedTriggerException;

		// Guards builders whose XML parsing stopped before the type was set. The specific cause
		// was logged at that point.
		if(this.type == TriggerType.INVALID)
		{
			final String msg = "Cannot build the trigger since an error occurred while parsing the <ef:trigger> element, see previous log messages for more details."; //$NON-NLS-1$
			this.getLog().error(msg);
			throw new InvalidTriggerExcepion(msg);
		}

		if(this.type == TriggerType.QUARTZ)
		{
			// Of this builder's settings, only the persistent flag and the duplicate behavior
			// apply to a wrapped trigger.
			if(this.quartzTrigger instanceof org.quartz.SimpleTrigger)
			{
				result = new SimpleTriggerImpl((org.quartz.SimpleTrigger)this.quartzTrigger, this.persistent);
			}
			else if(this.quartzTrigger instanceof org.quartz.CronTrigger)
			{
				result = new CronTriggerImpl((org.quartz.CronTrigger)this.quartzTrigger, this.persistent);
			}
			else
			{
				final String msg = "Cannot build the trigger since the Quartz trigger is of unsupported type."; //$NON-NLS-1$
				this.getLog().error(msg);
				throw new InvalidTriggerExcepion(msg);
			}
		}
		else
		{
			// handle simple trigger type
			if(this.type == TriggerType.SIMPLE)
			{
				if(this.interval == -1 && this.repeatCount != 0)
				{
					final String msg = "Missing (" + TriggerBuilder.EF_REPEAT_INTERVAL + ") for a trigger that repeats"; //$NON-NLS-1$ //$NON-NLS-2$
					this.getLog().error(msg);
					throw new InvalidTriggerExcepion(msg);
				}
				final SimpleScheduleBuilder schedule = SimpleScheduleBuilder.simpleSchedule();
				if(this.interval != -1) schedule.withIntervalInSeconds(this.interval);
				// -1 repeats forever, 0 fires once, and n fires n + 1 times.
				schedule.withRepeatCount(this.repeatCount);
				// handle misfire
				switch(this.misfireInstruction)
				{
					case IGNORE_MISFIRE_POLICY:
					schedule.withMisfireHandlingInstructionIgnoreMisfires();
					break;
					case FIRE_NOW:
					schedule.withMisfireHandlingInstructionFireNow();
					break;
					case RESCHEDULE_NEXT_WITH_EXISTING_COUNT:
					schedule.withMisfireHandlingInstructionNextWithExistingCount();
					break;
					case RESCHEDULE_NEXT_WITH_REMAINING_COUNT:
					schedule.withMisfireHandlingInstructionNextWithRemainingCount();
					break;
					case RESCHEDULE_NOW_WITH_EXISTING_REPEAT_COUNT:
					schedule.withMisfireHandlingInstructionNowWithExistingCount();
					break;
					case RESCHEDULE_NOW_WITH_REMAINING_REPEAT_COUNT:
					schedule.withMisfireHandlingInstructionNowWithRemainingCount();
					break;
					case DO_NOTHING:
					case FIRE_ONCE_NOW:
						final String msg = (new StringBuilder().append("Invalid misfire instruction (").append(this.misfireInstruction).append(") for (").append(this.type).append(") trigger")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						this.getLog().error(msg);
						throw new InvalidTriggerExcepion(msg);
					default:
						// nothing to be done for smart policy
				}
				this.builder.withSchedule(schedule);
				result = new SimpleTriggerImpl((org.quartz.SimpleTrigger)this.builder.build(), this.persistent); 
			}
			else
			{ 
				// handle normal cron trigger type
				if(this.cronExpression == null)
				{
					final String msg = (new StringBuilder().append("Cannot create (").append(this.type).append(") trigger since the cron expression is null or invalid")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					this.getLog().error(msg);
					throw new InvalidTriggerExcepion(msg);
				}
	
				final CronScheduleBuilder schedule = CronScheduleBuilder.cronSchedule(this.cronExpression);
				// handle misfire
				switch(this.misfireInstruction)
				{
					case DO_NOTHING:
					schedule.withMisfireHandlingInstructionDoNothing();
					break;
					case FIRE_ONCE_NOW:
					schedule.withMisfireHandlingInstructionFireAndProceed();
					break;
					case IGNORE_MISFIRE_POLICY:
					schedule.withMisfireHandlingInstructionIgnoreMisfires();
					break;
					case FIRE_NOW:
					case RESCHEDULE_NEXT_WITH_EXISTING_COUNT:
					case RESCHEDULE_NEXT_WITH_REMAINING_COUNT:
					case RESCHEDULE_NOW_WITH_EXISTING_REPEAT_COUNT:
					case RESCHEDULE_NOW_WITH_REMAINING_REPEAT_COUNT:
						final String msg = (new StringBuilder().append("Invalid misfire instruction (").append(this.misfireInstruction).append(") for (").append(this.type).append(") trigger")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						this.getLog().error(msg);
						throw new InvalidTriggerExcepion(msg);
					default:
						// nothing to be done for smart policy
				}
				this.builder.withSchedule(schedule);
				result = new CronTriggerImpl((org.quartz.CronTrigger)this.builder.build(), this.persistent);
			}
		}

		if(result != null)
		{
			((TriggerImpl)result).setOnDuplicateBehavior(this.onDuplicateBehavior);
		}

		return result;
	}

	/**
	 * Printed in the debug log at the start of build().
	 */
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("Trigger type: "); //$NON-NLS-1$
		sb.append(this.type);
		sb.append(" - Builder: "); //$NON-NLS-1$
		sb.append(this.builder);
		return sb.toString();
	}

	/**
	 * Type of the trigger.
	 *
	 */
	private enum TriggerType
	{
		/**
		 * INVALID marks an ef:trigger element that failed to parse. QUARTZ marks a builder that
		 * only wraps an existing Quartz trigger.
		 */
		INVALID, SIMPLE, CRON, QUARTZ;
	}

	/**
	 * OnDuplicateBehavior describes the action to take when we try to schedule a trigger whose id already exists in the trigger registry.
	 *
	 */
	public static enum OnDuplicateBehavior
	{
		/**
		 * FAIL is the default for all triggers and the only value for system triggers parsed from
		 * XML.
		 */
		FAIL, REPLACE, IGNORE;
	}

	/**
	 * TimeUnit defines the time units used in certain methods of TriggerBuilder.
	 * TimeUnit does not link to the TimeUnit class in java.util.concurrent.
	 * @see TriggerBuilder#withRepeatInterval(int, TriggerBuilder.TimeUnit)
	 */
	public static enum TimeUnit
	{
		SECONDS, MINUTES, HOURS, DAYS;
		
		/**
		 * Converts this time unit to a time interval expressed in seconds
		 * @return The time interval in seconds of this time unit.
		 */
		public int toSeconds()
		{
			// Example: HOURS gives 3600 and DAYS gives 86400.
			switch(this)
			{
				case SECONDS: return 1;
				case MINUTES: return 60;
				case HOURS: return 60 * 60;
				case DAYS: return 24 * 60 * 60;
				default: throw new IllegalArgumentException();
			}
		}
	}
}
