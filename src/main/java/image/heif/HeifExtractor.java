/*
 * Recognizes a HEIF image for Media3 by peeking at its header without consuming input. It then
 * passes init, read and seek straight to a SingleSampleExtractor created for MIME type image/heif.
 * sniff must succeed before the delegate is used, and scratch is the only state the checks share.
 */
package image.heif;

import androidx.media3.common.util.ParsableByteArray;

import java.io.IOException;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SingleSampleExtractor;

public final class HeifExtractor implements Extractor {

    private final ParsableByteArray scratch;
    private final SingleSampleExtractor delegate;

    public HeifExtractor() {
        scratch = new ParsableByteArray(4);
        delegate = new SingleSampleExtractor(-1, -1, "image/heif");
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        // Skip the box size, then expect an 'ftyp' box carrying the 'heic' brand.
        input.advancePeekPosition(4);
        // Peeks advance together, so the second check reads the four bytes right after the first;
        // && skips that peek when the first check fails.
        return checkBrand(input, 1718909296) && checkBrand(input, 1751476579);
    }

    @Override
    public void init(ExtractorOutput output) {
        delegate.init(output);
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition)
            throws IOException {
        return delegate.read(input, seekPosition);
    }

    @Override
    public void seek(long position, long timeUs) {
        delegate.seek(position, timeUs);
    }

    /**
     * release is not passed on to the delegate.
     */
    @Override
    public void release() {
        // Do nothing.
    }

    @Override
    public Extractor getUnderlyingImplementation() {
        return Extractor.super.getUnderlyingImplementation();
    }

    /**
     * reset(4) sets the read position to 0 with a limit of 4, so readInt reads exactly the bytes
     * just peeked.
     */
    private boolean checkBrand(ExtractorInput input, int brand)
            throws IOException {
        scratch.reset(4);
        input.peekFully(scratch.getData(), 0, 4);
        return scratch.readInt() == brand;
    }
}
