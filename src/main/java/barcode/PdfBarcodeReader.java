/*
 * Decodes PDF417 barcodes with ZXing's detector and scanning decoder behind the single-result
 * Reader interface. decodeAll gets symbol locations from the detector and decodes each point set
 * using column-width bounds estimated from horizontal distances between its points. It wraps each
 * decode in a Result that carries the error-correction level and any PDF417 extra metadata. Both
 * public decode methods call it with multiple set to false and keep the first result. No state is
 * held between calls.
 */
package barcode;

import java.util.ArrayList;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.pdf417.PDF417ResultMetadata;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;

public final class PdfBarcodeReader implements Reader {

    private static Result[] decodeAll(BinaryBitmap binaryBitmap, Map<DecodeHintType, ?> map, boolean multiple)
            throws ChecksumException, FormatException, NotFoundException {
        ArrayList arrayList = new ArrayList();
        // Each point array from the detector is indexed 0 to 7, and any entry may be null, which
        // the width helpers handle.
        PDF417DetectorResult detectorResult = Detector.detect(binaryBitmap, map, multiple);
        for (ResultPoint[] points : detectorResult.getPoints()) {
            // The decoder receives entries 4 to 7 plus the minimum and maximum width estimates
            // taken from all eight entries.
            DecoderResult decoderResult = PDF417ScanningDecoder.decode(detectorResult.getBits(), points[4],
                    points[5], points[6], points[7],
                    computeMinWidth(points), computeMaxWidth(points));
            Result barcodeResult = new Result(
                    decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.PDF_417);
            barcodeResult.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());
            // The cast fails with ClassCastException if getOther() holds any other type. Null simply
            // leaves the extra metadata off.
            PDF417ResultMetadata pdf417Metadata = (PDF417ResultMetadata) decoderResult.getOther();
            if (pdf417Metadata != null) {
                barcodeResult.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, pdf417Metadata);
            }
            arrayList.add(barcodeResult);
        }
        // When nothing is detected, this returns an empty array.
        return (Result[]) arrayList.toArray(new Result[arrayList.size()]);
    }

    /**
     * Takes the largest of four horizontal distances, two of them scaled by 17/18 with integer
     * division. Example: 100, 90 becomes 85, 102, and 108 becomes 102, so the result is 102.
     */
    private static int computeMaxWidth(ResultPoint[] points) {
        return Math.max(Math.max(pixelDistance(points[0], points[4]),
                (pixelDistance(points[6], points[2]) * 17) / 18),
                Math.max(pixelDistance(points[1], points[5]),
                        (pixelDistance(points[7], points[3]) * 17) / 18));
    }

    /**
     * A missing point yields 0, so it cannot raise the maximum.
     */
    private static int pixelDistance(ResultPoint first, ResultPoint second) {
        if (first == null || second == null) {
            return 0;
        }
        return (int) Math.abs(first.getX() - second.getX());
    }

    /**
     * Uses the same four distances and scaling as computeMaxWidth but takes the smallest.
     */
    private static int computeMinWidth(ResultPoint[] points) {
        return Math.min(Math.min(safeDistance(points[0], points[4]),
                (safeDistance(points[6], points[2]) * 17) / 18),
                Math.min(safeDistance(points[1], points[5]),
                        (safeDistance(points[7], points[3]) * 17) / 18));
    }

    /**
     * Returns Integer.MAX_VALUE for a missing point, where pixelDistance returns 0.
     */
    private static int safeDistance(ResultPoint first, ResultPoint second) {
        return (first == null || second == null)
                ? Integer.MAX_VALUE
                : (int) Math.abs(first.getX() - second.getX());
    }

    /**
     * Empty because the reader keeps no fields.
     */
    @Override
    public void reset() { }

    @Override
    public Result decode(BinaryBitmap binaryBitmap) throws ChecksumException, FormatException, NotFoundException {
        // Delegates with null hints.
        return decode(binaryBitmap, null);
    }

    @Override
    public Result decode(BinaryBitmap binaryBitmap, Map<DecodeHintType, ?> map)
            throws ChecksumException, FormatException, NotFoundException {
        // Only the first result is returned. With no result, NotFoundException is thrown instead of
        // returning null.
        Result[] results = decodeAll(binaryBitmap, map, false);
        if (results != null && results.length != 0 && results[0] != null) {
            return results[0];
        }
        throw NotFoundException.getNotFoundInstance();
    }
}
