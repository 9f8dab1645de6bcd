/*
 * Computes statistics about a DDI 3.1 instance and returns them as ordered maps of names to
 * formatted numbers or "n/a". allStats merges two maps: the first has per-element-name counts and
 * serialized lengths of nested maintainables, each length also given as a percentage of the whole
 * maintainable's text; the second has counts, duplicates and lengths of @id and @urn attributes,
 * plus local and external URN reference counts. The static millis field is timing state shared by
 * every call and reset at the start of each measured step.
 */
package org.priledor.ddi_3_1.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.belvatra.ddi_3_1.xml.xmlbeans.instance.DDIInstanceDocument;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.AbstractMaintainableType;

public class DDI31Stats {	
	static Logger logger = Logger.getLogger(DDI31Stats.class.getName());
	static long millis;
	
	/**
	 * Parses the file with XmlBeans, throwing XmlException on invalid content, and computes
	 * statistics on its DDIInstance root.
	 */
	public static LinkedHashMap<String, String> allStats(File file) throws XmlException, IOException {
		DDIInstanceDocument instanceDoc = DDIInstanceDocument.Factory.parse(file); 	
		return allStats(instanceDoc.getDDIInstance());
	}

	public static LinkedHashMap<String, String> allStats(AbstractMaintainableType maintainable) {
		// LinkedHashMap keeps insertion order, so maintainable entries come before identifier
		// entries when dumped.
		LinkedHashMap<String, String> stats = new LinkedHashMap<String, String>();
		stats.putAll(maintainableStats(maintainable));
		stats.putAll(identifierStats(maintainable));
		return stats;
	}


	public static LinkedHashMap<String, String> identifierStats(AbstractMaintainableType maintainable) { 
		LinkedHashMap<String, String> stats = new LinkedHashMap<String, String>();
		// Binds prefix r to the reusable namespace; it is prepended to the two r:URN path
		// expressions.
		String namespace = "declare namespace r='ddi:reusable:3_1';";
		XmlCursor cursor = maintainable.newCursor();

		// @id 
		HashSet<String> ids = new HashSet<String>(2000);
		cursor.selectPath( "//@id" ); 
		millis = System.currentTimeMillis();
		long count = 0;
		long dupes = 0;
		// Sentinel values: if no attribute matches, min and max keep them and the map gets "n/a".
		long min = Long.MAX_VALUE;
		long max = -1;
		long len = 0;
		int length;
		while (cursor.toNextSelection()) {
			count++;
			length = cursor.getTextValue().length();
			len += length;
			if (length < min) {
				min = length;
			}
			if (length > max) {
				max = length;
			}
			// add returns false for a value already seen, so a value occurring three times adds
			// two duplicates.
			if ( !ids.add(cursor.getTextValue()) ) {
				dupes++;
			}
		}

		// put stats
		stats.put("IdCount", String.format("%d", count));
		stats.put("DuplicateIdCount", String.format("%d", dupes));
		stats.put("MinIdLength", min!=Long.MAX_VALUE ?String.format("%d", min):"n/a");
		stats.put("MaxIdLength", max>0?String.format("%d", max):"n/a");
		stats.put("TotIdLength", String.format("%d", len));
		// Adds 6 characters per attribute for the markup ` id=""`; for example ids of lengths 10
		// and 14 give 24 + 12 = 36.
		stats.put("TotIdOverhead", String.format("%d", len + (6 * count)));
		// With a count of zero this is float 0/0, which formats as "NaN".
		stats.put("AvgIdLength", String.format("%.1f", ((float)len / count)));
		logger.info("Processed " + count + " @id in " + (System.currentTimeMillis() - millis) + "ms.");


		// @urn
		HashSet<String> urns = new HashSet<String>(2000);
		// Reuses the cursor; selectPath replaces the earlier selection.
		cursor.selectPath( "//@urn" ); 
		millis = System.currentTimeMillis();
		count = 0;
		dupes = 0;
		min = Long.MAX_VALUE;
		max = -1;
		len = 0;
		while (cursor.toNextSelection()) {
			count++;
			length = cursor.getTextValue().length();
			len += length;
			if (length < min) {
				min = length;
			}
			if (length > max) {
				max = length;
			}
			if ( !urns.add(cursor.getTextValue()) ) {
				dupes++;
			}
		}
		stats.put("UrnCount", String.format("%d", count));
		stats.put("DuplicateUrnCount", String.format("%d", dupes));
		stats.put("MinUrnLength", min!=Long.MAX_VALUE ? String.format("%d", min):"n/a");
		stats.put("MaxUrnLength", max>0?String.format("%d", max):"n/a");
		stats.put("TotUrnLength", String.format("%d", len));
		// Adds 7 characters per attribute for ` urn=""`.
		stats.put("TotUrnOverhead", String.format("%d", len + (7 * count)));
		stats.put("AvgUrnLength", String.format("%.1f", ((float)len / count)));
		logger.info("Processed " + count + " @urn in " + (System.currentTimeMillis() - millis) + "ms.");

		
		// local URN references
		millis = System.currentTimeMillis();
		long localRefs = 0; 
		long localUnresolvedRefs = 0; 
		// A URN counts as local when its parent lacks isExternal or sets it to 'false'; it is
		// resolved only if its text exactly matches a collected @urn value.
		cursor.selectPath(namespace + "//r:URN[not(../@isExternal) or ../@isExternal='false']" ); 
		while (cursor.toNextSelection()) {
			localRefs++;
			if ( !urns.contains(cursor.getTextValue()) ) {
				localUnresolvedRefs++;
			}
		}
		stats.put("LocalUrnReferences", String.format("%d", localRefs));
		stats.put("UnresolvedLocalUrnReferences", String.format("%d", localUnresolvedRefs));
		logger.info("Processed " + localRefs + " local URN references in " + (System.currentTimeMillis() - millis) + "ms.");

		
		// external URN references
		millis = System.currentTimeMillis();
		long externalRefs = 0; 
		// Only parents with isExternal='true' count here; any other value falls into neither
		// count.
		cursor.selectPath(namespace + "//r:URN[../@isExternal='true']" ); 
		while (cursor.toNextSelection()) {
			externalRefs++;
		}
		stats.put("ExternalUrnReferences", String.format("%d", externalRefs));
		logger.info("Processed " + externalRefs + " external URN references in " + (System.currentTimeMillis() - millis) + "ms.");

		stats.put("UrnReferences", String.format("%d", (localRefs+externalRefs)));
		cursor.dispose();
		return stats;
	}	

	public static LinkedHashMap<String, String> maintainableStats(AbstractMaintainableType maintainable) { 
		LinkedHashMap<String, String> stats = maintainableStats(maintainable, null);

		// always calculate a share as a percentage of the maintainable length
		int maintainableLength = maintainable.xmlText().length();
		stats.put("MaintainableLength", String.valueOf(maintainableLength));
		// New entries go into a separate map because adding to stats while iterating its keySet
		// would throw ConcurrentModificationException.
		LinkedHashMap<String, String> calculatedStats = new LinkedHashMap<String, String>();
		for (String key: stats.keySet()) {
			// MaintainableLength itself matches, so it always gets "100.00"; a child total of 250
			// in 1000 gives "25.00".
			if (key.endsWith("Length")) {
				int length = getKeyAsInt(key, stats);
				String percentageKey = key.replace("Length", "Length%");
				float percentage = ((float)length / maintainableLength) * 100;
				calculatedStats.put(percentageKey, String.format("%.2f",percentage));
			}
		}
		stats.putAll(calculatedStats);
		return stats;
	}

	// Recursively counts child maintainables and sums their serialized lengths per element name.
	private static LinkedHashMap<String, String> maintainableStats(AbstractMaintainableType instance, LinkedHashMap<String, String>stats){
		// Only the top call passes null; recursive calls share this map, so counts accumulate
		// across all depths.
		if (stats==null) {
			stats = new LinkedHashMap<String, String>(); 
			stats.put("MaintainablesCount", "0");
		}
		XmlCursor cursor = instance.newCursor(); 
		millis = System.currentTimeMillis();
		if (cursor.toFirstChild()) {
			do {
				// Children that are not maintainables are skipped, along with everything beneath
				// them.
				if ( cursor.getObject() instanceof AbstractMaintainableType) {
					// *Count
					String countKey = cursor.getName().getLocalPart() + "Count";
					if (stats.containsKey(countKey)) {
						stats.put(countKey, 
								String.valueOf(getKeyAsInt(countKey, stats)+1));
					} else {
						stats.put(countKey, "1");
					}
					stats.put("MaintainablesCount", 
							String.valueOf(getKeyAsInt("MaintainablesCount", stats)+1));
					// collect *Length for all element in order to calculate percentage share
					String lengthKey = cursor.getName().getLocalPart() + "Length";
					// A nested maintainable's text is also inside its ancestor's text, so the
					// per-name lengths can sum to more than the whole.
					int size = cursor.getObject().xmlText().length(); 
					if (stats.containsKey(lengthKey)) {
						stats.put(lengthKey, 
								String.valueOf(getKeyAsInt(lengthKey, stats)+size)); 
					} else {
						stats.put(lengthKey, String.valueOf(size));
					}
					// recursion 
					maintainableStats((AbstractMaintainableType)cursor.getObject(), stats);
				}
			} while (cursor.toNextSibling());
		}
		cursor.dispose();
		
		return stats;
	}
	
	
	/**
	 * Prints each entry as "key = value" in the map's iteration order.
	 */
	public static void dumpStats(HashMap<String, String> stats) {
		Iterator<String> keyIterator = stats.keySet().iterator(); 
		while (keyIterator.hasNext()) {
			Object key = keyIterator.next();
			Object value = stats.get(key);
			System.out.println(key + " = " + value);
		}
	}

	/**
	 * Returns null for a missing key; parseInt throws NumberFormatException if the value is not an
	 * integer.
	 */
	private static Integer getKeyAsInt(String key, HashMap<String, String> stats) { 
		if (stats.containsKey(key)) {
			return Integer.parseInt(stats.get(key)); 
		} 
		return null; 
	}

}
