// Stand-in for Celements: a source of media library rows written as JSON.
package com.celements.web.medialib;

import java.util.Iterator;

import com.celements.web.medialib.datafields.IDataFieldRow;
import com.celements.web.sajson.Builder;

/**
 * Gives media library rows and writes them as JSON.
 */
public interface IDataProvider extends Iterator<IDataFieldRow>
{
    void appendHeader(Builder json);

    void appendRow(Builder json);
}
