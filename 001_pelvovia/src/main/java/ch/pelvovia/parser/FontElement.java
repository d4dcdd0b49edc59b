/*
 * Wraps one JDOM element (a heading, paragraph or font tag) and derives a size for it from one of
 * three sources: a CSS font-size string, a numeric size attribute, or the digit in the tag name.
 * getFontSize picks the source, and the static getFontSizeValue turns that string into points
 * through a fixed table. compareTo, equals and hashCode all rest on these, so sorting, duplicate
 * removal and matching agree with each other. The class also builds text snippets of the element,
 * such as its first word and a sample tag, for logging and display.
 */
package ch.pelvovia.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jdom.Attribute;
import org.jdom.Element;

public class FontElement implements Comparable<FontElement>{
	/**
	 * HTML font sizes "1" to "7" map to 8 through 36 points, and "h1" to "h6" map to 24 down to 8
	 * points.
	 */
	private static Map<String, Integer> fontSizeValues = new HashMap<String, Integer>();
	private static String DEFAULT_FONT_SIZE = "3";

	static {
		fontSizeValues.put("1", 8);
		fontSizeValues.put("2", 10);
		fontSizeValues.put("3", 12);
		fontSizeValues.put("4", 14);
		fontSizeValues.put("5", 18);
		fontSizeValues.put("6", 24);
		fontSizeValues.put("7", 36);
		fontSizeValues.put("h1", 24);
		fontSizeValues.put("h2", 18);
		fontSizeValues.put("h3", 14);
		fontSizeValues.put("h4", 12);
		fontSizeValues.put("h5", 10);
		fontSizeValues.put("h6", 8);
	}

	/**
	 * A string like "12pt" or "12 pt" gives its number directly (12). Anything else is looked up
	 * lower-cased, so "H2" gives 18. Unknown keys such as "12px" or "h-1" fall back to size "3",
	 * which is 12.
	 */
	static int getFontSizeValue(String fontSize)
	{
		Pattern pattern = Pattern.compile("(\\d+)\\s*pt");
		Matcher matcher = pattern.matcher(fontSize);

		if (matcher.matches())
		{
			return Integer.parseInt(matcher.group(1));
		}
		else {

			Integer value = fontSizeValues.get(fontSize.toLowerCase());
			if (value != null)
			{
				return value;
			}
			else {
				return fontSizeValues.get(DEFAULT_FONT_SIZE);
			}
		}
	}

	private Element fontTag;
	/**
	 * Zero means unset, and getFontSize and getMatchingName both test for it.
	 */
	private int sizeAttributeValue;
	/**
	 * Null means unset, and a non-null value takes precedence over every other size source in
	 * getFontSize.
	 */
	private String styleFontSizeValue;


	public FontElement(Element fontElement)
	{
		fontTag = fontElement;
	}

	public void setStyleFontSizeValue(String styleFontSizeValue)
	{
		this.styleFontSizeValue = styleFontSizeValue;
	}

	public String getStyleFontSizeValue()
	{
		return styleFontSizeValue;
	}

	/**
	 * find() takes the first match anywhere in the string, and only pt units count. "color:red;
	 * font-size: 14pt;" gives "14pt", while "font-size: 1.2em" gives the default "12pt".
	 */
	static String parseStyleFontSizeValue(String s)
	{
		Pattern pattern = Pattern.compile("font-size: *(\\d+\\s*pt)(;)?");
		Matcher matcher = pattern.matcher(s);

		if (matcher.find())
		{
			return matcher.group(1);
		}
		else {
			return String.format("%spt", fontSizeValues.get(DEFAULT_FONT_SIZE));
		}
	}

	public int getSizeAttributeValue() {
		return sizeAttributeValue;
	}

	public void setSizeAttributeValue(int sizeAttributeValue) {
		this.sizeAttributeValue = sizeAttributeValue;
	}

	public Element getFontTag() {
		return fontTag;
	}

	public String getFontText() {
		return getFontTag().getTextNormalize();
	}

	/**
	 * Orders ascending by points and breaks ties by header digit. Two elements with equal points
	 * and no digit in their names both have index -1 and compare as 0.
	 */
	public int compareTo(FontElement object) {
		int diff = this.getFontSizeValue() - object.getFontSizeValue();
		if (diff == 0)
		{
			return this.getElementHeaderIndex() - object.getElementHeaderIndex();
		}
		else {
			return diff;
		}
	}

	private int getFontSizeValue(){
		return getFontSizeValue(getFontSize());
	}


	/**
	 * Example: a "p" element with no style and no size attribute gives "h-1". That string is not
	 * in the table, so its point value becomes the default 12.
	 */
	String getFontSize() {
		if (getStyleFontSizeValue() != null)
		{
			return getStyleFontSizeValue();
		}
		else if (getSizeAttributeValue() != 0)
		{
			return Integer.toString(getSizeAttributeValue());
		}
		else {
			return String.format("h%s", getElementHeaderIndex());
		}
	}

	/**
	 * Only the first digit is read, as a single character, so "h12" gives 1 and a name without
	 * digits gives -1.
	 */
	public int getElementHeaderIndex()
	{
		String name = fontTag.getName();

		for (int i=0; i< name.length(); i++)		{
			if (Character.isDigit(name.charAt(i)))
			{
				return Integer.parseInt(String.valueOf(name.charAt(i)));
			}
		}
		return -1;
	}

	@Override
	public boolean equals(Object obj){
		if(obj==null){
			return false;
		}
		if(obj==this){
			return true;
		}
		if(obj.getClass()!=getClass()){
			return false;
		}
		FontElement rhs =(FontElement) obj;
		// Elements count as equal when they resolve to the same size string, even if they are
		// different tags. XhtmlParsing.removeDuplicates relies on this to keep one element per
		// size.
		return getFontSize().equals(rhs.getFontSize());
	}
	@Override
    public int hashCode() {
        return getFontSize().hashCode();
    }

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE).
		append("fontTag", getFontTag()).
		append("sizeAttributeValue", getSizeAttributeValue()).
		append("styleFontSizeValue", getStyleFontSizeValue()).
		append("elementHeaderIndex", getElementHeaderIndex()).
		append("matchingName", getMatchingName()).
		append("sampleText", getSampleText()).
		append("fontSize", getFontSize()).
		append("fontSizeValue", getFontSizeValue()).
		toString();
	}

	/**
	 * Starts with the element's own normalized text, then appends the raw text of every descendant
	 * whose normalized text is not empty, in pre-order and with no separators. For
	 * "<p>Hello<b>World</b></p>" the result is "HelloWorld".
	 */
	public String extractTextFromAllChildren()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(getFontText());

		for (Element element : getElementChildren((List<Element>) getFontTag().getChildren()))
		{
			if ( !element.getTextNormalize().equals(""))
			{
				sb.append(element.getText());
			}
		}
		return sb.toString();
	}

    /**
     * Walks the subtree in pre-order, adding each parent before its own descendants.
     */
    private List<Element> getElementChildren(List<Element> children) {
        List<Element> elements = new ArrayList<Element>();
        for (Element element : children)
        {
            elements.add(element);
            elements.addAll(getElementChildren(element.getChildren()));
        }
        return elements;
    }

	public String getSampleText()
	{
		StringBuffer sb = new StringBuffer("<");
		sb.append(fontTag.getName());
		// The space after the tag name is appended even when there are no attributes, so a bare p
		// renders as "<p >".
		sb.append(" ");

        @SuppressWarnings("unchecked") List<Attribute> attr = fontTag.getAttributes();

        int i=0;
        for (Attribute at : attr)
        {
            sb.append(at.getName());
            sb.append("=\"");
            sb.append(at.getValue());
            sb.append("\"");

            i++;

            // Only attributes before the last one get a trailing space, which keeps the space out
            // of the spot just before ">".
            if (i<attr.size())
            {
                sb.append(" ");
            }

        }

		sb.append(">");
		sb.append(getCleanText());
		sb.append("</").append(fontTag.getName()).append(">");
		return sb.toString();
	}

    public String getCleanText() {
        // Returns the first space-separated token of the trimmed text, or "" when the element has
        // no text.
        return getFirstWord(extractTextFromAllChildren());
    }

    private String getFirstWord(String text) {
        return text.trim().split(" ")[0];
    }

	public String getMatchingName()
	{
		// This name is the key that processFontTags looks up in the style map: the size number
		// when one is set, otherwise a tag name such as "h2" or "p".
		if (sizeAttributeValue != 0)
		{
			return String.valueOf(sizeAttributeValue);
		}
		else {
			return fontTag.getName();
		}
	}

	public boolean isHeading()
	{
	    // "h1" is a heading, but "hr" gives index -1 and is not, and "p" fails the prefix test.
	    if ((fontTag.getName().startsWith("h") || fontTag.getName().startsWith("H")) && getElementHeaderIndex() > 0)
	    {
	        return true;
	    }
	    else
	    {
	        return false;
	    }
	}
}
