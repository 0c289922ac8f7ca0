/*
 * Stand-in for the intercom app's SIP service (it is another app on the device). A Binder that
 * answers the two transactions IntercomWatch sends: 23 getCalls, written in the order parseCalls
 * reads, and 16 hangup. The calls live in the file sip_calls of the state folder ($PANEL_STATE),
 * one per line "id|state|in|remote" (state 1..5 as in IntercomWatch, in 1 = incoming), so a run
 * rings, answers and ends calls by editing that file. Hand it in with Robolectric's
 * ShadowApplication.setComponentNameAndServiceForBindService.
 */
package stubs;

import android.os.Binder;
import android.os.Parcel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class SipService extends Binder {
    static final String DESC = "com.csipsimple.api.ISipService";

    public static File file() {
        String dir = System.getenv("PANEL_STATE");
        return new File(dir == null ? "/tmp/panel-state" : dir, "sip_calls");
    }

    static synchronized List<String[]> calls() throws Exception {
        List<String[]> out = new ArrayList<>();
        if (!file().exists()) return out;
        for (String l : Files.readAllLines(file().toPath(), StandardCharsets.UTF_8))
            if (!l.trim().isEmpty()) out.add(l.split("\\|", 4));
        return out;
    }

    /** Writes or replaces call id with the given state; state 0 ends (removes) it. */
    public static synchronized void set(int id, int state, boolean in, String remote) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String[] c : calls()) if (Integer.parseInt(c[0]) != id) sb.append(String.join("|", c)).append('\n');
        if (state > 0) sb.append(id).append('|').append(state).append('|').append(in ? 1 : 0).append('|').append(remote).append('\n');
        file().getParentFile().mkdirs();
        Files.write(file().toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        try {
            data.enforceInterface(DESC);
            if (code == 23) {
                List<String[]> all = calls();
                reply.writeNoException();
                reply.writeInt(all.size());
                for (String[] c : all) {
                    reply.writeInt(1);
                    reply.writeInt(0);
                    reply.writeInt(Integer.parseInt(c[0]));
                    reply.writeInt(Integer.parseInt(c[1]));
                    reply.writeInt(0);
                    reply.writeString(c[3]);
                    reply.writeInt(Integer.parseInt(c[2]));
                    reply.writeInt(0); reply.writeInt(0); reply.writeInt(0);
                    reply.writeString("");
                    reply.writeLong(0);
                    reply.writeInt(0); reply.writeString("");
                    for (int k = 0; k < 7; k++) reply.writeInt(0);
                }
                return true;
            }
            if (code == 16) {
                int id = data.readInt(), status = data.readInt();
                System.out.println("[sip] hangup call " + id + " with " + status);
                set(id, 0, false, "");
                reply.writeNoException();
                reply.writeInt(0);
                return true;
            }
        } catch (Exception e) {
            reply.writeException(new IllegalStateException(e.toString()));
            return true;
        }
        return false;
    }
}
