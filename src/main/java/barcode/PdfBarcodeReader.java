package barcode;

import java.util.ArrayList;
import java.util.Map;

import n2.a_2;
import n2.c_2;
import n2.d_2;
import n2.e_2;
import n2.f_2;
import n2.j_2;
import n2.m_2;
import n2.o_2;
import n2.p_2;
import n2.q_2;

public final class PdfBarcodeReader implements m_2 {

    /**
     * Builds one result per point set the detector returns, so an image with no detected symbol
     * yields an empty array.
     */
    private static o_2[] decodeAll(c_2 binaryBitmap, Map<e_2, ?> map, boolean multiple)
            throws d_2, f_2, j_2 {
        ArrayList arrayList = new ArrayList();
        K2.b_2 detectorResult = K2.a_2.b(binaryBitmap, map, multiple);
        for (q_2[] points : detectorResult.b()) {
            // Only points 4 to 7 go to the decoder directly. The width bounds are derived from all
            // eight points.
            u2.e_2 decoderResult = I2.j_2.i(detectorResult.a(), points[4],
                    points[5], points[6], points[7],
                    computeMinWidth(points), computeMaxWidth(points));
            o_2 barcodeResult = new o_2(
                    decoderResult.h(), decoderResult.e(), points, a_2.PDF_417);
            barcodeResult.h(p_2.ERROR_CORRECTION_LEVEL, decoderResult.b());
            // The cast fails with ClassCastException if d() holds any other type. Null simply
            // leaves the extra metadata off.
            Pdf417Metadata pdf417Metadata = (Pdf417Metadata) decoderResult.d();
            if (pdf417Metadata != null) {
                barcodeResult.h(p_2.PDF417_EXTRA_METADATA, pdf417Metadata);
            }
            arrayList.add(barcodeResult);
        }
        return (o_2[]) arrayList.toArray(new o_2[arrayList.size()]);
    }

    /**
     * Largest of four point-pair distances. The 6–2 and 7–3 pairs are scaled by 17/18, so 36
     * becomes 34. A missing point counts as 0, which never raises the max.
     */
    private static int computeMaxWidth(q_2[] points) {
        return Math.max(Math.max(pixelDistance(points[0], points[4]),
                (pixelDistance(points[6], points[2]) * 17) / 18),
                Math.max(pixelDistance(points[1], points[5]),
                        (pixelDistance(points[7], points[3]) * 17) / 18));
    }

    private static int pixelDistance(q_2 first, q_2 second) {
        if (first == null || second == null) {
            return 0;
        }
        return (int) Math.abs(first.c() - second.c());
    }

    /**
     * Same four pairs and 17/18 scaling as computeMaxWidth, but takes the smallest.
     */
    private static int computeMinWidth(q_2[] points) {
        return Math.min(Math.min(safeDistance(points[0], points[4]),
                (safeDistance(points[6], points[2]) * 17) / 18),
                Math.min(safeDistance(points[1], points[5]),
                        (safeDistance(points[7], points[3]) * 17) / 18));
    }

    /**
     * Unlike pixelDistance, a missing point gives Integer.MAX_VALUE rather than 0, so an unscaled
     * pair with a missing point is never the minimum.
     */
    private static int safeDistance(q_2 first, q_2 second) {
        return (first == null || second == null)
                ? Integer.MAX_VALUE
                : (int) Math.abs(first.c() - second.c());
    }

    @Override
    public void reset() { }

    @Override
    public o_2 a(c_2 binaryBitmap) throws d_2, f_2, j_2 {
        return b(binaryBitmap, null);
    }

    @Override
    public o_2 b(c_2 binaryBitmap, Map<e_2, ?> map)
            throws d_2, f_2, j_2 {
        // Only the first result is returned. With no result, j_2.a() is thrown instead of
        // returning null.
        o_2[] results = decodeAll(binaryBitmap, map, false);
        if (results != null && results.length != 0 && results[0] != null) {
            return results[0];
        }
        throw j_2.a();
    }
}
