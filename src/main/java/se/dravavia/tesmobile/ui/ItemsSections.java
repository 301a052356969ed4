package se.dravavia.tesmobile.ui;

/**
 * A section header row (the first letter of the names below it) in the service user list.
 */
public class ItemsSections implements Item {
	private char mSectionLetter;

	public ItemsSections() {
	}

	public void setSectionLetter(char letter) {
		mSectionLetter = letter;
	}

	public char getSectionLetter() {
		return mSectionLetter;
	}

	@Override
	public boolean isSectionItem() {
		return true;
	}

	@Override
	public boolean isLastItemInSection() {
		return false;
	}
}
