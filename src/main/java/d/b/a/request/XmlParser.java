/*
 * Wraps Android's pull parser around an in-memory string. The constructor sets the input, and
 * callers then step through the events with next, getEventType, getName and nextText.
 */
package d.b.a.request;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML解析器
 */
public class XmlParser {
    private XmlPullParser parser = Xml.newPullParser();

    public XmlParser(String xml) throws XmlPullParserException {
        this.parser.setInput(new StringReader(xml));
    }

    public int getEventType() throws XmlPullParserException {
        return this.parser.getEventType();
    }

    public String getName() {
        return this.parser.getName();
    }

    public int next() throws IOException, XmlPullParserException {
        return this.parser.next();
    }

    /**
     * Reads the text of the current start tag and leaves the parser on its end tag.
     */
    public String nextText() throws IOException, XmlPullParserException {
        return this.parser.nextText();
    }
}
