package ch.pelvovia.convertor.word.to.html;

import java.io.InputStream;

/**
 * An image found in an imported Word document.
 */
public class ExtractedImage {

  public String getImageName() {
    throw new UnsupportedOperationException("J18 Word import");
  }

  public InputStream getSourceStream() {
    throw new UnsupportedOperationException("J18 Word import");
  }

}
