/*
 * Interface for list rows that report whether they are a section item and whether they end their
 * section.
 */
package se.dravavia.tesmobile.ui;

public interface Item {

	public boolean isSectionItem();
	public boolean isLastItemInSection();
}
