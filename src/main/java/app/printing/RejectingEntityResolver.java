/*
 * SAX entity resolver that refuses every external entity. Both switch branches throw the same
 * SAXException whatever mode holds, so parsing stops at the first external reference.
 */
package app.printing;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class RejectingEntityResolver implements EntityResolver {
    public final int mode;

    public RejectingEntityResolver(int mode) {
        this.mode = mode;
    }

    @Override
    public final InputSource resolveEntity(String publicId, String systemId) throws SAXException {
        switch(mode) {
            case 0: throw new SAXException("lan_wsd_external_entity_rejected");
            default: throw new SAXException("lan_wsd_external_entity_rejected");
        }
    }
}
