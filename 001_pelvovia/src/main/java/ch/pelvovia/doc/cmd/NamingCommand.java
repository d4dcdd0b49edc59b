/*
 * Derives related document names from a full name of the form Space.Doc. A publication suffix is
 * stripped from the space to give the author space, and each getter appends one suffix to that
 * author space, plus the document name for the full-name variants. The is-checks test the space
 * exactly as it was given, before stripping. setDocumentName must be called first; until then the
 * getters build names from a null space and the is-checks throw NullPointerException.
 */
package ch.pelvovia.doc.cmd;

import java.util.Arrays;

public class NamingCommand {
	public static final String EXTERN_PUBLICATION_SPACE_SUFFIX = "-p";
	public static final String INTERN_PUBLICATION_SPACE_SUFFIX = "-i";
	public static final String EXTERN_RECURSIVE_PUBLICATION_SPACE_SUFFIX = "-rp";
	public static final String INTERN_RECURSIVE_PUBLICATION_SPACE_SUFFIX = "-ri";
	private String docName;
	private String authorSpaceName;
	private String origDocSpaceName;

	/**
	 * Exactly one dot is required: "Guide-rp.Intro" gives original space "Guide-rp", author space
	 * "Guide" and document "Intro", while "Guide" or "a.b.c" throw. Because split drops trailing
	 * empty parts, "Guide." also throws.
	 */
	public void setDocumentName(String docFullName) throws com.sun.star.lang.IllegalArgumentException {
		String[] nameParts = docFullName.split("\\.");
		if (nameParts.length == 2) {
			origDocSpaceName = nameParts[0];
			// Each alternative is anchored at the end and tested against the original string, so
			// at most the final suffix goes: "Guide-i-p" becomes "Guide-i". For "Guide-rp", "-p$"
			// does not match because the last two characters are "rp"; only "-rp$" does.
			authorSpaceName = nameParts[0].replaceAll(
					EXTERN_PUBLICATION_SPACE_SUFFIX+"$|"+INTERN_PUBLICATION_SPACE_SUFFIX+"$|"+EXTERN_RECURSIVE_PUBLICATION_SPACE_SUFFIX+"$|"+INTERN_RECURSIVE_PUBLICATION_SPACE_SUFFIX+"$", "");
			docName = nameParts[1];
		} else {
			throw new com.sun.star.lang.IllegalArgumentException("illegal fullname [" + docFullName + "] with parts "
					+ Arrays.deepToString(nameParts) + ".");
		}
	}

	public String getInternPublishedRecursiveDocFullName() {
		return getInternPublishedRecursiveSpaceName() + "." + docName;
	}

	/**
	 * For example, "Guide-p.Intro" yields "Guide-ri"; the suffix is always added to the stripped
	 * author space, never to the original one.
	 */
	public String getInternPublishedRecursiveSpaceName() {
		return getAuthorDocSpaceName() + INTERN_RECURSIVE_PUBLICATION_SPACE_SUFFIX;
	}

	public String getPublishedRecursiveDocFullName() {
		return getPublishedRecursiveSpaceName() + "." + docName;
	}

	public String getPublishedRecursiveSpaceName() {
		return getAuthorDocSpaceName() + EXTERN_RECURSIVE_PUBLICATION_SPACE_SUFFIX;
	}

	public String getPublishedDocFullName() {
		return getPublishedSpaceName() + "." + docName;
	}

	public String getInternPublishedDocFullName() {
		return getInternPublishedSpaceName() + "." + docName;
	}

	public String getAuthorDocFullName() {
		return getAuthorDocSpaceName() + "." + docName;
	}

	public String getPublishedSpaceName() {
		return getAuthorDocSpaceName() + EXTERN_PUBLICATION_SPACE_SUFFIX;
	}
	
	public String getAuthorDocSpaceName() {
		return authorSpaceName;
	}

	public String getInternPublishedSpaceName() {
		return getAuthorDocSpaceName() + INTERN_PUBLICATION_SPACE_SUFFIX;
	}

	/**
	 * "Guide-ri" counts as an intern publication and also as a recursive one.
	 */
	public boolean isInternPublication() {
		return origDocSpaceName.endsWith(INTERN_PUBLICATION_SPACE_SUFFIX) || origDocSpaceName.endsWith(INTERN_RECURSIVE_PUBLICATION_SPACE_SUFFIX);
	}
	
	public boolean isExternPublication() {
		return origDocSpaceName.endsWith(EXTERN_PUBLICATION_SPACE_SUFFIX) || origDocSpaceName.endsWith(EXTERN_RECURSIVE_PUBLICATION_SPACE_SUFFIX);
	}
	
	/**
	 * A plain space such as "Guide" makes every is-check false.
	 */
	public boolean isPublication() {
		return isInternPublication() || isExternPublication();
	}
	
	public boolean isRecursivePublication() {
		return origDocSpaceName.endsWith(INTERN_RECURSIVE_PUBLICATION_SPACE_SUFFIX) || origDocSpaceName.endsWith(EXTERN_RECURSIVE_PUBLICATION_SPACE_SUFFIX);
	}

}
