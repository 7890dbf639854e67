package image;

import java.io.IOException;

import m0.L_2;
import m0.O_2;
import m0.r_2;
import m0.s_2;
import m0.t_2;
import m0.u_2;

/**
 * Every call except a() and d() is forwarded to one O_2 built from fixed arguments, so this class
 * holds no state of its own.
 */
public final class PngExtractor implements s_2 {

    private final O_2 extractor = new O_2(35152, 2, "image/png");

    @Override
    public void a() { }

    @Override
    public void b(u_2 output) {
        extractor.b(output);
    }

    @Override
    public void c(long position, long timeUs) {
        extractor.c(position, timeUs);
    }

    @Override
    public s_2 d() {
        return r_2.a(this);
    }

    @Override
    public boolean h(t_2 input) throws IOException {
        return extractor.h(input);
    }

    @Override
    public int i(t_2 input, L_2 seekPosition) throws IOException {
        return extractor.i(input, seekPosition);
    }

}
