package image.heif;

import R.A_2;

import java.io.IOException;

import m0.L_2;
import m0.O_2;
import m0.r_2;
import m0.s_2;
import m0.t_2;
import m0.u_2;

public final class HeifExtractor implements s_2 {

    private final A_2 scratch;
    private final O_2 delegate;

    public HeifExtractor() {
        scratch = new A_2(4);
        delegate = new O_2(-1, -1, "image/heif");
    }

    @Override
    public boolean h(t_2 input) throws IOException {
        // Skip the box size, then expect an 'ftyp' box carrying the 'heic' brand.
        input.f(4);
        // Short-circuit: the second 4 bytes are read and compared only when the first 4 match the
        // first value.
        return checkBrand(input, 1718909296) && checkBrand(input, 1751476579);
    }

    @Override
    public void b(u_2 output) {
        delegate.b(output);
    }

    @Override
    public int i(t_2 input, L_2 seekPosition)
            throws IOException {
        return delegate.i(input, seekPosition);
    }

    @Override
    public void c(long position, long timeUs) {
        delegate.c(position, timeUs);
    }

    @Override
    public void a() {
        // Do nothing.
    }

    @Override
    public s_2 d() {
        return r_2.a(this);
    }

    /**
     * Reads the next 4 bytes into scratch, whose capacity of 4 fits that read exactly, and returns
     * true only when they match the expected value.
     */
    private boolean checkBrand(t_2 input, int brand)
            throws IOException {
        scratch.Q(4);
        input.o(scratch.e(), 0, 4);
        return scratch.J() == brand;
    }
}
