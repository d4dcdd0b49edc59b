/*
 * Implements the media-library data provider as an always-empty source: iteration has no rows,
 * next returns null, and both append methods leave the JSON builder unchanged.
 */
package com.dorvora.infoobject;

import com.celements.web.medialib.IDataProvider;
import com.celements.web.medialib.datafields.IDataFieldRow;
import com.celements.web.sajson.Builder;

public class InfoObjectDataProvider implements IDataProvider {

  @Override
  public boolean hasNext() {
    return false;
  }

  @Override
  public IDataFieldRow next() {
    return null;
  }

  @Override
  public void remove() {}

  @Override
  public void appendHeader(Builder json) {}

  @Override
  public void appendRow(Builder json) {}

}
