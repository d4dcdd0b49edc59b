/*
 * Identifies a status history entry by a numeric document id plus a two-slot version array, with
 * major at index 0 and minor at index 1. Both slots are null until set. The int accessors unbox
 * them, so they throw a NullPointerException while a slot is empty.
 */
package ch.pelvovia.doc;

import com.xpn.xwiki.util.AbstractSimpleClass;

import java.io.Serializable;

public class StatusNodeId extends AbstractSimpleClass 
    implements Serializable, Cloneable {

  private static final long serialVersionUID = 1L;
  
  private long docId;

  private Integer[] version = new Integer[2];
  
  public StatusNodeId() {
  }
  
  public StatusNodeId(long docId) {
    super();
    this.docId = docId;
  }

  public StatusNodeId(long docId, Integer[] version) {
    this(docId);
    // Keeps the passed array itself, so later setVersion1 and setVersion2 calls write into the
    // caller's array.
    this.version = version;
  }

  public long getDocId() {
    return docId;
  }

  protected void setDocId(long docId) {
    this.docId = docId;
  }

  public Integer[] getVersion() {
    return version;
  }

  protected void setVersion(Integer[] version) {
    this.version = version;
  }
  
  protected int getVersion1() {
    return version[0];
  }

  protected int getVersion2() {
    return version[1];
  }

  protected void setVersion1(int value) {
    version[0] = value;
  }
  
  protected void setVersion2(int value) {
    version[1] = value;
  }

  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }

}
