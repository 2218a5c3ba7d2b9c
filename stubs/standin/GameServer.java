// Stand-in for the game's login and map server (not part of the client): it speaks the client's
// wire format on this machine and answers the start path (1504, 5005, 1077, 1051, 1080, 1003),
// chat lines (2000-2029), the bag and friends (1009, 1019 pushes; using an item, 1009/4) and the
// mails (1500/12, 13), the role's stats (1039/1), the units of the map (1001/1 pushes), talking
// to an NPC (2027/1), the team (1023/1, 2, 3) and the tasks (1403/6) from world.properties and
// from what the requests carry. Requests it has no answer for get none.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import core.util.OutPacket;

public class GameServer implements Runnable {
    private final Properties world = new Properties();
    private final ServerSocket socket;
    private final List<String> log = new ArrayList<String>();

    public GameServer(int port, String dataFile) throws IOException {
        InputStreamReader in = new InputStreamReader(new FileInputStream(dataFile), "UTF-8");
        world.load(in);
        in.close();
        socket = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "stand-in server");
        thread.setDaemon(true);
        thread.start();
    }

    /** Every request received so far, as "opcode [values]". */
    public synchronized List<String> requests() {
        return new ArrayList<String>(log);
    }

    public void close() throws IOException {
        socket.close();
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                Thread session = new Thread(new Runnable() {
                    public void run() {
                        serve(client);
                    }
                }, "stand-in session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                DataInputStream body = new DataInputStream(new java.io.ByteArrayInputStream(frame));
                int opcode = body.readUnsignedShort();
                List<Object> values = new ArrayList<Object>();
                while (body.available() > 0) {
                    values.add(readValue(body));
                }
                synchronized (this) {
                    log.add(opcode + " " + values);
                }
                System.out.println("stand-in server: " + opcode + " " + values);
                for (OutPacket reply : answer(opcode, values)) {
                    out.write(reply.toBytes());
                }
                out.flush();
            }
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int tag = in.readByte();
        switch (tag) {
        case OutPacket.TAG_BYTE:
            return Byte.valueOf(in.readByte());
        case OutPacket.TAG_SHORT:
            return Short.valueOf(in.readShort());
        case OutPacket.TAG_INT:
            return Integer.valueOf(in.readInt());
        case OutPacket.TAG_STRING:
            return in.readUTF();
        default:
            throw new IOException("unknown value tag " + tag);
        }
    }

    private synchronized List<OutPacket> answer(int opcode, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        OutPacket p = new OutPacket(opcode);
        switch (opcode) {
        case 1504:
            p.writeByte(0);
            p.writeString("欢迎");
            break;
        case 5005:
            accountRequest(p, v);
            break;
        case 1077: {
            String account = (String) v.get(3);
            if (!checkPassword(account, (String) v.get(4))) {
                p.writeByte(1);
                p.writeString("账号或密码错误");
                break;
            }
            p.writeByte(0);
            p.writeByte(0);
            List<String[]> servers = records("server.");
            p.writeByte(servers.size());
            for (String[] s : servers) {
                p.writeString(s[0]);
                p.writeString(s[1]);
                p.writeInt(Integer.parseInt(s[2]));
                p.writeInt(Integer.parseInt(s[3]));
            }
            break;
        }
        case 1051:
            if (!checkPassword((String) v.get(0), (String) v.get(1))) {
                p.writeByte(1);
                p.writeString("账号或密码错误");
                break;
            }
            world.setProperty("session.account", (String) v.get(0));
            roleList(p);
            break;
        case 1080:
            return roleRequest(p, v);
        case 1009:
            if (((Short) v.get(0)).intValue() == 81) {
                return gift(((Integer) v.get(1)).intValue());
            }
            if (((Short) v.get(0)).intValue() != 4 || !useItem(((Integer) v.get(1)).intValue())) {
                return replies;
            }
            replies.add(bag());
            return replies;
        case 1039:
            if (((Byte) v.get(0)).intValue() != 1) {
                return replies;
            }
            stats(p);
            break;
        case 1023:
            if (!team(p, v)) {
                return teamMore(p, v);
            }
            if (((Short) v.get(0)).intValue() == 1 || ((Short) v.get(0)).intValue() == 7) {
                replies.add(p);
                replies.add(applicants());
                return replies;
            }
            break;
        case 1090:
            if (!helper(p, v)) {
                return replies;
            }
            break;
        case 1019:
            return friendRequest(p, v);
        case 1089:
            if (((Byte) v.get(0)).intValue() != 2) {
                return replies;
            }
            p.writeByte(2);
            p.writeInt(((Integer) v.get(1)).intValue());
            break;
        case 1082:
            if (!mentor(p, v)) {
                return replies;
            }
            break;
        case 1107:
        case 1136:
        case 1137:
            return guild(opcode, p, v);
        case 1731:
            return stall(v);
        case 1010:
            if (((Short) v.get(0)).intValue() == 51) {
                return channel(p, v);
            }
            return replies;
        case 1403:
            if (!(v.get(0) instanceof Byte) || ((Byte) v.get(0)).intValue() != 6) {
                return replies;
            }
            tasks(p, ((Byte) v.get(3)).intValue());
            break;
        case 2027:
            if (!talk(p, v)) {
                return replies;
            }
            break;
        case 1067:
            shopMenu(p, ((Byte) v.get(0)).intValue(), ((Integer) v.get(1)).intValue(), ((Integer) v.get(2)).intValue());
            break;
        case 1033:
            if (((Byte) v.get(1)).intValue() != 7) {
                return replies;
            }
            goods(p, ((Integer) v.get(0)).intValue(), ((Byte) v.get(4)).intValue());
            break;
        case 1100:
            if (((Byte) v.get(0)).intValue() != 1 || !buy(((Integer) v.get(2)).intValue(), ((Short) v.get(3)).intValue())) {
                return replies;
            }
            replies.add(bag());
            return replies;
        case 1500: {
            int subop = ((Byte) v.get(0)).intValue();
            if (subop == 12) {
                mailPage(p, ((Byte) v.get(1)).intValue(), ((Byte) v.get(2)).intValue());
            } else if (subop != 13) {
                return mailMore(p, v);
            } else if (!readMail(p, ((Integer) v.get(1)).intValue())) {
                return replies;
            }
            break;
        }
        default:
            if (opcode == 2029 && v.get(0) instanceof Byte && ((Byte) v.get(0)).intValue() == 1) {
                p.writeByte(1); // the fight begins
                p.writeInt(((Integer) v.get(1)).intValue());
                break;
            }
            if (opcode < 2000 || opcode > 2029 || v.isEmpty() || !(v.get(0) instanceof String)) {
                return replies; // not a chat line, e.g. a fight request 2029 {Byte 1, Int id}
            }
            // a chat line {text, target, sender} goes back on its channel as {text, sender, target}
            p.writeString((String) v.get(0));
            p.writeString((String) v.get(2));
            p.writeString((String) v.get(1));
            if (((String) v.get(0)).startsWith("/open 104")) {
                replies.add(expired());
            }
            if (opcode == 2001 && world.getProperty("answer." + v.get(1)) != null) {
                OutPacket answer = new OutPacket(2001); // the whispered role answers
                answer.writeString(world.getProperty("answer." + v.get(1)));
                answer.writeString((String) v.get(1));
                answer.writeString((String) v.get(2));
                replies.add(answer);
            }
            if (opcode == 2001) {
                return replies; // the sender shows its own private line; only the whispered role's answer comes back
            }
        }
        replies.add(p);
        return replies;
    }

    private void accountRequest(OutPacket p, List<Object> v) {
        int subop = ((Byte) v.get(0)).intValue();
        p.writeByte(subop);
        if (subop == 0 || subop == 1) {
            String account = (String) v.get(1);
            boolean known = world.getProperty("account." + account) != null;
            if (subop == 0 ? known : !checkPassword(account, (String) v.get(2))) {
                p.writeByte(1);
                p.writeString(subop == 0 ? "账号已存在" : "账号或密码错误");
                return;
            }
            world.setProperty("account." + account, (String) v.get(subop == 0 ? 2 : 3));
            p.writeByte(0);
            p.writeString(subop == 0 ? "注册成功" : "密码已修改");
        } else {
            p.writeByte(1);
            p.writeString("暂不支持");
        }
    }

    private List<OutPacket> roleRequest(OutPacket p, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        int subop = ((Short) v.get(0)).intValue();
        String account = world.getProperty("session.account");
        p.writeShort(subop);
        replies.add(p);
        if (subop == 4) {
            p.writeString("无名");
            p.writeString("少侠");
        } else if (subop == 2) {
            String name = (String) v.get(1);
            if (account == null || name.trim().length() == 0) {
                p.writeByte(1);
                p.writeString("无法创建角色");
                return replies;
            }
            int id = Integer.parseInt(world.getProperty("nextRoleId"));
            world.setProperty("nextRoleId", String.valueOf(id + 1));
            int row = records("role." + account + ".").size() + 1;
            world.setProperty("role." + account + "." + row, id + "|" + name + "|5860000|1|"
                    + (((Byte) v.get(3)).intValue() + 1) + "|0");
            p.writeByte(0);
            p.writeString("创建成功");
            OutPacket list = new OutPacket(1051);
            roleList(list);
            replies.add(list);
        } else if (subop == 0) {
            String[] role = findRole(account, ((Integer) v.get(1)).intValue());
            p.writeByte(role == null ? 1 : 0);
            if (role != null) {
                world.setProperty("session.role", role[0]);
                replies.add(mapEntry(role));
                replies.addAll(units());
                replies.add(bag());
                replies.add(equipment());
                replies.add(pets());
                OutPacket stats = new OutPacket(1039);
                stats(stats);
                replies.add(stats);
                replies.add(friends());
            }
        }
        return replies;
    }

    private void roleList(OutPacket p) {
        List<String[]> roles = records("role." + world.getProperty("session.account") + ".");
        p.writeByte(0);
        p.writeByte(roles.size());
        for (String[] r : roles) {
            p.writeInt(Integer.parseInt(r[0]));
            p.writeString(r[1]);
            p.writeInt(Integer.parseInt(r[2]));
            p.writeByte(Integer.parseInt(r[3]));
            p.writeByte(Integer.parseInt(r[4]));
            p.writeByte(Integer.parseInt(r[5]));
        }
    }

    private OutPacket mapEntry(String[] role) {
        int rows = Integer.parseInt(world.getProperty("map.rows"));
        int width = world.getProperty("map.row.0").length();
        ByteArrayOutputStream cells = new ByteArrayOutputStream();
        for (int y = 0; y < rows; y++) {
            String row = world.getProperty("map.row." + y);
            for (int x = 0; x < width; x++) {
                cells.write(row.charAt(x) == '#' ? 1 : 0);
            }
        }
        OutPacket p = new OutPacket(1001);
        p.writeByte(0);
        p.writeInt(Integer.parseInt(world.getProperty("map.id")));
        p.writeString(world.getProperty("map.name"));
        p.writeInt(Integer.parseInt(world.getProperty("map.flags")));
        p.writeShort(width);
        p.writeShort(rows);
        p.writeBytes(cells.toByteArray());
        p.writeInt(Integer.parseInt(role[0]));
        p.writeString(role[1]);
        p.writeShort(Integer.parseInt(world.getProperty("map.startX")));
        p.writeShort(Integer.parseInt(world.getProperty("map.startY")));
        int level = Integer.parseInt(role[3]);
        p.writeByte(level);
        p.writeInt(100 + level * 20);
        p.writeInt(100 + level * 20);
        p.writeInt(50 + level * 10);
        p.writeInt(50 + level * 10);
        p.writeInt(role.length > 6 ? Integer.parseInt(role[6]) : 0);
        return p;
    }

    /** The NPCs, other players and enemies of the map, pushed after it: 1001 {Byte 1, Byte kind, Int id, Str name, Short x, Short y, Byte level, Str label, Int flags (8 a stall) from flags.ID} each. */
    private List<OutPacket> units() {
        List<OutPacket> pushes = new ArrayList<OutPacket>();
        for (String[] u : records("unit.")) {
            OutPacket p = new OutPacket(1001);
            p.writeByte(1);
            p.writeByte(Integer.parseInt(u[0]));
            p.writeInt(Integer.parseInt(u[1]));
            p.writeString(u[2]);
            p.writeShort(Integer.parseInt(u[3]));
            p.writeShort(Integer.parseInt(u[4]));
            p.writeByte(Integer.parseInt(u[5]));
            p.writeString(u.length > 6 ? u[6] : "");
            p.writeInt(Integer.parseInt(world.getProperty("flags." + u[1], "0")));
            pushes.add(p);
        }
        return pushes;
    }

    /**
     * Team requests (1023 {Short 1} create, {Short 2, Int roleId} invite, accepted at once; {Short 3}
     * leave): {Short sub-op, Byte count, (Str name, Int id, Int maxHp, Int hp, Byte sect, Short level,
     * Int mp, Int maxMp)*}, the leader first.
     */
    private boolean team(OutPacket p, List<Object> v) {
        int subop = ((Short) v.get(0)).intValue();
        String team = world.getProperty("session.team", "");
        if (subop == 1 && team.isEmpty()) {
            team = world.getProperty("session.role");
        } else if (subop == 2 && !team.isEmpty() && findUnit(String.valueOf(v.get(1))) != null) {
            team += "|" + v.get(1);
        } else if (subop == 3) {
            team = "";
        } else if (subop == 4 && team.isEmpty() && teamOf(String.valueOf(v.get(1))) != null) {
            team = teamOf(String.valueOf(v.get(1))) + "|" + world.getProperty("session.role"); // an invitation accepted
        } else if (subop == 7 && team.startsWith(world.getProperty("session.role")) && removeApplicant(String.valueOf(v.get(1)))) {
            team += "|" + v.get(1);
        } else if (subop == 20 && team.startsWith(world.getProperty("session.role")) && ("|" + team + "|").contains("|" + v.get(1) + "|")) {
            team = v.get(1) + ("|" + team + "|").replace("|" + v.get(1) + "|", "|").replaceAll("\\|$", ""); // the new leader first
        } else {
            return false;
        }
        world.setProperty("session.team", team);
        String[] ids = team.isEmpty() ? new String[0] : team.split("\\|");
        p.writeShort(subop);
        p.writeByte(ids.length);
        for (String id : ids) {
            String[] person = person(id);
            String name = person[0];
            int level = Integer.parseInt(person[1]);
            int sect = Integer.parseInt(person[2]);
            p.writeString(name);
            p.writeInt(Integer.parseInt(id));
            p.writeInt(100 + level * 20);
            p.writeInt(100 + level * 20);
            p.writeByte(sect);
            p.writeShort(level);
            p.writeInt(50 + level * 10);
            p.writeInt(50 + level * 10);
        }
        return true;
    }

    /**
     * The other team requests: 1023/8 {Short 8, Int id} turns an applicant away and 1023/9 {Short 9} all of
     * them (both answered with the applicants push {Short 6, ..}); 1023/15 (auto-join on) is answered with an
     * invitation {Short 5, Int leaderId} from the first team of world.properties, 1023/16 (off) with {Short 16};
     * 1023/17 (back to the team) and /18 (away) with {Short 17|18, Byte following 1/0}; 1023/50 with the
     * teams {Short 50, Byte count, (Int leaderId, Str leader, Short level, Byte members)*}.
     */
    private List<OutPacket> teamMore(OutPacket p, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        int subop = ((Short) v.get(0)).intValue();
        String team = world.getProperty("session.team", "");
        if (subop == 8 && removeApplicant(String.valueOf(v.get(1))) || subop == 9) {
            world.setProperty("applicants", subop == 9 ? "" : world.getProperty("applicants", ""));
            replies.add(applicants());
            return replies;
        }
        p.writeShort(subop);
        if (subop == 15 && team.isEmpty() && !records("team.").isEmpty()) {
            p = new OutPacket(1023);
            p.writeShort(5);
            p.writeInt(Integer.parseInt(records("team.").get(0)[0]));
        } else if ((subop == 17 || subop == 18) && !team.isEmpty() && !team.startsWith(world.getProperty("session.role"))) {
            p.writeByte(subop == 17 ? 1 : 0);
        } else if (subop == 50 && team.isEmpty()) {
            List<String[]> teams = records("team.");
            p.writeByte(teams.size());
            for (String[] t : teams) {
                String[] leader = person(t[0]);
                p.writeInt(Integer.parseInt(t[0]));
                p.writeString(leader[0]);
                p.writeShort(Integer.parseInt(leader[1]));
                p.writeByte(t.length);
            }
        } else if (subop != 16) {
            return replies;
        }
        replies.add(p);
        return replies;
    }

    /**
     * The helper list (window 501, 1090): {Byte 0, Int window, Int value} gets {Byte 0, Int window, Str title};
     * {Byte 1, Int window, Int value, Byte page, Byte size} a page {Byte 1, Int value, Short total, Byte count,
     * (Int id, Str name, Str level, Str state, Str "option_option")*} from helper.N; {Byte 2, Int key, Int id,
     * Byte option} takes that option off the row and shows it as the row's state {Byte 3, Int key, Int id,
     * Str, Str, Str, Str}, or removes a row with no options left {Byte 4, Int key, Int id}.
     */
    private boolean helper(OutPacket p, List<Object> v) {
        int subop = ((Byte) v.get(0)).intValue();
        List<String[]> rows = records("helper.");
        if (subop == 0) {
            p.writeByte(0);
            p.writeInt(((Integer) v.get(1)).intValue());
            p.writeString(world.getProperty("helper.title"));
            return true;
        }
        if (subop == 1) {
            p.writeByte(1);
            p.writeInt(((Integer) v.get(2)).intValue());
            int from = Math.min(rows.size(), ((Byte) v.get(3)).intValue() * ((Byte) v.get(4)).intValue());
            int to = Math.min(rows.size(), from + ((Byte) v.get(4)).intValue());
            p.writeShort(rows.size());
            p.writeByte(to - from);
            for (String[] r : rows.subList(from, to)) {
                p.writeInt(Integer.parseInt(r[0]));
                for (int i = 1; i < 5; i++) {
                    p.writeString(r[i]);
                }
            }
            return true;
        }
        for (int n = 0; subop == 2 && n < rows.size(); n++) {
            String[] r = rows.get(n);
            List<String> options = new ArrayList<String>(java.util.Arrays.asList(r[4].split("_")));
            int chosen = ((Byte) v.get(3)).intValue();
            if (Integer.parseInt(r[0]) == ((Integer) v.get(2)).intValue() && chosen < options.size()) {
                r[3] = options.remove(chosen);
                r[4] = String.join("_", options);
                world.setProperty("helper." + (n + 1), String.join("|", r));
                p.writeByte(options.isEmpty() ? 4 : 3);
                p.writeInt(((Integer) v.get(1)).intValue());
                p.writeInt(Integer.parseInt(r[0]));
                for (int i = 1; i < 5 && !options.isEmpty(); i++) {
                    p.writeString(r[i]);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Friend requests (1019 {Byte sub-op, Int id, Str name}): asking a role (10) is answered by that role asking
     * back, the prompt push {Byte 10, Int id, Str name, Str text}; agreeing (11) makes it a friend.N and
     * breaking off (14) drops it, both answered with the friend list push; declining (20) gets the list
     * unchanged. The enemies (28): {Byte 28, Byte count, (Int id, Str name, Int level)*} from enemy.N.
     */
    private List<OutPacket> friendRequest(OutPacket p, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        int subop = ((Byte) v.get(0)).intValue();
        String id = v.size() > 1 ? String.valueOf(v.get(1)) : "";
        List<String[]> friends = records("friend.");
        int found = -1;
        for (int i = 0; i < friends.size(); i++) {
            found = friends.get(i)[0].equals(id) ? i : found;
        }
        if (subop == 10 && found < 0 && !person(id)[0].isEmpty()) {
            p.writeByte(10);
            p.writeInt(Integer.parseInt(id));
            p.writeString(person(id)[0]);
            p.writeString(person(id)[0] + "\u4e5f\u60f3\u52a0\u4f60\u4e3a\u597d\u53cb\uff0c\u662f\u5426\u540c\u610f\uff1f");
            replies.add(p);
        } else if (subop == 11 && found < 0 && !person(id)[0].isEmpty()) {
            world.setProperty("friend." + (friends.size() + 1), id + "|" + person(id)[0] + "|1|" + person(id)[1]);
            replies.add(friends());
        } else if (subop == 14 && found >= 0) {
            friends.remove(found);
            world.remove("friend." + (friends.size() + 1));
            for (int n = 0; n < friends.size(); n++) {
                world.setProperty("friend." + (n + 1), String.join("|", friends.get(n)));
            }
            replies.add(friends());
        } else if (subop == 20) {
            replies.add(friends());
        } else if (subop == 28) {
            List<String[]> enemies = records("enemy.");
            p.writeByte(28);
            p.writeByte(enemies.size());
            for (String[] e : enemies) {
                p.writeInt(Integer.parseInt(e[0]));
                p.writeString(e[1]);
                p.writeInt(Integer.parseInt(e[2]));
            }
            replies.add(p);
        }
        return replies;
    }

    /**
     * Master and apprentices (1082, window 336): {Byte 0} gets the rows {Byte 0, Byte count, (Int id, Str name,
     * Int level, Int online 1/0, Int relation 1 master | 2 apprentice)*} from mentor.N; 拜师 {4, Int id} (a
     * role of level 30 or more, asked by a role under 30) and 收徒 {3, Int id} (the reverse) are agreed to by
     * the asked role and answered with its new row {Byte 0, Byte 1, row}; 逐徒 {5, id}, 离师 {6, id} and 出师
     * {7, id} (only from level 30, else the row comes back unchanged) end the relation {Byte 2, Int id}; 传功 {8, id} raises the apprentice a level
     * {Byte 1, Byte 0, row}. Window 337: 为师 {10} and 为师奖励 {12} get {Byte 10, Str "line_line"}, 为徒 {11} and
     * 出师奖励 {13} get {Byte 11, Str "line_line"}.
     */
    private boolean mentor(OutPacket p, List<Object> v) {
        int subop = ((Byte) v.get(0)).intValue();
        String id = v.size() > 1 ? String.valueOf(v.get(1)) : "";
        int level = Integer.parseInt(person(world.getProperty("session.role"))[1]);
        List<String[]> rows = records("mentor.");
        int found = -1;
        for (int i = 0; i < rows.size(); i++) {
            found = rows.get(i)[0].equals(id) ? i : found;
        }
        if (subop == 0) {
            p.writeByte(0);
            p.writeByte(rows.size());
            for (String[] r : rows) {
                mentorRow(p, r);
            }
        } else if ((subop == 3 || subop == 4) && found < 0 && findUnit(id) != null && (subop == 3 || !masterOf(rows))
                && (Integer.parseInt(person(id)[1]) >= 30) == (subop == 4) && (level >= 30) == (subop == 3)) {
            String[] row = {id, subop == 4 ? "1" : "2", "1"};
            world.setProperty("mentor." + (rows.size() + 1), String.join("|", row));
            p.writeByte(0);
            p.writeByte(1);
            mentorRow(p, row);
        } else if (subop >= 5 && subop <= 7 && found >= 0 && (subop != 7 || level >= 30)) {
            rows.remove(found);
            world.remove("mentor." + (rows.size() + 1));
            for (int n = 0; n < rows.size(); n++) {
                world.setProperty("mentor." + (n + 1), String.join("|", rows.get(n)));
            }
            p.writeByte(2);
            p.writeInt(Integer.parseInt(id));
        } else if (subop == 7 && found >= 0) { // 出师 under level 30: the row stays as it is
            p.writeByte(1);
            p.writeByte(0);
            mentorRow(p, rows.get(found));
        } else if (subop == 8 && found >= 0) {
            String[] row = rows.get(found);
            world.setProperty("mentor.level." + id, String.valueOf(Integer.parseInt(person(id)[1]) + 1));
            p.writeByte(1);
            p.writeByte(0);
            mentorRow(p, row);
        } else if (subop >= 10 && subop <= 13) {
            int apprentices = 0;
            for (String[] r : rows) {
                apprentices += r[1].equals("2") ? 1 : 0;
            }
            p.writeByte(subop % 2 == 0 ? 10 : 11);
            String claimed = world.getProperty("mentor.claimed", "0");
            if (subop == 12) {
                world.setProperty("mentor.claimed", String.valueOf(apprentices));
            }
            p.writeString(subop % 2 == 0
                    ? "\u5f92\u5f1f\uff1a" + apprentices + "_\u4e3a\u5e08\u5956\u52b1\uff1a\u7ecf\u9a8c "
                            + (apprentices - Integer.parseInt(claimed)) * 1000 + (subop == 12 ? "\uff08\u5df2\u9886\u53d6\uff09" : "")
                    : "\u7b49\u7ea7\uff1a" + level + "_\u51fa\u5e08\u5956\u52b1\uff1a\u7ecf\u9a8c " + level * 500
                            + "_\u798f\u7f18 " + level * 10);
        } else {
            return false;
        }
        return true;
    }

    private static boolean masterOf(List<String[]> rows) {
        for (String[] r : rows) {
            if (r[1].equals("1")) {
                return true;
            }
        }
        return false;
    }

    /** A mentor row (Int id, Str name, Int level, Int online, Int relation) from mentor.N=id|relation|online. */
    private void mentorRow(OutPacket p, String[] r) {
        p.writeInt(Integer.parseInt(r[0]));
        p.writeString(person(r[0])[0]);
        p.writeInt(Integer.parseInt(world.getProperty("mentor.level." + r[0], person(r[0])[1])));
        p.writeInt(Integer.parseInt(r[2]));
        p.writeInt(Integer.parseInt(r[1]));
    }

    /**
     * The guild (stats 9 guild id and 27 rank of stats.ROLE): 1136 {Byte 1, Byte page, Byte size} gets the guilds
     * {Byte 1, Int total, Int count, (Int id, Str name, Str leader, Str members)*} from guild.N; 1107 {Short 11, Int 0}
     * the role's guild {Short 11, Int id, Str name, Str founder, Str leader, Str members, Int funds, Int activity};
     * 1137 {Byte 1, page, size} its members {Byte 1, Short total, Byte count, (Int id, Str name, Int rank, Str level,
     * Int online)*} from gmember.N, {Byte 2, Int id} one member {Byte 2, Str name, Int gender, Int level, Int race,
     * Int sect, Int joined yymmdd, Int rank, Int contribution, Int online}, {Byte 5} the applicants {Byte 5, Byte
     * count, (Int id, Str name, Str level)*}. 1107 kick {Short 4, Byte page, Byte size, Int id} gets {Byte 3, Short
     * total, Int id}; 申请加入 {Short 27, Int guild} is answered by the guild's leader inviting the role, the prompt
     * {Short 24, Int guild, Str text}; agreeing {Short 30, Int guild} joins it, leaving {Short 3} and handing the lead
     * over {Short 16, Int id} change the rank: each gets {Short sub-op, Int id} and the stats push (1039/1);
     * declining {Short 25, Int guild} and inviting {Short 29, Int id} (the invited role joins) get {Short sub-op, Int id};
     * letting an applicant in {Short 7, Int id} or turning one away {Short 8, Int id} get the applicants again.
     */
    private List<OutPacket> guild(int opcode, OutPacket p, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        int subop = v.get(0) instanceof Short ? ((Short) v.get(0)).intValue() : ((Byte) v.get(0)).intValue();
        String role = world.getProperty("session.role");
        String guild = String.valueOf(stat(9));
        int arg = v.size() > 1 && v.get(v.size() - 1) instanceof Integer ? ((Integer) v.get(v.size() - 1)).intValue() : 0;
        List<String[]> members = new ArrayList<String[]>();
        for (String[] m : records("gmember.")) {
            if (m[0].equals(guild)) {
                members.add(m);
            }
        }
        replies.add(p);
        if (opcode == 1136 && subop == 1) {
            List<String[]> guilds = records("guild.");
            p.writeByte(1);
            p.writeInt(guilds.size());
            p.writeInt(guilds.size());
            for (String[] g : guilds) {
                int count = 0;
                for (String[] m : records("gmember.")) {
                    count += m[0].equals(g[0]) ? 1 : 0;
                }
                p.writeInt(Integer.parseInt(g[0]));
                p.writeString(g[1]);
                p.writeString(person(g[3])[0]);
                p.writeString(count + "\u4eba");
            }
        } else if (opcode == 1137 && subop == 1) {
            p.writeByte(1);
            p.writeShort(members.size());
            p.writeByte(members.size());
            for (String[] m : members) {
                p.writeInt(Integer.parseInt(m[1]));
                p.writeString(person(m[1])[0]);
                p.writeInt(Integer.parseInt(m[2]));
                p.writeString(person(m[1])[1] + "\u7ea7");
                p.writeInt(Integer.parseInt(m[5]));
            }
        } else if (opcode == 1137 && subop == 2) {
            for (String[] m : members) {
                if (Integer.parseInt(m[1]) == arg) {
                    String[] who = person(m[1]);
                    p.writeByte(2);
                    p.writeString(who[0]);
                    p.writeInt(arg % 2);
                    p.writeInt(Integer.parseInt(who[1]));
                    p.writeInt(1);
                    p.writeInt(Integer.parseInt(who[2]));
                    p.writeInt(Integer.parseInt(m[3]));
                    p.writeInt(Integer.parseInt(m[2]));
                    p.writeInt(Integer.parseInt(m[4]));
                    p.writeInt(Integer.parseInt(m[5]));
                }
            }
        } else if (opcode == 1137 && subop == 5 || opcode == 1107 && (subop == 7 || subop == 8)) {
            String applicants = world.getProperty("guild.applicants", "");
            if (opcode == 1107) {
                applicants = ("|" + applicants + "|").replace("|" + arg + "|", "|").replaceAll("^\\||\\|$", "");
                world.setProperty("guild.applicants", applicants);
                if (subop == 7) {
                    world.setProperty("gmember." + (records("gmember.").size() + 1), guild + "|" + arg + "|200|261216|0|1");
                }
            }
            String[] ids = applicants.isEmpty() ? new String[0] : applicants.split("\\|");
            p = new OutPacket(1137);
            replies.set(0, p);
            p.writeByte(5);
            p.writeByte(ids.length);
            for (String id : ids) {
                p.writeInt(Integer.parseInt(id));
                p.writeString(person(id)[0]);
                p.writeString(person(id)[1] + "\u7ea7");
            }
        } else if (opcode == 1107 && subop == 11) {
            for (String[] g : records("guild.")) {
                if (g[0].equals(guild)) {
                    p.writeShort(11);
                    p.writeInt(Integer.parseInt(g[0]));
                    p.writeString(g[1]);
                    p.writeString(g[2]);
                    p.writeString(person(g[3])[0]);
                    p.writeString(String.valueOf(members.size()));
                    p.writeInt(Integer.parseInt(g[4]));
                    p.writeInt(Integer.parseInt(g[5]));
                }
            }
        } else if (opcode == 1107 && subop == 4 && stat(27) >= 1000 && setMember(guild, String.valueOf(arg), null)) {
            p.writeByte(3);
            p.writeShort(members.size() - 1);
            p.writeInt(arg);
        } else if (opcode == 1107 && subop == 27 && guild.equals("0")) {
            for (String[] g : records("guild.")) {
                if (Integer.parseInt(g[0]) == arg) {
                    p.writeShort(24);
                    p.writeInt(arg);
                    p.writeString(person(g[3])[0] + "\u9080\u8bf7\u4f60\u52a0\u5165" + g[1] + "\uff0c\u662f\u5426\u540c\u610f\uff1f");
                }
            }
        } else if (opcode == 1107 && (subop == 25 || subop == 29 && findUnit(String.valueOf(arg)) != null)) {
            if (subop == 29) {
                world.setProperty("gmember." + (records("gmember.").size() + 1), guild + "|" + arg + "|200|261216|0|1");
            }
            p.writeShort(subop);
            p.writeInt(arg);
        } else if (opcode == 1107 && (subop == 3 && !guild.equals("0") || subop == 30 && guild.equals("0")
                || subop == 16 && stat(27) >= 1000 && setMember(guild, String.valueOf(arg), "1000"))) {
            setMember(guild, role, subop == 16 ? "200" : null);
            if (subop == 30) {
                world.setProperty("gmember." + (records("gmember.").size() + 1), arg + "|" + role + "|200|261216|0|1");
            }
            setStat(9, subop == 3 ? 0 : subop == 30 ? arg : stat(9));
            setStat(27, subop == 3 ? 0 : 200);
            p.writeShort(subop);
            p.writeInt(arg);
            OutPacket stats = new OutPacket(1039);
            stats(stats);
            replies.add(stats);
        } else {
            replies.clear();
        }
        return replies;
    }

    /** Sets a member's rank in gmember.N, or drops it (rank null); false if it is not a member of the guild. */
    private boolean setMember(String guild, String id, String rank) {
        List<String[]> all = records("gmember.");
        for (int i = 0; i < all.size(); i++) {
            String[] m = all.get(i);
            if (m[0].equals(guild) && m[1].equals(id)) {
                if (rank != null) {
                    m[2] = rank;
                } else {
                    all.remove(i);
                    world.remove("gmember." + (all.size() + 1));
                }
                for (int n = 0; n < all.size(); n++) {
                    world.setProperty("gmember." + (n + 1), String.join("|", all.get(n)));
                }
                return true;
            }
        }
        return false;
    }

    /** One of the role's stats (stats.ROLE), 0 when it has none. */
    private int stat(int key) {
        for (String kv : world.getProperty("stats." + world.getProperty("session.role"), "").split("\\|")) {
            if (kv.startsWith(key + ":")) {
                return Integer.parseInt(kv.substring(kv.indexOf(':') + 1));
            }
        }
        return 0;
    }

    private void setStat(int key, int value) {
        String name = "stats." + world.getProperty("session.role");
        String stats = ("|" + world.getProperty(name, "")).replaceAll("\\|" + key + ":-?\\d+", "");
        world.setProperty(name, (stats + "|" + key + ":" + value).substring(1));
    }

    /** A gift (1009 {Short 81, Int item, Int role}): the item leaves the bag, which is pushed again. */
    private List<OutPacket> gift(int id) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        List<String[]> items = records("item.");
        for (int i = 0; i < items.size(); i++) {
            if (Integer.parseInt(items.get(i)[0]) == id) {
                takeItem(items, i);
                replies.add(bag());
            }
        }
        return replies;
    }

    /** Takes the i-th of the bag's items out of item.N. */
    private void takeItem(List<String[]> items, int i) {
        items.remove(i);
        world.remove("item." + (items.size() + 1));
        for (int n = 0; n < items.size(); n++) {
            world.setProperty("item." + (n + 1), String.join("|", items.get(n)));
        }
    }

    /**
     * Stalls (1731), stall.ID=capacity|title and stallgoods.ID.N=item id|template|name|count|stack|price: {Byte 1, Int owner}
     * gets the stall {Byte 1, Int owner, Str title, Byte free places, Byte count, (Int item, Str name, Short count,
     * Int price)*}; 摆摊 {Byte 5, Int item, Int price, Byte 0} moves a bag item into the role's stall, buying
     * {Byte 3, Int owner, Int item} moves goods into the bag (both answered with the stall and the bag push);
     * 关闭摊位 {Byte 7} puts the goods back in the bag: {Byte 7, Int role flags} (flag 8 off) and the bag push.
     */
    private List<OutPacket> stall(List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        int subop = ((Byte) v.get(0)).intValue();
        String role = world.getProperty("session.role");
        String owner = subop == 1 || subop == 3 ? String.valueOf(v.get(1)) : role;
        String[] stall = world.getProperty("stall." + owner, "0|").split("\\|", -1);
        List<String[]> goods = records("stallgoods." + owner + ".");
        List<String[]> items = records("item.");
        if (subop == 5 && goods.size() < Integer.parseInt(stall[0])) {
            for (int i = 0; i < items.size(); i++) {
                String[] item = items.get(i);
                if (item[0].equals(String.valueOf(v.get(1)))) {
                    takeItem(items, i);
                    world.setProperty("stallgoods." + owner + "." + (goods.size() + 1), item[0] + "|" + item[1] + "|" + item[2]
                            + "|" + item[3] + "|" + item[4] + "|" + v.get(2));
                    goods = records("stallgoods." + owner + ".");
                    replies.add(bag());
                }
            }
        } else if (subop == 3 || subop == 7) {
            for (int i = goods.size() - 1; i >= 0; i--) {
                String[] g = goods.get(i);
                if (subop == 7 || g[0].equals(String.valueOf(v.get(2)))) {
                    world.setProperty("item." + (records("item.").size() + 1), g[0] + "|" + g[1] + "|" + g[2] + "|" + g[3] + "|" + g[4] + "|0|0");
                    goods.remove(i);
                    world.remove("stallgoods." + owner + "." + (goods.size() + 1));
                }
            }
            for (int n = 0; n < goods.size(); n++) {
                world.setProperty("stallgoods." + owner + "." + (n + 1), String.join("|", goods.get(n)));
            }
            replies.add(bag());
        }
        OutPacket p = new OutPacket(1731);
        if (subop == 7) {
            String[] r = findRole(world.getProperty("session.account"), Integer.parseInt(role));
            r[6] = String.valueOf(Integer.parseInt(r[6]) & ~8);
            for (int i = 1; world.getProperty("role." + world.getProperty("session.account") + "." + i) != null; i++) {
                if (world.getProperty("role." + world.getProperty("session.account") + "." + i).startsWith(role + "|")) {
                    world.setProperty("role." + world.getProperty("session.account") + "." + i, String.join("|", r));
                }
            }
            p.writeByte(7);
            p.writeInt(Integer.parseInt(r[6]));
            replies.add(0, p);
            return replies;
        }
        p.writeByte(1);
        p.writeInt(Integer.parseInt(owner));
        p.writeString(stall[1]);
        p.writeByte(Integer.parseInt(stall[0]) - goods.size());
        p.writeByte(goods.size());
        for (String[] g : goods) {
            p.writeInt(Integer.parseInt(g[0]));
            p.writeString(g[2]);
            p.writeShort(Integer.parseInt(g[3]));
            p.writeInt(Integer.parseInt(g[5]));
        }
        replies.add(0, p);
        return replies;
    }

    /**
     * The other mail requests (1500): 删除 {Byte 16, Int id} forgets the mail {Byte 16, Short total, Int id}; 提取
     * {Byte 15, Int id} moves its attachment into the bag {Byte 15, Int id, Str "sender_title"} and pushes the bag.
     * Window 104, the expired consignments of expired.N=id|type 1 item|template|name|days|item id|quality: its rows
     * are pushed when a GM's "/open 104" line arrives (see chat), {Byte 1, Byte count, (Int id, Int type, Int template,
     * Str name, Str days, Int item, Int quality)*}; 丢弃 {Byte 2, Int id} and 提取 {Byte 3, Int id} get {Byte 2|3,
     * Int id}, 全部提取 {Byte 7, Int count, Int id*} and 全部丢弃 {Byte 8, ..} get {Byte 7|8}; a taking pushes the bag.
     */
    private List<OutPacket> mailMore(OutPacket p, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        int subop = ((Byte) v.get(0)).intValue();
        String prefix = subop >= 15 ? "mail." : "expired.";
        List<String[]> rows = records(prefix);
        List<String> ids = new ArrayList<String>();
        for (Object id : v.subList(subop == 7 || subop == 8 ? 2 : 1, v.size())) {
            ids.add(String.valueOf(id));
        }
        p.writeByte(subop);
        for (int i = rows.size() - 1; i >= 0; i--) {
            String[] r = rows.get(i);
            if (!ids.contains(r[0]) || subop == 15 && r.length < 7) {
                continue;
            }
            if (subop == 15 || subop == 3 || subop == 7) {
                String[] item = subop == 15 ? new String[] {r[6], r[7], r[8], r[9]} : new String[] {r[5], r[2], r[3], "1"};
                world.setProperty("item." + (records("item.").size() + 1), String.join("|", item) + "|20|0|0");
            }
            if (subop == 15) {
                r[5] = String.valueOf(Integer.parseInt(r[5]) & ~2);
                world.setProperty("mail." + (i + 1), String.join("|", java.util.Arrays.copyOf(r, 6)));
                p.writeInt(Integer.parseInt(r[0]));
                p.writeString(r[1] + "_" + r[2]);
                replies.add(bag());
            } else {
                rows.remove(i);
                world.remove(prefix + (rows.size() + 1));
                for (int n = 0; n < rows.size(); n++) {
                    world.setProperty(prefix + (n + 1), String.join("|", rows.get(n)));
                }
            }
        }
        if (subop == 16 || subop == 2 || subop == 3) {
            if (subop == 16) {
                p.writeShort(rows.size());
            }
            p.writeInt(Integer.parseInt(ids.get(0)));
        }
        if (subop == 3 || subop == 7) {
            replies.add(bag());
        }
        replies.add(0, p);
        return replies;
    }

    /** The expired consignments (window 104), pushed for a GM's "/open 104" chat line: 1500 {Byte 1, Byte count, rows}. */
    private OutPacket expired() {
        List<String[]> rows = records("expired.");
        OutPacket p = new OutPacket(1500);
        p.writeByte(1);
        p.writeByte(rows.size());
        for (String[] r : rows) {
            p.writeInt(Integer.parseInt(r[0]));
            p.writeInt(Integer.parseInt(r[1]));
            p.writeInt(Integer.parseInt(r[2]));
            p.writeString(r[3]);
            p.writeString(r[4]);
            p.writeInt(Integer.parseInt(r[5]));
            p.writeInt(Integer.parseInt(r[6]));
        }
        return p;
    }

    /** A chat channel's row toggled (1010 {Short 51, Int channel code, Int value}): kept, and answered {Short 51, Int code, Int value}. */
    private List<OutPacket> channel(OutPacket p, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        world.setProperty("session.channel." + v.get(1), String.valueOf(v.get(2)));
        p.writeShort(51);
        p.writeInt(((Integer) v.get(1)).intValue());
        p.writeInt(((Integer) v.get(2)).intValue());
        replies.add(p);
        return replies;
    }

    /** The team of world.properties led by leaderId, as "leader|member|..", or null. */
    private String teamOf(String leaderId) {
        for (int i = 1; world.getProperty("team." + i) != null; i++) {
            if (world.getProperty("team." + i).split("\\|")[0].equals(leaderId)) {
                return world.getProperty("team." + i);
            }
        }
        return null;
    }

    private boolean removeApplicant(String id) {
        String left = ("|" + world.getProperty("applicants", "") + "|").replace("|" + id + "|", "|");
        boolean found = !left.equals("|" + world.getProperty("applicants", "") + "|");
        world.setProperty("applicants", left.replaceAll("^\\||\\|$", ""));
        return found;
    }

    /** The roles asking to join the role's team, pushed when it creates one: 1023 {Short 6, Byte count, (Int id, Str name, Str level, Byte sect)*}. */
    private OutPacket applicants() {
        String list = world.getProperty("applicants", "");
        String[] ids = list.isEmpty() ? new String[0] : list.split("\\|");
        OutPacket p = new OutPacket(1023);
        p.writeShort(6);
        p.writeByte(ids.length);
        for (String id : ids) {
            String[] person = person(id);
            p.writeInt(Integer.parseInt(id));
            p.writeString(person[0]);
            p.writeString(person[1] + "级");
            p.writeByte(Integer.parseInt(person[2]));
        }
        return p;
    }

    /** A role's name, level and sect: a role of the account, a unit of the map or a player.N. */
    private String[] person(String id) {
        String[] role = findRole(world.getProperty("session.account"), Integer.parseInt(id));
        if (role != null) {
            return new String[] {role[1], role[3], role[5]};
        }
        String[] unit = findUnit(id);
        if (unit != null) {
            return new String[] {unit[2], unit[5], "0"};
        }
        for (String[] r : records("player.")) {
            if (r[0].equals(id)) {
                return new String[] {r[1], r[2], r[3]};
            }
        }
        return new String[] {"", "0", "0"};
    }

    /** The tasks of a category (1403/6 {Byte 6, Byte page, Byte size, Byte category}), all on one page: {Byte 6, Byte category, Short total, Byte count, (Int id, Str name, Short level, Byte colour, Byte state, Int map, Byte x, Byte y, Int target)*}. */
    private void tasks(OutPacket p, int category) {
        List<String[]> tasks = new ArrayList<String[]>();
        for (String[] t : records("task.")) {
            if (Integer.parseInt(t[0]) == category) {
                tasks.add(t);
            }
        }
        p.writeByte(6);
        p.writeByte(category);
        p.writeShort(tasks.size());
        p.writeByte(tasks.size());
        for (String[] t : tasks) {
            p.writeInt(Integer.parseInt(t[1]));
            p.writeString(t[2]);
            p.writeShort(Integer.parseInt(t[3]));
            p.writeByte(Integer.parseInt(t[4]));
            p.writeByte(Integer.parseInt(t[5]));
            p.writeInt(Integer.parseInt(t[6]));
            p.writeByte(Integer.parseInt(t[7]));
            p.writeByte(Integer.parseInt(t[8]));
            p.writeInt(Integer.parseInt(t[9]));
        }
    }

    private String[] findUnit(String id) {
        for (String[] u : records("unit.")) {
            if (u[1].equals(id)) {
                return u;
            }
        }
        return null;
    }

    /** Talking to an NPC (2027 {Byte 1, Int npcId}): {Byte 1, Int npcId, Str its words}. */
    private boolean talk(OutPacket p, List<Object> v) {
        if (!(v.get(0) instanceof Byte) || ((Byte) v.get(0)).intValue() != 1) {
            return false;
        }
        int id = ((Integer) v.get(1)).intValue();
        for (String[] u : records("unit.")) {
            if (Integer.parseInt(u[1]) == id && u.length > 7) {
                p.writeByte(1);
                p.writeInt(id);
                p.writeString(u[7]);
                return true;
            }
        }
        return false;
    }

    /** The role's stats (1039/1): {Byte 1, Byte count, (Byte key, Int value)*} from stats.ROLE=key:value|... */
    private void stats(OutPacket p) {
        String[] stats = world.getProperty("stats." + world.getProperty("session.role"), "").split("\\|");
        p.writeByte(1);
        p.writeByte(stats.length);
        for (String stat : stats) {
            String[] kv = stat.split(":");
            p.writeByte(Integer.parseInt(kv[0]));
            p.writeInt(Integer.parseInt(kv[1]));
        }
    }

    /**
     * A mail: {Byte 14, Int id, Int item, Byte mode 1, Int count, Short icon 0, Str item name, Str time, Str expiry,
     * Str "sender_title", Byte 0}, with item 0, count 0 and name "" when it has no attachment (mail.N's item fields).
     */
    private boolean readMail(OutPacket p, int id) {
        for (String[] m : records("mail.")) {
            if (Integer.parseInt(m[0]) == id) {
                boolean attached = m.length > 6;
                p.writeByte(14);
                p.writeInt(id);
                p.writeInt(attached ? Integer.parseInt(m[6]) : 0);
                p.writeByte(attached ? 1 : 0);
                p.writeInt(attached ? Integer.parseInt(m[9]) : 0);
                p.writeShort(0);
                p.writeString(attached ? m[8] : "");
                p.writeString(m[3]);
                p.writeString(m[4]);
                p.writeString(m[1] + "_" + m[2]);
                p.writeByte(0);
                return true;
            }
        }
        return false;
    }

    /** One of the item is used up (1009/4): its count drops and the last one leaves the bag. */
    private boolean useItem(int id) {
        List<String[]> items = records("item.");
        for (int i = 0; i < items.size(); i++) {
            String[] item = items.get(i);
            if (Integer.parseInt(item[0]) == id) {
                item[3] = String.valueOf(Integer.parseInt(item[3]) - 1);
                if (item[3].equals("0")) {
                    items.remove(i);
                    world.remove("item." + (items.size() + 1));
                }
                for (int n = 0; n < items.size(); n++) {
                    world.setProperty("item." + (n + 1), String.join("|", items.get(n)));
                }
                return true;
            }
        }
        return false;
    }

    /** The friend list, pushed on entering the map: {Byte 0, Byte count, (Int id, Str name, Byte online, Int level)*}. */
    private OutPacket friends() {
        List<String[]> friends = records("friend.");
        OutPacket p = new OutPacket(1019);
        p.writeByte(0);
        p.writeByte(friends.size());
        for (String[] f : friends) {
            p.writeInt(Integer.parseInt(f[0]));
            p.writeString(f[1]);
            p.writeByte(Integer.parseInt(f[2]));
            p.writeInt(Integer.parseInt(f[3]));
        }
        return p;
    }

    /** The bag, pushed on entering the map: {Byte 0, Short capacity, Byte count, (Int id, Int template, Str name, Short count, Short stack, Byte list, Int flags)*}. */
    private OutPacket bag() {
        List<String[]> items = records("item.");
        OutPacket p = new OutPacket(1009);
        p.writeByte(0);
        p.writeShort(Integer.parseInt(world.getProperty("bag.capacity")));
        p.writeByte(items.size());
        for (String[] item : items) {
            p.writeInt(Integer.parseInt(item[0]));
            p.writeInt(Integer.parseInt(item[1]));
            p.writeString(item[2]);
            p.writeShort(Integer.parseInt(item[3]));
            p.writeShort(Integer.parseInt(item[4]));
            p.writeByte(Integer.parseInt(item[5]));
            p.writeInt(Integer.parseInt(item[6]));
        }
        return p;
    }

    /** The worn gear, pushed on entering the map: {Byte 1, Byte count, (Int template, Byte slot, Str maker, Byte level, Int id, Short status, Str name)*}. */
    private OutPacket equipment() {
        List<String[]> worn = records("equip.");
        OutPacket p = new OutPacket(1009);
        p.writeByte(1);
        p.writeByte(worn.size());
        for (String[] e : worn) {
            p.writeInt(Integer.parseInt(e[1]));
            p.writeByte(Integer.parseInt(e[3]));
            p.writeString(e[4]);
            p.writeByte(Integer.parseInt(e[5]));
            p.writeInt(Integer.parseInt(e[0]));
            p.writeShort(Integer.parseInt(e[6]));
            p.writeString(e[2]);
        }
        return p;
    }

    /** The pets, pushed on entering the map: 1130 {Byte 0, Byte count, (Int id, Int template, Str name, Byte n, (Byte key, Int value)*n)*}. */
    private OutPacket pets() {
        List<String[]> pets = records("pet.");
        OutPacket p = new OutPacket(1130);
        p.writeByte(0);
        p.writeByte(pets.size());
        for (String[] pet : pets) {
            p.writeInt(Integer.parseInt(pet[0]));
            p.writeInt(Integer.parseInt(pet[1]));
            p.writeString(pet[2]);
            String[] stats = pet[3].split(",");
            p.writeByte(stats.length);
            for (String stat : stats) {
                String[] kv = stat.split(":");
                p.writeByte(Integer.parseInt(kv[0]));
                p.writeInt(Integer.parseInt(kv[1]));
            }
        }
        return p;
    }

    /**
     * The shop menu (window 340): 1067/0 {Byte 0, Int level, Str title, Byte count, (Int shop key, Str name)*}
     * from shopmenu.N=menu value|shop key|name, 1067/2 {Byte 2, Int level, Str title}, and 1067/1 (an entry
     * chosen) {Byte 1, Int shop key}, which opens that shop.
     */
    private void shopMenu(OutPacket p, int subop, int level, int value) {
        p.writeByte(subop);
        if (subop == 1) {
            p.writeInt(value);
            return;
        }
        p.writeInt(level);
        p.writeString(world.getProperty("shopmenu.title"));
        if (subop != 0) {
            return;
        }
        List<String[]> entries = new ArrayList<String[]>();
        for (String[] e : records("shopmenu.")) {
            if (Integer.parseInt(e[0]) == value) {
                entries.add(e);
            }
        }
        p.writeByte(entries.size());
        for (String[] e : entries) {
            p.writeInt(Integer.parseInt(e[1]));
            p.writeString(e[2]);
        }
    }

    /**
     * A shop's goods (1033/7): {Byte 7, Int shop, Int count, Int page, Int total, Byte kind, Byte currency 0 silver |
     * 1 crystal | 2 stone, (Int template, Int price, Str name, Byte kind, Short stack, Short level, Int id)*, Str shop name}
     * from goods.N=shop|template|price|name|kind|stack|level|id; one page holds them all.
     */
    private void goods(OutPacket p, int shop, int kind) {
        List<String[]> goods = new ArrayList<String[]>();
        for (String[] g : records("goods.")) {
            if (Integer.parseInt(g[0]) == shop) {
                goods.add(g);
            }
        }
        p.writeByte(7);
        p.writeInt(shop);
        p.writeInt(goods.size());
        p.writeInt(0);
        p.writeInt(goods.size());
        p.writeByte(kind);
        p.writeByte(shop == 0 ? 0 : shop / 1000 % 2 != 0 ? 1 : 2);
        for (String[] g : goods) {
            p.writeInt(Integer.parseInt(g[1]));
            p.writeInt(Integer.parseInt(g[2]));
            p.writeString(g[3]);
            p.writeByte(Integer.parseInt(g[4]));
            p.writeShort(Integer.parseInt(g[5]));
            p.writeShort(Integer.parseInt(g[6]));
            p.writeInt(Integer.parseInt(g[7]));
        }
        p.writeString(world.getProperty("shopmenu.title"));
    }

    /** Buying (1100 action 1, value = the goods id, extra = how many) puts the goods in the bag as a new item. */
    private boolean buy(int goodsId, int count) {
        for (String[] g : records("goods.")) {
            if (Integer.parseInt(g[7]) == goodsId) {
                int n = records("item.").size() + 1;
                int id = Integer.parseInt(world.getProperty("nextItemId"));
                world.setProperty("nextItemId", String.valueOf(id + 1));
                world.setProperty("item." + n, id + "|" + g[1] + "|" + g[3] + "|" + count + "|" + g[5] + "|0|0");
                return true;
            }
        }
        return false;
    }

    /** Mail list page {Byte 11, Short total, Byte count, (Int id, Str sender, Str title, Str time, Str expiry, Int flags)*}. */
    private void mailPage(OutPacket p, int page, int size) {
        List<String[]> mails = records("mail.");
        int from = Math.min(mails.size(), page * size);
        int to = Math.min(mails.size(), from + size);
        p.writeByte(11);
        p.writeShort(mails.size());
        p.writeByte(to - from);
        for (String[] m : mails.subList(from, to)) {
            p.writeInt(Integer.parseInt(m[0]));
            p.writeString(m[1]);
            p.writeString(m[2]);
            p.writeString(m[3]);
            p.writeString(m[4]);
            p.writeInt(Integer.parseInt(m[5]));
        }
    }

    private boolean checkPassword(String account, String password) {
        String known = world.getProperty("account." + account);
        return known != null && known.equals(password);
    }

    private String[] findRole(String account, int id) {
        for (String[] r : records("role." + account + ".")) {
            if (Integer.parseInt(r[0]) == id) {
                return r;
            }
        }
        return null;
    }

    /** The '|'-separated records stored under prefix1, prefix2, ... in order. */
    private List<String[]> records(String prefix) {
        List<String[]> list = new ArrayList<String[]>();
        for (int i = 1; world.getProperty(prefix + i) != null; i++) {
            list.add(world.getProperty(prefix + i).split("\\|"));
        }
        return list;
    }
}
