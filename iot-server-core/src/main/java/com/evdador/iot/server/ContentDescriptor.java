/*
 * Describes a payload's format as one of a fixed set of content types plus optional parameters.
 * Each type pairs a media type string with its CoAP content format number. `getContentType` maps a
 * number back to its type. Arrays passed in or handed out are cloned, so changing a caller's array
 * never changes a descriptor or a type's defaults.
 */
package com.evdador.iot.server;

/** A content type and its parameters.
 */
public final class ContentDescriptor
{
    /** The content types, with their CoAP content format numbers. */
    public enum ContentType
    {
        /**
         * Only TEXT_PLAIN carries default parameters; every other type has null.
         */
        TEXT_PLAIN ("text/plain", 0, new String[] {"charset=utf-8"}),
        APP_LINK_FORMAT ("application/link-format", 40, null),
        APP_XML ("application/xml", 41, null),
        APP_OCTET_STREAM ("application/octet-stream", 42, null),
        APP_EXI ("application/exi", 47, null),
        APP_JSON ("application/json", 50, null),
        APP_CBOR ("application/cbor", 60, null);

        private final String mediaType;
        private final int integerEncoding;
        private final String[] defaultParameters;

        ContentType (String mediaType, int integerEncoding, String[] defaultParameters)
        {
            this.mediaType = mediaType;
            this.integerEncoding = integerEncoding;
            this.defaultParameters = defaultParameters;
        }

        public String getMediaType ()
        {
            return mediaType;
        }

        public int getIntegerEncoding ()
        {
            return integerEncoding;
        }

        public String[] getDefaultParameters ()
        {
            // Returns a copy, so a caller editing the array cannot change the enum constant shared
            // by all code.
            return (defaultParameters == null) ? null : defaultParameters.clone ();
        }

        /** Gets the content type of a CoAP content format, or null. */
        public static ContentType getContentType (Integer integerEncoding)
        {
            // A null argument, or a number no type uses, returns null. The `Integer` is unboxed
            // for comparison, so `getContentType(50)` returns APP_JSON by value rather than by
            // identity.
            if (integerEncoding != null)
            {
                for (ContentType contentType : values ())
                {
                    if (contentType.integerEncoding == integerEncoding)
                    {
                        return contentType;
                    }
                }
            }
            return null;
        }
    }

    private final ContentType contentType;
    private final String[] contentParameters;

    public ContentDescriptor (ContentType contentType, String[] contentParameters)
    {
        this.contentType = contentType;
        // A null parameter array stays null rather than becoming empty.
        this.contentParameters = (contentParameters == null) ? null : contentParameters.clone ();
    }

    public ContentType getContentType ()
    {
        return contentType;
    }

    public String[] getContentParameters ()
    {
        return (contentParameters == null) ? null : contentParameters.clone ();
    }
}
