package ch.pelvovia.convertor.word.to.html;

import ch.pelvovia.parser.FontElement;

import com.xpn.xwiki.XWikiContext;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Imports Word documents as XHTML.
 */
public class WordImporter {

  public WordImporter(XWikiContext context) {
  }

  /**
   * @return the heading and paragraph styles of the Word document
   */
  public List<FontElement> getImportedDocumentFontStyles(byte[] content) throws Exception {
    throw new UnsupportedOperationException("J18 Word import");
  }

  /**
   * Writes the Word document as XHTML to out.
   *
   * @return the images it holds
   */
  public List<ExtractedImage> importWordDocument(byte[] content, OutputStream out,
      Map<String, String> matchedStyles) throws Exception {
    throw new UnsupportedOperationException("J18 Word import");
  }

}
