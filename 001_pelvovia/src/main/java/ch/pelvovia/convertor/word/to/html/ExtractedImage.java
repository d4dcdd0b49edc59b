package ch.pelvovia.convertor.word.to.html;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * An image found in an imported Word document.
 */
public class ExtractedImage {

  private String imageName;
  private byte[] content;

  /**
   * @param imageName the attachment name that the imported HTML links to
   * @param content the image's bytes
   */
  public ExtractedImage(String imageName, byte[] content) {
    this.imageName = imageName;
    this.content = content;
  }

  public String getImageName() {
    return imageName;
  }

  /**
   * @return a new stream over the image's bytes on every call
   */
  public InputStream getSourceStream() {
    return new ByteArrayInputStream(content);
  }

}
