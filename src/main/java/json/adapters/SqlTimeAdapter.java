package json.adapters;

import f2.r_2;
import f2.t_2;
import f2.u_2;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Reads and writes java.sql.Time as text in the pattern below.
 */
public final class SqlTimeAdapter extends t_2<Time> {
    public static final u_2 FACTORY = new u_2() {
        @Override
        public <T> t_2<T> a(f2.e_2 gson, l2.a_2<T> typeToken) {
            // Matches exactly Time; subclasses are not handled here.
            if (typeToken.c() == Time.class) {
                return (t_2<T>) new SqlTimeAdapter();
            }
            return null;
        }
    };
    /**
     * hh is a 12-hour clock, so the AM/PM marker is needed to parse. The format is shared and
     * guarded by synchronized methods.
     */
    private final DateFormat format = new SimpleDateFormat("hh:mm:ss a");

    @Override
    public synchronized Time b(m2.a_2 in) {
        if (in.R() == m2.b_2.NULL) {
            in.N();
            return null;
        }
        try {
            return new Time(this.format.parse(in.P()).getTime());
        } catch (ParseException e) {
            throw new r_2(e);
        }
    }

    @Override
    public synchronized void d(m2.c_2 out, Time time) {
        out.T(time == null ? null : this.format.format(time));
    }
}
