/*
 * Parses a DDI 3.1 instance from the file named by the first argument, else example/sample.xml,
 * and prints three reports in turn. The first is its statistics, the second whether its references
 * hold together, and the third, for each maintainable the shredder yields, its URN followed by one
 * line per referrer and that referrer's references.
 */
import java.io.File;
import java.util.ArrayList;

import org.belvatra.ddi_3_1.xml.xmlbeans.instance.DDIInstanceDocument;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.AbstractMaintainableType;
import org.priledor.ddi_3_1.util.DDI31MaintainableShredder;
import org.priledor.ddi_3_1.util.DDI31Stats;
import org.priledor.ddi_3_1.util.DDI31Utils;
import org.priledor.ddi_3_1.util.references.ReferenceIndexer;

/**
 * Reads a DDI 3.1 instance (example/sample.xml, or the file given) and prints its statistics, its
 * referential integrity, and the references of each maintainable it holds.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// The default is a relative path, so it resolves against the working directory.
		File file = new File(args.length > 0 ? args[0] : "example/sample.xml");
		DDIInstanceDocument doc = DDIInstanceDocument.Factory.parse(file);

		System.out.println("== Statistics of " + file);
		DDI31Stats.dumpStats(DDI31Stats.allStats(doc.getDDIInstance()));

		System.out.println("== Referential integrity");
		// A fresh empty list is passed, and only the returned boolean is printed.
		boolean sound = DDI31Utils.checkReferentialIntegrity(doc.getDDIInstance(), new ArrayList<String>());
		System.out.println("Referential integrity: " + (sound ? "sound" : "broken"));

		System.out.println("== Maintainables and their references");
		for (AbstractMaintainableType maintainable : new DDI31MaintainableShredder().shred(doc)) {
			System.out.println(maintainable.getUrn());
			ReferenceIndexer.indexMaintainable(maintainable).forEach((referrer, references) ->
					System.out.println("  " + referrer + " -> " + references));
		}
	}
}
