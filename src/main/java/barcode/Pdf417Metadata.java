/*
 * A mutable holder for one PDF417 segment's file id, last-segment flag, optional data and index.
 * It has setters only, so callers cannot read the values back.
 */
package barcode;

public final class Pdf417Metadata {

    private String fileId;
    private boolean lastSegment;
    private int[] optionalData;
    private int segmentIndex;

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setLastSegment(boolean lastSegment) {
        this.lastSegment = lastSegment;
    }

    public void setOptionalData(int[] optionalData) {
        this.optionalData = optionalData;
    }

    public void setSegmentIndex(int segmentIndex) {
        this.segmentIndex = segmentIndex;
    }
}
