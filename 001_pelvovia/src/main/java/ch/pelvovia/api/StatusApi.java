/*
 * Wraps one IStatus for Velocity scripts, exposing its version, date, author, comment, status
 * names and publish window as read-only getters. Most calls delegate straight to the status;
 * getStatusName and getActionName pass the context, and getDocument turns the status's
 * XWikiDocument into a script Document, or null when there is none.
 */
package ch.pelvovia.api;

import ch.pelvovia.doc.IStatus;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.api.Api;
import com.xpn.xwiki.api.Document;
import com.xpn.xwiki.doc.XWikiDocument;

import java.util.Date;

/**
 * Status API used in velocity
 *
 */
public class StatusApi extends Api
{
	private IStatus statusNode;
	
	public StatusApi(IStatus status, XWikiContext context) {
		super(context);
		
		statusNode = status;
	}
	
	public String getVersion() {
		return statusNode.getVersion();
	}
	
	/**
	 * Reads the first element of the status id's version array; getMinor reads the second, so the
	 * array must hold at least two entries.
	 */
	public Integer getMajor() {
		return statusNode.getId().getVersion()[0];
	}
	
	public Integer getMinor() {
		return statusNode.getId().getVersion()[1];
	}
	
	public Date getDate() {
		return statusNode.getDate();
	}
	
	public String getAuthor() {
		return statusNode.getAuthor();
	}
	
	public String getComment() {
		return statusNode.getComment();
	}
	
	public String getNextAuthor() {
		return statusNode.getNext_author();
	}
	
	public String getStatus() {
		return statusNode.getStatus();
	}

	public String getSystemStatus() {
		return statusNode.getSystemStatus();
	}

	public String getRevision() {
		return statusNode.getRevision();
	}

	public String getMainRevision() {
		return statusNode.getMainRevision();
	}

	public String getStatusName() {
		return statusNode.getStatusName(context);
	}
	
	public String getActionName() {
		return statusNode.getActionName(context);
	}
	
	public Date getPublishFrom() {
		return statusNode.getPublish_from();
	}
	
	public Date getPublishTo() {
		return statusNode.getPublish_to();
	}
	
	public Document getDocument() {
		XWikiDocument doc = statusNode.getXWikiDocument(context);
		
		if (doc != null) {
			return doc.newDocument(context);
		}
		
		return null;
	}
}
