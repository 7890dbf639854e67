package json.adapters;

import f2.r_2;
import f2.t_2;
import f2.u_2;

import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Reads and writes java.sql.Date as text in the pattern below.
 */
public final class SqlDateAdapter extends t_2<Date> {
    public static final u_2 FACTORY = new u_2() {
        @Override
        public <T> t_2<T> a(f2.e_2 gson, l2.a_2<T> typeToken) {
            // Matches exactly Date; subclasses are not handled here.
            if (typeToken.c() == Date.class) {
                return (t_2<T>) new SqlDateAdapter();
            }
            return null;
        }
    };
    /**
     * SimpleDateFormat keeps mutable state, so both methods are synchronized on this one instance.
     * Month names follow the default locale.
     */
    private final DateFormat format = new SimpleDateFormat("MMM d, yyyy");

    @Override
    public synchronized Date b(m2.a_2 in) {
        if (in.R() == m2.b_2.NULL) {
            in.N();
            return null;
        }
        try {
            return new Date(this.format.parse(in.P()).getTime());
        } catch (ParseException e) {
            throw new r_2(e);
        }
    }

    @Override
    public synchronized void d(m2.c_2 out, Date date) {
        out.T(date == null ? null : this.format.format(date));
    }
}
