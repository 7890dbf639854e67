/*
 * Decodes an Aztec symbol from a binary bitmap by locating it with a Detector and then decoding
 * what was located. One Detector, built from the bitmap's black matrix, is reused for two
 * attempts: first detect(false), then detect(true) only if the first attempt produced no decoder
 * result. If both attempts fail, an exception from the first attempt is preferred over one from
 * the second. On success, the detected points go to an optional callback hint, and text, raw
 * bytes, points and any metadata the decoder supplied are wrapped in a Result stamped with the
 * current time.
 */
package barcode.aztec;

import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;
import com.google.zxing.common.DecoderResult;

public final class AztecReader implements Reader {

    @Override
    public Result decode(BinaryBitmap image) throws NotFoundException, FormatException {
        // Passing null hints means no point callback is looked up further on.
        return decode(image, null);
    }

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
            throws NotFoundException, FormatException {
        AztecDetectorResult detectorResult = null;
        Detector detector = new Detector(image.getBlackMatrix());
        DecoderResult decoderResult = null;
        // Failures from the first attempt are kept rather than thrown, so the second attempt can
        // run and the original error can still be reported afterwards.
        FormatException dfe = null;
        NotFoundException nfe = null;
        ResultPoint[] points = null;
        try {
            // Points are read before decoding, so a FormatException from the decoder still leaves
            // them set, although the second attempt overwrites them.
            detectorResult = detector.detect(false);
            points = detectorResult.getPoints();
            decoderResult = new Decoder().decode(detectorResult);
        } catch (NotFoundException e) {
            nfe = e;
        } catch (FormatException e) {
            dfe = e;
        }

        // A null result here means the first attempt threw. Success on the first try skips the
        // second detection entirely.
        if (decoderResult == null) { // Retry with the other detection mode
            try {
                detectorResult = detector.detect(true);
                points = detectorResult.getPoints();
                decoderResult = new Decoder().decode(detectorResult);
            } catch (NotFoundException | FormatException e) {
                if (nfe != null) {
                    throw nfe;
                }
                if (dfe != null) {
                    throw dfe;
                }
                throw e;
            }
        }

        if (hints != null) {
            ResultPointCallback rpcb = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
            if (rpcb != null) {
                // Points are non-null here, because a decoder result exists only when detect
                // succeeded in the same attempt.
                for (ResultPoint point : points) {
                    rpcb.foundPossibleResultPoint(point);
                }
            }
        }

        Result result = new Result(decoderResult.getText(),
                                   decoderResult.getRawBytes(),
                                   decoderResult.getNumBits(),
                                   points,
                                   BarcodeFormat.AZTEC,
                                   System.currentTimeMillis());
        // Metadata entries are added only when the decoder supplied them, so a missing key means
        // absent data rather than an empty value.
        List<byte[]> byteSegments = decoderResult.getByteSegments();
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return result;
    }

    /**
     * The class holds no fields, so there is nothing to clear between decodes.
     */
    @Override
    public void reset() {}

}
