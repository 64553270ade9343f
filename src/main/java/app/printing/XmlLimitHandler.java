/*
 * A SAX handler that aborts parsing with "lan_wsd_tree_limit" when nesting passes 32 levels, the
 * document passes 4096 elements, or an element has more than 64 attributes.
 */
package app.printing;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Limits the nesting depth, element count and attribute count of parsed XML. */
public final class XmlLimitHandler extends DefaultHandler {
  public int depth;
  public int elementCount;

  @Override
  public final void startElement(
      String uri,
      String localName,
      String qName,
      Attributes atts)
      throws SAXException {
    // The counters go up before the test, so the 33rd nested level fails. elementCount never goes
    // down.
    if (++depth > 32 || ++elementCount > 4096 || atts.getLength() > 64) {
      throw new SAXException("lan_wsd_tree_limit");
    }
  }

  @Override
  public final void endElement(String uri, String localName, String qName) {
    depth--;
  }
}
