/*
 * Makes both recoverable and fatal SAX errors abort parsing by rethrowing them; DefaultHandler
 * would otherwise ignore recoverable errors. mode changes nothing, since every branch rethrows the
 * same exception.
 */
package app.printing;

import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public final class StrictSaxHandler extends DefaultHandler {
  public final int mode;

  public StrictSaxHandler(int i) {
    this.mode = i;
  }

  @Override // org.xml.sax.helpers.DefaultHandler, org.xml.sax.ErrorHandler
  public final void error(SAXParseException e) throws SAXParseException {
    switch (this.mode) {
      case 0:
        throw e;
      default:
        throw e;
    }
  }

  @Override // org.xml.sax.helpers.DefaultHandler, org.xml.sax.ErrorHandler
  public final void fatalError(SAXParseException e) throws SAXParseException {
    switch (this.mode) {
      case 0:
        throw e;
      default:
        throw e;
    }
  }
}
