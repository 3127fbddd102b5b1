package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

//  This implements a special list, where only an element or no element can be stored in the list. 
//  It is useful when only one hypothesis is added or none at all.   In such a case, there is no 
//  point of creating and maintaining a linked list when a simple SmartComparable will do the work ...
public class SingletonList implements TokenList {

    private SmartComparable m_element;
    /**
     * True while getNext has not yet returned the element since the last reset.
     */
    private boolean m_ostatus = true;

    /**
     * Passing null creates an empty list.
     */
    public SingletonList(SmartComparable object) {
	m_element = object;
    }

    // Stores the object if the list is empty, or recombines it with the matching element
    public void insertObject(SmartComparable object) {
	if (m_element == null) {
	    m_element = object;
	} else if (m_element.compareTo(object) == 0) {
	    m_element.recombine(object);
	} else {
	    Print.dialog("Attempted insertion of a wrong element in SingletonList");
	    End.exit(0);
	}
    }

    public void insertObjectAndInitialize(SmartComparable object) { 
	Print.error("Unexpected occurance of singleton list in combination with insertObjectAndInitialize");
	End.exit(0);
	if (m_element == null) {
	    m_element = object.initialize();
	} else if (m_element.compareTo(object) == 0) {
	    m_element.recombine(object);
	} else {
	    Print.dialog("Attempted insertion of a wrong element in SingletonList");
	    End.exit(0);
	}
    }

    // Merges the first element of the external list, shifted by offset, into this list
    public void addList(TokenList external, float offset) { 
	SmartComparable temp;
	if ((temp = external.getFirst()) != null) {
	    if (m_element == null) {
		// The offset is applied to a newly stored element, or passed into recombine for an
		// existing one.
		m_element = temp.addOffset(offset);
	    } else if (m_element.compareTo(temp) == 0) {
		m_element.recombine(temp, offset);
	    } else {
		Print.dialog("Attempted insertion of a wrong element in SingletonList");
		End.exit(0);
	    }
	}
    }

    public void addList(TokenList external) {
	SmartComparable temp;
	if ((temp = external.getFirst()) != null) {
	    if (m_element == null) {
		m_element = temp;
	    } else if (m_element.compareTo(temp) == 0) {
		m_element.recombine(temp);
	    } else {
		Print.dialog("Attempted insertion of a wrong element in SingletonList");
		End.exit(0);
	    }
	}
    }

    /**
     * Returns null when the list is empty or when the element's addOffset returns null.
     */
    public TokenList addOffset(float foffset) {
	SmartComparable sc;
	if (m_element != null) {
	    if (( sc = m_element.addOffset(foffset)) != null) 
		return new SingletonList(sc);
	}
	return null;
    }

    public void addListAndInitialize(TokenList external){
	SmartComparable temp;
	if ((temp = external.getFirst()) != null) {
	    if (m_element == null) {
		// Only a newly stored element is initialized. A matching one is recombined as is.
		m_element = temp.initialize();
	    } else if (m_element.compareTo(temp) == 0) {
		m_element.recombine(temp);
	    } else {
		Print.dialog("Attempted insertion of a wrong element in SingletonList");
		End.exit(0);
	    }
	}
    }

    // Resets current element to beginning of the list
    public void resetIterator() {
	m_ostatus = true;
    }

    // Returns the element on the first call after a reset, null afterwards
    public SmartComparable getNext() {
	if (m_ostatus == true) {
	    m_ostatus = false;
	    return m_element;
	}
	return null;
    }

    // Removes the stored element
    public void removePrevious() {
	m_element = null;
    }

    // Stores the object; only allowed while the list is empty
    public void insertNext(SmartComparable object) {
	if (m_element == null) {
	    m_element = object;
	} else {
	    Print.dialog("Attempted insertNext in a nonempty SingletonList");
	    End.exit(0);
	}
    }

    /**
     * Unlike insertNext, this accepts an equal element by recombining with it.
     */
    public void recombineOrInsertNext(SmartComparable object) {
	if (m_element == null) {
	    m_element = object;
	} else if (m_element.compareTo(object) == 0) {
	    m_element.recombine(object);
	} else {
	    Print.dialog("Attempted insertNext in a nonempty SingletonList");
	    End.exit(0);
	}
    }

    public void clearList() {
	m_element = null;
    }

    // Returns the first element of the list
    public SmartComparable getFirst() {
	return m_element;
    }

    public int size() {
	return (m_element == null ? 0 : 1);
    }

    public boolean isEmpty() {
	return m_element == null;
    }

    /**
     * A single element cannot be out of order.
     */
    public boolean checkIntegrity() {
	return true;
    }
}
