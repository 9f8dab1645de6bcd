package org.priledor.ddi_3_1.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.belvatra.ddi_3_1.xml.xmlbeans.instance.DDIInstanceType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.LogicalProductType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.VariableSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.VariableType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.NoteType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.ReferenceType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.RelationshipType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.URNType;
import org.priledor.ddi.util.exceptions.DDIUtilsException;
import org.priledor.util.xmlbeans.XmlObjectCaster;

public class DDI31NotesDuplicator {
	private static Log log = LogFactory.getLog(DDI31NotesDuplicator.class);

	public static void copyVariableNotes(DDIInstanceType sourceDDI, DDIInstanceType targetDDI){
		// With no options, variables match by lower-cased name, copied notes get new ids, and no
		// subject or type filter is added.
		copyVariableNotes(sourceDDI, targetDDI, new HashMap());
	}
	
	/**
	 * Reads only the first resource package, logical product and variable scheme of each instance.
	 * The base logical product is cast so its note list is reachable.
	 */
	public static void copyVariableNotes(DDIInstanceType sourceDDI, 
			DDIInstanceType targetDDI, Map<OPTION, Object> options){
		// Cast ResourcePackage/LogicalProduct/BaseLogicalProdcuct to LogicalProductType
		LogicalProductType sourceLP =
			(LogicalProductType)XmlObjectCaster.cast(
					LogicalProductType.class, 
					sourceDDI.getResourcePackageArray(0).getLogicalProductArray(0).getBaseLogicalProduct());

		LogicalProductType targetLP =
			(LogicalProductType)XmlObjectCaster.cast(
					LogicalProductType.class, 
					targetDDI.getResourcePackageArray(0).getLogicalProductArray(0).getBaseLogicalProduct());
		
		VariableSchemeType sourceVarSch = sourceDDI.getResourcePackageArray(0).getVariableSchemeArray(0);
		VariableSchemeType targetVarSch = targetDDI.getResourcePackageArray(0).getVariableSchemeArray(0);
		
		copyVariableNotes(sourceLP, targetLP, sourceVarSch, targetVarSch, options);
	}

	public static void copyVariableNotes(LogicalProductType sourceLP, 
			LogicalProductType targetLP, 
			VariableSchemeType sourceVarSch, 
			VariableSchemeType targetVarSch, Map<OPTION, Object> options){
		
		log.debug("=== copyVariableNotes ===");
		// Process global options; each call has its own filters
		String[] subjectEqualsFilter = null;
		String[] subjectNotEqualsFilter = null;
		String[] typeEqualsFilter = null;
		String[] typeNotEqualsFilter = null;
		if(options.containsKey(OPTION.SUBJECT_EQUALS)){
			subjectEqualsFilter = objectToStringArray(options.get(OPTION.SUBJECT_EQUALS));
			if(subjectEqualsFilter == null){
				throw new RuntimeException("SUBECT_EQUALS option value not specified or is of invalid type.");
			}
		}
		if(options.containsKey(OPTION.SUBJECT_NOT_EQUALS)){
			subjectNotEqualsFilter = objectToStringArray(options.get(OPTION.SUBJECT_NOT_EQUALS));
			if(subjectNotEqualsFilter == null){
				throw new RuntimeException("SUBECT_NOT_EQUALS option value not specified or is of invalid type.");
			}
		}
		if(options.containsKey(OPTION.TYPE_EQUALS)){
			typeEqualsFilter = objectToStringArray(options.get(OPTION.TYPE_EQUALS));
			if(typeEqualsFilter == null){
				throw new RuntimeException("TYPE_EQUALS option value not specified or is of invalid type.");
			}
		}
		if(options.containsKey(OPTION.TYPE_NOT_EQUALS)){
			typeNotEqualsFilter = objectToStringArray(options.get(OPTION.TYPE_NOT_EQUALS));
			if(typeNotEqualsFilter == null){
				throw new RuntimeException("TYPE_NOT_EQUALS option value not specified or is of invalid type.");
			}
		}
		
		// Note List: source
		List<NoteType> sourceNotes = sourceLP.getNoteList();
		// Variable List: source and target
		List<VariableType> sourceVars = sourceVarSch.getVariableList();
		List<VariableType> targetVars = targetVarSch.getVariableList();
		
		log.debug("Source LP contains "+sourceLP.getNoteList().size()+" Note elements.");
		log.debug("Target LP contains "+targetLP.getNoteList().size()+" Note elements.");

		// Index source variables
		//	Variable.URN -> sourceVar
		HashMap<String, VariableType> sourceVarUrnMap = new HashMap<String, VariableType>();
		// sourceVarMatchMap: map containing sourceVars elements to be used when matching:
		//	By ID - generally when a previous copy of DDI container LogicalProduct and Notes is performed: index is by Variable ID
		//	BY Name - generally when copying to a new base DDI instance: index is by VAriable Name
		HashMap<String, VariableType> sourceVarMatchMap = new HashMap<String, VariableType>();

		String matchValue = "";
		log.debug("Indexing...");
		for(VariableType var : sourceVars){
			// Check @urn is set
			if(var.getUrn() == null){
				throw new RuntimeException("Source document contains Variable with no @urn");
			}
			// sourceVarUrnMap
			sourceVarUrnMap.put(var.getUrn(), var);
			// sourceVarMatchMap
			matchValue ="";
			// MATCH_BY_ID wins whenever its key is present, even alongside MATCH_BY_NAME.
			// Otherwise the first variable name is used, lower-cased, so "AGE" and "age" are the
			// same key.
			if(options.containsKey(OPTION.MATCH_BY_ID)){
				matchValue = var.getId();
			}else{ // Assume MATCH_BY_NAME
				matchValue = var.getVariableNameArray(0).getStringValue().toLowerCase();
				// Duplicate names abort the copy. Under MATCH_BY_ID, a later variable with the
				// same id replaces the earlier map entry.
				if(sourceVarMatchMap.containsKey(matchValue)){
					//TODO: What to do if multiple Variables have the same name
					throw new RuntimeException("Source document contains Variable with the same name ("+matchValue+"). This is not currently supported.");
				}
			}
			sourceVarMatchMap.put(matchValue, var);
		}
		log.debug("sourceVarUrnMap:"+sourceVarUrnMap.size());
		log.debug("sourceVarNameMap:"+sourceVarMatchMap.size());

		// Index target references
		// targetVarUrnMap
		//	Variable.URN -> targetVar
		HashMap<String, VariableType> targetVarUrnMap = new HashMap<String, VariableType>();		
		// Variabe Name -> targetVar
		HashMap<String, VariableType> targetVarMatchMap = new HashMap<String, VariableType>();
		for(VariableType var : targetVars){
			// Check @urn is set
			if(var.getUrn() == null){
				throw new RuntimeException("Target document contains Variable with no @urn");
			}
			// targetVarUrnMap
			targetVarUrnMap.put(var.getUrn(), var);	
			// targetVarMatchMap
			matchValue ="";
			if(options.containsKey(OPTION.MATCH_BY_ID)){
				matchValue = var.getId();
			}else{ // Assume MATCH_BY_NAME
				matchValue = var.getVariableNameArray(0).getStringValue().toLowerCase();
				if(targetVarMatchMap.containsKey(matchValue)){
					//TODO: Need decision on what to do if multiple Variables have same name
					throw new RuntimeException("target document contains Variable with the same name ("+matchValue+"). This is not currently supported.");
				}
			}
			targetVarMatchMap.put(matchValue, var);
		}
		log.debug("targetVarUrnMap:"+targetVarUrnMap.size());
		log.debug("targetVarNameMap:"+targetVarMatchMap.size());

		// Index target note IDs
		HashSet<String> targetNoteIdSet = new HashSet<String>();
		for(NoteType note : targetLP.getNoteList()){
			targetNoteIdSet.add(note.getId());
		}
		log.debug("targetNoteIdSet:"+targetNoteIdSet.size());
		// Process Notes
		for(NoteType sourceNote : sourceNotes){
			log.debug("Processing sourceNote "+sourceNote.getId());

			// Filter by required subject
			if(options.containsKey(OPTION.SUBJECT_REQUIRED)){
				if(!sourceNote.isSetSubject()){
					log.debug("Note "+sourceNote.getId()+" skipped by SUBJECT_REQUIRED filter (Subject not set)");
					continue;
				}else{
					// A subject made only of whitespace counts as missing.
					if(sourceNote.getSubject().getStringValue().trim().isEmpty()){
						log.debug("Note "+sourceNote.getId()+" skipped by SUBJECT_REQUIRED filter (Subject set but empty value)");
						continue;
					}
				}
			}
			// Filter by subject: equal
			if(subjectEqualsFilter != null && sourceNote.isSetSubject()){
				if(! isStringInArray(sourceNote.getSubject().getStringValue(), subjectEqualsFilter)){
					log.debug("Note "+sourceNote.getId()+" skipped by SUBJECT_EQUALS filter");
					continue;
				}
			}
			// Filter by subject: not equal
			if(subjectNotEqualsFilter != null && sourceNote.isSetSubject()){
				if(isStringInArray(sourceNote.getSubject().getStringValue(), subjectNotEqualsFilter)){
					log.debug("Note "+sourceNote.getId()+" skipped by SUBJECT_NOT_EQUALS filter");
					continue;
				}
			}
			// Filter by type: equals
			if(typeEqualsFilter != null){
				// The note type's string form is compared, ignoring case, against every listed
				// value.
				if(! isStringInArray(sourceNote.getType().toString(), typeEqualsFilter)){
					log.debug("Note "+sourceNote.getId()+" skipped by TYPE_EQUALS filter");
					continue;
				}
			}
			// Filter by type: not equals
			if(typeNotEqualsFilter != null){
				if(isStringInArray(sourceNote.getType().toString(), typeNotEqualsFilter)){
					log.debug("Note "+sourceNote.getId()+" skipped by TYPE_NOT_EQUALS filter");
					continue;
				}
			}

			// If required PRESERVE_ID 
			if(options.containsKey(OPTION.PRESERVE_ID)){
				// If source note ID already exists in target ... skip
				if(targetNoteIdSet.contains(sourceNote.getId())){
					log.debug("Note "+sourceNote.getId()+" skipped as it ID already exists in target container.");
					continue;
				}
			}

			// List of match URN on Source/Target (if more than ONE target URN exists for a source URN)
			List<String> matchUrnList = new ArrayList<String>();
			
			// A note with no relationships leaves the list empty and is never copied.
			for(RelationshipType relationship : sourceNote.getRelationshipList()){
				// Check all URN
				for(URNType urn : relationship.getRelatedToReference().getURNList()){
					// Find source SimpleVariable based on the @urn attribute of relatedToReference/URN
					VariableType sourceVar = sourceVarUrnMap.get(urn.getStringValue());
					
					// Check if, the varible ia a resolvebale refrence 
					if(sourceVar != null){
						matchValue = "";
						if(options.containsKey(OPTION.MATCH_BY_ID)){
							matchValue = sourceVar.getId();
						}else{ // Assume MATCH_BY_NAME
							matchValue = sourceVar.getVariableNameArray(0).getStringValue().toLowerCase();
						}
						// Check if matching Variable exists in target
						if(targetVarMatchMap.containsKey(matchValue)){
							VariableType targetVar = targetVarMatchMap.get(matchValue);
							log.debug("   Match found on '"+matchValue+"' ["+sourceVar.getId()+"="+targetVar.getId()+"]");
							// Add target @urn to URN list
							matchUrnList.add(targetVar.getUrn());
						}
					}else {
						// Every URN in a surviving note must name a source variable. Throwing here
						// stops the whole copy, and notes added to the target earlier stay there.
						throw new RuntimeException("Invalid reference "+urn.getStringValue());
					}
				} // end urn
			} // end relationship
			
			// Did we find equivalent Target variables?
			if(!matchUrnList.isEmpty()){
				// clone source NoteType
				NoteType targetNote = (NoteType)sourceNote.copy();
				// If required, generate new ID for target note
				if(!options.containsKey(OPTION.PRESERVE_ID)){
					try {
						// Target note ids are passed as the reserved set, so the new id avoids ids
						// already in the target.
						targetNote.setId(DDI31Utils.generateUniqueIdentifiableId(targetNoteIdSet));
						log.debug("Generating new @id "+targetNote.getId()+" for source note "+sourceNote.getId());
					} catch (DDIUtilsException e) {
						throw new RuntimeException(e.getMessage());
					}
				}
				// Reset relationship in Target Note
				targetNote.getRelationshipList().clear();
				// For each URN in the matchUrnList we add a separate RelatedToRefeence
				for(String matchUrn : matchUrnList){
					// Create and add reference to Note
					RelationshipType relationship = targetNote.addNewRelationship();
					// Add Reference to RelatedToReference
					ReferenceType ref = relationship.addNewRelatedToReference();	
					// Add URN
					URNType urn = ref.addNewURN();
					urn.setStringValue(matchUrn);
					
					//- Integrity check, make sure our URN is in targetVariables
					if(! targetVarUrnMap.containsKey(matchUrn)){
						throw new RuntimeException("Integrity error. Target macth URN not found ["+matchUrn+"]");
					}
				} // end urn
				
				// Replace Note URN - LogicalProduct@urn + ':Note."+Note@id+".1.0.0'
				targetNote.setUrn(targetLP.getUrn()+":Note."+targetNote.getId()+".1.0.0");
				// Add to Logical Product
				targetLP.getNoteList().add(targetNote);

				// Output result
				log.debug("Imported note "+targetNote.getUrn());
			} // match found
 		} // source Note loop
		
		log.debug("Copy completed. Target LP contains "+targetLP.getNoteList().size()+" Note elements.");
	}
	
	/**
	 * Convert Object to String[]
	 * 
	 * @param obj
	 * @return String[]
	 */
	private static String[]objectToStringArray(Object obj){
		// Any type other than String, String[] or Collection yields null, which the option
		// handling turns into an exception.
		String[] array = null;
		if(obj instanceof String){
			array = new String[] {(String)obj};
		} else if(obj instanceof String[]){
			array = (String[])obj;
			
		} else if(obj instanceof Collection<?>){
			// Non-string elements in the collection make toArray throw ArrayStoreException.
			array =((Collection<?>)obj).toArray(new String[0]);
		}
		return array;
	}
	
	/**
	 * Is string contained in string[]?
	 * Test if one of the strings in the Array equals
	 * the current string, ignoring case
	 * @param value
	 * @param list
	 * @return true if a match is found
	 */
	private static boolean isStringInArray(String value, String[] list){
		boolean found = false;
		// Null entries never match, because equalsIgnoreCase returns false for null. A null value
		// throws.
		for(String s :list){
			if(value.equalsIgnoreCase(s)){
				found = true;
				break;
			}
		}
		
		return found;
	}
	/**
	 * Most options act by the presence of their key alone. Only the four equals filters read the
	 * mapped value, given as a String, a String[] or a Collection of strings.
	 */
	public enum OPTION {
		MATCH_BY_ID,
		MATCH_BY_NAME, 
		PRESERVE_ID,
		SUBJECT_EQUALS,
		SUBJECT_NOT_EQUALS,
		SUBJECT_REQUIRED,
		TYPE_EQUALS,
		TYPE_NOT_EQUALS;
	}
}
