package ch.pelvovia.rights;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Applies the folder rights of a document down its tree.
 */
public class SetFolderRightCommand {

  public static Log mLogger = LogFactory.getFactory().getInstance(SetFolderRightCommand.class);

}
