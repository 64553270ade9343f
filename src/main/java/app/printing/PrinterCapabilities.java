/*
 * Turns the attributes decoded from an IPP printer response into fixed capability fields, and then
 * into a JSON description of the printer. The constructor reads each attribute from BatchState
 * once. It keeps the raw supported lists and maps them into this code's own vocabulary: mono and
 * color, simplex, long_edge and short_edge, and a copy limit capped at 99. toJson filters the
 * mapped color and side lists again through PrinterCapabilities2.supportsSettings and combines
 * them with the endpoint's URI, host, port and protocol.
 */
package app.printing;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Printer capabilities read from an IPP attribute response.
 */
public final class PrinterCapabilities {
    public final EndpointAddress printer;
    public final BatchState attributes;
    public final String printerName;
    public final String host;
    public final String makeAndModel;
    public final String uuid;
    public final String deviceId;
    public final int ippMajor;
    public final int ippMinor;
    /**
     * Duplicates removed; any format that matches an entry of
     * PrinterCapabilities2.supportedMimeTypes ignoring case is rewritten in that entry's spelling.
     */
    public final List documentFormats;
    public final boolean supportsPdf;
    public final List mediaIds;
    public final String mediaDefault;
    public final List colorModes;
    public final List duplexModes;
    public final List operations;
    public final int maxCopies;
    public final boolean acceptingJobs;

    /**
     * The raw print-color-mode-supported keywords; colorModes holds the mapped values.
     */
    public final List supportedColorModes;

    public final List supportedSides;

    /**
     * Builds the capability view from the endpoint and the decoded IPP attributes.
     */
    public PrinterCapabilities( EndpointAddress endpoint, BatchState state ) {
        printer = endpoint;
        attributes = state;
        // Taken from the state's minValue and maxValue and written as "major.minor" in toJson.
        ippMajor = state.minValue;
        ippMinor = state.maxValue;
        String rawName = state.getString( "printer-name" );
        // A missing or empty printer-name falls back to the endpoint host.
        printerName = rawName == null || rawName.isEmpty() ? endpoint.host : rawName;
        makeAndModel = state.getString( "printer-make-and-model" );
        deviceId = state.getString( "printer-device-id" );
        String rawUuid = state.getString( "printer-uuid" );
        // Only a well-formed urn:uuid value is kept, lowercased, so an upper-case URN:UUID: form
        // is stored in lower case; anything else becomes null.
        uuid = rawUuid != null && rawUuid.matches( "(?i)urn:uuid:[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}" )
            ? rawUuid.toLowerCase( Locale.ROOT )
            : null;
        List uriValues = state.getStrings( "printer-uri-supported" );
        // The LinkedHashSet collapses repeated hosts, for example one printer advertised under
        // both ipp and ipps.
        AbstractCollection hosts = new LinkedHashSet();
        for( Object obj : uriValues ) {
            String value = ( String )obj;
            try {
                URI parsed = new URI( value );
                // URIs with user info, a query, a fragment, or a scheme other than ipp, ipps, http
                // or https are skipped, as are strings the URI parser rejects.
                if( parsed.getUserInfo() == null && parsed.getQuery() == null && parsed.getFragment() == null
                    && parsed.getScheme() != null && parsed.getScheme().matches( "(?i)ipp|ipps|http|https" ) ) {
                    String advertisedHost = PrinterUtils.normalizeHost( parsed.getHost() );
                    if( !advertisedHost.isEmpty() ) {
                        hosts.add( advertisedHost );
                    }
                }
            }
            catch( Exception e ) {
                /* ignore */
            }
        }
        // Set only when exactly one distinct host was accepted; zero hosts or several distinct
        // hosts give an empty string.
        host = hosts.size() == 1 ? ( String )hosts.iterator().next() : "";
        ArrayList formats = new ArrayList();
        for( Object obj : state.getStrings( "document-format-supported" ) ) {
            String dynamic = ( String )obj;
            for( String format : ( List<String> )PrinterCapabilities2.supportedMimeTypes ) {
                if( format.equalsIgnoreCase( dynamic ) ) {
                    dynamic = format;
                    break;
                }
            }
            formats.add( dynamic );
        }
        documentFormats = uniqueList( formats );
        supportsPdf = documentFormats.contains( "application/pdf" );
        mediaIds = uniqueList( state.getStrings( "media-supported" ) );
        mediaDefault = state.getString( "media-default" );
        supportedColorModes = uniqueList( state.getStrings( "print-color-mode-supported" ) );
        supportedSides = uniqueList( state.getStrings( "sides-supported" ) );
        ArrayList colors = new ArrayList();
        // mono is offered when monochrome or color is listed, or when color-supported is present
        // with either value.
        if( supportedColorModes.contains( "monochrome" ) || state.getBoolean( "color-supported" ) != null || supportedColorModes.contains( "color" ) ) {
            colors.add( "mono" );
        }
        // color is offered when it is listed, or, only if no color modes are listed at all, when
        // color-supported is true.
        if( supportedColorModes.contains( "color" ) || ( supportedColorModes.isEmpty() && Boolean.TRUE.equals( state.getBoolean( "color-supported" ) ) ) ) {
            colors.add( "color" );
        }
        colorModes = uniqueList( colors );
        ArrayList sides = new ArrayList();
        // An empty sides-supported still yields simplex, so duplexModes is never empty.
        if( supportedSides.contains( "one-sided" ) || supportedSides.isEmpty() ) {
            sides.add( "simplex" );
        }
        if( supportedSides.contains( "two-sided-long-edge" ) ) {
            sides.add( "long_edge" );
        }
        if( supportedSides.contains( "two-sided-short-edge" ) ) {
            sides.add( "short_edge" );
        }
        duplexModes = uniqueList( sides );
        // Stays 1 when no usable copies range is found.
        int resolvedCopiesMax = 1;
        for( TaggedInt value : ( List<TaggedInt> )state.getValues( "copies-supported" ) ) {
            // 0x33: rangeOfInteger value holding lower and upper bound
            if( value.tag == 0x33 && value.data.length == 8 ) {
                // ByteBuffer reads big-endian by default: the first four bytes are the lower bound
                // and the next four the upper bound.
                ByteBuffer buffer = ByteBuffer.wrap( value.data );
                int min = buffer.getInt();
                int max = buffer.getInt();
                // A range is used only if it starts at 1 and is not inverted; its upper bound is
                // capped at 99, so 1-999 gives 99 and 1-10 gives 10, and with several valid ranges
                // the last one wins.
                if( min >= 1 && max >= min && min <= 1 ) {
                    resolvedCopiesMax = Math.min( 99, max );
                }
            }
        }
        maxCopies = resolvedCopiesMax;
        // A missing attribute counts as accepting; only an explicit false turns it off.
        acceptingJobs = !Boolean.FALSE.equals( state.getBoolean( "printer-is-accepting-jobs" ) );
        ArrayList ops = new ArrayList();
        for( TaggedInt value : ( List<TaggedInt> )state.getValues( "operations-supported" ) ) {
            Integer operation = value.toInteger();
            // Values that fail to convert or fall outside 0 to 0xffff are dropped.
            if( operation != null && operation >= 0 && operation <= 0xffff ) {
                ops.add( operation );
            }
        }
        operations = Collections.unmodifiableList( ops );
    }

    /**
     * Removes duplicates while keeping first-seen order, then wraps the copy as unmodifiable, so
     * [a, b, a] becomes [a, b].
     */
    public static List uniqueList( ArrayList values ) {
        return Collections.unmodifiableList( new ArrayList( new LinkedHashSet( values ) ) );
    }

    public final JSONObject toJson() {
        String name = printerName;
        String address = printer.uri;
        try {
            JSONArray colors = new JSONArray();
            JSONArray sides = new JSONArray();
            // A color mode is listed only if PrinterCapabilities2 accepts it together with
            // simplex.
            for( String color : ( List<String> )colorModes ) {
                if( PrinterCapabilities2.supportsSettings( this, color, "simplex" ) ) {
                    colors.put( color );
                }
            }
            // A side is listed if it works with at least one color that passed the filter above;
            // if no color passed, no sides are listed.
            for( String side : ( List<String> )duplexModes ) {
                for( int index = 0; index < colors.length(); index++ ) {
                    if( PrinterCapabilities2.supportsSettings( this, colors.getString( index ), side ) ) {
                        sides.put( side );
                        break;
                    }
                }
            }
            // The nested capabilities object uses the filtered color and side lists, not
            // colorModes and duplexModes directly.
            JSONObject legacyCapabilities = new JSONObject()
                .put( "document_formats", new JSONArray( documentFormats ) )
                .put( "media_ids", new JSONArray( mediaIds ) )
                .put( "media_default", mediaDefault == null ? JSONObject.NULL : mediaDefault )
                .put( "color_modes", colors )
                .put( "duplex_modes", sides )
                .put( "copies_max", maxCopies );
            // A scratch object passed only to printerDisplayName to derive the top-level
            // display_name.
            JSONObject value = new JSONObject()
                .put( "name", name )
                .put( "model", makeAndModel == null ? "" : makeAndModel );
            String advertisedInfo = attributes.getString( "printer-info" );
            // printer-info becomes the display name unless isLocalHostName reports it as a local
            // host name.
            if( advertisedInfo != null && !LocalPrinterCatalog.isLocalHostName( advertisedInfo ) ) {
                value.put( "display_name", advertisedInfo );
            }
            // direct_supported requires at least one color mode accepted by PrinterCapabilities2
            // and operation code 0x0002 in the printer's operations list.
            return new JSONObject()
                .put( "schema", 1 )
                .put( "endpoint", new JSONObject().put( "uri", address ) )
                .put( "uri", address )
                .put( "address", printer.host )
                .put( "protocol", printer.isSecure() ? "ipps" : "ipp" )
                .put( "port", printer.port )
                .put( "verified", true )
                .put( "name", name )
                .put( "display_name", LocalPrinterCatalog.printerDisplayName( value ) )
                .put( "uuid", uuid == null ? JSONObject.NULL : uuid )
                .put( "model", makeAndModel == null ? JSONObject.NULL : makeAndModel )
                .put( "device_id", deviceId == null ? JSONObject.NULL : deviceId )
                .put( "printer_host", host )
                .put( "ipp_version", ippMajor + "." + ippMinor )
                .put( "pdf_supported", supportsPdf )
                .put( "direct_supported", PrinterCapabilities2.supportsAnyColor( this ) && operations.contains( 0x0002 ) )
                .put( "accepting_jobs", acceptingJobs )
                .put( "operations", new JSONArray( operations ) )
                .put( "capabilities", legacyCapabilities );
        }
        catch( Exception e ) {
            // Any exception while building, such as a JSONException from put or getString, is
            // replaced by an IllegalStateException with a fixed message, and the cause is not
            // attached.
            throw new IllegalStateException( "lan_capability_encoding" );
        }
    }
}
