/*
 * Splits a data URI string into MIME type, parameters and payload. Everything before the first
 * comma, minus its first five characters, is the media type. A missing type falls back to
 * text/plain, missing parameters to charset=US-ASCII, and a string without a comma gives empty
 * fields.
 */
package net.belvavio.browser.it.etc;

import android.webkit.MimeTypeMap;

class DataUri {
    private String data;
    private String parameters;
    private String mimeType;
    private final int originalLength;
    private boolean isBase64 = false;

    public DataUri(String uri, boolean isB){
        originalLength = uri.length();
        final int commaIndex = uri.indexOf(",");

        if (commaIndex > -1) {
            // substring(5) assumes a five-character prefix in front of the media type, such as
            // "data:".
            final String mediaType = uri.substring(0, commaIndex).substring(5);
            // data is assigned only when isB is true; with isB false and a comma present, data
            // stays null. isBase64 also needs a non-empty payload.
            if(isB && !(data = uri.substring(commaIndex + 1)).isEmpty())
                isBase64 = true;

            final int semicolonIndex = mediaType.indexOf(";");

            if (semicolonIndex > -1) {
                mimeType = mediaType.substring(0, semicolonIndex);
                // For "data:image/png;base64,AAAA" this gives mimeType "image/png" and parameters
                // "base64".
                this.parameters = mediaType.substring(semicolonIndex + 1);
            } else {
                mimeType = mediaType;
            }

            if (mimeType.isEmpty()) {
                mimeType = "text/plain";
            }

            if (this.parameters == null || this.parameters.isEmpty()) {
                this.parameters = "charset=US-ASCII";
            }

        } else {
            data = "";
            mimeType = "";
            this.parameters = "";
        }
    }

    public String getData() {
        return data;
    }

    public String getParameters() {
        return parameters;
    }

    public String getExtension() {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String extension = mimeTypeMap.getExtensionFromMimeType(mimeType);
        return extension == null?"":extension;
    }

    public int getDecodedSize(){
        // Decides from the parameters text, not from the isBase64 flag. Example: a 1000-character
        // URI whose parameters end in base64 reports 777.
        if(parameters.endsWith("base64")) {
            // This is an estimate; you can't just decode it like this
            return (int)(originalLength * 0.777);
        } else {
            return originalLength;
        }
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isBase64(){
        return isBase64;
    }
}
