package com.lanlera.connexionaxa.data;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Process-wide holder of the main and search lists. Lists are created on first access, so the
 * getters never return null.
 */
public class Data
{
	private ArrayList<UpToDate> search_data;
	private ArrayList<UpToDate> main_data;

	private LinkedList<String> search_list;
	private LinkedList<String> main_list;

	private boolean is_search = false;

	// Singleton instance
	private static volatile Data instance;

	private Data()
	{

	}

	/**
	 * Singleton instance
	 */
	public static synchronized Data getInstance()
	{
		// Because getInstance is synchronized, only one instance is ever created, even across
		// threads.
		if (instance == null)
		{
			instance = new Data();
		}

		return instance;
	}

	/**
	 * Returns the UpToDate data list that will be displayed in the Main Screen List
	 */
	public synchronized ArrayList<UpToDate> getMainData()
	{
		if (main_data == null)
			main_data = new ArrayList<UpToDate>();
		return main_data;
	}
	
	/**
	 * Sets the current data to the main screen list
	 */
	public synchronized void setMainData(ArrayList<UpToDate> _data)
	{
		// Stores the caller's list itself, so later changes by the caller show here. A null makes
		// the next getMainData start an empty list.
		main_data = _data;
	}
	
	/**
	 * Returns the data list that will be displayed in the Main Screen List
	 */
	public synchronized LinkedList<String> getMainList()
	{
		if(main_list == null)
			main_list = new LinkedList<String>();
		return main_list;
	}
	

	/**
	 * Returns the specific uptodate from the Data
	 */
	public synchronized UpToDate getMainUpToDate(int position)
	{
		// Throws IndexOutOfBoundsException for a position outside the list.
		return getMainData().get(position);
	}

	/**
	 * Returns the data to hold the search data When the user searches for the title
	 */
	public synchronized ArrayList<UpToDate> getSearchData()
	{
		if(search_data == null)
			search_data = new ArrayList<UpToDate>();
		return search_data;
	}
	
	/**
	 * Returns the data list to hold the search data When the user searches for the title
	 */
	public synchronized LinkedList<String> getSearchList()
	{
		if(search_list == null)
			search_list = new LinkedList<String>();
		return search_list;
	}
	
	/**
	 * Returns the specific uptodate from the Search
	 */
	public synchronized UpToDate getSearchUpToDate(int position)
	{
		return getSearchData().get(position);
	}

	/**
	 * Sets the flag to check whether it is search mode or not
	 */
	public void SetSearchStatus(boolean search)
	{
		is_search = search;
	}

	/**
	 * Gets the flag to check whether it is search mode or not
	 */
	public synchronized boolean isSearch()
	{
		return is_search;
	}

}
