package ch.pelvovia.convertor.word.to.html;

import ch.pelvovia.parser.FontElement;
import ch.pelvovia.parser.XhtmlParsing;

import com.xpn.xwiki.XWikiContext;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.HWPFDocumentCore;
import org.apache.poi.hwpf.converter.PicturesManager;
import org.apache.poi.hwpf.converter.WordToHtmlConverter;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.PictureType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Imports Word documents as XHTML. Apache POI converts the .doc; a paragraph with outline level 0
 * to 5 becomes a heading h1 to h6, and the n-th picture is linked as image_n with its extension.
 */
public class WordImporter {
  private static Log mLogger = LogFactory.getFactory().getInstance(WordImporter.class);

  private static final int HEADING_COUNT = 6;

  public WordImporter(XWikiContext context) {
  }

  /**
   * @return the heading and paragraph styles of the Word document
   */
  public List<FontElement> getImportedDocumentFontStyles(byte[] content) throws Exception {
    return new XhtmlParsing().getImportedDocumentFontStyles(convert(content,
        new ArrayList<ExtractedImage>()));
  }

  /**
   * Writes the Word document as XHTML to out.
   *
   * @return the images it holds, named as their links without the underscore (image1.png)
   */
  public List<ExtractedImage> importWordDocument(byte[] content, OutputStream out,
      Map<String, String> matchedStyles) throws Exception {
    List<ExtractedImage> images = new ArrayList<ExtractedImage>();
    new XhtmlParsing().parseWithDescendingHeaderValues(convert(content, images), out,
        matchedStyles);
    return images;
  }

  /**
   * Converts the .doc to XHTML without XML declaration and adds its pictures to images.
   */
  private String convert(byte[] content, final List<ExtractedImage> images) throws Exception {
    WordToHtmlConverter converter = new WordToHtmlConverter(DocumentBuilderFactory.newInstance(
        ).newDocumentBuilder().newDocument()) {
      @Override
      protected void processParagraph(HWPFDocumentCore wordDocument, Element parentElement,
          int currentTableLevel, Paragraph paragraph, String bulletText) {
        super.processParagraph(wordDocument, parentElement, currentTableLevel, paragraph,
            bulletText);
        Node last = parentElement.getLastChild();
        if ((paragraph.getLvl() >= 0) && (paragraph.getLvl() < HEADING_COUNT) && (last != null)
            && "p".equals(last.getNodeName())) {
          last.getOwnerDocument().renameNode(last, null, "h" + (paragraph.getLvl() + 1));
        }
      }
    };
    converter.setPicturesManager(new PicturesManager() {
      @Override
      public String savePicture(byte[] picture, PictureType type, String suggestedName,
          float widthInches, float heightInches) {
        int number = images.size() + 1;
        images.add(new ExtractedImage("image" + number + "." + type.getExtension(), picture));
        return "image_" + number + "." + type.getExtension();
      }
    });
    converter.processDocument(new HWPFDocument(new ByteArrayInputStream(content)));
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter xhtml = new StringWriter();
    transformer.transform(new DOMSource(converter.getDocument()), new StreamResult(xhtml));
    mLogger.debug("Converted Word document with " + images.size() + " images.");
    return xhtml.toString();
  }

}
