/*
 * Walks the XML tree under a maintainable object depth first and collects a detached copy of each
 * descendant that is identifiable, in document pre-order. getIdentifiables starts the walk with an
 * empty list. The recursive helper lists a node's children with a cursor, then checks each child
 * and descends into it before moving to the next.
 */
package org.priledor.ddi_3_1.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.AbstractIdentifiableType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.AbstractMaintainableType;

/*
 * This class extracts copies of all AbstractIdentifiableType instances from a
 * AbstractMaintainableType instance.
 */
public class DDI31IdentifiableExtractor {
	
	/**
	 * The root amt is never in the result, since only children are tested. An identifiable nested
	 * inside another appears twice in effect: once inside its parent's copy and once as its own
	 * copy.
	 */
	public AbstractIdentifiableType[] getIdentifiables(AbstractMaintainableType amt) {
		List<AbstractIdentifiableType> foundList = new ArrayList<AbstractIdentifiableType>();
		
		depthFirstTraverse(amt, foundList);
		
		return foundList.toArray(new AbstractIdentifiableType[0]);
	}
	
	
	private void depthFirstTraverse(XmlObject xmlObj, List<AbstractIdentifiableType> foundList) {
		List<XmlObject> children = new ArrayList<XmlObject>();
        XmlCursor cursor = xmlObj.newCursor();
        // toChild(0) moves to the first child element. If there is none, the list stays empty and
        // this branch of the recursion ends.
        if (cursor.toChild(0)) {
            do {
                XmlObject xo = cursor.getObject();
                children.add(xo);
            } while (cursor.toNextSibling());
        }

        // The cursor is disposed before the loop recurses, so no cursor stays open while deeper
        // levels are walked.
        cursor.dispose();
	        
        for (XmlObject child: children) {
        	if (child instanceof AbstractIdentifiableType) {
        		AbstractIdentifiableType originalObj = (AbstractIdentifiableType)child;
        		// XmlObject.copy() gives a detached deep copy, so changes to the returned objects
        		// do not touch amt.
        		AbstractIdentifiableType copiedObj = (AbstractIdentifiableType)originalObj.copy();
        		foundList.add(copiedObj);
        	}
        	
        	// Recursion goes into every child, identifiable or not, and walks the original node
        	// rather than the copy.
        	depthFirstTraverse(child, foundList);
        } 
	}
}
