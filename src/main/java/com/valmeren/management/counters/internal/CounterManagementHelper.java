package com.valmeren.management.counters.internal;

import com.valmeren.management.counters.ICounter;
import com.valmeren.management.counters.IEventOccurrenceCounter;
import com.valmeren.management.counters.IEventValueCounter;
import com.valmeren.management.counters.IValueCounter;

import java.util.ArrayList;
import java.util.HashMap;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenMBeanAttributeInfoSupport;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularType;

/**
 * Helper with constants and static methods that are generally useful for any class that wishes to support counters
 * (not only to efficiently implement reuse)
 * <strong>Note:</strong> <i>This class is not part of the public interface of counters.</i>
 */
public class CounterManagementHelper
{
	/**
	 * The prefix for an attribute name that represents a counter
	 * <ul>
	 *   <li>This prefix will be <b>ctr_</b></li>
	 *   <li>Exact name of the attribute: <b>ctr_</b><i>counter name</i></li>
	 *   <li><b>Type: </b>Composite data type ('PerfCounter')</li>
	 * </ul>
	 */
	public final static String CTR_ATTR_NAME_PREFIX = "ctr_";
	/**
	 * The prefix for an attribute name that represents the <b>current value of</b> a counter
	 * <ul>
	 *   <li>This prefix will be <b>ctrv_</b></li>
	 *   <li>Exact name of the attribute: <b>ctrv_</b><i>counter name_statisticname</i></li>
	 *   <li><b>Type: </b>Integer</li>
	 * </ul>
	 */
	public final static String CTRVAL_ATTR_NAME_PREFIX = "ctrv_";

	/**
	 * The current (or actual, last, etc) statistic for an EventValueCounter / ValueCounter (the first has more
	 * statistics than the last)
	 */
	public final static int STATISTIC_CURRENT = 0;

	/**
	 * The number of occurrences statistic for an EventValueCounter / EventOccurrenceCounter (both have this statistic)
	 */
	public final static int STATISTIC_OCCURRENCES = 1;

	/**
	 * The number of events per second statistic for an EventValueCounter / EventOccurrenceCounter (both have this
	 * statistic)
	 */
	public final static int STATISTIC_PER_SEC = 2;

	/**
	 * The average value statistic for an EventValueCounter
	 */
	public final static int STATISTIC_AVERAGE = 3;

	/**
	 * The minimum value statistic for an EventValueCounter
	 */
	public final static int STATISTIC_MIN = 4;

	/**
	 * The maximum value statistic for an EventValueCounter
	 */
	public final static int STATISTIC_MAX = 5;

	/**
	 * The standard deviation for the list of event values statistic for an EventValueCounter
	 */
	public final static int STATISTIC_STDDEV = 6;

	/**
	 * The accumulated total value statistic for an EventValueCounter
	 */
	public final static int STATISTIC_TOTAL = 7;

	
	/**
	 * The CompositeType XML / Web Service type of a counter
	 */
	private static CompositeType m_counterType;
	
	/**
	 * The TabularData XML / Web Service type of a list of counters
	 */
	private static TabularType m_countersType;


	/**
	 * <b>The names of the items in the composite data</b>
	 * <ol>
	 *   <li><b>name</b>: Counter name: <b>string</b></li>
	 *   <li><b>currentValue</b>: Current or last value: <b>integer</b></li>
	 *   <li><b>numOfOccurrencesSinceReset</b>: Number of occurrences since reset of the counter: <b>integer</b></li>
	 *   <li><b>eventsPerSecond</b>: Events/second: <b>integer</b></li>
	 *   <li><b>averageValue</b>: Average value: <b>integer</b></li>
	 *   <li><b>minValue</b>: Minimum value: <b>integer</b></li>
	 *   <li><b>maxValue</b>: Maximum value: <b>integer</b></li>
	 *   <li><b>valueStdDev</b>: Standard deviation in values: <b>integer</b></li>
	 *   <li><b>totalValueSinceReset</b>: Total value since reset of the counter: <b>integer</b></li>
	 * </ol>
	 */
	private static String[] s_itemNames = {
			"name",
			"currentValue",
			"numOfOccurrencesSinceReset",
			"eventsPerSecond",
			"averageValue",
			"minValue",
			"maxValue",
			"valueStdDev",
			"totalValueSinceReset"
			};

	/**
	 * The description for the items
	 */
	private static String[] s_itemDescriptions = {
			"Counter name",
			"Current or last value",
			"Number of occurrences since reset of the counter",
			"Events/second",
			"Average value",
			"Minimum value",
			"Maximum value",
			"Standard deviation in values",
			"Total value since reset of the counter"
			};

	/**
	 * The data types of the contents of the items
	 */
	private static OpenType[] s_itemTypes = {
			SimpleType.STRING,
			SimpleType.INTEGER,
			SimpleType.INTEGER,
			SimpleType.INTEGER,
			SimpleType.INTEGER,
			SimpleType.INTEGER,
			SimpleType.INTEGER,
			SimpleType.INTEGER,
			SimpleType.INTEGER
			};


	/**
	 * The trailing names of the suffixes for the attribute names (INCLUDES the starting '_')
	 */
	private static String[] s_suffixes = {
			"_current",
			"_occurrences",
			"_persecond",
			"_average",
			"_minimum",
			"_maximum",
			"_stddev",
			"_total"
			};
	
	
	/**
	 * A look-up hashtable for quick link of a statistic (the suffix) to an index
	 * <ul>
	 *   <li><b>Key</b>: The suffix name (INCLUDES the starting '_')</li>
	 *   <li><b>Value</b>: An Integer which is the index of the entry in the static constant resources</li>
	 * </ul>
	 */
	private static HashMap s_suffixToStatisticMapping = new HashMap();

	/**
	 * La initialisation statique qui crée les types CompositeType et TabularType
	 * basés sur une définition initiale
	 */
	static
	{
		try
		{
			// The three item arrays are parallel: the n-th name, description and type describe the
			// same item, so adding or reordering an item means changing all three together, and
			// the object arrays built below follow the same order.
			m_counterType = new CompositeType("PerfCounter", "a performance counter", s_itemNames, s_itemDescriptions, s_itemTypes);
			// Rows are indexed by the counter name alone, so a table of this type cannot hold two
			// counters with the same name.
			m_countersType = new TabularType("PerfCounters", "List of performance counters", m_counterType, new String[]{s_itemNames[0]});
		}
		catch(OpenDataException ex)
		{
			// The types are built only from the constant arrays above, so this can only fail if
			// those arrays disagree; failing class initialisation makes that visible at once.
			throw new RuntimeException("Programming error in statements above", ex);
		}
		
		// fill the suffix => statistic look-up table
		for (int i = 0; i < s_suffixes.length; i++)
			s_suffixToStatisticMapping.put(s_suffixes[i], new Integer(i));
	}


	/**
	 * Returns the CompositeType that describes only a counter (and not a list of counters)
	 * @return The CompositeTyoe that describes only a counter (and not a list of counters)
	 */
	public static CompositeType getCounterType()
	{
		return m_counterType;
	}


	/**
	 * Returns the TabularType that describes a list of counters
	 * @return The TabularType that describes a list of counters
	 */
	public static TabularType getCounterTableType()
	{
		return m_countersType;
	}

	
	/**
	 * Returns the name of a counter from an attribute name. This attribute name equals the string
	 * <b>ctrv_</b><i>counter name</i>_<i>statistic</i> (like found in the OpenMBeanAttributeInfo and passed to
	 * OpenMBeanImpl when getAttribute is called)
	 * <p><b>Remark:</b> 'Counter name' itself may contain '_'</p>
	 *
	 * @param attribName	the attribute name for which you want the counter name
	 * @return	the counter name (the part between the prefix and the last '_')
	 * @throws IllegalArgumentException if the attribName parameter is null, does not start with the proper prefix,
	 * 									does not contain a proper suffix
	 */
	public static String getCounterNameFromAttrName(String attribName)
	{
		if (attribName == null)
			throw new IllegalArgumentException("attribName cannot be null");

		if (! attribName.startsWith(CTRVAL_ATTR_NAME_PREFIX))
			throw new IllegalArgumentException("Illegal attribName (" + attribName + "): " +
					"should start with '" + CTRVAL_ATTR_NAME_PREFIX + "'");

		// The last '_' is used because the counter name itself may contain '_'; for
		// "ctrv_XML_Msgs_total" this gives the index 13 and the name "XML_Msgs".
		int suffixBegin = attribName.lastIndexOf('_');
		// A value equal to the prefix length means the only '_' after the prefix starts the
		// suffix, leaving an empty name; anything lower means no '_' follows the prefix, as the
		// prefix itself ends in '_' at index 4.
		if (suffixBegin <= CTRVAL_ATTR_NAME_PREFIX.length())
			throw new IllegalArgumentException("Illegal attribName (" + attribName + "): " +
					"No suffix found");

		// The prefix is 5 characters long, so for "ctrv_Calls_current" this returns the characters
		// from index 5 up to 10, which is "Calls".
		return attribName.substring(CTRVAL_ATTR_NAME_PREFIX.length(), suffixBegin);
	}

	
	/**
	 * Searches for a statistic type (by means of the suffix of an attribute name) in the given counter
	 * 
	 * @param counter		the counter where we will search for the statistic name
	 * @param attribName	the attribute name for which you want the counter name and its statistic type
	 * @return	The statistic type as an integer that represents the STATISTIC_* values (such as 
	 *    		incoming "...._current" would be converted into STATISTIC_CURRENT)
	 * @throws IllegalArgumentException if the attribName parameter is null, does not start with the proper prefix,
	 * 									does not contain a proper suffix or the given counter does not have such
	 * 									a statistic
	 * @throws IllegalStateException only when we encountered a programming error
	 */
	public static int getStatistic(ICounter counter, String attribName)
	{
		if (attribName == null)
			throw new IllegalArgumentException("attribName cannot be null");

		if (! attribName.startsWith(CTRVAL_ATTR_NAME_PREFIX))
			throw new IllegalArgumentException("Illegal attribName (" + attribName + "): " +
					"should start with '" + CTRVAL_ATTR_NAME_PREFIX + "'");

		// The suffix is taken from the last '_', so a counter name containing '_' still yields the
		// right statistic.
		int suffixBegin = attribName.lastIndexOf('_');
		if (suffixBegin == CTRVAL_ATTR_NAME_PREFIX.length())
			throw new IllegalArgumentException("Illegal attribName (" + attribName + "): " +
					"No suffix found");

		// The suffix keeps its leading '_', matching the keys in the look-up table, such as
		// "_average".
		String suffix = attribName.substring(suffixBegin);

		// The table maps a suffix to its position in s_suffixes, which lines up with the
		// STATISTIC_* values: "_current" is 0 and "_total" is 7.
		Integer statistic = (Integer)s_suffixToStatisticMapping.get(suffix);
		if (statistic == null)
			throw new IllegalArgumentException("Illegal attribName (" + attribName + "): " +
					"'" + suffix + "' is not a valid suffix");
		
		// The suffix is only checked against the known names here; whether this counter type has
		// that statistic is decided by the counter itself.
		return counter.getStatistic(statistic.intValue());
	}


	/**
	 * Gets the composite data object for a counter. Returns null for the unsupported items.
	 * @param ctr	The counter from which you want the composite data
	 * @return The composite data, with null for the items that the given counter type does not support
	 * @see #getCompositeDataForCounter(IValueCounter)
	 * @see #getCompositeDataForCounter(IEventOccurrenceCounter)
	 * @see #getCompositeDataForCounter(IEventValueCounter)
	 * @exception OpenDataException Thrown when programming error fails
	 * @throws IllegalStateException if the counter type index is not supported
	 */
	public static CompositeData getCompositeDataForCounter(ICounter ctr) throws OpenDataException
	{
		// The type index decides the cast, so each counter's index must match the interface it
		// implements, otherwise the cast fails with a ClassCastException.
		switch (ctr.getCounterTypeIdx())
		{
			case 0:	// value counter
				return getCompositeDataForCounter((IValueCounter)ctr);

			case 1:	// event occurrence counter
				return getCompositeDataForCounter((IEventOccurrenceCounter)ctr);

			case 2:	// event value counter
				return getCompositeDataForCounter((IEventValueCounter)ctr);

			default:
				throw new IllegalStateException("Unsupported counter type index: " + ctr.getCounterTypeIdx());
		}
	}


	/**
	 * Gets the composite data object for a value counter (its composite data will not contain computed data)
	 * @return The composite data with (current) values only
	 * @param ctr	The value counter from which you want the composite data
	 * @exception OpenDataException Thrown when programming error fails
	 */
	public static CompositeData getCompositeDataForCounter(IValueCounter ctr) throws OpenDataException
	{
		// Values must follow the order of s_itemNames; a value counter fills only the name and the
		// current value, the other items are null.
		Object[] itemValues = {
				ctr.getName(),
				new Integer(ctr.getCurrentValue()),
				null,
				null,
				null,
				null,
				null,
				null,
				null
				};

		// Every value must match the item type given in the composite type (String for the name,
		// Integer otherwise) or construction fails with an OpenDataException.
		return new CompositeDataSupport(m_counterType, s_itemNames, itemValues);
	}


	/**
	 * Gets the composite data object for an occurrences counter (only the occurrences and events per second are filled)
	 * @return The composite data with the occurrence values only
	 * @param ctr	The occurrences counter from which you want the composite data
	 * @exception OpenDataException Thrown when programming error fails
	 */
	public static CompositeData getCompositeDataForCounter(IEventOccurrenceCounter ctr) throws OpenDataException
	{
		// An occurrence counter has no current value, so only items 2 and 3 (occurrences and
		// events per second) are filled besides the name.
		Object[] itemValues = {
				ctr.getName(),
				null,
				new Integer(ctr.getNumberOfOccurrencesSinceReset()),
				new Integer(ctr.getEventsPerSecond()),
				null,
				null,
				null,
				null,
				null
				};

		return new CompositeDataSupport(m_counterType, s_itemNames, itemValues);
	}


	/**
	 * Gets the composite data object for an event value counter (its composite data contains all statistics)
	 * @return The composite data with all values
	 * @param ctr	The event value counter from which you want the composite data
	 * @exception OpenDataException Thrown when programming error fails
	 */
	public static CompositeData getCompositeDataForCounter(IEventValueCounter ctr) throws OpenDataException
	{
		// An event value counter supplies every item, in the same order as s_itemNames.
		Object[] itemValues = {
				ctr.getName(),
				new Integer(ctr.getCurrentValue()),
				new Integer(ctr.getNumberOfOccurrencesSinceReset()),
				new Integer(ctr.getEventsPerSecond()),
				new Integer(ctr.getAverageValue()),
				new Integer(ctr.getMinimumValue()),
				new Integer(ctr.getMaximumValue()),
				new Integer(ctr.getValueStandardDeviation()),
				new Integer(ctr.getTotalValueSinceReset())
				};

		return new CompositeDataSupport(m_counterType, s_itemNames, itemValues);
	}


	/**
	 * Gets a list of MBeanAttributeInfo's for a counter. These attributes have names starting with ctrv_ (so in case of an event
	 * value counter named XMLMessages you will retrieve ctrv_XMLMessages_current, ctrv_XMLMessages_occurrences,
	 * ctrv_XMLMessages_persecond, ctrv_XMLMessages_average, ctrv_XMLMessages_minimum, ctrv_XMLMessages_maximum,
	 * ctrv_XMLMessages_stddev and ctrv_XMLMessages_total)
	 * @param ctr	the counter for which you want a list of MBeanAttributeInfo's
	 * @return the MBeanAttributeInfo's for each statistic of the counter
	 * @throws OpenDataException if the creation of an attribute info fails
	 * @throws IllegalStateException only when we encountered a programming error
	 */
	public static ArrayList getAttributeInfosForCounter(ICounter ctr) throws OpenDataException
	{
		// The dispatch here must stay in step with the one in
		// getCompositeDataForCounter(ICounter), so that both accept the same type indexes.
		switch (ctr.getCounterTypeIdx())
		{
			case 0:	// value counter
				return getAttributeInfosForCounter((IValueCounter)ctr);

			case 1:	// event occurrence counter
				return getAttributeInfosForCounter((IEventOccurrenceCounter)ctr);

			case 2:	// event value counter
				return getAttributeInfosForCounter((IEventValueCounter)ctr);

			default:
				throw new IllegalStateException("Unsupported counter type index: " + ctr.getCounterTypeIdx());
		}
	}


	/**
	 * Gets a list of MBeanAttributeInfo's for a value counter. These attributes have names starting with ctrv_ (so in case of a value
	 * counter you will retrieve ctrv_XMLMessages_current)
	 * @param ctr	the value counter for which you want a list of MBeanAttributeInfo's
	 * @return the MBeanAttributeInfo's for each statistic of the counter
	 * @throws OpenDataException if the creation of an attribute info fails
	 */
	public static ArrayList getAttributeInfosForCounter(IValueCounter ctr) throws OpenDataException
	{
		ArrayList list = new ArrayList();
		// Suffix index 0 and description index 1 refer to the same statistic, because the
		// description array starts with the name item and the suffix array does not.
		list.add(new OpenMBeanAttributeInfoSupport
					    (CTRVAL_ATTR_NAME_PREFIX + ctr.getName() + s_suffixes[0],
						 s_itemDescriptions[1] + " of '" + ctr.getName() + "' counter",
						 SimpleType.INTEGER,
						 true,	// readable
						 false,	// writable
						 false));	// is
		return list;
	}


	/**
	 * Gets a list of MBeanAttributeInfo's for a event occurrences counter. These attributes have names starting with ctrv_ (so in case of an
	 * occurrences counter you will retrieve ctrv_XMLMessages_occurrences and ctrv_XMLMessages_persecond)
	 * @param ctr	the events occurrences counter for which you want a list of MBeanAttributeInfo's
	 * @return the MBeanAttributeInfo's for each statistic of the counter
	 * @throws OpenDataException if the creation of an attribute info fails
	 */
	public static ArrayList getAttributeInfosForCounter(IEventOccurrenceCounter ctr) throws OpenDataException
	{
		// Each suffix at index i pairs with the description at index i + 1; for example
		// "_occurrences" (index 1) pairs with the occurrences description (index 2).
		ArrayList list = new ArrayList();

		// s_itemNames[2]: numOfOccurrencesSinceReset: Number of occurrences since reset of the counter: integer
		list.add(new OpenMBeanAttributeInfoSupport
					    (CTRVAL_ATTR_NAME_PREFIX + ctr.getName() + s_suffixes[1],
						 s_itemDescriptions[2] + " of '" + ctr.getName() + "' counter",
						 SimpleType.INTEGER,
						 true,	// readable
						 false,	// writable
						 false));	// is

		// s_itemNames[3]: eventsPerSecond: Events/second: integer
		list.add(new OpenMBeanAttributeInfoSupport
					    (CTRVAL_ATTR_NAME_PREFIX + ctr.getName() + s_suffixes[2],
						 s_itemDescriptions[3] + " of '" + ctr.getName() + "' counter",
						 SimpleType.INTEGER,
						 true,	// readable
						 false,	// writable
						 false));	// is

		return list;
	}


	/**
	 * Gets a list of MBeanAttributeInfo's for a event / value counter. These attributes have names starting with ctrv_ (so in case of an
	 * event value counter you will retrieve ctrv_XMLMessages_current, ctrv_XMLMessages_occurrences, ctrv_XMLMessages_persecond,
	 * ctrv_XMLMessages_average, ctrv_XMLMessages_minimum, ctrv_XMLMessages_maximum, ctrv_XMLMessages_stddev and ctrv_XMLMessages_total)
	 * @param ctr	the event value counter for which you want a list of MBeanAttributeInfo's
	 * @return the MBeanAttributeInfo's for each statistic of the counter
	 * @throws OpenDataException if the creation of an attribute info fails
	 */
	public static ArrayList getAttributeInfosForCounter(IEventValueCounter ctr) throws OpenDataException
	{
		// The attributes are added in STATISTIC_* order, so their names can be parsed back by
		// getStatistic into the same indexes.
		ArrayList list = new ArrayList();

		// s_itemNames[1]: currentValue: Current or last value: integer
		list.add(new OpenMBeanAttributeInfoSupport
					    (CTRVAL_ATTR_NAME_PREFIX + ctr.getName() + s_suffixes[0],
						 s_itemDescriptions[1] + " of '" + ctr.getName() + "' counter",
						 SimpleType.INTEGER,
						 true,	// readable
						 false,	// writable
						 false));	// is

		// s_itemNames[2]: numOfOccurrencesSinceReset: Number of occurrences since reset of the counter: integer
		list.add(new OpenMBeanAttributeInfoSupport
					    (CTRVAL_ATTR_NAME_PREFIX + ctr.getName() + s_suffixes[1],
						 s_itemDescriptions[2] + " of '" + ctr.getName() + "' counter",
						 SimpleType.INTEGER,
						 true,	// readable
						 false,	// writable
						 false));	// is

		// s_itemNames[3]: eventsPerSecond: Events/second: integer
		list.add(new OpenMBeanAttributeInfoSupport
					    (CTRVAL_ATTR_NAME_PREFIX + ctr.getName() + s_suffixes[2],
						 s_itemDescriptions[3] + " of '" + ctr.getName() + "' counter",
						 SimpleType.INTEGER,
						 true,	// readable
						 false,	// writable
						 false));	// is

		// s_itemNames[4]: averageValue: Average value: integer
		list.add(new OpenMBeanAttributeInfoSupport
					    (CTRVAL_ATTR_NAME_PREFIX + ctr.getName() + s_suffixes[3],
						 s_itemDescriptions[4] + " of '" + ctr.getName() + "' counter",
						 SimpleType.INTEGER,
						 true,	// readable
						 false,	// writable
						 false));	// is

		// s_itemNames[5]: minValue: Minimum value: integer
		list.add(new OpenMBeanAttributeInfoSupport
					    (CTRVAL_ATTR_NAME_PREFIX + ctr.getName() + s_suffixes[4],
						 s_itemDescriptions[5] + " of '" + ctr.getName() + "' counter",
						 SimpleType.INTEGER,
						 true,	// readable
						 false,	// writable
						 false));	// is

		// s_itemNames[6]: maxValue: Maximum value: integer
		list.add(new OpenMBeanAttributeInfoSupport
					    (CTRVAL_ATTR_NAME_PREFIX + ctr.getName() + s_suffixes[5],
						 s_itemDescriptions[6] + " of '" + ctr.getName() + "' counter",
						 SimpleType.INTEGER,
						 true,	// readable
						 false,	// writable
						 false));	// is

		// s_itemNames[7]: valueStdDev: Standard deviation in values: integer
		list.add(new OpenMBeanAttributeInfoSupport
					    (CTRVAL_ATTR_NAME_PREFIX + ctr.getName() + s_suffixes[6],
						 s_itemDescriptions[7] + " of '" + ctr.getName() + "' counter",
						 SimpleType.INTEGER,
						 true,	// readable
						 false,	// writable
						 false));	// is

		// s_itemNames[8]: totalValueSinceReset: Total value since reset of the counter: integer
		list.add(new OpenMBeanAttributeInfoSupport
					    (CTRVAL_ATTR_NAME_PREFIX + ctr.getName() + s_suffixes[7],
						 s_itemDescriptions[8] + " of '" + ctr.getName() + "' counter",
						 SimpleType.INTEGER,
						 true,	// readable
						 false,	// writable
						 false));	// is

		return list;
	}
}
