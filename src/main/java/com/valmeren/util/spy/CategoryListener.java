package com.valmeren.util.spy;

/**
 * CategoryListener is an interface that can be implemented to be informed that a new category
 * has been added to the Spy System
 */
public interface CategoryListener
{
  /**
   * Called when a category is added to the Spy System
   * @param categoryName the name of the category that was added
   */
  void categoryAdded(String categoryName);
}
