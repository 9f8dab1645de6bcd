package org.priledor.ddi.util;

/**
 * The kinds of DDI classes: a maintainable is also versionable, and a versionable also
 * identifiable.
 */
public enum DdiClassType {
	/**
	 * A class whose objects carry an id and a URN.
	 */
	Identifiable,
	/**
	 * An identifiable class whose objects also carry a version.
	 */
	Versionable,
	/**
	 * A versionable class whose objects are also maintained by an agency.
	 */
	Maintainable
}
