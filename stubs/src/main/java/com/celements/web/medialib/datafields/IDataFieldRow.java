// Stand-in for Celements: one row of media library data.
package com.celements.web.medialib.datafields;

/**
 * A row of media library data.
 */
public interface IDataFieldRow
{
}
