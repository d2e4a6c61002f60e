package com.valmeren.management.counters.internal;

/**
 * Interface with methods that are neccesary to properly support and work with the
 * ICounter interface and to properly support the MBeans in counters. Should not be
 * implemented by classes outside the com.valmeren.management.counters package.
 * <strong>All methods in this interface are not part of the public interface of counters!</strong>
 */
public interface ICounterInternal
{
	/**
	 * Obtains the type index of the counter. These type indexes allows you to ease cast to the proper counter type
	 * @return	the type index of the counter. These type indexes allows you to ease cast to the proper counter type
	 */
	public int getCounterTypeIdx();

	
	/**
	 * Method that makes it possible to easily switch from the methods from IEventValueCounter,
	 * IEventOccurrenceCounter and IValueCounter in a generic fashion
	 * @param statisticTypeIdx	the statistic type as an integer that represents the STATISTIC_* values (such as 
	 *    					STATISTIC_CURRENT). You must pass via the getCounterTypeIdx() method that you detected the
	 *    					proper interface and only then pass the statistic type that belongs to this interface
	 * @return	The matching statistic as an integer type for the given counter. If a value event counter is asked for 
	 *          'STATISTIC_CURRENT' the method returns getCurrentValue(), if a value event counter is asked for 
	 *          'STATISTIC_MAX' the method returns getMaximumValue() and if a event occurrences counter is asked for 
	 *          'STATISTIC_OCCURRENCES' it returns the same as getNumberOfOccurrencesSinceReset().
	 * @throws IllegalArgumentException When an unsupported value for 'statisticTypeIdx' has been passed
	 * @throws IllegalStateException only when we encountered a programming error
	 * @see #getCounterTypeIdx()
	 */
	public int getStatistic(int statisticTypeIdx);
	
	
	/**
	 * The default number of Moving Average Window slots
	 */
	public static final int DEFAULT_NUM_OF_MAW_SLOTS = 50;

	
	/**
	 * The default MAW period / duration (in ms) is 5 seconds
	 */
	public static final int DEFAULT_MAW_LENGTH = DEFAULT_NUM_OF_MAW_SLOTS * 100 ;
	
	
	/**
	 * Sets the minimum Moving Average Window length ('historic time span') in milli seconds (but the window can still be longer based on the number of slots)
	 * @param periodLength	the minimum length of the period in milli seconds
	 * @throws IllegalArgumentException if the given period length is smaller or equal to 0 
	 */
	public void setMAWLength(int periodLength);

	
	/**
	 * Sets the number of sub counters used by the Moving Average Window ('resolution')
	 * @param numOfSlots	the number of slots
	 * @throws IllegalArgumentException if the number of slots has an invalid value
	 */
	public void setNumberOfMAWSlots(int numOfSlots);
	
}
