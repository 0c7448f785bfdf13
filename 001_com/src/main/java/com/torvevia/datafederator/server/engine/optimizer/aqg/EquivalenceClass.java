package com.torvevia.datafederator.server.engine.optimizer.aqg;

import java.util.List;

/** This decribes an equivalence class made of objects of type T.
 */
public interface EquivalenceClass<T>
{
	/** Test if this set already contains the identified var.
	 * @param var the identified var
	 * @return true if present, false otherwise
	 */
	public boolean contains(T var);

	/**
	 * Returns the current representant of the equivalent class.
	 * 
	 * @return the representant
	 */
	public T getRepresentant();

	/**
	 * Returns the list of variables elements.
	 * Include the representant.
	 * 
	 * @return the list of variables part of this equivalence class
	 */
	public List<T> getElements();

	/**
	 * Merge with the given equivalence class elements.
	 * Might change the representant (in case of referencing).
	 * @param eqClass EquivalenceClass to merge with this one
	 */
	void merge(EquivalenceClass<T> eqClass);

	/**
	 * Removes a var into this equivalence class.
	 * If the var to remove is the representant,
	 * selects a new one by retrieving first element.
	 * 
	 * @param var
	 * @return
	 */
	public boolean remove(T var);

	/** Checks if the current equivalence class contains at least 
	 * one of the provided variable.
	 * 
	 * @param eqClass
	 * @return
	 */
	public boolean containsAny(EquivalenceClass<T> eqClass);

	/**
	 * Adds a var into this equivalence class.
	 * If the class is empty or representant is null then
	 * the new element becomes the representant itself.
	 * @param var identified var
	 * @return 
	 */
	public boolean add(T var);

}
